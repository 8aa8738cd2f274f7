/*
 * Defines a legendary eldritch spell with five levels that sets a timed chronal anchor for a
 * server player through EldritchSpellRuntimeManager.beginChronalAnchor. Whether an anchor is held
 * is tracked by the runtime manager, not by this class. Casting again while an anchor exists and
 * no cast is in progress calls triggerChronalAnchor instead of starting a new cast. The anchor's
 * lifetime comes from getDurationTicks, which also feeds the tooltip.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AnchorStepSpell extends AbstractSpell {
   private static final int MAX_LEVEL = 5;
   private final ResourceLocation spellId = EldritchExpansion.id("anchor_step");
   private final DefaultConfig defaultConfig;

   public AnchorStepSpell() {
      // Sets legendary minimum rarity, the eldritch school, the level cap and a 42-second
      // cooldown.
      this.defaultConfig = new DefaultConfig().setMinRarity(SpellRarity.LEGENDARY).setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE).setMaxLevel(MAX_LEVEL).setCooldownSeconds(42.0D).build();
      this.baseManaCost = 40;
      this.manaCostPerLevel = 8;
      this.baseSpellPower = 3;
      this.spellPowerPerLevel = 1;
      this.castTime = 18;
   }

   public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
      // The first line shows the anchor lifetime in seconds, ticks divided by 20. The second line
      // has no argument and only tells the player about the recast behaviour handled in
      // attemptInitiateCast.
      return List.of(Component.translatable("ui.eldritch_expansion.anchor_step_duration", Utils.stringTruncation(this.getDurationTicks(spellLevel) / 20.0F, 1)), Component.translatable("ui.eldritch_expansion.anchor_step_recast"));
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
      // Plays no finish sound.
      return Optional.empty();
   }

   public AnimationHolder getCastStartAnimation() {
      return SpellAnimations.SELF_CAST_ANIMATION;
   }

   public boolean attemptInitiateCast(ItemStack spellBook, int spellLevel, Level level, Player player, CastSource castSource, boolean triggerCooldown, String equipmentSlot) {
      // The recast check needs a ServerPlayer because the runtime manager's anchor methods take
      // one. When the check matches, the anchor is triggered with true and false is returned, so
      // super is skipped and no new cast begins. All other players and the client fall through to
      // the normal cast.
      if (!level.isClientSide && player instanceof ServerPlayer serverPlayer && EldritchSpellRuntimeManager.hasChronalAnchor(serverPlayer) && !MagicData.getPlayerMagicData(player).isCasting()) {
         EldritchSpellRuntimeManager.triggerChronalAnchor(serverPlayer, true);
         return false;
      }

      return super.attemptInitiateCast(spellBook, spellLevel, level, player, castSource, triggerCooldown, equipmentSlot);
   }

   public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
      // A ServerPlayer exists only on the server, so this check also keeps anchor creation off the
      // client; non-player casters get no anchor, but super.onCast still runs.
      if (entity instanceof ServerPlayer serverPlayer) {
         EldritchSpellRuntimeManager.beginChronalAnchor(serverPlayer, this.getDurationTicks(spellLevel));
      }

      super.onCast(level, spellLevel, entity, castSource, playerMagicData);
   }

   private int getDurationTicks(int spellLevel) {
      // Ticks at 20 per second: level 1 gives (10 + 2) * 20 = 240 ticks (12 s), level 5 gives 400
      // ticks (20 s).
      return (10 + spellLevel * 2) * 20;
   }
}
