// Mesh and quadrangle: 3D or 2D positions (a missing z is 0) with texture coordinates.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform vec4 uni_Shadow;
attribute vec4 att_Position;
attribute vec2 att_Texture;
varying vec2 var_Texture;
varying float var_Fog;

void main()
{
	vec4 eye = uni_ViewModel * att_Position;
	gl_Position = uni_Projection * eye;
	var_Texture = att_Texture;
	var_Fog = clamp((uni_Shadow.x + eye.z) / max(uni_Shadow.y, 0.0001), 0.0, 1.0);
}
