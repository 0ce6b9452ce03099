/*
 * A 4x4 float matrix stored as sixteen public fields, used for projection, view and model
 * transforms and for taking them apart again. mult and invert copy the fields into a row-major
 * 16-float array, work on indices and write the result back with fromArray, so their operands stay
 * intact until the end. fromFrustum and lookAt start from identity. scale, setTranslation and both
 * setRotation forms change only their own entries. getRotation and getScale read back what
 * setRotation and scale produce.
 */
package ext;

/**
 * A 4x4 matrix for column vectors (p' = M·p). mRC is row R, column C; the translation is m03, m13,
 * m23. Operations work in place and return this unless they name a store.
 */
public class Matrix
{
	
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;
	
	public Matrix()
	{
		loadIdentity();
	}
	
	public Matrix loadIdentity()
	{
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = m30 = m31 = m32 = 0;
		m00 = m11 = m22 = m33 = 1;
		return this;
	}
	
	public Matrix fromMatrix(Matrix m)
	{
		m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
		m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
		m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
		m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
		return this;
	}
	
	/**
	 * transpose true reads a column-major array (a[off+12..14] is the translation), false a
	 * row-major one.
	 */
	public Matrix fromArray(float[] a, int off, boolean transpose)
	{
		// r is the array step from one row to the next and c the step from one column to the next.
		// Example: transpose false gives r 4 and c 1, so m12 reads a[off + 6]; transpose true
		// gives r 1 and c 4, so m12 reads a[off + 9].
		int r = transpose ? 1 : 4, c = transpose ? 4 : 1;
		m00 = a[off]; m01 = a[off + c]; m02 = a[off + 2 * c]; m03 = a[off + 3 * c];
		m10 = a[off + r]; m11 = a[off + r + c]; m12 = a[off + r + 2 * c]; m13 = a[off + r + 3 * c];
		m20 = a[off + 2 * r]; m21 = a[off + 2 * r + c]; m22 = a[off + 2 * r + 2 * c]; m23 = a[off + 2 * r + 3 * c];
		m30 = a[off + 3 * r]; m31 = a[off + 3 * r + c]; m32 = a[off + 3 * r + 2 * c]; m33 = a[off + 3 * r + 3 * c];
		return this;
	}
	
	/**
	 * transpose true writes column-major, the layout glUniformMatrix4fv takes with transpose false.
	 */
	public float[] toFloatArray(float[] a, int off, boolean transpose)
	{
		// Uses the same strides as fromArray, so writing and reading back with the same flag
		// restores every field. The array needs at least off + 16 entries.
		int r = transpose ? 1 : 4, c = transpose ? 4 : 1;
		a[off] = m00; a[off + c] = m01; a[off + 2 * c] = m02; a[off + 3 * c] = m03;
		a[off + r] = m10; a[off + r + c] = m11; a[off + r + 2 * c] = m12; a[off + r + 3 * c] = m13;
		a[off + 2 * r] = m20; a[off + 2 * r + c] = m21; a[off + 2 * r + 2 * c] = m22; a[off + 2 * r + 3 * c] = m23;
		a[off + 3 * r] = m30; a[off + 3 * r + c] = m31; a[off + 3 * r + 2 * c] = m32; a[off + 3 * r + 3 * c] = m33;
		return a;
	}
	
	/**
	 * this = this·m.
	 */
	public Matrix mult(Matrix m)
	{
		return mult(m, this);
	}
	
	/**
	 * store = this·in; store may be this or in.
	 */
	public Matrix mult(Matrix in, Matrix store)
	{
		// Both operands are copied before anything is written, which is what allows store to be
		// this or in.
		float[] a = toFloatArray(new float[16], 0, false), b = in.toFloatArray(new float[16], 0, false), p = new float[16];
		// p is the row-major product: p[i + j] is row i / 4 of this times column j of in. Example:
		// p[1] = a[0]·b[1] + a[1]·b[5] + a[2]·b[9] + a[3]·b[13].
		for (int i = 0; i < 16; i += 4)
			for (int j = 0; j < 4; j++)
				p[i + j] = a[i] * b[j] + a[i + 1] * b[4 + j] + a[i + 2] * b[8 + j] + a[i + 3] * b[12 + j];
		return store.fromArray(p, 0, false);
	}
	
