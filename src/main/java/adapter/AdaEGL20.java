/*
 * Keeps the drawing state on the Java side and hands it to GLES20 in one place. The constructor
 * allocates the matrix stack, sets the viewport, alpha blending and the depth test; each frame
 * resetMatrixStack returns to the screen-pixel ortho setup, and drawing code pushes, transforms
 * and pops the top. setProgram must come before checkStateApply. setProgram looks up and caches
 * the uniform locations of the program and marks every uniform dirty. checkStateApply then uploads
 * both matrices on every call, but the colour and args only when their dirty bits are set. Texture
 * binds are tracked per unit, so bindTexture can report what it replaced.
 */
package adapter;

import android.opengl.GLES20;

import ext.Matrix;
import ext.Program;
import ext.Quaternion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.HashMap;

/**
 * The GL wrapper every draw goes through. The gl* methods pass through to GLES20; the rest is the
 * engine's own state: a GL-style stack of combined view-model matrices over a view matrix, the
 * projection, viewport, colour, shader args, blend/top-render flags and the stencil mask, all
 * uploaded to the current program by checkStateApply just before a draw.
 */
public class AdaEGL20 {
	/**
	 * Allows 32 nested pushes: the stack holds 33 matrices, depth runs 0..32, and pushMatrix
	 * throws once depth reaches this.
	 */
	private static final int STACK_DEPTH = 32;
	/**
	 * Near and far of the ortho projection, so screen drawing keeps z from -10000 to 10000 inside
	 * the clip volume.
	 */
	private static final float ORTHO_DEPTH = 10000;
	/**
	 * Dirty bit for the colour, placed above bits 0..4, which setArg uses for the five args.
	 */
	private static final int COLOR = 1 << 5;
	/**
	 * 32 | 31 = 63: the colour bit and all five arg bits, so the next checkStateApply uploads
	 * every vec4 uniform.
	 */
	private static final int ALL = COLOR | 31;
	/**
	 * Uniforms of each program, in the order of locations[]: projection, view-model, colour, then
	 * args 0..4.
	 */
	private static final String[] UNIFORMS = { "uni_Projection", "uni_ViewModel", "uni_Color", "uni_CameraEye",
			"uni_ParticleScale", "uni_Light", "uni_Shadow", "uni_ShadowColor" };

	/**
	 * The size given at construction; the ortho bounds, the perspective aspect and resetViewPort
	 * all use it, and changeViewPort leaves it unchanged.
	 */
	private final int width, height;
	/**
	 * x, y, w, h of the current viewport; only w and h are ever written, so x and y stay 0 to
	 * match glViewport(0, 0, w, h).
	 */
	private final int[] viewport = new int[4];
	private final Matrix projection = new Matrix();
	/**
	 * projection with the centre shift applied by updateProjection; this, not projection, is what
	 * checkStateApply uploads.
	 */
	private final Matrix projectionUsed = new Matrix();
	private final Matrix view = new Matrix();
	/**
	 * Kept in step with view by setViewMatrix and useOrthoProjection, so getModelMatrix need not
	 * invert on every call.
	 */
	private final Matrix viewInverse = new Matrix();
	private final Matrix model = new Matrix();
	/**
	 * Shared temporary of translate, rotate and updateProjection; its content means nothing
	 * between calls.
	 */
	private final Matrix scratch = new Matrix();
	private final Quaternion rotation = new Quaternion();
	/**
	 * Each entry holds view times model; entries are allocated once and reused, so push and pop
	 * copy values and never allocate.
	 */
	private final Matrix[] stack = new Matrix[STACK_DEPTH + 1];
	private int depth;
	/**
	 * Per-mille offsets kept across projection switches, since both projection methods reapply
	 * them through updateProjection; only resetMatrixStack and setCenter change them.
	 */
	private float centerX, centerY;
	private final float[] color = { 1, 1, 1, 1 };
	private final float[][] args = new float[5][4];
	/**
	 * One float buffer for both matrix uploads; glUniformMatrix4fv has read it before the second
	 * matrix refills it.
	 */
	private final float[] matrixBuffer = new float[16];
	/**
	 * Bits 0..4 mark args 0..4 and bit 5 marks the colour as changed since the last upload to the
	 * current program.
	 */
	private int dirty = ALL;
	/**
	 * depthMask mirrors the last glDepthMask given through this class, so startMask can restore
	 * depth writes after defineMask turned them off.
	 */
	private boolean addBlend, topRender, depthMask = true, bufferRender;
	/**
	 * Texture unit as an index from GL_TEXTURE0, set by glActiveTexture and used as the slot of
	 * boundTextures.
	 */
	private int activeUnit;
	private final int[] boundTextures = new int[32];
	/**
	 * Maps a program id to its uniform locations; deleteProgram removes the entry so that a reused
	 * id is looked up again.
	 */
	private final HashMap<Integer, int[]> uniformCache = new HashMap<Integer, int[]>();
	/**
	 * Locations of the current program in UNIFORMS order; null until the first setProgram, and
	 * checkStateApply uploads nothing while it is null.
	 */
	private int[] locations;

