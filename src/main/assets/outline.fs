// Outline: black at the colour's alpha.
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
	gl_FragColor = vec4(0.0, 0.0, 0.0, uni_Color.a);
}
