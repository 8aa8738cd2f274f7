// Stand-in for Minecraft's TamableAnimal: an owner; the sit state is taken and not kept.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(Player player) {
        ownerUUID = player.getUUID();
    }

    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setInSittingPose(boolean sitting) { }
    public void setOrderedToSit(boolean sit) { }
}
