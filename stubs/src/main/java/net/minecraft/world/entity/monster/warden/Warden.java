// Stand-in for Minecraft's Warden: 500 health.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
        // The game's 30 attack damage is not set here.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
        setHealth(500.0F);
    }
}
