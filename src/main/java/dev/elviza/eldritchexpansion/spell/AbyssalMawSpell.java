/*
 * Defines a legendary eldritch spell with five levels and a long cast. When the cast finishes on
 * the server, it hands the effect to EldritchSpellRuntimeManager.beginAbyssalMaw, with a duration
 * and range worked out from the spell level. The class keeps no runtime state of its own and asks
 * the manager whether a maw is already active, so casting again while one runs cancels it instead.
 * The tooltip uses the same duration and range helpers, so changing those formulas changes both
 * the effect and the displayed numbers.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AbyssalMawSpell extends AbstractSpell {
   /**
    * Caps the levels in the default config; the duration and range formulas are worked out for
    * levels 1 to 5.
    */
   private static final int MAX_LEVEL = 5;
   /**
    * Range at level 1; getRange adds to it from level 2 upward.
    */
   private static final int BASE_RANGE = 32;
   private final ResourceLocation spellId = EldritchExpansion.id("abyssal_maw");
   private final DefaultConfig defaultConfig;

   public AbyssalMawSpell() {
      // Sets legendary minimum rarity, the eldritch school, the level cap and a 34-second
      // cooldown.
      this.defaultConfig = new DefaultConfig().setMinRarity(SpellRarity.LEGENDARY).setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE).setMaxLevel(MAX_LEVEL).setCooldownSeconds(34.0D).build();
      this.baseManaCost = 85;
      this.manaCostPerLevel = 12;
      this.baseSpellPower = 6;
      this.spellPowerPerLevel = 2;
      this.castTime = 30;
   }

   public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
      // Divides the tick duration by 20 to show seconds to one decimal: level 3 gives 100 ticks,
      // shown as 5.0, next to a range of 36.
      return List.of(Component.translatable("ui.eldritch_expansion.maw_duration", Utils.stringTruncation(this.getDurationTicks(spellLevel) / 20.0F, 1)), Component.translatable("ui.eldritch_expansion.maw_range", this.getRange(spellLevel)));
   }

   public CastType getCastType() {
      return CastType.LONG;
   }

   public DefaultConfig getDefaultConfig() {
      return this.defaultConfig;
   }

   public ResourceLocation getSpellResource() {
      return this.spellId;
   }

   public Optional<SoundEvent> getCastStartSound() {
      return Optional.of(SoundRegistry.ELDRITCH_PREPARE.get());
   }

   public Optional<SoundEvent> getCastFinishSound() {
      return Optional.of(SoundRegistry.TOUCH_DIG_CAST.get());
   }

   public AnimationHolder getCastStartAnimation() {
      return SpellAnimations.CHARGE_RAISED_HAND;
   }

   /**
    * Recasting acts as a toggle: on the server, with a maw active and no cast in progress, the maw
    * is cancelled and false is returned. Returning false means super is never called, so no new
    * cast starts from that attempt; every other case, including the client side, goes through the
    * normal cast path.
    */
   public boolean attemptInitiateCast(ItemStack spellBook, int spellLevel, Level level, Player player, CastSource castSource, boolean triggerCooldown, String equipmentSlot) {
      if (!level.isClientSide && EldritchSpellRuntimeManager.isAbyssalMawActive(player) && !MagicData.getPlayerMagicData(player).isCasting()) {
         EldritchSpellRuntimeManager.cancelAbyssalMaw(player, true);
         return false;
      } else {
         return super.attemptInitiateCast(spellBook, spellLevel, level, player, castSource, triggerCooldown, equipmentSlot);
      }
   }

   public boolean canBeInterrupted(Player player) {
      return true;
   }

   public boolean stopSoundOnCancel() {
      return true;
   }

   public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
      // The runtime effect is started only on the server, but super.onCast runs on both sides
      // afterwards.
      if (level instanceof ServerLevel) {
         EldritchSpellRuntimeManager.beginAbyssalMaw(entity, spellLevel, this.getDurationTicks(spellLevel), this.getRange(spellLevel));
      }

      super.onCast(level, spellLevel, entity, castSource, playerMagicData);
   }

   private int getDurationTicks(int spellLevel) {
      // Duration in ticks at 20 per second: level 1 gives 60 ticks (3 s), level 5 gives 140 ticks
      // (7 s).
      return (2 + spellLevel) * 20;
   }

   private int getRange(int spellLevel) {
      // Starts at 32 blocks and grows by 2 per level past the first: level 1 gives 32, level 5
      // gives 40.
      return BASE_RANGE + (spellLevel - 1) * 2;
   }
}
