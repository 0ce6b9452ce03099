// Outline of a mesh: the back faces pushed out along the normal by uni_Light.w.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform vec4 uni_Light;
uniform vec4 uni_Shadow;
attribute vec4 att_Position;
attribute vec3 att_Normal;
varying float var_Fog;

void main()
{
	vec4 eye = uni_ViewModel * vec4(att_Position.xyz + att_Normal * uni_Light.w, 1.0);
	gl_Position = uni_Projection * eye;
	var_Fog = clamp((uni_Shadow.x + eye.z) / max(uni_Shadow.y, 0.0001), 0.0, 1.0);
}
