// Particle: texture colour with the alpha texture's alpha, times the colour, at the particle's alpha.
precision mediump float;
uniform vec4 uni_Color;
uniform sampler2D uni_Texture;
uniform sampler2D uni_AlphaTexture;
varying vec2 var_Texture;
varying float var_Alpha;

void main()
{
	vec4 c = vec4(texture2D(uni_Texture, var_Texture).rgb, texture2D(uni_AlphaTexture, var_Texture).r) * uni_Color;
	gl_FragColor = vec4(c.rgb, c.a * var_Alpha);
}
