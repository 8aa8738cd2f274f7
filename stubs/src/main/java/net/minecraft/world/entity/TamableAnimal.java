// Stand-in for Minecraft's TamableAnimal: an owner and the sit state.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;
    private boolean inSittingPose;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(Player player) {
        tame = true;
        ownerUUID = player.getUUID();
    }

    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID owner) { this.ownerUUID = owner; }
    public void setInSittingPose(boolean sitting) { this.inSittingPose = sitting; }
    public void setOrderedToSit(boolean sit) { this.orderedToSit = sit; }
}
