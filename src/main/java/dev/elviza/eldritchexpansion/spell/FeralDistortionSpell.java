/*
 * Defines a long-cast eldritch self-buff that hands the real effect off to
 * EldritchSpellRuntimeManager. Mana, power and cast time are fixed in the constructor, and the
 * cooldown, school and rarity come from the default config. onCast starts the distortion only on
 * the server, using the same tick duration that the tooltip shows. The tooltip's attack-speed
 * figure is read from the runtime manager, so that value is set outside this class.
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

public class FeralDistortionSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;
    private final ResourceLocation spellId = EldritchExpansion.id("feral_distortion");
    /**
     * Built once per instance. Iron's Spells uses these values as the starting config, with a
     * 58-second cooldown and a minimum rarity of legendary.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(58)
            .build();

    /**
     * With these values the mana cost is 55 plus 8 per level, and castTime is counted in ticks, so
     * 18 ticks is 0.9 seconds.
     */
    public FeralDistortionSpell() {
        this.baseManaCost = 55;
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 4;
        this.spellPowerPerLevel = 1;
        this.castTime = 18;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The duration is shown in seconds by dividing ticks by 20, so level 3 gives 100 ticks and
        // the tooltip reads 5.0.
        return List.of(
                Component.translatable("ui.eldritch_expansion.feral_duration", Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0f, 1)),
                Component.translatable("ui.eldritch_expansion.feral_attack_speed", Utils.stringTruncation(EldritchSpellRuntimeManager.getFeralAttackSpeedBonus(spellLevel), 1))
        );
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
        return SpellAnimations.SELF_CAST_TWO_HANDS;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // The manager is started only on the server side, while the client only goes through the
        // base cast handling.
        if (level instanceof ServerLevel) {
            EldritchSpellRuntimeManager.beginFeralDistortion(entity, spellLevel, getDurationTicks(spellLevel));
        }
        // super runs on both sides after the effect has started, so the base class's own cast
        // handling is still applied.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Lasts two seconds plus one second per level. For example, level 1 gives 60 ticks and level 5
     * gives 140 ticks.
     */
    private int getDurationTicks(int spellLevel) {
        return (2 + spellLevel) * 20;
    }
}
