// Stand-in for Minecraft's PathNavigation: walks a mob straight toward where it was sent; no path finding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        speedModifier = speed;
        // Always true; Minecraft answers false when no path is found.
        return true;
    }

    public void stop() {
        target = null;
    }

    /** One tick of walking: movement speed times the modifier, ending within one block of the goal. */
    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 offset = new Vec3(target.x - mob.getX(), 0, target.z - mob.getZ());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (offset.length() <= 1.0) {
            stop();
            return;
        }
        Vec3 move = offset.normalize().scale(Math.min(step, offset.length()));
        mob.setPos(mob.getX() + move.x, mob.getY(), mob.getZ() + move.z);
    }
}
