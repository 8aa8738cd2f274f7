// Stand-in for Minecraft's PrimedTnt: explodes with power 4 when its fuse runs out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    /**
     * The owner is dropped here, while the game keeps it as the blast's cause.
     */
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(EntityType.TNT, level);
        setPos(x, y, z);
    }

    public void setFuse(int fuse) { this.fuse = fuse; }
    @Override
    public void tick() {
        super.tick();
        if (--fuse <= 0) {
            discard();
            level.explode(this, getX(), getY(0.0625), getZ(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }
}
