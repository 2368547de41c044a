#version 330
// Stand-in shader of the GPU plugin.
noperspective in vec2 uv;
out vec4 color;
void main() { color = vec4(uv, 0.0, 1.0); }
