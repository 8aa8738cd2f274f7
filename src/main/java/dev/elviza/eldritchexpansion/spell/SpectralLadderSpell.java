/*
 * Defines a legendary eldritch long-cast spell that grants timed flight through
 * EldritchSpellRuntimeManager.beginAstralAscension, and only when the caster is a ServerPlayer.
 * Its one level-dependent number is the flight time from getDurationTicks, which is both passed to
 * the manager and shown by getUniqueInfo in seconds. The side check is made on the caster's type
 * rather than on the level, since a ServerPlayer exists only on the server.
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

/**
 * Spell that starts a timed astral ascension for the casting server player, which lets it fly;
 * EldritchSpellRuntimeManager.onSpellCooldownAdded raises the cooldown to outlast the flight.
 */
public class SpectralLadderSpell extends AbstractSpell {
    /**
     * Top level in the config; at it the flight lasts 60 s (1200 ticks).
     */
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("spectral_ladder");
    /**
     * The configured 30 s cooldown is longer than the 20 s flight at level 1 and equal to the 30 s
     * flight at level 2. From level 3 on, the flight is longer (40 s at level 3).
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(30.0)
            .build();

    /**
     * 40 base mana with 8 more per level and a 20-tick cast, set on the inherited fields.
     */
    public SpectralLadderSpell() {
        this.baseManaCost = 40;
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.castTime = 20;
    }

    /**
     * One tooltip line; level 3 gives (20 + 2 * 10) * 20 = 800 ticks, shown as 40.0 s.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.eldritch_expansion.spectral_ladder_duration",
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
        // Only players can fly; other casters get no effect but still go through the base cast
        // handling.
        if (entity instanceof ServerPlayer serverPlayer) {
            // The pattern variable hands the manager a ServerPlayer, so a mob caster or a
            // client-side player never reaches this call.
            EldritchSpellRuntimeManager.beginAstralAscension(serverPlayer, getDurationTicks(spellLevel));
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Math.max holds level 0 or lower at the 20 s floor; without it, level 0 would give (20 - 10)
     * * 20 = 200 ticks, only 10 s.
     */
    private int getDurationTicks(int spellLevel) {
        // The same formula onSpellCooldownAdded assumes: 20 s at level 1, 10 s more per level.
        return (20 + Math.max(0, spellLevel - 1) * 10) * 20;
    }
}
