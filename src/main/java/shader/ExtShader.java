/*
 * Shader whose effect id and name both come from the variant number, so variant 7 is named ext7.
 */
package shader;

/*
 * 扩展的着色器
 */
public class ExtShader extends DefaultShader {

	public int variant; // 变种编号

	@Override
	public String getName() {
		return "ext" + this.variant;
	}

	public ExtShader(int variant) {
		this.variant = variant;
		this.loadEffect(variant);
	}
}
