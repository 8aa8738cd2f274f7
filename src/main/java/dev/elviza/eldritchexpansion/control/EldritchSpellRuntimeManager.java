package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EldritchSpellRuntimeManager {
    private EldritchSpellRuntimeManager() {
    }

    /**
     * Active-state registries keyed by the owning entity's UUID, so each map holds at most one
     * state per entity per spell. They are plain static HashMaps, so they are not synchronized and
     * are meant to be touched from the server thread.
     */
    private static final Map<UUID, AbyssalMawLink> ACTIVE_MAWS = new HashMap<>();
    private static final Map<UUID, FeralDistortionLink> ACTIVE_FERAL_DISTORTIONS = new HashMap<>();
    private static final Map<UUID, MutableVisageSlamState> ACTIVE_MUTABLE_VISAGE_SLAMS = new HashMap<>();
    private static final Map<UUID, PreparedSkyfall> ACTIVE_PREPARED_SKYFALLS = new HashMap<>();
    private static final Map<UUID, SkyfallStrike> ACTIVE_SKYFALL_STRIKES = new HashMap<>();
    private static final Map<UUID, SkyfallCelestialChargeState> ACTIVE_SKYFALL_CELESTIAL_CHARGES = new HashMap<>();
    /**
     * Keyed by dimension rather than entity, unlike the other registries.
     */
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
    /**
     * Maps a UUID to another UUID, separate from the condemnation states themselves.
     */
    private static final Map<UUID, UUID> CONDEMNED_MOB_LOOKUP = new HashMap<>();
    private static final Map<UUID, VeinSiphonState> ACTIVE_VEIN_SIPHONS = new HashMap<>();
    private static final Map<UUID, Integer> PENDING_SPECTRAL_LADDER_LEVELS = new HashMap<>();
    private static final Set<UUID> ACTIVE_MUTABLE_VISAGE_MINING = new HashSet<>();
    private static final Set<ResourceKey<Level>> ACTIVE_SKYFALL_VISUAL_DIMENSIONS = new HashSet<>();

    private static final ResourceLocation FERAL_ATTACK_SPEED_ID = EldritchExpansion.id("feral_distortion_attack_speed");
    private static final ResourceLocation MUTABLE_VISAGE_ATTACK_DAMAGE_ID = EldritchExpansion.id("mutable_visage_attack_damage");
    private static final ResourceLocation MUTABLE_VISAGE_ARMOR_ID = EldritchExpansion.id("mutable_visage_armor");
    private static final ResourceLocation MUTABLE_VISAGE_ARMOR_TOUGHNESS_ID = EldritchExpansion.id("mutable_visage_armor_toughness");
    private static final ResourceLocation MUTABLE_VISAGE_BLOCK_BREAK_SPEED_ID = EldritchExpansion.id("mutable_visage_block_break_speed");
    private static final ResourceLocation MUTABLE_VISAGE_BLOCK_REACH_ID = EldritchExpansion.id("mutable_visage_block_reach");
    private static final ResourceLocation MUTABLE_VISAGE_ENTITY_REACH_ID = EldritchExpansion.id("mutable_visage_entity_reach");
    private static final ResourceLocation MUTABLE_VISAGE_JUMP_STRENGTH_ID = EldritchExpansion.id("mutable_visage_jump_strength");
    private static final ResourceLocation MUTABLE_VISAGE_MOVEMENT_SPEED_ID = EldritchExpansion.id("mutable_visage_movement_speed");
    private static final ResourceLocation MUTABLE_VISAGE_SCALE_ID = EldritchExpansion.id("mutable_visage_scale");
    private static final ResourceLocation MUTABLE_VISAGE_STEP_HEIGHT_ID = EldritchExpansion.id("mutable_visage_step_height");
    private static final ResourceLocation BIOMASS_ENDERMAN_REACH_ID = EldritchExpansion.id("biomass_enderman_reach");
    private static final ResourceLocation BIOMASS_WARDEN_HEALTH_ID = EldritchExpansion.id("biomass_warden_health");
    private static final ResourceLocation BIOMASS_BLAZE_ATTACK_ID = EldritchExpansion.id("biomass_blaze_attack");
    private static final ResourceLocation PRIMORDIAL_ECHO_SPELL_POWER_ID = EldritchExpansion.id("primordial_echo_spell_power");
    private static final int ARCHITECTS_DECREE_MAX_SIZE = 10;
    private static final int PARTICLE_DECONSTRUCTION_PULL_RANGE = 18;
    private static final int PARTICLE_DECONSTRUCTION_CONDENSE_INTERVAL = 4;
    private static final int SINGULARITY_CORE_RADIUS = 30;
    private static final int WORLD_THREAD_GROWTH_MULTIPLIER = 100;
    private static final long ASTRAL_ASCENSION_FLIGHT_SOUND_INTERVAL = 12L;
    private static final int ASTRAL_ASCENSION_WARNING_SECONDS = 10;
    /**
     * The standard vanilla player flying speed; Astral Ascension flies at half of it.
     */
    private static final float DEFAULT_PLAYER_FLYING_SPEED = 0.05F;
    private static final float ASTRAL_ASCENSION_FLYING_SPEED = 0.025F;
    private static final double ASTRAL_ASCENSION_VERTICAL_SPEED_LIMIT = 0.16D;
    private static final double ASTRAL_ASCENSION_HORIZONTAL_SPEED_LIMIT = 0.28D;
    private static final double ABYSSAL_PULSE_INTERVAL = 10.0D;
    private static final double ABYSSAL_ITEM_PULL_RANGE_MIN = 32.0D;
    private static final double ABYSSAL_ITEM_PULL_SPEED = 2.4D;
    private static final long FERAL_AMBIENT_SOUND_INTERVAL = 12L;
    private static final double MUTABLE_VISAGE_PASSIVE_FEAR_SCALE = 1.25D;
    private static final double MUTABLE_VISAGE_HOSTILE_FEAR_SCALE = 1.5D;
    private static final double MUTABLE_VISAGE_CREEPER_STRATEGY_SCALE = 1.5D;
    private static final long MUTABLE_VISAGE_THREAT_UPDATE_INTERVAL = 5L;
    private static final double MUTABLE_VISAGE_SKELETON_COORDINATION_RADIUS = 30.0D;
    private static final double MUTABLE_VISAGE_SKELETON_HOLD_DISTANCE = 20.0D;
    private static final double MUTABLE_VISAGE_SKELETON_LINE_SPACING = 2.75D;
    private static final double MUTABLE_VISAGE_SLAM_SCALE = 1.5D;
    private static final double MUTABLE_VISAGE_SLAM_MIN_FALL_DISTANCE = 5.0D;
    private static final double MUTABLE_VISAGE_SLAM_FAST_FALL_ACCELERATION = 0.22D;
    private static final double MUTABLE_VISAGE_SLAM_FAST_FALL_SPEED = -1.85D;
    private static final float MUTABLE_VISAGE_SLAM_FALL_DAMAGE_CAP = 3.0F;
    private static final double MIN_MUTABLE_VISAGE_SCALE = 0.5D;
    private static final double MUTABLE_VISAGE_STEP = 0.5D;
    private static final double MAX_MUTABLE_VISAGE_SCALE = 1.5D;
    private static final int SKYFALL_DIRECT_HIT_DAMAGE = 50;
    private static final long SKYFALL_BASE_DELAY_TICKS = 18L;
    private static final long SKYFALL_CELESTIAL_CHARGE_GRACE_TICKS = 2L;
    private static final long SKYFALL_STRIKE_STAGGER_TICKS = 8L;
    private static final double SKYFALL_TRAIL_DISTANCE = 34.0D;
    private static final long SKYFALL_MARK_RENDER_INTERVAL = 8L;
    private static final double SKYFALL_MARK_VERTICAL_OFFSET = 1.35D;
    private static final double UNBINDING_LAUNCH_GRACE_TICKS = 3.0D;
    private static final double UNBINDING_CREEPER_VERTICAL_BONUS = 0.5D;
    private static final float UNBINDING_IMPACT_DAMAGE_BASE = 6.0F;
    private static final float UNBINDING_IMPACT_DAMAGE_PER_LEVEL = 2.0F;
    private static final float UNBINDING_CREEPER_EXPLOSION_POWER_BASE = 3.0F;
    private static final float UNBINDING_CREEPER_EXPLOSION_POWER_PER_LEVEL = 0.2F;
    private static final int HOSTILE_CALL_MAX_SUMMONS = 20;
    private static final long HOSTILE_CALL_SPAWN_INTERVAL_TICKS = 30L;
    private static final float ELDRITCH_CONDEMNATION_CHAIN_DAMAGE = 12.0F;
    private static final float ELDRITCH_CONDEMNATION_DAMAGE_AMP = 1.4F;
    private static final float TEMPORAL_STASIS_PAYOFF_FRACTION = 0.30F;
    private static final double VEIN_SIPHON_RADIUS = 10.0D;
    private static final int VEIN_SIPHON_MIN_REMAINING_DURABILITY = 50;
    private static final long VEIN_SIPHON_SCAN_INTERVAL_TICKS = 5L;
    private static final long VEIN_SIPHON_MINE_DELAY_TICKS = 3L;
    private static final int VEIN_SIPHON_MAX_TARGETS_PER_SCAN = 28;
    private static final double VEIN_SIPHON_TRAVEL_SPEED = 0.70D;
    private static final double VEIN_SIPHON_DROP_PULL_RANGE = 16.0D;
    private static final double VEIN_SIPHON_DROP_PULL_SPEED = 0.38D;
    private static final double HOSTILE_CALL_SPAWN_RADIUS = 6.0D;
    /**
     * 20 ticks per second times 120 gives 2400 ticks, which is two minutes.
     */
    private static final int CHRONAL_ANCHOR_COOLDOWN_TICKS = 20 * 120;
    private static final String WORLD_THREAD_FORTUNE_TAG = "eldritch_world_thread_fortuned";
    private static final String LOOT_HIJACK_TAG = "eldritch_loot_hijacked";
    private static final String PARTICLE_DECONSTRUCTION_TAG = "eldritch_particle_condensed";
    // Explosion calculator that only produces visual/screen shake: no damage and no knockback.
    private static final ExplosionDamageCalculator MUTABLE_VISAGE_SCREEN_SHAKE_CALCULATOR = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            return 0.0F;
        }

        @Override
        public float getEntityDamageAmount(Explosion explosion, Entity entity) {
            return 0.0F;
        }
    };

    /**
     * Starts or replaces the caster's Abyssal Maw; a recast overwrites the existing link because
     * the map holds one entry per caster UUID. Only runs on the server, since client levels return
     * early and never register state.
     */
    public static void beginAbyssalMaw(LivingEntity caster, int spellLevel, int durationTicks, double range) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // nextPulseTick is set to the current game time, so the first pulse is due immediately
        // rather than one interval after casting. Example: cast at tick 1000 with durationTicks
        // 200 gives expiresAt 1200 and the first pulse at 1000.
        ACTIVE_MAWS.put(caster.getUUID(), new AbyssalMawLink(
                caster.getUUID(),
                caster.level().dimension(),
                spellLevel,
                range,
                serverLevel.getGameTime() + durationTicks,
                serverLevel.getGameTime()
        ));

        sendSpellParticles(serverLevel, ParticleTypes.PORTAL, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 32, 0.45D, 0.7D, 0.45D, 0.08D);
        sendSpellParticles(serverLevel, ParticleTypes.SMOKE, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 12, 0.35D, 0.6D, 0.35D, 0.02D);
        // Pitch is randomized between 0.8 and 0.95 so repeated casts don't sound identical.
        serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundRegistry.TOUCH_DIG_CAST.get(), caster.getSoundSource(), 1.0F, 0.8F + serverLevel.random.nextFloat() * 0.15F);
    }

    public static boolean isAbyssalMawActive(LivingEntity entity) {
        return ACTIVE_MAWS.containsKey(entity.getUUID());
    }

    public static boolean hasChronalAnchor(ServerPlayer player) {
        return ACTIVE_CHRONAL_ANCHORS.containsKey(player.getUUID());
    }

    /**
     * Captures a full snapshot of the player's vital state so it can later be restored. Calling
     * this again while an anchor exists replaces the earlier snapshot with the current state.
     */
    public static void beginChronalAnchor(ServerPlayer player, int durationTicks) {
        // Mana comes from the spellbook library's per-player magic data, not from vanilla player
        // fields.
        MagicData magicData = MagicData.getPlayerMagicData(player);
        // Snapshot copies so later changes to the live effects don't alter the anchored state.
        List<MobEffectInstance> effects = new ArrayList<>();
        for (MobEffectInstance effect : player.getActiveEffects()) {
            effects.add(new MobEffectInstance(effect));
        }

        // expiresAt is absolute game time: anchoring at tick 5000 for 600 ticks expires at 5600.
        // Position, rotation, health, hunger, air, fire and effects are all stored so a restore
        // can reproduce every one of them.
        ACTIVE_CHRONAL_ANCHORS.put(player.getUUID(), new ChronalAnchorState(
                player.getUUID(),
                player.serverLevel().dimension(),
                player.position(),
                player.getYRot(),
                player.getXRot(),
                player.getHealth(),
                magicData.getMana(),
                player.getFoodData().getFoodLevel(),
                player.getFoodData().getSaturationLevel(),
                player.getAirSupply(),
                player.getRemainingFireTicks(),
                effects,
                player.serverLevel().getGameTime() + durationTicks
        ));

        sendSpellParticles(player.serverLevel(), ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0D, player.getZ(), 36, 0.45D, 0.8D, 0.45D, 0.08D);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, player.getSoundSource(), 1.0F, 1.4F);
    }

    /**
     * Immutable snapshot of a player at the moment the anchor was set; effects holds copies made
     * when the anchor began.
     */
    private record ChronalAnchorState(
            UUID playerId,
            ResourceKey<Level> dimension,
            Vec3 position,
            float yRot,
            float xRot,
            float health,
            float mana,
            int foodLevel,
            float saturation,
            int airSupply,
            int fireTicks,
            List<MobEffectInstance> effects,
            long expiresAt
    ) {
    }

    private record NullificationAuraState(UUID casterId, ResourceKey<Level> dimension, double radius, long expiresAt) {
    }

    private record BiomassState(UUID playerId, ResourceKey<Level> dimension, BiomassProfile profile, long expiresAt) {
    }

    private record TerminalVelocityState(UUID entityId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record PrimordialEchoState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record SpellSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * Per-player tracking for the Mutable Visage slam, reused across jumps instead of recreated.
     * launchY and maxY together measure how far the player has risen, and active and fastFalling
     * mark the phases of a slam in progress.
     */
    private static final class MutableVisageSlamState {
        private boolean wasOnGround;
        private boolean active;
        private boolean fastFalling;
        private double launchY;
        private double maxY;

        /**
         * A new state starts idle, with launchY and maxY both at the current height, so the
         * measured rise is zero.
         */
        private MutableVisageSlamState(boolean wasOnGround, double currentY) {
            this.wasOnGround = wasOnGround;
            this.active = false;
            this.fastFalling = false;
            this.launchY = currentY;
            this.maxY = currentY;
        }

        /**
         * Returns to the same idle state as a new instance, with height tracking re-based at
         * currentY, so one slam's peak never carries into the next.
         */
        private void reset(boolean onGround, double currentY) {
            this.wasOnGround = onGround;
            this.active = false;
            this.fastFalling = false;
            this.launchY = currentY;
            this.maxY = currentY;
        }
    }

    /**
     * A Skyfall waiting to be released. markedTargets keeps insertion order, so marks are held in
     * the order they were added; maxMarks is stored as the limit on how many marks this cast may
     * hold.
     */
    private static final class PreparedSkyfall {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;
        private final boolean solar;
        private final double power;
        private final int spellLevel;
        private final double radius;
        private final int maxMarks;
        private final Vec3 celestialDirection;
        private final LinkedHashMap<UUID, Vec3> markedTargets = new LinkedHashMap<>();

        private PreparedSkyfall(UUID casterId, ResourceKey<Level> dimension, long expiresAt, boolean solar, double power, int spellLevel, double radius, int maxMarks, Vec3 celestialDirection) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.expiresAt = expiresAt;
            this.solar = solar;
            this.power = power;
            this.spellLevel = spellLevel;
            this.radius = radius;
            this.maxMarks = maxMarks;
            this.celestialDirection = celestialDirection;
        }
    }

    /**
     * Tracks a caster's celestial charge-up; completion records how far the charge has progressed.
     */
    private static final class SkyfallCelestialChargeState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final boolean solar;
        private final float completion;
        private final long expiresAt;

        private SkyfallCelestialChargeState(UUID casterId, ResourceKey<Level> dimension, boolean solar, float completion, long expiresAt) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.solar = solar;
            this.completion = completion;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Keyed by dimension, not by caster, so each dimension holds at most one burst state at a time
     * and a newer burst replaces the older one.
     */
    private static final class SkyfallCelestialBurstState {
        private final boolean solar;
        private final long expiresAt;

        private SkyfallCelestialBurstState(boolean solar, long expiresAt) {
            this.solar = solar;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * One in-flight Skyfall projectile. impactTarget is the only mutable field, so the landing
     * point can be updated after launch, while launchTick and impactTick fix the strike's timing.
     */
    private static final class SkyfallStrike {
        private final UUID casterId;
        private final UUID targetId;
        private final ResourceKey<Level> dimension;
        private final long launchTick;
        private final long impactTick;
        private final boolean solar;
        private final double power;
        private final int spellLevel;
        private final Vec3 celestialDirection;
        private Vec3 impactTarget;

        private SkyfallStrike(UUID casterId, UUID targetId, ResourceKey<Level> dimension, Vec3 impactTarget, long launchTick, long impactTick, boolean solar, double power, int spellLevel, Vec3 celestialDirection) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.dimension = dimension;
            this.impactTarget = impactTarget;
            this.launchTick = launchTick;
            this.impactTick = impactTick;
            this.solar = solar;
            this.power = power;
            this.spellLevel = spellLevel;
            this.celestialDirection = celestialDirection;
        }
    }

    /**
     * nextPulseTick is the only mutable field, so it can advance as pulses fire while everything
     * else is fixed for the life of the maw.
     */
    private static final class AbyssalMawLink {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final int spellLevel;
        private final double range;
        private final long expiresAt;
        private long nextPulseTick;

        private AbyssalMawLink(UUID casterId, ResourceKey<Level> dimension, int spellLevel, double range, long expiresAt, long nextPulseTick) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.spellLevel = spellLevel;
            this.range = range;
            this.expiresAt = expiresAt;
            this.nextPulseTick = nextPulseTick;
        }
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

}