	/**
	 * Full 4x4 product, in place.
	 */
	public Vector4 mult(Vector4 v)
	{
		// All four sums use the old components, because the arguments are evaluated before set
		// runs.
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03 * v.w, m10 * v.x + m11 * v.y + m12 * v.z + m13 * v.w,
				m20 * v.x + m21 * v.y + m22 * v.z + m23 * v.w, m30 * v.x + m31 * v.y + m32 * v.z + m33 * v.w);
	}
	
	/**
	 * A direction: only the upper 3x3 is applied, in place.
	 */
	public Vector3 mult(Vector3 v)
	{
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z, m10 * v.x + m11 * v.y + m12 * v.z, m20 * v.x + m21 * v.y + m22 * v.z);
	}
	
	/**
	 * A point: the upper 3x4 is applied and row 3 ignored, in place.
	 */
	public Vector3 transform(Vector3 v)
	{
		// The translation column is added as if w were 1, and there is no division by w.
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03, m10 * v.x + m11 * v.y + m12 * v.z + m13, m20 * v.x + m21 * v.y + m22 * v.z + m23);
	}
	
	/**
	 * General 4x4 inverse in place. A singular matrix is left unchanged.
	 */
	public Matrix invert()
	{
		float[] m = toFloatArray(new float[16], 0, false), inv = new float[16];
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		// Each inv entry is a cofactor placed as in the adjugate, so row 0 of m dotted with column
		// 0 of inv gives the determinant.
		float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
		// Only an exact 0 counts as singular. A tiny determinant still divides and gives very
		// large entries.
		if (det == 0)
			return this;
		for (int i = 0; i < 16; i++)
			inv[i] /= det;
		return fromArray(inv, 0, false);
	}
	
	/**
	 * The glFrustum matrix, or with parallel the glOrtho matrix, of the same arguments.
	 */
	public Matrix fromFrustum(float left, float right, float bottom, float top, float near, float far, boolean parallel)
	{
		loadIdentity();
		// Equal left and right, bottom and top, or near and far divide by zero and give infinite
		// or NaN entries.
		float w = right - left, h = top - bottom, d = far - near;
		if (parallel)
		{
			// Example: left -1, right 1, bottom -1, top 1, near 1 and far 3 give m00 1, m11 1, m22
			// -1 and m23 -2.
			m00 = 2 / w;
			m11 = 2 / h;
			m22 = -2 / d;
			m03 = -(right + left) / w;
			m13 = -(top + bottom) / h;
			m23 = -(far + near) / d;
		}
		else
		{
			m00 = 2 * near / w;
			m11 = 2 * near / h;
			m02 = (right + left) / w;
			m12 = (top + bottom) / h;
			m22 = -(far + near) / d;
			m23 = -2 * far * near / d;
			// Row 3 becomes (0, 0, -1, 0), so the clip w of a point is its negated eye-space z.
			m32 = -1;
			m33 = 0;
		}
		return this;
	}
	
	/**
	 * The gluLookAt view matrix (right-handed, the camera looks along -z).
	 */
	public Matrix lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ)
	{
		// f points from the eye to the center, s = f × up is the right axis and u = s × f is the
		// corrected up. Rows 0..2 become s, u and -f, each with its own dot product with -eye as
		// the translation.
		Vector3 f = new Vector3(centerX - eyeX, centerY - eyeY, centerZ - eyeZ).normalize();
		// An up vector parallel to f gives a zero s, which normalize leaves at zero.
		Vector3 s = new Vector3(f.x, f.y, f.z).cross(new Vector3(upX, upY, upZ)).normalize();
		Vector3 u = new Vector3(s.x, s.y, s.z).cross(f);
		Vector3 eye = new Vector3(eyeX, eyeY, eyeZ);
		loadIdentity();
		m00 = s.x; m01 = s.y; m02 = s.z; m03 = -s.dot(eye);
		m10 = u.x; m11 = u.y; m12 = u.z; m13 = -u.dot(eye);
		m20 = -f.x; m21 = -f.y; m22 = -f.z; m23 = f.dot(eye);
		return this;
	}
	
	/**
	 * this = this·diag(x, y, z, 1): columns 0..2 are scaled, the translation column is kept.
	 */
	public Matrix scale(float x, float y, float z)
	{
		m00 *= x; m10 *= x; m20 *= x; m30 *= x;
		m01 *= y; m11 *= y; m21 *= y; m31 *= y;
		m02 *= z; m12 *= z; m22 *= z; m32 *= z;
		return this;
	}
	
	public Matrix setTranslation(float x, float y, float z)
	{
		// Sets the translation column directly, so the rotation and scale already in the upper 3x3
		// stay as they are.
		m03 = x;
		m13 = y;
		m23 = z;
		return this;
	}
	
	public Vector3 getTranslation(Vector3 t)
	{
		return t.set(m03, m13, m23);
	}
	
	/**
	 * Writes the upper 3x3 only.
	 */
	public Matrix setRotation(Quaternion q)
	{
		return q.toRotationMatrix(this);
	}
	
	/**
	 * Euler angles in radians, as a model file stores them, applied in the order that Composite
	 * uses for its rotations: the upper 3x3 becomes Rx·Ry·Rz.
	 */
	public Matrix setRotation(float x, float y, float z)
	{
		// Only the upper 3x3 is written, so the translation and row 3 keep their values and any
		// earlier scale is replaced. Example: x = y = 0 gives m00 cos z, m01 -sin z, m10 sin z and
		// m11 cos z.
		float sa = (float) Math.sin(x), ca = (float) Math.cos(x);
		float sb = (float) Math.sin(y), cb = (float) Math.cos(y);
		float sc = (float) Math.sin(z), cc = (float) Math.cos(z);
		m00 = cb * cc; m01 = -cb * sc; m02 = sb;
		m10 = ca * sc + sa * sb * cc; m11 = ca * cc - sa * sb * sc; m12 = -sa * cb;
		m20 = sa * sc - ca * sb * cc; m21 = sa * cc + ca * sb * sc; m22 = ca * cb;
		return this;
	}
	
	/**
	 * The Euler angles of setRotation's order, in degrees (the unit of rotate and of the scripts),
	 * with the scale of each column taken out.
	 */
	public Vector3 getRotation(Vector3 r)
	{
		// A zero-length column makes the divisions below give NaN angles.
		Vector3 s = getScale();
		float m02n = m02 / s.z;
		// m02 of Rx·Ry·Rz is sin y, so y is the asin of the unscaled m02, clamped to [-1, 1] to
		// absorb rounding.
		float b = (float) Math.asin(Math.max(-1, Math.min(1, m02n))), a, c;
		// Near y = ±90° the x and z angles cannot be separated, so z is set to 0 and x takes their
		// combined angle from m21 and m11.
		if (Math.abs(m02n) < 0.99999f)
		{
			// -m12 and m22 are sin x·cos y and cos x·cos y, so atan2 recovers x. z comes out the
			// same way from -m01 and m00.
			a = (float) Math.atan2(-m12 / s.z, m22 / s.z);
			c = (float) Math.atan2(-m01 / s.y, m00 / s.x);
		}
		else
		{
			a = (float) Math.atan2(m21 / s.y, m11 / s.y);
			c = 0;
		}
		return r.set((float) Math.toDegrees(a), (float) Math.toDegrees(b), (float) Math.toDegrees(c));
	}
	
	/**
	 * The lengths of columns 0..2.
	 */
	public Vector3 getScale(Vector3 s)
	{
		// Each column's length is taken as its axis scale, which holds while there is no shear.
		// Example: scale(2, 3, 4) applied to a pure rotation gives (2, 3, 4).
		return s.set((float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20), (float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21),
				(float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22));
	}
	
	public Vector3 getScale()
	{
		return getScale(new Vector3());
	}
	
}
