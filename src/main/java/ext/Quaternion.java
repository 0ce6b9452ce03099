/*
 * Mutable rotation quaternion that can be built from an axis and angle or by blending two
 * quaternions, then written into the 3x3 rotation block of a Matrix. Most methods change this
 * instance and return it for chaining.
 */
package ext;

public final class Quaternion implements Cloneable
{
	
	public float x, y, z, w;
	
	public Quaternion(Quaternion start, Quaternion end, float t)
	{
		set(start);
		nlerp(end, t);
	}
	
	public Quaternion(Quaternion q)
	{
		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;
	}
	
	public Quaternion()
	{
		x = 0;
		y = 0;
		z = 0;
		w = 1;
	}
	
	public Quaternion set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	public Quaternion set(Quaternion q)
	{
		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;
		return this;
	}
	
	public void loadIdentity()
	{
		x = y = z = 0f;
		w = 1f;
	}
	
	/**
	 * The angle is in radians and the axis is used as given, without normalising, so it should be
	 * unit length. A zero axis gives the identity. For example, angle π about (0,0,1) gives
	 * roughly (0, 0, 1, 0).
	 */
	public Quaternion fromAngleNormalAxis(float angle, float axisX, float axisY, float axisZ)
	{
		if (axisX == 0 && axisY == 0 && axisZ == 0)
			loadIdentity();
		else
        {
			angle *= 0.5f;
			float sinAngle = (float) Math.sin(angle);
			w = (float) Math.cos(angle);
			x = sinAngle * axisX;
			y = sinAngle * axisY;
			z = sinAngle * axisZ;
        }
        return this;
    }
	
	public Matrix toRotationMatrix(Matrix mat)
	{
        float norm  = norm();
        // norm() is the squared length, so s = 2/norm keeps the matrix a pure rotation even when
        // the quaternion is not unit length. A zero norm gives s = 0, which leaves the 3x3 block
        // as identity.
        float s     = norm == 1.0f ? 2f : (norm > 0f) ? 2f / norm : 0;

        float xs = x * s;
        float ys = y * s;
        float zs = z * s;
        float xx = x * xs;
        float xy = x * ys;
        float xz = x * zs;
        float xw = w * xs;
        float yy = y * ys;
        float yz = y * zs;
        float yw = w * ys;
        float zz = z * zs;
        float zw = w * zs;

        // Only the nine rotation entries are written; every other entry of mat keeps its previous
        // value.
        mat.m00 = 1 - ( yy + zz );
        mat.m01 =     ( xy - zw );
        mat.m02 =     ( xz + yw );
        mat.m10 =     ( xy + zw );
        mat.m11 = 1 - ( xx + zz );
        mat.m12 =     ( yz - xw );
        mat.m20 =     ( xz - yw );
        mat.m21 =     ( yz + xw );
        mat.m22 = 1 - ( xx + yy );

        return mat;
    }
	
	public void nlerp(Quaternion end, float t) // t [0, 1]
	{
		float dot = dot(end);
		float r = 1.0f - t;
		// A negative dot means the two quaternions lie in opposite hemispheres. Blending toward
		// -end instead makes the path take the shorter arc of the same rotation.
		if (dot < 0.0f)
		{
			x = r * x - t * end.x;
			y = r * y - t * end.y;
			z = r * z - t * end.z;
			w = r * w - t * end.w;
		}
		else
		{
			x = r * x + t * end.x;
			y = r * y + t * end.y;
			z = r * z + t * end.z;
			w = r * w + t * end.w;
		}
		normalize();
	}
	
	public float dot(Quaternion q)
	{
		return w * q.w + x * q.x + y * q.y + z * q.z;
	}
	
	public float norm()
	{
		return w * w + x * x + y * y + z * z;
	}
	
	public Quaternion normalize()
	{
		// A zero quaternion makes n infinite and fills the components with NaN.
		float n = (float) (1.0f / Math.sqrt(norm()));
		x *= n;
		y *= n;
		z *= n;
		w *= n;
		return this;
	}
	
	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
	
}
