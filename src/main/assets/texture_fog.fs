// Texture times the colour, fading into the fog colour with depth.
precision mediump float;
uniform vec4 uni_Color;
uniform vec4 uni_ShadowColor;
uniform sampler2D uni_Texture;
varying vec2 var_Texture;
varying float var_Fog;

void main()
{
	vec4 c = texture2D(uni_Texture, var_Texture) * uni_Color;
	gl_FragColor = vec4(mix(uni_ShadowColor.rgb, c.rgb, var_Fog), c.a);
}
