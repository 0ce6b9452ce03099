// Particle: texture times the colour, at the particle's alpha.
precision mediump float;
uniform vec4 uni_Color;
uniform sampler2D uni_Texture;
varying vec2 var_Texture;
varying float var_Alpha;

void main()
{
	vec4 c = texture2D(uni_Texture, var_Texture) * uni_Color;
	gl_FragColor = vec4(c.rgb, c.a * var_Alpha);
}
