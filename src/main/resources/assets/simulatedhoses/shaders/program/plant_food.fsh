#version 150

uniform sampler2D DiffuseSampler;
uniform float Strength;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    // Mixes toward the plant food green, 0x5AC83C.
    fragColor = vec4(mix(color, vec3(90.0, 200.0, 60.0) / 255.0, Strength), 1.0);
}
