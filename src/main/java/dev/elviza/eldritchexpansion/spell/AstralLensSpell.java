/*
 * Defines a legendary eldritch spell with five levels that, on a server cast by a player, starts
 * EldritchSpellRuntimeManager.beginEldritchCondemnation over a level-scaled radius and duration.
 * The manager returns a count, which is shown to the caster on the action bar. END_ROD particles
 * and a chime then mark the cast. Unlike the other recast-toggling spells, this one has no custom
 * cast-initiation path, so every cast attempt goes through the base class.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AstralLensSpell extends AbstractSpell {
   private static final int MAX_LEVEL = 5;
   private final ResourceLocation spellId = EldritchExpansion.id("astral_lens");
   private final DefaultConfig defaultConfig;

   public AstralLensSpell() {
      // Sets legendary minimum rarity, the eldritch school, the level cap and a 20-second
      // cooldown.
      this.defaultConfig = new DefaultConfig().setMinRarity(SpellRarity.LEGENDARY).setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE).setMaxLevel(MAX_LEVEL).setCooldownSeconds(20.0D).build();
      this.baseManaCost = 55;
      this.manaCostPerLevel = 8;
      this.baseSpellPower = 3;
      this.spellPowerPerLevel = 1;
      this.castTime = 14;
   }

   public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
      // Radius and duration track the level through the helpers below. The amplification line has
      // no argument, and the chain value is a fixed 12.0 that does not change with level.
      return List.of(Component.translatable("ui.eldritch_expansion.astral_lens_radius", Utils.stringTruncation(this.getRadius(spellLevel), 1)), Component.translatable("ui.eldritch_expansion.astral_lens_duration", Utils.stringTruncation(this.getDurationTicks(spellLevel) / 20.0F, 1)), Component.translatable("ui.eldritch_expansion.astral_lens_amp"), Component.translatable("ui.eldritch_expansion.astral_lens_chain", Utils.stringTruncation(12.0D, 1)));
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
      return Optional.of(SoundEvents.AMETHYST_CLUSTER_BREAK);
   }

   public AnimationHolder getCastStartAnimation() {
      return SpellAnimations.CHARGE_RAISED_HAND;
   }

   public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
      // Needs both a ServerPlayer and a ServerLevel: the player for the runtime manager and the
      // message, the level for sending particles and sound.
      if (entity instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
         int count = EldritchSpellRuntimeManager.beginEldritchCondemnation(serverPlayer, this.getDurationTicks(spellLevel), this.getRadius(spellLevel));
         // Passing true shows the count on the action bar instead of in chat.
         serverPlayer.displayClientMessage(Component.translatable("ui.eldritch_expansion.astral_lens_count", count), true);
         Vec3 pos = serverPlayer.getEyePosition();
         // Sends 20 particles at eye height, spread 0.3 horizontally and 0.4 vertically, with
         // speed 0.08.
         serverLevel.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 20, 0.3D, 0.4D, 0.3D, 0.08D);
         // A null player argument plays the chime to everyone nearby, caster included, at a
         // lowered pitch of 0.7.
         serverLevel.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, serverPlayer.getSoundSource(), 1.0F, 0.7F);
      }

      super.onCast(level, spellLevel, entity, castSource, playerMagicData);
   }

   private double getRadius(int spellLevel) {
      // Level 1 gives 85 blocks and each level adds 25, up to 185 at level 5.
      return 60.0D + spellLevel * 25.0D;
   }

   private int getDurationTicks(int spellLevel) {
      // Ticks at 20 per second: level 1 gives (20 + 10) * 20 = 600 ticks (30 s), level 5 gives
      // 1400 ticks (70 s).
      return (20 + spellLevel * 10) * 20;
   }
}
