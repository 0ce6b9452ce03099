package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Geometry helpers for drawing vector shapes with the current shader.
 * <p>{@code init()} fills a unit circle in a {@link java.nio.ByteBuffer}
 * for arc rendering. The quad buffer is reused for rectangle, polyline
 * and line drawing, avoiding per-call allocation.</p>
 */
public class ShapeDrawer {
	/** Center vertex plus 361 perimeter vertices, two floats each. */
	private static ByteBuffer circleBuffer =
		common.BufferUtil.allocateBuffer((1 + 361) * 8);
	/**
	 * 128 vertices of two floats each, so drawPolyline may pass at most 256 numbers.
	 */
	private static ByteBuffer quadBuffer =
		common.BufferUtil.allocateBuffer(128 * 8);
	/**
	 * Must run before drawArc. Vertex 0 is the center and vertex i + 1 sits at i degrees, so
	 * vertex 361 repeats vertex 1 and closes a full circle.
	 */
	public static void init() {
		engine.MemoryBudget.allocate(circleBuffer.capacity());
		engine.MemoryBudget.allocate(quadBuffer.capacity());
		double radians;
		circleBuffer.putFloat(0);
		circleBuffer.putFloat(0);
		for (int i = 0; i <= 360; i++) {
			radians = Math.toRadians(i);
			circleBuffer.putFloat((float)Math.cos(radians));
			circleBuffer.putFloat((float)Math.sin(radians));
		}
		// flip makes the written vertices readable from the start.
		circleBuffer.flip();
	}

	/**
	 * Draws a rectangle with the current shader.
	 * @param x left edge.
	 * @param y first vertical edge.
	 * @param w width.
	 * @param h height.
	 * @param mode primitive mode.
	 */
	public static void drawRect(AdaEGL20 gl, float x, float y,
			float w, float h, int mode) {
		engine.detail.ShaderRenderer shader = engine.ShaderManager.getCurrent();
		if (engine.detail.ShaderRenderer.isDrawingSkipped()) {return;}
		// Corners go in order around the rectangle, so fan and loop modes close it.
		quadBuffer.clear();
		quadBuffer.putFloat(x + w);
		quadBuffer.putFloat(y + h);
		quadBuffer.putFloat(x);
		quadBuffer.putFloat(y + h);
		quadBuffer.putFloat(x);
		quadBuffer.putFloat(y);
		quadBuffer.putFloat(x + w);
		quadBuffer.putFloat(y);
		quadBuffer.flip();
		shader.drawShape(gl, quadBuffer, mode, 0, 4);
	}

	/**
	 * Draws an arc or circle by rotating and scaling the unit circle.
	 * @param x center X.
	 * @param y center Y.
	 * @param r radius.
	 * @param startAngle starting angle in degrees.
	 * @param sweepAngle sweep angle in degrees (360 for full circle).
	 * @param mode primitive mode; mode 3 (line strip) draws only the
	 *   perimeter, other modes start at the center vertex.
	 */
	public static void drawArc(AdaEGL20 gl, float x, float y, int r,
			int startAngle, int sweepAngle, int mode) {
		engine.detail.ShaderRenderer shader = engine.ShaderManager.getCurrent();
		if (engine.detail.ShaderRenderer.isDrawingSkipped()) {return;}
		gl.pushMatrix();
		gl.translate(x, y, 0.0f);
		gl.rotate(startAngle, 0.0f, 0.0f, 1.0f);
		gl.scale(r, r, 1.0f);
		// The sweep is clamped to 0..360 and its sign ignored, so a negative sweep draws the same
		// arc.
		sweepAngle = Math.min(360, Math.abs(sweepAngle));
		if (mode != GLES20.GL_LINE_STRIP) {
			// Center plus perimeter points from 0 to sweepAngle degrees: 90 draws 92 vertices.
			shader.drawShape(gl, circleBuffer, mode, 0, sweepAngle + 1 + 1);
		} else
			// Perimeter points only, from 0 to sweepAngle degrees (vertex 1 is 0 degrees).
			{shader.drawShape(gl, circleBuffer, mode, 1, sweepAngle + 1);}
		gl.popMatrix();
	}

	/**
	 * Draws a polyline from a list of coordinates.
	 * @param points list of numeric variants as X,Y pairs.
	 * @param mode primitive mode.
	 */
	public static void drawPolyline(AdaEGL20 gl, common.ObjectList points, int mode) {
		engine.detail.ShaderRenderer shader = engine.ShaderManager.getCurrent();
		if (engine.detail.ShaderRenderer.isDrawingSkipped()) {return;}
		quadBuffer.clear();
		for (int i = 0; i < points.size(); i++) {
			quadBuffer.putFloat(((engine.detail.Variant)points.get(i)).getNumber());
		}
		quadBuffer.flip();
		// An odd count drops the last number.
		shader.drawShape(gl, quadBuffer, mode, 0, points.size() / 2);
	}

	/**
	 * Draws a line segment between two points.
	 * @param x1 first point X.
	 * @param y1 first point Y.
	 * @param x2 second point X.
	 * @param y2 second point Y.
	 */
	public static void drawLine(AdaEGL20 gl, float x1, float y1, float x2, float y2) {
		engine.detail.ShaderRenderer shader = engine.ShaderManager.getCurrent();
		if (engine.detail.ShaderRenderer.isDrawingSkipped()) {return;}
		quadBuffer.clear();
		quadBuffer.putFloat(x1);
		quadBuffer.putFloat(y1);
		quadBuffer.putFloat(x2);
		quadBuffer.putFloat(y2);
		quadBuffer.flip();
		shader.drawShape(gl, quadBuffer, GLES20.GL_LINES, 0, 2);
	}
}
