// Texture times the colour, lit by the light colour.
precision mediump float;
uniform vec4 uni_Color;
uniform vec4 uni_Light;
uniform sampler2D uni_Texture;
varying vec2 var_Texture;

void main()
{
	gl_FragColor = texture2D(uni_Texture, var_Texture) * uni_Color * vec4(uni_Light.rgb, 1.0);
}
