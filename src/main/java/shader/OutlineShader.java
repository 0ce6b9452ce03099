/*
 * Draws skeleton and mesh batches normally, then a second outline pass over the same draw
 * commands. The pass runs only when the batch is not opaque, culling and lighting are off, the
 * fourth value of gl argument 2 is at least Ray.FLT_EPSILON and the current color alpha is 1.
 * Effect 4 is loaded after the default effect 1.
 */
package shader;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.ObjectList;

import engine.detail.DrawCommand;

import ext.Ray;

/*
 * 描边着色器
 */
public class OutlineShader extends DefaultShader {
	@Override
	public String getName() {
		return "outline";
	}

	public OutlineShader() {
		this.loadEffect(4);
	}

	// 绘制骨骼模型序列，并在其后绘制描边
	@Override
	public void drawSkeletons(AdaEGL20 gl, ObjectList list, boolean opaque, boolean cullFaceEnabled, boolean lightEnabled, boolean hasAlphaTexture) {
		super.drawSkeletons(gl, list, opaque, cullFaceEnabled, lightEnabled, hasAlphaTexture);
		// Returning here keeps only the normal draw. The outline pass reuses the same list, so
		// commands are outlined in the order they were drawn.
		if (opaque || cullFaceEnabled || lightEnabled || gl.getArg(2)[3] < Ray.FLT_EPSILON || gl.getColor()[3] < 1f) {
			return;
		}
		this.bindOutline(gl, SKELETON);
		gl.glEnable(GLES20.GL_CULL_FACE); // 只渲染背面
		// Culling front faces means only back faces of each model are rasterized during the
		// outline pass.
		gl.glCullFace(GLES20.GL_FRONT);
		gl.glEnable(GLES20.GL_BLEND);
		for (int i = 0; i < list.size(); i++) {
			this.drawSkeletonOutline(gl, (DrawCommand) list.get(i));
		}
		// Blending and culling always end disabled, whatever their state was before the pass.
		gl.glDisable(GLES20.GL_BLEND);
		gl.glDisable(GLES20.GL_CULL_FACE);
	}

	// 绘制网格模型序列，并在其后绘制描边
	@Override
	public void drawMeshes(AdaEGL20 gl, ObjectList list, boolean opaque, boolean cullFaceEnabled, boolean lightEnabled, boolean hasAlphaTexture) {
		super.drawMeshes(gl, list, opaque, cullFaceEnabled, lightEnabled, hasAlphaTexture);
		if (opaque || cullFaceEnabled || lightEnabled || gl.getArg(2)[3] < Ray.FLT_EPSILON || gl.getColor()[3] < 1f) {
			return;
		}
		this.bindOutline(gl, MESH);
		gl.glEnable(GLES20.GL_CULL_FACE); // 只渲染背面
		gl.glCullFace(GLES20.GL_FRONT);
		gl.glEnable(GLES20.GL_BLEND);
		for (int i = 0; i < list.size(); i++) {
			this.drawMeshOutline(gl, (DrawCommand) list.get(i));
		}
		gl.glDisable(GLES20.GL_BLEND);
		gl.glDisable(GLES20.GL_CULL_FACE);
	}

	// 选择绘制描边时使用的着色器
	protected void bindOutline(AdaEGL20 gl, int shape) {
		// Subclasses override this to pick other programs; an unknown shape leaves whatever
		// program is already bound.
		switch (shape) {
		case SKELETON:
			this.useProgram(gl, "skeleton_outline");
			break;
		case MESH:
			this.useProgram(gl, "mesh_outline");
			break;
		default: // 未定义着色器描边
			break;
		}
	}

	// 绘制带骨骼的模型描边
	private void drawSkeletonOutline(AdaEGL20 gl, DrawCommand cmd) {
		// Bone matrices and the bone map are uploaded for every command, since each command
		// carries its own.
		gl.glUniformMatrix4fv(super.skeletonLocation, cmd.skeletonMatrixCount, false, cmd.skeletonMatrices, 0);
		gl.glUniform1iv(super.skeletonMapLocation, cmd.skeletonMapCount, cmd.skeletonMap, 0);
		this.bindPositionBuffer(gl, cmd.positionBuffer, 3);
		this.bindNormalBuffer(gl, cmd.normalBuffer);
		// The bone attribute is rebound only when the buffer differs from the one cached in the
		// parent, which saves a bind when consecutive commands share it.
		if (super.boundBoneBuffer != cmd.boneBuffer) {
			gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cmd.boneBuffer);
			gl.glVertexAttribPointer(super.boneLocation, 4, GLES20.GL_FLOAT, false, 0, 0);
			super.boundBoneBuffer = cmd.boneBuffer;
		}
		this.bindIndexBuffer(gl, cmd.indexBuffer);
		gl.checkStateApply();
		// indexOffset is passed as the byte offset into the bound index buffer, which holds 16-bit
		// indices.
		gl.glDrawElements(GLES20.GL_TRIANGLES, cmd.indexCount, GLES20.GL_UNSIGNED_SHORT, cmd.indexOffset);
	}

	// 绘制网格模型描边
	private void drawMeshOutline(AdaEGL20 gl, DrawCommand cmd) {
		// Same steps as the skeleton outline, without bone data.
		this.bindPositionBuffer(gl, cmd.positionBuffer, 3);
		this.bindNormalBuffer(gl, cmd.normalBuffer);
		this.bindIndexBuffer(gl, cmd.indexBuffer);
		gl.checkStateApply();
		gl.glDrawElements(GLES20.GL_TRIANGLES, cmd.indexCount, GLES20.GL_UNSIGNED_SHORT, cmd.indexOffset);
	}
}
