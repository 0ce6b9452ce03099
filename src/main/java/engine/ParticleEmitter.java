package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;
import android.opengl.GLES20;
import common.BufferUtil;
import common.ObjectList;
import engine.detail.Cacheable;
import engine.detail.CommandBuffer;
import engine.detail.DrawCommand;
import engine.detail.ResourceCache;
import engine.detail.ShaderRenderer;
import engine.detail.VideoMemory;
import ext.Matrix;
import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Particle effect loaded from a ".pe" resource.
 * <p>Per-particle start values are precomputed at load time; each frame the visible particles are evaluated
 * and drawn in batches of up to 56 quads sharing one vertex and one texture coordinate buffer.</p>
 */
public class ParticleEmitter implements Cacheable
{

	/**
	 * 56 quads of 6 vertices, 3 floats of 4 bytes each: 4032 bytes. Texture coordinates use 2
	 * floats: 2688 bytes.
	 */
	private static ByteBuffer vertexBuffer = BufferUtil.allocateBuffer(6 * 56 * 12);
	private static ByteBuffer texCoordBuffer = BufferUtil.allocateBuffer(6 * 56 * 8);
	private static ResourceCache bufferCache = new ResourceCache(256 * 1024, 512 * 1024);
	private static ObjectList vertexBuffers = new ObjectList();
	private static ObjectList batches = new ObjectList();
	/**
	 * Holds (particle offset, age) pairs, so at most 512 visible particles per draw.
	 */
	private static float[] sortScratch = new float[1024];
	public static CommandBuffer defaultSource = new CommandBuffer();
	/**
	 * These temporaries are shared by every emitter and by ParticleSettings, so draws and loads
	 * must not run concurrently.
	 */
	private static Matrix tempMatrix = new Matrix();
	private static Vector3 tempPosition = new Vector3();
	private static Vector3 tempDirection = new Vector3();
	private static Vector3 tempVector = new Vector3();
	private static Random random = new Random();
	static {
		MemoryBudget.register(bufferCache);
	}

	/**
	 * Clears the emitter cache and deletes the queued GL buffers.
	 */
	public static void releaseResources(AdaEGL20 gl)
	{
		bufferCache.clear();
		deleteBuffers(gl);
	}

	/**
	 * Deletes the GL buffers queued by released emitters.
	 */
	public static void deleteBuffers(AdaEGL20 gl)
	{
		// release only queues the id pairs because it has no GL handle, and they are deleted here.
		int i = 0;
		int cnt = vertexBuffers.size();
		while (i < cnt) {
			int[] buffer = (int[]) vertexBuffers.get(i);
			gl.glDeleteBuffers(buffer.length, buffer, 0);
			i++;
		}
		vertexBuffers.clear();
	}

	/**
	 * Cache the emitter to manage high reuse effects.
	 *
	 * @param source particle command buffer
	 * @return the emitter found in the cache or a new emitter added to the cache
	 */
	public static ParticleEmitter getEmitter(CommandBuffer source)
	{
		ParticleEmitter emitter = (ParticleEmitter) bufferCache.find(source);
		if (emitter == null) {
			emitter = new ParticleEmitter(source.copy());
			// isExpired turns true once the frame counter passes this stamp, so an emitter not
			// requested this frame expires on the next one.
			emitter.lastUsedFrame = EngineBase.getFrameCount();
			bufferCache.add(emitter);
		} else {
			emitter.lastUsedFrame = EngineBase.getFrameCount();
		}
		return emitter;
	}

	public static ParticleEmitter getDefaultEmitter()
	{
		return getEmitter(defaultSource);
	}

	public static void clearCache()
	{
		bufferCache.clear();
	}

	public static void setDefaultParams(String label, int entityId, int commandId)
	{
		defaultSource.writeRecord(label, entityId, commandId);
	}

	public static void resetDefault()
	{
		defaultSource.removeRecord();
	}

