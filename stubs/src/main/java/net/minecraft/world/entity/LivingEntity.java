// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, damage and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    protected boolean dead;
    public int hurtTime;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /** The entity's instance of the attribute, or null where its kind has none. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return hasAttribute(attribute) ? attributes.computeIfAbsent(attribute, AttributeInstance::new) : null;
    }

    /** As in the game, this fails for an attribute the entity's kind does not have. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.getValue();
    }

    /** Every kind has every attribute here, but for the kinds that say otherwise. */
    protected boolean hasAttribute(Holder<Attribute> attribute) {
        return true;
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0; }

    public void heal(float amount) {
        if (health > 0) {
            setHealth(health + amount);
        }
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    /** Damage goes through LivingIncomingDamageEvent first; a lethal hit kills. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level.isClientSide() || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0) {
            return false;
        }
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        // Health drops by the full event amount here, with no armor, protection or absorption and
        // no invulnerability cooldown between hits, all of which the game applies.
        setHealth(health - event.getAmount());
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        if (dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        dropDeathLoot(drops);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByMob != null)).isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
        remove(RemovalReason.KILLED);
    }

    /** What this entity drops on death, besides what the drops event adds. */
    protected void dropDeathLoot(List<ItemEntity> drops) {
    }

    @Override
    protected void checkFallDamage(float distance) {
        int damage = (int) Math.ceil(distance - 3.0F);
        if (damage > 0) {
            hurt(damageSources().fall(), damage);
        }
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { this.lastHurtByMob = mob; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity mob) { this.lastHurtMob = mob instanceof LivingEntity le ? le : null; }

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        // An equal or stronger effect replaces the old one whole here, even with a shorter
        // duration, while the game merges them, keeping the longer duration at the same amplifier
        // and holding a weaker effect as hidden.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    /** A push away from the given direction, as the game's knockback: half the old motion plus the strength. */
    public void knockback(double strength, double x, double z) {
        if (strength <= 0) {
            return;
        }
        // No knockback event is posted and no knockback resistance applies here, while the game
        // scales the strength down by the knockback resistance attribute.
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2 - push.x, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y, motion.z / 2 - push.z);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Equipping swaps the item's attribute modifiers for the slot, as the game does each tick. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        applyItemModifiers(slot, getItemBySlot(slot), false);
        equipment.put(slot, stack);
        applyItemModifiers(slot, stack, true);
    }

    protected void applyItemModifiers(EquipmentSlot slot, ItemStack stack, boolean add) {
        stack.getAttributeModifiers().modifiers().forEach(entry -> {
            if (entry.slot().test(slot)) {
                AttributeModifier modifier = entry.modifier();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modifier.id().getNamespace(), modifier.id().getPath() + "/" + slot.name().toLowerCase());
                AttributeInstance instance = getAttribute(entry.attribute());
                if (instance != null) {
                    instance.removeModifier(id);
                    if (add) {
                        instance.addTransientModifier(new AttributeModifier(id, modifier.amount(), modifier.operation()));
                    }
                }
            }
        });
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof Equipable equipable ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    /** True when no solid block stands between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level) {
            return false;
        }
        // No range cap applies here, while the game reports no line of sight past 128 blocks.
        return level.clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * Both setters do nothing here, while the game stores the head and body rotations.
     */
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        // Gear is written as one Equipment list tagged by slot name, while in the game Mob writes
        // HandItems and ArmorItems lists.
        ListTag items = new ListTag();
        equipment.forEach((slot, stack) -> {
            if (!stack.isEmpty()) {
                CompoundTag item = (CompoundTag) stack.save(level.registryAccess());
                item.putString("Slot", slot.name());
                items.add(item);
            }
        });
        tag.put("Equipment", items);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ListTag items = tag.getList("Equipment", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            setItemSlot(EquipmentSlot.valueOf(item.getString("Slot")), ItemStack.parseOptional(level.registryAccess(), item));
        }
        health = tag.getFloat("Health");
    }
}
