// Stand-in for Minecraft's Mob: a target, navigation, drop chances and persistence; no AI goals.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private final PathNavigation navigation = new PathNavigation(this);
    private boolean persistenceRequired;
    private boolean noAi;
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() { return target; }

    /** The new target passes through LivingChangeTargetEvent, which may change or cancel it. */
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }

    public PathNavigation getNavigation() { return navigation; }

    public void lookAt(Entity entity, float maxYawChange, float maxPitchChange) {
        // The turn limits are ignored and the mob faces the target's eyes at once, while the game
        // turns by at most the given degrees per call.
        lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, entity.getEyePosition());
    }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }

    /** A melee hit for the attack damage attribute. */
    public boolean doHurtTarget(Entity target) {
        // No knockback, enchantment bonus or fire follows the hit here, unlike the game.
        boolean hurt = target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    @Override
    public void tick() {
        if (!noAi) {
            navigation.tick();
        }
        super.tick();
    }

    /** Gear drops by its drop chance; a chance above 1 always drops. */
    @Override
    protected void dropDeathLoot(List<ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && random.nextFloat() < getEquipmentDropChance(slot)) {
                drops.add(new ItemEntity(level, getX(), getY(), getZ(), stack.copy()));
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("NoAI", noAi);
        CompoundTag chances = new CompoundTag();
        dropChances.forEach((slot, chance) -> chances.putFloat(slot.name(), chance));
        tag.put("DropChances", chances);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
        CompoundTag chances = tag.getCompound("DropChances");
        chances.getAllKeys().forEach(slot -> dropChances.put(EquipmentSlot.valueOf(slot), chances.getFloat(slot)));
    }
}
