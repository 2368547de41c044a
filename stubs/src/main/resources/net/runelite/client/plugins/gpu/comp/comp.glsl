#version 430
// Stand-in shader of the GPU plugin, below a subfolder.
noperspective out float depth;
void main() { depth = 0.0; }
