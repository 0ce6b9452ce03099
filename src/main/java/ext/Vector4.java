/*
 * A mutable homogeneous vector that Matrix.mult(Vector4) fills in place and perspectiveDivide
 * brings back to w = 1.
 */
package ext;

/**
 * Every operation works in place and returns this, so calls can be chained.
 */
public class Vector4
{
	
	public float x, y, z, w;
	
	public Vector4 set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	/**
	 * The perspective divide: x, y and z are divided by w, and w becomes 1.
	 */
	public Vector4 perspectiveDivide()
	{
		// Example: (2, 4, 6, 2) becomes (1, 2, 3, 1). A w of 0 gives infinite or NaN components.
		x /= w;
		y /= w;
		z /= w;
		w = 1;
		return this;
	}
	
	public Vector4 sub(Vector4 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
		w -= v.w;
		return this;
	}
	
}
