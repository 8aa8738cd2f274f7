/*
 * Defines a short long-cast self spell that, when a server player finishes casting, calls
 * EldritchSpellRuntimeManager.beginLootTableHijack with that player and a duration that grows with
 * spell level. getDurationTicks feeds both the tooltip and the runtime call, so any change to the
 * formula shows in both places.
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class RelicSifterSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("relic_sifter");
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(30.0)
            .build();

    public RelicSifterSpell() {
        this.baseManaCost = 35;
        this.manaCostPerLevel = 6;
        this.baseSpellPower = 2;
        this.spellPowerPerLevel = 1;
        // 14 ticks is 0.7 seconds of channelling before onCast runs.
        this.castTime = 14;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The first line shows the duration in seconds to one decimal, for example level 2 gives
        // 140 ticks, shown as 7.0; the second line is fixed text that does not depend on level.
        return List.of(
                Component.translatable("ui.eldritch_expansion.relic_sifter_duration",
                        Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0F, 1)),
                Component.translatable("ui.eldritch_expansion.relic_sifter_effect"));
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
        // Only a ServerPlayer starts the hijack, which also keeps it off the client; any other
        // caster or side goes straight to the base class behaviour with no effect from this spell.
        if (entity instanceof ServerPlayer serverPlayer) {
            EldritchSpellRuntimeManager.beginLootTableHijack(serverPlayer, getDurationTicks(spellLevel));
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private int getDurationTicks(int spellLevel) {
        // 5 seconds plus 1 per level, in ticks: level 1 gives 120 and level 5 gives 200.
        return (5 + spellLevel) * 20;
    }
}
