// Texture colour (unit 0) with the alpha of the alpha texture (unit 1), times the colour.
precision mediump float;
uniform vec4 uni_Color;
uniform vec4 uni_Light;
uniform vec4 uni_ShadowColor;
uniform sampler2D uni_Texture;
uniform sampler2D uni_Alpha;
varying vec2 var_Texture;
varying float var_Fog;

void main()
{
	gl_FragColor = vec4(texture2D(uni_Texture, var_Texture).rgb, texture2D(uni_Alpha, var_Texture).r) * uni_Color;
}
