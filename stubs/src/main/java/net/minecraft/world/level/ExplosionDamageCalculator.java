// Stand-in for Minecraft's ExplosionDamageCalculator: who an explosion hurts, how much, how hard it pushes.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    public float getKnockbackMultiplier(Entity entity) {
        return 1.0F;
    }

    /** The game's falloff: full at the centre, none at twice the radius. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float diameter = explosion.radius() * 2.0F;
        Vec3 center = explosion.center();
        // The game also multiplies impact by exposure.
        double impact = (1.0 - Math.sqrt(entity.distanceToSqr(center)) / diameter);
        return impact <= 0 ? 0 : (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
    }
}
