// Stand-in for Iron's Spells TargetEntityCastData: the entity a cast is aimed at.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.UUID;

import io.redspace.ironsspellbooks.api.spells.ICastData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TargetEntityCastData implements ICastData {
    private final UUID targetUUID;

    public TargetEntityCastData(LivingEntity target) {
        this.targetUUID = target.getUUID();
    }

    public LivingEntity getTarget(ServerLevel level) {
        return level.getEntity(targetUUID) instanceof LivingEntity living ? living : null;
    }

    @Override
    public void reset() {
    }
}
