package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class EldritchSpellRuntimeManager {
	private static final Map<UUID, AbyssalMawLink> ACTIVE_MAWS = new HashMap<>();
	private static final Map<UUID, FeralDistortionLink> ACTIVE_FERAL_DISTORTIONS = new HashMap<>();
	private static final Map<UUID, MutableVisageSlamState> ACTIVE_MUTABLE_VISAGE_SLAMS = new HashMap<>();
	private static final Map<UUID, PreparedSkyfall> ACTIVE_PREPARED_SKYFALLS = new HashMap<>();
	private static final Map<UUID, SkyfallStrike> ACTIVE_SKYFALL_STRIKES = new HashMap<>();
	private static final Map<UUID, SkyfallCelestialChargeState> ACTIVE_SKYFALL_CELESTIAL_CHARGES = new HashMap<>();
	private static final Map<ResourceKey<Level>, SkyfallCelestialBurstState> ACTIVE_SKYFALL_CELESTIAL_BURSTS = new HashMap<>();
	private static final Map<UUID, ChronalAnchorState> ACTIVE_CHRONAL_ANCHORS = new HashMap<>();
	private static final Map<UUID, NullificationAuraState> ACTIVE_NULLIFICATION_AURAS = new HashMap<>();
	private static final Map<UUID, BiomassState> ACTIVE_BIOMASS_SYNTHESIS = new HashMap<>();
	private static final Map<UUID, FlightState> ACTIVE_ASTRAL_ASCENSIONS = new HashMap<>();
	private static final Map<UUID, TerminalVelocityState> ACTIVE_TERMINAL_VELOCITY = new HashMap<>();
	private static final Map<UUID, ArchitectsDecreeState> ACTIVE_ARCHITECTS_DECREE = new HashMap<>();
	private static final Map<UUID, PrimordialEchoState> ACTIVE_PRIMORDIAL_ECHOS = new HashMap<>();
	private static final Map<UUID, SpellSurgeState> ACTIVE_SPELL_SURGES = new HashMap<>();
	private static final Map<UUID, EventHorizonState> ACTIVE_EVENT_HORIZONS = new HashMap<>();
	private static final Map<UUID, VectorReflectionState> ACTIVE_VECTOR_REFLECTIONS = new HashMap<>();
	private static final Map<UUID, SummonedCloneState> ACTIVE_FRACTAL_CLONES = new HashMap<>();
	private static final Map<UUID, FractalLegionGroupState> ACTIVE_FRACTAL_GROUPS = new HashMap<>();
	private static final Map<UUID, WorldThreadState> ACTIVE_WORLD_THREADS = new HashMap<>();
	private static final Map<UUID, SingularityCoreState> ACTIVE_SINGULARITY_CORES = new HashMap<>();
	private static final Map<UUID, ManaSurgeState> ACTIVE_MANA_SURGES = new HashMap<>();
	private static final Map<UUID, IsotopeDecayState> ACTIVE_ISOTOPE_DECAYS = new HashMap<>();
	private static final Map<UUID, LootHijackState> ACTIVE_LOOT_HIJACKS = new HashMap<>();
	private static final Map<UUID, ParticleDeconstructionState> ACTIVE_PARTICLE_DECONSTRUCTIONS = new HashMap<>();
	private static final Map<UUID, UnbindingLink> ACTIVE_UNBINDINGS = new HashMap<>();
	private static final Map<UUID, HostileCallState> ACTIVE_HOSTILE_CALLS = new HashMap<>();
	private static final Map<UUID, TemporalStasisState> ACTIVE_TEMPORAL_STASIS = new HashMap<>();
	private static final Map<UUID, EldritchCondemnationState> ACTIVE_ELDRITCH_CONDEMNATIONS = new HashMap<>();
	private static final Map<UUID, UUID> CONDEMNED_MOB_LOOKUP = new HashMap<>();
	private static final Map<UUID, VeinSiphonState> ACTIVE_VEIN_SIPHONS = new HashMap<>();
	private static final Set<UUID> ACTIVE_MUTABLE_VISAGE_MINING = new HashSet<>();
	private static final Set<ResourceKey<Level>> ACTIVE_SKYFALL_VISUAL_DIMENSIONS = new HashSet<>();
	private static final ResourceLocation PRIMORDIAL_ECHO_SPELL_POWER_ID = EldritchExpansion.id("primordial_echo_spell_power");

	private record SpellSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
	}

	private record TemporalStasisState(UUID casterId, ResourceKey<Level> dimension,
		Map<UUID, StasisMobEntry> frozenMobs, long expiresAt) {
	}

	private static final class FeralDistortionLink {
		private final UUID entityId;
		private final ResourceKey<Level> dimension;
		private final long expiresAt;

		private FeralDistortionLink(UUID entityId, ResourceKey<Level> dimension, long expiresAt) {
			this.entityId = entityId;
			this.dimension = dimension;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Runs once after the server stops, so no spell effect outlives the world session. Lasting
	 * changes to live entities are undone before their tracking maps are cleared, since the maps
	 * hold the only record of which entity to restore.
	 */
	public static void onServerStopped(ServerStoppedEvent event) {
		// Every distortion is reversed before its map is cleared, because the cleared map is the
		// only place the affected entity is recorded. The entity may have unloaded, so
		// clearFeralDistortion can receive null.
		for (FeralDistortionLink link : ACTIVE_FERAL_DISTORTIONS.values()) {
			LivingEntity entity = resolveLivingEntity(event.getServer(), link.dimension, link.entityId);
			clearFeralDistortion(entity);
		}

		ACTIVE_MAWS.clear();
		ACTIVE_CHRONAL_ANCHORS.clear();
		ACTIVE_NULLIFICATION_AURAS.clear();
		ACTIVE_BIOMASS_SYNTHESIS.clear();
		ACTIVE_ASTRAL_ASCENSIONS.clear();
		ACTIVE_TERMINAL_VELOCITY.clear();
		// Spell power is reset to a zero multiplier instead of removing the modifier, so the
		// player keeps no surge bonus after a restart. Entities that cannot be resolved keep
		// whatever modifier they had.
		for (SpellSurgeState state : ACTIVE_SPELL_SURGES.values()) {
			LivingEntity livingEntity = resolveLivingEntity(event.getServer(), state.dimension(), state.playerId());
			if (livingEntity != null) {
				updatePermanentModifier(livingEntity, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
			}
		}

		ACTIVE_ARCHITECTS_DECREE.clear();
		ACTIVE_PRIMORDIAL_ECHOS.clear();
		// The surge map is cleared only after the loop above, because clearing it first would
		// leave no players to reset.
		ACTIVE_SPELL_SURGES.clear();
		ACTIVE_EVENT_HORIZONS.clear();
		ACTIVE_VECTOR_REFLECTIONS.clear();
		ACTIVE_FRACTAL_CLONES.clear();
		ACTIVE_FRACTAL_GROUPS.clear();
		ACTIVE_WORLD_THREADS.clear();
		ACTIVE_SINGULARITY_CORES.clear();
		ACTIVE_MANA_SURGES.clear();
		ACTIVE_ISOTOPE_DECAYS.clear();
		ACTIVE_LOOT_HIJACKS.clear();
		ACTIVE_PARTICLE_DECONSTRUCTIONS.clear();
		ACTIVE_FERAL_DISTORTIONS.clear();
		ACTIVE_MUTABLE_VISAGE_MINING.clear();
		ACTIVE_MUTABLE_VISAGE_SLAMS.clear();
		// Unfreeze any mobs still held in temporal stasis
		for (TemporalStasisState state : ACTIVE_TEMPORAL_STASIS.values()) {
			// The dimension may be gone at shutdown. Mobs in a missing level, or those no longer
			// loaded, are skipped and stay without AI.
			ServerLevel level = event.getServer().getLevel(state.dimension());
			if (level != null) {
				for (UUID mobId : state.frozenMobs().keySet()) {
					Entity e = level.getEntity(mobId);
					if (e instanceof Mob mob) mob.setNoAi(false);
				}
			}
		}
		// Cleared only after the unfreeze loop has read each frozen mob id.
		ACTIVE_TEMPORAL_STASIS.clear();
		ACTIVE_ELDRITCH_CONDEMNATIONS.clear();
		// The condemnation states and their reverse mob lookup are cleared together so neither
		// holds ids the other no longer knows.
		CONDEMNED_MOB_LOOKUP.clear();
		ACTIVE_VEIN_SIPHONS.clear();
		ACTIVE_PREPARED_SKYFALLS.clear();
		ACTIVE_SKYFALL_STRIKES.clear();
		ACTIVE_SKYFALL_CELESTIAL_CHARGES.clear();
		ACTIVE_SKYFALL_CELESTIAL_BURSTS.clear();
		ACTIVE_SKYFALL_VISUAL_DIMENSIONS.clear();
		ACTIVE_UNBINDINGS.clear();
		ACTIVE_HOSTILE_CALLS.clear();
	}

	/**
	 * Upper bound on summons for one hostile call. It is fixed at 20 and does not scale with spell
	 * level.
	 */
	public static int getHostileCallMaxSummons() {
		return 20;
	}

	/**
	 * Maps the held item to the mob it calls, along with the item and mob names used in messages.
	 * Checks run in order and the first match wins. Any other item, including an empty stack,
	 * gives null, so callers must treat null as "no valid offering".
	 */
	public static HostileCallProfile resolveHostileCallProfile(ItemStack heldStack) {
		if (heldStack.is(Items.ROTTEN_FLESH)) {
			return new HostileCallProfile(
				EntityType.ZOMBIE,
				Component.translatable(Items.ROTTEN_FLESH.getDescriptionId()),
				Component.translatable(EntityType.ZOMBIE.getDescriptionId())
			);
		}
		if (heldStack.is(Items.BONE)) {
			return new HostileCallProfile(
				EntityType.SKELETON,
				Component.translatable(Items.BONE.getDescriptionId()),
				Component.translatable(EntityType.SKELETON.getDescriptionId())
			);
		}
		if (heldStack.is(Items.STRING)) {
			return new HostileCallProfile(
				EntityType.SPIDER,
				Component.translatable(Items.STRING.getDescriptionId()),
				Component.translatable(EntityType.SPIDER.getDescriptionId())
			);
		}
		if (heldStack.is(Items.GUNPOWDER)) {
			return new HostileCallProfile(
				EntityType.CREEPER,
				Component.translatable(Items.GUNPOWDER.getDescriptionId()),
				Component.translatable(EntityType.CREEPER.getDescriptionId())
			);
		}
		if (heldStack.is(Items.SLIME_BALL)) {
			return new HostileCallProfile(
				EntityType.SLIME,
				Component.translatable(Items.SLIME_BALL.getDescriptionId()),
				Component.translatable(EntityType.SLIME.getDescriptionId())
			);
		}
		return null;
	}

	/**
	 * Only acts on the logical server. Client calls return without changing state.
	 */
	public static void beginHostileCall(LivingEntity caster, int spellLevel, int durationTicks, HostileCallProfile profile) {
		if (!(caster.level() instanceof ServerLevel serverLevel)) {
			return;
		}

		// Recasting replaces the profile and expiry but carries over the ids already summoned. The
		// summon count therefore builds up across recasts instead of resetting. The set is copied
		// so the new state does not share it with the old one.
		HostileCallState existing = ACTIVE_HOSTILE_CALLS.get(caster.getUUID());
		Set<UUID> summonedEntities = existing == null ? new HashSet<>() : new HashSet<>(existing.summonedEntities());
		ACTIVE_HOSTILE_CALLS.put(caster.getUUID(), new HostileCallState(
			caster.getUUID(),
			caster.level().dimension(),
			profile,
			summonedEntities,
			serverLevel.getGameTime() + durationTicks,
			serverLevel.getGameTime()
		));
		sendSpellParticles(serverLevel, ParticleTypes.PORTAL, caster.getX(), caster.getY() + 1.0, caster.getZ(), 24, 0.35, 0.60, 0.35, 0.08);
		serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(), (SoundEvent) SoundRegistry.ELDRITCH_PREPARE.get(), caster.getSoundSource(), 1.0F, 0.9F);
	}

	private static void updateChronalAnchors(MinecraftServer server) {
		Iterator<Map.Entry<UUID, ChronalAnchorState>> iterator = ACTIVE_CHRONAL_ANCHORS.entrySet().iterator();
		while (iterator.hasNext()) {
			ChronalAnchorState state = iterator.next().getValue();
			ServerLevel serverLevel = server.getLevel(state.dimension());
			Entity entity = serverLevel == null ? null : serverLevel.getEntity(state.playerId());

			// Only a loaded player keeps the anchor. A missing level, an offline player, a
			// non-player entity or expiry all drop the entry. Expiry uses a strict greater-than,
			// so the expiry tick itself still counts as active.
			if (!(entity instanceof ServerPlayer player) || serverLevel.getGameTime() > state.expiresAt()) {
				iterator.remove();
				continue;
			}

			// Particles are sent every 10 ticks, about twice a second, to limit packet volume.
			if (serverLevel.getGameTime() % 10L == 0L) {
				sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0,
					player.getZ(), 4, 0.25, 0.4, 0.25, 0.01);
			}
		}
	}

	private static void updateNullificationAuras(MinecraftServer server) {
		Iterator<Map.Entry<UUID, NullificationAuraState>> iterator = ACTIVE_NULLIFICATION_AURAS.entrySet().iterator();
		while (iterator.hasNext()) {
			NullificationAuraState state = iterator.next().getValue();
			LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
			// A caster who is dead, unloaded or not on a server level ends the aura at once, the
			// same as expiry.
			if (!(caster != null && caster.level() instanceof ServerLevel serverLevel)
				|| !caster.isAlive()
				|| serverLevel.getGameTime() > state.expiresAt()) {
				iterator.remove();
				continue;
			}

			sendSpellParticles(serverLevel, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.0, caster.getZ(),
				10, state.radius() * 0.2D, 1.0, state.radius() * 0.2D, 0.0);
			AABB area = caster.getBoundingBox().inflate(state.radius());
			// Only hostile mobs are frozen. The caster is excluded in case it is itself an Enemy.
			for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class, area, candidate -> candidate instanceof Enemy && candidate.isAlive() && candidate != caster)) {
				// The effects last 12 ticks and are renewed every tick while the mob stays in
				// range, so they fade shortly after it leaves. Amplifier 255 is the highest level
				// and effectively stops movement and attacks.
				mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 255, false, false, true));
				mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12, 255, false, false, true));
				mob.setDeltaMovement(Vec3.ZERO);
				// hurtMarked forces the zeroed velocity to be sent to clients.
				mob.hurtMarked = true;
				if (mob instanceof PathfinderMob pathfinderMob) {
					pathfinderMob.getNavigation().stop();
				}
			}

			// The box search is a cube, and the squared distance check trims it to a sphere of the
			// given radius. For example, radius 4 keeps projectiles within 16 squared blocks.
			for (Projectile projectile : serverLevel.getEntitiesOfClass(Projectile.class, area, nearbyProjectile -> nearbyProjectile.isAlive()
				&& nearbyProjectile.position().distanceToSqr(caster.position()) <= state.radius() * state.radius())) {
				// The projectile is turned into its item drop, if it has one, before it is
				// removed, so things like arrows are not lost.
				ItemStack drop = getProjectileDrop(projectile);
				if (!drop.isEmpty()) {
					serverLevel.addFreshEntity(new ItemEntity(serverLevel, projectile.getX(), projectile.getY(), projectile.getZ(), drop));
				}
				projectile.discard();
			}
		}
	}

	private static void updateBiomassSynthesis(MinecraftServer server) {
		Iterator<Map.Entry<UUID, BiomassState>> iterator = ACTIVE_BIOMASS_SYNTHESIS.entrySet().iterator();
		while (iterator.hasNext()) {
			BiomassState state = iterator.next().getValue();
			LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
			// If the player dies or goes offline, the entry is dropped without
			// clearBiomassProfile. Only normal expiry reverts the profile.
			if (!(entity instanceof ServerPlayer player) || !player.isAlive()) {
				iterator.remove();
				continue;
			}

			if (player.serverLevel().getGameTime() > state.expiresAt()) {
				clearBiomassProfile(player, state.profile());
				iterator.remove();
				continue;
			}

			if (state.profile() == BiomassProfile.WARDEN) {
				player.removeEffect(MobEffects.DARKNESS);
				player.removeEffect(MobEffects.BLINDNESS);
			} else if (state.profile() == BiomassProfile.BLAZE) {
				player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 12, 0, false, false, true));
				player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 12, 0, false, false, true));
				setFlightEnabled(player, true);
			}
		}
	}

	private static void updateAstralAscensions(MinecraftServer server) {
		Iterator<Map.Entry<UUID, FlightState>> iterator = ACTIVE_ASTRAL_ASCENSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			FlightState state = iterator.next().getValue();
			LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
			if (!(entity instanceof ServerPlayer player) || !player.isAlive()) {
				iterator.remove();
				continue;
			}

			long gameTime = player.serverLevel().getGameTime();
			if (gameTime > state.expiresAt()) {
				iterator.remove();
				// Flight is left on when blaze biomass also grants it, so ending one spell does
				// not remove flight the other still provides.
				if (!hasBlazeFlight(player)) {
					setFlightEnabled(player, false);
				}
				resetFlightTuning(player);
				player.displayClientMessage(Component.translatable("ui.eldritch_expansion.spectral_ladder_expired"), true);
				player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, player.getSoundSource(), 0.85F, 0.8F);
				continue;
			}

			// Flight is enabled again every tick, so anything that turned it off while the spell
			// is active is overridden. Fall distance is reset each tick so landing after flying
			// causes no damage.
			setFlightEnabled(player, true);
			player.resetFallDistance();
			applyAstralAscensionFlightTuning(player);

			long ticksRemaining = state.expiresAt() - gameTime;
			if (player.getAbilities().flying && gameTime >= state.nextAmbientSoundTick()) {
				// Pitch rises during the final 100 ticks, about 5 seconds, as an audible warning.
				float pitch = ticksRemaining <= 100L ? 1.35F : 1.10F;
				player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT, player.getSoundSource(), 0.28F, pitch);
				state.scheduleNextAmbientSound(gameTime + 12L);
			}

			if (player.getAbilities().flying) {
				sendSpellParticles(player.serverLevel(), ParticleTypes.CLOUD, player.getX(), player.getY() - 0.20, player.getZ(), 3, 0.18, 0.02, 0.18, 0.0);
				sendSpellParticles(player.serverLevel(), ParticleTypes.END_ROD, player.getX(), player.getY() - 0.35, player.getZ(), 1, 0.08, 0.01, 0.08, 0.0);
			}

			// Rounds up so a partial second counts as a whole one. For example, 181 ticks left
			// gives 10 seconds. lastWarnedSecond ensures each second is announced only once, even
			// though this runs every tick.
			int secondsRemaining = (int) Math.ceil(ticksRemaining / 20.0D);
			if (secondsRemaining <= 10 && secondsRemaining != state.lastWarnedSecond()) {
				player.displayClientMessage(Component.translatable("ui.eldritch_expansion.spectral_ladder_remaining", secondsRemaining), true);
				// Pitch climbs 0.06 per second as time runs out: 0.8 at 10 seconds, 1.34 at 1
				// second.
				player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.NOTE_BLOCK_HAT.value(), player.getSoundSource(), 0.5F, 0.8F + ((10 - secondsRemaining) * 0.06F));
				if (secondsRemaining <= 3) {
					player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, player.getSoundSource(), 0.35F, 1.30F);
				}
				state.setLastWarnedSecond(secondsRemaining);
			}
		}
	}

	private static void updateTerminalVelocity(MinecraftServer server) {
		Iterator<Map.Entry<UUID, TerminalVelocityState>> iterator = ACTIVE_TERMINAL_VELOCITY.entrySet().iterator();
		while (iterator.hasNext()) {
			TerminalVelocityState state = iterator.next().getValue();
			ServerLevel serverLevel = server.getLevel(state.dimension());
			Entity entity = serverLevel == null ? null : serverLevel.getEntity(state.entityId());
			if (entity == null || !entity.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
				iterator.remove();
				continue;
			}

			Vec3 motion = entity.getDeltaMovement();
			// Very slow movement, below about 0.055 blocks per tick, is left alone so a resting
			// entity is not nudged.
			if (motion.lengthSqr() > 0.003D) {
				// Each tick, velocity is multiplied by 1.35, and upward velocity gets an extra 15
				// percent. Falling is not boosted further. For example, a y speed of 0.2 becomes
				// 0.2 times 1.35 plus 0.03, which is 0.3. The boost compounds over ticks while the
				// entity keeps moving.
				entity.setDeltaMovement(motion.scale(1.35D).add(0.0D, Math.max(0.0D, motion.y) * 0.15D, 0.0D));
				entity.hurtMarked = true;
			}

			if (serverLevel.getGameTime() % 4L == 0L) {
				sendSpellParticles(serverLevel, ParticleTypes.GUST, entity.getX(), entity.getY() + 0.5D, entity.getZ(), 3, 0.10D, 0.20D, 0.10D, 0.0D);
			}
		}
	}

	private static void updatePrimordialEchos(MinecraftServer server) {
		Iterator<Map.Entry<UUID, PrimordialEchoState>> iterator = ACTIVE_PRIMORDIAL_ECHOS.entrySet().iterator();
		while (iterator.hasNext()) {
			PrimordialEchoState state = iterator.next().getValue();
			LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
			if (entity == null || !entity.isAlive()) {
				iterator.remove();
				continue;
			}

			ServerLevel serverLevel = entity.level() instanceof ServerLevel sl ? sl : null;
			// A missing server level is handled the same as expiry.
			if (serverLevel == null || serverLevel.getGameTime() > state.expiresAt()) {
				iterator.remove();
				continue;
			}

			// Particles are sent every 10 ticks only. The echo itself is ended by expiry alone.
			if (serverLevel.getGameTime() % 10L == 0L) {
				sendSpellParticles(serverLevel, ParticleTypes.END_ROD, entity.getX(), entity.getY() + 1.0, entity.getZ(), 4, 0.20D, 0.35D, 0.20D, 0.0D);
			}
		}
	}

}
