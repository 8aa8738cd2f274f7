// Stand-in for Iron's Spells AbstractSpell: a spell's costs, cast time, cooldown, and the cast path a spellbook starts.
package io.redspace.ironsspellbooks.api.spells;

import java.util.List;
import java.util.Optional;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractSpell {
    protected int baseManaCost;
    protected int manaCostPerLevel;
    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    protected int castTime;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public abstract CastType getCastType();

    public String getSpellId() {
        return getSpellResource().toString();
    }

    /** The translation key of the spell's name, spell.namespace.path. */
    public String getComponentId() {
        return getSpellResource().toLanguageKey("spell");
    }

    public int getManaCost(int spellLevel) {
        return baseManaCost + manaCostPerLevel * (spellLevel - 1);
    }

    /** The configured cooldown in ticks. */
    public int getSpellCooldown() {
        return (int) (getDefaultConfig().cooldownInSeconds * 20);
    }

    /** LONG casts take their cast time; other kinds finish at once. */
    public int getEffectiveCastTime(int spellLevel, LivingEntity entity) {
        // The cast time is used as is and only LONG casts wait, while Iron's Spells scales the
        // time of any non-instant cast by the caster's cast time reduction.
        return getCastType() == CastType.LONG ? castTime : 0;
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of();
    }

    public Optional<SoundEvent> getCastStartSound() {
        return Optional.empty();
    }

    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.SELF_CAST_ANIMATION;
    }

    public boolean canBeInterrupted(Player player) {
        return getCastType() == CastType.LONG;
    }

    public boolean stopSoundOnCancel() {
        return false;
    }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return true;
    }

    /**
     * What a spellbook does on use: refuses while casting, without mana or on cooldown (a scroll
     * does not wait for one); posts SpellPreCastEvent; asks checkPreCastConditions; then starts
     * the cast. An instant spell is cast at once; a LONG one is carried on by each player tick
     * until its cast time is spent.
     */
    public boolean attemptInitiateCast(ItemStack stack, int spellLevel, Level level, Player player, CastSource castSource, boolean triggerCooldown, String castingEquipmentSlot) {
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        MagicData magicData = MagicData.getPlayerMagicData(serverPlayer);
        if (magicData.isCasting()) {
            return false;
        }
        if (castSource.consumesMana() && magicData.getMana() < getManaCost(spellLevel)) {
            serverPlayer.displayClientMessage(Component.translatable("ui.irons_spellbooks.cast_error_mana", Component.translatable(getComponentId())).withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (castSource.respectsCooldown() && magicData.getPlayerCooldowns().isOnCooldown(this)) {
            serverPlayer.displayClientMessage(Component.translatable("ui.irons_spellbooks.cast_error_cooldown", Component.translatable(getComponentId())).withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new SpellPreCastEvent(serverPlayer, getSpellId(), spellLevel, castSource)).isCanceled()) {
            return false;
        }
        if (!checkPreCastConditions(level, spellLevel, serverPlayer, magicData)) {
            return false;
        }
        int effectiveCastTime = getEffectiveCastTime(spellLevel, serverPlayer);
        magicData.initiateCast(this, spellLevel, effectiveCastTime, castSource, triggerCooldown);
        // Nothing is sent to the client here, while Iron's Spells also tells the caster's client
        // that the cast began and plays its start animation.
        onServerPreCast(level, spellLevel, serverPlayer, magicData);
        if (effectiveCastTime <= 0) {
            castSpell(level, spellLevel, serverPlayer, castSource, triggerCooldown);
        }
        return true;
    }

    /** The cast itself: onCast, then the mana is spent and the cooldown (through SpellCooldownAddedEvent.Pre) added. */
    public void castSpell(Level level, int spellLevel, ServerPlayer player, CastSource castSource, boolean triggerCooldown) {
        MagicData magicData = MagicData.getPlayerMagicData(player);
        onCast(level, spellLevel, player, castSource, magicData);
        if (castSource.consumesMana()) {
            magicData.setMana(magicData.getMana() - getManaCost(spellLevel));
        }
        if (triggerCooldown) {
            SpellCooldownAddedEvent.Pre event = NeoForge.EVENT_BUS.post(new SpellCooldownAddedEvent.Pre(this, player, getSpellCooldown()));
            magicData.getPlayerCooldowns().addCooldown(this, event.getEffectiveCooldown());
        }
        magicData.resetCastingState();
    }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        getCastStartSound().ifPresent(sound -> playSound(level, entity, sound));
    }

    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
    }

    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        getCastFinishSound().ifPresent(sound -> playSound(level, entity, sound));
    }

    private static void playSound(Level level, LivingEntity entity, SoundEvent sound) {
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound, SoundSource.PLAYERS, 2.0F, 1.0F);
    }
}
