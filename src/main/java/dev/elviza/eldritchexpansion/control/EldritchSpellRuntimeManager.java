/*
 * Runs the lasting, server-side part of the mod's eldritch spells. Each begin method stores one
 * state object in a static map, keyed by the caster or target UUID (or by dimension, for sky
 * bursts). onServerTick then calls one update method per map each tick, which finds the entity
 * again, applies the effect and drops the entry once it expires or its entity is gone. The
 * NeoForge event handlers read the same maps to change damage, drops, explosions, projectiles,
 * block breaking and cooldowns while a spell is active. onServerStopped undoes some attribute and
 * AI changes and then empties every map.
 */
package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import dev.elviza.eldritchexpansion.network.EldritchExpansionNetwork;
import dev.elviza.eldritchexpansion.network.OpenEldritchResearchScreenPayload;
import dev.elviza.eldritchexpansion.network.SkyfallCelestialStatePayload;
import dev.elviza.eldritchexpansion.spell.EldritchExpansionSpells;
import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.enchanting.EnchantmentLevelSetEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All members are static. The maps below hold the only record of running spells, so every begin,
 * update and event method shares them through the class itself.
 */
public final class EldritchSpellRuntimeManager {
    private EldritchSpellRuntimeManager() {
    }

    /**
     * Keyed by caster UUID. put replaces the entry, so a recast drops the old maw and starts a
     * fresh pulse schedule instead of stacking a second one.
     */
    private static final Map<UUID, AbyssalMawLink> ACTIVE_MAWS = new HashMap<>();
    private static final Map<UUID, FeralDistortionLink> ACTIVE_FERAL_DISTORTIONS = new HashMap<>();
    private static final Map<UUID, MutableVisageSlamState> ACTIVE_MUTABLE_VISAGE_SLAMS = new HashMap<>();
    private static final Map<UUID, PreparedSkyfall> ACTIVE_PREPARED_SKYFALLS = new HashMap<>();
    private static final Map<UUID, SkyfallStrike> ACTIVE_SKYFALL_STRIKES = new HashMap<>();
    /**
     * Each entry expires SKYFALL_CELESTIAL_CHARGE_GRACE_TICKS after it was last written, so it
     * only stays while the caster keeps refreshing it.
     */
    private static final Map<UUID, SkyfallCelestialChargeState> ACTIVE_SKYFALL_CELESTIAL_CHARGES = new HashMap<>();
    /**
     * Keyed by dimension rather than caster, so a later burst in the same dimension overwrites the
     * earlier one.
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
    /**
     * Keyed by member entity UUID: the template mob and every clone. Each entry points to its
     * group through groupId.
     */
    private static final Map<UUID, SummonedCloneState> ACTIVE_FRACTAL_CLONES = new HashMap<>();
    /**
     * Keyed by the random group id made in beginFractalLegion, not by the caster, so one caster
     * can own several groups at once.
     */
    private static final Map<UUID, FractalLegionGroupState> ACTIVE_FRACTAL_GROUPS = new HashMap<>();
    private static final Map<UUID, WorldThreadState> ACTIVE_WORLD_THREADS = new HashMap<>();
    private static final Map<UUID, SingularityCoreState> ACTIVE_SINGULARITY_CORES = new HashMap<>();
    private static final Map<UUID, ManaSurgeState> ACTIVE_MANA_SURGES = new HashMap<>();
    private static final Map<UUID, IsotopeDecayState> ACTIVE_ISOTOPE_DECAYS = new HashMap<>();
    private static final Map<UUID, LootHijackState> ACTIVE_LOOT_HIJACKS = new HashMap<>();
    private static final Map<UUID, ParticleDeconstructionState> ACTIVE_PARTICLE_DECONSTRUCTIONS = new HashMap<>();
    /**
     * Keyed by target UUID. A target hit by two casters keeps only the link written last.
     */
    private static final Map<UUID, UnbindingLink> ACTIVE_UNBINDINGS = new HashMap<>();
    private static final Map<UUID, HostileCallState> ACTIVE_HOSTILE_CALLS = new HashMap<>();
    private static final Map<UUID, TemporalStasisState> ACTIVE_TEMPORAL_STASIS = new HashMap<>();
    private static final Map<UUID, EldritchCondemnationState> ACTIVE_ELDRITCH_CONDEMNATIONS = new HashMap<>();
    /**
     * Reverse lookup from a condemned mob to its caster. onLivingIncomingDamage and onLivingDeath
     * use it to find the condemnation without scanning every state.
     */
    private static final Map<UUID, UUID> CONDEMNED_MOB_LOOKUP = new HashMap<>();
    private static final Map<UUID, VeinSiphonState> ACTIVE_VEIN_SIPHONS = new HashMap<>();
    /**
     * Carries the spell level from onSpellPreCast to onSpellCooldownAdded for the same entity. The
     * cooldown handler removes the entry once read.
     */
    private static final Map<UUID, Integer> PENDING_SPECTRAL_LADDER_LEVELS = new HashMap<>();
    /**
     * Players whose expanded mining is running right now. onBlockBreak uses it as a re-entry
     * guard.
     */
    private static final Set<UUID> ACTIVE_MUTABLE_VISAGE_MINING = new HashSet<>();
    /**
     * Dimensions that were sent celestial visuals on the previous tick, so dimensions that drop
     * out can be reset once.
     */
    private static final Set<ResourceKey<Level>> ACTIVE_SKYFALL_VISUAL_DIMENSIONS = new HashSet<>();

