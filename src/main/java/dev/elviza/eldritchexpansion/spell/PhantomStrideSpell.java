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
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;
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
 * Targeted spell that starts a terminal velocity on a living entity in view through the runtime
 * manager: the target is launched upward and its speed compounds for a few ticks, so it falls hard.
 */
public class PhantomStrideSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("phantom_stride");
    /**
     * A 12 s cooldown against a launch of at most 7 ticks.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(12.0)
            .build();

    public PhantomStrideSpell() {
        this.baseManaCost = 30;
        this.manaCostPerLevel = 5;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        // 10 ticks, half a second of charging, during which the chosen target may change state.
        this.castTime = 10;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.eldritch_expansion.phantom_stride_duration",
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
        return Optional.of(SoundRegistry.ABYSSAL_TELEPORT.get());
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.SELF_CAST_ANIMATION;
    }

    /**
     * Picks a target as Gravehook does, within 28 blocks with 0.35 aim tolerance, and stores it as
     * cast data; with nothing in view the cast is refused.
     */
    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // The same canLaunch filter as at cast time, so the caster, its allies and dead entities
        // are never picked.
        return Utils.preCastTargetHelper(level, entity, playerMagicData, this, 28, 0.35f, true,
                target -> canLaunch(entity, target));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Only the server hands the target to the runtime manager; the base cast runs on both sides.
        if (level instanceof ServerLevel serverLevel && playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData targetData) {
            // canLaunch treats a null target as unusable, for example one no longer present in the
            // level.
            LivingEntity target = targetData.getTarget(serverLevel);
            // Rechecked at cast time, since the target may have died or become allied meanwhile.
            if (canLaunch(entity, target)) {
                EldritchSpellRuntimeManager.beginTerminalVelocity(target, getDurationTicks(spellLevel), getLaunchScale(spellLevel));
            }
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private boolean canLaunch(LivingEntity caster, LivingEntity target) {
        // Alliance is tested in both directions, so either side's alliance blocks the launch.
        return target != null && target != caster && target.isAlive() && !caster.isAlliedTo(target) && !target.isAlliedTo(caster);
    }

    private int getDurationTicks(int spellLevel) {
        // The speed compounds every tick, so the stride is short: 3 ticks at level 1, 7 at level 5.
        return 2 + spellLevel;
    }

    private double getLaunchScale(int spellLevel) {
        // Level 1 launches at 0.48 upward, level 5 at 0.8.
        return 0.5 + 0.1 * spellLevel;
    }
}