	public AdaEGL20(int width, int height) {
		this.width = width;
		this.height = height;
		// All 33 matrices are created here once; pushMatrix only copies into them.
		for (int i = 0; i < stack.length; i++)
			stack[i] = new Matrix();
		// Also sets the ortho projection and the identity view, so the first frame draws in screen
		// pixels.
		resetMatrixStack();
		resetViewPort();
		// Alpha blending, which matches addBlend starting false, so setAddBlend(false) has nothing
		// to change.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Turns the depth test on.
		setTopRender(false);
	}

	// ---- matrices ----

	/**
	 * Depth 0 and the constructor state: ortho projection, identity view and model, no centre
	 * shift. Run each frame, so an unbalanced stack left by an exception does not carry over.
	 */
	public void resetMatrixStack() {
		depth = 0;
		centerX = centerY = 0;
		// With the centre already zeroed, this rebuilds projectionUsed without a shift and resets
		// the view and its inverse.
		useOrthoProjection();
		// Equal to view, which useOrthoProjection just made the identity; slots above 0 keep old
		// values until a push overwrites them.
		stack[0].loadIdentity();
	}

	public void pushMatrix() {
		if (depth == STACK_DEPTH)
			throw new RuntimeException("Matrix stack overflow");
		// The new top starts as a copy, so transforms after the push touch only it, and popMatrix
		// brings back the previous top unchanged.
		stack[depth + 1].fromMatrix(stack[depth]);
		depth++;
	}

	public void popMatrix() {
		if (depth == 0)
			throw new RuntimeException("Matrix stack underflow");
		// The dropped slot is not cleared; the next push copies over it.
		depth--;
	}

	/**
	 * The model becomes the identity: the top is the view matrix alone.
	 */
	public void loadIdentity() {
		stack[depth].fromMatrix(view);
	}

	public void translate(float x, float y, float z) {
		// Composes a translation built in scratch onto the top, so the offset is in the frame left
		// by earlier transforms.
		stack[depth].mult(scratch.loadIdentity().setTranslation(x, y, z));
	}

	/**
	 * angle in degrees about any axis, which is normalised here.
	 */
	public void rotate(float angle, float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero axis has no direction, so the call is skipped instead of dividing by zero.
		if (len == 0)
			return;
		// Example: angle 90 about (0, 0, 2) becomes π/2 radians about (0, 0, 1).
		rotation.fromAngleNormalAxis((float) Math.toRadians(angle), x / len, y / len, z / len);
		stack[depth].mult(scratch.loadIdentity().setRotation(rotation));
	}

	public void scale(float x, float y, float z) {
		stack[depth].scale(x, y, z);
	}

	/**
	 * The live top of the stack.
	 */
	public Matrix getViewModelMatrix() {
		return stack[depth];
	}

	public void setViewModelMatrix(Matrix m) {
		// Copies the values; passing the live top itself, as BufferUtil.applyBillboard does,
		// copies it onto itself.
		stack[depth].fromMatrix(m);
	}

	public void setViewMatrix(Matrix m) {
		// Only view changes; the stack keeps its matrices until loadIdentity or setViewModelMatrix
		// rebuilds the top.
		view.fromMatrix(m);
		viewInverse.fromMatrix(m).invert();
	}

	/**
	 * The model part of the top, view⁻¹·top, in a scratch matrix that the next call overwrites.
	 */
	public Matrix getModelMatrix() {
		// Holds only while the top was built as view times model from the current view; the
		// product goes into the model field.
		return viewInverse.mult(stack[depth], model);
	}

	/**
	 * The projection as drawn, with the centre shift applied.
	 */
	public Matrix getProjectionMatrix() {
		// The live matrix, rewritten in place by each updateProjection, so a held reference sees
		// later changes.
		return projectionUsed;
	}

