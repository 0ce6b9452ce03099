// Texture (unit 0) times the colour.
precision mediump float;
uniform vec4 uni_Color;
uniform sampler2D uni_Texture;
varying vec2 var_Texture;

void main()
{
	gl_FragColor = texture2D(uni_Texture, var_Texture) * uni_Color;
}
