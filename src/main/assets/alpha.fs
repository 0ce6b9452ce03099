// Texture colour (unit 0) with the alpha of the alpha texture (unit 1), times the colour.
precision mediump float;
uniform vec4 uni_Color;
uniform sampler2D uni_Texture;
uniform sampler2D uni_AlphaTexture;
varying vec2 var_Texture;

void main()
{
	gl_FragColor = vec4(texture2D(uni_Texture, var_Texture).rgb, texture2D(uni_AlphaTexture, var_Texture).r) * uni_Color;
}