	/**
	 * Device pixels with y down, and an identity view.
	 */
	public void useOrthoProjection() {
		// Left 0, right width, bottom height, top 0: the top-left pixel maps to clip (-1, 1),
		// which gives y down.
		projection.fromFrustum(0, width, height, 0, -ORTHO_DEPTH, ORTHO_DEPTH, true);
		// Screen drawing needs no camera, so the view and its inverse reset together.
		view.loadIdentity();
		viewInverse.loadIdentity();
		updateProjection();
	}

	/**
	 * glFrustum with yMax = near·tan(fov/2) and the aspect of the constructor size.
	 */
	public void usePerspectiveProjection(float fov, float near, float far) {
		// Example: fov 60 and near 1 give yMax = tan 30° ≈ 0.577; on an 800 x 480 size, xMax =
		// 0.577 · 800 / 480 ≈ 0.962. The view is left for setViewMatrix to set.
		float yMax = near * (float) Math.tan(Math.toRadians(fov / 2));
		float xMax = yMax * width / height;
		projection.fromFrustum(-xMax, xMax, -yMax, yMax, near, far, false);
		updateProjection();
	}

	/**
	 * Moves the projection centre by (x, y) per mille of the screen from its middle, y up.
	 */
	public void setCenter(float x, float y) {
		centerX = x;
		centerY = y;
		updateProjection();
	}

	private void updateProjection() {
		// Clip space spans 2 units across the screen, so 1000 per mille maps to 2 and the offset
		// is the value / 500; x = 100 shifts by 0.2, a tenth of the width.
		scratch.loadIdentity().setTranslation(centerX / 500, centerY / 500, 0);
		// The translation multiplies after the projection, so the shift is in clip space. For a
		// perspective point it adds the offset times w, which after the divide is the same screen
		// offset at every depth.
		scratch.mult(projection, projectionUsed);
	}

	// ---- viewport ----

	/**
	 * Draws the whole screen into (0, 0, w, h); the projection stays.
	 */
	public void changeViewPort(int w, int h) {
		// Only the viewport changes; the unchanged projection stretches the whole screen into the
		// new size.
		viewport[2] = w;
		viewport[3] = h;
		GLES20.glViewport(0, 0, w, h);
	}

	public void resetViewPort() {
		changeViewPort(width, height);
	}

	/**
	 * GL_VIEWPORT is answered from the viewport kept here; other names go to GL.
	 */
	public void glGetIntegerv(int pname, int[] params, int offset) {
		// Only w and h are ever set here, so the answer always has x and y 0.
		if (pname == GLES20.GL_VIEWPORT)
			System.arraycopy(viewport, 0, params, offset, 4);
		else
			GLES20.glGetIntegerv(pname, params, offset);
	}

	// ---- colour, args, flags ----

	/**
	 * The live colour; callers change it and hand it back to setColor.
	 */
	public float[] getColor() {
		return color;
	}

	public void setColor(float[] c) {
		// c needs at least four entries. The dirty bit is what makes checkStateApply upload the
		// colour, so a change made in the array from getColor shows only after setColor or the
		// next setProgram.
		System.arraycopy(c, 0, color, 0, 4);
		dirty |= COLOR;
	}

	/**
	 * The live arg slot: 0 camera eye, 1 particle scale, 2 light, 3 shadow range, 4 shadow colour.
	 */
	public float[] getArg(int i) {
		return args[i];
	}

	public void setArg(int i, float[] a) {
		System.arraycopy(a, 0, args[i], 0, 4);
		// i runs 0..4; bit i makes checkStateApply upload the slot to locations[3 + i].
		dirty |= 1 << i;
	}

	public boolean isAddBlend() {
		return addBlend;
	}

