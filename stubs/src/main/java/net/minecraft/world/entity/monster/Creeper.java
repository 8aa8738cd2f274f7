// Stand-in for Minecraft's Creeper: once ignited it explodes after 30 ticks with power 3.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private boolean ignited;
    private int fuse = 30;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public void ignite() { ignited = true; }
    public boolean isIgnited() { return ignited; }

    @Override
    public void tick() {
        super.tick();
        if (ignited && isAlive() && --fuse <= 0) {
            // A charged creeper's doubled power and the lingering effect cloud are left out here.
            level.explode(this, getX(), getY(), getZ(), 3.0F, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
