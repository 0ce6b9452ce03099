/*
 * A mutable 2D float vector. set and sub change this instance, so a caller copies with set first
 * when it still needs the old value.
 */
package ext;

/**
 * Every operation works in place and returns this, so calls can be chained.
 */
public class Vector2
{
	
	public float x, y;
	
	public Vector2()
	{
	}
	
	public Vector2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	public Vector2 set(float x, float y)
	{
		this.x = x;
		this.y = y;
		return this;
	}
	
	public Vector2 set(Vector2 v)
	{
		x = v.x;
		y = v.y;
		return this;
	}
	
	public Vector2 sub(Vector2 v)
	{
		x -= v.x;
		y -= v.y;
		return this;
	}
	
	public float dot(Vector2 v)
	{
		return x * v.x + y * v.y;
	}
	
	public float distance(Vector2 v)
	{
		// Example: from (0, 0) to (3, 4) gives 5.
		float dx = x - v.x, dy = y - v.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
	
}
