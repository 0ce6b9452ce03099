/*
 * Holds a look-at camera with field of view and clip planes, and turns it into renderer state
 * (apply) or a combined frustum matrix (setFrustum). Both rebuild the view matrix from eye, center
 * and up before use. The view matrix, sway and fov scale are static, so all instances share them,
 * and the camera applied last sets the sway. load and save exchange nine numbers in this order:
 * fov, near, far, eye xyz, center xyz.
 */
package extend;

import adapter.AdaEGL20;

import engine.detail.ShaderRenderer;
import engine.detail.Variant;

import common.ObjectList;

import ext.Matrix;
import ext.Vector3;

public class Camera
{
	private static Matrix viewMatrix = new Matrix();

	private static float sway = 0;

	private static float fovScale = 1.0f;

	// Small offset derived from the current field of view
	private static void updateSway(float angle)
	{
		// Example: an effective fov of 35 gives sin(17.5°) ≈ 0.3007, so sway ≈ 0.0003.
		sway = (float)Math.sin(Math.toRadians(angle/2))/1000.0f;
	}

	public static float getSway()
	{
		return sway;
	}

	public static void setFovScale(float scale)
	{
		fovScale = scale;
	}

	private Vector3 eye = new Vector3();

	private Vector3 center = new Vector3();

	private Vector3 up = new Vector3();

	public float fov;

	public float near;

	public float far;

	public Camera()
	{
		reset();
	}

	public void applyTo(AnimatedSprite sprite)
	{
		sprite.getComposite().applyTransform(this,sprite.startFrame,sprite.position);
	}

	public void setLookAt(float eyeX,float eyeY, float eyeZ,float centerX,float centerY, float centerZ)
	{
		eye.set(eyeX, eyeY, eyeZ);
		center.set(centerX, centerY, centerZ);
	}

	public void setClipPlanes(float nearDist,float farDist)
	{
		near = nearDist;
		far = farDist;
	}

	public void setFov(float newFov)
	{
		fov = newFov;
	}

	public void setFrustum(Matrix frustum,float width,float height)
	{
		viewMatrix.lookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
		// Half-height of the near plane. With the reset values (near 10, fov 35, scale 1), yMax ≈
		// 10 × tan(17.5°) ≈ 3.15, and an 800×600 viewport then gives xMax ≈ 4.20.
		float yMax = near * (float) Math.tan(Math.toRadians(fov * fovScale / 2));
		float xMax = (width / height) * yMax;

		frustum.fromFrustum(-xMax, xMax, -yMax, yMax, near, far,false);
		frustum.mult(viewMatrix);
	}

	public void apply(AdaEGL20 gl)
	{
		gl.usePerspectiveProjection(fov * fovScale,near,far);
		ShaderRenderer.setCameraEye(gl,eye.x,eye.y,eye.z);

		viewMatrix.lookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
		gl.setViewMatrix(viewMatrix);

		gl.loadIdentity();

		// Sway follows the scaled fov, so a new setFovScale shows up in getSway only after the
		// next apply.
		updateSway(fov * fovScale);
	}

	public void reset()
	{
		eye.set(0,0,10);
		center.set(0,0,0);
		up.set(0,1,0);
		fov = 35.0f;
		near = 10.0f;
		far = 10000.0f;
	}

	public void load(Variant data)
	{
		ObjectList values = data.getArrayList();
		setLookAt(
				((Variant)values.get(3)).getNumber(),((Variant)values.get(4)).getNumber(),((Variant)values.get(5)).getNumber(),
				((Variant)values.get(6)).getNumber(),((Variant)values.get(7)).getNumber(),((Variant)values.get(8)).getNumber()
		);
		setClipPlanes(((Variant)values.get(1)).getNumber(),((Variant)values.get(2)).getNumber());
		setFov(((Variant)values.get(0)).getNumber());
	}

	public ObjectList save()
	{
		ObjectList values = new ObjectList();
		// Values are truncated to int, so fractional parts are lost; up is not stored, and load
		// leaves it as it was.
		values.add(new Variant((int)fov));
		values.add(new Variant((int)near));
		values.add(new Variant((int)far));

		values.add(new Variant((int)eye.x));
		values.add(new Variant((int)eye.y));
		values.add(new Variant((int)eye.z));

		values.add(new Variant((int)center.x));
		values.add(new Variant((int)center.y));
		values.add(new Variant((int)center.z));

		return values;
	}


}
