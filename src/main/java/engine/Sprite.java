/*
 * Loads a packed image resource whose header lists texture rectangles (quads), drawable parts and
 * per-part placement records, keeps that layout in arrays, and defers the pixel data until a GL
 * texture is first needed. load returns a cached instance from VideoMemory or parses a new one.
 * The first call to prepare, getTexture or drawQuad inflates the gzip pixel block into the shared
 * VideoMemory.buffer, uploads one or two textures and builds per-quad vertex and UV buffers.
 * Drawing runs from the layout helpers (nine-slice, frame, numbers, text) through drawAt and
 * drawParts, which walk placement records on the GL matrix stack, down to drawQuad, which fills a
 * DrawCommand for the current ShaderRenderer. Handles of released sprites wait in a static pool
 * until releaseAllHandles deletes them with a GL object.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.opengl.ETC1;
import android.opengl.GLES20;

import common.BufferUtil;
import common.ObjectList;
import engine.detail.Cacheable;
import engine.detail.DrawCommand;
import engine.detail.ShaderRenderer;
import engine.detail.VideoMemory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class Sprite implements Cacheable {

	/**
	 * Generates one GL buffer, binds it to target and uploads buffer.limit() bytes as static data,
	 * so callers flip the buffer first; the new buffer stays bound on return.
	 */
	public static int uploadBuffer(AdaEGL20 gl, int target, ByteBuffer buffer) {
		gl.glGenBuffers(1, tmpHandles, 0);
		gl.glBindBuffer(target, tmpHandles[0]);
		gl.glBufferData(target, buffer.limit(), buffer, GLES20.GL_STATIC_DRAW);
		return tmpHandles[0];
	}

	/**
	 * Adds the shared index buffer's capacity, 2048 bytes, to the VideoMemory reservation.
	 */
	public static void reserveIndexMemory() {
		VideoMemory.reserve(indexBuffer.capacity());
	}

	/**
	 * Deletes the shared index buffer only if it was uploaded, since an id of 0 marks it as
	 * absent, and then also flushes the pooled handles.
	 */
	public static void releaseIndexBuffer(AdaEGL20 gl) {
		if (indexBufferId != 0) {
			tmpHandles[0] = indexBufferId;
			gl.glDeleteBuffers(1, tmpHandles, 0);
			indexBufferId = 0;
		}
		// The shared index buffer is recreated by drawQuad because its id is reset to 0.
		releaseAllHandles(gl);
	}

	/**
	 * Each pool entry is an int[2][]: row 0 holds the vertex and UV buffer ids, row 1 the texture
	 * and alpha texture ids. GL ignores zero ids, such as a missing alpha texture, in delete
	 * calls.
	 */
	public static void releaseAllHandles(AdaEGL20 gl) {
		for (int i = 0; i < handlePool.size(); ++i) {
			int[][] handles = (int[][]) handlePool.get(i);
			gl.glDeleteBuffers(handles[0].length, handles[0], 0);
			gl.glDeleteTextures(handles[1].length, handles[1], 0);
		}
		handlePool.clear();
	}

	/**
	 * Draws parts 0 to 8 as a 3 by 3 grid, row by row (0 to 2 top, 3 to 5 middle, 6 to 8 bottom),
	 * so corners keep their size while edges and center stretch to fill w by h. Both corners of a
	 * row are placed as if they were as wide as part 0.
	 */
	public static void drawNineSlice(AdaEGL20 gl, Sprite base, float x, float y, float w, float h, int align) {
		int cornerWidth = base.getPartWidth(0);
		int topHeight = base.getPartHeight(0);
		int middleWidth = base.getPartWidth(1);
		int middleHeight = base.getPartHeight(3);
		int centerWidth = base.getPartWidth(4);
		int centerHeight = base.getPartHeight(4);
		int bottomHeight = base.getPartHeight(6);

		// For example, align 8 with w 100 and h 40 moves the box 50 to the left and 20 along y, in
		// opposite y directions for the overlay pass and the other passes.
		float x2 = x + alignOffsetX(align, w);
		float y2;
		if (SceneRenderer.isOverlayPassFlag()) {
			y2 = y + alignOffsetY(align, h);
		} else {
			y2 = y - alignOffsetY(align, h);
		}

		// corners
		if (cornerWidth > 0 && topHeight > 0) {
			base.drawAt(gl, 0, x2, y2);
			base.drawAt(gl, 2, x2 + w - cornerWidth, y2);
		}
		if (cornerWidth > 0 && bottomHeight > 0) {
			base.drawAt(gl, 6, x2, y2 + h - bottomHeight);
			base.drawAt(gl, 8, x2 + w - cornerWidth, y2 + h - bottomHeight);
		}

		// horizontal stretch
		if (topHeight > 0 && middleWidth > 0) {
			gl.pushMatrix();
			gl.translate(x2 + cornerWidth, y2, 0.0F);
			// For example, w 100, corner width 10 and a top edge 20 wide give sx = (100 - 20) / 20
			// = 4.
			float sx = (w - cornerWidth * 2) / middleWidth;
			gl.scale(sx, 1.0F, 1.0F);
			base.drawParts(gl, 1);

			// This translation is in scaled space, but it moves only along y, where the scale is
			// 1, so it lands exactly h - bottomHeight lower, on the bottom edge row.
			gl.translate(0.0F, h - bottomHeight, 0.0F);
			base.drawParts(gl, 7);

			gl.popMatrix();
		}

		// vertical stretch
		if (cornerWidth > 0 && middleHeight > 0) {
			gl.pushMatrix();
			gl.translate(x2, y2 + topHeight, 0.0F);
			// For example, h 60 with top and bottom 10 each and a left edge 20 high gives sy = 40
			// / 20 = 2.
			float sy = (h - topHeight - bottomHeight) / middleHeight;
			gl.scale(1.0F, sy, 1.0F);
			base.drawParts(gl, 3);

			// The x scale is 1 here, so this moves exactly w - cornerWidth to the right column.
			gl.translate(w - cornerWidth, 0.0F, 0.0F);
			base.drawParts(gl, 5);

			gl.popMatrix();
		}

		// center stretch
		if (centerWidth > 0 && centerHeight > 0) {
			gl.pushMatrix();
			gl.translate(x2 + cornerWidth, y2 + topHeight, 0.0F);
			// The center uses part 4's own size, which may differ from the edge parts.
			float sx = (w - cornerWidth * 2) / centerWidth;
			float sy = (h - topHeight - bottomHeight) / centerHeight;
			gl.scale(sx, sy, 1.0F);
			base.drawParts(gl, 4);
			gl.popMatrix();
		}
	}

	/**
	 * Stretches one part to w by h at an aligned position; a w or h below 1 keeps the part's
	 * natural size on that axis. For example, a 20 by 10 part with w 60 and h 0 is scaled by 3 and
	 * 1.
	 */
	public static void drawFrame(AdaEGL20 gl, Sprite base, int part, float x, float y, float w, float h, int align) {
		int partW = base.getPartWidth(part);
		int partH = base.getPartHeight(part);
		if (w < 1.0F) {
			w = partW;
		}
		if (h < 1.0F) {
			h = partH;
		}

		float x2 = x + alignOffsetX(align, w);
		// The overlay pass uses the opposite vertical direction, as in drawNineSlice.
		float y2 = SceneRenderer.isOverlayPassFlag() ? y + alignOffsetY(align, h) : y - alignOffsetY(align, h);

		gl.pushMatrix();
		gl.translate(x2, y2, 0.0F);
		float sx = w / partW;
		float sy = h / partH;
		gl.scale(sx, sy, 1.0F);
		base.drawParts(gl, part);
		gl.popMatrix();
	}

	/**
	 * Codes 1, 8 and 5 center the box horizontally on x, and 2, 3 and 4 put its right edge at x
	 * (align 2 with w 40 gives -40). Any other code makes x the left edge.
	 */
	public static float alignOffsetX(int align, float w) {
		if (align == 1 || align == 8 || align == 5) {
			return -w / 2.0F;
		} else if (align == 2 || align == 3 || align == 4) {
			return -w;
		}
		return 0.0F;
	}

	/**
	 * Codes 7, 8 and 3 give half the height, 6, 5 and 4 the full height, and other codes zero;
	 * callers add or subtract the result depending on the pass.
	 */
	public static float alignOffsetY(int align, float h) {
		if (align == 7 || align == 8 || align == 3) {
			return -h / 2.0F;
		} else if (align == 6 || align == 5 || align == 4) {
			return -h;
		}
		return 0.0F;
	}

	/**
	 * Either way lastUsed becomes the current frame count, which keeps isExpired false until the
	 * count advances.
	 */
	public static Sprite load(String name) {
		Sprite img = (Sprite) VideoMemory.find(name);
		if (img == null) {
			img = new Sprite(name);
			img.lastUsed = EngineBase.getFrameCount();
			VideoMemory.add(img);
		} else {
			img.lastUsed = EngineBase.getFrameCount();
		}
		return img;
	}

	/**
	 * Parses only the header and layout: the version must be 110, and after 17 skipped bytes come
	 * the format, compressed and mipmapped flags, three counts, the records, then width and
	 * height. Any failure, including a wrong version, is printed and rethrown as EngineException
	 * code 1.
	 */
	private Sprite(String name) {
		try (DataInputStream is = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name)))) {
			MemoryBudget.tryAllocate(4096);
			int version = is.readInt();
			if (version != 110) {
				throw new RuntimeException("Image version error " + name);
			}
			is.skipBytes(17);
			this.format = is.readShort();
			this.compressed = is.readBoolean();
			this.mipmapped = is.readBoolean();
			short quadCount = is.readShort();
			short partCount = is.readShort();
			short pointCount = is.readShort();
			// The byte size of the three arrays, 2 bytes per short and 4 per float; for example 2
			// quads, 1 part and 3 points give 16 + 12 + 84 = 112.
			this.reservedBytes += quadCount * 4 * 2 + partCount * 6 * 2 + pointCount * 7 * 4;
			this.quads = new short[quadCount * 4];

			for (int i = 0; i < quadCount; ++i) {
				int j = i * 4;
				this.quads[j + 0] = is.readShort();
				this.quads[j + 1] = is.readShort();
				this.quads[j + 2] = is.readShort();
				this.quads[j + 3] = is.readShort();
			}

			this.parts = new short[partCount * 6];

			for (int i = 0; i < partCount; ++i) {
				int j = i * 6;
				this.parts[j + 0] = is.readShort();
				this.parts[j + 1] = is.readShort();
				this.parts[j + 2] = is.readShort();
				this.parts[j + 3] = is.readShort();
				this.parts[j + 4] = is.readShort();
				this.parts[j + 5] = is.readShort();
			}

			this.points = new float[pointCount * 7];

			for (int i = 0; i < pointCount; ++i) {
				int j = i * 7;
				this.points[j + 0] = is.readFloat();
				this.points[j + 1] = is.readFloat();
				this.points[j + 2] = is.readFloat();
				this.points[j + 3] = is.readFloat();
				this.points[j + 4] = is.readFloat();
				this.points[j + 5] = is.readFloat();
				this.points[j + 6] = is.readFloat();
			}

			int bytesPerQuad = 48;
			int quadMem = this.quads.length / 4 * bytesPerQuad;
			this.memorySize += quadMem;

			this.width = is.readInt();
			this.height = is.readInt();
			int rawSize;
			if (this.compressed) {
				// Compressed data takes half a byte per pixel for formats 1 and 3, which upload
				// one texture, and one byte for the others, which upload an alpha texture of the
				// same size as well.
				int bytesPerPixel = this.format != 1 && this.format != 3 ? 1 : 2;
				rawSize = this.width * this.height / bytesPerPixel;
			} else {
				int channels = this.format != 1 && this.format != 3 ? 4 : 3;
				rawSize = this.width * this.height * channels;
			}

			if (this.mipmapped) {
				// Mip levels add 35 percent; for example a 256 by 256 compressed format 1 image
				// grows from 32768 to 44236 bytes.
				rawSize = rawSize * 135 / 100;
			}
			this.memorySize += rawSize;

			// the remaining bytes hold the compressed pixel data, read later by loadPixels
			this.gzipLength = is.available();
			this.resourceName = name;
			MemoryBudget.allocate(this.reservedBytes);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException(1, "Don't load image " + name);
		}
	}

	/**
	 * Deletes the pooled handles of released sprites before allocating new ones, and uploads only
	 * while no texture exists yet.
	 */
	public Sprite prepare(AdaEGL20 gl) {
		if (this.textureId == 0) {
			releaseAllHandles(gl);
			this.ensureTextures(gl);
			this.buildVertexBuffers(gl);
		}

		return this;
	}

	/**
	 * Reads ETC1 data from the current position of VideoMemory.buffer and leaves the position just
	 * past it, so a second call reads the next block. Formats 0 and 1 clamp to the edge, the
	 * others repeat. The previous 2D binding is restored.
	 */
	private int uploadCompressed(AdaEGL20 gl) {
		int target = GLES20.GL_TEXTURE_2D;
		int wrap = this.format != 1 && this.format != 0 ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		gl.glGenTextures(1, tmpHandles, 0);
		int boundBefore = gl.bindTexture(target, tmpHandles[0]);
		int byteCount;
		if (!this.mipmapped) {
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
			// ETC1 uses 4 bits per pixel, so 128 by 64 needs 4096 bytes.
			byteCount = this.width * this.height / 2;
			int endPos = VideoMemory.buffer.position() + byteCount;
			gl.glCompressedTexImage2D(target, 0, ETC1.ETC1_RGB8_OES, this.width, this.height, 0, byteCount, VideoMemory.buffer);
			VideoMemory.buffer.position(endPos);
		} else {
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
			gl.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
			// The mip chain uses width for both sides, and each level is at least one 4 by 4
			// block: width 16 gives levels 16, 8, 4, 2 and 1 of 128, 32, 8, 8 and 8 bytes, 184 in
			// all.
			int size = this.width;
			int pos = VideoMemory.buffer.position();
			int level = 0;
			while (size > 0) {
				int side = Math.max(size, 4);
				int levelBytes = side * side / 2;
				VideoMemory.buffer.position(pos);
				pos += levelBytes;
				gl.glCompressedTexImage2D(target, level, ETC1.ETC1_RGB8_OES, size, size, 0, levelBytes, VideoMemory.buffer);
				++level;
				size /= 2;
			}
			VideoMemory.buffer.position(pos);
		}

		gl.bindTexture(target, boundBefore);
		return tmpHandles[0];
	}

	/**
	 * Uploads raw bytes as GL_RGB for formats 1 and 3 and as GL_RGBA otherwise, without mipmaps,
	 * wrapping as uploadCompressed does.
	 */
	private int uploadRgbaTexture(AdaEGL20 gl) {
		int target = GLES20.GL_TEXTURE_2D;
		int wrap = this.format != 1 && this.format != 0 ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		int pixelFormat = this.format != 1 && this.format != 3 ? GLES20.GL_RGBA : GLES20.GL_RGB;
		gl.glGenTextures(1, tmpHandles, 0);
		int boundBefore = gl.bindTexture(target, tmpHandles[0]);
		gl.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
		gl.glTexImage2D(target, 0, pixelFormat, this.width, this.height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, VideoMemory.buffer);
		gl.bindTexture(target, boundBefore);
		return tmpHandles[0];
	}

	/**
	 * For compressed formats 0 and 2 the alpha texture comes from the block right after the color
	 * data, so the two uploads must stay in this order.
	 */
	private void ensureTextures(AdaEGL20 gl) {
		this.loadPixels();
		if (this.compressed) {
			this.textureId = this.uploadCompressed(gl);
			if (this.format == 0 || this.format == 2) {
				this.alphaTextureId = this.uploadCompressed(gl);
			}
		} else {
			this.textureId = this.uploadRgbaTexture(gl);
		}
	}

	/**
	 * Each quad gets corners (0,0), (0,h), (w,h), (w,0) in its own pixel units and UVs from its
	 * texture rectangle, 32 bytes per quad per buffer, so the 8192-byte scratch buffers hold 256
	 * quads. Quad i uses vertices 4i to 4i+3.
	 */
	private void buildVertexBuffers(AdaEGL20 gl) {
		vertexBuffer.clear();
		uvBuffer.clear();

		for (int q = 0; q < this.quads.length; q += 4) {
			float qx = this.quads[q + 0];
			float qy = this.quads[q + 1];
			float qw = this.quads[q + 2];
			float qh = this.quads[q + 3];
			float vx = 0.0F;
			float vy = 0.0F;
			vertexBuffer.putFloat(vx);
			vertexBuffer.putFloat(vy);
			vertexBuffer.putFloat(vx);
			vertexBuffer.putFloat(qh);
			vertexBuffer.putFloat(qw);
			vertexBuffer.putFloat(qh);
			vertexBuffer.putFloat(qw);
			vertexBuffer.putFloat(vy);
			// For example, a rectangle at x 64, y 0, 32 by 16, in a 128 by 64 texture gives u 0.5
			// to 0.75 and v 0 to 0.25.
			float u0 = qx / this.width;
			float v0 = qy / this.height;
			float u1 = (qx + qw) / this.width;
			float v1 = (qy + qh) / this.height;
			uvBuffer.putFloat(u0);
			uvBuffer.putFloat(v0);
			uvBuffer.putFloat(u0);
			uvBuffer.putFloat(v1);
			uvBuffer.putFloat(u1);
			uvBuffer.putFloat(v1);
			uvBuffer.putFloat(u1);
			uvBuffer.putFloat(v0);
		}

		vertexBuffer.flip();
		uvBuffer.flip();
		this.vertexBufferId = uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		this.uvBufferId = uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, uvBuffer);
	}

	/**
	 * Reopens the resource, skips to the trailing block of gzipLength bytes, drops its leading
	 * int, and inflates at most width * height * 4 bytes in 16 KB chunks, stopping at the end of
	 * the stream or at that cap. It returns true or throws EngineException code 4.
	 */
	private boolean loadPixels() {
		boolean success = false;
		byte[] buffer = new byte[16384];
		int toRead = this.width * this.height * 4;
		VideoMemory.buffer.clear();
		MemoryBudget.tryAllocate(toRead);

		try (DataInputStream is = new DataInputStream(AdaResource.getResourceContent(this.resourceName))) {
			// skip to the gzip-compressed pixel block at the end of the resource
			is.skipBytes(is.available() - this.gzipLength);
			is.readInt();
			GZIPInputStream gis = new GZIPInputStream(is);
			int chunk = Math.min(buffer.length, toRead);

			// A read may return fewer bytes than asked for; each chunk is appended as read and the
			// next request shrinks to what remains of the cap.
			while ((chunk = gis.read(buffer, 0, chunk)) > 0) {
				VideoMemory.buffer.put(buffer, 0, chunk);
				toRead -= chunk;
				chunk = Math.min(buffer.length, toRead);
				if (toRead < 1) {
					break;
				}
			}

			gis.close();
			VideoMemory.buffer.flip();
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException(4, "Don't load image " + this.resourceName);
		}

		return success;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getQuadCount() {
		// Both counts become 0 after release nulls the arrays.
		return this.quads != null ? this.quads.length / 4 : 0;
	}

	public int getPartCount() {
		return this.parts != null ? this.parts.length / 6 : 0;
	}

	/**
	 * quads hold 4 shorts per quad: the x, y, width and height of its texture rectangle in pixels.
	 */
	public int getQuadX(int index) {
		return this.quads[index * 4 + 0];
	}

	public int getQuadY(int index) {
		return this.quads[index * 4 + 1];
	}

	public int getQuadWidth(int index) {
		return this.quads[index * 4 + 2];
	}

	public int getQuadHeight(int index) {
		return this.quads[index * 4 + 3];
	}

	/**
	 * parts hold 6 shorts per part: [0] offset into points, [1] frame id, [3] width, [4] height
	 * and [5] record count.
	 */
	public int getPartWidth(int index) {
		return this.parts[index * 6 + 3];
	}

	public int getPartHeight(int index) {
		return this.parts[index * 6 + 4];
	}

	public int getFrameId(int index) {
		return this.parts[index * 6 + 1];
	}

	/**
	 * Uploads on first use; unlike prepare, it builds no vertex buffers.
	 */
	public int getTexture(AdaEGL20 gl) {
		if (this.textureId == 0) {
			this.ensureTextures(gl);
		}

		return this.textureId;
	}

	/**
	 * Stays 0 when the image has no separate alpha texture.
	 */
	public int getAlphaTexture(AdaEGL20 gl) {
		if (this.textureId == 0) {
			this.ensureTextures(gl);
		}

		return this.alphaTextureId;
	}

	public void drawNumber(AdaEGL20 gl, int num, int type, int space, float x, float y, int align) {
		char[] digits = BufferUtil.toDigits(num);
		char digitCount = digits[0];
		int advance = this.getPartWidth(0) + space;
		// Total width is slots * (part 0 width + space) - space, counting the sign slot that type 1
		// draws. For example, 3 digits with width 10 and space 2 give 34.
		float x2 = x + alignOffsetX(align, (digitCount + (type == 1 ? 1 : 0)) * advance - space);
		float y2 = SceneRenderer.isOverlayPassFlag() ? y + alignOffsetY(align, this.getPartHeight(0)) : y - alignOffsetY(align, this.getPartHeight(0));
		if (type == 1) {
			this.drawAt(gl, num < 0 ? 10 : 11, x2, y2);
			x2 += advance;
		}

		for (int i = 0; i < digitCount; ++i) {
			// toDigits holds the digit count at [0] and the digit characters from [2]; digit d
			// draws part d.
			this.drawAt(gl, digits[i + 2] - '0', x2, y2);
			x2 += advance;
		}

	}

	/**
	 * '0' to '9' map to parts 0 to 9, ':' and ';' to 10 and 11, and higher codes shift down by 37,
	 * so 'a' becomes 12. Characters outside the part range, such as uppercase letters, are skipped
	 * without advancing, though they still count in the aligned width.
	 */
	public void drawText(AdaEGL20 gl, String text, int space, float x, float y, int align) {
		if (text != null) {
			int max = this.parts.length / 6 - 1;
			int length = text.length();
			int advance = this.getPartWidth(0) + space;
			float x2 = x + alignOffsetX(align, length * advance - space);
			float y2 = SceneRenderer.isOverlayPassFlag() ? y + alignOffsetY(align, this.getPartHeight(0)) : y - alignOffsetY(align, this.getPartHeight(0));

			for (int i = 0; i < length; ++i) {
				int part = text.charAt(i) - '0';
				if (part > 11) {
					part -= 37;
				}

				if (part >= 0 && part <= max) {
					this.drawAt(gl, part, x2, y2);
					x2 += advance;
				}
			}

		}
	}

	public void drawAt(AdaEGL20 gl, int part, float x, float y) {
		boolean moved = x != 0.0F || y != 0.0F;
		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, 0.0F);
		}

		// In the opaque pass the part is queued rather than drawn, still under the translation
		// pushed above.
		if (SceneRenderer.isOpaquePassFlag()) {
			SceneRenderer.addSpriteRender(gl, this, part);
		} else {
			this.drawParts(gl, part);
		}
		if (moved) {
			gl.popMatrix();
		}

	}

	/**
	 * Draws a part's point records, 7 floats each: reference, x, y, scale x, scale y, angle and
	 * opacity. parts[entry] indexes points directly. Each record translates, rotates about z and
	 * then scales inside its own push and pop. A part index past the table draws nothing.
	 */
	public void drawParts(AdaEGL20 gl, int part) {
		if (this.parts != null) {
			int entry = part * 6;
			if (entry < this.parts.length) {
				short start = this.parts[entry + 0];
				int end = start + this.parts[entry + 5] * 7;

				for (int j = start; j < end; j += 7) {
					int quadOrPart = (int) this.points[j + 0];
					int x = (int) this.points[j + 1];
					int y = (int) this.points[j + 2];
					float scaleX = this.points[j + 3];
					float scaleY = this.points[j + 4];
					float angle = this.points[j + 5];
					float opacity = this.points[j + 6];
					float[] color = gl.getColor();
					float alphaCurrent = color[3];
					// A record is skipped when its opacity or the current alpha is below 0.01;
					// otherwise alpha is multiplied for this record and restored after, so alpha
					// 0.8 with opacity 0.5 draws at 0.4.
					if (!(opacity < 0.01F) && !(alphaCurrent < 0.01F)) {
						if (opacity < 1.0F) {
							color[3] *= opacity;
							gl.setColor(color);
						}

						gl.pushMatrix();
						if (x != 0 || y != 0) {
							gl.translate(x, y, 0.0F);
						}

						if (angle != 0.0F) {
							gl.rotate(angle, 0.0F, 0.0F, 1.0F);
						}

						if (scaleX != 1.0F || scaleY != 1.0F) {
							gl.scale(scaleX, scaleY, 1.0F);
						}

						// negative entries refer to another part, others to a quad
						if (quadOrPart < 0) {
							// Reference -1 draws part 0 and -3 draws part 2, inheriting this
							// record's transform and alpha.
							this.drawParts(gl, -quadOrPart - 1);
						} else {
							this.drawQuad(gl, quadOrPart);
						}

						if (opacity < 1.0F) {
							color[3] = alphaCurrent;
							gl.setColor(color);
						}

						gl.popMatrix();
					}
				}

			}
		}
	}

	/**
	 * Creates the shared index buffer, textures and vertex buffers on first need; after release,
	 * when quads is null, it does nothing.
	 */
	public void drawQuad(AdaEGL20 gl, int quadIndex) {
		ShaderRenderer shaderRenderer = ShaderManager.getCurrent();
		// No draw command is issued while drawing is skipped.
		if (ShaderRenderer.isDrawingSkipped()) {
			return;
		}

		if (this.quads == null) {
			return;
		}

		if (indexBufferId == 0) {
			indexBufferId = uploadBuffer(gl, GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		}

		if (this.textureId == 0) {
			this.ensureTextures(gl);
		}

		if (this.vertexBufferId == 0) {
			this.buildVertexBuffers(gl);
		}

		DrawCommand command = BufferUtil.obtainDrawCommand();
		command.texture = this.textureId;
		command.secondTexture = this.alphaTextureId;
		command.positionBuffer = this.vertexBufferId;
		command.texCoordBuffer = this.uvBufferId;
		command.indexBuffer = indexBufferId;
		// Byte offset: 4 short indices per quad, so quad 3 starts at byte 24, with indices 12 to
		// 15.
		command.indexOffset = quadIndex * 8;
		shaderRenderer.drawQuadrangle(gl, command, this.alphaTextureId > 0);
	}

	@Override
	public boolean isExpired() {
		// True once the frame count has moved past the frame of the last load call.
		return this.lastUsed < EngineBase.getFrameCount();
	}

	@Override
	public int getSize() {
		return this.memorySize;
	}

	@Override
	public void release() {
		if (this.quads != null) {
			// Queued rather than deleted, since release has no GL object; the null check on quads
			// keeps a second release from queueing them again.
			handlePool.append(new int[][]{{this.vertexBufferId, this.uvBufferId}, {this.textureId, this.alphaTextureId}});
		}

		this.quads = null;
		this.parts = null;
		this.points = null;
		MemoryBudget.free(this.reservedBytes);
		this.reservedBytes = 0;
		this.memorySize = 0;
	}

	@Override
	public boolean equals(Object key) {
		// The key is a resource name String, matched by its text; any other type is not equal.
		return this.resourceName.equals(key);
	}

	/**
	 * Formats 1 and 3 have no alpha (GL_RGB, one compressed texture), 0 and 2 use RGBA or a second
	 * compressed texture, 0 and 1 clamp and 2 and 3 repeat.
	 */
	private int format = 0;
	private boolean compressed;
	private boolean mipmapped;
	/**
	 * 0 means not uploaded yet; prepare, getTexture and drawQuad test it.
	 */
	private int textureId = 0;
	private int alphaTextureId = 0;
	private int vertexBufferId;
	private int uvBufferId;
	private short[] quads;
	private short[] parts;
	private float[] points;
	private int width;
	private int height;
	/**
	 * Byte length of the trailing pixel block, counted back from the end of the resource.
	 */
	private int gzipLength;
	private String resourceName;
	private int lastUsed;
	/**
	 * An estimate reported through getSize, while reservedBytes is what MemoryBudget actually
	 * holds.
	 */
	private int memorySize;
	private int reservedBytes;
	/**
	 * Shared scratch, overwritten for each sprite in buildVertexBuffers.
	 */
	private static ByteBuffer vertexBuffer = BufferUtil.allocateBuffer(8192);
	private static ByteBuffer uvBuffer = BufferUtil.allocateBuffer(8192);
	private static ObjectList handlePool = new ObjectList();
	private static int[] tmpHandles = new int[2];
	private static ByteBuffer indexBuffer;
	/**
	 * 0 until drawQuad uploads the buffer, and again after releaseIndexBuffer.
	 */
	public static int indexBufferId;

	// shared index buffer holding the indices 0..1023
	static {
		// 1024 short indices, 4 per quad, cover 256 quads, the same as the vertex scratch
		// capacity.
		indexBuffer = BufferUtil.allocateBuffer(2048);

		for (short i = 0; i < 1024; ++i) {
			indexBuffer.putShort(i);
		}

		indexBuffer.flip();
		indexBufferId = 0;
	}
}
