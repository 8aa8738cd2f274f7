/*
 * Defines a long-cast targeted eldritch spell that hooks one non-allied living entity, damages it,
 * slows it and yanks it toward the caster. checkPreCastConditions has Iron's Spells pick the
 * target with canHook as the filter, and onCast reads that target back as TargetEntityCastData on
 * the server. onCast runs the same canHook check again before it applies magic damage, Slowness
 * and a velocity change, then sends particles and a sound. Damage and snare length both grow
 * linearly with spell level.
 */
package dev.elviza.eldritchexpansion.spell;

import dev.elviza.eldritchexpansion.EldritchExpansion;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;
import io.redspace.ironsspellbooks.registries.SoundRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GravehookSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;
    private final ResourceLocation spellId = EldritchExpansion.id("gravehook");
    /**
     * Sets a cooldown of 18 seconds, legendary minimum rarity and the eldritch school as the base
     * config.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(18)
            .build();

    /**
     * castTime is 16 ticks, so there is a 0.8-second window in which the chosen target can die or
     * move before onCast runs.
     */
    public GravehookSpell() {
        this.baseManaCost = 30;
        this.manaCostPerLevel = 5;
        this.baseSpellPower = 4;
        this.spellPowerPerLevel = 2;
        this.castTime = 16;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        List<MutableComponent> info = new ArrayList<>();
        // The tooltip uses the same helpers as onCast, so the shown damage and snare time always
        // match what the cast applies.
        info.add(Component.translatable("ui.eldritch_expansion.gravehook_damage", Utils.stringTruncation(getDamage(spellLevel), 1)));
        info.add(Component.translatable("ui.eldritch_expansion.gravehook_snare", Utils.stringTruncation(getSnareTicks(spellLevel) / 20.0f, 1)));
        return info;
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(SoundRegistry.ELDRITCH_PREPARE.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.of(SoundEvents.CHAIN_HIT);
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.CHARGE_RAISED_HAND;
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Target picking is left to the library helper, which gets 28 as its reach and canHook as
        // its filter, so the caster and allies are never chosen. The true argument lets the helper
        // report a failure to the caster when no target is found.
        return Utils.preCastTargetHelper(level, entity, playerMagicData, this, 28, 0.35f, true,
                target -> canHook(entity, target));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // The client returns here without calling super, so the base cast handling only ever runs
        // on the server for this spell.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // If no entity target was stored, nothing is hooked, but super still runs and the cast
        // still completes.
        if (playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData targetData) {
            LivingEntity target = targetData.getTarget(serverLevel);
            // The check runs again because the target may have died or changed alliance during the
            // cast time, and getTarget may give null if the entity is gone.
            if (canHook(entity, target)) {
                // The target is dismounted first, because a ridden entity's own motion would not
                // carry the pull set below.
                if (target.isPassenger()) {
                    target.stopRiding();
                }

                target.hurt(entity.damageSources().magic(), getDamage(spellLevel));
                // Amplifier 2 is Slowness III. The three flags make the effect non-ambient, hide
                // its particles and show its icon.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, getSnareTicks(spellLevel), 2, false, false, true));

                // Points from the target's feet to a spot 35% up the caster's body. For example,
                // for a caster 1.8 tall, that spot is 0.63 above the caster's feet.
                Vec3 pull = entity.position().add(0, entity.getBbHeight() * 0.35, 0).subtract(target.position());
                // When the two points nearly coincide, normalizing would divide by almost zero, so
                // the knockback is skipped in that case.
                if (pull.lengthSqr() > 1.0e-4) {
                    // The target keeps a quarter of its current motion and gains a unit pull
                    // scaled by 1 + 0.08 per level, plus 0.18 upward. At level 3 the pull strength
                    // is 1.24.
                    target.setDeltaMovement(target.getDeltaMovement().scale(0.25).add(pull.normalize().scale(1.0 + spellLevel * 0.08)).add(0, 0.18, 0));
                    // Setting hurtMarked makes the server send the new velocity to clients.
                    // Without it a player target would not see the yank.
                    target.hurtMarked = true;
                }

                serverLevel.sendParticles(ParticleTypes.SOUL,
                        target.getX(), target.getY() + 1.0, target.getZ(),
                        18, 0.2, 0.35, 0.2, 0.02);
                serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CHAIN_HIT, target.getSoundSource(), 1f, 0.8f);
            }
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private boolean canHook(LivingEntity caster, LivingEntity target) {
        // Alliance is checked both ways, so a target is skipped when either side counts the other
        // as an ally.
        return target != null && target != caster && target.isAlive() && !caster.isAlliedTo(target) && !target.isAlliedTo(caster);
    }

    private float getDamage(int spellLevel) {
        // Deals 5 plus 2 per level, so level 1 gives 7 and level 5 gives 15.
        return 5.0f + spellLevel * 2.0f;
    }

    private int getSnareTicks(int spellLevel) {
        // Lasts two seconds plus one per level. For example, level 2 gives 80 ticks.
        return (2 + spellLevel) * 20;
    }
}
