/*
 * Callbacks an application implements to receive pointer, key and gravity input, visibility
 * changes, per-frame update and paint calls with a GL wrapper, and teardown.
 */
package adapter;

public interface AdaManager {
	public int getFramePerSecond();
	public void gravityChanged(float x, float y, float z);
	public void pointerPressed(int x, int y);
	public void pointerDragged(int x, int y);
	public void pointerReleased(int x, int y);
	public void keyPressed(int key);
	public void keyReleased(int key);
	public void hideNotify();
	public void showNotify();
	public void updateFrame();
	public void paintFrame(AdaEGL20 gl, boolean drawingSkipped);
	public void destroyEGL(AdaEGL20 gl);
	public void destroy();
}
