// Stand-in for Minecraft's ExperienceOrb: its value goes to the player who touches it.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    public int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** A touch posts PlayerXpEvent.PickupXp; unless cancelled the player gains the orb's value. */
    @Override
    public void playerTouch(Player player) {
        if (isRemoved() || NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this)).isCanceled()) {
            return;
        }
        // No pickup delay or mending repair here, unlike Minecraft.
        player.giveExperiencePoints(value);
        discard();
    }
}
