/*
 * Shader that loads effect 2 on top of the default effect 1.
 */
package shader;

/*
 * 高亮着色器
 */
public class BrightShader extends DefaultShader {
	@Override
	public String getName() {
		return "bright";
	}

	public BrightShader() {
		this.loadEffect(2);
	}
}
