// Stand-in for Minecraft's SimpleParticleType: a particle named by its id; nothing is drawn.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
