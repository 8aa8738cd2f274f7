// Stand-in for Minecraft's ThrownTrident: 8 damage on a hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack pickup) {
        super(EntityType.TRIDENT, owner, level, pickup, pickup);
    }

    @Override
    protected void onHitEntity(LivingEntity target) {
        target.hurt(damageSources().trident(this, getOwner()), 8.0F);
        // The game scales by -0.01, -0.1, -0.01; here every axis uses -0.01.
        setDeltaMovement(getDeltaMovement().scale(-0.01));
    }
}
