/*
 * Draws glyphs from a font asset on demand into a small bitmap and copies each one into a cell of
 * a single luminance-alpha GL texture atlas. When the atlas is full, the least recently used cells
 * are reused. Per-glyph metrics come from font.def as fractions of the font size, scaled to
 * pixels. getDrawData turns a string into two vertex buffers (positions and texture coordinates,
 * six vertices per visible glyph) and caches them by key. Evicting cells or passing the glyph
 * budget only sets a flag; checkStrMap later deletes every cached buffer so strings are rebuilt
 * against the current atlas.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont {
	/**
	 * Upload buffer for one cell at 2 bytes per pixel, so fontSize * fontSize * 2 must fit in 4096
	 * bytes, which allows cells up to 45 pixels.
	 */
	private static ByteBuffer buffer = ByteBuffer.allocate(4096);
	/**
	 * Holds one bitmap row of ARGB pixels; rows are read one at a time.
	 */
	private static int[] pixels = new int[64];
	/**
	 * Each glyph writes 12 floats (48 bytes) here and 12 into tBuf, so one string holds up to 512
	 * glyphs.
	 */
	private static ByteBuffer vBuf = getNativeByteBuffer(4096 * 6);
	private static ByteBuffer tBuf = getNativeByteBuffer(4096 * 6);
	/**
	 * All zeros; copied over the bitmap to make it fully transparent before each glyph is drawn.
	 */
	private static int[] resetBuffer = new int[136 * 136];
	/**
	 * Scratch id array shared by every gen and delete call.
	 */
	private static int[] genBuffer = new int[1];
	
	private Paint paint;
	private Bitmap bitmap;
	private Canvas canvas;
	private int textureID;
	/**
	 * Normalized top-left u and v of each cell, two floats per cell id.
	 */
	private float[] textureData;
	private int atlasWidth, atlasHeight;
	private int fontSize;
	/**
	 * Cached glyphs by code point; the head of the linked list is the most recently used glyph and
	 * the tail the least.
	 */
	private HashMap<CharKey, Node> charMap = new HashMap<CharKey, Node>();
	private Node head, tail;
	/**
	 * Stack of free cell ids, with top as its size; it is filled in descending order so the first
	 * pop yields cell 0.
	 */
	private int[] free;
	private int top;
	private int limit;
	private CharKey key = new CharKey();
	private char[] charBuffer = new char[1];
	/**
	 * Cached draw data keyed by String or CharKey: {texture id, position buffer, texcoord buffer,
	 * vertex count}.
	 */
	private HashMap<Object, int[]> strMap = new HashMap<Object, int[]>();
	private int bufferedGlyphs;
	private int maxBufferedGlyphs;
	/**
	 * Set when cached buffers may be stale or too many; it is acted on only in checkStrMap.
	 */
	private boolean clear;
	
	private Data[] dataArray;
	private int[] rangeArray;
	
	/**
	 * Mutable so lookups can reuse the shared key field without allocating. Keys stored in either
	 * map are always fresh instances, since changing a stored key would hide its entry.
	 */
	private class CharKey {
		public int ch;
		public CharKey setKey(int ch) {
			this.ch = ch;
			return this;
		}
		public int hashCode() {
			return ch;
		}
		public boolean equals(Object obj) {
			if (obj instanceof CharKey) {
				return ch == ((CharKey)obj).ch;
			}
			return false;
		}
		public CharKey(int ch) {
			this.ch = ch;
		}
		public CharKey() {}
	}
	
	private class Data {
		public float dx, by, dw, cw, dh;
		public float tw, th;
		/**
		 * The remaining values are read in the order cw, dw, dh, by, dx and scaled by size below;
		 * tw and th give the padded box as a fraction of the atlas.
		 */
		public Data(DataInputStream in, int size, float atlasWidth, float atlasHeight) throws IOException {
			// leading flag and value are not used
			in.readBoolean();
			in.readFloat();
			cw = in.readFloat();
			dw = in.readFloat();
			dh = in.readFloat();
			by = in.readFloat();
			dx = in.readFloat();
			// Adds 4 pixels of padding, 2 on each side, matching fontSize = size + 4. Example: dw
			// 0.5 at size 20 gives ceil(10) + 4 = 14.
			dw = (float)Math.ceil(dw * size) + 4;
			dh = (float)Math.ceil(dh * size) + 4;
			tw = dw / atlasWidth;
			th = dh / atlasHeight;
			// Example at size 20: dx 0.05 gives 1, and by 0.76 gives ceil(15.2) = 16.
			dx = (float)Math.floor(dx * size);
			by = (float)Math.ceil(by * size);
			cw *= size;
		}
	}
	
	private class Node {
		public int id;
		public int ch;
		public Node next;
		public Node previous;
		public Node(int ch, int id) {
			this.ch = ch;
			this.id = id;
		}
		public boolean equals(Object obj) {
			return ch == ((Node)obj).ch;
		}
	}
	
	/**
	 * Creates a buffer object, uploads data from its position to its limit and leaves it bound to
	 * target; the id is returned before genBuffer is reused.
	 */
	private static int buildBuffer(AdaEGL20 gl, int target, ByteBuffer data) {
		gl.glGenBuffers(1, genBuffer, 0);
		gl.glBindBuffer(target, genBuffer[0]);
		gl.glBufferData(target, data.limit(), data, GLES20.GL_STATIC_DRAW);
		return genBuffer[0];
	}
	
	/**
	 * Direct buffer in native byte order, as GL calls need when reading from memory.
	 */
	private static ByteBuffer getNativeByteBuffer(int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}
	
	/**
	 * font.def holds an int count and that many range ints, then an int count and that many Data
	 * records; any failure while reading becomes a RuntimeException. Cells are size + 4 pixels
	 * square, so a 512x512 atlas at size 28 gives 32-pixel cells, 16 * 16 = 256 of them.
	 */
	public AdaFont(int size, int atlasWidth, int atlasHeight, int maxBufferedGlyphs) {
		Typeface tf = Typeface.createFromAsset(AdaResource.
			getContext().getAssets(), "font.bin");
		try {
			DataInputStream in = new DataInputStream(
				AdaResource.getResourceContent("font.def")
			);
			int num = in.readInt();
			rangeArray = new int[num];
			for (int i = 0; i < rangeArray.length; i++) {
				rangeArray[i] = in.readInt();
			}
			num = in.readInt();
			dataArray = new Data[num];
			for (int i = 0; i < dataArray.length; i++) {
				dataArray[i] = new Data(in, size, atlasWidth, atlasHeight);
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("Don't load font.dat");
		}
		fontSize = 4 + size;
		this.atlasWidth = atlasWidth;
		this.atlasHeight = atlasHeight;
		limit = atlasWidth / fontSize * (atlasHeight / fontSize);
		bitmap = Bitmap.createBitmap(fontSize, fontSize, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setTypeface(tf);
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		free = new int[limit];
		for (int i = 0; i < limit; i++) {
			free[i] = limit - i - 1;
		}
		top = limit;
		this.maxBufferedGlyphs = maxBufferedGlyphs;
	}
	
	/**
	 * Frees only the bitmap; the texture and cached buffers are deleted through clearTexture.
	 */
	public void destroy() {
		bitmap.recycle();
	}
	
	/**
	 * Deletes the atlas, forgets every cached glyph and refills the free stack. It then forces
	 * checkStrMap to delete all cached string buffers, whose texture coordinates pointed into the
	 * deleted atlas. The next glyph request builds a new texture.
	 */
	public void clearTexture(AdaEGL20 gl) {
		if (textureID != 0) {
			genBuffer[0] = textureID;
			gl.glDeleteTextures(1, genBuffer, 0);
			textureID = 0;
		}
		charMap.clear();
		head = tail = null;
		for (int i = 0; i < limit; i++) {
			free[i] = limit - i - 1;
		}
		top = limit;
		clear = true;
		checkStrMap(gl);
	}
	
	public float charWidth(int ch) {
		return getData(ch).cw;
	}
	
	/**
	 * rangeArray holds triples {min, max exclusive, base}. A code point inside a range maps to
	 * dataArray[base + (ch - min) + 1], and one outside every range falls back to dataArray[0].
	 * Example: the triple {32, 127, 0} maps 'A' (65) to dataArray[34].
	 */
	private Data getData(int ch) {
		for (int i = 0; i < rangeArray.length; i += 3) {
			int min = rangeArray[i + 0];
			int max = rangeArray[i + 1];
			if (ch >= min && ch < max) {
				return dataArray[rangeArray[i + 2] + (ch - min) + 1];
			}
		}
		return dataArray[0];
	}

	/**
	 * Returns the cached array for this exact string and builds it on first use; the array is
	 * shared with the cache.
	 */
	public int[] getDrawData(AdaEGL20 gl, String str) {
		int[] cached = strMap.get(str);
		return (cached == null) ? bufferStr(gl, str, str) : cached;
	}

	/**
	 * Lookup uses the shared key, but the stored key is a new CharKey because the shared one
	 * changes on every lookup.
	 */
	public int[] getDrawData(AdaEGL20 gl, int ch) {
		int[] cached = strMap.get(key.setKey(ch));
		return (cached == null) ? bufferStr(gl,
		String.valueOf(ch), new CharKey(ch)) : cached;
	}
	
	/**
	 * Deferred, so draw data handed out earlier stays valid until the caller runs this. After it
	 * runs, every string is rebuilt from the current atlas and the glyph budget restarts at zero.
	 */
	public void checkStrMap(AdaEGL20 gl) {
		if (!clear) {
			return;
		}
		bufferedGlyphs = 0;
		clear = false;
		clearStr(gl);
	}
	
	/**
	 * Spaces advance by half the size and control characters advance nothing; neither emits
	 * vertices. Every other character gets a cell first, which also builds textureData on first
	 * use. It then gets a quad shifted 2 pixels left and up to cover the padding, drawn as
	 * triangles (x1,y1)(x1,y2)(x2,y2) and (x1,y1)(x2,y2)(x2,y1).
	 */
	private int[] bufferStr(AdaEGL20 gl, String str, Object key) {
		int count = 0;
		int len = str.length();
		// Integer division happens before the float conversion: size 21 gives 10.
		float w = (fontSize - 4) / 2;
		float x = 0;
		vBuf.clear();
		tBuf.clear();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c == ' ') {
				count++;
				x += w;
			} else if (c < ' ') {
				count++;
			} else {
				int id = getGlyphCell(gl, c);
				Data data = getData(c);
				float dx1 = x + data.dx - 2;
				// Measures each glyph against dataArray[0].by so all glyphs of a string share one
				// baseline.
				float dy1 = dataArray[0].by - data.by - 2;
				float dx2 = dx1 + data.dw;
				float dy2 = dy1 + data.dh;
				float tx1 = textureData[(id << 1) + 0];
				float ty1 = textureData[(id << 1) + 1];
				float tx2 = tx1 + data.tw;
				float ty2 = ty1 + data.th;
				vBuf.putFloat(dx1);
				vBuf.putFloat(dy1);
				vBuf.putFloat(dx1);
				vBuf.putFloat(dy2);
				vBuf.putFloat(dx2);
				vBuf.putFloat(dy2);
				vBuf.putFloat(dx1);
				vBuf.putFloat(dy1);
				vBuf.putFloat(dx2);
				vBuf.putFloat(dy2);
				vBuf.putFloat(dx2);
				vBuf.putFloat(dy1);
				tBuf.putFloat(tx1);
				tBuf.putFloat(ty1);
				tBuf.putFloat(tx1);
				tBuf.putFloat(ty2);
				tBuf.putFloat(tx2);
				tBuf.putFloat(ty2);
				tBuf.putFloat(tx1);
				tBuf.putFloat(ty1);
				tBuf.putFloat(tx2);
				tBuf.putFloat(ty2);
				tBuf.putFloat(tx2);
				tBuf.putFloat(ty1);
				x += data.cw;
			}
		}
		vBuf.flip();
		tBuf.flip();
		// Example: "Hi A" has 4 characters, one of them a space, so it gives 3 glyphs and 18
		// vertices.
		len -= count;
		int[] res = new int[4];
		res[0] = textureID;
		res[1] = buildBuffer(gl, GLES20.GL_ARRAY_BUFFER, vBuf);
		res[2] = buildBuffer(gl, GLES20.GL_ARRAY_BUFFER, tBuf);
		res[3] = len * 6;
		// Tested before this string is added, so the flag is raised by the first string built once
		// the total has already reached the limit. Example: with a limit of 1000, a total of 990
		// plus 20 gives 1010 without the flag, and the next string sets it.
		if (bufferedGlyphs >= maxBufferedGlyphs) {
			clear = true;
		}
		strMap.put(key, res);
		bufferedGlyphs += len;
		return res;
	}
	
	private void clearStr(AdaEGL20 gl) {
		for (int[] data : strMap.values()) {
			// Deletes data[1] and data[2], the two vertex buffers; data[0] is the shared atlas
			// texture and is kept.
			gl.glDeleteBuffers(2, data, 1);
		}
		strMap.clear();
	}
	
	/**
	 * Cell i sits at column i % columns and row i / columns. Example: 16 columns of 32 pixels in a
	 * 512 atlas put cell 17 at (32, 32), stored as (0.0625, 0.0625).
	 */
	private void buildTextureBuffer(AdaEGL20 gl) {
		textureID = buildTexture(gl);
		int columns = atlasWidth / fontSize;
		textureData = new float[limit << 1];
		int ti = 0;
		for (int i = 0; i < limit; i++) {
			float tx = i % columns * fontSize;
			float ty = i / columns * fontSize;
			tx /= atlasWidth;
			ty /= atlasHeight;
			textureData[ti++] = tx;
			textureData[ti++] = ty;
		}
	}
	
	private int buildTexture(AdaEGL20 gl) {
		gl.glGenTextures(1, genBuffer, 0);
		int oldId = gl.bindTexture(
			GLES20.GL_TEXTURE_2D, genBuffer[0]
		);
		gl.glTexParameterf(
			GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
			GLES20.GL_CLAMP_TO_EDGE
		);
		gl.glTexParameterf(
			GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
			GLES20.GL_CLAMP_TO_EDGE
		);
		gl.glTexParameterf(
			GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
			GLES20.GL_LINEAR
		);
		gl.glTexParameterf(
			GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
			GLES20.GL_LINEAR
		);
		// Direct buffers start zeroed, so the atlas begins fully transparent; two bytes per texel
		// match LUMINANCE_ALPHA.
		ByteBuffer buffer = getNativeByteBuffer(atlasWidth * atlasHeight * 2);
		gl.glTexImage2D(
			GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA,
			atlasWidth, atlasHeight, 0, GLES20.GL_LUMINANCE_ALPHA,
			GLES20.GL_UNSIGNED_BYTE, buffer
		);
		// Binds the texture that was bound before again.
		gl.bindTexture(GLES20.GL_TEXTURE_2D, oldId);
		return genBuffer[0];
	}
	
	/**
	 * Pushes the node to the head as most recently used and registers it under a new key; the node
	 * must not already be in the list.
	 */
	private void appendNode(Node node) {
		if (head != null) {
			node.next = head;
			head.previous = node;
			head = node;
		} else {
			head = tail = node;
		}
		charMap.put(new CharKey(node.ch), node);
	}
	
	/**
	 * Pops the least recently used tail; the list must not be empty.
	 */
	private Node removeNode() {
		Node node = tail;
		if (tail != head) {
			tail = tail.previous;
			tail.next = null;
		} else {
			head = tail = null;
		}
		charMap.remove(key.setKey(node.ch));
		return node;
	}
	
	/**
	 * On a hit, unlinks the node from its place and moves it to the head; a miss or the head
	 * itself is returned unchanged.
	 */
	private Node getNode(int ch) {
		Node node = charMap.get(key.setKey(ch));
		if (node == null || node == head) {
			return node;
		}
		if (node != tail) {
			node.previous.next = node.next;
			node.next.previous = node.previous;	
		} else {
			tail = tail.previous;
			tail.next = null;
		}
		node.previous = null;
		node.next = head;
		head.previous = node;
		head = node;
		return node;
	}
	
	private int getGlyphCell(AdaEGL20 gl, int ch) {
		if (textureID == 0) {
			buildTextureBuffer(gl);
		}
		Node node = getNode(ch);
		if (node != null) {
			return node.id;
		}
		// A full atlas drops least recently used glyphs until three quarters remain; for example,
		// 256 cells keep 192 and free 64. Those cells will be redrawn with other glyphs, so cached
		// strings are flagged for rebuild.
		if (charMap.size() == limit) {
			int keepCount = limit - (limit >> 2);
			while (charMap.size() > keepCount) {
				node = removeNode();
				free[top++] = node.id;
			}
			clear = true;
		}
		node = new Node(ch, free[--top]);
		appendNode(node);
		// Clears the cell-sized area of the bitmap so the previous glyph does not show through.
		bitmap.setPixels(resetBuffer, 0, fontSize, 0, 0,
			fontSize, fontSize);
		charBuffer[0] = (char)ch;
		Data data = getData(ch);
		// Shifts the glyph so its left edge lands at x = 2 and its baseline at 2 + by, inside the
		// padding.
		float bx = 2 - data.dx;
		float by = 2 + data.by;
		canvas.drawText(charBuffer, 0, 1, bx, by, paint);
		buffer.clear();
		for (int y = 0; y < fontSize; y++) {
			bitmap.getPixels(pixels, 0, fontSize, 0, y, fontSize, 1);
			for (int x = 0; x < fontSize; x++) {
				// Only coverage is kept: luminance is fixed at white, and alpha comes from the top
				// byte of each ARGB pixel.
				int alpha = (pixels[x] & 0xff000000) >>> 24;
				buffer.put((byte)0xff);
				buffer.put((byte)alpha);
			}
		}
		buffer.flip();
		int columns = atlasWidth / fontSize;
		int id = node.id;
		// Uses the same cell layout as buildTextureBuffer.
		int offsetX = id % columns * fontSize;
		int offsetY = id / columns * fontSize;
		int oldId = gl.bindTexture(
			GLES20.GL_TEXTURE_2D, textureID
		);
		gl.glTexSubImage2D(
			GLES20.GL_TEXTURE_2D, 0, offsetX, offsetY, fontSize, fontSize,
			GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buffer
		);
		// Rebinds the previous texture only when it was different.
		if (oldId != textureID) {
			gl.bindTexture(GLES20.GL_TEXTURE_2D, oldId);
		}
		return node.id;
	}
}
