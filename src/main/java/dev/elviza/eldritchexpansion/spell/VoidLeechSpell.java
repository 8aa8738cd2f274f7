/*
 * Runs a long-channel Eldritch spell that damages each living Enemy near the caster with magic
 * damage and heals the caster. The heal is the sum of hits that landed, clamped by a per-level
 * cap. Radius, per-target drain and cap are linear functions of the spell level, and getUniqueInfo
 * reports the drain and radius from the same helpers onCast uses. Effects and healing only run on
 * a ServerLevel; super.onCast runs in every case.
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
import io.redspace.ironsspellbooks.registries.SoundRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Void Leech — long-channel lifesteal AOE (Eldritch).
 *
 * Drains HP from every hostile {@link Enemy} in radius and heals the caster
 * by the total drained, capped per level.
 */
public class VoidLeechSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("void_leech");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(25.0)
            .build();

    /**
     * Mana cost grows by 7 per level on a base of 50, and spell power by 2 per level on a base of
     * 4.
     */
    public VoidLeechSpell() {
        this.baseManaCost = 50;
        this.manaCostPerLevel = 7;
        this.baseSpellPower = 4;
        this.spellPowerPerLevel = 2;
        this.castTime = 20; // LONG cast time = 20 ticks
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.eldritch_expansion.void_leech_drain",
                        Utils.stringTruncation(getDrainPerMob(spellLevel), 1)),
                Component.translatable("ui.eldritch_expansion.void_leech_radius",
                        Utils.stringTruncation(getRadius(spellLevel), 1))
        );
    }

    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public DefaultConfig getDefaultConfig() { return defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return spellId; }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(SoundRegistry.ELDRITCH_PREPARE.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.of(SoundEvents.WARDEN_SONIC_CHARGE);
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.CHARGE_ANIMATION;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            double radius = getRadius(spellLevel);
            float drainPerMob = getDrainPerMob(spellLevel);

            // The search area is an axis-aligned box grown by radius on every side, not a sphere,
            // so corners reach farther than radius. The caster and dead or non-Enemy entities are
            // excluded.
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(radius),
                    t -> t != entity && t instanceof Enemy && t.isAlive());

            float totalHealed = 0;
            for (LivingEntity target : targets) {
                // hurt returns false when the damage is not applied, and such targets add nothing
                // to the heal and get no particles.
                if (target.hurt(serverLevel.damageSources().magic(), drainPerMob)) {
                    // The full drainPerMob is counted for each landed hit, whatever health the
                    // target actually had left.
                    totalHealed += drainPerMob;
                    Vec3 targetPos = target.getEyePosition();
                    serverLevel.sendParticles(ParticleTypes.SOUL,
                            targetPos.x, targetPos.y, targetPos.z, 6, 0.3, 0.3, 0.3, 0.05);
                }
            }

            // With no successful hits there is no heal, heart particles or heartbeat sound.
            if (totalHealed > 0) {
                // Heal is capped per spell level.
                float cap = getHealCap(spellLevel);
                // At level 3, drain is 3.5 and cap is 12. Five hits total 17.5, so the caster
                // heals 12; two hits total 7 and heal 7.
                entity.heal(Math.min(totalHealed, cap));

                Vec3 casterPos = entity.getEyePosition();
                serverLevel.sendParticles(ParticleTypes.HEART,
                        casterPos.x, casterPos.y + 0.5, casterPos.z,
                        5, 0.4, 0.4, 0.4, 0.0);
                serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.WARDEN_HEARTBEAT, entity.getSoundSource(), 0.8f, 1.4f);
            }
        }

        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Level 1 gives 10 blocks, level 5 gives 18.
     */
    private double getRadius(int spellLevel) {
        return 8.0 + (spellLevel * 2.0);
    }

    /**
     * Level 1 gives 2.5 damage per target, level 5 gives 4.5.
     */
    private float getDrainPerMob(int spellLevel) {
        return 2.0f + (spellLevel * 0.5f);
    }

    /**
     * Level 1 caps healing at 8, level 5 at 16, so at level 5 four hits of 4.5 (18) already exceed
     * the cap.
     */
    private float getHealCap(int spellLevel) {
        return 6.0f + (spellLevel * 2.0f);
    }
}
