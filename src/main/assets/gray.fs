// Texture times the colour, in gray.
precision mediump float;
uniform vec4 uni_Color;
uniform sampler2D uni_Texture;
varying vec2 var_Texture;

void main()
{
	vec4 c = texture2D(uni_Texture, var_Texture) * uni_Color;
	gl_FragColor = vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a);
}
