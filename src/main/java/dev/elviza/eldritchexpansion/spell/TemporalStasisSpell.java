/*
 * Describes a legendary eldritch spell with a one-second LONG cast. When a server player casts it,
 * it passes a level-scaled duration and radius to EldritchSpellRuntimeManager.beginTemporalStasis,
 * marks the cast with snowflake particles and a low resonance sound, and then runs the base
 * onCast. The two private helpers are the only source of those numbers, so the tooltip from
 * getUniqueInfo shows exactly what the runtime receives. Cooldown, level cap and rarity come from
 * a DefaultConfig that is built once per instance.
 */
package dev.elviza.eldritchexpansion.spell;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import dev.elviza.eldritchexpansion.control.EldritchSpellRuntimeManager;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Spell that starts a timed temporal stasis around the casting server player: the runtime manager
 * freezes the hostile mobs in the radius and hurts them by a share of their health when it ends.
 */
public class TemporalStasisSpell extends AbstractSpell {
    /**
     * Highest level the config allows, so the helper examples stop at level 5: 160 ticks and 11
     * blocks.
     */
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("temporal_stasis");
    /**
     * Built once per spell instance and returned unchanged by getDefaultConfig; the cooldown is
     * given in seconds, not ticks.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(30.0)
            .build();

    /**
     * Mana starts at 45 and rises by 8 per level through the inherited fields; castTime is in
     * ticks, so 20 is a one-second charge.
     */
    public TemporalStasisSpell() {
        this.baseManaCost = 45;
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.castTime = 20;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Both lines read the same helpers that onCast uses, truncated to one decimal: level 3
        // shows (3 + 3) × 20 = 120 ticks / 20 = 6.0 seconds and a radius of 9.0.
        return List.of(
                Component.translatable("ui.eldritch_expansion.temporal_stasis_duration",
                        Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0F, 1)),
                Component.translatable("ui.eldritch_expansion.temporal_stasis_radius",
                        Utils.stringTruncation(getRadius(spellLevel), 1)));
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
        return Optional.of(SoundRegistry.ABYSSAL_SHROUD.get());
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.SELF_CAST_TWO_HANDS;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // The pattern match limits the effect to server players, since a client-side player is
        // never a ServerPlayer; mob casters get no stasis and no particles either.
        if (entity instanceof ServerPlayer serverPlayer) {
            // The radius is computed again for the particles below: at level 1, 48 snowflakes
            // spread 0.3 × 7 = 2.1 blocks each way horizontally, centred one block above the feet.
            EldritchSpellRuntimeManager.beginTemporalStasis(serverPlayer, getDurationTicks(spellLevel), getRadius(spellLevel));
            // The runtime plays nothing when the stasis begins, so the cast shows itself here.
            serverPlayer.serverLevel().sendParticles(ParticleTypes.SNOWFLAKE, serverPlayer.getX(), serverPlayer.getY() + 1.0,
                    serverPlayer.getZ(), 48, getRadius(spellLevel) * 0.3, 0.6, getRadius(spellLevel) * 0.3, 0.02);
            // Passing null as the player leaves no listener out, so the caster hears the sound
            // too; pitch 0.5 plays it an octave low.
            serverPlayer.serverLevel().playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, serverPlayer.getSoundSource(), 1.0F, 0.5F);
        }
        // Runs after the stasis has started, for every caster and on both sides.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private int getDurationTicks(int spellLevel) {
        // Level 1 holds for 4 s (80 ticks), level 5 for 8 s (160 ticks).
        return (3 + spellLevel) * 20;
    }

    private double getRadius(int spellLevel) {
        // Level 1 reaches 7 blocks, level 5 reaches 11.
        return 6.0 + spellLevel;
    }
}
