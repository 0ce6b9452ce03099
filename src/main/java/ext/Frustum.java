/*
 * Tests bounding spheres against six planes taken from a combined view-projection matrix.
 * fromMatrix must run before check, and again whenever the matrix changes; it overwrites the
 * normal and constant arrays in place, and check only reads them.
 */
package ext;

public class Frustum
{
	
	private Vector3[] normal = new Vector3[6];
	private float[] constant = new float[6];
	
	public Frustum()
	{
		for (int i = 0; i < 6; i++)
			normal[i] = new Vector3();
	}
	
	/**
	 * Each plane is row 3 of the matrix plus or minus row 2 (depth), row 0 (x) or row 1 (y). A
	 * point p lies inside a plane when dot(normal, p) + constant >= 0.
	 */
	public void fromMatrix(Matrix vp)
	{
		normal[0].x = vp.m30 + vp.m20;
		normal[0].y = vp.m31 + vp.m21;
		normal[0].z = vp.m32 + vp.m22;
		constant[0] = vp.m33 + vp.m23;
		normalize(0);

		normal[1].x = vp.m30 - vp.m20;
		normal[1].y = vp.m31 - vp.m21;
		normal[1].z = vp.m32 - vp.m22;
		constant[1] = vp.m33 - vp.m23;
		normalize(1);
		
		normal[2].x = vp.m30 + vp.m00;
		normal[2].y = vp.m31 + vp.m01;
		normal[2].z = vp.m32 + vp.m02;
		constant[2] = vp.m33 + vp.m03;
		normalize(2);
		
		normal[3].x = vp.m30 - vp.m00;
		normal[3].y = vp.m31 - vp.m01;
		normal[3].z = vp.m32 - vp.m02;
		constant[3] = vp.m33 - vp.m03;
		normalize(3);
		
		normal[4].x = vp.m30 - vp.m10;
		normal[4].y = vp.m31 - vp.m11;
		normal[4].z = vp.m32 - vp.m12;
		constant[4] = vp.m33 - vp.m13;
		normalize(4);
		
		normal[5].x = vp.m30 + vp.m10;
		normal[5].y = vp.m31 + vp.m11;
		normal[5].z = vp.m32 + vp.m12;
		constant[5] = vp.m33 + vp.m13;
		normalize(5);
	}
	
	/**
	 * Scales the normal and the constant together, so dot(normal, v) + constant becomes a true
	 * signed distance in world units. A zero-length normal gives an infinite scale.
	 */
	private void normalize(int n)
	{
		Vector3 norm = normal[n];
		float invLength = (float) (1.0 / Math.sqrt(norm.x * norm.x + norm.y * norm.y + norm.z * norm.z));
		norm.x *= invLength;
		norm.y *= invLength;
		norm.z *= invLength;
		constant[n] *= invLength;
	}
	
	/**
	 * Returns false as soon as the sphere lies wholly behind one plane. For example, normal
	 * (0,0,1), constant 0, centre z = -3 and radius 2 give -3 < -2, so the result is false.
	 */
	public boolean check(Vector3 v, float radius)
	{
		for (int i = 0; i < 6; i++)
			if (normal[i].dot(v) + constant[i] < -radius)
				return false;
		return true;
	}
	
}
