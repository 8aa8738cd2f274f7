// Stand-in for Minecraft's ProjectileUtil: the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity source, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        EntityHitResult nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity candidate : level.getEntities(source, area, filter)) {
            // The game first inflates each candidate's box by 0.3.
            Optional<Vec3> hit = candidate.getBoundingBox().clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) {
                best = from.distanceToSqr(hit.get());
                nearest = new EntityHitResult(candidate, hit.get());
            }
        }
        return nearest;
    }
}
