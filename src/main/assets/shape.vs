// Flat shapes: 2D positions from client memory, no texture.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
attribute vec4 att_Position;

void main()
{
	gl_Position = uni_Projection * uni_ViewModel * att_Position;
}
