/*
 * Unit tests on the plain JVM for Matrix, Frustum, Quaternion and Vector3. They cover frustum
 * plane checks against a real perspective projection, the layout of a matrix in a float array at
 * an offset, multiplying into the operand itself, and the order in which Euler angles compose.
 */
package ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The math under culling, skinning and script rotations (projection and picking are tested through
 * AdaEGL20Test and PickTargetTest), with the projection of a fov 35 camera on an 800x480 screen.
 */
public class MatrixTest {

	private static final int W = 800, H = 480;

	private static Matrix projection() {
		// Half-height of the near plane at distance 10 for a 35 degree fov, about 3.153; the width
		// scales it by 800/480.
		float yMax = 10 * (float) Math.tan(Math.toRadians(17.5));
		return new Matrix().fromFrustum(-yMax * W / H, yMax * W / H, -yMax, yMax, 10, 10000, false);
	}

	@Test
	public void frustumPlanesAreDistancesInEyeSpace() {
		Frustum frustum = new Frustum();
		frustum.fromMatrix(projection());
		// 9900 in front of the far plane, 90 behind the near plane
		assertTrue(frustum.check(new Vector3(20, 10, -100), 0));
		// z -10005 lies 5 past the far plane at 10000, so a radius of 4.9 falls outside and 5.1
		// touches.
		assertFalse(frustum.check(new Vector3(20, 10, -10005), 4.9f));
		assertTrue(frustum.check(new Vector3(20, 10, -10005), 5.1f));
		// z -5 lies 5 in front of the near plane at 10, out of reach for a radius of 4.9.
		assertFalse(frustum.check(new Vector3(0, 0, -5), 4.9f));
	}

	@Test
	public void poseMatricesTravelColumnMajor() {
		Matrix joint = new Matrix().setTranslation(1, 2, 3).setRotation(new Quaternion().fromAngleNormalAxis(0.5f, 0, 0, 1));
		// Written at offset 4 with the flag true, the translation lands at 16 to 18, the
		// column-major slots 12 to 14.
		float[] pose = joint.toFloatArray(new float[20], 4, true);
		assertEquals(1f, pose[4 + 12], 0f);
		assertEquals(2f, pose[4 + 13], 0f);
		assertEquals(3f, pose[4 + 14], 0f);
		assertEquals(joint.m10, pose[4 + 1], 0f);
		Matrix back = new Matrix().fromArray(pose, 4, true);
		assertEquals(joint.m01, back.m01, 0f);
		assertEquals(joint.m13, back.m13, 0f);
		// a store that is also the operand, as the skeleton passes it
		Matrix parent = new Matrix().setTranslation(5, 0, 0).setRotation(new Quaternion().fromAngleNormalAxis(1f, 1, 0, 0));
		Matrix expected = parent.mult(joint, new Matrix());
		// joint is both operand and result, yet the product must match the one stored into a fresh
		// matrix.
		parent.mult(joint, joint);
		assertEquals(expected.m12, joint.m12, 1e-6f);
		assertEquals(expected.m03, joint.m03, 1e-6f);
		assertEquals(expected.m23, joint.m23, 1e-6f);
	}

	@Test
	public void eulerAnglesFollowCompositeRotationOrder() {
		// Composite rotates about x, then y, then z: M = Rx·Ry·Rz
		Matrix composed = new Matrix().setRotation(new Quaternion().fromAngleNormalAxis(0.3f, 1, 0, 0));
		composed.mult(new Matrix().setRotation(new Quaternion().fromAngleNormalAxis(0.2f, 0, 1, 0)));
		composed.mult(new Matrix().setRotation(new Quaternion().fromAngleNormalAxis(0.1f, 0, 0, 1)));
		Matrix euler = new Matrix().setRotation(0.3f, 0.2f, 0.1f);
		// Off-diagonal entries differ when the order of the three rotations differs, so they catch
		// a wrong order.
		assertEquals(composed.m01, euler.m01, 1e-6f);
		assertEquals(composed.m12, euler.m12, 1e-6f);
		assertEquals(composed.m20, euler.m20, 1e-6f);
		// read back in degrees, with a scale on the columns
		Vector3 angles = euler.scale(2, 3, 4).getRotation(new Vector3());
		assertEquals(Math.toDegrees(0.3), angles.x, 1e-3);
		assertEquals(Math.toDegrees(0.2), angles.y, 1e-3);
		assertEquals(Math.toDegrees(0.1), angles.z, 1e-3);
	}
}
