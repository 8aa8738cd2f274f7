/*
 * Defines a long-cast eldritch summon whose creature depends on the item in the caster's main
 * hand. checkPreCastConditions resolves a HostileCallProfile from that item through
 * EldritchSpellRuntimeManager, rejects the cast when none matches, and stores the profile in the
 * cast data. onCast reads the profile back on the server, passes it with the duration to the
 * manager's beginHostileCall, and sends particles. The tooltip uses the same lookup, so it names
 * the item and mob when the held item matches and shows a hint when it does not.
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
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.registries.SoundRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Spell power is set to zero in the constructor, so spell power has no effect on this spell. Its
 * scaling comes only from the duration formula.
 */
public class HostileCallSpell extends AbstractSpell {

    private static final int MAX_LEVEL = 5;
    private final ResourceLocation spellId = EldritchExpansion.id("hostile_call");
    /**
     * Sets a 50-second cooldown, legendary minimum rarity and the eldritch school as the base
     * config.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(50)
            .build();

    /**
     * Costs 80 mana plus 10 per level. The cast time of 35 ticks is 1.75 seconds.
     */
    public HostileCallSpell() {
        this.baseManaCost = 80;
        this.manaCostPerLevel = 10;
        this.baseSpellPower = 0;
        this.spellPowerPerLevel = 0;
        this.castTime = 35;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The tooltip can be built with no caster. In that case the lookup is skipped and the
        // generic lines with the hint are shown.
        EldritchSpellRuntimeManager.HostileCallProfile profile = caster == null
                ? null
                : EldritchSpellRuntimeManager.resolveHostileCallProfile(caster.getMainHandItem());
        if (profile == null) {
            return List.of(
                    Component.translatable("ui.eldritch_expansion.hostile_call_duration", Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0f, 1)),
                    Component.translatable("ui.eldritch_expansion.hostile_call_cap", EldritchSpellRuntimeManager.getHostileCallMaxSummons()),
                    Component.translatable("ui.eldritch_expansion.hostile_call_item_hint")
            );
        }
        // A matching item makes the hint line name both the trigger item and the mob, shown in
        // gray.
        return List.of(
                Component.translatable("ui.eldritch_expansion.hostile_call_duration", Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0f, 1)),
                Component.translatable("ui.eldritch_expansion.hostile_call_cap", EldritchSpellRuntimeManager.getHostileCallMaxSummons()),
                Component.translatable("ui.eldritch_expansion.hostile_call_item",
                        profile.triggerItemName().copy().withStyle(ChatFormatting.GRAY),
                        profile.mobName().copy().withStyle(ChatFormatting.GRAY))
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
        return Optional.of(SoundRegistry.RAISE_DEAD_FINISH.get());
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.CHARGE_RAISED_HAND;
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Only the main-hand item is checked. An item in the off hand is ignored.
        EldritchSpellRuntimeManager.HostileCallProfile profile = EldritchSpellRuntimeManager.resolveHostileCallProfile(entity.getMainHandItem());
        if (profile == null) {
            // Only server players get the red action-bar message. Other casters, and the client
            // side, fail without any message.
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(
                        Component.translatable("ui.eldritch_expansion.hostile_call_invalid_item").withStyle(ChatFormatting.RED),
                        true
                );
            }
            return false;
        }
        // The profile is fixed here, so onCast uses the one resolved at pre-cast even if the held
        // item changes during the cast.
        playerMagicData.setAdditionalCastData(new HostileCallCastData(profile));
        return true;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Both checks are needed. Without the stored cast data, for example when onCast is reached
        // without the pre-cast step, nothing is summoned, but super still runs.
        if (level instanceof ServerLevel serverLevel
                && playerMagicData.getAdditionalCastData() instanceof HostileCallCastData castData) {
            EldritchSpellRuntimeManager.beginHostileCall(entity, spellLevel, getDurationTicks(spellLevel), castData.profile());
            double x = entity.getX();
            double y = entity.getY() + 0.5;
            double z = entity.getZ();
            // Three particle bursts are layered at the caster, with the portal burst raised 0.3
            // above the other two.
            serverLevel.sendParticles(ParticleTypes.SOUL, x, y, z, 20, 0.5, 0.7, 0.5, 0.12);
            serverLevel.sendParticles(ParticleTypes.SMOKE, x, y, z, 15, 0.3, 0.5, 0.3, 0.08);
            serverLevel.sendParticles(ParticleTypes.PORTAL, x, y + 0.3, z, 10, 0.2, 0.4, 0.2, 0.06);
        }
        // super runs on both sides whether or not the summon began.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private int getDurationTicks(int spellLevel) {
        // Lasts 12 seconds plus 6 per level. For example, level 1 gives 360 ticks and level 5
        // gives 840 ticks.
        return (12 + spellLevel * 6) * 20;
    }

    /**
     * Carries the resolved profile from pre-cast to onCast. reset does nothing because the record
     * holds no changeable state.
     */
    private record HostileCallCastData(EldritchSpellRuntimeManager.HostileCallProfile profile) implements ICastData {
        @Override
        public void reset() {
        }
    }
}
