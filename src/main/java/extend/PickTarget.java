package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import ext.Matrix;
import ext.Ray;
import ext.Vector3;
import ext.Vector4;

/**
 * 3D picking helper using ray/geometry intersection.
 * <p>Targets register themselves each frame with {@link #place}; the
 * nearest one hit by the ray through the current touch position is
 * returned by {@link #pickNearest()}.</p>
 * <p>Uses screen-space ray casting with box or sphere proxy geometry
 * for approximate hit testing.</p>
 */
public class PickTarget {
	/** All currently registered pickable objects in this frame. */
	private static common.ObjectList pickables =
		new common.ObjectList();
	/** Projection matrix used to unproject touches. */
	private static Matrix projectionMatrix = new Matrix();
	/** Viewport rectangle: {@code [x, y, width, height]}. */
	private static int[] viewport = new int[4];
	/** Scratch position vector for {@code distanceTo}. */
	private static Vector3 tmpPosition = new Vector3();
	/** Scratch hit-position vector for {@code distanceTo}. */
	private static Vector3 tmpHit = new Vector3();
	/** Scratch 4D vector for {@code depthOf}. */
	private static Vector4 tmpVector4 = new Vector4();
	/** Scratch ray for distance calculations. */
	private static Ray tmpRay = new Ray();

	/** Clears all registered pick targets from the current frame. */
	public static void clearAll() {
		// Must run each frame. place records the viewport and projection only for the first target
		// after the list is empty.
		pickables.clear();
	}

	/**
	 * Finds the closest pickable target to the current touch position.
	 * @return the nearest {@link PickTarget}, or {@code null} if none hit.
	 */
	static public PickTarget pickNearest() {
		float distance = Float.MAX_VALUE;
		PickTarget nearest = null;
		for (int i = 0; i < pickables.size(); i++) {
			PickTarget entry = (PickTarget)pickables.get(i);
			// Each target has its own view/model matrix, so the ray is rebuilt per target.
			tmpRay.fromScreen(projectionMatrix, entry.transform, viewport,
				engine.TouchEventQueue.getCurrentX(), engine.TouchEventQueue.getCurrentY());
			float d = entry.distanceTo(tmpRay);
			// A miss reports 0, so only positive depths count. The smallest depth wins, and ties
			// keep the earlier target.
			if (d > 0 && d < distance) {
				distance = d;
				nearest = entry;
			}
		}
		return nearest;
	}

	/**
	 * Constructs a pick target with box proxy geometry.
	 * @param id   user-defined identifier.
	 * @param x    horizontal offset of the collision volume.
	 * @param y    vertical offset of the collision volume.
	 * @param z    depth offset of the collision volume.
	 * @param w    first extent of the box.
	 * @param h    second extent of the box.
	 * @param d    third extent of the box.
	 */
	public PickTarget(int id, float x, float y, float z,
			float w, float h, float d) {
		this.id = id;
		this.offset.set(x, y, z);
		// The box keeps its first extent in radius.
		radius = w;
		height = h;
		depth = d;
		shape = 1;
	}

	/**
	 * Constructs a pick target with a spherical proxy.
	 * @param id  user-defined identifier.
	 * @param x   horizontal offset of the sphere center.
	 * @param y   vertical offset of the sphere center.
	 * @param z   depth offset of the sphere center.
	 * @param r   sphere radius.
	 */
	public PickTarget(int id, float x, float y, float z, float r) {
		this.id = id;
		this.offset.set(x, y, z);
		radius = r;
		shape = 0;
	}

	/**
	 * Registers this target in the current frame and records the current
	 * view/model matrix; the first target of a frame also records the
	 * viewport and projection matrix.
	 * @param gl       the renderer.
	 * @param x        X position of the object.
	 * @param y        Y position of the object.
	 * @param z        Z position of the object.
	 */
	public void place(AdaEGL20 gl, float x, float y, float z) {
		// The viewport and projection are shared by all targets of a frame.
		if (pickables.size() == 0) {
			gl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			projectionMatrix.fromMatrix(gl.getProjectionMatrix());
		}
		transform.fromMatrix(gl.getViewModelMatrix());
		position.set(x, y, z);
		// Placing the same target twice in a frame adds it twice.
		pickables.add(this);
	}

	/** Returns the view depth of the ray's hit point, or 0 if it misses. */
	private float distanceTo(Ray ray) {
		// The static scratch objects are shared by all targets, so picks must not overlap.
		tmpPosition.set(position).add(offset);
		if (shape == 1) {
			if (ray.collideWith(tmpPosition, radius, height, depth, tmpHit) > 0) {
				return depthOf(tmpHit);
			}
			return 0.0f;
		} else {
			if (ray.collideWith(tmpPosition, radius, tmpHit) > 0) {
				return depthOf(tmpHit);
			}
			return 0.0f;
		}
	}

	/** Computes the depth (view-space Z) of a hit point. */
	private float depthOf(Vector3 pos) {
		tmpVector4.set(pos.x, pos.y, pos.z, 1.0f);
		transform.mult(tmpVector4);
		// The absolute value makes hits in front count as positive whatever the sign of the view
		// axis.
		return Math.abs(tmpVector4.z);
	}

	/** User-defined identifier for this target. */
	public int id;
	/** Position of the object. */
	public Vector3 position = new Vector3();
	/** View/model matrix recorded when placed. */
	public Matrix transform = new Matrix();
	/** Collision shape: 0=sphere, 1=box. */
	public int shape;
	/** Collision geometry offset from {@code position}. */
	public Vector3 offset = new Vector3();
	/** Sphere radius, or first box extent. */
	public float radius;
	/** Second box extent (only used for shape=1). */
	public float height;
	/** Third box extent (only used for shape=1). */
	public float depth;
}
