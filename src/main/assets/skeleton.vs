// Skinned model: two bones per vertex (att_Bone = index, weight, index, weight); a bone's matrix
// sits in the slot uni_SkeletonMap names.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform vec4 uni_Shadow;
uniform mat4 uni_Skeleton[20];
uniform int uni_SkeletonMap[32];
attribute vec4 att_Position;
attribute vec2 att_Texture;
attribute vec4 att_Bone;
varying vec2 var_Texture;
varying float var_Fog;

void main()
{
	mat4 skin = uni_Skeleton[uni_SkeletonMap[int(att_Bone.x)]] * att_Bone.y
		+ uni_Skeleton[uni_SkeletonMap[int(att_Bone.z)]] * att_Bone.w;
	vec4 eye = uni_ViewModel * skin * att_Position;
	gl_Position = uni_Projection * eye;
	var_Texture = att_Texture;
	// uni_Shadow = far, far - near: 1 up to near, 0 from far on
	var_Fog = clamp((uni_Shadow.x + eye.z) / max(uni_Shadow.y, 0.0001), 0.0, 1.0);
}
