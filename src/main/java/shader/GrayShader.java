/*
 * Shader that loads effect 3 after the default effect 1.
 */
package shader;

/*
 * 灰度着色器
 */
public class GrayShader extends DefaultShader {
	@Override
	public String getName() {
		return "gray";
	}

	public GrayShader() {
		this.loadEffect(3);
	}
}
