#version 330
// Stand-in shader of the GPU plugin.
layout (location = 0) in vec3 position;
noperspective out vec2 uv;
void main() { uv = position.xy; gl_Position = vec4(position, 1.0); }