	/**
	 * Switches the blend function between additive and alpha, only when the mode changes.
	 */
	public void setAddBlend(boolean add) {
		// addBlend mirrors only what this method set; a call to the glBlendFunc pass-through does
		// not update it.
		if (add != addBlend) {
			addBlend = add;
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, add ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	public boolean isTopRender() {
		return topRender;
	}

	/**
	 * Top render draws over everything: the depth test is off.
	 */
	public void setTopRender(boolean top) {
		// Unlike setAddBlend, it calls GL every time, whether the flag changed or not.
		topRender = top;
		if (top)
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		else
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}

	public boolean isBufferRender() {
		return bufferRender;
	}

	// ---- stencil mask ----

	/**
	 * What is drawn next only marks the mask area in the stencil.
	 */
	public void defineMask() {
		GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		// Starts from an empty stencil, so only the coming draw defines the mask.
		GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
		GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 0xFF);
		// Fragments that pass the depth test write the reference 1; with the colour and depth
		// masks off, the mask shape leaves no pixels and no depth behind.
		GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
		GLES20.glColorMask(false, false, false, false);
		GLES20.glDepthMask(false);
	}

	/**
	 * What is drawn next shows only inside the mask.
	 */
	public void startMask() {
		GLES20.glColorMask(true, true, true, true);
		// Restores depth writes to the last value set through glDepthMask here, not always to
		// true.
		GLES20.glDepthMask(depthMask);
		// Only fragments where the mask wrote 1 pass, and the KEEP ops leave the mask as it is
		// while content draws. Order of use: defineMask, draw the mask shape, startMask, draw the
		// content, stopMask.
		GLES20.glStencilFunc(GLES20.GL_EQUAL, 1, 0xFF);
		GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
	}

	public void stopMask() {
		// The colour and depth masks were already restored by startMask; stopping straight after
		// defineMask would leave colour writes off.
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	}

	// ---- programs ----

	/**
	 * Compiles and links p from its .vs/.fs sources and fills in p.vs, p.fs and p.program.
	 */
	public void createProgram(Program p) {
		// The vertex shader compiles first; a compile failure throws from compileShader before any
		// program is made.
		p.vs = compileShader(p, GLES20.GL_VERTEX_SHADER, p.vsFile);
		p.fs = compileShader(p, GLES20.GL_FRAGMENT_SHADER, p.fsFile);
		p.program = GLES20.glCreateProgram();
		GLES20.glAttachShader(p.program, p.vs);
		GLES20.glAttachShader(p.program, p.fs);
		GLES20.glLinkProgram(p.program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(p.program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			String log = GLES20.glGetProgramInfoLog(p.program);
			// Clears the ids and the cached locations before the failure is reported.
			deleteProgram(p);
			throw new RuntimeException("Link program " + p.groupName + ":" + p.name + " " + log);
		}
	}

	private int compileShader(Program p, int type, String file) {
		String source = readSource(file);
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shader);
			// The message names the group, the program, the file and the compiler log.
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Compile shader " + p.groupName + ":" + p.name + " " + file + " " + log);
		}
		return shader;
	}

	private static String readSource(String file) {
		InputStream in = AdaResource.getResourceContent(file);
		if (in == null)
			throw new RuntimeException("Missing shader file " + file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			// Decoded as UTF-8 whatever the platform's default charset is.
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Read shader file " + file, e);
		}
	}

	/**
	 * Deletes the program and its shaders and sets their ids to 0, so the next use compiles again.
	 */
	public void deleteProgram(Program p) {
		// Removed under the old id, before the id is set to 0.
		uniformCache.remove(p.program);
		GLES20.glDeleteProgram(p.program);
		GLES20.glDeleteShader(p.vs);
		GLES20.glDeleteShader(p.fs);
		p.program = p.vs = p.fs = 0;
	}

	public void setProgram(int program) {
		// glUniform1i below sets values of the program in use, so the program must be bound first.
		GLES20.glUseProgram(program);
		locations = uniformCache.get(program);
		if (locations == null) {
			locations = new int[UNIFORMS.length];
			// A uniform a shader does not declare gets -1, and GL ignores uploads to location -1,
			// so a program may use any subset of UNIFORMS.
			for (int i = 0; i < UNIFORMS.length; i++)
				locations[i] = GLES20.glGetUniformLocation(program, UNIFORMS[i]);
			uniformCache.put(program, locations);
			// ShaderRenderer.bindTextures binds the colour texture on unit 0 and the alpha texture on unit 1.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uni_Texture"), 0);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uni_AlphaTexture"), 1);
		}
		// Uniform values belong to each program, so after a switch the colour and every arg must
		// be uploaded again, even if unchanged.
		dirty = ALL;
	}

