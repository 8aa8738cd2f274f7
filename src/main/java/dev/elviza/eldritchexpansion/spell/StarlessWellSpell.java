/*
 * Defines a legendary eldritch long-cast spell that, on the server, hands the caster, its level, a
 * duration and a radius to EldritchSpellRuntimeManager.beginEventHorizon, which runs the effect.
 * Duration and radius each come from one private level formula used both for the cast and for the
 * two tooltip lines, so what the player reads matches what is started. The level itself is also
 * passed on unchanged.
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

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Spell that starts a timed event horizon on the caster: the runtime manager pulls the creatures in
 * the radius toward it, hurts those that reach its centre and cancels explosions inside it.
 */
public class StarlessWellSpell extends AbstractSpell {
    /**
     * Top level in the config; at it the effect lasts 160 ticks and reaches 13 blocks.
     */
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("starless_well");
    /**
     * The configured cooldown of 40 s is five times the longest effect of 8 s.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(40.0)
            .build();

    /**
     * 55 base mana with 8 more per level and a 24-tick cast (1.2 s), set on the inherited fields.
     */
    public StarlessWellSpell() {
        this.baseManaCost = 55;
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.castTime = 24;
    }

    /**
     * Two tooltip lines, seconds first and then radius; level 2 gives 100 / 20 = 5.0 s and 10.0
     * blocks.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.eldritch_expansion.starless_well_duration",
                        Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0F, 1)),
                Component.translatable("ui.eldritch_expansion.starless_well_radius",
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
        return Optional.of(SoundRegistry.VOID_TENTACLES_FINISH.get());
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.CHARGE_RAISED_HAND;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Only the server hands the effect to the runtime manager; the base cast runs on both sides.
        if (level instanceof ServerLevel) {
            // The raw level goes along with the two derived values, but the tooltip shows only
            // duration and radius.
            EldritchSpellRuntimeManager.beginEventHorizon(entity, spellLevel, getDurationTicks(spellLevel), getRadius(spellLevel));
        }
        // Runs after the hand-off on both sides, whether or not the server branch ran.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private int getDurationTicks(int spellLevel) {
        // Level 1 holds for 4 s (80 ticks), level 5 for 8 s (160 ticks).
        return (3 + spellLevel) * 20;
    }

    private double getRadius(int spellLevel) {
        // Level 1 pulls from 9 blocks, level 5 from 13.
        return 8.0 + spellLevel;
    }
}
