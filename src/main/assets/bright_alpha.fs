// Texture with its alpha texture times the colour, brightened.
precision mediump float;
uniform vec4 uni_Color;
uniform sampler2D uni_Texture;
uniform sampler2D uni_AlphaTexture;
varying vec2 var_Texture;

void main()
{
	vec4 c = vec4(texture2D(uni_Texture, var_Texture).rgb, texture2D(uni_AlphaTexture, var_Texture).r) * uni_Color;
	gl_FragColor = vec4(min(c.rgb * 1.5, 1.0), c.a);
}
