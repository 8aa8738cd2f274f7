// Stand-in for Minecraft's AbstractArrow: damage is the base damage times the speed, doubled-ish when critical.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean critArrow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    @Override
    protected void onHitEntity(LivingEntity target) {
        int damage = (int) Math.ceil(Math.max(getDeltaMovement().length() * baseDamage, 0.0));
        if (critArrow) {
            // Minecraft adds a random 0 to damage/2+1; here it always adds the most (6 to 10).
            damage += damage / 2 + 1;
        }
        // An arrow whose hit is refused flies on as whatever refused it left it.
        if (target.hurt(damageSources().arrow(this, getOwner()), damage)) {
            discard();
        }
    }
}
