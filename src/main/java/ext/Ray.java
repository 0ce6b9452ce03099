/*
 * Picking ray with an origin and a unit direction. It is built by unprojecting a screen point and
 * can be intersected with triangles, axis-aligned boxes and spheres. The scratch vectors, matrix
 * and viewport array are static and shared by every instance, so calls must not overlap across
 * threads.
 */
package ext;

import adapter.AdaEGL20;

public final class Ray
{
	
	public static final float FLT_EPSILON = 1.192092896e-07F;
	public static final float ZERO_TOLERANCE = 1e-4f;
	
	private static Vector3[] vec3 = new Vector3[5];
	private static Vector4[] vec4 = new Vector4[2];
	private static int[] viewport;
	private static Matrix matrix;
	
	static
	{
		for (int i = 0; i < vec3.length; i++)
			vec3[i] = new Vector3();
		for (int i = 0; i < vec4.length; i++)
			vec4[i] = new Vector4();
		viewport = new int[4];
		matrix = new Matrix();
	}
	
	public Vector3 direction = new Vector3(0, 0, 1);
	public Vector3 origin = new Vector3();
	
	public Ray(Vector3 origin, Vector3 direction)
	{
		this.direction.set(direction);
		this.origin.set(origin);
	}
	
	public Ray()
	{
		
	}
	
	public void set(Ray ray)
	{
		direction.set(ray.direction);
		origin.set(ray.origin);
	}
	
	/**
	 * Unprojects the screen point twice through the inverse of projection*view, once at NDC depth
	 * -1 and once at depth +1. The first point becomes the origin and the normalised difference
	 * becomes the direction.
	 */
	public void fromScreen(Matrix projection, Matrix view, int[] viewport, float x, float y)
	{
		projection.mult(view, matrix); // p * v
		matrix.invert();
		
		// Screen y grows downward while viewport y grows upward, so y is flipped against the
		// viewport height. A point at the viewport's centre maps to NDC (0, 0).
		y = viewport[3] - y;
		vec4[0].x = 2 * (x - viewport[0]) / viewport[2] - 1;
		vec4[0].y = 2 * (y - viewport[1]) / viewport[3] - 1;
		vec4[0].z = -1;
		vec4[0].w = 1;
		
		vec4[1].x = vec4[0].x;
		vec4[1].y = vec4[0].y;
		vec4[1].z = 1;
		vec4[1].w = 1;
		
		matrix.mult(vec4[0]);
		vec4[0].perspectiveDivide();
		
		matrix.mult(vec4[1]);
		vec4[1].perspectiveDivide();
		// Far point minus near point gives the unnormalised direction.
		vec4[1].sub(vec4[0]);
		
		origin.set(vec4[0].x, vec4[0].y, vec4[0].z);
		direction.set(vec4[1].x, vec4[1].y, vec4[1].z);
		direction.normalize();
	}
	
	public void fromScreen(AdaEGL20 gl, float x, float y)
	{
		Matrix projection = gl.getProjectionMatrix();
		Matrix view = gl.getViewModelMatrix();
		gl.glGetIntegerv(android.opengl.GLES20.GL_VIEWPORT, Ray.viewport, 0);
		
		fromScreen(projection, view, Ray.viewport, x, y);
	}
	
