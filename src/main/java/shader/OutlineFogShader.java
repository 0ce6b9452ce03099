/*
 * Adds fog versions of the outline programs, loading effect 6 after effects 1 and 4 from the
 * parent constructors.
 */
package shader;

import adapter.AdaEGL20;

import engine.SceneRenderer;

import ext.Ray;

/*
 * 带雾效的描边着色器
 */
public class OutlineFogShader extends OutlineShader {
	@Override
	public String getName() {
		return "outline_fog";
	}

	public OutlineFogShader() {
		this.loadEffect(6);
	}

	// 选择绘制时使用的着色器，雾效开启时使用带雾的版本
	@Override
	protected void selectShader(AdaEGL20 gl, int shape, boolean hasAlphaTexture) {
		// Fog programs are used only when the second value of gl argument 3 is at least
		// Ray.FLT_EPSILON and no overlay pass is running; otherwise the parent's choice stands.
		// The 2 programs are picked when an alpha texture is present, the 1 programs when not.
		if (gl.getArg(3)[1] < Ray.FLT_EPSILON || SceneRenderer.isOverlayPassFlag()) {
			super.selectShader(gl, shape, hasAlphaTexture);
		} else {
			switch (shape) {
			case SKELETON:
				this.useProgram(gl, hasAlphaTexture ? "skeleton2_fog" : "skeleton1_fog");
				break;
			case MESH:
				this.useProgram(gl, hasAlphaTexture ? "mesh2_fog" : "mesh1_fog");
				break;
			case QUADRANGLE:
				this.useProgram(gl, hasAlphaTexture ? "quadrangle2_fog" : "quadrangle1_fog");
				break;
			default:
				super.selectShader(gl, shape, hasAlphaTexture);
				break;
			}
		}
	}

	// 选择绘制描边时使用的着色器
	@Override
	protected void bindOutline(AdaEGL20 gl, int shape) {
		// Same fog test as selectShader; shapes other than skeleton and mesh get no fog outline
		// program.
		if (gl.getArg(3)[1] < Ray.FLT_EPSILON || SceneRenderer.isOverlayPassFlag()) {
			super.bindOutline(gl, shape);
		} else {
			switch (shape) {
			case SKELETON:
				this.useProgram(gl, "skeleton_outline_fog");
				break;
			case MESH:
				this.useProgram(gl, "mesh_outline_fog");
				break;
			default: // 未定义着色器描边
				break;
			}
		}
	}
}
