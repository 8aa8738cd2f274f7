/*
 * Describes a legendary eldritch spell whose cast hands the level, a radius, a fixed lift time and
 * a level-scaled duration to EldritchSpellRuntimeManager.beginUnbinding. Unlike the stasis and
 * siphon spells, it starts the effect for any living caster, as long as the cast runs in a server
 * level. getUniqueInfo reads the same two helpers, so the tooltip matches what the runtime is
 * given. The lift time does not change with level and is not shown in the tooltip.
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
 * Spell that starts an unbinding around the caster: the runtime manager lifts the creatures in the
 * radius, flings them away and hurts and weakens them when they land.
 */
public class TheUnbindingSpell extends AbstractSpell {
    /**
     * Level cap for the config; the helper comments give the values at levels 1 and 5.
     */
    private static final int MAX_LEVEL = 5;
    // Targets hang for a second and a half before they are flung.
    private static final int LIFT_TICKS = 30;

    private final ResourceLocation spellId = EldritchExpansion.id("the_unbinding");
    /**
     * Built once per instance, with a 35-second cooldown.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(35.0)
            .build();

    /**
     * A castTime of 24 ticks is a 1.2-second charge, the longest of the three spells in this
     * package shown here.
     */
    public TheUnbindingSpell() {
        this.baseManaCost = 50;
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.castTime = 24;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Level 2 shows (4 + 2) × 20 = 120 ticks as 6.0, and a radius of 8.0.
        return List.of(
                Component.translatable("ui.eldritch_expansion.the_unbinding_duration",
                        Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0F, 1)),
                Component.translatable("ui.eldritch_expansion.the_unbinding_radius",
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
        return Optional.of(SoundRegistry.RAISE_DEAD_FINISH.get());
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.SELF_CAST_TWO_HANDS;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Only the server hands the effect to the runtime manager; the base cast runs on both sides.
        if (level instanceof ServerLevel) {
            // The caster is not narrowed to a player, so a mob casting on the server starts the
            // effect too; spellLevel is passed along with the derived values.
            EldritchSpellRuntimeManager.beginUnbinding(entity, spellLevel, getRadius(spellLevel), LIFT_TICKS, getDurationTicks(spellLevel));
        }
        // Runs on both sides, after the server-only step.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private double getRadius(int spellLevel) {
        // Level 1 reaches 7 blocks, level 5 reaches 11.
        return 6.0 + spellLevel;
    }

    private int getDurationTicks(int spellLevel) {
        // The weakness after landing: 5 s (100 ticks) at level 1, 9 s (180 ticks) at level 5.
        return (4 + spellLevel) * 20;
    }
}
