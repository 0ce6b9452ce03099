// Particles, two vec4 each: position, 1 / angle, size, alpha, 0. Each quad's z is its first slot.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform vec4 uni_ParticleScale;
uniform vec4 uni_Particle[112];
attribute vec4 att_Position;
attribute vec2 att_Texture;
varying vec2 var_Texture;
varying float var_Alpha;

void main()
{
	int slot = int(att_Position.z);
	vec4 data = uni_Particle[slot + 1];
	float c = cos(data.x);
	float s = sin(data.x);
	vec2 corner = mat2(c, s, -s, c) * att_Position.xy * data.y * uni_ParticleScale.xy;
	vec4 eye = uni_ViewModel * vec4(uni_Particle[slot].xyz, 1.0);
	gl_Position = uni_Projection * (eye + vec4(corner, 0.0, 0.0));
	var_Texture = att_Texture;
	var_Alpha = data.z;
}
