// Outline: black fading into the fog colour with depth.
precision mediump float;
uniform vec4 uni_Color;
uniform vec4 uni_ShadowColor;
varying float var_Fog;

void main()
{
	gl_FragColor = vec4(mix(uni_ShadowColor.rgb, vec3(0.0), var_Fog), uni_Color.a);
}