	/**
	 * Uploads the matrices, and the colour and args that changed, to the current program.
	 */
	public void checkStateApply() {
		if (locations == null)
			return;
		// Matrices carry no dirty bits because stack changes are not flagged, so both upload on
		// every call.
		GLES20.glUniformMatrix4fv(locations[0], 1, false, projectionUsed.toFloatArray(matrixBuffer, 0, true), 0);
		GLES20.glUniformMatrix4fv(locations[1], 1, false, stack[depth].toFloatArray(matrixBuffer, 0, true), 0);
		if ((dirty & COLOR) != 0)
			GLES20.glUniform4fv(locations[2], 1, color, 0);
		for (int i = 0; i < args.length; i++)
			if ((dirty & 1 << i) != 0)
				GLES20.glUniform4fv(locations[3 + i], 1, args[i], 0);
		dirty = 0;
	}

	// ---- textures ----

	/**
	 * Binds id on the active unit and returns the id bound there before.
	 */
	public int bindTexture(int target, int id) {
		// target is not recorded: the table keeps one id per unit, whatever the target. The
		// returned id is known only for binds made through this method.
		int before = boundTextures[activeUnit];
		boundTextures[activeUnit] = id;
		GLES20.glBindTexture(target, id);
		return before;
	}

	public void glActiveTexture(int texture) {
		// Example: GL_TEXTURE1 gives unit 1.
		activeUnit = texture - GLES20.GL_TEXTURE0;
		GLES20.glActiveTexture(texture);
	}

	/**
	 * GL unbinds a deleted texture, so it is forgotten on every unit.
	 */
	public void glDeleteTextures(int n, int[] textures, int offset) {
		// Covers textures[offset] to textures[offset + n - 1].
		for (int i = offset; i < offset + n; i++)
			for (int u = 0; u < boundTextures.length; u++)
				if (boundTextures[u] == textures[i])
					boundTextures[u] = 0;
		GLES20.glDeleteTextures(n, textures, offset);
	}

	// ---- GL pass-throughs ----

	public void glDepthMask(boolean flag) {
		// Recorded for startMask.
		depthMask = flag;
		GLES20.glDepthMask(flag);
	}

	public void glBindBuffer(int target, int buffer) {
		GLES20.glBindBuffer(target, buffer);
	}

	public void glBlendFunc(int sfactor, int dfactor) {
		GLES20.glBlendFunc(sfactor, dfactor);
	}

	public void glBufferData(int target, int size, Buffer data, int usage) {
		GLES20.glBufferData(target, size, data, usage);
	}

	public void glClear(int mask) {
		GLES20.glClear(mask);
	}

	public void glClearColor(float red, float green, float blue, float alpha) {
		GLES20.glClearColor(red, green, blue, alpha);
	}

	public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		GLES20.glColorMask(red, green, blue, alpha);
	}

	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border,
			int imageSize, Buffer data) {
		GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	public void glCullFace(int mode) {
		GLES20.glCullFace(mode);
	}

	public void glDeleteBuffers(int n, int[] buffers, int offset) {
		GLES20.glDeleteBuffers(n, buffers, offset);
	}

	public void glDisable(int cap) {
		GLES20.glDisable(cap);
	}

	public void glEnable(int cap) {
		GLES20.glEnable(cap);
	}

	public void glDrawArrays(int mode, int first, int count) {
		GLES20.glDrawArrays(mode, first, count);
	}

	public void glDrawElements(int mode, int count, int type, int offset) {
		// offset is a byte offset into the bound element array buffer.
		GLES20.glDrawElements(mode, count, type, offset);
	}

	public void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	public void glGenBuffers(int n, int[] buffers, int offset) {
		GLES20.glGenBuffers(n, buffers, offset);
	}

	public void glGenTextures(int n, int[] textures, int offset) {
		GLES20.glGenTextures(n, textures, offset);
	}

	public int glGetAttribLocation(int program, String name) {
		return GLES20.glGetAttribLocation(program, name);
	}

	public int glGetUniformLocation(int program, String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	public void glPolygonOffset(float factor, float units) {
		GLES20.glPolygonOffset(factor, units);
	}

	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		GLES20.glReadPixels(x, y, width, height, format, type, pixels);
	}

	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format,
			int type, Buffer pixels) {
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format,
			int type, Buffer pixels) {
		GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	public void glTexParameterf(int target, int pname, float param) {
		GLES20.glTexParameterf(target, pname, param);
	}

	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, ptr);
	}

	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
		// offset is a byte offset into the bound array buffer.
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
	}

	public void glUniform1iv(int location, int count, int[] v, int offset) {
		GLES20.glUniform1iv(location, count, v, offset);
	}

	public void glUniform4fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform4fv(location, count, v, offset);
	}

	public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
		GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
	}
}