	/**
	 * Triangle test in which det is the scaled triangle normal projected on the direction. A
	 * near-zero det means the ray runs parallel to the triangle, and sign folds back-facing hits
	 * into the same tests. u and v are barycentric weights scaled by det, so they are compared
	 * with det instead of being divided.
	 */
	public boolean collideWith(Vector3 p1, Vector3 p2, Vector3 p3, Vector3 result)
	{
		Vector3 edge1 = vec3[0].set(p2).sub(p1);
		Vector3 edge2 = vec3[1].set(p3).sub(p1);
		Vector3 pvec = vec3[2].set(edge1).cross(edge2);
		Vector3 tvec = vec3[3].set(origin).sub(p1);
		
		float det = direction.dot(pvec);
		float sign;
		if (det > FLT_EPSILON)
		{
			sign = 1;
		}
		else if (det < -FLT_EPSILON)
		{
			sign = -1;
			det = -det;
		}
		else
		{
			return false;
		}
		
		float u = sign * direction.dot(vec3[4].set(tvec).cross(edge2));
		if (u < 0)
		{
			return false;
		}
		
		float v = sign * direction.dot(edge1.cross(tvec));
		if (v < 0)
		{
			return false;
		}
		
		if (u + v > det)
		{
			return false;
		}
		
		// p is the hit distance scaled by det, so a negative value means the triangle lies behind
		// the origin; the hit point is origin + direction * p/det.
		float p = -sign * tvec.dot(pvec);
		if (p >= 0)
		{
			if (result != null)
				result.set(direction).mult(p / det).add(origin);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Slab test: tm holds the [entry, exit] interval, starting at [0, infinity), and each face
	 * pair narrows it. The method returns 0 if any slab rejects the ray or no slab narrowed the
	 * interval. Otherwise it stores the entry point, which is the origin itself when the origin is
	 * inside the box.
	 */
	public int collideWith(Vector3 center, float xExtent, float yExtent, float zExtent, Vector3 result)
	{
		Vector3 xyz = vec3[0].set(origin).sub(center);
		float[] tm = new float[] { 0, Float.POSITIVE_INFINITY };
		float t0 = tm[0], t1 = tm[1];
		if (!clip(direction.x, -xyz.x - xExtent, tm))
			return 0;
		if (!clip(-direction.x, xyz.x - xExtent, tm))
			return 0;
		if (!clip(direction.y, -xyz.y - yExtent, tm))
			return 0;
		if (!clip(-direction.y, xyz.y - yExtent, tm))
			return 0;
		if (!clip(direction.z, -xyz.z - zExtent, tm))
			return 0;
		if (!clip(-direction.z, xyz.z - zExtent, tm))
			return 0;
		if (tm[0] == t0 && tm[1] == t1)
			return 0;
		result.set(direction).mult(tm[0]).add(origin);
		// Two for distinct entry and exit, one when they coincide.
		return tm[1] > tm[0] ? 2 : 1;
	}
	
	/**
	 * Applies the constraint denom*t >= numer. For example, xyz.x = -5, extent 1 and direction.x =
	 * 1 give numer 4, so entry rises to t = 4. A zero denom keeps the ray only when numer <= 0,
	 * meaning the origin already lies within that slab.
	 */
	private boolean clip(float denom, float numer, float[] t)
	{
		if (denom > 0)
		{
			float tHit = numer / denom;
			if (tHit > t[1])
			{
				return false;
			}
			if (tHit > t[0])
			{
				t[0] = tHit;
			}
			return true;
		}
		else if (denom < 0)
		{
			float tHit = numer / denom;
			if (tHit < t[0])
			{
				return false;
			}
			if (tHit < t[1])
			{
				t[1] = tHit;
			}
			return true;
		}
        else
		{
			return numer <= 0;
		}
	}
	
	/**
	 * Treats direction as unit length, so the quadratic is t² + 2·a1·t + a0 = 0. For example, an
	 * origin at the centre with radius 2 gives a0 = -4 and a1 = 0, so the exit point is 2 units
	 * along the ray.
	 */
	public int collideWith(Vector3 center, float radius, Vector3 result) 
	{
        Vector3 diff = vec3[0].set(origin).sub(center);
        float a0 = diff.dot(diff) - radius * radius;
        float a1, discr, root;

        if (a0 <= 0)
        {
            // The line origin is inside the sphere.
            a1 = direction.dot(diff);
            root = (float) Math.sqrt(a1 * a1 - a0);
            result.set(direction).mult(root - a1).add(origin);
            return 1;
        }
        else
        {
            // Test whether the line and sphere intersect.
            a1 = direction.dot(diff);
            if (a1 >= 0)
            {
                // Line does not intersect sphere.
                return 0;
            }

            discr = a1 * a1 - a0;
            if (discr < 0)
            {
                // Line does not intersect sphere.
                return 0;
            }

            // At or above ZERO_TOLERANCE the smaller root -a1 - sqrt(discr), the nearer hit, is
            // reported.
            if (discr >= ZERO_TOLERANCE)
            {
                root = -a1 - (float) Math.sqrt(discr);
                result.set(direction).mult(root).add(origin);
                return 2;
            }
            else // tangent: a single touching point
            {
                result.set(direction).mult(-a1).add(origin);
                return 1;
            }
        }
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " [Origin: " + origin + ", Direction: " + direction + "]";
	}
	
}
