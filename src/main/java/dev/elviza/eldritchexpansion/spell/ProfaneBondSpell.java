/*
 * Defines a long-cast eldritch spell that binds a targeted non-player living entity as a thrall
 * through EldritchCompulsionManager, for a level-scaled time or, at max level while sneaking,
 * permanently. checkPreCastConditions runs the library target helper with canBind as its filter,
 * and the helper leaves the chosen target in MagicData as TargetEntityCastData. onCast reads that
 * target on the server, checks canBind again, dismounts the target and calls bindThrall. The
 * permanent flag is worked out anew at each stage from the caster's current sneak state, so it can
 * differ between the start and the end of the cast.
 */
package dev.elviza.eldritchexpansion.spell;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import dev.elviza.eldritchexpansion.control.EldritchCompulsionManager;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ProfaneBondSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;

    private final ResourceLocation spellId = EldritchExpansion.id("profane_bond");
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(35.0)
            .build();

    public ProfaneBondSpell() {
        this.baseManaCost = 70;
        this.manaCostPerLevel = 10;
        this.baseSpellPower = 5;
        this.spellPowerPerLevel = 2;
        // Cast time is in ticks, so 40 means two seconds of channelling before onCast runs.
        this.castTime = 40;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        List<MutableComponent> info = new ArrayList<>();
        // Ticks are divided by 20 and cut to one decimal: level 3 gives 760 ticks, shown as 38.0
        // seconds; the permanent cap on the next line comes from the manager and does not change
        // with spell level.
        info.add(Component.translatable("ui.eldritch_expansion.thrall_duration",
                Utils.stringTruncation(getDurationTicks(spellLevel) / 20.0F, 1)));
        info.add(Component.translatable("ui.eldritch_expansion.permanent_tame_cap",
                Utils.stringTruncation(EldritchCompulsionManager.getMaxPermanentTameHealth(), 1)));
        info.add(Component.translatable("ui.eldritch_expansion.profane_bond_permanent_toggle"));
        return info;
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
        return SpellAnimations.CHARGE_RAISED_HAND;
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        boolean permanent = shouldMakePermanentThrall(entity, spellLevel);
        // canBind is the helper's target filter, so a sneaking max-level caster is refused any
        // target that could only be a temporary thrall.
        boolean valid = Utils.preCastTargetHelper(level, entity, playerMagicData, this, 32, 0.35f,
                true, target -> canBind(entity, target, permanent));
        // The extra message needs every one of these: a server level, a Player caster and stored
        // TargetEntityCastData whose target resolves and fails canBind; a miss with no stored
        // target adds nothing here.
        if (!valid && level instanceof ServerLevel serverLevel
                && entity instanceof Player player
                && playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData targetData) {
            LivingEntity target = targetData.getTarget(serverLevel);
            if (target != null && !canBind(entity, target, permanent)) {
                player.displayClientMessage(Component.translatable("ui.eldritch_expansion.cast_error_invalid_thrall_target"), true);
            }
        }
        return valid;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Binding happens only on the server; the client returns before super.onCast.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // This is worked out again when the cast ends, so letting go of sneak before the end gives
        // a temporary thrall, and sneaking at the end needs canBecomePermanentThrall to pass
        // again.
        boolean permanent = shouldMakePermanentThrall(entity, spellLevel);
        if (playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData targetData) {
            LivingEntity target = targetData.getTarget(serverLevel);
            // canBind also catches a null result from getTarget and a target that stopped
            // qualifying during the two-second charge.
            if (canBind(entity, target, permanent)) {
                if (target.isPassenger()) {
                    target.stopRiding();
                }
                EldritchCompulsionManager.bindThrall(entity, target, spellLevel, getDurationTicks(spellLevel), permanent);
            }
        }

        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private boolean canBind(LivingEntity caster, LivingEntity target, boolean permanent) {
        // The checks are joined with &&, so the null check comes first and keeps the manager calls
        // away from a null target; players and the caster itself are always refused.
        return target != null
                && target != caster
                && !(target instanceof Player)
                && EldritchCompulsionManager.canBindTarget(target)
                && (!permanent || EldritchCompulsionManager.canBecomePermanentThrall(target));
    }

    // Permanent thralls need max level and sneaking while casting
    private boolean shouldMakePermanentThrall(LivingEntity caster, int spellLevel) {
        return spellLevel >= MAX_LEVEL && caster.isShiftKeyDown();
    }

    private int getDurationTicks(int spellLevel) {
        // 20 seconds plus 6 per level, times 20 ticks per second: level 1 gives 520 ticks and
        // level 5 gives 1000 ticks (50 seconds).
        return (int) ((20 + spellLevel * 6) * 20);
    }
}
