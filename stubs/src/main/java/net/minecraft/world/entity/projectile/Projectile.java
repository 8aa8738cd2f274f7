// Stand-in for Minecraft's Projectile: flies by its motion and strikes the first living entity in its way.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) { this.owner = owner; }
    public Entity getOwner() { return owner; }

    /** Aims along the vector at the given speed, spread by the inaccuracy as the game's gaussian. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().add(
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(dir);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        Vec3 motion = getDeltaMovement();
        AABB swept = getBoundingBox().inflate(Math.abs(motion.x) / 2 + 0.3, Math.abs(motion.y) / 2 + 0.3, Math.abs(motion.z) / 2 + 0.3)
                .move(motion.x / 2, motion.y / 2, motion.z / 2);
        // The first living entity in the way is hit, unless ProjectileImpactEvent is cancelled.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, swept, e -> e != owner && e.isAlive())) {
            // Only the first entity found is tried, from an inflated box rather than the game's
            // ray along the motion; if its impact is cancelled the rest are skipped.
            if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, new EntityHitResult(hit, hit.position()))).isCanceled()) {
                onHitEntity(hit);
                return;
            }
            break;
        }
        if (isRemoved()) {
            return;
        }
        super.tick();
        if (onGround() && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, new BlockHitResult(position(), net.minecraft.core.Direction.UP, blockPosition().below(), false))).isCanceled()) {
            // The game's arrows stay stuck in the block instead of being discarded.
            discard();
        }
    }

    protected void onHitEntity(LivingEntity target) {
        discard();
    }
}
