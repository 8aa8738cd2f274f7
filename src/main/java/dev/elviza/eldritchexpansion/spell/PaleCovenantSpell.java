/*
 * Defines a legendary eldritch long-cast spell that, on the server, hands the caster and a waiting
 * time to EldritchSpellRuntimeManager. The only number that depends on level is that time, which
 * onCast passes on and getUniqueInfo shows in seconds, both through getDurationTicks. No state is
 * kept beyond the fixed id and config.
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
 * Spell that starts a timed echo of the primordial on the caster: the runtime manager cancels the
 * next blow struck at the caster and strikes back at its striker.
 */
public class PaleCovenantSpell extends AbstractSpell {
    /**
     * Top level in the config. getDurationTicks grows by 80 ticks (4 s) for each level up to it.
     */
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("pale_covenant");
    /**
     * With the configured 30 s cooldown, a level 5 wait of 30 s matches the cooldown. Lower levels
     * leave a gap, for example 30 - 14 = 16 s at level 1.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(30.0)
            .build();

    /**
     * 40 base mana with 6 more per level and a 16-tick cast, set on the inherited fields.
     */
    public PaleCovenantSpell() {
        this.baseManaCost = 40;
        this.manaCostPerLevel = 6;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.castTime = 16;
    }

    /**
     * One tooltip line. Ticks over 20.0F give seconds; for example, level 2 gives 360 / 20 = 18.0
     * s.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.eldritch_expansion.pale_covenant_duration",
                        Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0F, 1)));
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
        return SpellAnimations.SELF_CAST_ANIMATION;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Only the server hands the effect to the runtime manager; the base cast runs on both sides.
        if (level instanceof ServerLevel) {
            // Passes only the entity and the ticks, with no radius or level, so every other detail
            // of the effect is left to the manager.
            EldritchSpellRuntimeManager.beginEchoOfThePrimordial(entity, getDurationTicks(spellLevel));
        }
        // Runs on both sides after the hand-off, whether or not the server branch ran.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private int getDurationTicks(int spellLevel) {
        // Level 1 waits 14 s (280 ticks) for the blow, level 5 waits 30 s (600 ticks).
        return (10 + 4 * spellLevel) * 20;
    }
}
