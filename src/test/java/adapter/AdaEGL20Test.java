/*
 * Checks where AdaEGL20's matrices put model points on an 800x480 screen. The helper multiplies
 * projection by view-model, does the perspective divide, and maps the result to pixels so each
 * test can assert exact screen positions. Two tests follow a perspective camera pass, an
 * orthographic overlay pass with push and pop, and then rotation, centre shift and the camera-free
 * model matrix. A third test checks that bindTexture returns the texture each unit held before.
 */
package adapter;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import ext.Matrix;
import ext.Vector4;

import extend.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine state AdaEGL20 keeps for every draw, on an 800x480 screen: the view-model stack over
 * the projection (Camera.apply's perspective with the numbers of a fov 35 camera at (0,0,100)).
 */
@RunWith(RobolectricTestRunner.class)
public class AdaEGL20Test {

	private static final int W = 800, H = 480;

	/** The pixel (y down from the top) where the model point (x, y, z) is drawn. */
	private static float[] pixel(AdaEGL20 gl, float x, float y, float z) {
		// Projection times view-model, in that order, so a point is first placed by the camera and
		// model transforms and only then projected.
		Matrix pvm = gl.getProjectionMatrix().mult(gl.getViewModelMatrix(), new Matrix());
		Vector4 clip = pvm.mult(new Vector4().set(x, y, z, 1)).perspectiveDivide();
		// Normalised device coordinates run from -1 to 1 with y pointing up, so y is flipped for
		// screen rows: clip (0, 0) lands on pixel (400, 240), the middle of the screen.
		return new float[] { (clip.x + 1) * W / 2, (1 - clip.y) * H / 2 };
	}

	private static void assertPixel(float x, float y, float[] p) {
		assertEquals(x, p[0], 0.01f);
		assertEquals(y, p[1], 0.01f);
	}

	@Test
	public void transformStackAndCameraPlacePointsOnTheirPixels() {
		AdaEGL20 gl = new AdaEGL20(W, H);
		Camera camera = new Camera();
		camera.setLookAt(0, 0, 100, 0, 0, 0);
		camera.apply(gl);
		gl.translate(20, 10, 0);
		// The point sits 20 right and 10 up at depth 100: 0.2 × cot(17.5°) ≈ 0.634, divided by the
		// 800/480 aspect, gives 0.381, so x = 1.381 × 400 = 552.24; 0.1 × 3.17 = 0.317, so y = (1
		// − 0.317) × 240 = 163.88.
		assertPixel(552.24f, 163.88f, pixel(gl, 0, 0, 0));

		// the overlay after a 3D pass, as SceneRenderer.render switches: device pixels, no camera
		gl.useOrthoProjection();
		// Clearing the view-model drops the camera, so on this projection a model point's x and y
		// are its pixel.
		gl.loadIdentity();
		gl.pushMatrix();
		gl.translate(10, 20, 0);
		gl.scale(2, 2, 1);
		Matrix vm = gl.getViewModelMatrix();
		assertEquals(2f, vm.m00, 0f);
		assertEquals(2f, vm.m11, 0f);
		assertEquals(10f, vm.m03, 0f);
		assertEquals(20f, vm.m13, 0f);
		// Scale is applied after translate on the stack, so the point is scaled first: 45 × 2 + 10
		// = 100 and 15 × 2 + 20 = 50.
		assertPixel(100, 50, pixel(gl, 45, 15, 0));
		gl.popMatrix();
		// popMatrix brings back the identity saved by pushMatrix, so the translate and scale are
		// gone and the point maps to its own pixel again.
		assertPixel(45, 15, pixel(gl, 45, 15, 0));
	}

	@Test
	public void rotationCentreShiftAndModelMatrixFollowTheirUnits() {
		AdaEGL20 gl = new AdaEGL20(W, H);
		// degrees, about an axis of any length (opcode 24 passes the script's numbers)
		gl.rotate(90, 0, 0, 5);
		// The axis (0, 0, 5) acts as the unit z axis, and 90 degrees turns (40, 30) into (−30,
		// 40); a fresh AdaEGL20 already projects in pixels, with no camera applied.
		assertPixel(-30, 40, pixel(gl, 40, 30, 0));
		// per mille of the screen from its middle, y up: 250 right and 125 up is 200 px and 60 px
		Camera camera = new Camera();
		camera.setLookAt(0, 0, 100, 0, 0, 0);
		camera.apply(gl);
		gl.setCenter(250, 125);
		gl.translate(20, 10, 0);
		// The result is the first test's pixel moved by the shift alone (552.24 + 200, 163.88 −
		// 60). So camera.apply replaced the earlier rotation, and the centre shift is applied on
		// screen after projection.
		assertPixel(752.24f, 103.88f, pixel(gl, 0, 0, 0));
		// what particles read: the model part without the camera
		assertEquals(20f, gl.getModelMatrix().m03, 1e-4f);
		assertEquals(0f, gl.getModelMatrix().m23, 1e-4f);
	}

	@Test
	public void bindTextureAnswersThePreviousBindingOfTheActiveUnit() {
		AdaEGL20 gl = new AdaEGL20(W, H);
		assertEquals(0, gl.bindTexture(GLES20.GL_TEXTURE_2D, 5));
		gl.glActiveTexture(GLES20.GL_TEXTURE1);
		// Each texture unit keeps its own binding, so unit 1 starts at 0 even though unit 0 now
		// holds 5.
		assertEquals(0, gl.bindTexture(GLES20.GL_TEXTURE_2D, 7));
		gl.glActiveTexture(GLES20.GL_TEXTURE0);
		// Going back to unit 0 finds its earlier binding of 5.
		assertEquals(5, gl.bindTexture(GLES20.GL_TEXTURE_2D, 9));
		// GL unbinds a deleted texture
		gl.glDeleteTextures(1, new int[] { 9 }, 0);
		// Texture 9 was bound on unit 0 when it was deleted, so that binding falls back to 0 and
		// the next bind returns 0.
		assertEquals(0, gl.bindTexture(GLES20.GL_TEXTURE_2D, 5));
	}
}
