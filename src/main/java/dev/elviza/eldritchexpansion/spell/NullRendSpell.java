/*
 * Defines a legendary eldritch long-cast spell that, on the server, hands the caster, a duration
 * and a radius to EldritchSpellRuntimeManager, which runs the whole effect. Both numbers come from
 * two private level formulas that getUniqueInfo also uses for the tooltip, so the seconds and
 * blocks shown match what the cast passes on. The class keeps no state beyond its fixed id and
 * config.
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
 * Spell that starts a timed absolute nullification on the caster: the runtime manager cancels the
 * caster's damage, holds the enemies in the radius, and stops explosions and projectiles in it.
 */
public class NullRendSpell extends AbstractSpell {
    /**
     * Top level the config allows; at it the spell gives 180 ticks and 11 blocks. The private
     * formulas are linear and would keep rising if a higher level reached them.
     */
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("null_rend");
    /**
     * The configured cooldown of 40 s is more than four times the longest effect of 9 s.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(40.0)
            .build();

    /**
     * 55 base mana with 8 more per level and a cast time of 20 ticks (one second), set on the
     * inherited fields the base spell reads.
     */
    public NullRendSpell() {
        this.baseManaCost = 55;
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.castTime = 20;
    }

    /**
     * Two tooltip lines, seconds first and then radius. Dividing by 20.0F turns ticks into seconds
     * in float; for example, level 3 gives 140 / 20 = 7.0 s and a 9.0-block radius.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.eldritch_expansion.null_rend_duration",
                        Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0F, 1)),
                Component.translatable("ui.eldritch_expansion.null_rend_radius",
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
        // Only the server hands the effect to the runtime manager; the base cast runs on both sides.
        if (level instanceof ServerLevel) {
            // Both values are recomputed here from the same level, so the effect gets exactly the
            // numbers the tooltip showed.
            EldritchSpellRuntimeManager.beginAbsoluteNullification(entity, getDurationTicks(spellLevel), getRadius(spellLevel));
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private int getDurationTicks(int spellLevel) {
        // Level 1 lasts 5 s (100 ticks), level 5 lasts 9 s (180 ticks).
        return (4 + spellLevel) * 20;
    }

    private double getRadius(int spellLevel) {
        // Level 1 reaches 7 blocks, level 5 reaches 11.
        return 6.0 + spellLevel;
    }
}
