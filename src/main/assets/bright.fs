// Texture times the colour, brightened.
precision mediump float;
uniform vec4 uni_Color;
uniform sampler2D uni_Texture;
varying vec2 var_Texture;

void main()
{
	vec4 c = texture2D(uni_Texture, var_Texture) * uni_Color;
	gl_FragColor = vec4(min(c.rgb * 1.5, 1.0), c.a);
}