	public static void setDefaultId(int id)
	{
		defaultSource.writeInt(id);
	}

	public static void clearDefault()
	{
		defaultSource.removeInt();
	}

	private CommandBuffer source;
	private int vertexBufferId;
	private int texCoordBufferId;
	private int lastUsedFrame;
	private int bufferBytes;
	private int memoryBytes;
	private float[] particleData;
	private ParticleSettings settings;
	private Vector3 position;  // particle source position for local coordinates mode
	private Vector3 velocity;  // source velocity vector for local coordinates mode
	private Vector3 previousPosition; // previous source position, also reused as a scratch vector

	public ParticleEmitter(CommandBuffer cb)
	{
		String fileName = BufferUtil.buildFileName(cb.data.peek(), ".pe");
		try (DataInputStream in =
					new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(fileName)))) {
			MemoryBudget.tryAllocate(32 * 1024);
			int version = in.readInt();
			// Only version 100 is accepted. The catch below turns this into EngineException code
			// 1.
			if (version != 100) {
				throw new RuntimeException("Particle version error " + cb);
			}
			settings = new ParticleSettings(in);
			if (settings.localSpace == 1) {
				position = new Vector3();
				velocity = new Vector3();
				previousPosition = new Vector3();
			}
			// Slot count is the highest spawn rate times the emission duration, truncated. For
			// example, rate 20 ± 5 over 2 s gives 50 slots of 24 floats.
			int total = (int) ((settings.spawnRate + settings.spawnRateVariance) * settings.duration);
			particleData = new float[total * 24];
			float time = 0;
			// The respawn period below is max(duration, lifeTime + lifeTimeVariance) + totalDuration
			// - duration. With duration 2, lifeTime 1, lifeTimeVariance 0.5 and totalDuration 3, delay is
			// 1.5 and the period is 3.
			float delay = Math.max(settings.duration - settings.lifeTime - settings.lifeTimeVariance, 0) +
					settings.totalDuration - settings.duration;
			//pre-render particle factory variables per spawn
			for (int i = 0; i < total; i++) {
				// Per-slot spawn rate; successive spawns are 1/rate apart, for example 0.05 s at
				// rate 20.
				float rate = settings.spawnRate - settings.spawnRateVariance +
						random.nextFloat() * (settings.spawnRateVariance * 2f);
				int idx = i * 24;
				particleData[idx + 13] = settings.lifeTime + settings.lifeTimeVariance + delay; // respawn period
				particleData[idx + 14] = time;                                                // spawn time
				particleData[idx + 15] = settings.lifeTime - settings.lifeTimeVariance + random.nextFloat() * 2f * settings.lifeTimeVariance; // life time
				particleData[idx + 16] = 0; // flag to trigger local coordinate change
				particleData[idx + 17] = 0;
				// Slot 15 must already be written because initParticle divides by it; a lifetime
				// of 0 gives infinite or NaN rates.
				settings.initParticle(particleData, idx);
				time += 1f / rate;
				// Slots left unfilled keep period 0. In draw, x % 0 is NaN, which fails the age
				// check, so those slots are never drawn.
				if (time > settings.duration) {
					break;
				}
			}
			// Accounting is fixed per emitter regardless of slot count, and release returns
			// exactly these amounts.
			memoryBytes = 8 * 1024;
			bufferBytes = 7 * 1024;
			source = cb;
			MemoryBudget.allocate(memoryBytes);
			VideoMemory.reserve(bufferBytes);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load partcile " + fileName);
		}
	}

	/**
	 * Draws the emitter translated by the given offset, or queues it with the scene renderer while that
	 * collects draws.
	 *
	 * @param gl      instance
	 * @param effectFrame frame
	 * @param xOffset position
	 * @param yOffset position
	 * @param zOffset position
	 */
	public void drawAt(AdaEGL20 gl, int effectFrame, float xOffset, float yOffset, float zOffset)
	{
		// The push and the pop are both keyed on the same flag, so the matrix stack stays
		// balanced.
		boolean moved = (xOffset != 0) || (yOffset != 0) || (zOffset != 0);
		if (moved) {
			gl.pushMatrix();
			gl.translate(xOffset, yOffset, zOffset);
		}
		if (SceneRenderer.isOpaquePassFlag()) {
			SceneRenderer.addEmitterRender(gl, this, effectFrame);
		} else {
			draw(gl, effectFrame);
		}
		if (moved) {
			gl.popMatrix();
		}
	}

	/**
	 * Draw all of the particles visible at the given effect frame.
	 * <p/>
	 * Collects the visible particles with their age, builds the draw batches and hands them to the current
	 * shader. In local space mode the particles are re-anchored to the current model transform.
	 */
	public void draw(AdaEGL20 gl, int effectFrame)
	{
		// Nearly transparent draws return before the local-space update, so the next velocity
		// spans all skipped frames.
		float alpha = gl.getColor()[3];
		if (alpha < 0.01f) {
			return;
		}
		Matrix mv = gl.getViewModelMatrix();
		// Length of the (m01, m11, m21) column; a uniform scale of 2 gives 2.
		float scale = (float) Math.sqrt(mv.m01 * mv.m01 + mv.m11 * mv.m11 + mv.m21 * mv.m21);
		if (settings.localSpace == 1) {
			tempMatrix.fromMatrix(gl.getModelMatrix());
			// Frame 0 starts with zero velocity. Later frames use the origin's movement since the
			// previous drawn frame.
			if (effectFrame == 0) {
				position = tempMatrix.transform(position.set(0, 0, 0));
				velocity.set(0, 0, 0);
			} else {
				previousPosition.set(position);
				position = tempMatrix.transform(position.set(0, 0, 0));
				velocity.set(position).sub(previousPosition);
			}
			// Particle positions are already in world space here, so the transform is reset and
			// then restored at the end.
			gl.pushMatrix();
			gl.loadIdentity();
		}
		// switch to additive blending when the effect requests it
		boolean add = !gl.isAddBlend() && settings.additiveBlend == 1;
		if (add) {
			gl.setAddBlend(true);
		}
		// effectFrame counts hundredths of a frame at the current FramesPerSecond. At 60 fps, 6000
		// gives 1 s.
		float frameTime = 1f / EngineSettings.getInt("FramesPerSecond");
		float time = effectFrame * 0.01f * frameTime;
		float[] particles = particleData; // fixed pool of active particles based on rate * lifetime
		float frameRate = 1f / frameTime;
		int visCount = 0;
		for (int i = 0; i < particles.length; i += 24) {
			float age = time - settings.delay;
			if (age < particles[i + 14]) {
				continue;
			}
			// For example, with elapsed 4.2, spawn 0.5 and period 3, (3.7) % 3 gives age 0.7.
			age = (age - particles[i + 14]) % particles[i + 13]; // time since the latest spawn
			if (!(age >= 0 && age <= particles[i + 15])) {
				continue;
			}
			// in local space, re-anchor the particle on its first visible step
			if (settings.localSpace == 1 && (age <= frameTime || particles[i + 16] == 0)) {
				settings.updateParticle(particles, i, scale,
						previousPosition.set(velocity).mult(age * frameRate));
				particles[i + 16] = 1f;
			}
			// The offset is stored as a float, which is exact for offsets below 2^24.
			sortScratch[visCount++] = i;
			sortScratch[visCount++] = age;
		}
		if (visCount > 0 && !ShaderRenderer.isDrawingSkipped()) {
			boolean hasAlphaTexture = buildBatches(gl, visCount, scale, alpha);
			// Requires a shader chosen through ShaderManager.select; getCurrent is null after
			// releaseAll.
			ShaderManager.getCurrent().drawParticles(gl, batches, settings.blendMode, hasAlphaTexture);
		}
		if (add) {
			gl.setAddBlend(false);
		}
		if (settings.localSpace == 1) {
			gl.popMatrix();
		}
	}

	/**
	 * Splits the pairs into DrawCommands of at most 56 particles; 130 visible gives 56, 56 and 18.
	 * Returns whether the sprite has an alpha texture.
	 */
	private boolean buildBatches(AdaEGL20 gl, int visCount, float scale, float alpha)
	{
		batches.clear();
		int vertexIndex = 0;
		int particleIndex = 0;
		DrawCommand batch = null;
		for (int i = 0; i < visCount; i += 2) {
			if (batch == null) {
				batch = BufferUtil.obtainDrawCommand();
				batches.add(batch);
			}
			vertexIndex = writeVertices(batch.particleData, vertexIndex, i, scale, alpha);
			particleIndex++;
			// The second test closes the final partial batch.
			if (particleIndex == 56 || i == visCount - 2) {
				batch.particleCount = particleIndex;
				batch = null;
				particleIndex = 0;
				vertexIndex = 0;
			}
		}
		Sprite sprite = Sprite.load(settings.textureName);
		int resTexture = sprite.getTexture(gl);
		int resAlpha = sprite.getAlphaTexture(gl);
		// GL buffers are built on the first draw because the constructor has no GL handle.
		if (vertexBufferId == 0) {
			buildBuffers(gl);
		}
		for (int i = 0; i < batches.size(); i++) {
			DrawCommand command = (DrawCommand) batches.get(i);
			command.texture = resTexture;
			command.secondTexture = resAlpha;
			command.positionBuffer = vertexBufferId;
			command.texCoordBuffer = texCoordBufferId;
		}
		return resAlpha > 0;
	}

	/**
	 * Writes 8 floats per particle at age a, taken from sortScratch[pair + 1]. Position is start +
	 * velocity × a, and size and alpha are start + rate × a. For example, size 1 with rate 0.5 at
	 * age 2 gives 2 before scaling.
	 */
	private int writeVertices(float[] vertices, int vertexIndex, int pair, float scale, float alpha)
	{
		// write one particle's position followed by its size, angle or velocity and alpha
		int particle = (int) sortScratch[pair + 0];
		float size = (particleData[particle + 20] + particleData[particle + 21] * sortScratch[pair + 1]) * scale;
		float particleAlpha = (particleData[particle + 22] + particleData[particle + 23] * sortScratch[pair + 1]) * alpha;
		vertices[vertexIndex++] = particleData[particle + 3] + particleData[particle + 10] * sortScratch[pair + 1];
		vertices[vertexIndex++] = particleData[particle + 4] + particleData[particle + 11] * sortScratch[pair + 1];
		vertices[vertexIndex++] = particleData[particle + 5] + particleData[particle + 12] * sortScratch[pair + 1];
		if (settings.blendMode == 0) {
			vertices[vertexIndex++] = 1f;
			vertices[vertexIndex++] = particleData[particle + 18] + particleData[particle + 19] * sortScratch[pair + 1];// angle
			vertices[vertexIndex++] = size; // size to buffer
			vertices[vertexIndex++] = particleAlpha;
			vertices[vertexIndex++] = 0f;
		} else {
			vertices[vertexIndex++] = size; // size to buffer
			vertices[vertexIndex++] = particleData[particle + 10]; // velocity
			vertices[vertexIndex++] = particleData[particle + 11];
			vertices[vertexIndex++] = particleData[particle + 12];
			vertices[vertexIndex++] = particleAlpha;
		}
		return vertexIndex;
	}

	/**
	 * Builds 56 identical quads of two triangles each, differing only in z = 2 × slot (0 to 110).
	 */
	private void buildBuffers(AdaEGL20 gl)
	{
		Sprite sprite = Sprite.load(settings.textureName);
		float width = sprite.getQuadWidth(settings.spriteFrame);
		float height = sprite.getQuadHeight(settings.spriteFrame);
		float texX = sprite.getQuadX(settings.spriteFrame);
		float texY = sprite.getQuadY(settings.spriteFrame);
		float totalW = sprite.getWidth();
		float totalH = sprite.getHeight();
		float minX = Sprite.alignOffsetX(settings.quadAlign, settings.quadWidth);
		// Y is negated, so maxY lies quadHeight below minY.
		float minY = -Sprite.alignOffsetY(settings.quadAlign, settings.quadHeight);
		float maxX = minX + settings.quadWidth;
		float maxY = minY - settings.quadHeight;
		// For example, texX 64, width 32 and totalW 256 give u0 0.25 and u1 0.375.
		float u0 = texX / totalW;
		float v0 = texY / totalH;
		float u1 = (texX + width) / totalW;
		float v1 = (texY + height) / totalH;
		// These static buffers are shared by all emitters and exactly fit 56 quads. Clearing them
		// lets each build start from position 0.
		vertexBuffer.clear();
		texCoordBuffer.clear();
		for (int i = 0; i < 56; i++) {
			//top left, bottom left, bottom right, top left, bottom right, top right
			float z = i * 2;// depth per quad slot
			vertexBuffer.putFloat(minX);
			vertexBuffer.putFloat(minY);
			vertexBuffer.putFloat(z);

			vertexBuffer.putFloat(minX);
			vertexBuffer.putFloat(maxY);
			vertexBuffer.putFloat(z);

			vertexBuffer.putFloat(maxX);
			vertexBuffer.putFloat(maxY);
			vertexBuffer.putFloat(z);

			vertexBuffer.putFloat(minX);
			vertexBuffer.putFloat(minY);
			vertexBuffer.putFloat(z);

			vertexBuffer.putFloat(maxX);
			vertexBuffer.putFloat(maxY);
			vertexBuffer.putFloat(z);

			vertexBuffer.putFloat(maxX);
			vertexBuffer.putFloat(minY);
			vertexBuffer.putFloat(z);

			texCoordBuffer.putFloat(u0);
			texCoordBuffer.putFloat(v0);
			texCoordBuffer.putFloat(u0);
			texCoordBuffer.putFloat(v1);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v1);

			texCoordBuffer.putFloat(u0);
			texCoordBuffer.putFloat(v0);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v1);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v0);
		}
		// Flipping sets the limit to the written length before upload.
		vertexBuffer.flip();
		texCoordBuffer.flip();
		vertexBufferId = Sprite.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		texCoordBufferId = Sprite.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
	}

	@Override
	public boolean isExpired()
	{
		return lastUsedFrame < EngineBase.getFrameCount();
	}

	@Override
	public int getSize()
	{
		return memoryBytes;
	}

	@Override
	public void release()
	{
		// The guard queues GL ids only once. Ids of 0, from buffers never built, are ignored by
		// glDeleteBuffers.
		if (particleData != null) {
			vertexBuffers.append(new int[]{vertexBufferId, texCoordBufferId});
			particleData = null;
		}
		MemoryBudget.free(memoryBytes);
		VideoMemory.release(bufferBytes);
		// Zeroing makes a repeated release free nothing further.
		memoryBytes = 0;
		bufferBytes = 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Delegates to the source, so an emitter compares equal to its CommandBuffer;
		// bufferCache.find relies on this.
		return source.equals(obj);
	}

	private class ParticleSettings
	{
		// this defines a style of texture based particle system
		public String textureName; // sprite name
		public int spriteFrame;        // sprite frame
		public int quadAlign;        // quad alignment
		public float quadWidth;   // quad width
		public float quadHeight;   // quad height
		public int shape;      // 0 sphere, 1 circle, 2 rectangle
		public float radius;    // emitter radius
		public float height;    // emitter depth for the rectangle shape
		public float spawnRate;   // spawn rate
		public float spawnRateVariance;   // spawn rate variance
		public float delay;     // effect particle start delay
		public float duration;       // emission duration
		public float totalDuration;       // effect duration
		public float lifeTime;    // particle life time
		public float lifeTimeVariance;   // particle life time variance
		public float spreadX;
		public float spreadY;
		public int additiveBlend;
		public int localSpace;
		public int blendMode;
		public float speed;
		public float speedVariance;
		public float angularStart;
		public float angularStartVariance;
		public float angularEnd;
		public float angularEndVariance;
		public float startSize;
		public float startSizeVariance;
		public float endSize;
		public float endSizeVariance;
		public float startOpacity;
		public float startOpacityVariance;
		public float endOpacity;
		public float endOpacityVariance;

		/**
		 * Read order must match the file layout exactly.
		 */
		public ParticleSettings(DataInputStream in) throws IOException
		{
			textureName = in.readUTF();
			spriteFrame = in.readInt();
			quadAlign = in.readInt();
			quadWidth = in.readFloat();
			quadHeight = in.readFloat();
			shape = in.readInt();
			radius = in.readFloat();
			height = in.readFloat();
			spawnRate = in.readFloat();
			spawnRateVariance = in.readFloat();
			delay = in.readFloat();
			duration = in.readFloat();
			totalDuration = in.readFloat();
			lifeTime = in.readFloat();
			lifeTimeVariance = in.readFloat();
			spreadX = in.readFloat();
			spreadY = in.readFloat();
			additiveBlend = in.readInt();
			localSpace = in.readInt();
			blendMode = in.readInt();
			speed = in.readFloat();
			speedVariance = in.readFloat();
			angularStart = in.readFloat();
			angularStartVariance = in.readFloat();
			angularEnd = in.readFloat();
			angularEndVariance = in.readFloat();
			startSize = in.readFloat();
			startSizeVariance = in.readFloat();
			endSize = in.readFloat();
			endSizeVariance = in.readFloat();
			startOpacity = in.readFloat();
			startOpacityVariance = in.readFloat();
			endOpacity = in.readFloat();
			endOpacityVariance = in.readFloat();
		}

		public void initParticle(float[] particles, int idx)
		{
			float life = particles[idx + 15];
			float size = startSize - startSizeVariance + random.nextFloat() * (2f * startSizeVariance);
			// Rates are per second of lifetime: size 1 to 3 over a lifetime of 2 gives 1 per
			// second.
			float sizeRate = ((endSize - endSizeVariance + random.nextFloat() * (2f * endSizeVariance)) - size) / life;
			// Angles apply only in blend mode 0; the other vertex layout has no angle slot.
			float angle = (blendMode == 0) ? (angularStart - angularStartVariance + random.nextFloat() * (2f * angularStartVariance)) : 0;
			float angleRate = (blendMode == 0) ? (((angularEnd - angularEndVariance + random.nextFloat() * (2f * angularEndVariance)) - angle) / life) : 0;
			float opacity = startOpacity - startOpacityVariance + random.nextFloat() * (2f * startOpacityVariance);
			float opacityRate = ((endOpacity - endOpacityVariance + random.nextFloat() * (2f * endOpacityVariance)) - opacity) / life;
			randomizeDirection();
			float particleSpeed = (speed - speedVariance + (speedVariance * 2f) * random.nextFloat());
			// In world mode speed is baked into the direction. In local mode the direction stays
			// unit length and updateParticle applies slot 9.
			if (localSpace == 0) {
				tempDirection.mult(particleSpeed);
			}
			// start and current position, then start and current velocity
			particles[idx + 0] = tempPosition.x; // start x
			particles[idx + 1] = tempPosition.y; // start y
			particles[idx + 2] = tempPosition.z; // start z
			particles[idx + 3] = tempPosition.x; // offset updated x
			particles[idx + 4] = tempPosition.y; // offset updated y
			particles[idx + 5] = tempPosition.z; // offset updated z
			particles[idx + 6] = tempDirection.x; // initial velocity
			particles[idx + 7] = tempDirection.y; // initial velocity
			particles[idx + 8] = tempDirection.z; // initial velocity
			particles[idx + 10] = tempDirection.x; // velocity to scale
			particles[idx + 11] = tempDirection.y; // velocity to scale
			particles[idx + 12] = tempDirection.z; // velocity to scale
			particles[idx + 9] = particleSpeed;
			// write the effect variables
			particles[idx + 20] = size; // start size
			particles[idx + 21] = sizeRate; // size change per second
			particles[idx + 18] = angle; // start angle
			particles[idx + 19] = angleRate; // angle step
			particles[idx + 22] = opacity; // start opacity
			particles[idx + 23] = opacityRate; // opacity change per second
		}

		//upper region on unit sphere or on circle of radius constrained movement
		private void randomizeDirection()
		{
			float xPos = 0;
			float yPos = 0;
			float zPos = 0;
			float xVec = 0;
			float yVec = 0;
			float zVec = 0;
			switch (shape) {
				case 0: // sphere
					// Spread is in degrees around +y; with spreadX and spreadY both 0 the
					// direction is (0, 1, 0).
					float xAngle = (float) Math.toRadians(2f * spreadX * random.nextFloat() - spreadX);
					float xSin = (float) Math.sin(xAngle);
					float xCos = (float) Math.cos(xAngle);
					float yAngle = (float) Math.toRadians(2f * spreadY * random.nextFloat() - spreadY);
					xVec = xSin * (float) Math.cos(yAngle);
					yVec = xCos;
					zVec = (float) Math.sin(yAngle);
					tempDirection.set(xVec, yVec, zVec);
					tempDirection.normalize();
					tempPosition.set(tempVector.set(tempDirection).mult(radius)); // push to emitter rim
					break;
				case 1: // circle
					float cAngle = (float) Math.toRadians(random.nextFloat() * 360f);
					float cRadius = random.nextFloat() * radius;
					xPos = (float) Math.cos(cAngle) * cRadius;
					zPos = (float) Math.sin(cAngle) * cRadius;
					yVec = 1;
					tempPosition.set(xPos, yPos, zPos);
					tempDirection.set(xVec, yVec, zVec);
					tempDirection.normalize();
					break;
				case 2: // rectangle
					// Uniform over x in [-radius, radius] and z in [-height, height].
					float xStart = -radius + (random.nextFloat() * radius * 2f);
					float zStart = -height + (random.nextFloat() * height * 2f);
					yVec = 1;
					tempPosition.set(xStart, yPos, zStart);
					tempDirection.set(xVec, yVec, zVec);
					tempDirection.normalize();
					break;
			}
		}

		// re-anchors a particle to the current model transform
		public void updateParticle(float[] particles, int idx, float scale, Vector3 offset)
		{
			// tempMatrix holds the model matrix set in draw.
			tempPosition.set(particles[idx + 0], particles[idx + 1], particles[idx + 2]);
			tempDirection.set(particles[idx + 6], particles[idx + 7], particles[idx + 8]);
			tempMatrix.transform(tempPosition);
			tempMatrix.mult(tempDirection);
			tempDirection.normalize();
			if (shape == 0) {
				tempPosition.add(tempVector.set(tempDirection).mult(radius));
			}
			tempPosition.sub(offset);
			// Speed is scaled by the model-view scale passed in from draw.
			float scaledSpeed = (particles[idx + 9] * scale);
			tempDirection.mult(scaledSpeed);
			particles[idx + 3] = tempPosition.x;
			particles[idx + 4] = tempPosition.y;
			particles[idx + 5] = tempPosition.z;
			particles[idx + 10] = tempDirection.x; // velocity to scale
			particles[idx + 11] = tempDirection.y; // velocity to scale
			particles[idx + 12] = tempDirection.z; // velocity to scale
		}
	}
}
