// Stand-in for Minecraft's AbstractHorse: an owner; the tamed flag is taken and not kept.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private UUID ownerUUID;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID owner) { this.ownerUUID = owner; }
    public void setTamed(boolean tamed) { }

    /**
     * No tame-animal trigger or heart particles here, unlike the game.
     */
    public boolean tameWithName(Player player) {
        setOwnerUUID(player.getUUID());
        setTamed(true);
        return true;
    }
}
