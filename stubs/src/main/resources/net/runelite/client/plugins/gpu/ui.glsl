#version 330
// Stand-in shader of the GPU plugin.
out vec4 color;
void main() { color = vec4(1.0); }