    /**
     * A fixed id per source means addOrUpdate/addOrReplace overwrite the same modifier, so
     * reapplying it every tick never stacks bonuses.
     */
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
    /**
     * Used on two different attributes, block and entity reach. Each AttributeInstance keeps its
     * own modifiers, so sharing the id causes no clash.
     */
    private static final ResourceLocation BIOMASS_ENDERMAN_REACH_ID = EldritchExpansion.id("biomass_enderman_reach");
    private static final ResourceLocation BIOMASS_WARDEN_HEALTH_ID = EldritchExpansion.id("biomass_warden_health");
    private static final ResourceLocation BIOMASS_BLAZE_ATTACK_ID = EldritchExpansion.id("biomass_blaze_attack");
    private static final ResourceLocation PRIMORDIAL_ECHO_SPELL_POWER_ID = EldritchExpansion.id("primordial_echo_spell_power");
    /**
     * Largest allowed edge per axis, counted inclusively. Corners 0 and 9 give 10 and pass;
     * corners 0 and 10 give 11 and are refused.
     */
    private static final int ARCHITECTS_DECREE_MAX_SIZE = 10;
    private static final int PARTICLE_DECONSTRUCTION_PULL_RANGE = 18;
    private static final int PARTICLE_DECONSTRUCTION_CONDENSE_INTERVAL = 4;
    /**
     * Half-size of the box searched by updateSingularityCores, which also acts as the spherical
     * cutoff for the pull.
     */
    private static final int SINGULARITY_CORE_RADIUS = 30;
    private static final int WORLD_THREAD_GROWTH_MULTIPLIER = 100;
    /**
     * Ticks between the ambient beacon sounds while a player flies under Astral Ascension. 12
     * ticks is 0.6 seconds.
     */
    private static final long ASTRAL_ASCENSION_FLIGHT_SOUND_INTERVAL = 12L;
    /**
     * The countdown warnings begin once ten or fewer whole seconds remain.
     */
    private static final int ASTRAL_ASCENSION_WARNING_SECONDS = 10;
    /**
     * Flying speed restored by resetFlightTuning. Astral Ascension halves it to
     * ASTRAL_ASCENSION_FLYING_SPEED while active.
     */
    private static final float DEFAULT_PLAYER_FLYING_SPEED = 0.05F;
    private static final float ASTRAL_ASCENSION_FLYING_SPEED = 0.025F;
    private static final double ASTRAL_ASCENSION_VERTICAL_SPEED_LIMIT = 0.16D;
    private static final double ASTRAL_ASCENSION_HORIZONTAL_SPEED_LIMIT = 0.28D;
    /**
     * A maw breaks a 3×3 patch every 10 ticks (twice a second), while its item pull runs every
     * tick.
     */
    private static final long ABYSSAL_PULSE_INTERVAL = 10L;
    /**
     * The pull range is never smaller than 32 blocks, even for a short-ranged maw.
     */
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
    /**
     * Lowest (most negative) vertical speed a slam fast-fall may reach. Each tick the speed drops
     * by the acceleration below until it hits this cap.
     */
    private static final double MUTABLE_VISAGE_SLAM_FAST_FALL_SPEED = -1.85D;
    /**
     * Fall distance is clamped to this while slamming, so an aborted slam lands with at most 3
     * blocks of fall.
     */
    private static final float MUTABLE_VISAGE_SLAM_FALL_DAMAGE_CAP = 3.0F;
    /**
     * Lower and upper scale bounds, with a step of half a block. Only 0.5, 1.0 and 1.5 are
     * reachable through adjustMutableVisage.
     */
    private static final double MIN_MUTABLE_VISAGE_SCALE = 0.5D;
    private static final double MUTABLE_VISAGE_STEP = 0.5D;
    private static final double MAX_MUTABLE_VISAGE_SCALE = 1.5D;
    /**
     * Flat damage dealt to the marked target itself, whatever its distance from the impact point.
     */
    private static final int SKYFALL_DIRECT_HIT_DAMAGE = 50;
    /**
     * Timing of queued strikes: strike i launches i × 8 ticks after release and lands 18 ticks
     * after its launch. Three marks land at 18, 26 and 34 ticks.
     */
    private static final long SKYFALL_BASE_DELAY_TICKS = 18L;
    private static final long SKYFALL_CELESTIAL_CHARGE_GRACE_TICKS = 2L;
    private static final long SKYFALL_STRIKE_STAGGER_TICKS = 8L;
    private static final double SKYFALL_TRAIL_DISTANCE = 34.0D;
    private static final long SKYFALL_MARK_RENDER_INTERVAL = 8L;
    private static final double SKYFALL_MARK_VERTICAL_OFFSET = 1.35D;
    /**
     * Ticks after launch during which landing checks are skipped, so a target still touching the
     * ground at launch is not counted as already landed.
     */
    private static final long UNBINDING_LAUNCH_GRACE_TICKS = 3L;
    private static final double UNBINDING_CREEPER_VERTICAL_BONUS = 0.5D;
    private static final float UNBINDING_IMPACT_DAMAGE_BASE = 6.0F;
    private static final float UNBINDING_IMPACT_DAMAGE_PER_LEVEL = 2.0F;
    private static final float UNBINDING_CREEPER_EXPLOSION_POWER_BASE = 3.0F;
    private static final float UNBINDING_CREEPER_EXPLOSION_POWER_PER_LEVEL = 0.2F;
    /**
     * Cap on summons alive at once for one caster, with one spawn every 30 ticks while below it.
     */
    private static final int HOSTILE_CALL_MAX_SUMMONS = 20;
    private static final long HOSTILE_CALL_SPAWN_INTERVAL_TICKS = 30L;
    private static final float ELDRITCH_CONDEMNATION_CHAIN_DAMAGE = 12.0F;
    private static final float ELDRITCH_CONDEMNATION_DAMAGE_AMP = 1.4F;
    /**
     * On release, each frozen mob takes 30% of the max health recorded when it was frozen. A
     * 20-health zombie takes 6.
     */
    private static final float TEMPORAL_STASIS_PAYOFF_FRACTION = 0.30F;
    private static final double VEIN_SIPHON_RADIUS = 10.0D;
    /**
     * A pickaxe must keep strictly more than 50 durability left to be siphoned or to go on mining.
     */
    private static final int VEIN_SIPHON_MIN_REMAINING_DURABILITY = 50;
    private static final long VEIN_SIPHON_SCAN_INTERVAL_TICKS = 5L;
    private static final long VEIN_SIPHON_MINE_DELAY_TICKS = 3L;
    /**
     * At most 28 ore positions are queued per scan. The rest wait for the next rescan.
     */
    private static final int VEIN_SIPHON_MAX_TARGETS_PER_SCAN = 28;
    /**
     * Blocks the floating pickaxe moves per action. It advances every tick while travelling.
     */
    private static final double VEIN_SIPHON_TRAVEL_SPEED = 0.70D;
    private static final double VEIN_SIPHON_DROP_PULL_RANGE = 16.0D;
    private static final double VEIN_SIPHON_DROP_PULL_SPEED = 0.38D;
    private static final double HOSTILE_CALL_SPAWN_RADIUS = 6.0D;
    /**
     * 20 × 120 = 2400 ticks, two minutes.
     */
    private static final int CHRONAL_ANCHOR_COOLDOWN_TICKS = 20 * 120;
    private static final String WORLD_THREAD_FORTUNE_TAG = "eldritch_world_thread_fortuned";
    private static final String LOOT_HIJACK_TAG = "eldritch_loot_hijacked";
    /**
     * Tag added to every item entity the deconstruction pull touches.
     */
    private static final String PARTICLE_DECONSTRUCTION_TAG = "eldritch_particle_condensed";
    // Explosion calculator that only produces visual/screen shake: no damage and no knockback.
    private static final ExplosionDamageCalculator MUTABLE_VISAGE_SCREEN_SHAKE_CALCULATOR = new ExplosionDamageCalculator() {
        // The three overrides together leave only the visual and sound of the explosion. Entities
        // take no damage and no knockback.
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
     * Does nothing off a ServerLevel. nextPulseTick starts at the current game time, so the first
     * tick update after casting fires a pulse at once.
     */
    public static void beginAbyssalMaw(LivingEntity caster, int spellLevel, int durationTicks, double range) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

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
        serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundRegistry.TOUCH_DIG_CAST.get(), caster.getSoundSource(), 1.0F, 0.8F + serverLevel.random.nextFloat() * 0.15F);
    }

    /**
     * Only checks that an entry exists. An expired maw stays reported until the next
     * updateAbyssalMaws pass removes it.
     */
    public static boolean isAbyssalMawActive(LivingEntity entity) {
        return ACTIVE_MAWS.containsKey(entity.getUUID());
    }

    public static boolean hasChronalAnchor(ServerPlayer player) {
        return ACTIVE_CHRONAL_ANCHORS.containsKey(player.getUUID());
    }

    /**
     * The snapshot holds position, rotation, health, mana, hunger, air, fire and effects. A recast
     * overwrites the earlier snapshot rather than keeping the older one.
     */
    public static void beginChronalAnchor(ServerPlayer player, int durationTicks) {
        MagicData magicData = MagicData.getPlayerMagicData(player);
        // Snapshot copies so later changes to the live effects don't alter the anchored state.
        List<MobEffectInstance> effects = new ArrayList<>();
        for (MobEffectInstance effect : player.getActiveEffects()) {
            effects.add(new MobEffectInstance(effect));
        }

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
     * The full snapshot that triggerChronalAnchor writes back. expiresAt is the last game tick at
     * which the anchor may still trigger.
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

    /**
     * The radius is measured from the caster's live position on each check, not from where the
     * aura was cast.
     */
    private record NullificationAuraState(UUID casterId, ResourceKey<Level> dimension, double radius, long expiresAt) {
    }

    /**
     * The stored profile is what clearBiomassProfile must undo on expiry, so it has to match the
     * modifiers that applyBiomassProfile added.
     */
    private record BiomassState(UUID playerId, ResourceKey<Level> dimension, BiomassProfile profile, long expiresAt) {
    }

    private record TerminalVelocityState(UUID entityId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record PrimordialEchoState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record SpellSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * Tracks one airborne phase of a large player. active turns on when the player leaves the
     * ground, maxY records the highest point and fastFalling notes that sneaking forced a dive. On
     * landing, maxY minus the landing Y is the fall height.
     */
    private static final class MutableVisageSlamState {
        private boolean wasOnGround;
        private boolean active;
        private boolean fastFalling;
        private double launchY;
        private double maxY;

        private MutableVisageSlamState(boolean wasOnGround, double currentY) {
            this.wasOnGround = wasOnGround;
            this.active = false;
            this.fastFalling = false;
            this.launchY = currentY;
            this.maxY = currentY;
        }

        /**
         * Ends the current phase and puts both heights at currentY, so the next jump measures from
         * where the player now stands.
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
     * State of the marking phase before any strike falls. markedTargets is a LinkedHashMap so its
     * insertion order is the order of marking, which queuePreparedSkyfall turns into the launch
     * stagger.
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
        /**
         * Stored normalized. It points from the impact toward the sky source and places both the
         * launch point and the trail tail.
         */
        private final Vec3 celestialDirection;
        /**
         * Maps each marked target to its last known position, used when the target can no longer
         * be found.
         */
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
     * One caster's charge display. expiresAt is a couple of ticks ahead, so the entry vanishes
     * soon after updateSkyfallCelestialCharge stops being called.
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
     * A dimension-wide burst flash. The remaining ticks until expiresAt are sent as burstTicks.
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
     * One queued meteor. impactTarget is the only mutable field and follows the target each tick
     * while it can be found, so the strike lands where the target last was.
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
     * A running maw. nextPulseTick is moved forward by ABYSSAL_PULSE_INTERVAL after each pulse.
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

    /**
     * Chosen by the caller of beginBiomassSynthesis. ENDERMAN adds reach and a dodge chance,
     * WARDEN adds health and strips darkness, BLAZE adds attack, flight and fire immunity.
     */
    public enum BiomassProfile {
        ENDERMAN,
        WARDEN,
        BLAZE
    }

    /**
     * offset is relative to the minimum corner of the captured box, so pasting adds it to the
     * chosen paste position.
     */
    private record StructureVoxel(BlockPos offset, BlockState state) {
    }

    /**
     * center is the cast position, used only when the caster cannot be found in the level.
     * collapsedTargets maps each target to the tick of its last collapse, which enforces a 14-tick
     * cooldown per target.
     */
    private record EventHorizonState(
            UUID casterId,
            ResourceKey<Level> dimension,
            Vec3 center,
            double radius,
            int spellLevel,
            long expiresAt,
            Map<UUID, Long> collapsedTargets) {
    }

    /**
     * cloneEntity is false for the original template mob and true for spawned copies. Only copies
     * are ever discarded, so the template survives the spell.
     */
    private record SummonedCloneState(
            UUID groupId,
            UUID entityId,
            boolean cloneEntity,
            ResourceKey<Level> dimension,
            long expiresAt) {
    }

    /**
     * A shared health pool for a template and its clones. Every hit on any member is taken from
     * sharedHealth, and all members are then set to that value.
     */
    private static final class FractalLegionGroupState {
        private final UUID groupId;
        private final ResourceKey<Level> dimension;
        private final List<UUID> memberIds;
        private float sharedHealth;
        private final float maxHealth;
        private final long expiresAt;

        private FractalLegionGroupState(
                UUID groupId,
                ResourceKey<Level> dimension,
                List<UUID> memberIds,
                float sharedHealth,
                float maxHealth,
                long expiresAt
        ) {
            this.groupId = groupId;
            this.dimension = dimension;
            this.memberIds = memberIds;
            this.sharedHealth = sharedHealth;
            this.maxHealth = maxHealth;
            this.expiresAt = expiresAt;
        }

        private UUID groupId() {
            return this.groupId;
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private List<UUID> memberIds() {
            return this.memberIds;
        }

        private long expiresAt() {
            return this.expiresAt;
        }
    }

    /**
     * lastPulse is the tick of the last decay pulse. The update skips the state until 10 ticks
     * have passed since it.
     */
    private static final class IsotopeDecayState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final BlockPos origin;
        private final int radius;
        private final long expiresAt;
        private long lastPulse;

        private IsotopeDecayState(
                UUID casterId,
                ResourceKey<Level> dimension,
                BlockPos origin,
                int radius,
                long expiresAt,
                long lastPulse
        ) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.origin = origin;
            this.radius = radius;
            this.expiresAt = expiresAt;
            this.lastPulse = lastPulse;
        }

        private UUID casterId() {
            return this.casterId;
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private BlockPos origin() {
            return this.origin;
        }

        private int radius() {
            return this.radius;
        }

        private long expiresAt() {
            return this.expiresAt;
        }

        private long lastPulse() {
            return this.lastPulse;
        }
    }

    /**
     * frozenMobs maps each frozen mob to its locked position and recorded max health. Entries
     * leave it only when the mob dies or is released.
     */
    private record TemporalStasisState(
            UUID casterId,
            ResourceKey<Level> dimension,
            java.util.Map<UUID, StasisMobEntry> frozenMobs,
            long expiresAt) {
    }

    /**
     * maxHealth is captured at freeze time, so the delayed payoff ignores later max-health
     * changes.
     */
    private record StasisMobEntry(Vec3 lockedPos, float maxHealth) {
    }

    /**
     * The anchor is removed before anything else, so it is spent even when its dimension is
     * missing and false is returned. Otherwise the player is moved back and the stored vitals,
     * mana and effects are written back. Returns true once restored.
     */
    public static boolean triggerChronalAnchor(ServerPlayer player, boolean playEffects) {
        ChronalAnchorState state = ACTIVE_CHRONAL_ANCHORS.remove(player.getUUID());
        if (state == null) {
            return false;
        }

        ServerLevel targetLevel = player.server.getLevel(state.dimension());
        if (targetLevel == null) {
            return false;
        }

        // Teleporting first lets the restored values apply in the anchor's dimension, which may
        // differ from the current one.
        player.teleportTo(
                targetLevel,
                state.position().x,
                state.position().y,
                state.position().z,
                state.yRot(),
                state.xRot());
        // Clamped because max health may have dropped since the snapshot, for example after a
        // health modifier was removed.
        player.setHealth(Math.min(player.getMaxHealth(), state.health()));
        MagicData.getPlayerMagicData(player).setMana(state.mana());
        player.getFoodData().setFoodLevel(state.foodLevel());
        player.getFoodData().setSaturation(state.saturation());
        player.setAirSupply(state.airSupply());
        player.setRemainingFireTicks(state.fireTicks());
        // Effects gained after anchoring are wiped before the snapshot copies are added back.
        // Fresh copies leave the stored instances untouched.
        player.removeAllEffects();
        for (MobEffectInstance effect : state.effects()) {
            player.addEffect(new MobEffectInstance(effect));
        }
        // Fall distance gathered before the rewind would otherwise carry over to the restored
        // position.
        player.resetFallDistance();

        if (playEffects) {
            sendSpellParticles(targetLevel, ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.35, 0.6, 0.35, 0.12);
            targetLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT, player.getSoundSource(), 1.0f, 0.7f);
        }

        return true;
    }

    /**
     * Installs the aura. The per-tick freezing of mobs and deletion of projectiles happen in
     * updateNullificationAuras, and cancelling damage and explosions happens in the event
     * handlers.
     */
    public static void beginAbsoluteNullification(LivingEntity caster, int durationTicks, double radius) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_NULLIFICATION_AURAS.put(caster.getUUID(),
                new NullificationAuraState(caster.getUUID(), caster.level().dimension(), radius, serverLevel.getGameTime() + durationTicks));
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.0, caster.getZ(), 64, radius * 0.2, 1.4, radius * 0.2, 0.02);
        serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.END_PORTAL_SPAWN, caster.getSoundSource(), 1.0f, 0.6f);
    }

    /**
     * The state is stored before the profile is applied, so the tick update can revert it on
     * expiry. A BLAZE profile also turns flight on for non-creative players.
     */
    public static void beginBiomassSynthesis(ServerPlayer player, BiomassProfile profile, int durationTicks) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_BIOMASS_SYNTHESIS.put(player.getUUID(),
                new BiomassState(player.getUUID(), player.level().dimension(), profile, serverLevel.getGameTime() + durationTicks));
        applyBiomassProfile(player, profile);
        if (profile == BiomassProfile.BLAZE) {
            setFlightEnabled(player, true);
        }
        sendSpellParticles(serverLevel, ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.45, 0.9, 0.45, 0.18);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, player.getSoundSource(), 1.0f, 1.1f);
    }

    /**
     * nextAmbientSoundTick starts at now so the first flight sound plays at once. lastWarnedSecond
     * starts at Integer.MIN_VALUE so it can never equal the first warning second.
     */
    public static void beginAstralAscension(ServerPlayer player, int durationTicks) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_ASTRAL_ASCENSIONS.put(player.getUUID(),
                new FlightState(player.getUUID(), player.level().dimension(), serverLevel.getGameTime() + durationTicks, serverLevel.getGameTime(), Integer.MIN_VALUE));
        setFlightEnabled(player, true);
        sendSpellParticles(serverLevel, ParticleTypes.CLOUD, player.getX(), player.getY() + 1.0, player.getZ(), 36, 0.45, 0.6, 0.45, 0.04);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT, player.getSoundSource(), 0.7f, 1.4f);
    }

    /**
     * The launch adds 0.8 upward and then scales the whole vector. A target at rest with
     * launchScale 1.5 moves at (0, 1.2, 0). hurtMarked makes the server resend the velocity to
     * clients.
     */
    public static void beginTerminalVelocity(Entity target, int durationTicks, double launchScale) {
        if (!(target.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_TERMINAL_VELOCITY.put(target.getUUID(),
                new TerminalVelocityState(target.getUUID(), target.level().dimension(), serverLevel.getGameTime() + durationTicks));
        Vec3 launch = target.getDeltaMovement().add(0.0, 0.8, 0.0).scale(launchScale);
        target.setDeltaMovement(launch);
        target.hurtMarked = true;
        sendSpellParticles(serverLevel, ParticleTypes.GUST, target.getX(), target.getY() + 0.5, target.getZ(), 24, 0.25, 0.5, 0.25, 0.1);
    }

    /**
     * Three calls form a small state machine. The first stores a corner, the second captures the
     * box between both corners, the third pastes it with its minimum corner at targetPos and
     * clears the state. A dimension change between calls discards the selection.
     */
    public static void progressArchitectsDecree(ServerPlayer player, BlockPos targetPos, int captureRadius) {
        ArchitectsDecreeState existing = ACTIVE_ARCHITECTS_DECREE.get(player.getUUID());
        if (existing == null) {
            ACTIVE_ARCHITECTS_DECREE.put(player.getUUID(), ArchitectsDecreeState.selecting(player.serverLevel().dimension(), targetPos));
            player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_first_corner"), true);
            sendSpellParticles(player.serverLevel(), ParticleTypes.END_ROD, targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5, 18, 0.2, 0.2, 0.2, 0.02);
            return;
        }

        if (existing.dimension() != player.serverLevel().dimension()) {
            ACTIVE_ARCHITECTS_DECREE.remove(player.getUUID());
            player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_fail_dimension"), true);
            return;
        }

        // hasCapture is true only when voxels were stored. A box made entirely of block-entity
        // blocks stores nothing, so the next call is handled as a new second corner.
        if (!existing.hasCapture()) {
            BlockPos min = minCorner(existing.firstCorner(), targetPos);
            BlockPos max = maxCorner(existing.firstCorner(), targetPos);
            // Sizes are inclusive of both corners. Corners at x 3 and x 7 give sizeX 5.
            int sizeX = max.getX() - min.getX() + 1;
            int sizeY = max.getY() - min.getY() + 1;
            int sizeZ = max.getZ() - min.getZ() + 1;
            if (sizeX > ARCHITECTS_DECREE_MAX_SIZE || sizeY > ARCHITECTS_DECREE_MAX_SIZE || sizeZ > ARCHITECTS_DECREE_MAX_SIZE) {
                ACTIVE_ARCHITECTS_DECREE.remove(player.getUUID());
                player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_too_large", ARCHITECTS_DECREE_MAX_SIZE), true);
                return;
            }

            // Air has no block entity and is captured too, so pasting also writes air and clears
            // whatever was inside the target volume. Chests, furnaces and other block-entity
            // blocks are left out.
            List<StructureVoxel> voxels = new ArrayList<>();
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int y = min.getY(); y <= max.getY(); y++) {
                    for (int z = min.getZ(); z <= max.getZ(); z++) {
                        BlockPos currentPos = new BlockPos(x, y, z);
                        BlockState state = player.serverLevel().getBlockState(currentPos);
                        if (!state.hasBlockEntity()) {
                            voxels.add(new StructureVoxel(currentPos.subtract(min), state));
                        }
                    }
                }
            }

            ACTIVE_ARCHITECTS_DECREE.put(player.getUUID(),
                    ArchitectsDecreeState.captured(player.serverLevel().dimension(), existing.firstCorner(), targetPos, min, voxels));
            player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_captured"), true);
            sendSpellParticles(player.serverLevel(), ParticleTypes.END_ROD, min.getX() + sizeX * 0.5, min.getY() + sizeY * 0.5, min.getZ() + sizeZ * 0.5, 48, sizeX * 0.25, sizeY * 0.25, sizeZ * 0.25, 0.02);
            return;
        }

        // Each stored state is written at targetPos plus its offset. Positions whose current block
        // has negative destroy speed (unbreakable) keep their block.
        for (StructureVoxel voxel : existing.voxels()) {
            BlockPos pastePos = targetPos.offset(voxel.offset());
            if (!canArchitectReplace(player.serverLevel(), pastePos)) {
                continue;
            }
            player.serverLevel().setBlockAndUpdate(pastePos, voxel.state());
        }

        ACTIVE_ARCHITECTS_DECREE.remove(player.getUUID());
        player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_pasted"), true);
        sendSpellParticles(player.serverLevel(), ParticleTypes.ENCHANT, targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5, 48, 1.8, 1.8, 1.8, 0.12);
        player.serverLevel().playSound(null, targetPos, SoundEvents.ANVIL_PLACE, player.getSoundSource(), 0.7f, 1.15f);
    }

    public static void beginEchoOfThePrimordial(LivingEntity caster, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_PRIMORDIAL_ECHOS.put(caster.getUUID(),
                new PrimordialEchoState(caster.getUUID(), caster.level().dimension(), serverLevel.getGameTime() + durationTicks));
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.0, caster.getZ(), 28, 0.4, 0.8, 0.4, 0.01);
    }

    /**
     * The stored center is only a fallback. While the caster is in the level, the horizon follows
     * the caster's live position.
     */
    public static void beginEventHorizon(LivingEntity caster, int spellLevel, int durationTicks, double radius) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_EVENT_HORIZONS.put(caster.getUUID(),
                new EventHorizonState(caster.getUUID(), caster.level().dimension(), caster.position(), radius, spellLevel,
                        serverLevel.getGameTime() + durationTicks, new HashMap<>()));
        sendSpellParticles(serverLevel, ParticleTypes.PORTAL, caster.getX(), caster.getY() + 1.0, caster.getZ(), 48, radius * 0.25, 0.8, radius * 0.25, 0.02);
    }

    /**
     * The template joins the group as a non-clone member. count copies of its type spawn on a
     * 1.8-block circle around it, each handed to EldritchCompulsionManager.bindThrall for the
     * caster. The pool starts at the template's current health with its max health as the cap.
     */
    public static void beginFractalLegion(LivingEntity caster, Mob template, int durationTicks, int count) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        UUID groupId = UUID.randomUUID();
        List<UUID> memberIds = new ArrayList<>();
        memberIds.add(template.getUUID());
        ACTIVE_FRACTAL_CLONES.put(template.getUUID(),
                new SummonedCloneState(groupId, template.getUUID(), false, template.level().dimension(), serverLevel.getGameTime() + durationTicks));

        for (int index = 0; index < count; index++) {
            // create can fail to produce a Mob, in which case that slot is skipped and the group
            // simply has fewer members.
            Entity cloneEntity = template.getType().create(serverLevel);
            if (!(cloneEntity instanceof Mob clone)) {
                continue;
            }

            // Evenly spaces the clones. With count 4 the angles are 0, π/2, π and 3π/2, giving
            // four points 1.8 blocks away on the compass axes.
            double angle = (Math.PI * 2.0 * index) / Math.max(1, count);
            Vec3 spawnPos = template.position().add(Math.cos(angle) * 1.8, 0.0, Math.sin(angle) * 1.8);
            clone.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, template.getYRot(), template.getXRot());
            // A clone starts at the template's current health but never above its own max health.
            clone.setHealth(Math.min(clone.getMaxHealth(), template.getHealth()));
            clone.addEffect(new MobEffectInstance(MobEffects.GLOWING, durationTicks, 0, false, false, true));
            // Required persistence keeps clones from despawning before the group expires.
            clone.setPersistenceRequired();
            serverLevel.addFreshEntity(clone);
            EldritchCompulsionManager.bindThrall(caster, clone, 1, durationTicks);
            ACTIVE_FRACTAL_CLONES.put(clone.getUUID(),
                    new SummonedCloneState(groupId, clone.getUUID(), true, clone.level().dimension(), serverLevel.getGameTime() + durationTicks));
            memberIds.add(clone.getUUID());
        }

        ACTIVE_FRACTAL_GROUPS.put(groupId,
                new FractalLegionGroupState(groupId, template.level().dimension(), memberIds, template.getHealth(), template.getMaxHealth(), serverLevel.getGameTime() + durationTicks));
        sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, template.getX(), template.getY() + 0.8, template.getZ(), 36, 0.45, 0.55, 0.45, 0.08);
    }

    /**
     * lastPulse starts at now, so the first decay pulse comes 10 ticks after casting.
     */
    public static void beginIsotopeDecay(LivingEntity caster, BlockPos origin, int durationTicks, int radius) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_ISOTOPE_DECAYS.put(caster.getUUID(),
                new IsotopeDecayState(caster.getUUID(), caster.level().dimension(), origin, radius, serverLevel.getGameTime() + durationTicks, serverLevel.getGameTime()));
        sendSpellParticles(serverLevel, ParticleTypes.DRAGON_BREATH, origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5, 32, radius * 0.35, 0.7, radius * 0.35, 0.03);
    }

    public static void beginTemporalStasis(ServerPlayer player, int durationTicks, double radius) {
        ServerLevel level = player.serverLevel();
        long expiresAt = level.getGameTime() + durationTicks;
        // A recast replaces the caster's earlier stasis, so its mobs are woken first; nothing else
        // would track them.
        TemporalStasisState previous = ACTIVE_TEMPORAL_STASIS.get(player.getUUID());
        if (previous != null) {
            wakeTemporalStasisMobs(player.server, previous);
        }
        // Only Enemy mobs are frozen. Each is recorded before its AI is switched off, so
        // updateTemporalStasis can always find and release it.
        java.util.Map<UUID, StasisMobEntry> frozenMobs = new java.util.HashMap<>();
        java.util.List<LivingEntity> targets = level.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                t -> t != player && t instanceof Enemy && t instanceof Mob && t.isAlive());
        for (LivingEntity mob : targets) {
            if (mob instanceof Mob mobb) {
                frozenMobs.put(mob.getUUID(), new StasisMobEntry(mob.position(), mob.getMaxHealth()));
                // With AI off the mob neither moves nor acts. The tick update keeps it at the
                // locked position anyway in case outside forces push it.
                mobb.setNoAi(true);
                mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.GLOWING, durationTicks + 40, 0, false, false, false));
            }
        }
        ACTIVE_TEMPORAL_STASIS.put(player.getUUID(),
                new TemporalStasisState(player.getUUID(), player.level().dimension(), frozenMobs, expiresAt));
    }

    /**
     * An existing siphon is ended first, which hands its borrowed pickaxe back before the main
     * hand is checked. The main-hand pickaxe is then copied into the state and the hand is
     * emptied, so the state holds the only copy until it is returned.
     */
    public static void beginVeinSiphon(ServerPlayer player, int durationTicks) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        VeinSiphonState existingState = ACTIVE_VEIN_SIPHONS.get(player.getUUID());
        if (existingState != null) {
            clearVeinSiphonState(serverLevel.getServer(), existingState);
            ACTIVE_VEIN_SIPHONS.remove(player.getUUID());
        }

        // Checked after the old state is cleared, so a pickaxe just returned to the main hand can
        // be taken again by the new cast.
        ItemStack heldPickaxe = player.getMainHandItem();
        if (!canUseVeinSiphonPickaxe(heldPickaxe)) {
            player.displayClientMessage(
                    Component.translatable("ui.eldritch_expansion.vein_siphon_low_durability", VEIN_SIPHON_MIN_REMAINING_DURABILITY),
                    true);
            return;
        }

        long gameTime = serverLevel.getGameTime();
        // The floating pickaxe starts half a block in front of the player's eyes and travels from
        // there.
        Vec3 startPos = player.getEyePosition().add(player.getLookAngle().scale(0.5));
        ItemStack siphonedPickaxe = heldPickaxe.copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        ACTIVE_VEIN_SIPHONS.put(player.getUUID(),
                new VeinSiphonState(
                        player.getUUID(),
                        player.level().dimension(),
                        gameTime + durationTicks,
                        gameTime,
                        startPos,
                        siphonedPickaxe));
        sendSpellParticles(serverLevel, ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.35, 0.65, 0.35, 0.12);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, player.getSoundSource(), 0.85f, 1.15f);
    }

    /**
     * Returns how many enemies were found in range. Their glow lasts 80 ticks past the spell's
     * end.
     */
    public static int beginEldritchCondemnation(ServerPlayer player, int durationTicks, double radius) {
        ServerLevel level = player.serverLevel();
        long expiresAt = level.getGameTime() + durationTicks;
        Set<UUID> condemnedMobs = new HashSet<>();
        int count = applyCondemnation(level, player, player.getUUID(), radius, durationTicks + 80, condemnedMobs);
        ACTIVE_ELDRITCH_CONDEMNATIONS.put(player.getUUID(),
                new EldritchCondemnationState(player.getUUID(), player.level().dimension(), condemnedMobs, expiresAt));
        return count;
    }

    /**
     * Returns MAX_MUTABLE_VISAGE_SCALE (1.5) for every spell level.
     */
    public static double getMutableVisageMaxScale(int spellLevel) {
        return MAX_MUTABLE_VISAGE_SCALE;
    }

    /**
     * Finds living Enemy entities in the caster's box grown by radius. add returns true only the
     * first time an id is seen, so the reverse lookup is written once per mob. The return counts
     * every entity found, including ones already condemned.
     */
    private static int applyCondemnation(ServerLevel level, LivingEntity caster, UUID casterId, double radius, int glowTicks, Set<UUID> condemnedMobs) {
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius), target -> target != caster && target.isAlive() && target instanceof Enemy);
        for (LivingEntity entity : entities) {
            UUID id = entity.getUUID();
            if (condemnedMobs.add(id)) {
                CONDEMNED_MOB_LOOKUP.put(id, casterId);
            }
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, glowTicks, 0, false, false, false));
        }
        return entities.size();
    }

    public static void beginLootTableHijack(ServerPlayer player, int durationTicks) {
        ACTIVE_LOOT_HIJACKS.put(player.getUUID(), new LootHijackState(player.getUUID(), player.level().dimension(), player.serverLevel().getGameTime() + durationTicks));
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, player.getSoundSource(), 1.0F, 0.65F);
    }

    public static void beginParticleDeconstruction(ServerPlayer player, int durationTicks) {
        ACTIVE_PARTICLE_DECONSTRUCTIONS.put(player.getUUID(), new ParticleDeconstructionState(player.getUUID(), player.level().dimension(), player.serverLevel().getGameTime() + durationTicks));
        sendSpellParticles(player.serverLevel(), ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0D, player.getZ(), 24, 0.35D, 0.75D, 0.35D, 0.12D);
    }

    /**
     * The pull radius is always SINGULARITY_CORE_RADIUS (30), whatever the caller intends.
     */
    public static void beginSingularityCore(LivingEntity caster, Vec3 center, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ACTIVE_SINGULARITY_CORES.put(caster.getUUID(), new SingularityCoreState(caster.getUUID(), caster.level().dimension(), center, serverLevel.getGameTime() + durationTicks, SINGULARITY_CORE_RADIUS));
        sendSpellParticles(serverLevel, ParticleTypes.PORTAL, center.x, center.y, center.z, 40, 0.25D, 0.25D, 0.25D, 0.05D);
    }

    public static void beginVectorReflection(LivingEntity caster, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ACTIVE_VECTOR_REFLECTIONS.put(caster.getUUID(), new VectorReflectionState(caster.getUUID(), caster.level().dimension(), serverLevel.getGameTime() + durationTicks));
        sendSpellParticles(serverLevel, ParticleTypes.CRIT, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 20, 0.4D, 0.7D, 0.4D, 0.1D);
    }

    /**
     * Affects the whole 16×16 column of the chunk holding pos. The mode is drawn uniformly from
     * GROWTH, GRAVITY and FORTUNE, and only player casters are told which one.
     */
    public static void beginWorldThreadSeverance(LivingEntity caster, BlockPos pos, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ChunkPos chunkPos = new ChunkPos(pos);
        WorldThreadMode mode = WorldThreadMode.values()[serverLevel.random.nextInt(WorldThreadMode.values().length)];
        ACTIVE_WORLD_THREADS.put(caster.getUUID(), new WorldThreadState(caster.getUUID(), caster.level().dimension(), chunkPos.x, chunkPos.z, mode, serverLevel.getGameTime() + durationTicks,
                new HashSet<>()));
        if (caster instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.translatable(mode.messageKey()), true);
        }
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 48, 1.8D, 0.8D, 1.8D, 0.02D);
    }

    /**
     * True for base overworld stone (the vanilla tag) and the listed nether and end stones.
     */
    public static boolean canTransmuteStone(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.END_STONE)
                || state.is(Blocks.BLACKSTONE)
                || state.is(Blocks.BASALT);
    }

    /**
     * Flood-fills outward from origin through the six neighbours, replacing each block of the
     * origin's kind with replacementState. It stops after 512 blocks or beyond a Manhattan
     * distance of radius × 3. Air and block-entity origins are refused.
     */
    public static void performLithicTransmutation(Level level, BlockPos origin, BlockState replacementState, int radius) {
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.isLoaded(origin)) {
            return;
        }
        BlockState targetState = serverLevel.getBlockState(origin);
        if (targetState.isAir() || targetState.hasBlockEntity()) {
            return;
        }

        // Flood-fill through connected blocks of the same kind as the origin block
        Set<BlockPos> visited = new HashSet<>();
        // frontier is a growing list read with a moving index, which behaves as a FIFO queue, so
        // the fill spreads breadth-first in rings around the origin.
        List<BlockPos> frontier = new ArrayList<>();
        frontier.add(origin);
        int index = 0;
        int transformed = 0;
        while (index < frontier.size() && transformed < 512) {
            BlockPos currentPos = frontier.get(index++);
            // visited.add returns false for repeats, so a position reached from several neighbours
            // is handled once. With radius 4, blocks more than 12 Manhattan steps away are
            // skipped.
            if (!visited.add(currentPos) || currentPos.distManhattan(origin) > radius * 3) {
                continue;
            }
            // Blocks are compared through their item forms, so all states of one block match. For
            // example, differently oriented logs of the same wood count as the same kind.
            if (!ItemStack.isSameItemSameComponents(new ItemStack(targetState.getBlock()), new ItemStack(serverLevel.getBlockState(currentPos).getBlock()))) {
                continue;
            }

            BlockState currentState = serverLevel.getBlockState(currentPos);
            if (currentState.hasBlockEntity()) {
                continue;
            }
            // The origin itself passes the match and is replaced on the first pass.
            serverLevel.setBlockAndUpdate(currentPos, replacementState);
            transformed++;
            for (Direction direction : Direction.values()) {
                BlockPos nextPos = currentPos.relative(direction);
                if (!visited.contains(nextPos)) {
                    frontier.add(nextPos);
                }
            }
        }

        sendSpellParticles(serverLevel, ParticleTypes.ENCHANT, origin.getX() + 0.5D, origin.getY() + 0.5D, origin.getZ() + 0.5D, 56, radius * 0.35D, radius * 0.35D, radius * 0.35D, 0.15D);
        serverLevel.playSound(null, origin, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0F, 0.7F);
    }

    /**
     * Returns whether a maw was running. The exit effects play only when asked for and on a
     * server.
     */
    public static boolean cancelAbyssalMaw(LivingEntity caster, boolean playEffects) {
        AbyssalMawLink removed = ACTIVE_MAWS.remove(caster.getUUID());
        if (removed == null) {
            return false;
        }
        if (playEffects && caster.level() instanceof ServerLevel serverLevel) {
            sendSpellParticles(serverLevel, ParticleTypes.SMOKE, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 20, 0.45D, 0.7D, 0.45D, 0.02D);
            sendSpellParticles(serverLevel, ParticleTypes.PORTAL, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 16, 0.4D, 0.6D, 0.4D, 0.06D);
            serverLevel.playSound(
                    null,
                    caster.getX(),
                    caster.getY(),
                    caster.getZ(),
                    SoundRegistry.VOID_TENTACLES_LEAVE.get(),
                    caster.getSoundSource(),
                    0.8F,
                    1.05F + serverLevel.random.nextFloat() * 0.1F
            );
        }
        return true;
    }

    public static void beginFeralDistortion(LivingEntity caster, int spellLevel, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Strength amplifier min(2, level/3): levels 1–2 give I, 3–5 give II, 6 and up give III.
        // Speed uses min(2, (level−1)/2): levels 1–2 give I, 3–4 give II, 5 and up give III.
        caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, durationTicks, Math.min(2, spellLevel / 3), false, false, true));
        caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, durationTicks, Math.min(2, (spellLevel - 1) / 2), false, false, true));

        AttributeInstance attackSpeed = caster.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            // A transient modifier, so it is not saved with the entity. clearFeralDistortion
            // removes it on expiry and on server stop.
            attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(FERAL_ATTACK_SPEED_ID, getFeralAttackSpeedBonus(spellLevel), AttributeModifier.Operation.ADD_VALUE));
        }

        ACTIVE_FERAL_DISTORTIONS.put(caster.getUUID(), new FeralDistortionLink(caster.getUUID(), caster.level().dimension(), serverLevel.getGameTime() + durationTicks));

        sendSpellParticles(serverLevel, ParticleTypes.PORTAL, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 36, 0.45D, 0.9D, 0.45D, 0.08D);
        sendSpellParticles(serverLevel, ParticleTypes.SOUL_FIRE_FLAME, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 28, 0.45D, 0.85D, 0.45D, 0.02D);
        sendSpellParticles(serverLevel, ParticleTypes.SOUL, caster.getX(), caster.getY() + 0.7D, caster.getZ(), 18, 0.35D, 0.7D, 0.35D, 0.03D);
        sendSpellParticles(serverLevel, ParticleTypes.ENCHANT, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 24, 0.45D, 0.8D, 0.45D, 0.12D);
        serverLevel.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                SoundRegistry.VOID_TENTACLES_START.get(),
                caster.getSoundSource(),
                0.95F,
                0.92F + serverLevel.random.nextFloat() * 0.08F
        );
        serverLevel.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                SoundRegistry.ABYSSAL_SHROUD.get(),
                caster.getSoundSource(),
                0.7F,
                0.85F + serverLevel.random.nextFloat() * 0.10F
        );
    }

    /**
     * Linear: level 1 adds 1.0 attack speed, level 3 adds 1.4, level 5 adds 1.8.
     */
    public static double getFeralAttackSpeedBonus(int spellLevel) {
        return 0.8D + spellLevel * 0.2D;
    }

    /**
     * Lifts every valid target near the caster with Levitation and records an UnbindingLink.
     * updateUnbindings later flings it outward and resolves its landing. If nothing was affected,
     * no effects or sound play.
     */
    public static void beginUnbinding(LivingEntity caster, int spellLevel, double radius, int liftTicks, int debuffDurationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        long gameTime = serverLevel.getGameTime();
        Vec3 origin = caster.position();
        boolean affectedAny = false;

        // The query box reaches 6 blocks up and down, but canAffectUnbinding then only checks
        // horizontal distance against radius.
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius, 6.0D, radius))) {
            if (!canAffectUnbinding(caster, target, radius)) {
                continue;
            }
            // Levitation amplifier 1 + level/3: level 1 gives Levitation II, level 3 gives III.
            target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, liftTicks, 1 + spellLevel / 3, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, liftTicks + 40, 0, false, false, true));
            target.resetFallDistance();
            // launchTick is when the lift ends and the fling starts. expiresAt adds the debuff
            // time plus 80 ticks, so a target still airborne then is dropped without an impact.
            ACTIVE_UNBINDINGS.put(
                    target.getUUID(),
                    new UnbindingLink(
                            caster.getUUID(),
                            target.getUUID(),
                            target.level().dimension(),
                            origin,
                            gameTime + liftTicks,
                            gameTime + liftTicks + debuffDurationTicks + 80L,
                            debuffDurationTicks,
                            spellLevel
                    )
            );
            affectedAny = true;
        }

        if (!affectedAny) {
            return;
        }

        sendSpellParticles(serverLevel, ParticleTypes.SOUL_FIRE_FLAME, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 56, radius * 0.5D, 0.6D, radius * 0.5D, 0.03D);
        sendSpellParticles(serverLevel, ParticleTypes.SOUL, caster.getX(), caster.getY() + 0.2D, caster.getZ(), 28, radius * 0.5D, 0.2D, radius * 0.5D, 0.01D);
        serverLevel.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                SoundRegistry.RAISE_DEAD_START.get(),
                caster.getSoundSource(),
                1.0F,
                0.9F
        );
    }

    /**
     * Stores a marking phase that ends after selectionTicks. maxMarks is raised to at least 1 and
     * the celestial direction is normalized once here, since the strike geometry later scales it
     * by distances.
     */
    public static void beginSkyfallPreparation(LivingEntity caster, int spellLevel, double radius, int maxMarks, int selectionTicks, boolean solar, double celestialPower, Vec3 celestialDirection) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        PreparedSkyfall preparedSkyfall = new PreparedSkyfall(
                caster.getUUID(),
                caster.level().dimension(),
                serverLevel.getGameTime() + selectionTicks,
                solar,
                celestialPower,
                spellLevel,
                radius,
                Math.max(1, maxMarks),
                celestialDirection.normalize()
        );
        ACTIVE_PREPARED_SKYFALLS.put(caster.getUUID(), preparedSkyfall);
        sendSpellParticles(
                serverLevel,
                solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                caster.getX(),
                caster.getY() + 1.0D,
                caster.getZ(),
                18,
                0.32D,
                0.45D,
                0.32D,
                solar ? 0.02D : 0.0D
        );
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.1D, caster.getZ(), 10, 0.18D, 0.45D, 0.18D, 0.0D);
        serverLevel.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                solar ? SoundEvents.BEACON_ACTIVATE : SoundEvents.RESPAWN_ANCHOR_CHARGE,
                caster.getSoundSource(),
                0.8F,
                solar ? 1.1F : 0.85F
        );
        if (caster instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_ready", preparedSkyfall.maxMarks), true);
        }
    }

    public static boolean hasPreparedSkyfall(Player player) {
        return ACTIVE_PREPARED_SKYFALLS.containsKey(player.getUUID());
    }

    /**
     * Releases marks early. With no marks the preparation is kept rather than removed, so the
     * player can still mark targets until it expires. Off a ServerLevel it is discarded.
     */
    public static void releasePreparedSkyfall(Player player) {
        PreparedSkyfall preparedSkyfall = ACTIVE_PREPARED_SKYFALLS.get(player.getUUID());
        if (preparedSkyfall == null) {
            return;
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            ACTIVE_PREPARED_SKYFALLS.remove(player.getUUID());
            return;
        }
        if (preparedSkyfall.markedTargets.isEmpty()) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_no_marks").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Strikes are queued before the preparation is removed, because queuePreparedSkyfall reads
        // its marks.
        queuePreparedSkyfall(serverLevel, player, preparedSkyfall);
        ACTIVE_PREPARED_SKYFALLS.remove(player.getUUID());
    }

    /**
     * Completion is clamped to 0..1. The entry lives only two ticks, so the caller must refresh it
     * while charging for the visual to persist.
     */
    public static void updateSkyfallCelestialCharge(LivingEntity caster, boolean solar, float completion) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ACTIVE_SKYFALL_CELESTIAL_CHARGES.put(
                caster.getUUID(),
                new SkyfallCelestialChargeState(
                        caster.getUUID(),
                        caster.level().dimension(),
                        solar,
                        (float) clamp(completion, 0.0D, 1.0D),
                        serverLevel.getGameTime() + SKYFALL_CELESTIAL_CHARGE_GRACE_TICKS
                )
        );
    }

    public static void triggerSkyfallCelestialBurst(LivingEntity caster, boolean solar) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ACTIVE_SKYFALL_CELESTIAL_BURSTS.put(caster.level().dimension(), new SkyfallCelestialBurstState(solar, serverLevel.getGameTime() + SkyfallCelestialStatePayload.BURST_DURATION_TICKS));
    }

    /**
     * Each mode carries the translation key of the message shown to a player caster.
     */
    private enum WorldThreadMode {
        GROWTH("ui.eldritch_expansion.world_thread_severance_growth"),
        GRAVITY("ui.eldritch_expansion.world_thread_severance_gravity"),
        FORTUNE("ui.eldritch_expansion.world_thread_severance_fortune");

        private final String messageKey;

        WorldThreadMode(String messageKey) {
            this.messageKey = messageKey;
        }

        private String messageKey() {
            return this.messageKey;
        }
    }

    /**
     * launched starts false and is the only mutable field; it switches the link from the levitation
     * phase to the flight phase. launchTick and expiresAt are fixed when the link is created.
     */
    private static final class UnbindingLink {
        private final UUID casterId;
        private final UUID targetId;
        private final ResourceKey<Level> dimension;
        private final Vec3 origin;
        private final long launchTick;
        private final long expiresAt;
        private final int debuffDurationTicks;
        private final int spellLevel;
        private boolean launched;

        private UnbindingLink(
                UUID casterId,
                UUID targetId,
                ResourceKey<Level> dimension,
                Vec3 origin,
                long launchTick,
                long expiresAt,
                int debuffDurationTicks,
                int spellLevel
        ) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.dimension = dimension;
            this.origin = origin;
            this.launchTick = launchTick;
            this.expiresAt = expiresAt;
            this.debuffDurationTicks = debuffDurationTicks;
            this.spellLevel = spellLevel;
            this.launched = false;
        }
    }

    private record VectorReflectionState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * weightlessEntities holds every entity the gravity mode turned gravity off for, so it can be
     * turned on again.
     */
    private record WorldThreadState(UUID casterId, ResourceKey<Level> dimension, int chunkX, int chunkZ, WorldThreadMode mode, long expiresAt,
            Set<UUID> weightlessEntities) {
    }

    /**
     * absorbedMass starts at 0. The shown update only reads center, radius, caster and expiry.
     */
    private static final class SingularityCoreState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAt;
        private final int radius;
        private int absorbedMass;

        private SingularityCoreState(
                UUID casterId,
                ResourceKey<Level> dimension,
                Vec3 center,
                long expiresAt,
                int radius
        ) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.center = center;
            this.expiresAt = expiresAt;
            this.radius = radius;
            this.absorbedMass = 0;
        }

        private UUID casterId() {
            return this.casterId;
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private Vec3 center() {
            return this.center;
        }

        private long expiresAt() {
            return this.expiresAt;
        }

        private int radius() {
            return this.radius;
        }
    }

    private record LootHijackState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record ParticleDeconstructionState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record EldritchCondemnationState(UUID casterId, ResourceKey<Level> dimension, Set<UUID> condemnedMobs, long expiresAt) {
    }

    /**
     * Inclusive corners of the extra blocks mined around a broken block.
     */
    public record MutableVisageMiningBounds(BlockPos min, BlockPos max) {
    }

    /**
     * Counts only this spell's scale modifier, so other scale sources are ignored. A modifier of
     * 0.5 reads as 1.5, and no modifier reads as 1.0.
     */
    public static double getMutableVisageScale(LivingEntity entity) {
        AttributeInstance scaleAttribute = entity.getAttribute(Attributes.SCALE);
        if (scaleAttribute == null) {
            return 1.0;
        }

        AttributeModifier modifier = scaleAttribute.getModifier(MUTABLE_VISAGE_SCALE_ID);
        return modifier == null ? 1.0 : 1.0 + modifier.amount();
    }

    /**
     * Steps the scale by half a block, rounds it to the nearest half and clamps it to 0.5..max.
     * Growing from 1.0 gives 1.5, and shrinking from 0.5 stays at 0.5. Returns the new scale, or
     * 1.0 when the entity has no scale attribute.
     */
    public static double adjustMutableVisage(LivingEntity entity, int spellLevel, boolean grow) {
        AttributeInstance scaleAttribute = entity.getAttribute(Attributes.SCALE);
        if (scaleAttribute == null) {
            return 1.0;
        }

        double currentScale = getMutableVisageScale(entity);
        double targetScale = roundToHalf(currentScale + (grow ? MUTABLE_VISAGE_STEP : -MUTABLE_VISAGE_STEP));
        targetScale = clamp(targetScale, MIN_MUTABLE_VISAGE_SCALE, getMutableVisageMaxScale(spellLevel));

        // A target of 1.0 removes the modifier instead of storing a zero. The tolerance absorbs
        // floating-point error.
        if (Math.abs(targetScale - 1.0) < 0.0001) {
            scaleAttribute.removeModifier(MUTABLE_VISAGE_SCALE_ID);
        } else {
            scaleAttribute.addOrReplacePermanentModifier(new AttributeModifier(
                MUTABLE_VISAGE_SCALE_ID,
                targetScale - 1.0,
                AttributeModifier.Operation.ADD_VALUE
            ));
        }

        // refreshDimensions recomputes the hitbox. The attribute bonuses are synced at once
        // instead of waiting for the next tick.
        entity.refreshDimensions();
        syncMutableVisageAttributes(entity, targetScale);
        return targetScale;
    }

    /**
     * When a condemned mob dies, its lookup entry is removed and the first other live condemned
     * mob within 8 blocks horizontally and 4 vertically takes 12 magic damage. That is the first
     * one the query returns, not necessarily the nearest. If that hit kills it, its own death
     * event can carry the chain on.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        UUID deadId = event.getEntity().getUUID();
        UUID casterId = CONDEMNED_MOB_LOOKUP.remove(deadId);
        if (casterId == null) {
            return;
        }

        // The lookup can outlive its state. With no state the death simply ends the chain.
        EldritchCondemnationState state = ACTIVE_ELDRITCH_CONDEMNATIONS.get(casterId);
        if (state == null) {
            return;
        }

        state.condemnedMobs().remove(deadId);
        if (event.getEntity().level() instanceof ServerLevel serverLevel) {
            Vec3 deathPos = event.getEntity().position();
            AABB area = new AABB(deathPos.x - 8.0, deathPos.y - 4.0, deathPos.z - 8.0,
                deathPos.x + 8.0, deathPos.y + 4.0, deathPos.z + 8.0);
            // The condemnation chains to the next condemned mob nearby.
            List<LivingEntity> chain = serverLevel.getEntitiesOfClass(LivingEntity.class, area, target ->
                target.isAlive() && state.condemnedMobs().contains(target.getUUID()));
            if (!chain.isEmpty()) {
                LivingEntity chainTarget = chain.get(0);
                chainTarget.hurt(serverLevel.damageSources().magic(), ELDRITCH_CONDEMNATION_CHAIN_DAMAGE);
                sendSpellParticles(serverLevel, ParticleTypes.SOUL, chainTarget.getX(), chainTarget.getY() + 0.5,
                    chainTarget.getZ(), 8, 0.3, 0.5, 0.3, 0.04);
            }
        }
    }

    /**
     * The order matters. Fractal clones absorb the hit first, then condemnation scales it, then
     * the player-only effects run in priority order: primordial echo, vector reflection,
     * nullification, the Enderman dodge, the Blaze retaliation, and finally the chronal anchor,
     * which sees the amount as already amplified.
     */
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (handleFractalLegionDamage(event)) {
            return;
        }

        // A 10-damage hit on a condemned mob becomes 14. Players can be condemned only if they are
        // Enemy, which vanilla players are not.
        if (CONDEMNED_MOB_LOOKUP.containsKey(event.getEntity().getUUID())) {
            event.setAmount(event.getAmount() * ELDRITCH_CONDEMNATION_DAMAGE_AMP);
        }

        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // The echo cancels the hit outright and is spent by triggerPrimordialEcho.
        if (ACTIVE_PRIMORDIAL_ECHOS.containsKey(serverPlayer.getUUID())) {
            event.setCanceled(true);
            triggerPrimordialEcho(serverPlayer, event.getSource().getEntity());
            return;
        }

        // reflectIncomingDamage returns false when there is neither a projectile nor a living
        // attacker, such as fall or lava damage, so the later checks still run.
        if (ACTIVE_VECTOR_REFLECTIONS.containsKey(serverPlayer.getUUID()) && reflectIncomingDamage(serverPlayer, event)) {
            return;
        }

        if (ACTIVE_NULLIFICATION_AURAS.containsKey(serverPlayer.getUUID())) {
            event.setCanceled(true);
            return;
        }

        BiomassState biomassState = ACTIVE_BIOMASS_SYNTHESIS.get(serverPlayer.getUUID());
        // A 20% chance per hit to cancel it entirely, with a teleport sound but no movement.
        if (biomassState != null && biomassState.profile() == BiomassProfile.ENDERMAN
            && serverPlayer.getRandom().nextFloat() < 0.2F) {
            event.setCanceled(true);
            serverPlayer.serverLevel().playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, serverPlayer.getSoundSource(), 0.7F, 1.4F);
            return;
        }

        // Sets the attacker on fire for 5 seconds but lets the damage through.
        if (biomassState != null && biomassState.profile() == BiomassProfile.BLAZE) {
            Entity attacker = event.getSource().getEntity();
            if (attacker instanceof LivingEntity livingAttacker) {
                livingAttacker.igniteForSeconds(5.0F);
            }
        }

        // Triggers only for a hit that would bring health to zero or below. At 6 health, a
        // 6-damage hit rewinds the player instead of hurting them.
        if (ACTIVE_CHRONAL_ANCHORS.containsKey(serverPlayer.getUUID()) && event.getAmount() >= serverPlayer.getHealth()) {
            event.setCanceled(true);
            triggerChronalAnchor(serverPlayer, true);
        }
    }

    /**
     * Any projectile that hits something inside an aura is removed before its impact applies.
     * Arrows, tridents and fire charges drop as items.
     */
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!isInsideNullificationAura(projectile)) {
            return;
        }

        ItemStack drop = getProjectileDrop(projectile);
        if (!drop.isEmpty()) {
            serverLevel.addFreshEntity(new ItemEntity(serverLevel, projectile.getX(), projectile.getY(), projectile.getZ(), drop));
        }

        event.setCanceled(true);
        projectile.discard();
    }

    /**
     * Only kills credited to a player with an active hijack in the matching dimension count. Each
     * drop gains one copy at the same spot, so the list ends up exactly doubled.
     */
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || !isLootHijackActive(killer)) {
            return;
        }

        List<ItemEntity> copies = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            copies.add(new ItemEntity(killer.serverLevel(), drop.getX(), drop.getY(), drop.getZ(), drop.getItem().copy()));
        }

        event.getDrops().addAll(copies);
    }

    public static void onItemFished(ItemFishedEvent event) {
        if (!isLootHijackActive(event.getEntity())) {
            return;
        }

        // The event's drops are only a copy of the catch that the hook spawns, so each copy is
        // handed to the angler, and what the inventory has no room for drops at their feet.
        Player player = event.getEntity();
        for (ItemStack stack : event.getDrops()) {
            ItemStack copy = stack.copy();
            player.getInventory().add(copy);
            if (!copy.isEmpty()) {
                player.drop(copy, false);
            }
        }
    }

    /**
     * Only menus that are themselves a Container are duplicated.
     */
    public static void onPlayerContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootHijackActive(player)
            && event.getContainer() instanceof Container container) {
            duplicateContainerContents(container);
        }
    }

    /**
     * The first player within 8 blocks of the enchanting table who has an active hijack raises the
     * offered level to at least its original value plus 12. An original 10 becomes 22 unless
     * another handler already set it higher.
     */
    public static void onEnchantLevelSet(EnchantmentLevelSetEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        for (ServerPlayer player : serverLevel.getEntitiesOfClass(ServerPlayer.class, new AABB(event.getPos()).inflate(8.0))) {
            if (isLootHijackActive(player)) {
                event.setEnchantLevel(Math.max(event.getEnchantLevel(), event.getOriginalLevel() + 12));
                return;
            }
        }
    }

    /**
     * Every pickup by a deconstructing player re-condenses the inventory.
     */
    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (event.getPlayer() instanceof ServerPlayer player && isParticleDeconstructionActive(player)) {
            condensePlayerInventory(player);
        }
    }

    /**
     * The orb gains half its value, at least 1. A value of 7 becomes 10, and a value of 1 becomes
     * 2.
     */
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootHijackActive(player)) {
            event.getOrb().value += Math.max(1, event.getOrb().value / 2);
        }
    }

    /**
     * Right-clicking any block whose block entity is a Container duplicates its contents.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootHijackActive(player)
            && event.getLevel() instanceof ServerLevel serverLevel
            && serverLevel.getBlockEntity(event.getPos()) instanceof Container container) {
            duplicateContainerContents(container);
        }
    }

    /**
     * Cancels an explosion whose center lies inside a nullification aura (measured from the
     * caster), inside an event horizon, or within 16 blocks (256 is 16²) of a vector reflection
     * caster. The last case also pulls nearby entities inward. The first match returns.
     */
    public static void onExplosionStart(ExplosionEvent.Start event) {
        Vec3 center = event.getExplosion().center();
        ServerLevel serverLevel = event.getLevel() instanceof ServerLevel level ? level : null;

        for (NullificationAuraState state : ACTIVE_NULLIFICATION_AURAS.values()) {
            if (serverLevel != null && serverLevel.dimension() == state.dimension()) {
                Entity caster = serverLevel.getEntity(state.casterId());
                if (caster != null && caster.position().distanceToSqr(center) <= state.radius() * state.radius()) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        for (EventHorizonState state : ACTIVE_EVENT_HORIZONS.values()) {
            if (serverLevel != null && serverLevel.dimension() == state.dimension()
                && resolveEventHorizonCenter(serverLevel, state).distanceToSqr(center) <= state.radius() * state.radius()) {
                event.setCanceled(true);
                return;
            }
        }

        for (VectorReflectionState state : ACTIVE_VECTOR_REFLECTIONS.values()) {
            if (serverLevel != null && serverLevel.dimension() == state.dimension()) {
                Entity caster = serverLevel.getEntity(state.playerId());
                if (caster != null && caster.position().distanceToSqr(center) <= 256.0) {
                    event.setCanceled(true);
                    triggerExplosionImplosion(serverLevel, center, caster instanceof LivingEntity livingCaster ? livingCaster : null);
                    return;
                }
            }
        }
    }

    /**
     * Saves the level so onSpellCooldownAdded, which does not receive it, can size the cooldown.
     */
    public static void onSpellPreCast(SpellPreCastEvent event) {
        if (event.getSpellId().equals(EldritchExpansionSpells.SPECTRAL_LADDER.getId().toString())) {
            PENDING_SPECTRAL_LADDER_LEVELS.put(event.getEntity().getUUID(), event.getSpellLevel());
        }
    }

    /**
     * Only the spectral ladder's cooldown is adjusted. It never drops below the ladder's duration
     * plus one second.
     */
    public static void onSpellCooldownAdded(SpellCooldownAddedEvent.Pre event) {
        if (!event.getSpell().getSpellId().equals(EldritchExpansionSpells.SPECTRAL_LADDER.getId().toString())) {
            return;
        }

        int spellLevel = PENDING_SPECTRAL_LADDER_LEVELS.getOrDefault(event.getEntity().getUUID(), 1);
        // Twenty seconds plus ten per level above 1, in ticks. Level 1 gives 400, level 3 gives
        // (20 + 20) × 20 = 800, so the minimum cooldown is 820.
        int durationTicks = (20 + Math.max(0, spellLevel - 1) * 10) * 20;
        // The cooldown lasts at least the ladder's duration plus one second.
        int minimumCooldown = durationTicks + 20;
        event.setEffectiveCooldown(Math.max(event.getEffectiveCooldown(), minimumCooldown));
        PENDING_SPECTRAL_LADDER_LEVELS.remove(event.getEntity().getUUID());
    }

    /**
     * Using an eldritch page sends an OpenEldritchResearchScreenPayload for that hand. The event
     * is cancelled with CONSUME so the item's normal use does not run.
     */
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        ItemStack stack = event.getItemStack();
        if (!stack.is(ItemRegistry.ELDRITCH_PAGE.get())) {
            return;
        }

        PacketDistributor.sendToPlayer(serverPlayer, new OpenEldritchResearchScreenPayload(event.getHand()));
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    /**
     * A player above scale 1.0 mines a 3×3×3 block extending from the broken block away from the
     * face they hit. Extra blocks break through the player's game mode, so tool wear, drops and
     * break events apply as for normal mining.
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        double scale = getMutableVisageScale(serverPlayer);
        // Radius 1 for scales above 1.0, else 0 and no expansion.
        int miningRadius = getMutableVisageMiningRadius(scale);
        if (miningRadius <= 0) {
            return;
        }

        UUID playerId = serverPlayer.getUUID();
        // Guards against re-entry from the break events fired by the extra blocks.
        if (!ACTIVE_MUTABLE_VISAGE_MINING.add(playerId)) {
            return;
        }

        try {
            BlockPos origin = event.getPos();
            MutableVisageMiningBounds bounds = getMutableVisageMiningBounds(
                origin,
                resolveMutableVisageMiningDirection(serverPlayer, origin),
                miningRadius
            );
            // The box includes the origin, which the normal break event handles, so it is skipped
            // here.
            for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
                    for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                        BlockPos extraPos = new BlockPos(x, y, z);
                        if (!extraPos.equals(origin) && canExpandedMine(serverPlayer.serverLevel(), extraPos)) {
                            serverPlayer.gameMode.destroyBlock(extraPos);
                        }
                    }
                }
            }
        } finally {
            // In finally, so an exception during expanded mining cannot leave the player blocked
            // from it.
            ACTIVE_MUTABLE_VISAGE_MINING.remove(playerId);
        }
    }

    /**
     * Runs once per server tick, after the tick. updateBiomassSynthesis runs before
     * updateAstralAscensions, and each checks the other's map before revoking flight. The
     * celestial visuals run before the prepared skyfalls and the strikes.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        updateChronalAnchors(event.getServer());
        updateNullificationAuras(event.getServer());
        updateBiomassSynthesis(event.getServer());
        updateAstralAscensions(event.getServer());
        updateTerminalVelocity(event.getServer());
        updatePrimordialEchos(event.getServer());
        updateSpellSurges(event.getServer());
        updateEventHorizons(event.getServer());
        updateVectorReflections(event.getServer());
        updateFractalClones(event.getServer());
        updateWorldThreads(event.getServer());
        updateSingularityCores(event.getServer());
        updateManaSurges(event.getServer());
        updateIsotopeDecays(event.getServer());
        updateLootHijacks(event.getServer());
        updateParticleDeconstructions(event.getServer());
        updateAbyssalMaws(event.getServer());
        updateFeralDistortions(event.getServer());
        updateMutableVisages(event.getServer());
        updateSkyfallCelestialVisuals(event.getServer());
        updatePreparedSkyfalls(event.getServer());
        updateSkyfalls(event.getServer());
        updateUnbindings(event.getServer());
        updateHostileCalls(event.getServer());
        updateTemporalStasis(event.getServer());
        updateEldritchCondemnations(event.getServer());
        updateVeinSiphons(event.getServer());
    }

	/**
	 * Runs after the server stops. Feral attack-speed modifiers, the spell-surge spell-power bonus
	 * and the frozen mobs' AI are restored first, while the maps still say whom to touch, and then
	 * every map is emptied.
	 */
	public static void onServerStopped(ServerStoppedEvent event) {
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
		for (SpellSurgeState state : ACTIVE_SPELL_SURGES.values()) {
			LivingEntity livingEntity = resolveLivingEntity(event.getServer(), state.dimension(), state.playerId());
			if (livingEntity != null) {
				// An amount of 0 makes updatePermanentModifier remove the modifier.
				updatePermanentModifier(livingEntity, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
			}
		}

		ACTIVE_ARCHITECTS_DECREE.clear();
		ACTIVE_PRIMORDIAL_ECHOS.clear();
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
			wakeTemporalStasisMobs(event.getServer(), state);
		}
		ACTIVE_TEMPORAL_STASIS.clear();
		ACTIVE_ELDRITCH_CONDEMNATIONS.clear();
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
	 * Turns AI back on for every frozen mob still loaded in the stasis dimension. Mobs that cannot
	 * be found are left as they are.
	 */
	private static void wakeTemporalStasisMobs(MinecraftServer server, TemporalStasisState state) {
		ServerLevel level = server.getLevel(state.dimension());
		if (level != null) {
			for (UUID mobId : state.frozenMobs().keySet()) {
				Entity e = level.getEntity(mobId);
				if (e instanceof Mob mob) mob.setNoAi(false);
			}
		}
	}

	public static int getHostileCallMaxSummons() {
		return HOSTILE_CALL_MAX_SUMMONS;
	}

	/**
	 * Maps the held item to the mob it calls: rotten flesh to zombies, bones to skeletons, string
	 * to spiders, gunpowder to creepers, slime balls to slimes. Returns null for any other item,
	 * so callers must check.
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
	 * A recast keeps a copy of the earlier summon set, so earlier summons still count toward the
	 * 20-mob cap. nextSpawnTick is now, so the next tick update spawns at once.
	 */
	public static void beginHostileCall(LivingEntity caster, int spellLevel, int durationTicks, HostileCallProfile profile) {
		if (!(caster.level() instanceof ServerLevel serverLevel)) {
			return;
		}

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
		serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundRegistry.ELDRITCH_PREPARE.get(), caster.getSoundSource(), 1.0F, 0.9F);
	}

	/**
	 * Drops anchors whose player cannot be found in the anchor's own dimension, or whose time is
	 * up. Particles are shown every 10 ticks.
	 */
	private static void updateChronalAnchors(MinecraftServer server) {
		Iterator<Map.Entry<UUID, ChronalAnchorState>> iterator = ACTIVE_CHRONAL_ANCHORS.entrySet().iterator();
		while (iterator.hasNext()) {
			ChronalAnchorState state = iterator.next().getValue();
			ServerLevel serverLevel = server.getLevel(state.dimension());
			Entity entity = serverLevel == null ? null : serverLevel.getEntity(state.playerId());

			// getEntity only searches the anchor's dimension, so a player who changes dimension
			// loses the anchor on the next tick.
			if (!(entity instanceof ServerPlayer player) || serverLevel.getGameTime() > state.expiresAt()) {
				iterator.remove();
				continue;
			}

			if (serverLevel.getGameTime() % 10L == 0L) {
				sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0,
					player.getZ(), 4, 0.25, 0.4, 0.25, 0.01);
			}
		}
	}

	/**
	 * Each tick, hostile mobs in the aura's box get Slowness and Weakness at amplifier 255 for 12
	 * ticks, lose all velocity and stop pathing. Any projectile inside the radius is deleted,
	 * including the caster's own. Effects are refreshed every tick, so they hold for as long as
	 * the aura does.
	 */
	private static void updateNullificationAuras(MinecraftServer server) {
		Iterator<Map.Entry<UUID, NullificationAuraState>> iterator = ACTIVE_NULLIFICATION_AURAS.entrySet().iterator();
		while (iterator.hasNext()) {
			NullificationAuraState state = iterator.next().getValue();
			LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
			if (!(caster != null && caster.level() instanceof ServerLevel serverLevel)
				|| !caster.isAlive()
				|| serverLevel.getGameTime() > state.expiresAt()) {
				iterator.remove();
				continue;
			}

			sendSpellParticles(serverLevel, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.0, caster.getZ(),
				10, state.radius() * 0.2D, 1.0, state.radius() * 0.2D, 0.0);
			AABB area = caster.getBoundingBox().inflate(state.radius());
			// The mob query uses the caster's box grown by radius, a cube, while projectiles are
			// also filtered by spherical distance.
			for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class, area, candidate -> candidate instanceof Enemy && candidate.isAlive() && candidate != caster)) {
				mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 255, false, false, true));
				mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12, 255, false, false, true));
				mob.setDeltaMovement(Vec3.ZERO);
				mob.hurtMarked = true;
				if (mob instanceof PathfinderMob pathfinderMob) {
					pathfinderMob.getNavigation().stop();
				}
			}

			for (Projectile projectile : serverLevel.getEntitiesOfClass(Projectile.class, area, nearbyProjectile -> nearbyProjectile.isAlive()
				&& nearbyProjectile.position().distanceToSqr(caster.position()) <= state.radius() * state.radius())) {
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
			// An offline player's entry is kept, so the profile, saved with the player, is reverted
			// once they are back and it has expired. Death reverts it as expiry does.
			if (entity == null) {
				continue;
			}
			// A non-player is removed without reverting anything.
			if (!(entity instanceof ServerPlayer player)) {
				iterator.remove();
				continue;
			}

			if (!player.isAlive() || player.serverLevel().getGameTime() > state.expiresAt()) {
				clearBiomassProfile(player, state.profile());
				iterator.remove();
				continue;
			}

			// Darkness and Blindness are removed every tick, so they never last for a WARDEN
			// profile.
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

	/**
	 * Holds flight, tuning and fall reset while active, and on expiry revokes flight unless a
	 * BLAZE profile grants it. It also plays the flight sounds and the countdown, once per second,
	 * in the last ten seconds.
	 */
	private static void updateAstralAscensions(MinecraftServer server) {
		Iterator<Map.Entry<UUID, FlightState>> iterator = ACTIVE_ASTRAL_ASCENSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			FlightState state = iterator.next().getValue();
			LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
			// An offline player's entry is kept, so the flight speed, saved with the player, is
			// reset once they are back and the flight has ended.
			if (entity == null) {
				continue;
			}
			// Dead players lose the flight state here without the expiry cleanup.
			if (!(entity instanceof ServerPlayer player) || !player.isAlive()) {
				iterator.remove();
				continue;
			}

			long gameTime = player.serverLevel().getGameTime();
			if (gameTime > state.expiresAt()) {
				iterator.remove();
				if (!hasBlazeFlight(player)) {
					setFlightEnabled(player, false);
				}
				resetFlightTuning(player);
				player.displayClientMessage(Component.translatable("ui.eldritch_expansion.spectral_ladder_expired"), true);
				player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, player.getSoundSource(), 0.85F, 0.8F);
				continue;
			}

			// Re-enabled every tick so other code cannot take flight away mid-spell.
			setFlightEnabled(player, true);
			player.resetFallDistance();
			applyAstralAscensionFlightTuning(player);

			long ticksRemaining = state.expiresAt() - gameTime;
			if (player.getAbilities().flying && gameTime >= state.nextAmbientSoundTick()) {
				// Pitch rises in the last 100 ticks (five seconds).
				float pitch = ticksRemaining <= 100L ? 1.35F : 1.10F;
				player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT, player.getSoundSource(), 0.28F, pitch);
				state.scheduleNextAmbientSound(gameTime + ASTRAL_ASCENSION_FLIGHT_SOUND_INTERVAL);
			}

			if (player.getAbilities().flying) {
				sendSpellParticles(player.serverLevel(), ParticleTypes.CLOUD, player.getX(), player.getY() - 0.20, player.getZ(), 3, 0.18, 0.02, 0.18, 0.0);
				sendSpellParticles(player.serverLevel(), ParticleTypes.END_ROD, player.getX(), player.getY() - 0.35, player.getZ(), 1, 0.08, 0.01, 0.08, 0.0);
			}

			// Rounds up. 199 ticks left gives 10 seconds, 20 ticks gives 1, 1 tick gives 1.
			int secondsRemaining = (int) Math.ceil(ticksRemaining / 20.0D);
			// lastWarnedSecond makes each second warn once. The hat pitch climbs 0.06 per second:
			// 0.8 at 10 seconds left, 1.34 at 1.
			if (secondsRemaining <= ASTRAL_ASCENSION_WARNING_SECONDS && secondsRemaining != state.lastWarnedSecond()) {
				player.displayClientMessage(Component.translatable("ui.eldritch_expansion.spectral_ladder_remaining", secondsRemaining), true);
				player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.NOTE_BLOCK_HAT.value(), player.getSoundSource(), 0.5F, 0.8F + ((ASTRAL_ASCENSION_WARNING_SECONDS - secondsRemaining) * 0.06F));
				if (secondsRemaining <= 3) {
					player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, player.getSoundSource(), 0.35F, 1.30F);
				}
				state.setLastWarnedSecond(secondsRemaining);
			}
		}
	}

	/**
	 * Each tick while the entity moves faster than about 0.055 blocks per tick, its velocity is
	 * multiplied by 1.35 and gains 15% of any upward speed. The growth compounds, so a moving
	 * target speeds up quickly until the effect ends.
	 */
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
			if (motion.lengthSqr() > 0.003D) {
				// Velocity (0.4, 0.2, 0) becomes (0.54, 0.3, 0): 0.27 from scaling plus 0.03 from
				// the upward bonus.
				entity.setDeltaMovement(motion.scale(1.35D).add(0.0D, Math.max(0.0D, motion.y) * 0.15D, 0.0D));
				entity.hurtMarked = true;
			}

			if (serverLevel.getGameTime() % 4L == 0L) {
				sendSpellParticles(serverLevel, ParticleTypes.GUST, entity.getX(), entity.getY() + 0.5D, entity.getZ(), 3, 0.10D, 0.20D, 0.10D, 0.0D);
			}
		}
	}

	/**
	 * The echo lasts until it expires or its owner dies. A hit consumes it earlier through
	 * onLivingIncomingDamage.
	 */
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
			if (serverLevel == null || serverLevel.getGameTime() > state.expiresAt()) {
				iterator.remove();
				continue;
			}

			if (serverLevel.getGameTime() % 10L == 0L) {
				sendSpellParticles(serverLevel, ParticleTypes.END_ROD, entity.getX(), entity.getY() + 1.0, entity.getZ(), 4, 0.20D, 0.35D, 0.20D, 0.0D);
			}
		}
	}

    /**
     * While active, the spell-power modifier is re-added every tick at +60% of the total. On
     * expiry, or off a server level, it is set to 0, which removes it.
     */
    private static void updateSpellSurges(MinecraftServer server) {
        Iterator<Map.Entry<UUID, SpellSurgeState>> iterator = ACTIVE_SPELL_SURGES.entrySet().iterator();
        while (iterator.hasNext()) {
            SpellSurgeState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            // An offline player's entry is kept, so the bonus, saved with the player, is taken
            // away once they are back and it has expired.
            if (entity == null) {
                continue;
            }
            // A dead owner's entry is dropped without removing the modifier.
            if (!entity.isAlive()) {
                iterator.remove();
                continue;
            }

            ServerLevel serverLevel = entity.level() instanceof ServerLevel sl ? sl : null;
            if (serverLevel == null || serverLevel.getGameTime() > state.expiresAt()) {
                updatePermanentModifier(entity, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                iterator.remove();
                continue;
            }

            updatePermanentModifier(entity, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.60, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
    }

    /**
     * Each tick, everything non-allied inside the horizon's sphere is pulled toward its center,
     * which follows the caster. Living targets are slowed and weakened, and those close to the
     * core collapse, taking damage and being thrown out. Projectiles and items are pulled more
     * gently.
     */
    private static void updateEventHorizons(MinecraftServer server) {
        Iterator<Map.Entry<UUID, EventHorizonState>> iterator = ACTIVE_EVENT_HORIZONS.entrySet().iterator();
        while (iterator.hasNext()) {
            EventHorizonState state = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            if (caster == null || !(caster.level() instanceof ServerLevel serverLevel) || !caster.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            Vec3 center = resolveEventHorizonCenter(serverLevel, state);
            // The box only narrows the query. The distance filter below makes the zone a sphere.
            AABB bounds = new AABB(
                    center.x - state.radius(), center.y - state.radius(), center.z - state.radius(),
                    center.x + state.radius(), center.y + state.radius(), center.z + state.radius()
            );

            sendSpellParticles(serverLevel, ParticleTypes.PORTAL, center.x, center.y + 1.0, center.z, 8, state.radius() * 0.18, 0.8, state.radius() * 0.18, 0.0);
            sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, center.x, center.y + 1.0, center.z, 4, state.radius() * 0.12, 0.45, state.radius() * 0.12, 0.0);

            for (Entity entity : serverLevel.getEntities(caster, bounds, e -> e.isAlive() && e.position().distanceToSqr(center) <= state.radius() * state.radius())) {
                if (entity == caster) {
                    continue;
                }
                // Creative and spectator players and allies of the caster are never pulled.
                if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
                    continue;
                }
                if (entity instanceof LivingEntity livingEntity && (caster.isAlliedTo(livingEntity) || livingEntity.isAlliedTo(caster))) {
                    continue;
                }

                Vec3 pull = center.subtract(entity.position());
                double distanceSqr = pull.lengthSqr();
                // 0.09 is 0.3 squared. Within 0.3 blocks of the center the entity's motion is
                // damped instead, since normalizing a near-zero vector would give no clean
                // direction.
                if (distanceSqr > 0.09) {
                    // Intensity rises toward the center. With radius 10 it is 0.5 at distance 5,
                    // giving a pull of 0.28 + 0.17 = 0.45. Near the edge it is held at 0.2, giving
                    // 0.348.
                    double intensity = Mth.clamp(1.0 - (Math.sqrt(distanceSqr) / Math.max(0.001, state.radius())), 0.2, 1.0);
                    // Keeping only 12% of the old velocity means the pull dominates and entities
                    // cannot outrun it.
                    entity.setDeltaMovement(entity.getDeltaMovement().scale(0.12).add(pull.normalize().scale(0.28 + (intensity * 0.34))));
                } else {
                    entity.setDeltaMovement(entity.getDeltaMovement().scale(0.05));
                }
                entity.hurtMarked = true;

                if (entity instanceof LivingEntity livingEntity) {
                    // Eight-tick effects renewed each tick, so they end soon after the target
                    // leaves the zone.
                    livingEntity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 255, false, false, true));
                    livingEntity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8, 2, false, false, true));
                    livingEntity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 8, 3, false, false, true));
                    if (livingEntity instanceof PathfinderMob pathfinderMob) {
                        pathfinderMob.getNavigation().stop();
                    }
                    // The collapse radius is max(0.9, radius × 0.22): 2.2 blocks for a radius of
                    // 10.
                    if (distanceSqr <= getEventHorizonCollapseRadius(state) * getEventHorizonCollapseRadius(state)) {
                        triggerEventHorizonCollapse(serverLevel, caster, livingEntity, center, state);
                    }
                }
            }

            // Projectiles keep only 10% of their speed, so arrows passing through the zone curve
            // into the center.
            for (Projectile projectile : serverLevel.getEntitiesOfClass(Projectile.class, bounds, p -> p.position().distanceToSqr(center) <= state.radius() * state.radius())) {
                Vec3 pull = center.subtract(projectile.position());
                if (pull.lengthSqr() > 0.09) {
                    projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.10).add(pull.normalize().scale(0.14)));
                } else {
                    projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.02));
                }
                projectile.hurtMarked = true;
            }

            for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, bounds, ie -> ie.position().distanceToSqr(center) <= state.radius() * state.radius())) {
                Vec3 pull = center.subtract(itemEntity.position());
                if (pull.lengthSqr() > 0.09) {
                    itemEntity.setDeltaMovement(itemEntity.getDeltaMovement().scale(0.15).add(pull.normalize().scale(0.12)));
                } else {
                    itemEntity.setDeltaMovement(itemEntity.getDeltaMovement().scale(0.02));
                }
                itemEntity.hurtMarked = true;
            }

            // The ambient sound plays every 10 ticks, twice a second.
            if (serverLevel.getGameTime() % 10L == 0L) {
                serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.CONDUIT_AMBIENT_SHORT, caster.getSoundSource(), 0.35f, 0.55f);
            }
        }
    }

    /**
     * Uses the caster's current position while it is loaded in this level, else the stored cast
     * position.
     */
    private static Vec3 resolveEventHorizonCenter(ServerLevel serverLevel, EventHorizonState state) {
        Entity caster = serverLevel.getEntity(state.casterId());
        return caster != null ? caster.position() : state.center();
    }

    private static double getEventHorizonCollapseRadius(EventHorizonState state) {
        return Math.max(0.9, state.radius() * 0.22);
    }

    /**
     * 12 plus 4 per level: level 3 deals 24.
     */
    private static float getEventHorizonCollapseDamage(EventHorizonState state) {
        return 12.0f + (state.spellLevel() * 4.0f);
    }

    /**
     * Throttled to once per 14 ticks per target. It deals indirect magic damage credited to the
     * caster, then throws the target horizontally away from the center and upward. A target
     * exactly on the center gets a random direction.
     */
    private static void triggerEventHorizonCollapse(ServerLevel serverLevel, LivingEntity caster, LivingEntity target, Vec3 center, EventHorizonState state) {
        long gameTime = serverLevel.getGameTime();
        Long lastCollapse = state.collapsedTargets().get(target.getUUID());
        if (lastCollapse != null && gameTime - lastCollapse < 14L) {
            return;
        }

        state.collapsedTargets().put(target.getUUID(), gameTime);
        target.hurt(target.damageSources().indirectMagic(caster, caster), getEventHorizonCollapseDamage(state));

        Vec3 push = target.position().subtract(center).multiply(1.0, 0.0, 1.0);
        if (push.lengthSqr() < 0.0001) {
            float angle = caster.getRandom().nextFloat() * (float) (Math.PI * 2.0);
            push = new Vec3(Mth.cos(angle), 0.0, Mth.sin(angle));
        } else {
            push = push.normalize();
        }

        // Vanilla knockback pushes away from the given vector, so passing the negated push sends
        // the target outward. At level 2 the strength is 1.29, with 0.38 more outward and 0.44
        // upward speed added below.
        target.knockback(1.05 + (state.spellLevel() * 0.12), -push.x, -push.z);
        target.setDeltaMovement(target.getDeltaMovement().add(push.x * (0.30 + (state.spellLevel() * 0.04)), 0.38 + (state.spellLevel() * 0.03), push.z * (0.30 + (state.spellLevel() * 0.04))));
        target.hurtMarked = true;

        sendSpellParticles(serverLevel, ParticleTypes.EXPLOSION, target.getX(), target.getY() + (target.getBbHeight() * 0.35), target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, target.getX(), target.getY() + (target.getBbHeight() * 0.45), target.getZ(), 20, target.getBbWidth() * 0.30, 0.18, target.getBbWidth() * 0.30, 0.08);
        serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE.value(), target.getSoundSource(), 0.6f, 1.45f);
    }

    private static void updateVectorReflections(MinecraftServer server) {
        Iterator<Map.Entry<UUID, VectorReflectionState>> iterator = ACTIVE_VECTOR_REFLECTIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            VectorReflectionState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            if (entity == null || !(entity.level() instanceof ServerLevel serverLevel) || !entity.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }
            if (serverLevel.getGameTime() % 8L == 0L) {
                sendSpellParticles(serverLevel, ParticleTypes.CRIT, entity.getX(), entity.getY() + 1.0, entity.getZ(), 5, 0.25, 0.35, 0.25, 0.04);
            }
        }
    }

    /**
     * Expired or unloaded-dimension groups are torn down first, which removes their members'
     * entries. Members that died, vanished or expired are then removed individually. Only clones
     * are discarded, while the template just stops being tracked and no longer shares damage.
     */
    private static void updateFractalClones(MinecraftServer server) {
        Iterator<Map.Entry<UUID, FractalLegionGroupState>> groupIterator = ACTIVE_FRACTAL_GROUPS.entrySet().iterator();
        while (groupIterator.hasNext()) {
            FractalLegionGroupState group = groupIterator.next().getValue();
            ServerLevel serverLevel = server.getLevel(group.dimension());
            if (serverLevel == null || serverLevel.getGameTime() > group.expiresAt()) {
                discardFractalGroup(server, group);
                groupIterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, SummonedCloneState>> iterator = ACTIVE_FRACTAL_CLONES.entrySet().iterator();
        while (iterator.hasNext()) {
            SummonedCloneState state = iterator.next().getValue();
            ServerLevel serverLevel = server.getLevel(state.dimension());
            Entity entity = serverLevel == null ? null : serverLevel.getEntity(state.entityId());
            if (entity == null || !entity.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                if (entity != null && state.cloneEntity()) {
                    entity.discard();
                }
                iterator.remove();
            }
        }
    }

    /**
     * On end (caster gone, dead or expired) every entity the gravity mode made weightless regains
     * gravity. If the dimension is gone, the list is dropped without touching anyone. The chunk is
     * fixed at cast time, and each live state runs its mode.
     */
    private static void updateWorldThreads(MinecraftServer server) {
        Iterator<Map.Entry<UUID, WorldThreadState>> iterator = ACTIVE_WORLD_THREADS.entrySet().iterator();
        while (iterator.hasNext()) {
            WorldThreadState state = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            if (caster == null || !(caster.level() instanceof ServerLevel serverLevel) || !caster.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                restoreWorldThreadGravity(server.getLevel(state.dimension()), state, null);
                iterator.remove();
                continue;
            }

            AABB chunkBounds = getChunkBounds(state.chunkX(), state.chunkZ());
            switch (state.mode()) {
                case GROWTH -> updateWorldThreadGrowth(serverLevel, state);
                case GRAVITY -> updateWorldThreadGravity(serverLevel, caster, state, chunkBounds);
                case FORTUNE -> updateWorldThreadFortune(serverLevel, chunkBounds);
                default -> {
                }
            }
        }
    }

    // Damage to any clone is taken from the group's shared health pool.
    private static boolean handleFractalLegionDamage(LivingIncomingDamageEvent event) {
        // Returns true when the hit was taken by a fractal group, which tells the caller to skip
        // every other damage rule.
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return false;
        }

        SummonedCloneState cloneState = ACTIVE_FRACTAL_CLONES.get(entity.getUUID());
        if (cloneState == null) {
            return false;
        }

        FractalLegionGroupState groupState = ACTIVE_FRACTAL_GROUPS.get(cloneState.groupId());
        if (groupState == null) {
            return false;
        }

        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        MinecraftServer server = serverLevel.getServer();
        // A 6-damage hit on a pool of 20 leaves 14. The min keeps the pool at or below maxHealth
        // when the amount is negative.
        groupState.sharedHealth = Math.min(groupState.maxHealth, groupState.sharedHealth - event.getAmount());
        // The hit is cancelled, so the real health change comes only from the sync below.
        event.setCanceled(true);
        // Clearing invulnerableTime lets the next hit through at once, so rapid hits all reach the
        // pool.
        entity.invulnerableTime = 0;

        // An empty pool discards the clones. The template is left alive at its own health, since
        // the killing hit was cancelled.
        if (groupState.sharedHealth <= 0.0f) {
            discardFractalGroup(server, groupState);
            ACTIVE_FRACTAL_GROUPS.remove(groupState.groupId());
            return true;
        }

        // Every living member is set to the pool value, so the group shows one shared health bar's
        // worth across its bodies.
        for (UUID memberId : groupState.memberIds()) {
            Entity memberEntity = serverLevel.getEntity(memberId);
            if (memberEntity instanceof LivingEntity member && member.isAlive()) {
                member.setHealth(Math.min(member.getMaxHealth(), groupState.sharedHealth));
            }
        }
        return true;
    }

    /**
     * The echo is spent and its spell-power bonus removed before anything else. Then a living,
     * non-allied attacker takes 12 indirect magic damage credited to the player, is pushed away
     * 0.75 and is lifted 0.25. For a projectile, attacker is the source's owner rather than the
     * projectile itself.
     */
    private static void triggerPrimordialEcho(ServerPlayer player, Entity attacker) {
        ACTIVE_PRIMORDIAL_ECHOS.remove(player.getUUID());
        updatePermanentModifier(player, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 32, 0.45, 0.60, 0.45, 0.08);
        sendSpellParticles(serverLevel, ParticleTypes.SOUL_FIRE_FLAME, center.x, center.y, center.z, 22, 0.35, 0.50, 0.35, 0.02);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TOTEM_USE, player.getSoundSource(), 0.9f, 0.70f);

        LivingEntity directAttacker = attacker instanceof LivingEntity livingAttacker ? livingAttacker : null;
        if (directAttacker == null || !directAttacker.isAlive() || player.isAlliedTo(directAttacker) || directAttacker.isAlliedTo(player)) {
            return;
        }

        directAttacker.hurt(player.damageSources().indirectMagic(player, player), 12.0f);
        Vec3 push = directAttacker.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
        // The fallback direction stops the knockback from getting a zero vector when both stand on
        // the same point.
        if (push.lengthSqr() < 0.0001) {
            push = new Vec3(1.0, 0.0, 0.0);
        }
        directAttacker.knockback(0.75, -push.x, -push.z);
        directAttacker.setDeltaMovement(directAttacker.getDeltaMovement().add(0.0, 0.25, 0.0));
        directAttacker.hurtMarked = true;
    }

    /**
     * A projectile hit is cancelled and the projectile, now owned by the player, is fired from eye
     * height along the player's look. Any other living attacker is cancelled and takes max(2,
     * amount) back with knockback. Returns false for everything else, such as environmental
     * damage.
     */
    private static boolean reflectIncomingDamage(ServerPlayer player, LivingIncomingDamageEvent event) {
        Entity sourceEntity = event.getSource().getDirectEntity();
        if (sourceEntity instanceof Projectile projectile) {
            event.setCanceled(true);

            // At least 1.6 blocks per tick. An arrow arriving at 1.0 leaves at 1.6, and one at 2.5
            // keeps 2.5.
            Vec3 reflectedVelocity = player.getLookAngle().normalize().scale(Math.max(1.6, projectile.getDeltaMovement().length()));
            // New owner first, so later damage from the projectile is credited to the player.
            projectile.setOwner(player);
            projectile.setPos(player.getX(), player.getEyeY() - 0.1, player.getZ());
            projectile.setDeltaMovement(reflectedVelocity);
            projectile.hurtMarked = true;

            if (player.level() instanceof ServerLevel serverLevel) {
                sendSpellParticles(serverLevel, ParticleTypes.CRIT, player.getX(), player.getEyeY(), player.getZ(), 10, 0.2, 0.2, 0.2, 0.06);
                serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK, player.getSoundSource(), 0.8f, 1.2f);
            }
            return true;
        }

        Entity attacker = event.getSource().getEntity();
        if (attacker instanceof LivingEntity livingAttacker && livingAttacker != player) {
            event.setCanceled(true);
            float reflectedDamage = Math.max(2.0f, event.getAmount());
            livingAttacker.hurt(player.damageSources().indirectMagic(player, player), reflectedDamage);

            Vec3 knockback = livingAttacker.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            if (knockback.lengthSqr() < 0.0001) {
                knockback = player.getLookAngle().multiply(1.0, 0.0, 1.0);
            }
            if (knockback.lengthSqr() < 0.0001) {
                knockback = new Vec3(1.0, 0.0, 0.0);
            }
            livingAttacker.knockback(0.70, -knockback.x, -knockback.z);
            livingAttacker.setDeltaMovement(livingAttacker.getDeltaMovement().add(0.0, 0.12, 0.0));
            livingAttacker.hurtMarked = true;

            if (player.level() instanceof ServerLevel serverLevel) {
                sendSpellParticles(serverLevel, ParticleTypes.CRIT, player.getX(), player.getEyeY(), player.getZ(), 8, 0.2, 0.2, 0.2, 0.05);
                serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK, player.getSoundSource(), 0.75f, 0.95f);
            }
            return true;
        }

        return false;
    }

    /**
     * manaPerSecond is spread over 20 ticks, so 40 per second adds 2 mana per tick.
     */
    private record ManaSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt, float manaPerSecond) {
    }

    /**
     * The core stays where it was cast. Every other entity within 30 blocks, items and projectiles
     * included, is pulled toward it each tick, keeping 35% of its own velocity.
     */
    private static void updateSingularityCores(MinecraftServer server) {
        Iterator<Map.Entry<UUID, SingularityCoreState>> iterator = ACTIVE_SINGULARITY_CORES.entrySet().iterator();

        while (iterator.hasNext()) {
            SingularityCoreState state = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            if (caster == null || !(caster.level() instanceof ServerLevel serverLevel) || !caster.isAlive()
                    || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            AABB bounds = new AABB(state.center().x - state.radius(), state.center().y - state.radius(), state.center().z - state.radius(),
                    state.center().x + state.radius(), state.center().y + state.radius(), state.center().z + state.radius());
            for (Entity entity : serverLevel.getEntities(caster, bounds, Entity::isAlive)) {
                Vec3 pull = state.center().subtract(entity.position());
                double distanceSqr = pull.lengthSqr();
                // Entities at the exact center are skipped so normalize never sees a zero vector.
                // The distance check makes the zone spherical.
                if (distanceSqr < 0.0001 || distanceSqr > state.radius() * state.radius()) {
                    continue;
                }

                entity.setDeltaMovement(entity.getDeltaMovement().scale(0.35).add(pull.normalize().scale(0.45)));
                entity.hurtMarked = true;
            }

            if (serverLevel.getGameTime() % 4L == 0L) {
                sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, state.center().x, state.center().y, state.center().z,
                        12, 0.4, 0.4, 0.4, 0.04);
            }
        }
    }

    private static void updateManaSurges(MinecraftServer server) {
        Iterator<Map.Entry<UUID, ManaSurgeState>> iterator = ACTIVE_MANA_SURGES.entrySet().iterator();

        while (iterator.hasNext()) {
            ManaSurgeState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.serverLevel().getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            MagicData magicData = MagicData.getPlayerMagicData(player);
            float mana = magicData.getMana();
            // No upper limit is applied here, so the total follows whatever MagicData.setMana
            // accepts.
            magicData.setMana(mana + state.manaPerSecond() / 20.0F);
        }
    }

    /**
     * Decay continues even after the caster dies or logs off, since only the dimension and expiry
     * end it. The caster is passed on as null then.
     */
    private static void updateIsotopeDecays(MinecraftServer server) {
        Iterator<Map.Entry<UUID, IsotopeDecayState>> iterator = ACTIVE_ISOTOPE_DECAYS.entrySet().iterator();

        while (iterator.hasNext()) {
            IsotopeDecayState state = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            ServerLevel serverLevel = server.getLevel(state.dimension());
            if (serverLevel == null || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // Pulses every 10 ticks.
            if (serverLevel.getGameTime() - state.lastPulse() < 10L) {
                continue;
            }

            state.lastPulse = serverLevel.getGameTime();
            // The number of random tries is max(6, radius): 6 for radius 4, 8 for radius 8. Each
            // picks a position within ±radius horizontally and ±2 vertically of the origin, so the
            // same block can be hit twice.
            for (int attempt = 0; attempt < Math.max(6, state.radius()); attempt++) {
                BlockPos pos = state.origin().offset(
                        serverLevel.random.nextInt(-state.radius(), state.radius() + 1),
                        serverLevel.random.nextInt(-2, 3),
                        serverLevel.random.nextInt(-state.radius(), state.radius() + 1));
                decayBlock(serverLevel, pos, caster);
            }
            sendSpellParticles(serverLevel, ParticleTypes.DRAGON_BREATH, state.origin().getX() + 0.5,
                    state.origin().getY() + 0.5, state.origin().getZ() + 0.5, 10,
                    state.radius() * 0.3, 0.5, state.radius() * 0.3, 0.02);
        }
    }

    private static void updateLootHijacks(MinecraftServer server) {
        Iterator<Map.Entry<UUID, LootHijackState>> iterator = ACTIVE_LOOT_HIJACKS.entrySet().iterator();

        while (iterator.hasNext()) {
            LootHijackState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.serverLevel().getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // Luck IV for 30 ticks, renewed every tick while the hijack lasts.
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 30, 3, false, false, true));
        }
    }


    /**
     * Expiry here uses >= rather than >. A stasis whose mobs all died is kept until expiry, and
     * then removed because the set is empty.
     */
    private static void updateTemporalStasis(MinecraftServer server) {
        Iterator<Map.Entry<UUID, TemporalStasisState>> it = ACTIVE_TEMPORAL_STASIS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TemporalStasisState> entry = it.next();
            TemporalStasisState state = entry.getValue();
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                it.remove();
                continue;
            }
            if (level.getGameTime() >= state.expiresAt()) {
                // Release all frozen mobs and deal delayed damage
                for (Map.Entry<UUID, StasisMobEntry> mobEntry : state.frozenMobs().entrySet()) {
                    var e = level.getEntity(mobEntry.getKey());
                    if (e instanceof Mob mob && mob.isAlive()) {
                        mob.setNoAi(false);
                        // The payoff uses the max health saved at freeze time. A mob frozen at 40
                        // max health takes 12.
                        float payoff = mobEntry.getValue().maxHealth() * TEMPORAL_STASIS_PAYOFF_FRACTION;
                        mob.hurt(level.damageSources().magic(), payoff);
                        sendSpellParticles(level, ParticleTypes.SOUL_FIRE_FLAME,
                                mob.getX(), mob.getY() + 1.0, mob.getZ(), 6, 0.4, 0.5, 0.4, 0.03);
                    }
                }
                // Each released mob leaves the set right after its payoff, so the damage is dealt
                // exactly once. A mob whose chunk is not loaded stays, and the state with it, until
                // it loads again and is released.
                state.frozenMobs().keySet().removeIf(mobId -> level.getEntity(mobId) != null);
                if (state.frozenMobs().isEmpty()) {
                    it.remove();
                }
                continue;
            }
            // Lock all frozen mobs in place
            boolean doParticles = level.getGameTime() % 8 == 0;
            // Every tick while active, each live frozen mob has its AI forced off, its velocity
            // zeroed, and it is teleported back if moved.
            Iterator<Map.Entry<UUID, StasisMobEntry>> mobIt = state.frozenMobs().entrySet().iterator();
            while (mobIt.hasNext()) {
                Map.Entry<UUID, StasisMobEntry> mobEntry = mobIt.next();
                var e = level.getEntity(mobEntry.getKey());
                // A mob whose chunk unloaded stays in the frozen set, since it is saved without AI
                // and only this set can release it once it is back. Mobs that died are pruned, so
                // they get no payoff on expiry.
                if (e == null) {
                    continue;
                }
                if (!(e instanceof Mob mob) || !mob.isAlive()) {
                    mobIt.remove();
                    continue;
                }
                mob.setNoAi(true);
                mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                Vec3 locked = mobEntry.getValue().lockedPos();
                // 0.5 is a squared distance, so a mob more than about 0.71 blocks from its lock is
                // snapped back.
                if (mob.position().distanceToSqr(locked) > 0.5) {
                    mob.teleportTo(locked.x, locked.y, locked.z);
                }
                if (doParticles) {
                    Vec3 pos = mob.getEyePosition();
                    level.sendParticles(ParticleTypes.SNOWFLAKE,
                            pos.x, pos.y, pos.z, 2, 0.25, 0.25, 0.25, 0.0);
                }
            }
        }
    }

    /**
     * Each tick ends the siphon if the player died, timed out or the pickaxe wore down, returning
     * the pickaxe. It keeps the floating pickaxe and drop pull going. When its action tick comes,
     * it either travels toward the current ore, mines it, or rescans for visible ore.
     */
    private static void updateVeinSiphons(MinecraftServer server) {
        Iterator<Map.Entry<UUID, VeinSiphonState>> iterator = ACTIVE_VEIN_SIPHONS.entrySet().iterator();

        while (iterator.hasNext()) {
            VeinSiphonState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            // An offline player's entry is kept, so the borrowed pickaxe is handed back once they
            // are back; nothing else holds it.
            if (entity == null) {
                continue;
            }
            // Expiry here uses >= rather than >.
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.serverLevel().getGameTime() >= state.expiresAt()) {
                clearVeinSiphonState(server, state);
                iterator.remove();
                continue;
            }

            if (!canUseVeinSiphonPickaxe(state.heldPickaxe())) {
                player.displayClientMessage(Component.translatable(
                        "ui.eldritch_expansion.vein_siphon_low_durability",
                        VEIN_SIPHON_MIN_REMAINING_DURABILITY), true);
                clearVeinSiphonState(server, state);
                iterator.remove();
                continue;
            }

            ServerLevel serverLevel = player.serverLevel();
            long gameTime = serverLevel.getGameTime();
            ItemEntity visualPickaxe = ensureVeinSiphonVisual(player, serverLevel, state);
            pullVeinSiphonDrops(player, serverLevel, state);
            // Drops are pulled every tick, but targeting and mining wait for nextActionTick.
            if (gameTime < state.nextActionTick()) {
                continue;
            }

            // The target is re-checked each action, since the player may have mined it, or it may
            // now be hidden behind a new block.
            if (state.targetPos() == null || !isVisibleOre(serverLevel, player, player.getEyePosition(), state.targetPos())) {
                state.setTargetPos(null);
            }

            // A new scan happens only when the queue is empty. Queued positions are popped
            // nearest-first from the last scan.
            if (state.targetPos() == null) {
                if (state.queuedTargets().isEmpty()) {
                    refillVeinSiphonTargets(player, serverLevel, state);
                }

                if (state.queuedTargets().isEmpty()) {
                    // With nothing to mine the pickaxe hovers in front of the player, and the next
                    // scan waits 5 ticks.
                    Vec3 idleTarget = player.getEyePosition().add(player.getLookAngle().scale(0.6));
                    state.setMinerPos(moveTowards(state.minerPos(), idleTarget, VEIN_SIPHON_TRAVEL_SPEED));
                    syncVeinSiphonVisual(visualPickaxe, player, state.minerPos());
                    state.nextActionTick = gameTime + VEIN_SIPHON_SCAN_INTERVAL_TICKS;
                    continue;
                }

                state.setTargetPos(state.queuedTargets().removeFirst());
            }

            // The pickaxe aims a tenth of a block above the block's center.
            Vec3 blockCenter = Vec3.atCenterOf(state.targetPos()).add(0.0, 0.1, 0.0);
            state.setMinerPos(moveTowards(state.minerPos(), blockCenter, VEIN_SIPHON_TRAVEL_SPEED));
            syncVeinSiphonVisual(visualPickaxe, player, state.minerPos());
            sendSpellParticles(serverLevel, ParticleTypes.ENCHANT, state.minerPos().x, state.minerPos().y, state.minerPos().z,
                    1, 0.05, 0.05, 0.05, 0.01);

            // 0.2 is squared, so the pickaxe must be within about 0.45 blocks before it mines.
            // Until then it moves again next tick.
            if (state.minerPos().distanceToSqr(blockCenter) > 0.2) {
                state.nextActionTick = gameTime + 1L;
                continue;
            }

            BlockPos minedPos = state.targetPos();
            state.setTargetPos(null);

            // Only mine if the position may still be mined and is still an ore
            if (canExpandedMine(serverLevel, minedPos) && serverLevel.getBlockState(minedPos).is(Tags.Blocks.ORES)) {
                // Success only adds particles and sound. The 3-tick delay below applies either
                // way.
                if (mineVeinSiphonBlock(player, state, minedPos)) {
                    sendSpellParticles(serverLevel, ParticleTypes.CRIT, blockCenter.x, blockCenter.y, blockCenter.z,
                            6, 0.2, 0.2, 0.2, 0.03);
                    serverLevel.playSound(null, blockCenter.x, blockCenter.y, blockCenter.z, SoundEvents.STONE_BREAK,
                            player.getSoundSource(), 0.65F, 1.0F + (serverLevel.random.nextFloat() * 0.2F));
                }
            }

            state.nextActionTick = gameTime + VEIN_SIPHON_MINE_DELAY_TICKS;
        }
    }

    /**
     * Puts the pickaxe in the empty main hand for one destroyBlock call, so the player's game mode
     * uses its enchantments and wear. It then stores the worn copy back and empties the hand
     * again. It refuses if the hand is not empty, for example after the player picked up an item,
     * so that item is never overwritten.
     */
    private static boolean mineVeinSiphonBlock(ServerPlayer player, VeinSiphonState state, BlockPos pos) {
        ItemStack heldDuringSiphon = state.heldPickaxe();
        if (!canUseVeinSiphonPickaxe(heldDuringSiphon) || !player.getMainHandItem().isEmpty()) {
            return false;
        }

        player.setItemInHand(InteractionHand.MAIN_HAND, heldDuringSiphon);
        boolean mined = player.gameMode.destroyBlock(pos);
        ItemStack updatedTool = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        state.setHeldPickaxe(updatedTool);
        return mined;
    }

    /**
     * Non-pickaxes never pass. Unbreakable items always pass. Otherwise remaining durability must
     * exceed 50: a pickaxe with max 250 and damage 200 has exactly 50 and fails.
     */
    private static boolean canUseVeinSiphonPickaxe(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof PickaxeItem)) {
            return false;
        }

        if (!stack.isDamageableItem()) {
            return true;
        }

        int remainingDurability = stack.getMaxDamage() - stack.getDamageValue();
        return remainingDurability > VEIN_SIPHON_MIN_REMAINING_DURABILITY;
    }

    /**
     * The pickaxe is returned only when the owner can be found. The floating display item is
     * discarded only if its dimension and entity are loaded.
     */
    private static void clearVeinSiphonState(MinecraftServer server, VeinSiphonState state) {
        LivingEntity owner = resolveLivingEntity(server, state.dimension(), state.playerId());
        if (owner instanceof ServerPlayer player) {
            restoreVeinSiphonPickaxe(player, state);
        }

        if (state.visualEntityId() == null) {
            return;
        }

        ServerLevel level = server.getLevel(state.dimension());
        if (level == null) {
            return;
        }

        Entity visualEntity = level.getEntity(state.visualEntityId());
        if (visualEntity != null) {
            visualEntity.discard();
        }
    }

    /**
     * Returns to the main hand if it is empty, else to the inventory, else drops at the player's
     * feet. Clearing the stored stack afterwards ensures it can never be given back twice.
     */
    private static void restoreVeinSiphonPickaxe(ServerPlayer player, VeinSiphonState state) {
        ItemStack pickaxe = state.heldPickaxe();
        if (pickaxe.isEmpty()) {
            return;
        }

        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        } else if (!player.getInventory().add(pickaxe)) {
            player.drop(pickaxe, false);
        }

        state.setHeldPickaxe(ItemStack.EMPTY);
    }

    /**
     * Reuses the living display entity, or spawns a new one-item copy of the pickaxe. 32767 is the
     * value vanilla treats as never pickable, and together with no gravity, invulnerability and
     * unlimited lifetime, the copy stays a pure visual until discarded.
     */
    private static ItemEntity ensureVeinSiphonVisual(ServerPlayer player, ServerLevel serverLevel, VeinSiphonState state) {
        if (state.visualEntityId() != null) {
            Entity existing = serverLevel.getEntity(state.visualEntityId());
            if (existing instanceof ItemEntity itemEntity && itemEntity.isAlive()) {
                return itemEntity;
            }
        }

        ItemStack visualStack = state.heldPickaxe().copyWithCount(1);
        ItemEntity visualPickaxe = new ItemEntity(serverLevel, state.minerPos().x, state.minerPos().y, state.minerPos().z, visualStack);
        visualPickaxe.setPickUpDelay(32767);
        visualPickaxe.setNoGravity(true);
        visualPickaxe.setInvulnerable(true);
        visualPickaxe.setGlowingTag(true);
        visualPickaxe.setUnlimitedLifetime();
        visualPickaxe.setDeltaMovement(Vec3.ZERO);
        serverLevel.addFreshEntity(visualPickaxe);
        state.setVisualEntityId(visualPickaxe.getUUID());
        return visualPickaxe;
    }

    /**
     * Moves the display item to the miner position each tick and reasserts its flags. The shown
     * stack is replaced when the pickaxe's components change, for example after mining wore it
     * down.
     */
    private static void syncVeinSiphonVisual(ItemEntity visualPickaxe, ServerPlayer player, Vec3 pos) {
        visualPickaxe.teleportTo(pos.x, pos.y, pos.z);
        visualPickaxe.setDeltaMovement(Vec3.ZERO);
        visualPickaxe.setNoGravity(true);
        visualPickaxe.setPickUpDelay(32767);
        visualPickaxe.hurtMarked = true;
        VeinSiphonState state = ACTIVE_VEIN_SIPHONS.get(player.getUUID());
        if (state == null || state.heldPickaxe().isEmpty()) {
            return;
        }

        ItemStack visualStack = state.heldPickaxe().copyWithCount(1);
        if (!ItemStack.isSameItemSameComponents(visualPickaxe.getItem(), visualStack)) {
            visualPickaxe.setItem(visualStack);
        }
    }

    /**
     * Candidates are sorted by distance from the pickaxe's current position, not the player's, and
     * the 28 nearest replace the old queue.
     */
    private static void refillVeinSiphonTargets(ServerPlayer player, ServerLevel serverLevel, VeinSiphonState state) {
        List<BlockPos> candidates = collectVisibleOreVeins(player, serverLevel);
        candidates.sort((left, right) -> Double.compare(
                Vec3.atCenterOf(left).distanceToSqr(state.minerPos()),
                Vec3.atCenterOf(right).distanceToSqr(state.minerPos())));

        state.queuedTargets().clear();
        for (int i = 0; i < Math.min(VEIN_SIPHON_MAX_TARGETS_PER_SCAN, candidates.size()); i++) {
            state.queuedTargets().addLast(candidates.get(i));
        }
    }

    /**
     * Moves at most distance toward to, snapping onto it when closer. From (0,0,0) to (2,0,0) with
     * 0.7 gives (0.7,0,0), and from (1.5,0,0) it gives (2,0,0).
     */
    private static Vec3 moveTowards(Vec3 from, Vec3 to, double distance) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length <= 0.0001 || length <= distance) {
            return to;
        }

        return from.add(delta.scale(distance / length));
    }

    /**
     * Pulls loose items within 16 blocks of the player toward their chest, clearing pickup delay
     * so they are collected on arrival. The display pickaxe is skipped, as are items more than 16
     * blocks (256 is 16²) from both the player and the pickaxe.
     */
    private static void pullVeinSiphonDrops(ServerPlayer player, ServerLevel serverLevel, VeinSiphonState state) {
        Vec3 minerPos = state.minerPos();
        Vec3 pullTarget = player.position().add(0.0, 0.7, 0.0);
        for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(VEIN_SIPHON_DROP_PULL_RANGE))) {
            if (!itemEntity.isAlive()) {
                continue;
            }

            if (state.visualEntityId() != null && state.visualEntityId().equals(itemEntity.getUUID())
                    || itemEntity.position().distanceToSqr(minerPos) > 256.0 && itemEntity.position().distanceToSqr(player.position()) > 256.0) {
                continue;
            }

            Vec3 offset = pullTarget.subtract(itemEntity.position());
            if (offset.lengthSqr() <= 0.0001) {
                continue;
            }

            itemEntity.setPickUpDelay(0);
            // Speed is 0.12 plus 0.02 per block of distance, capped at 0.38. An item 5 blocks away
            // moves at 0.22, and one 13 or more away at 0.38.
            Vec3 pull = offset.normalize().scale(Math.min(VEIN_SIPHON_DROP_PULL_SPEED, 0.12 + Math.sqrt(offset.lengthSqr()) * 0.02));
            itemEntity.setDeltaMovement(itemEntity.getDeltaMovement().scale(0.45).add(pull));
            itemEntity.hurtMarked = true;
        }
    }


    /**
     * Removes a condemnation and its reverse lookup entries once it expires or its dimension is
     * gone. After that, damage amplification and chaining stop for those mobs.
     */
    private static void updateEldritchCondemnations(MinecraftServer server) {
        Iterator<Map.Entry<UUID, EldritchCondemnationState>> it = ACTIVE_ELDRITCH_CONDEMNATIONS.entrySet().iterator();
        while (it.hasNext()) {
            EldritchCondemnationState state = it.next().getValue();
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                // Remove reverse lookup entries
                for (UUID id : state.condemnedMobs()) {
                    CONDEMNED_MOB_LOOKUP.remove(id);
                }
                it.remove();
                continue;
            }
            if (level.getGameTime() >= state.expiresAt()) {
                // Clean up reverse lookup
                for (UUID id : state.condemnedMobs()) {
                    CONDEMNED_MOB_LOOKUP.remove(id);
                }
                it.remove();
            }
        }
    }

    /**
     * Each tick, every item within 18 blocks is drawn toward a point half a block above the player
     * and tagged. The inventory is condensed every 4 ticks.
     */
    private static void updateParticleDeconstructions(MinecraftServer server) {
        Iterator<Map.Entry<UUID, ParticleDeconstructionState>> iterator = ACTIVE_PARTICLE_DECONSTRUCTIONS.entrySet().iterator();

        while (iterator.hasNext()) {
            ParticleDeconstructionState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.serverLevel().getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            ServerLevel serverLevel = player.serverLevel();
            for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(PARTICLE_DECONSTRUCTION_PULL_RANGE))) {
                Vec3 pull = player.position().add(0.0D, 0.5D, 0.0D).subtract(itemEntity.position());
                if (pull.lengthSqr() < 0.0001D) {
                    continue;
                }

                itemEntity.setDeltaMovement(itemEntity.getDeltaMovement().scale(0.45D).add(pull.normalize().scale(0.25D)));
                itemEntity.hurtMarked = true;
                itemEntity.addTag(PARTICLE_DECONSTRUCTION_TAG);
            }

            if (serverLevel.getGameTime() % PARTICLE_DECONSTRUCTION_CONDENSE_INTERVAL == 0L) {
                condensePlayerInventory(player);
            }
        }
    }

    /**
     * Removes every member's clone entry and discards the spawned copies. The template keeps
     * living untracked. With the dimension unloaded nothing is removed here, and the per-clone
     * pass cleans up later.
     */
    private static void discardFractalGroup(MinecraftServer server, FractalLegionGroupState groupState) {
        ServerLevel serverLevel = server.getLevel(groupState.dimension());
        if (serverLevel == null) {
            return;
        }

        for (UUID memberId : groupState.memberIds()) {
            SummonedCloneState state = ACTIVE_FRACTAL_CLONES.remove(memberId);
            Entity entity = serverLevel.getEntity(memberId);
            if (state != null && state.cloneEntity() && entity != null) {
                entity.discard();
            }
        }
    }

    /**
     * Air, or any block that can be broken. Blocks with negative destroy speed, such as bedrock,
     * are never overwritten by a paste.
     */
    private static boolean canArchitectReplace(ServerLevel serverLevel, BlockPos pos) {
        BlockState state = serverLevel.getBlockState(pos);
        return state.isAir() || state.getDestroySpeed(serverLevel, pos) >= 0.0F;
    }

    /**
     * Chunk 2,−1 spans x 32..48 and z −16..0. The vertical span is fixed at −64..384 whatever the
     * dimension's build range.
     */
    private static AABB getChunkBounds(int chunkX, int chunkZ) {
        double minX = chunkX * 16.0D;
        double minZ = chunkZ * 16.0D;
        return new AABB(minX, -64.0D, minZ, minX + 16.0D, 384.0D, minZ + 16.0D);
    }

    /**
     * Every other tick, tries 100 random columns in the chunk. In each it walks down from the
     * surface through at most 9 blocks and boosts the first one that can be bonemealed (three
     * bonemeals) or that ticks randomly (three random ticks). One block per column at most.
     */
    private static void updateWorldThreadGrowth(ServerLevel serverLevel, WorldThreadState state) {
        if ((serverLevel.getGameTime() % 2L) != 0L) {
            return;
        }

        for (int attempt = 0; attempt < WORLD_THREAD_GROWTH_MULTIPLIER; attempt++) {
            int x = state.chunkX() * 16 + serverLevel.random.nextInt(16);
            int z = state.chunkZ() * 16 + serverLevel.random.nextInt(16);
            int topY = serverLevel.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            int minY = Math.max(serverLevel.getMinBuildHeight(), topY - 8);

            for (int y = topY; y >= minY; y--) {
                BlockPos currentPos = new BlockPos(x, y, z);
                BlockState currentState = serverLevel.getBlockState(currentPos);
                if (currentState.getBlock() instanceof BonemealableBlock bonemealableBlock
                        && bonemealableBlock.isValidBonemealTarget(serverLevel, currentPos, currentState)) {
                    for (int boost = 0; boost < 3; boost++) {
                        bonemealableBlock.performBonemeal(serverLevel, serverLevel.random, currentPos, currentState);
                    }
                    break;
                }

                if (currentState.isRandomlyTicking()) {
                    for (int boost = 0; boost < 3; boost++) {
                        currentState.randomTick(serverLevel, currentPos, serverLevel.random);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Restores gravity to listed entities that have left the chunk, then makes everything else in
     * the chunk weightless. That includes items and projectiles, but not the caster or its allies.
     * Velocity is damped by 8% per tick, and living entities get Slow Falling.
     */
    private static void updateWorldThreadGravity(ServerLevel serverLevel, LivingEntity caster, WorldThreadState state, AABB chunkBounds) {
        restoreWorldThreadGravity(serverLevel, state, chunkBounds);
        for (Entity entity : serverLevel.getEntities(caster, chunkBounds, Entity::isAlive)) {
            if (entity instanceof LivingEntity livingEntity && caster != null && (livingEntity == caster || caster.isAlliedTo(livingEntity)
                    || livingEntity.isAlliedTo(caster))) {
                continue;
            }

            entity.setNoGravity(true);
            // Recorded so restoreWorldThreadGravity can switch gravity back on later.
            state.weightlessEntities().add(entity.getUUID());
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.92D, 0.92D, 0.92D));
            entity.hurtMarked = true;

            if (entity instanceof LivingEntity livingEntity) {
                livingEntity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, false, false, true));
            }
        }
    }

    /**
     * Gravity comes back for each entity the gravity mode made weightless that has left the chunk,
     * or for all of them once the state ends (no chunk bounds). While the state lasts, an entity
     * that is not loaded stays listed.
     */
    private static void restoreWorldThreadGravity(ServerLevel serverLevel, WorldThreadState state, AABB chunkBounds) {
        state.weightlessEntities().removeIf(entityId -> {
            Entity entity = serverLevel == null ? null : serverLevel.getEntity(entityId);
            // While the state runs, entities that are unloaded or still inside keep their entry
            // and their weightlessness.
            if (chunkBounds != null && (entity == null || entity.getBoundingBox().intersects(chunkBounds))) {
                return false;
            }
            if (entity != null) {
                entity.setNoGravity(false);
            }
            return true;
        });
    }

    /**
     * Luck III for 30 ticks to players standing in the chunk, renewed each tick.
     */
    private static void updateWorldThreadFortune(ServerLevel serverLevel, AABB chunkBounds) {
        for (ServerPlayer player : serverLevel.getEntitiesOfClass(ServerPlayer.class, chunkBounds)) {
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 30, 2, false, false, true));
        }
    }

    /**
     * Pulls every entity within 10 blocks on each axis sharply toward the cancelled explosion's
     * center. Non-allied living entities take 10 magic damage, but only when a caster is known.
     * The caster is left out of the query.
     */
    private static void triggerExplosionImplosion(ServerLevel serverLevel, Vec3 center, LivingEntity caster) {
        AABB bounds = new AABB(center.x - 10.0D, center.y - 10.0D, center.z - 10.0D, center.x + 10.0D, center.y + 10.0D, center.z + 10.0D);
        for (Entity entity : serverLevel.getEntities(caster, bounds, Entity::isAlive)) {
            Vec3 pull = center.subtract(entity.position());
            if (pull.lengthSqr() <= 0.0001D) {
                continue;
            }

            entity.setDeltaMovement(entity.getDeltaMovement().scale(0.2D).add(pull.normalize().scale(1.1D)));
            entity.hurtMarked = true;

            if (entity instanceof LivingEntity livingEntity && caster != null && !caster.isAlliedTo(livingEntity) && !livingEntity.isAlliedTo(caster)) {
                livingEntity.hurt(caster.damageSources().magic(), 10.0F);
            }
        }

        sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 40, 0.8D, 0.8D, 0.8D, 0.04D);
    }

    /**
     * Checks only the entry and the dimension. Expiry is enforced by updateLootHijacks removing
     * the entry.
     */
    private static boolean isLootHijackActive(Player player) {
        LootHijackState state = ACTIVE_LOOT_HIJACKS.get(player.getUUID());
        return state != null && player.level().dimension() == state.dimension();
    }

    private static boolean isParticleDeconstructionActive(Player player) {
        ParticleDeconstructionState state = ACTIVE_PARTICLE_DECONSTRUCTIONS.get(player.getUUID());
        return state != null && player.level().dimension() == state.dimension();
    }

    /**
     * For each non-empty slot, in order, findContainerMergeSlot either copies the stack into an
     * earlier empty slot or finds the first matching slot, which may be the stack's own, and grows
     * it. Example: diamonds ×5 in slot 0 grow to 10. With slot 0 empty and the diamonds in slot 1,
     * a 5-diamond copy lands in slot 0.
     */
    private static void duplicateContainerContents(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            int duplicateSlot = findContainerMergeSlot(container, stack);
            // -1 means the copy was already placed in an empty slot, or nothing matched.
            if (duplicateSlot >= 0) {
                // A matching stack grows only up to its stack size.
                ItemStack duplicate = container.getItem(duplicateSlot);
                duplicate.grow(Math.min(stack.getCount(), duplicate.getMaxStackSize() - duplicate.getCount()));
            }
        }

        container.setChanged();
    }

    // Places a copy into the first empty slot (returning -1), or returns the first slot holding the same item.
    private static int findContainerMergeSlot(Container container, ItemStack stack) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) {
                container.setItem(slot, stack.copy());
                return -1;
            }

            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Pairwise pass over every slot the inventory exposes, main slots, armor and offhand alike.
     * Items with a stack size of 1 cannot grow, so they never move.
     */
    private static void condensePlayerInventory(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack base = inventory.getItem(slot);
            if (base.isEmpty()) {
                continue;
            }

            for (int otherSlot = slot + 1; otherSlot < inventory.getContainerSize(); otherSlot++) {
                ItemStack other = inventory.getItem(otherSlot);
                if (other.isEmpty() || !ItemStack.isSameItemSameComponents(base, other)) {
                    continue;
                }

                // Later matching stacks are merged into the first slot holding that item, up to
                // its stack size, and emptied slots are cleared, so each item gathers in as few
                // slots as its stack size allows.
                int moved = Math.min(other.getCount(), base.getMaxStackSize() - base.getCount());
                base.grow(moved);
                other.shrink(moved);
                if (other.isEmpty()) {
                    inventory.setItem(otherSlot, ItemStack.EMPTY);
                }
            }
        }

        inventory.setChanged();
    }

    /**
     * Stone, deepslate and tuff turn to gravel. Cobblestone and cobbled deepslate turn to sand.
     * Logs and planks vanish with no drops. Ores are broken with drops through breakAbyssalBlock.
     * Air, block entities and unbreakable blocks are left alone.
     */
    private static void decayBlock(ServerLevel serverLevel, BlockPos pos, LivingEntity caster) {
        BlockState state = serverLevel.getBlockState(pos);
        if (state.isAir() || state.hasBlockEntity() || state.getDestroySpeed(serverLevel, pos) < 0.0F) {
            return;
        }

        BlockState decayedState = null;
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF)) {
            decayedState = Blocks.GRAVEL.defaultBlockState();
        } else if (state.is(Blocks.COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE)) {
            decayedState = Blocks.SAND.defaultBlockState();
        } else if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)) {
            decayedState = Blocks.AIR.defaultBlockState();
        } else if (state.is(Tags.Blocks.ORES)) {
            breakAbyssalBlock(serverLevel, caster, pos);
            return;
        }

        if (decayedState != null) {
            serverLevel.setBlockAndUpdate(pos, decayedState);
        }
    }

    /**
     * Per-axis minimum, so any two opposite corners give the same box. maxCorner below does the
     * same with maxima.
     */
    private static BlockPos minCorner(BlockPos first, BlockPos second) {
        return new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
    }

    private static BlockPos maxCorner(BlockPos first, BlockPos second) {
        return new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
    }

    /**
     * Picks a replacement ore. In the Nether it is ancient debris 8% of the time, else gold or
     * quartz evenly. In the End it is amethyst or obsidian. Elsewhere it is one of eight ores,
     * using the deepslate set when the block is deepslate or below Y 0.
     */
    private static BlockState getTransmutedOre(ServerLevel serverLevel, BlockPos pos) {
        BlockState currentState = serverLevel.getBlockState(pos);
        boolean deep = currentState.is(Blocks.DEEPSLATE) || pos.getY() < 0;

        if (serverLevel.dimension() == Level.NETHER) {
            if (serverLevel.random.nextFloat() < 0.08F) {
                return Blocks.ANCIENT_DEBRIS.defaultBlockState();
            }
            return serverLevel.random.nextBoolean() ? Blocks.NETHER_GOLD_ORE.defaultBlockState() : Blocks.NETHER_QUARTZ_ORE.defaultBlockState();
        }

        if (serverLevel.dimension() == Level.END) {
            return serverLevel.random.nextBoolean() ? Blocks.AMETHYST_BLOCK.defaultBlockState() : Blocks.OBSIDIAN.defaultBlockState();
        }

        Block[] surfaceOres = {
                Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE, Blocks.REDSTONE_ORE,
                Blocks.LAPIS_ORE, Blocks.GOLD_ORE, Blocks.DIAMOND_ORE, Blocks.EMERALD_ORE
        };
        Block[] deepOres = {
                Blocks.DEEPSLATE_COAL_ORE, Blocks.DEEPSLATE_COPPER_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
                Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_EMERALD_ORE
        };
        Block[] pool = deep ? deepOres : surfaceOres;
        return pool[serverLevel.random.nextInt(pool.length)].defaultBlockState();
    }

    /**
     * Drops are attracted every tick. A 3×3 pulse runs when the scheduled tick comes and is
     * rescheduled 10 ticks later.
     */
    private static void updateAbyssalMaws(MinecraftServer server) {
        Iterator<Map.Entry<UUID, AbyssalMawLink>> iterator = ACTIVE_MAWS.entrySet().iterator();

        while (iterator.hasNext()) {
            AbyssalMawLink link = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, link.dimension, link.casterId);
            // Uses the caster's level time, so a caster who changes dimension keeps the maw on
            // that level's clock.
            if (caster == null || !caster.isAlive() || caster.level().getGameTime() > link.expiresAt) {
                iterator.remove();
                continue;
            }

            long gameTime = caster.level().getGameTime();
            attractAbyssalDrops(caster, link);
            if (gameTime < link.nextPulseTick) {
                continue;
            }

            mineAbyssalPulse(caster, link);
            link.nextPulseTick = gameTime + ABYSSAL_PULSE_INTERVAL;
        }
    }

    /**
     * Breaks a 3×3 patch in the plane of the face the caster is looking at. Hitting a block's top
     * face (Y axis) breaks a flat 3×3 layer, and hitting a side breaks a vertical one.
     */
    private static void mineAbyssalPulse(LivingEntity caster, AbyssalMawLink link) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockHitResult hitResult = raycastBlock(caster, link.range);
        if (hitResult == null) {
            return;
        }

        BlockPos center = hitResult.getBlockPos();
        for (int first = -1; first <= 1; first++) {
            for (int second = -1; second <= 1; second++) {
                BlockPos pos = switch (hitResult.getDirection().getAxis()) {
                    case X -> center.offset(0, first, second);
                    case Y -> center.offset(first, 0, second);
                    case Z -> center.offset(first, second, 0);
                };
                breakAbyssalBlock(serverLevel, caster, pos);
            }
        }

        Vec3 hitLocation = hitResult.getLocation();
        sendSpellParticles(serverLevel, ParticleTypes.SOUL_FIRE_FLAME, hitLocation.x, hitLocation.y, hitLocation.z, 18, 0.75D, 0.75D, 0.75D, 0.02D);
        sendSpellParticles(serverLevel, ParticleTypes.LARGE_SMOKE, hitLocation.x, hitLocation.y, hitLocation.z, 12, 0.65D, 0.65D, 0.65D, 0.01D);
        serverLevel.playSound(null, hitLocation.x, hitLocation.y, hitLocation.z, SoundRegistry.EARTHQUAKE_IMPACT.get(), caster.getSoundSource(), 0.8F,
                0.9F + serverLevel.random.nextFloat() * 0.1F);
    }

    /**
     * Pulls every loose item within max(32, range + 4) toward a point just below the caster's
     * eyes. Items nearer the caster are pulled faster, and items below get at least 0.16 upward
     * speed so they can climb to it.
     */
    private static void attractAbyssalDrops(LivingEntity caster, AbyssalMawLink link) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        double attractionRange = Math.max(ABYSSAL_ITEM_PULL_RANGE_MIN, link.range + 4.0D);
        Vec3 pullTarget = caster.getEyePosition().subtract(0.0D, 0.35D, 0.0D);
        for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, caster.getBoundingBox().inflate(attractionRange))) {
            if (!itemEntity.isAlive()) {
                continue;
            }

            Vec3 offset = pullTarget.subtract(itemEntity.position());
            double distance = offset.length();
            if (distance <= 0.0001D) {
                continue;
            }

            itemEntity.setPickUpDelay(0);
            // With a range of 32, an item 30 blocks away moves at 0.45 + 2 × 0.09 = 0.63, and one
            // 10 blocks away reaches the 2.4 cap.
            Vec3 pull = offset.normalize()
                    .scale(Math.min(ABYSSAL_ITEM_PULL_SPEED, 0.45D + (attractionRange - distance) * 0.09D));
            Vec3 blendedMotion = itemEntity.getDeltaMovement().scale(0.35D).add(pull);
            if (offset.y > 0.0D) {
                blendedMotion = new Vec3(blendedMotion.x, Math.max(blendedMotion.y, 0.16D), blendedMotion.z);
            }
            itemEntity.setDeltaMovement(blendedMotion);
            // hasImpulse marks the velocity change for syncing to clients.
            itemEntity.hasImpulse = true;
        }
    }

    /**
     * Breaks one block as if mined with a netherite pickaxe (Fortune III for ores). A player
     * caster goes through playerDestroy, which handles drops the way a player break does; other
     * casters use Block.dropResources. Unloaded, air, liquid and unbreakable blocks are skipped.
     */
    private static void breakAbyssalBlock(ServerLevel serverLevel, LivingEntity caster, BlockPos pos) {
        if (!serverLevel.isLoaded(pos)) {
            return;
        }

        BlockState state = serverLevel.getBlockState(pos);
        if (state.isAir() || state.liquid() || state.getDestroySpeed(serverLevel, pos) < 0.0F) {
            return;
        }

        // The block entity is read before removal, because it is gone afterwards and its contents
        // decide the drops.
        BlockEntity blockEntity = state.hasBlockEntity() ? serverLevel.getBlockEntity(pos) : null;
        ItemStack tool = buildMiningTool(serverLevel, state.is(Tags.Blocks.ORES));
        // Plays the block-break effect for the state before it disappears.
        serverLevel.levelEvent(2001, pos, Block.getId(state));
        if (!serverLevel.removeBlock(pos, false)) {
            return;
        }

        if (caster instanceof Player player) {
            state.getBlock().playerDestroy(serverLevel, player, pos, state, blockEntity, tool);
        } else {
            Block.dropResources(state, serverLevel, pos, blockEntity, caster, tool);
        }
    }

    /**
     * A fresh netherite pickaxe, with Fortune III added through the level's enchantment registry
     * when fortune is asked for. The caster's held item never affects the drops.
     */
    private static ItemStack buildMiningTool(ServerLevel serverLevel, boolean fortune) {
        ItemStack tool = new ItemStack(Items.NETHERITE_PICKAXE);
        if (!fortune) {
            return tool;
        }

        Holder<Enchantment> fortuneHolder = serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE);
        EnchantmentHelper.updateEnchantments(tool, mutable -> mutable.set(fortuneHolder, 3));
        return tool;
    }

    /**
     * Ray along the look vector up to range, hitting block outlines and ignoring fluids. Returns
     * null when nothing solid is hit.
     */
    private static BlockHitResult raycastBlock(LivingEntity caster, double range) {
        Vec3 eyePosition = caster.getEyePosition();
        Vec3 lookVector = caster.getLookAngle();
        Vec3 end = eyePosition.add(lookVector.scale(range));
        BlockHitResult hitResult = caster.level().clip(new ClipContext(eyePosition, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
        return hitResult.getType() == HitResult.Type.BLOCK ? hitResult : null;
    }

    /**
     * Expiry removes the attack-speed modifier with exit effects. A missing or dead entity only
     * drops the entry. While active, particles show every 4 ticks and an ambient sound every 12.
     */
    private static void updateFeralDistortions(MinecraftServer server) {
        var iterator = ACTIVE_FERAL_DISTORTIONS.entrySet().iterator();

        while (iterator.hasNext()) {
            FeralDistortionLink link = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, link.dimension, link.entityId);
            if (entity == null || !entity.isAlive()) {
                iterator.remove();
                continue;
            }

            long gameTime = entity.level().getGameTime();
            if (gameTime > link.expiresAt) {
                clearFeralDistortion(entity);
                iterator.remove();
                continue;
            }

            if (gameTime % 4L == 0L && entity.level() instanceof ServerLevel serverLevel) {
                sendSpellParticles(serverLevel,
                        ParticleTypes.PORTAL,
                        entity.getX(),
                        entity.getY() + entity.getBbHeight() * 0.55D,
                        entity.getZ(),
                        12,
                        entity.getBbWidth() * 0.5D,
                        0.55D,
                        entity.getBbWidth() * 0.5D,
                        0.06D);
                sendSpellParticles(serverLevel,
                        ParticleTypes.SOUL_FIRE_FLAME,
                        entity.getX(),
                        entity.getY() + entity.getBbHeight() * 0.5D,
                        entity.getZ(),
                        10,
                        entity.getBbWidth() * 0.4D,
                        0.55D,
                        entity.getBbWidth() * 0.4D,
                        0.015D);
                sendSpellParticles(serverLevel,
                        ParticleTypes.SOUL,
                        entity.getX(),
                        entity.getY() + entity.getBbHeight() * 0.45D,
                        entity.getZ(),
                        8,
                        entity.getBbWidth() * 0.35D,
                        0.45D,
                        entity.getBbWidth() * 0.35D,
                        0.02D);
                sendSpellParticles(serverLevel,
                        ParticleTypes.ENCHANT,
                        entity.getX(),
                        entity.getY() + entity.getBbHeight() * 0.6D,
                        entity.getZ(),
                        10,
                        entity.getBbWidth() * 0.45D,
                        0.55D,
                        entity.getBbWidth() * 0.45D,
                        0.08D);
            }
            if (gameTime % FERAL_AMBIENT_SOUND_INTERVAL == 0L && entity.level() instanceof ServerLevel ambientLevel) {
                ambientLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundRegistry.VOID_TENTACLES_AMBIENT.get(), entity.getSoundSource(),
                        0.25F, 1.0F + ambientLevel.random.nextFloat() * 0.12F);
            }
        }
    }

    /**
     * Runs for every online player each tick, whether or not they ever cast. Attributes are
     * resynced from the current scale, the slam is tracked, threat coordination runs every 5 ticks
     * at scale 1.5 or more, and mobs are frightened every 10 ticks at 1.25 or more.
     */
    private static void updateMutableVisages(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            double scale = EldritchSpellRuntimeManager.getMutableVisageScale(player);
            boolean suppressThreatResponses = shouldSuppressMutableVisageThreatResponses(player);
            long gameTime = player.level().getGameTime();
            // Resyncing each tick keeps the bonuses matching the scale modifier, even after it
            // changed by other means.
            syncMutableVisageAttributes(player, scale);
            updateMutableVisageSlam(player, scale);

            if (scale >= 1.5D && gameTime % MUTABLE_VISAGE_THREAT_UPDATE_INTERVAL == 0L) {
                if (suppressThreatResponses) {
                    clearMutableVisageThreatTargets(player, scale);
                } else {
                    coordinateMutableVisageThreats(player, scale);
                }
            }
            if (!suppressThreatResponses && scale >= MUTABLE_VISAGE_PASSIVE_FEAR_SCALE && gameTime % 10L == 0L) {
                frightenNearbyMobs(player, scale);
            }
        }
    }

    /**
     * Below slam scale, a leftover state is reset and dropped once the player is on the ground.
     * Above it, leaving the ground starts a phase, sneaking in the air forces a dive, and landing
     * after at least 5 blocks of fall triggers the slam.
     */
    private static void updateMutableVisageSlam(ServerPlayer player, double scale) {
        UUID playerId = player.getUUID();
        boolean onGround = player.onGround();
        MutableVisageSlamState state = ACTIVE_MUTABLE_VISAGE_SLAMS.get(playerId);
        if (scale < MUTABLE_VISAGE_SLAM_SCALE) {
            if (state != null) {
                state.reset(onGround, player.getY());
                if (onGround) {
                    ACTIVE_MUTABLE_VISAGE_SLAMS.remove(playerId);
                }
            }
            return;
        }

        if (state == null) {
            state = new MutableVisageSlamState(onGround, player.getY());
            ACTIVE_MUTABLE_VISAGE_SLAMS.put(playerId, state);
        }

        // Only a step off the ground starts a phase, so being airborne when the scale is first
        // reached does not count.
        if (state.wasOnGround && !onGround) {
            state.active = true;
            state.launchY = player.getY();
            state.maxY = player.getY();
            state.fastFalling = false;
        }

        if (!onGround && state.active) {
            state.maxY = Math.max(state.maxY, player.getY());
            if (player.isShiftKeyDown()) {
                state.fastFalling = true;
                Vec3 motion = player.getDeltaMovement();
                // Each sneaking tick lowers vertical speed by 0.22 down to −1.85. At −0.5 it
                // becomes −0.72, and after about six more ticks it reaches the cap.
                double downwardVelocity = Math.max(MUTABLE_VISAGE_SLAM_FAST_FALL_SPEED, motion.y - MUTABLE_VISAGE_SLAM_FAST_FALL_ACCELERATION);
                player.setDeltaMovement(motion.x, downwardVelocity, motion.z);
                player.hurtMarked = true;
            }
            player.fallDistance = Math.min(player.fallDistance, MUTABLE_VISAGE_SLAM_FALL_DAMAGE_CAP);
        }

        if (onGround && !state.wasOnGround) {
            // Measured from the highest point, not the launch. Jumping 2 blocks up off a ledge and
            // landing 6 below the launch counts as 8.
            double fallDistance = Math.max(0.0D, state.maxY - player.getY());
            if (state.active && fallDistance >= MUTABLE_VISAGE_SLAM_MIN_FALL_DISTANCE) {
                // Fall distance is reset before the slam, so the landing causes no fall damage on
                // top of it.
                player.resetFallDistance();
                performMutableVisageSlam(player, scale, fallDistance);
            }
            state.reset(true, player.getY());
        } else if (onGround) {
            // Keeping both heights at the current Y while grounded means the next phase starts
            // from the real takeoff point.
            state.launchY = player.getY();
            state.maxY = player.getY();
        }

        state.wasOnGround = onGround;
    }

    /**
     * At scale 1.5: armor +2, toughness +1, speed about +22.5%, attack +1, reach +0.75, step +0.5.
     * At 0.5: armor −2, toughness −1, speed and jump about −29.3%, break speed −37.5%, reach
     * −0.75. At 1.0 every amount is zero and every modifier is removed.
     */
    private static void syncMutableVisageAttributes(LivingEntity entity, double scale) {
        updatePermanentModifier(entity, Attributes.ARMOR, MUTABLE_VISAGE_ARMOR_ID, getMutableVisageArmorBonus(scale), AttributeModifier.Operation.ADD_VALUE);
        updatePermanentModifier(entity, Attributes.ARMOR_TOUGHNESS, MUTABLE_VISAGE_ARMOR_TOUGHNESS_ID, getMutableVisageArmorToughnessBonus(scale), AttributeModifier.Operation.ADD_VALUE);
        updatePermanentModifier(entity, Attributes.MOVEMENT_SPEED, MUTABLE_VISAGE_MOVEMENT_SPEED_ID, getMutableVisageMovementSpeedModifier(scale), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updatePermanentModifier(entity, Attributes.ATTACK_DAMAGE, MUTABLE_VISAGE_ATTACK_DAMAGE_ID, getMutableVisageAttackDamageBonus(scale), AttributeModifier.Operation.ADD_VALUE);
        updatePermanentModifier(entity, Attributes.BLOCK_BREAK_SPEED, MUTABLE_VISAGE_BLOCK_BREAK_SPEED_ID, getMutableVisageBlockBreakSpeedModifier(scale), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updatePermanentModifier(entity, Attributes.BLOCK_INTERACTION_RANGE, MUTABLE_VISAGE_BLOCK_REACH_ID, getMutableVisageReachBonus(scale), AttributeModifier.Operation.ADD_VALUE);
        updatePermanentModifier(entity, Attributes.ENTITY_INTERACTION_RANGE, MUTABLE_VISAGE_ENTITY_REACH_ID, getMutableVisageReachBonus(scale), AttributeModifier.Operation.ADD_VALUE);
        updatePermanentModifier(entity, Attributes.JUMP_STRENGTH, MUTABLE_VISAGE_JUMP_STRENGTH_ID, getMutableVisageJumpModifier(scale), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updatePermanentModifier(entity, Attributes.STEP_HEIGHT, MUTABLE_VISAGE_STEP_HEIGHT_ID, getMutableVisageStepHeightBonus(scale), AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Stores a permanent modifier under id, replacing any earlier one, so calling it every tick
     * never stacks. Amounts within 0.0001 of zero remove the modifier instead, which is how
     * callers clear a bonus.
     */
    private static void updatePermanentModifier(LivingEntity entity,
                                                Holder<Attribute> attribute,
                                                ResourceLocation id,
                                                double amount,
                                                AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        if (Math.abs(amount) <= 0.0001D) {
            instance.removeModifier(id);
            return;
        }
        instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    private static double getMutableVisageArmorBonus(double scale) {
        return (scale - 1.0D) * 4.0D;
    }

    private static double getMutableVisageArmorToughnessBonus(double scale) {
        return (scale - 1.0D) * 2.0D;
    }

    /**
     * A square-root curve, so speed changes less than size: scale 1.5 gives sqrt(1.5) − 1 ≈ 0.225.
     */
    private static double getMutableVisageMovementSpeedModifier(double scale) {
        return Math.sqrt(scale) - 1.0D;
    }

    private static double getMutableVisageAttackDamageBonus(double scale) {
        return scale > 1.0D ? (scale - 1.0D) * 2.0D : 0.0D;
    }

    /**
     * Only shrinking slows mining: scale 0.5 gives −0.375.
     */
    private static double getMutableVisageBlockBreakSpeedModifier(double scale) {
        return scale < 1.0D ? -((1.0D - scale) * 0.75D) : 0.0D;
    }

    private static double getMutableVisageReachBonus(double scale) {
        return (scale - 1.0D) * 1.5D;
    }

    /**
     * Only shrinking lowers jump strength. Growing leaves it unchanged.
     */
    private static double getMutableVisageJumpModifier(double scale) {
        return scale > 1.0D ? 0.0D : Math.sqrt(scale) - 1.0D;
    }

    /**
     * Above scale 1.35 only, capped at 2 extra blocks.
     */
    private static double getMutableVisageStepHeightBonus(double scale) {
        return scale > 1.35D ? Math.min(2.0D, scale - 1.0D) : 0.0D;
    }

    public static int getMutableVisageMiningRadius(double scale) {
        if (scale > 1.0D) {
            return 1;
        }
        return 0;
    }

    /**
     * Starts as a cube of ±radius around center. Along the axis the block was hit from, the span
     * is replaced by one running 2 × radius deep into the block. Breaking the top face of
     * (10,64,10) with radius 1 gives x 9..11, y 62..64, z 9..11.
     */
    public static MutableVisageMiningBounds getMutableVisageMiningBounds(BlockPos center, Direction hitFace, int radius) {
        int minX = center.getX() - radius;
        int minY = center.getY() - radius;
        int minZ = center.getZ() - radius;
        int maxX = center.getX() + radius;
        int maxY = center.getY() + radius;
        int maxZ = center.getZ() + radius;
        Direction inward = hitFace.getOpposite();

        switch (inward.getAxis()) {
            case X -> {
                if (inward.getStepX() > 0) {
                    minX = center.getX();
                    maxX = center.getX() + radius * 2;
                } else {
                    minX = center.getX() - radius * 2;
                    maxX = center.getX();
                }
            }
            case Y -> {
                if (inward.getStepY() > 0) {
                    minY = center.getY();
                    maxY = center.getY() + radius * 2;
                } else {
                    minY = center.getY() - radius * 2;
                    maxY = center.getY();
                }
            }
            case Z -> {
                if (inward.getStepZ() > 0) {
                    minZ = center.getZ();
                    maxZ = center.getZ() + radius * 2;
                } else {
                    minZ = center.getZ() - radius * 2;
                    maxZ = center.getZ();
                }
            }
            default -> {
            }
        }

        return new MutableVisageMiningBounds(
                new BlockPos(minX, minY, minZ),
                new BlockPos(maxX, maxY, maxZ));
    }

    private static Direction resolveMutableVisageMiningDirection(ServerPlayer player, BlockPos origin) {
        // At least 5 blocks, and one more than the player's block reach, so the ray can still
        // reach the mined block.
        double range = Math.max(5.0D, player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + 1.0D);
        BlockHitResult hitResult = EldritchSpellRuntimeManager.raycastBlock(player, range);
        // The hit face is trusted only when the ray lands on the block being mined. Otherwise the
        // face the look vector hits is used: the one opposite its nearest axis.
        if (hitResult != null && hitResult.getType() == HitResult.Type.BLOCK && hitResult.getBlockPos().equals(origin)) {
            return hitResult.getDirection();
        }

        Vec3 look = player.getLookAngle();
        // getNearest gives the axis direction closest to the look vector, and its opposite is the
        // face a block in front would be hit on.
        return Direction.getNearest(look.x, look.y, look.z).getOpposite();
    }

    /**
     * Loaded, not air, not liquid, and not unbreakable.
     */
    private static boolean canExpandedMine(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.liquid() && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * Scans the cube ±10 around the player, keeping positions within 10 blocks of the player's
     * block position. Each visible ore seeds a breadth-first walk through neighbouring ore that is
     * also visible from the eyes, so ore hidden behind other ore is not gathered. The list is in
     * discovery order.
     */
    private static List<BlockPos> collectVisibleOreVeins(ServerPlayer player, ServerLevel serverLevel) {
        Vec3 eye = player.getEyePosition();
        BlockPos center = player.blockPosition();
        int minX = Mth.floor(player.getX() - VEIN_SIPHON_RADIUS);
        int maxX = Mth.floor(player.getX() + VEIN_SIPHON_RADIUS);
        int minY = Mth.floor(player.getY() - VEIN_SIPHON_RADIUS);
        int maxY = Mth.floor(player.getY() + VEIN_SIPHON_RADIUS);
        int minZ = Mth.floor(player.getZ() - VEIN_SIPHON_RADIUS);
        int maxZ = Mth.floor(player.getZ() + VEIN_SIPHON_RADIUS);
        Set<BlockPos> visited = new HashSet<>();
        List<BlockPos> harvested = new ArrayList<>();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos start = new BlockPos(x, y, z);
                    if (visited.contains(start) || !withinSiphonRadius(center, start) || !isVisibleOre(serverLevel, player, eye, start)) {
                        continue;
                    }

                    Deque<BlockPos> queue = new ArrayDeque<>();
                    queue.add(start);
                    visited.add(start);

                    while (!queue.isEmpty()) {
                        BlockPos current = queue.removeFirst();
                        harvested.add(current);

                        for (Direction direction : Direction.values()) {
                            BlockPos next = current.relative(direction);
                            if (visited.contains(next)
                                    || !withinSiphonRadius(center, next)
                                    || !isVisibleOre(serverLevel, player, eye, next)) {
                                continue;
                            }
                            visited.add(next);
                            queue.add(next);
                        }
                    }
                }
            }
        }

        return harvested;
    }

    /**
     * 100 is 10², matching VEIN_SIPHON_RADIUS.
     */
    private static boolean withinSiphonRadius(BlockPos center, BlockPos target) {
        return center.distSqr(target) <= 100.0D;
    }

    /**
     * An ore counts as visible when a ray from the eyes to its center first hits that very block,
     * ignoring fluids.
     */
    private static boolean isVisibleOre(ServerLevel serverLevel, ServerPlayer player, Vec3 eye, BlockPos pos) {
        if (!canExpandedMine(serverLevel, pos) || !serverLevel.getBlockState(pos).is(Tags.Blocks.ORES)) {
            return false;
        }

        Vec3 target = Vec3.atCenterOf(pos);
        BlockHitResult hitResult = serverLevel.clip(new ClipContext(
                eye,
                target,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player));
        return hitResult.getType() == HitResult.Type.BLOCK && hitResult.getBlockPos().equals(pos);
    }

    /**
     * Mobs that fear the player drop them as a target and path away. The radius is 8 + 6 × scale
     * horizontally (17 at scale 1.5) and 4 vertically. At 1.5 they flee 8 blocks at speed 1.15.
     */
    private static void frightenNearbyMobs(ServerPlayer player, double scale) {
        if (shouldSuppressMutableVisageThreatResponses(player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        double radius = 8.0D + scale * 6.0D;
        for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(radius, 4.0D, radius))) {
            if (!shouldFearScaledPlayer(mob, player, scale)) {
                continue;
            }
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
            Vec3 fleeVector = mob.position().subtract(player.position()).multiply(1.0D, 0.0D, 1.0D);
            // The fallbacks avoid normalizing a zero vector when the mob stands exactly on the
            // player.
            if (fleeVector.lengthSqr() < 0.0001D) {
                fleeVector = mob.getLookAngle().scale(-1.0D).multiply(1.0D, 0.0D, 1.0D);
            }
            if (fleeVector.lengthSqr() < 0.0001D) {
                fleeVector = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 destination = mob.position().add(fleeVector.normalize().scale(5.0D + scale * 2.0D));
            mob.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.0D + Math.min(0.5D, scale * 0.1D));
        }
    }

    /**
     * Creepers, skeletons and zombies never flee, since the coordination methods drive them
     * instead. Passive-category mobs flee from scale 1.25. Mobs listed by isStupidMob never flee.
     * Other hostiles flee from scale 1.5 when isTooBigForMobToChallenge agrees.
     */
    private static boolean shouldFearScaledPlayer(Mob mob, ServerPlayer player, double scale) {
        if (!mob.isAlive() || mob.isAlliedTo(player) || player.isAlliedTo(mob)) {
            return false;
        }
        if (mob instanceof Creeper || mob instanceof AbstractSkeleton || mob instanceof Zombie) {
            return false;
        }
        MobCategory category = mob.getType().getCategory();
        if (category.isFriendly()) {
            return scale >= MUTABLE_VISAGE_PASSIVE_FEAR_SCALE;
        }
        if (isStupidMob(mob)) {
            return false;
        }
        return scale >= MUTABLE_VISAGE_HOSTILE_FEAR_SCALE && isTooBigForMobToChallenge(player, mob, scale);
    }

    private static boolean isStupidMob(Mob mob) {
        return mob instanceof Zombie
                || mob instanceof Spider
                || mob instanceof Silverfish
                || mob instanceof Endermite
                || mob instanceof Slime;
    }

    /**
     * With 20 max health, scale 1.5 and 2 attack damage the player threat is 30 + 4 = 34. A
     * 20-health mob 0.6 wide scores 24.8, and 24.8 × 1.35 = 33.48, so it flees. Failing that, a
     * player at least 1.75 times the mob's width also wins.
     */
    private static boolean isTooBigForMobToChallenge(ServerPlayer player, Mob mob, double scale) {
        double playerThreat = player.getMaxHealth() * scale
                + player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0D;
        double mobThreat = mob.getMaxHealth() + mob.getBbWidth() * 8.0D;
        return playerThreat >= mobThreat * 1.35D || player.getBbWidth() >= mob.getBbWidth() * 1.75D;
    }

    /**
     * Creative and spectator players get targets cleared instead of coordinated attacks.
     */
    private static void coordinateMutableVisageThreats(ServerPlayer player, double scale) {
        if (shouldSuppressMutableVisageThreatResponses(player)) {
            clearMutableVisageThreatTargets(player, scale);
            return;
        }
        coordinateCreeperPack(player, scale);
        coordinateSkeletonLine(player, scale);
        coordinateZombieHorde(player, scale);
    }

    private static boolean shouldSuppressMutableVisageThreatResponses(ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    /**
     * Every mob targeting the player within max(30, 14 + 5 × scale) blocks horizontally and 4
     * vertically drops the target and stops pathing.
     */
    private static void clearMutableVisageThreatTargets(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        double radius = Math.max(30.0D, 14.0D + scale * 5.0D);
        for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(radius, 4.0D, radius),
                candidate -> candidate.isAlive() && candidate.getTarget() == player)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * One dimension's merged visual, rebuilt fresh each tick from all charges and bursts. solar
     * defaults to true.
     */
    private static final class SkyfallCelestialVisualState {
        private boolean activeCharge;
        private boolean solar;
        private float completion;
        private int burstTicks;

        private SkyfallCelestialVisualState() {
            this.solar = true;
        }
    }

    /**
     * Every creeper within 12 + 5 × scale blocks (19.5 at 1.5) targets and rushes the player. Once
     * two or more of a pack of at least two are within 8 blocks, every one within 10 blocks that
     * is not yet lit is ignited at once, so they blow together.
     */
    private static void coordinateCreeperPack(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        double radius = 12.0 + scale * 5.0;
        List<Creeper> creepers = serverLevel.getEntitiesOfClass(Creeper.class, player.getBoundingBox().inflate(radius, 4.0, radius), creeper -> creeper.isAlive());
        if (creepers.isEmpty()) {
            return;
        }

        int stagingCreepers = 0;
        for (Creeper creeper : creepers) {
            creeper.setTarget(player);
            creeper.getNavigation().moveTo(player, 1.15);
            if (creeper.distanceToSqr(player) <= 64.0) {
                stagingCreepers++;
            }
        }

        if (creepers.size() >= 2 && stagingCreepers >= 2) {
            for (Creeper creeper : creepers) {
                if (!creeper.isIgnited() && creeper.distanceToSqr(player) <= 100.0) {
                    creeper.ignite();
                }
            }
        }
    }

    /**
     * Bow skeletons within 30 blocks form a line on the side of the player where they mostly
     * stand. They hold about 20 blocks away, spaced 2.75 apart along the line, backing off when
     * closer than hold − 1 and closing in when farther than hold + 6.
     */
    private static void coordinateSkeletonLine(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        double radius = Math.max(MUTABLE_VISAGE_SKELETON_COORDINATION_RADIUS, 14.0 + scale * 5.0);
        List<AbstractSkeleton> skeletons = new ArrayList<>(serverLevel.getEntitiesOfClass(
                AbstractSkeleton.class,
                player.getBoundingBox().inflate(radius, 4.0, radius),
                skeleton -> skeleton.isAlive() && skeleton.getMainHandItem().is(Items.BOW)
        ));
        if (skeletons.isEmpty()) {
            return;
        }

        Vec3 groupOffset = Vec3.ZERO;
        for (AbstractSkeleton skeleton : skeletons) {
            groupOffset = groupOffset.add(skeleton.position().subtract(player.position()).multiply(1.0, 0.0, 1.0));
        }

        // The summed offsets point toward the group's average side. Fallbacks cover a group spread
        // evenly around the player.
        Vec3 lineDirection = groupOffset;
        if (lineDirection.lengthSqr() < 1.0E-4) {
            lineDirection = player.getLookAngle().scale(-1.0).multiply(1.0, 0.0, 1.0);
        }
        if (lineDirection.lengthSqr() < 1.0E-4) {
            lineDirection = new Vec3(1.0, 0.0, 0.0);
        }
        lineDirection = lineDirection.normalize();
        Vec3 perpendicular = new Vec3(-lineDirection.z, 0.0, lineDirection.x);
        // Sorting by position along the perpendicular gives each skeleton the slot nearest its
        // current place, so they do not cross paths.
        skeletons.sort(Comparator.comparingDouble(skeleton -> skeleton.position().subtract(player.position()).dot(perpendicular)));

        // 20 blocks at scale 1.5, plus 3 per scale step above that, up to 24.
        double holdDistance = MUTABLE_VISAGE_SKELETON_HOLD_DISTANCE + Math.min(4.0, Math.max(0.0, scale - 1.5) * 3.0);
        // With 3 skeletons centerSlot is 1, giving slot offsets −2.75, 0 and 2.75.
        double centerSlot = (skeletons.size() - 1) * 0.5;
        for (int index = 0; index < skeletons.size(); index++) {
            AbstractSkeleton skeleton = skeletons.get(index);
            skeleton.setTarget(player);

            double slotOffset = (index - centerSlot) * MUTABLE_VISAGE_SKELETON_LINE_SPACING;
            Vec3 horizontalOffset = skeleton.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            double distance = Math.sqrt(horizontalOffset.lengthSqr());
            Vec3 desired = player.position()
                    .add(lineDirection.scale(holdDistance))
                    .add(perpendicular.scale(slotOffset));

            if (distance < holdDistance - 1.0) {
                Vec3 retreat = player.position()
                        .add(lineDirection.scale(holdDistance + 3.0))
                        .add(perpendicular.scale(slotOffset));
                skeleton.getNavigation().moveTo(retreat.x, retreat.y, retreat.z, 1.2);
            } else if (distance > holdDistance + 6.0) {
                skeleton.getNavigation().moveTo(desired.x, skeleton.getY(), desired.z, 1.05);
            } else {
                skeleton.getNavigation().moveTo(desired.x, skeleton.getY(), desired.z, 0.95);
            }

            skeleton.lookAt(player, 30.0F, 30.0F);
        }
    }

    /**
     * Three or more zombies within 12 + 5 × scale blocks all attack together. Fewer drop the
     * player and flee 6 + 2 × scale blocks.
     */
    private static void coordinateZombieHorde(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        double radius = 12.0 + scale * 5.0;
        List<Zombie> zombies = serverLevel.getEntitiesOfClass(Zombie.class, player.getBoundingBox().inflate(radius, 4.0, radius), zombie -> zombie.isAlive());
        if (zombies.isEmpty()) {
            return;
        }

        boolean horde = zombies.size() >= 3;
        for (Zombie zombie : zombies) {
            if (horde) {
                zombie.setTarget(player);
                zombie.getNavigation().moveTo(player, 1.1);
                continue;
            }

            zombie.setTarget(null);
            Vec3 flee = zombie.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            if (flee.lengthSqr() < 1.0E-4) {
                flee = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 destination = zombie.position().add(flee.normalize().scale(6.0 + scale * 2.0));
            zombie.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.1);
        }
    }

    /**
     * Triggered on landing. A harmless explosion gives the shake, then living targets within the
     * radius take player-attack damage that shrinks with distance but never below 35%, plus
     * knockback and lift.
     */
    private static void performMutableVisageSlam(ServerPlayer player, double scale, double jumpHeight) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // At scale 1.5 the radius is 4.9 and an 8-block fall deals 8 + 0 + 9 = 17. A target 2.7
        // away gets the multiplier 1 − 2.7/5.4 = 0.5, so 8.5.
        double radius = getMutableVisageSlamRadius(scale);
        float damage = getMutableVisageSlamDamage(scale, jumpHeight);

        sendSpellParticles(serverLevel, ParticleTypes.EXPLOSION_EMITTER, player.getX(), player.getY() + 0.1, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        sendSpellParticles(serverLevel, ParticleTypes.CLOUD, player.getX(), player.getY() + 0.1, player.getZ(), 10, radius * 0.24, 0.08, radius * 0.24, 0.03);
        sendSpellParticles(serverLevel, ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY() + 0.15, player.getZ(), 8, radius * 0.18, 0.06, radius * 0.18, 0.02);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundRegistry.EARTHQUAKE_IMPACT.get(), player.getSoundSource(), 1.0F, 0.82F + serverLevel.random.nextFloat() * 0.08F);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundRegistry.DEAD_KING_SLAM.get(), player.getSoundSource(), 0.8F, 0.92F + serverLevel.random.nextFloat() * 0.08F);
        // Non-destructive explosion used for its screen shake; damage is applied manually below.
        serverLevel.explode(
                player,
                player.damageSources().explosion(player, player),
                MUTABLE_VISAGE_SCREEN_SHAKE_CALCULATOR,
                player.getX(),
                player.getY() + 0.1,
                player.getZ(),
                getMutableVisageSlamShakePower(scale),
                false,
                Level.ExplosionInteraction.NONE,
                ParticleTypes.EXPLOSION_EMITTER,
                ParticleTypes.EXPLOSION,
                SoundEvents.GENERIC_EXPLODE
        );

        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius, 2.5, radius))) {
            if (!canBeHitByMutableVisageSlam(player, target, radius)) {
                continue;
            }

            double distance = Math.sqrt(target.distanceToSqr(player));
            float distanceMultiplier = (float) Math.max(0.35, 1.0 - distance / (radius + 0.5));
            target.hurt(player.damageSources().playerAttack(player), damage * distanceMultiplier);

            Vec3 push = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            if (push.lengthSqr() < 1.0E-4) {
                push = new Vec3(1.0, 0.0, 0.0);
            }
            // At scale 1.5: knockback 0.61, lift 0.195.
            target.knockback(0.4F + (float) scale * 0.14F, -push.x, -push.z);
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.12 + scale * 0.05, 0.0));
            target.hurtMarked = true;
        }
    }

    private static double getMutableVisageSlamRadius(double scale) {
        return 2.5 + scale * 1.6;
    }

    private static float getMutableVisageSlamDamage(double scale, double jumpHeight) {
        return (float) (8.0 + (scale - 1.5) * 4.0 + Math.max(0.0, jumpHeight - 5.0) * 3.0);
    }

    /**
     * 1.58 at scale 1.5, never above 2.4.
     */
    private static float getMutableVisageSlamShakePower(double scale) {
        return (float) Math.min(2.4, 1.1 + scale * 0.32);
    }

    /**
     * Excludes the player, dead or other-level targets, the dragon and wither, allies, and
     * creative or spectator players. The radius check is horizontal only.
     */
    private static boolean canBeHitByMutableVisageSlam(ServerPlayer player, LivingEntity target, double radius) {
        if (target == player || !target.isAlive() || target.level() != player.level()) {
            return false;
        }
        if (isMajorSpellImmuneTarget(target)) {
            return false;
        }
        if (player.isAlliedTo(target) || target.isAlliedTo(player)) {
            return false;
        }
        if (target instanceof Player other && (other.isCreative() || other.isSpectator())) {
            return false;
        }

        Vec3 horizontalOffset = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
        return horizontalOffset.lengthSqr() <= radius * radius;
    }

    /**
     * Accepts null because the entity may be unresolvable at server stop.
     */
    private static void clearFeralDistortion(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.removeModifier(FERAL_ATTACK_SPEED_ID);
        }

        if (entity.level() instanceof ServerLevel serverLevel) {
            sendSpellParticles(serverLevel, ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(), 14, entity.getBbWidth() * 0.45, 0.55, entity.getBbWidth() * 0.45, 0.04);
            sendSpellParticles(serverLevel, ParticleTypes.SMOKE, entity.getX(), entity.getY() + entity.getBbHeight() * 0.45, entity.getZ(), 10, entity.getBbWidth() * 0.35, 0.4, entity.getBbWidth() * 0.35, 0.01);
            serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundRegistry.VOID_TENTACLES_LEAVE.get(), entity.getSoundSource(), 0.55F, 1.08F + serverLevel.random.nextFloat() * 0.08F);
        }
    }

    /**
     * Ends preparations whose caster is not a living player in the preparation's dimension.
     * Otherwise each tick marks whatever is looked at, redraws the marks every 8 ticks, and at the
     * deadline either fires the strikes or reports that nothing was marked.
     */
    private static void updatePreparedSkyfalls(MinecraftServer server) {
        Iterator<Map.Entry<java.util.UUID, PreparedSkyfall>> iterator = ACTIVE_PREPARED_SKYFALLS.entrySet().iterator();
        while (iterator.hasNext()) {
            PreparedSkyfall preparedSkyfall = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, preparedSkyfall.dimension, preparedSkyfall.casterId);
            if (!(caster instanceof ServerPlayer serverPlayer) || !serverPlayer.isAlive() || serverPlayer.level().dimension() != preparedSkyfall.dimension) {
                iterator.remove();
                continue;
            }

            collectPreparedSkyfallTarget(serverPlayer, preparedSkyfall);
            long gameTime = serverPlayer.level().getGameTime();
            if (gameTime % SKYFALL_MARK_RENDER_INTERVAL == 0L) {
                renderPreparedSkyfallMarks(serverPlayer.serverLevel(), preparedSkyfall);
            }

            if (gameTime >= preparedSkyfall.expiresAt) {
                if (preparedSkyfall.markedTargets.isEmpty()) {
                    serverPlayer.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_no_marks").withStyle(ChatFormatting.RED), true);
                } else {
                    queuePreparedSkyfall(serverPlayer.serverLevel(), serverPlayer, preparedSkyfall);
                }
                iterator.remove();
            }
        }
    }

    /**
     * Merges all live charges and bursts into one visual per dimension and passes each to
     * syncSkyfallCelestialState every tick. Dimensions that showed visuals last tick but have none
     * now get a single reset.
     */
    private static void updateSkyfallCelestialVisuals(MinecraftServer server) {
        Map<ResourceKey<Level>, SkyfallCelestialVisualState> visualStates = new HashMap<>();

        Iterator<Map.Entry<java.util.UUID, SkyfallCelestialChargeState>> chargeIterator = ACTIVE_SKYFALL_CELESTIAL_CHARGES.entrySet().iterator();
        while (chargeIterator.hasNext()) {
            SkyfallCelestialChargeState chargeState = chargeIterator.next().getValue();
            ServerLevel serverLevel = server.getLevel(chargeState.dimension);
            LivingEntity caster = resolveLivingEntity(server, chargeState.dimension, chargeState.casterId);
            if (serverLevel == null || caster == null || !caster.isAlive() || caster.level() != serverLevel || serverLevel.getGameTime() > chargeState.expiresAt) {
                chargeIterator.remove();
                continue;
            }

            SkyfallCelestialVisualState visualState = visualStates.computeIfAbsent(chargeState.dimension, ignored -> new SkyfallCelestialVisualState());
            // Among live charges in one dimension, the highest completion wins. On a tie, the
            // charge met later wins.
            if (!visualState.activeCharge || chargeState.completion >= visualState.completion) {
                visualState.activeCharge = true;
                visualState.solar = chargeState.solar;
                visualState.completion = chargeState.completion;
            }
        }

        Iterator<Map.Entry<ResourceKey<Level>, SkyfallCelestialBurstState>> burstIterator = ACTIVE_SKYFALL_CELESTIAL_BURSTS.entrySet().iterator();
        while (burstIterator.hasNext()) {
            Map.Entry<ResourceKey<Level>, SkyfallCelestialBurstState> entry = burstIterator.next();
            ResourceKey<Level> dimension = entry.getKey();
            SkyfallCelestialBurstState burstState = entry.getValue();
            ServerLevel serverLevel = server.getLevel(dimension);
            if (serverLevel == null || serverLevel.getGameTime() > burstState.expiresAt) {
                burstIterator.remove();
                continue;
            }

            SkyfallCelestialVisualState visualState = visualStates.computeIfAbsent(dimension, ignored -> new SkyfallCelestialVisualState());
            // burstTicks is the ticks left until the burst expires.
            visualState.burstTicks = Math.max(visualState.burstTicks, (int) Math.max(0L, burstState.expiresAt - serverLevel.getGameTime()));
            // The burst's solar flag applies unless a charge is active and the burst has 0 ticks
            // left.
            if (!visualState.activeCharge || visualState.burstTicks > 0) {
                visualState.solar = burstState.solar;
            }
        }

        Set<ResourceKey<Level>> activeDimensions = new HashSet<>();
        for (Map.Entry<ResourceKey<Level>, SkyfallCelestialVisualState> entry : visualStates.entrySet()) {
            ResourceKey<Level> dimension = entry.getKey();
            SkyfallCelestialVisualState visualState = entry.getValue();
            activeDimensions.add(dimension);
            EldritchExpansionNetwork.syncSkyfallCelestialState(dimension.location(), visualState.activeCharge, visualState.solar, visualState.completion, visualState.burstTicks);
        }

        // Reset dimensions that had visuals last tick but none now.
        for (ResourceKey<Level> dimension : new HashSet<>(ACTIVE_SKYFALL_VISUAL_DIMENSIONS)) {
            if (!activeDimensions.contains(dimension)) {
                EldritchExpansionNetwork.syncSkyfallCelestialState(dimension.location(), false, true, 0.0F, 0);
            }
        }

        ACTIVE_SKYFALL_VISUAL_DIMENSIONS.clear();
        ACTIVE_SKYFALL_VISUAL_DIMENSIONS.addAll(activeDimensions);
    }

    /**
     * Marks the entity under the crosshair once per target until maxMarks is reached. Looking at
     * an already marked target only refreshes its stored position.
     */
    private static void collectPreparedSkyfallTarget(ServerPlayer player, PreparedSkyfall preparedSkyfall) {
        if (preparedSkyfall.markedTargets.size() >= preparedSkyfall.maxMarks) {
            return;
        }

        LivingEntity target = getLookedAtSkyfallTarget(player, preparedSkyfall.radius);
        if (target == null || !canAffectSkyfall(player, target, preparedSkyfall.radius)) {
            return;
        }

        if (!preparedSkyfall.markedTargets.containsKey(target.getUUID())) {
            preparedSkyfall.markedTargets.put(target.getUUID(), target.position());
            player.serverLevel().sendParticles(preparedSkyfall.solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + 1.35, target.getZ(), 8, 0.2, 0.25, 0.2, preparedSkyfall.solar ? 0.015 : 0.0);
            player.serverLevel().sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 1.35, target.getZ(), 6, 0.18, 0.2, 0.18, 0.0);
            player.serverLevel().playSound(null, target.getX(), target.getY(), target.getZ(), preparedSkyfall.solar ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.RESPAWN_ANCHOR_CHARGE, player.getSoundSource(), 0.45F, preparedSkyfall.solar ? 1.25F : 0.7F);
            player.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_marked", preparedSkyfall.markedTargets.size(), preparedSkyfall.maxMarks), true);
            if (preparedSkyfall.markedTargets.size() >= preparedSkyfall.maxMarks) {
                player.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_marks_full").withStyle(ChatFormatting.GOLD), true);
            }
        } else {
            // Refresh the last known position of an already marked target.
            preparedSkyfall.markedTargets.put(target.getUUID(), target.position());
        }
    }

    /**
     * The ray is cut short at the first block, so entities behind walls cannot be marked. The
     * entity search follows that shortened ray inside a box swept along the look and grown by 1.5.
     */
    private static LivingEntity getLookedAtSkyfallTarget(ServerPlayer player, double radius) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(radius));
        BlockHitResult blockHitResult = player.level().clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (blockHitResult.getType() == HitResult.Type.BLOCK) {
            end = blockHitResult.getLocation();
        }
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, eye, end,
                player.getBoundingBox().expandTowards(look.scale(radius)).inflate(1.5),
                entity -> entity instanceof LivingEntity livingEntity && canAffectSkyfall(player, livingEntity, radius));
        return hit != null && hit.getEntity() instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    /**
     * Marks follow live targets. A target that died or left keeps a marker at its last stored
     * position.
     */
    private static void renderPreparedSkyfallMarks(ServerLevel serverLevel, PreparedSkyfall preparedSkyfall) {
        var iterator = preparedSkyfall.markedTargets.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            LivingEntity target = resolveLivingEntity(serverLevel.getServer(), preparedSkyfall.dimension, entry.getKey());
            Vec3 markerPos = entry.getValue();
            if (target != null && target.isAlive() && target.level() == serverLevel) {
                markerPos = target.position();
                entry.setValue(markerPos);
            }

            sendSpellParticles(serverLevel, ParticleTypes.END_ROD, markerPos.x, markerPos.y + 1.35, markerPos.z, 2, 0.16, 0.12, 0.16, 0.0);
            sendSpellParticles(serverLevel, preparedSkyfall.solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                    markerPos.x, markerPos.y + 1.35, markerPos.z, 1, 0.10, 0.08, 0.10, preparedSkyfall.solar ? 0.01 : 0.0);
        }
    }

    /**
     * Turns every mark into a strike keyed by a fresh random UUID, so strikes never collide in the
     * map.
     */
    private static void queuePreparedSkyfall(ServerLevel serverLevel, LivingEntity caster, PreparedSkyfall preparedSkyfall) {
        long gameTime = serverLevel.getGameTime();
        int index = 0;
        for (var entry : preparedSkyfall.markedTargets.entrySet()) {
            // Strikes are staggered 8 ticks apart and land 18 ticks after launch
            long launchTick = gameTime + index * SKYFALL_STRIKE_STAGGER_TICKS;
            ACTIVE_SKYFALL_STRIKES.put(UUID.randomUUID(), new SkyfallStrike(
                    preparedSkyfall.casterId,
                    entry.getKey(),
                    preparedSkyfall.dimension,
                    entry.getValue(),
                    launchTick,
                    launchTick + SKYFALL_BASE_DELAY_TICKS,
                    preparedSkyfall.solar,
                    preparedSkyfall.power,
                    preparedSkyfall.spellLevel,
                    preparedSkyfall.celestialDirection));
            index++;
        }

        sendSpellParticles(serverLevel, preparedSkyfall.solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                caster.getX(), caster.getY() + 1.0, caster.getZ(), 14, 0.20, 0.40, 0.20, preparedSkyfall.solar ? 0.02 : 0.0);
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.1, caster.getZ(), 8, 0.12, 0.30, 0.12, 0.0);
        serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                preparedSkyfall.solar ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.TRIDENT_THUNDER.value(),
                caster.getSoundSource(), 0.9F, preparedSkyfall.solar ? 1.1F : 0.8F);
    }

    /**
     * Same level, not the dragon or wither, not allied, not creative or spectator, and within
     * radius of the caster by straight-line distance.
     */
    private static boolean canAffectSkyfall(LivingEntity caster, LivingEntity target, double radius) {
        if (target == caster || !target.isAlive() || target.level() != caster.level()) {
            return false;
        }
        if (isMajorSpellImmuneTarget(target)) {
            return false;
        }
        if (caster.isAlliedTo(target) || target.isAlliedTo(caster)) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return caster.distanceToSqr(target) <= radius * radius;
    }

    /**
     * Each tick, a strike first updates its target position. Before launch it waits, during flight
     * it draws the trail, and at impact it explodes and is removed. A caster that cannot be found
     * at impact makes the damage unattributed magic.
     */
    private static void updateSkyfalls(MinecraftServer server) {
        Iterator<Map.Entry<UUID, SkyfallStrike>> iterator = ACTIVE_SKYFALL_STRIKES.entrySet().iterator();
        while (iterator.hasNext()) {
            SkyfallStrike strike = iterator.next().getValue();
            ServerLevel serverLevel = server.getLevel(strike.dimension);
            if (serverLevel == null) {
                iterator.remove();
                continue;
            }

            // Follow the target while it is alive; otherwise keep its last known position
            LivingEntity target = resolveLivingEntity(server, strike.dimension, strike.targetId);
            if (target != null && target.isAlive() && target.level() == serverLevel) {
                strike.impactTarget = target.position();
            }

            long gameTime = serverLevel.getGameTime();
            if (gameTime < strike.launchTick) {
                continue;
            }
            if (gameTime < strike.impactTick) {
                renderSkyfallTrail(serverLevel, strike);
                continue;
            }

            impactSkyfallStrike(serverLevel, strike, resolveLivingEntity(server, strike.dimension, strike.casterId));
            iterator.remove();
        }
    }

    /**
     * The head moves linearly from the launch point to the impact over the strike's delay. With 18
     * ticks the first trail tick draws it 1/18 of the way along. Four tail puffs trail back toward
     * the sky, 1.25 blocks apart.
     */
    private static void renderSkyfallTrail(ServerLevel serverLevel, SkyfallStrike strike) {
        Vec3 impactTarget = getSkyfallImpactTarget(serverLevel, strike);
        Vec3 launchPoint = getSkyfallLaunchPoint(serverLevel, strike, impactTarget);
        double progress = clamp((serverLevel.getGameTime() - strike.launchTick + 1.0)
                / Math.max(1.0, strike.impactTick - strike.launchTick), 0.0, 1.0);
        Vec3 meteorHead = launchPoint.add(impactTarget.subtract(launchPoint).scale(progress));

        for (int step = 0; step < 4; step++) {
            Vec3 tailPos = meteorHead.add(strike.celestialDirection.scale(step * 1.25));
            sendSpellParticles(serverLevel, strike.solar ? ParticleTypes.LARGE_SMOKE : ParticleTypes.ASH,
                    tailPos.x, tailPos.y, tailPos.z, 1, 0.08, 0.08, 0.08, 0.0);
        }

        sendSpellParticles(serverLevel, strike.solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                meteorHead.x, meteorHead.y, meteorHead.z, 2, 0.12, 0.12, 0.12, strike.solar ? 0.02 : 0.0);
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, meteorHead.x, meteorHead.y, meteorHead.z, 1, 0.05, 0.05, 0.05, 0.0);
    }

    /**
     * Distance is 34 + 1.75 × level + power × (1.5 solar or 2.0 lunar): level 3, power 2, lunar
     * gives 43.25. For upward directions it is shortened so the start stays 8 blocks under the
     * build limit, then clamped to 18..72.
     */
    private static Vec3 getSkyfallLaunchPoint(ServerLevel serverLevel, SkyfallStrike strike, Vec3 impactTarget) {
        double travelDistance = SKYFALL_TRAIL_DISTANCE + strike.spellLevel * 1.75 + strike.power * (strike.solar ? 1.5 : 2.0);
        // Keep the launch point below the build limit when coming from above
        if (strike.celestialDirection.y > 0.08) {
            double maxDistance = (serverLevel.getMaxBuildHeight() - 8.0 - impactTarget.y) / strike.celestialDirection.y;
            travelDistance = Math.min(travelDistance, maxDistance);
        }
        travelDistance = clamp(travelDistance, 18.0, 72.0);
        return impactTarget.add(strike.celestialDirection.scale(travelDistance));
    }

    /**
     * Lands on the column center at the top solid, non-leaf surface, which is never lower than the
     * minimum build height plus 1.
     */
    private static Vec3 getSkyfallImpactTarget(ServerLevel serverLevel, SkyfallStrike strike) {
        int blockX = Mth.floor(strike.impactTarget.x);
        int blockZ = Mth.floor(strike.impactTarget.z);
        int surfaceY = Math.max(serverLevel.getMinBuildHeight() + 1,
                serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ));
        return new Vec3(blockX + 0.5, surfaceY, blockZ + 0.5);
    }

    /**
     * Plays effects, then in order: primes TNT, carves the crater, scatters debris, deals damage.
     * Priming comes before carving because carving would remove TNT without lighting it.
     */
    private static void impactSkyfallStrike(ServerLevel serverLevel, SkyfallStrike strike, LivingEntity caster) {
        Vec3 impactTarget = getSkyfallImpactTarget(serverLevel, strike);
        // The block just under the surface point is the crater's center.
        BlockPos impactPos = BlockPos.containing(impactTarget.x, impactTarget.y - 1.0, impactTarget.z);
        int craterRadius = getSkyfallCraterRadius(strike);
        double blastRadius = getSkyfallBlastRadius(strike);
        float damage = getSkyfallDamage(strike);
        LivingEntity directTarget = resolveLivingEntity(serverLevel.getServer(), strike.dimension, strike.targetId);

        sendSpellParticles(serverLevel, strike.solar ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION,
                impactTarget.x, impactTarget.y + 0.15, impactTarget.z, strike.solar ? 2 : 3, 0.0, 0.0, 0.0, 0.0);
        sendSpellParticles(serverLevel, strike.solar ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE,
                impactTarget.x, impactTarget.y + 0.20, impactTarget.z, 16, blastRadius * 0.14, 0.20, blastRadius * 0.14, 0.02);
        sendSpellParticles(serverLevel, strike.solar ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.ASH,
                impactTarget.x, impactTarget.y + 0.10, impactTarget.z, 10, blastRadius * 0.12, 0.12, blastRadius * 0.12, 0.01);
        serverLevel.playSound(null, impactTarget.x, impactTarget.y, impactTarget.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, strike.solar ? 1.0F : 1.2F, strike.solar ? 1.35F : 0.75F);
        serverLevel.playSound(null, impactTarget.x, impactTarget.y, impactTarget.z,
                strike.solar ? SoundEvents.BLAZE_SHOOT : SoundRegistry.EARTHQUAKE_IMPACT.get(),
                strike.solar ? SoundSource.HOSTILE : SoundSource.PLAYERS, 0.9F, strike.solar ? 0.85F : 0.9F);

        // Radius one past the crater's catches TNT sitting on its rim.
        igniteSkyfallTnt(serverLevel, impactPos, craterRadius + 1);
        carveSkyfallCrater(serverLevel, impactPos, craterRadius);
        decorateSkyfallCrater(serverLevel, impactPos, craterRadius, strike.solar);
        damageSkyfallImpact(serverLevel, caster, directTarget, impactTarget, blastRadius, damage, strike.solar);
    }

    private static void igniteSkyfallTnt(ServerLevel serverLevel, BlockPos center, int radius) {
        for (int xOffset = -radius; xOffset <= radius; xOffset++) {
            // Down to the depth the crater is carved to (the radius given is one past the
            // crater's, and the carve stretches depth by 1.35), and at least two layers.
            for (int yOffset = -Math.max(2, (int) ((radius - 1) / 1.35)); yOffset <= 2; yOffset++) {
                for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                    BlockPos pos = center.offset(xOffset, yOffset, zOffset);
                    if (!serverLevel.isLoaded(pos) || !serverLevel.getBlockState(pos).is(Blocks.TNT)) {
                        continue;
                    }
                    serverLevel.removeBlock(pos, false);
                    PrimedTnt primedTnt = new PrimedTnt(serverLevel, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, null);
                    // A fuse of 20 to 35 ticks, so chained TNT goes off staggered.
                    primedTnt.setFuse(20 + serverLevel.random.nextInt(16));
                    serverLevel.addFreshEntity(primedTnt);
                }
            }
        }
    }

    /**
     * Solar uses max(2, 1 + level/2): level 5 gives 3. Lunar uses max(2, min(4, 2 +
     * floor(power))): power 1.6 gives 3, and power 3 or more gives the cap of 4.
     */
    private static int getSkyfallCraterRadius(SkyfallStrike strike) {
        return strike.solar
                ? Math.max(2, 1 + strike.spellLevel / 2)
                : Math.max(2, Math.min(4, 2 + (int) Math.floor(strike.power)));
    }

    /**
     * Solar: level 5 gives 4.75. Lunar: power 2 gives 4.6.
     */
    private static double getSkyfallBlastRadius(SkyfallStrike strike) {
        return strike.solar
                ? 3.0 + strike.spellLevel * 0.35
                : 3.2 + strike.power * 0.70;
    }

    /**
     * Solar: level 5 gives 30. Lunar: power 2 gives 28.
     */
    private static float getSkyfallDamage(SkyfallStrike strike) {
        return strike.solar
                ? (float) (20.0 + strike.spellLevel * 2.0)
                : (float) (22.0 + strike.power * 3.0);
    }

    /**
     * Removes blocks from one above the center down to radius below, inside an ellipsoid whose
     * vertical axis is shortened by 1.35. Blocks vanish without drops.
     */
    private static void carveSkyfallCrater(ServerLevel serverLevel, BlockPos center, int radius) {
        for (int xOffset = -radius; xOffset <= radius; xOffset++) {
            for (int yOffset = 1; yOffset >= -radius; yOffset--) {
                for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                    // Vertical offset is stretched so the crater is shallower than it is wide
                    double distance = xOffset * xOffset + zOffset * zOffset + Math.pow(yOffset * 1.35, 2);
                    // For radius 3 straight down, an offset of −2 gives 2.7² = 7.29 ≤ 9 and is
                    // carved, while −3 gives 16.4 and is not, so the pit is two blocks deep.
                    if (distance > radius * radius) {
                        continue;
                    }
                    BlockPos pos = center.offset(xOffset, yOffset, zOffset);
                    if (!canBreakSkyfallCraterBlock(serverLevel, pos)) {
                        continue;
                    }
                    BlockState state = serverLevel.getBlockState(pos);
                    // Level event 2001 plays the block break effect
                    serverLevel.levelEvent(2001, pos, Block.getId(state));
                    serverLevel.removeBlock(pos, false);
                }
            }
        }
    }

    /**
     * Loaded, not air, breakable, and holding no fluid. Waterlogged blocks are kept.
     */
    private static boolean canBreakSkyfallCraterBlock(ServerLevel serverLevel, BlockPos pos) {
        if (!serverLevel.isLoaded(pos)) {
            return false;
        }
        BlockState state = serverLevel.getBlockState(pos);
        return !state.isAir()
                && state.getDestroySpeed(serverLevel, pos) >= 0.0F
                && state.getFluidState().isEmpty();
    }

    /**
     * For columns inside a disc just smaller than the crater, each with a 28% chance, finds the
     * floor by walking down from radius above the center and puts a rock block on it. Solar
     * strikes add fire on top 35% of the time where fire can stay.
     */
    private static void decorateSkyfallCrater(ServerLevel serverLevel, BlockPos center, int radius, boolean solar) {
        for (int xOffset = -radius + 1; xOffset <= radius - 1; xOffset++) {
            for (int zOffset = -radius + 1; zOffset <= radius - 1; zOffset++) {
                double distance = xOffset * xOffset + zOffset * zOffset;
                if (distance > (radius - 0.35) * (radius - 0.35)) {
                    continue;
                }

                if (serverLevel.random.nextFloat() > 0.28F) {
                    continue;
                }

                BlockPos floorPos = center.offset(xOffset, radius, zOffset);
                // The walk stops one above the minimum build height, so a hollow column cannot
                // walk out of the world.
                while (floorPos.getY() > serverLevel.getMinBuildHeight() + 1
                        && serverLevel.getBlockState(floorPos).isAir()) {
                    floorPos = floorPos.below();
                }
                BlockPos placePos = floorPos.above();
                if (!serverLevel.getBlockState(placePos).isAir()) {
                    continue;
                }

                BlockState state = getSkyfallRockState(solar, serverLevel.random);
                serverLevel.setBlockAndUpdate(placePos, state);
                if (solar && serverLevel.random.nextFloat() < 0.35F) {
                    BlockPos firePos = placePos.above();
                    if (serverLevel.getBlockState(firePos).isAir()
                            && Blocks.FIRE.defaultBlockState().canSurvive(serverLevel, firePos)) {
                        serverLevel.setBlockAndUpdate(firePos, Blocks.FIRE.defaultBlockState());
                    }
                }
            }
        }
    }

    /**
     * Solar picks magma, netherrack or obsidian evenly. Lunar picks cobbled deepslate, deepslate,
     * basalt or blackstone evenly.
     */
    private static BlockState getSkyfallRockState(boolean solar, RandomSource random) {
        if (solar) {
            return switch (random.nextInt(3)) {
                case 0 -> Blocks.MAGMA_BLOCK.defaultBlockState();
                case 1 -> Blocks.NETHERRACK.defaultBlockState();
                default -> Blocks.OBSIDIAN.defaultBlockState();
            };
        }
        return switch (random.nextInt(4)) {
            case 0 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            case 1 -> Blocks.DEEPSLATE.defaultBlockState();
            case 2 -> Blocks.BASALT.defaultBlockState();
            default -> Blocks.BLACKSTONE.defaultBlockState();
        };
    }

    /**
     * The marked target takes the flat 50 plus knockback. Everyone else in a box reaching 2 blocks
     * below and 6 above the impact, and within radius plus their own width, takes falloff damage
     * with knockback. Solar strikes also set targets on fire.
     */
    private static void damageSkyfallImpact(ServerLevel serverLevel, LivingEntity caster, LivingEntity directTarget,
            Vec3 impactTarget, double radius, float damage, boolean solar) {
        // The dragon and wither are dropped as direct targets, and the area filter below skips
        // them too when the caster is known.
        if (directTarget != null && directTarget.isAlive() && directTarget.level() == serverLevel && isMajorSpellImmuneTarget(directTarget)) {
            directTarget = null;
        }

        if (directTarget != null && directTarget.isAlive() && directTarget.level() == serverLevel
                && (!(directTarget instanceof Player player) || (!player.isCreative() && !player.isSpectator()))) {
            if (caster != null) {
                directTarget.hurt(directTarget.damageSources().indirectMagic(caster, caster), SKYFALL_DIRECT_HIT_DAMAGE);
            } else {
                directTarget.hurt(directTarget.damageSources().magic(), SKYFALL_DIRECT_HIT_DAMAGE);
            }
            Vec3 directPush = directTarget.position().subtract(impactTarget).multiply(1.0, 0.0, 1.0);
            if (directPush.lengthSqr() < 1.0E-4) {
                directPush = new Vec3(1.0, 0.0, 0.0);
            }
            directTarget.knockback(0.90 + radius * 0.08, -directPush.x, -directPush.z);
            directTarget.setDeltaMovement(directTarget.getDeltaMovement().add(0.0, solar ? 0.34 : 0.40, 0.0));
            directTarget.hurtMarked = true;
            if (solar) {
                directTarget.igniteForSeconds(6.0F + (float) radius * 0.45F);
            }
        }

        AABB bounds = new AABB(impactTarget.x - radius, impactTarget.y - 2.0, impactTarget.z - radius,
                impactTarget.x + radius, impactTarget.y + 6.0, impactTarget.z + radius);
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, bounds)) {
            if (directTarget != null && target.getUUID().equals(directTarget.getUUID())) {
                continue;
            }
            // With a known caster, area targets must also be within radius + 8 of the caster, and
            // the caster and its allies are spared.
            if (caster != null && !canAffectSkyfall(caster, target, radius + 8.0)) {
                continue;
            }
            if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }

            double distance = target.position().distanceTo(impactTarget);
            if (distance > radius + target.getBbWidth()) {
                continue;
            }

            // Solar level 5 (radius 4.75, damage 30): a target 2.75 away takes 30 × 0.5 = 15.
            // Damage never drops below 6.
            float scaledDamage = (float) Math.max(6.0, damage * (1.0 - distance / (radius + 0.75)));
            if (caster != null) {
                target.hurt(target.damageSources().indirectMagic(caster, caster), scaledDamage);
            } else {
                target.hurt(target.damageSources().magic(), scaledDamage);
            }

            Vec3 push = target.position().subtract(impactTarget).multiply(1.0, 0.0, 1.0);
            if (push.lengthSqr() < 1.0E-4) {
                push = new Vec3(1.0, 0.0, 0.0);
            }
            target.knockback(0.50 + (solar ? 0.12 : 0.20) + radius * 0.05, -push.x, -push.z);
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, solar ? 0.22 : 0.30, 0.0));
            target.hurtMarked = true;

            if (solar) {
                target.igniteForSeconds(5.0F + (float) radius * 0.50F);
            }
        }
    }

    /**
     * Phase one keeps the target levitating with particles until launchTick. At launch the
     * levitation is removed and the target is flung horizontally away from the cast point and
     * upward. Phase two waits for it to land and then resolves the impact, or a creeper explosion.
     * Fall distance is cleared every tick, so the fall itself does no damage.
     */
    private static void updateUnbindings(MinecraftServer server) {
        java.util.Iterator<Map.Entry<UUID, UnbindingLink>> iterator = ACTIVE_UNBINDINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UnbindingLink> entry = iterator.next();
            UnbindingLink link = entry.getValue();
            LivingEntity target = resolveLivingEntity(server, link.dimension, link.targetId);
            // A link past expiresAt is dropped without any impact.
            if (target == null || !target.isAlive() || target.level().getGameTime() > link.expiresAt) {
                iterator.remove();
                continue;
            }
            if (!(target.level() instanceof ServerLevel serverLevel)) {
                iterator.remove();
                continue;
            }

            LivingEntity caster = resolveLivingEntity(server, link.dimension, link.casterId);
            long now = target.level().getGameTime();

            if (!link.launched) {
                target.resetFallDistance();
                sendSpellParticles(
                    serverLevel,
                    ParticleTypes.SOUL_FIRE_FLAME,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.5D,
                    target.getZ(),
                    8,
                    target.getBbWidth() * 0.5D,
                    target.getBbHeight() * 0.5D,
                    target.getBbWidth() * 0.5D,
                    0.01D
                );
                sendSpellParticles(
                    serverLevel,
                    ParticleTypes.SOUL,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.3D,
                    target.getZ(),
                    6,
                    target.getBbWidth() * 0.45D,
                    target.getBbHeight() * 0.4D,
                    target.getBbWidth() * 0.45D,
                    0.01D
                );

                if (now < link.launchTick) {
                    continue;
                }

                target.removeEffect(MobEffects.LEVITATION);
                // Direction is from the cast point to the target. A target exactly at the cast
                // point gets +X.
                Vec3 horizontal = target.position().subtract(link.origin).multiply(1.0D, 0.0D, 1.0D);
                if (horizontal.lengthSqr() < 1.0E-5D) {
                    horizontal = new Vec3(1.0D, 0.0D, 0.0D);
                }

                // Level 3: 1.21 horizontal and 0.49 up. Creepers get 0.5 more lift.
                double launchUpSpeed = 0.40D + link.spellLevel * 0.03D;
                if (target instanceof Creeper) {
                    launchUpSpeed += UNBINDING_CREEPER_VERTICAL_BONUS;
                }

                Vec3 launchVelocity = horizontal.normalize().scale(0.85D + link.spellLevel * 0.12D)
                    .add(0.0D, launchUpSpeed, 0.0D);
                target.setDeltaMovement(launchVelocity);
                target.hurtMarked = true;
                target.resetFallDistance();
                // Set here so the next tick skips the launch branch and starts waiting for a
                // landing.
                link.launched = true;
                serverLevel.playSound(
                    null,
                    target.getX(),
                    target.getY(),
                    target.getZ(),
                    SoundRegistry.RAISE_DEAD_FINISH.get(),
                    target.getSoundSource(),
                    1.0F,
                    0.95F
                );
                continue;
            }

            target.resetFallDistance();
            sendSpellParticles(
                serverLevel,
                ParticleTypes.LARGE_SMOKE,
                target.getX(),
                target.getY() + 0.4D,
                target.getZ(),
                4,
                target.getBbWidth() * 0.35D,
                0.2D,
                target.getBbWidth() * 0.35D,
                0.01D
            );

            if (!hasUnbindingImpactResolved(target, now, link)) {
                continue;
            }

            if (target instanceof Creeper creeper) {
                // Force immediate detonation once it lands from the anti-gravity toss.
                explodeUnboundCreeper(serverLevel, caster, creeper, link.spellLevel);
                iterator.remove();
                continue;
            }

            // Removed right after, so each target takes the impact once.
            applyUnbindingImpact(serverLevel, caster, target, link);
            iterator.remove();
        }
    }

    /**
     * Every 30 ticks the caster gets one new summon of its profile's type, as long as fewer than
     * 20 are alive. The caster must be found in the call's own dimension.
     */
    private static void updateHostileCalls(MinecraftServer server) {
        java.util.Iterator<Map.Entry<UUID, HostileCallState>> iterator = ACTIVE_HOSTILE_CALLS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, HostileCallState> entry = iterator.next();
            HostileCallState state = entry.getValue();

            ServerLevel serverLevel = server.getLevel(state.dimension());
            Entity caster = serverLevel == null ? null : serverLevel.getEntity(state.casterId());
            if (!(caster instanceof LivingEntity livingCaster) || !livingCaster.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // Dead or unloaded summons leave the set first, so the cap counts only mobs still
            // present.
            pruneHostileCallSummons(serverLevel, state);

            if (serverLevel.getGameTime() >= state.nextSpawnTick()) {
                if (state.summonedEntities().size() < HOSTILE_CALL_MAX_SUMMONS) {
                    Mob spawned = spawnHostileCallMob(serverLevel, livingCaster, state.profile());
                    if (spawned != null) {
                        state.summonedEntities().add(spawned.getUUID());
                    }
                }
                // Hostile Call spawns one mob every 1.5 seconds while the spell is active.
                state.setNextSpawnTick(serverLevel.getGameTime() + HOSTILE_CALL_SPAWN_INTERVAL_TICKS);
            }
        }
    }

    private static void pruneHostileCallSummons(ServerLevel serverLevel, HostileCallState state) {
        java.util.Iterator<UUID> summonIterator = state.summonedEntities().iterator();
        while (summonIterator.hasNext()) {
            UUID summonId = summonIterator.next();
            Entity summon = serverLevel.getEntity(summonId);
            if (!(summon instanceof Mob mob) || !mob.isAlive()) {
                summonIterator.remove();
            }
        }
    }

    /**
     * Makes one mob of the profile's type near the caster. Summons are persistent, so they stay
     * after the call ends, and are tagged "eldritch_hostile_call". Returns null if the type cannot
     * be created.
     */
    private static Mob spawnHostileCallMob(ServerLevel serverLevel, LivingEntity caster, HostileCallProfile profile) {
        Mob mob = profile.entityType().create(serverLevel);
        if (mob == null) {
            return null;
        }

        Vec3 spawnPos = findHostileCallSpawnPos(serverLevel, caster, mob);
        mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, serverLevel.random.nextFloat() * 360.0F, 0.0F);
        mob.setPersistenceRequired();
        mob.addTag("eldritch_hostile_call");
        serverLevel.addFreshEntity(mob);

        sendSpellParticles(
            serverLevel,
            ParticleTypes.SMOKE,
            mob.getX(),
            mob.getY() + 0.5D,
            mob.getZ(),
            10,
            0.2D,
            0.35D,
            0.2D,
            0.01D
        );
        sendSpellParticles(
            serverLevel,
            ParticleTypes.SOUL,
            mob.getX(),
            mob.getY() + 0.3D,
            mob.getZ(),
            8,
            0.15D,
            0.25D,
            0.15D,
            0.05D
        );
        sendSpellParticles(
            serverLevel,
            ParticleTypes.PORTAL,
            mob.getX(),
            mob.getY() + 0.7D,
            mob.getZ(),
            5,
            0.1D,
            0.15D,
            0.1D,
            0.03D
        );
        serverLevel.playSound(
            null,
            mob.getX(),
            mob.getY(),
            mob.getZ(),
            SoundRegistry.RAISE_DEAD_FINISH.get(),
            mob.getSoundSource(),
            0.6F,
            0.9F + serverLevel.random.nextFloat() * 0.2F
        );
        return mob;
    }

    /**
     * Tries six random spots 3 to 9 blocks from the caster at the caster's height, keeping the
     * first where the mob's box collides with nothing. Otherwise it uses the surface above the
     * last try.
     */
    private static Vec3 findHostileCallSpawnPos(ServerLevel serverLevel, LivingEntity caster, Mob mob) {
        Vec3 candidate = caster.position().add(0.0D, 0.1D, 0.0D);
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = serverLevel.random.nextDouble() * Math.PI * 2.0D;
            double distance = 3.0D + serverLevel.random.nextDouble() * 6.0D;
            candidate = caster.position().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
            mob.moveTo(candidate.x, candidate.y, candidate.z, serverLevel.random.nextFloat() * 360.0F, 0.0F);
            if (serverLevel.noCollision(mob, mob.getBoundingBox())) {
                return candidate;
            }
        }

        // No free spot found; fall back to the surface above the last candidate.
        BlockPos surface = serverLevel.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(candidate.x, candidate.y, candidate.z));
        return new Vec3(surface.getX() + 0.5D, surface.getY(), surface.getZ() + 0.5D);
    }

    /**
     * Landing counts only after the grace ticks. Then touching ground, a collision below, landing
     * in liquid, being in lava, or sitting in liquid without sinking faster than 0.05 each resolve
     * the impact.
     */
    private static boolean hasUnbindingImpactResolved(LivingEntity target, long gameTime, UnbindingLink link) {
        if (gameTime <= link.launchTick + UNBINDING_LAUNCH_GRACE_TICKS) {
            return false;
        }
        return target.onGround() || target.verticalCollisionBelow || target.hasLandedInLiquid() || target.isInLava() || (target.isInLiquid() && target.getDeltaMovement().y >= -0.05D);
    }

    /**
     * Level 3 deals 12 damage, with Weakness II and Slowness III for debuffDurationTicks.
     * Knockback 0.42 away from the cast point and 0.18 lift. A splash or cloud puff marks whether
     * it landed in liquid.
     */
    private static void applyUnbindingImpact(ServerLevel serverLevel, LivingEntity caster, LivingEntity target, UnbindingLink link) {
        target.hurt(getUnbindingImpactDamageSource(target, caster), getUnbindingImpactDamage(link.spellLevel));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, link.debuffDurationTicks, Math.min(2, link.spellLevel / 3), false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, link.debuffDurationTicks, 1 + link.spellLevel / 3, false, true, true));

        Vec3 knockback = target.position().subtract(link.origin).multiply(1.0D, 0.0D, 1.0D);
        if (knockback.lengthSqr() < 1.0E-4D) {
            knockback = target.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        }
        if (knockback.lengthSqr() < 1.0E-4D) {
            knockback = new Vec3(1.0D, 0.0D, 0.0D);
        }
        target.knockback(0.30D + link.spellLevel * 0.04D, -knockback.x, -knockback.z);
        target.setDeltaMovement(target.getDeltaMovement().add(0.0D, 0.12D + link.spellLevel * 0.02D, 0.0D));
        target.hurtMarked = true;
        if (target.hasLandedInLiquid() || target.isInLiquid()) {
            sendSpellParticles(
                serverLevel,
                ParticleTypes.SPLASH,
                target.getX(),
                target.getY() + 0.1D,
                target.getZ(),
                14,
                target.getBbWidth() * 0.4D,
                0.12D,
                target.getBbWidth() * 0.4D,
                0.02D
            );
        } else {
            sendSpellParticles(
                serverLevel,
                ParticleTypes.CLOUD,
                target.getX(),
                target.getY() + 0.1D,
                target.getZ(),
                12,
                target.getBbWidth() * 0.35D,
                0.15D,
                target.getBbWidth() * 0.35D,
                0.02D
            );
        }
        sendSpellParticles(
            serverLevel,
            ParticleTypes.SOUL_FIRE_FLAME,
            target.getX(),
            target.getY() + 0.2D,
            target.getZ(),
            10,
            target.getBbWidth() * 0.4D,
            0.15D,
            target.getBbWidth() * 0.4D,
            0.02D
        );
        sendSpellParticles(
            serverLevel,
            ParticleTypes.LARGE_SMOKE,
            target.getX(),
            target.getY() + 0.15D,
            target.getZ(),
            8,
            target.getBbWidth() * 0.35D,
            0.15D,
            target.getBbWidth() * 0.35D,
            0.01D
        );
        serverLevel.playSound(
            null,
            target.getX(),
            target.getY(),
            target.getZ(),
            SoundRegistry.DEAD_KING_SLAM.get(),
            target.getSoundSource(),
            0.95F,
            1.0F
        );
        serverLevel.playSound(
            null,
            target.getX(),
            target.getY(),
            target.getZ(),
            SoundRegistry.EARTHQUAKE_IMPACT.get(),
            target.getSoundSource(),
            0.5F,
            1.1F
        );
    }

    private static float getUnbindingImpactDamage(int spellLevel) {
        return UNBINDING_IMPACT_DAMAGE_BASE + spellLevel * UNBINDING_IMPACT_DAMAGE_PER_LEVEL;
    }

    /**
     * Credited to the caster when known, else plain magic.
     */
    private static DamageSource getUnbindingImpactDamageSource(LivingEntity target, LivingEntity caster) {
        if (caster == null) {
            return target.damageSources().magic();
        }
        return target.damageSources().indirectMagic(caster, caster);
    }

    /**
     * Explodes at a quarter of the creeper's height with power 3 + 0.2 × level, so level 5 gives
     * 4.0, without breaking blocks. The blast is credited to the caster when known. The creeper is
     * then discarded rather than killed, so it leaves no drops.
     */
    private static void explodeUnboundCreeper(ServerLevel serverLevel, LivingEntity caster, Creeper creeper, int spellLevel) {
        sendSpellParticles(
            serverLevel,
            ParticleTypes.EXPLOSION_EMITTER,
            creeper.getX(),
            creeper.getY() + 0.2D,
            creeper.getZ(),
            1,
            0.0D,
            0.0D,
            0.0D,
            0.0D
        );
        sendSpellParticles(
            serverLevel,
            ParticleTypes.SOUL_FIRE_FLAME,
            creeper.getX(),
            creeper.getY() + 0.3D,
            creeper.getZ(),
            20,
            creeper.getBbWidth() * 0.45D,
            0.2D,
            creeper.getBbWidth() * 0.45D,
            0.03D
        );

        serverLevel.explode(
            creeper,
            serverLevel.damageSources().explosion(creeper, caster == null ? creeper : caster),
            null,
            creeper.getX(),
            creeper.getY() + creeper.getBbHeight() * 0.25D,
            creeper.getZ(),
            UNBINDING_CREEPER_EXPLOSION_POWER_BASE + spellLevel * UNBINDING_CREEPER_EXPLOSION_POWER_PER_LEVEL,
            false,
            Level.ExplosionInteraction.NONE,
            ParticleTypes.EXPLOSION_EMITTER,
            ParticleTypes.EXPLOSION,
            SoundEvents.GENERIC_EXPLODE
        );
        creeper.discard();
    }

    /**
     * Refuses self, dead and other-level targets, the dragon and wither, creative or spectator
     * players, and allies. Distance is horizontal only.
     */
    private static boolean canAffectUnbinding(LivingEntity caster, LivingEntity target, double radius) {
        if (target == caster || !target.isAlive() || target.level() != caster.level()) {
            return false;
        }

        if (isMajorSpellImmuneTarget(target)) {
            return false;
        }

        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        if (caster.isAlliedTo(target) || target.isAlliedTo(caster)) {
            return false;
        }

        Vec3 horizontalOffset = target.position().subtract(caster.position()).multiply(1.0D, 0.0D, 1.0D);
        return horizontalOffset.lengthSqr() <= radius * radius;
    }

    /**
     * Looks up online players first, whatever dimension they are in, then the stored dimension,
     * then every other level. Callers therefore follow a player across dimensions, and the stored
     * dimension only speeds up the search for other entities. Returns null when the entity is not
     * loaded anywhere.
     */
    private static LivingEntity resolveLivingEntity(MinecraftServer server, ResourceKey<Level> dimension, UUID entityId) {
        ServerPlayer player = server.getPlayerList().getPlayer(entityId);
        if (player != null) {
            return player;
        }

        ServerLevel preferredLevel = server.getLevel(dimension);
        if (preferredLevel != null) {
            Entity entity = preferredLevel.getEntity(entityId);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }

        for (ServerLevel level : server.getAllLevels()) {
            if (level == preferredLevel) {
                continue;
            }
            Entity entity = level.getEntity(entityId);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * The same search as resolveLivingEntity, but for any entity type.
     */
    private static Entity resolveEntity(MinecraftServer server, ResourceKey<Level> dimension, UUID entityId) {
        ServerPlayer player = server.getPlayerList().getPlayer(entityId);
        if (player != null) {
            return player;
        }

        ServerLevel preferredLevel = server.getLevel(dimension);
        if (preferredLevel != null) {
            Entity entity = preferredLevel.getEntity(entityId);
            if (entity != null) {
                return entity;
            }
        }

        for (ServerLevel level : server.getAllLevels()) {
            if (level == preferredLevel) {
                continue;
            }
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The Ender Dragon and the Wither are skipped by the skyfall, slam and unbinding spells.
     */
    private static boolean isMajorSpellImmuneTarget(LivingEntity target) {
        return target instanceof EnderDragon || target instanceof WitherBoss;
    }

    /**
     * Doubles, rounds, halves. 1.26 becomes 1.5, and 0.74 becomes 0.5.
     */
    private static double roundToHalf(double value) {
        return Math.round(value * 2.0D) / 2.0D;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Wraps sendParticles so every effect is thinned by tuneParticleCount. A count of 0 sends
     * nothing.
     */
    private static void sendSpellParticles(
        ServerLevel serverLevel,
        ParticleOptions particle,
        double x,
        double y,
        double z,
        int count,
        double offsetX,
        double offsetY,
        double offsetZ,
        double speed
    ) {
        int tunedCount = tuneParticleCount(serverLevel, x, y, z, count);
        if (tunedCount <= 0) {
            return;
        }
        serverLevel.sendParticles(particle, x, y, z, tunedCount, offsetX, offsetY, offsetZ, speed);
    }

    /**
     * Starts at 82% of the asked count. Beyond 2 players within 90 blocks, each extra one trims
     * 8%, down to no less than 45%, and 10 or more players online trims 10% more. At least one
     * particle is always sent. Example: 32 asked with 5 nearby and 4 online gives 32 × 0.82 × 0.76
     * ≈ 20.
     */
    private static int tuneParticleCount(ServerLevel serverLevel, double x, double y, double z, int baseCount) {
        if (baseCount <= 0) {
            return 0;
        }

        double scale = 0.82D;
        int nearbyPlayers = 0;
        for (ServerPlayer player : serverLevel.players()) {
            if (player.distanceToSqr(x, y, z) <= 90.0D * 90.0D) {
                nearbyPlayers++;
            }
        }

        if (nearbyPlayers > 2) {
            scale *= clamp(1.0D - (nearbyPlayers - 2) * 0.08D, 0.45D, 1.0D);
        }

        if (serverLevel.getServer().getPlayerCount() >= 10) {
            scale *= 0.90D;
        }

        return Math.max(1, (int) Math.round(baseCount * scale));
    }

    /**
     * True when the entity lies within the radius of any aura in its own dimension, measured from
     * the caster's current position. Casters not loaded in that level are ignored.
     */
    private static boolean isInsideNullificationAura(Entity entity) {
        for (NullificationAuraState state : ACTIVE_NULLIFICATION_AURAS.values()) {
            if (entity.level().dimension() != state.dimension()) {
                continue;
            }

            Entity caster = entity.level() instanceof ServerLevel serverLevel ? serverLevel.getEntity(state.casterId()) : null;
            if (caster == null) {
                continue;
            }
            if (caster.position().distanceToSqr(entity.position()) <= state.radius() * state.radius()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items handed back for deleted projectiles: arrows, spectral arrows, tridents, and a fire
     * charge for any fireball or wither skull. Everything else drops nothing. A trident comes back
     * as a fresh default trident.
     */
    private static ItemStack getProjectileDrop(Projectile projectile) {
        return switch (projectile.getType().toString()) {
            default -> {
                if (projectile.getType() == EntityType.ARROW) {
                    yield new ItemStack(Items.ARROW);
                }
                if (projectile.getType() == EntityType.SPECTRAL_ARROW) {
                    yield new ItemStack(Items.SPECTRAL_ARROW);
                }
                if (projectile.getType() == EntityType.TRIDENT) {
                    yield new ItemStack(Items.TRIDENT);
                }
                if (projectile.getType() == EntityType.FIREBALL
                    || projectile.getType() == EntityType.SMALL_FIREBALL
                    || projectile.getType() == EntityType.DRAGON_FIREBALL
                    || projectile.getType() == EntityType.WITHER_SKULL) {
                    yield new ItemStack(Items.FIRE_CHARGE);
                }
                yield ItemStack.EMPTY;
            }
        };
    }

    /**
     * ENDERMAN adds 3 block and entity reach. WARDEN adds 20 max health and heals to full. BLAZE
     * adds 4 attack damage and turns on flight.
     */
    private static void applyBiomassProfile(ServerPlayer player, BiomassProfile profile) {
        switch (profile) {
            case ENDERMAN -> {
                updatePermanentModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BIOMASS_ENDERMAN_REACH_ID, 3.0D, AttributeModifier.Operation.ADD_VALUE);
                updatePermanentModifier(player, Attributes.ENTITY_INTERACTION_RANGE, BIOMASS_ENDERMAN_REACH_ID, 3.0D, AttributeModifier.Operation.ADD_VALUE);
            }
            case WARDEN -> {
                updatePermanentModifier(player, Attributes.MAX_HEALTH, BIOMASS_WARDEN_HEALTH_ID, 20.0D, AttributeModifier.Operation.ADD_VALUE);
                // Healed after the modifier, so the new max is used: 20 base health becomes 40.
                player.setHealth(player.getMaxHealth());
            }
            case BLAZE -> {
                updatePermanentModifier(player, Attributes.ATTACK_DAMAGE, BIOMASS_BLAZE_ATTACK_ID, 4.0D, AttributeModifier.Operation.ADD_VALUE);
                setFlightEnabled(player, true);
            }
        }
    }

    /**
     * The entity type to spawn plus the item and mob names, kept for display.
     */
    public record HostileCallProfile(EntityType<? extends Mob> entityType, Component triggerItemName, Component mobName) {
    }

    /**
     * Zero amounts remove each modifier. WARDEN health is cut down to the lowered max.
     */
    private static void clearBiomassProfile(ServerPlayer player, BiomassProfile profile) {
        switch (profile) {
            case ENDERMAN -> {
                updatePermanentModifier(
                        player,
                        Attributes.BLOCK_INTERACTION_RANGE,
                        BIOMASS_ENDERMAN_REACH_ID,
                        0.0D,
                        AttributeModifier.Operation.ADD_VALUE
                );
                updatePermanentModifier(
                        player,
                        Attributes.ENTITY_INTERACTION_RANGE,
                        BIOMASS_ENDERMAN_REACH_ID,
                        0.0D,
                        AttributeModifier.Operation.ADD_VALUE
                );
            }
            case WARDEN -> {
                updatePermanentModifier(
                        player,
                        Attributes.MAX_HEALTH,
                        BIOMASS_WARDEN_HEALTH_ID,
                        0.0D,
                        AttributeModifier.Operation.ADD_VALUE
                );
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
            }
            case BLAZE -> {
                updatePermanentModifier(
                        player,
                        Attributes.ATTACK_DAMAGE,
                        BIOMASS_BLAZE_ATTACK_ID,
                        0.0D,
                        AttributeModifier.Operation.ADD_VALUE
                );
                // Astral Ascension keeps its own flight; only revoke it when that is not active
                if (!ACTIVE_ASTRAL_ASCENSIONS.containsKey(player.getUUID())) {
                    setFlightEnabled(player, false);
                }
            }
        }
    }

    /**
     * Lets Astral Ascension's expiry leave flight on while a BLAZE profile is still active.
     */
    private static boolean hasBlazeFlight(ServerPlayer player) {
        BiomassState state = ACTIVE_BIOMASS_SYNTHESIS.get(player.getUUID());
        return state != null && state.profile() == BiomassProfile.BLAZE;
    }

    /**
     * Creative and spectator players are left alone, since their flight does not come from these
     * spells. Turning it off also ends current flight and restores the default flying speed.
     * onUpdateAbilities sends the new abilities to the client.
     */
    private static void setFlightEnabled(ServerPlayer player, boolean enabled) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }

        player.getAbilities().mayfly = enabled;
        if (!enabled) {
            player.getAbilities().flying = false;
            resetFlightTuning(player);
        }
        player.onUpdateAbilities();
    }

    /**
     * Halves the flying speed, and while the player flies, caps horizontal speed at 0.28 (0.42
     * sprinting) and vertical at ±0.16 (±0.20 sprinting). Horizontal motion (0.3, 0.4) has length
     * 0.5 and is scaled to (0.168, 0.224).
     */
    private static void applyAstralAscensionFlightTuning(ServerPlayer player) {
        player.getAbilities().setFlyingSpeed(ASTRAL_ASCENSION_FLYING_SPEED);
        if (!player.getAbilities().flying) {
            return;
        }

        Vec3 movement = player.getDeltaMovement();
        Vec3 horizontalMovement = new Vec3(movement.x, 0.0D, movement.z);
        double horizontalSpeed = horizontalMovement.length();
        double horizontalSpeedLimit = player.isSprinting() ? 0.42D : ASTRAL_ASCENSION_HORIZONTAL_SPEED_LIMIT;
        double verticalSpeedLimit = player.isSprinting() ? 0.20D : ASTRAL_ASCENSION_VERTICAL_SPEED_LIMIT;

        if (horizontalSpeed > horizontalSpeedLimit) {
            double scale = horizontalSpeedLimit / horizontalSpeed;
            horizontalMovement = horizontalMovement.scale(scale);
        }

        double verticalMovement = Mth.clamp(movement.y, -verticalSpeedLimit, verticalSpeedLimit);
        Vec3 adjustedMovement = new Vec3(horizontalMovement.x, verticalMovement, horizontalMovement.z);

        // Written back only when something was capped, so velocity is not resent every tick.
        if (!adjustedMovement.equals(movement)) {
            player.setDeltaMovement(adjustedMovement);
            player.hurtMarked = true;
        }
    }

    private static void resetFlightTuning(ServerPlayer player) {
        player.getAbilities().setFlyingSpeed(DEFAULT_PLAYER_FLYING_SPEED);
    }

    /**
     * nextAmbientSoundTick and lastWarnedSecond change each tick. The other fields are fixed at
     * cast.
     */
    private static final class FlightState {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;
        private long nextAmbientSoundTick;
        private int lastWarnedSecond;

        private FlightState(
                UUID playerId,
                ResourceKey<Level> dimension,
                long expiresAt,
                long nextAmbientSoundTick,
                int lastWarnedSecond
        ) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.expiresAt = expiresAt;
            this.nextAmbientSoundTick = nextAmbientSoundTick;
            this.lastWarnedSecond = lastWarnedSecond;
        }

        private UUID playerId() {
            return this.playerId;
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private long expiresAt() {
            return this.expiresAt;
        }

        private long nextAmbientSoundTick() {
            return this.nextAmbientSoundTick;
        }

        private void scheduleNextAmbientSound(long nextAmbientSoundTick) {
            this.nextAmbientSoundTick = nextAmbientSoundTick;
        }

        private int lastWarnedSecond() {
            return this.lastWarnedSecond;
        }

        private void setLastWarnedSecond(int lastWarnedSecond) {
            this.lastWarnedSecond = lastWarnedSecond;
        }
    }

    /**
     * The first corner alone means selecting, with an empty voxel list. origin is the captured
     * box's minimum corner, to which the voxel offsets are relative.
     */
    private static final class ArchitectsDecreeState {
        private final ResourceKey<Level> dimension;
        private final BlockPos firstCorner;
        private final BlockPos secondCorner;
        private final BlockPos origin;
        private final List<StructureVoxel> voxels;

        private ArchitectsDecreeState(
                ResourceKey<Level> dimension,
                BlockPos firstCorner,
                BlockPos secondCorner,
                BlockPos origin,
                List<StructureVoxel> voxels
        ) {
            this.dimension = dimension;
            this.firstCorner = firstCorner;
            this.secondCorner = secondCorner;
            this.origin = origin;
            this.voxels = voxels;
        }

        private static ArchitectsDecreeState selecting(ResourceKey<Level> dimension, BlockPos firstCorner) {
            return new ArchitectsDecreeState(dimension, firstCorner, null, null, List.of());
        }

        private static ArchitectsDecreeState captured(
                ResourceKey<Level> dimension,
                BlockPos firstCorner,
                BlockPos secondCorner,
                BlockPos origin,
                List<StructureVoxel> voxels
        ) {
            return new ArchitectsDecreeState(dimension, firstCorner, secondCorner, origin, voxels);
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private BlockPos firstCorner() {
            return this.firstCorner;
        }

        private List<StructureVoxel> voxels() {
            return this.voxels;
        }

        /**
         * Depends only on stored voxels. See the capture step for the empty case.
         */
        private boolean hasCapture() {
            return !this.voxels.isEmpty();
        }
    }

    /**
     * summonedEntities is a mutable set shared with the update, which adds new spawns and prunes
     * dead ones in place.
     */
    private static final class HostileCallState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final HostileCallProfile profile;
        private final Set<UUID> summonedEntities;
        private final long expiresAt;
        private long nextSpawnTick;

        private HostileCallState(
                UUID casterId,
                ResourceKey<Level> dimension,
                HostileCallProfile profile,
                Set<UUID> summonedEntities,
                long expiresAt,
                long nextSpawnTick
        ) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.profile = profile;
            this.summonedEntities = summonedEntities;
            this.expiresAt = expiresAt;
            this.nextSpawnTick = nextSpawnTick;
        }

        private UUID casterId() {
            return this.casterId;
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private HostileCallProfile profile() {
            return this.profile;
        }

        private Set<UUID> summonedEntities() {
            return this.summonedEntities;
        }

        private long expiresAt() {
            return this.expiresAt;
        }

        private long nextSpawnTick() {
            return this.nextSpawnTick;
        }

        private void setNextSpawnTick(long nextSpawnTick) {
            this.nextSpawnTick = nextSpawnTick;
        }
    }

    /**
     * heldPickaxe is the only copy of the player's pickaxe while the siphon runs and is swapped
     * for the worn copy after each block. nextActionTick is written directly by the update.
     * targetPos is the ore being approached, or null between targets.
     */
    private static final class VeinSiphonState {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;
        private long nextActionTick;
        private Vec3 minerPos;
        private ItemStack heldPickaxe;
        private final Deque<BlockPos> queuedTargets;
        private BlockPos targetPos;
        private UUID visualEntityId;

        private VeinSiphonState(
                UUID playerId,
                ResourceKey<Level> dimension,
                long expiresAt,
                long nextActionTick,
                Vec3 minerPos,
                ItemStack heldPickaxe
        ) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.expiresAt = expiresAt;
            this.nextActionTick = nextActionTick;
            this.minerPos = minerPos;
            this.heldPickaxe = heldPickaxe;
            this.queuedTargets = new ArrayDeque<>();
            this.targetPos = null;
            this.visualEntityId = null;
        }

        private UUID playerId() {
            return this.playerId;
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private long expiresAt() {
            return this.expiresAt;
        }

        private long nextActionTick() {
            return this.nextActionTick;
        }

        private Vec3 minerPos() {
            return this.minerPos;
        }

        private void setMinerPos(Vec3 minerPos) {
            this.minerPos = minerPos;
        }

        private ItemStack heldPickaxe() {
            return this.heldPickaxe;
        }

        private void setHeldPickaxe(ItemStack heldPickaxe) {
            this.heldPickaxe = heldPickaxe;
        }

        private Deque<BlockPos> queuedTargets() {
            return this.queuedTargets;
        }

        private BlockPos targetPos() {
            return this.targetPos;
        }

        private void setTargetPos(BlockPos targetPos) {
            this.targetPos = targetPos;
        }

        private UUID visualEntityId() {
            return this.visualEntityId;
        }

        private void setVisualEntityId(UUID visualEntityId) {
            this.visualEntityId = visualEntityId;
        }
    }
}
