// Stand-in for Minecraft's Explosion: damage and push by distance; blocks are left standing.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.damageCalculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() { return center; }
    public float radius() { return radius; }

    /** Hurts and pushes every entity within twice the radius, save the one that exploded. */
    public void explode() {
        double reach = radius * 2.0;
        for (Entity entity : level.getEntities(source, new net.minecraft.world.phys.AABB(center, center).inflate(reach), e -> true)) {
            // As in the game, distance is a fraction of twice the radius, but exposure through
            // blocks is not counted, so walls give no cover.
            double distance = Math.sqrt(entity.distanceToSqr(center)) / reach;
            if (distance > 1.0 || !damageCalculator.shouldDamageEntity(this, entity)) {
                continue;
            }
            entity.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, entity));
            Vec3 push = entity.position().subtract(center).normalize().scale((1.0 - distance) * damageCalculator.getKnockbackMultiplier(entity));
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
        }
    }
}
