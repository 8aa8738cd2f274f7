/*
 * Defines a legendary eldritch long-cast spell whose only effect is to hand the caster, its level
 * and a grow-or-shrink choice to EldritchSpellRuntimeManager on the server. The spell keeps no
 * state of its own. Its fields fix the config and costs, getUniqueInfo shows the scale cap the
 * manager reports for the level, and onCast picks the direction from whether the caster is
 * sneaking.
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
 * Spell that has the runtime manager change the caster's scale by one step: up, or down while
 * sneaking. The scale has no duration and stays until it is cast back.
 */
public class MutableVisageSpell extends AbstractSpell {
    /**
     * Caps the levels the config allows. getUniqueInfo and onCast take whatever level they are
     * given and pass it on unchanged.
     */
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("mutable_visage");
    /**
     * Built once per spell instance and returned as is by getDefaultConfig. The 3 s cooldown lets
     * the caster repeat a scale step soon after the last one.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(3.0)
            .build();

    /**
     * Sets the inherited cost and timing fields: 25 base mana with 4 more per level, and a cast
     * time of 10 ticks (half a second) for the long cast.
     */
    public MutableVisageSpell() {
        this.baseManaCost = 25;
        this.manaCostPerLevel = 4;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.castTime = 10;
    }

    /**
     * Gives a single tooltip line: the manager's maximum scale for this level, passed through
     * Utils.stringTruncation with one decimal. The value is only read for display here.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.eldritch_expansion.mutable_visage_max_scale",
                        Utils.stringTruncation(EldritchSpellRuntimeManager.getMutableVisageMaxScale(spellLevel), 1)));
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
        // Only the server side changes the scale; a sneaking caster shrinks, any other grows.
        if (level instanceof ServerLevel) {
            // The third argument is true to grow, so a sneaking caster passes false and shrinks by
            // one step. On the client this call is skipped entirely.
            EldritchSpellRuntimeManager.adjustMutableVisage(entity, spellLevel, !entity.isShiftKeyDown());
        }
        // Runs after the manager call on both sides and for every caster, so the base cast
        // handling still happens when the scale is not changed.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
