/*
 * A mutable 3D float vector. Every method returning Vector3 changes this instance, which
 * Matrix.lookAt and NavMesh rely on when they chain calls on fresh or scratch vectors.
 */
package ext;

/**
 * Every operation works in place and returns this, so calls can be chained.
 */
public class Vector3
{
	
	public float x, y, z;
	
	public Vector3()
	{
	}
	
	public Vector3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Vector3 set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
	
	public Vector3 set(Vector3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
		return this;
	}
	
	public Vector3 add(Vector3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}
	
	public Vector3 sub(Vector3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}
	
	public Vector3 mult(float s)
	{
		x *= s;
		y *= s;
		z *= s;
		return this;
	}
	
	/**
	 * this = this × v.
	 */
	public Vector3 cross(Vector3 v)
	{
		// The three arguments are computed from the old values before set runs, so v may be this.
		// Example: (1, 0, 0) × (0, 1, 0) gives (0, 0, 1).
		return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}
	
	/**
	 * A zero vector is left as it is.
	 */
	public Vector3 normalize()
	{
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		// Example: (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8).
		return len > 0 ? mult(1 / len) : this;
	}
	
	public float dot(Vector3 v)
	{
		return x * v.x + y * v.y + z * v.z;
	}
	
	public float distance(Vector3 v)
	{
		float dx = x - v.x, dy = y - v.y, dz = z - v.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
	
	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
	
}
