package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class EldritchSpellRuntimeManager {
    /**
     * Active states are keyed by player UUID, so each player has at most one biomass state and one
     * ascension state at a time.
     */
    private static final Map<UUID, BiomassState> ACTIVE_BIOMASS_SYNTHESIS = new HashMap<>();
    private static final Map<UUID, FlightState> ACTIVE_ASTRAL_ASCENSIONS = new HashMap<>();
    private static final ResourceLocation BIOMASS_ENDERMAN_REACH_ID =
            EldritchExpansion.id("biomass_enderman_reach");
    private static final ResourceLocation BIOMASS_WARDEN_HEALTH_ID =
            EldritchExpansion.id("biomass_warden_health");
    private static final ResourceLocation BIOMASS_BLAZE_ATTACK_ID =
            EldritchExpansion.id("biomass_blaze_attack");

    public enum BiomassProfile {
        ENDERMAN,
        WARDEN,
        BLAZE
    }

    /**
     * Removes the stat bonus of one biomass profile by setting its modifier to 0.0 under the same
     * id, so the id, attribute and operation here must match the ones used when the profile was
     * applied.
     */
    private static void clearBiomassProfile(ServerPlayer player, BiomassProfile profile) {
        switch (profile) {
            case ENDERMAN -> {
                // Enderman reach uses one id on both the block and the entity interaction range,
                // so both attributes must be cleared, or one reach bonus stays behind.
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
                // Lowering max health does not by itself bring current health down, so clamp it
                // here, or the player would keep health above the new maximum.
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
     * True only while a BLAZE biomass state is active for this player. Any other profile, or no
     * state, returns false.
     */
    private static boolean hasBlazeFlight(ServerPlayer player) {
        BiomassState state = ACTIVE_BIOMASS_SYNTHESIS.get(player.getUUID());
        return state != null && state.profile() == BiomassProfile.BLAZE;
    }

    private static void setFlightEnabled(ServerPlayer player, boolean enabled) {
        // Creative and spectator players fly on their own. Leave their abilities alone so that
        // ending a spell never takes away flight they had anyway.
        if (player.isCreative() || player.isSpectator()) {
            return;
        }

        player.getAbilities().mayfly = enabled;
        // Turning off mayfly alone would leave a player in mid-air still flying. Clearing flying
        // and restoring the default speed makes them fall normally.
        if (!enabled) {
            player.getAbilities().flying = false;
            resetFlightTuning(player);
        }
        // Sends the changed abilities to the client. Without it, the client keeps the old flight
        // state.
        player.onUpdateAbilities();
    }

    private static void applyAstralAscensionFlightTuning(ServerPlayer player) {
        // Ascension flight runs at half the 0.05 speed that resetFlightTuning restores. The speed
        // is set on every call, even when the player is not flying.
        player.getAbilities().setFlyingSpeed(0.025F);
        if (!player.getAbilities().flying) {
            return;
        }

        // Only the horizontal part is scaled, so direction is kept. For example, with horizontal
        // speed 0.56 and no sprint, the limit is 0.28, the scale is 0.5, and x and z are each
        // halved. The vertical part is clamped on its own, so a fast climb or dive is cut to
        // ±0.16, or ±0.20 while sprinting.
        Vec3 movement = player.getDeltaMovement();
        Vec3 horizontalMovement = new Vec3(movement.x, 0.0D, movement.z);
        double horizontalSpeed = horizontalMovement.length();
        double horizontalSpeedLimit = player.isSprinting() ? 0.42D : 0.28D;
        double verticalSpeedLimit = player.isSprinting() ? 0.20D : 0.16D;

        if (horizontalSpeed > horizontalSpeedLimit) {
            double scale = horizontalSpeedLimit / horizontalSpeed;
            horizontalMovement = horizontalMovement.scale(scale);
        }

        double verticalMovement = Mth.clamp(movement.y, -verticalSpeedLimit, verticalSpeedLimit);
        Vec3 adjustedMovement = new Vec3(horizontalMovement.x, verticalMovement, horizontalMovement.z);

        // Velocity is written back only when a limit was hit. hurtMarked makes the server send the
        // new motion to the client, which would otherwise keep predicting the faster movement.
        if (!adjustedMovement.equals(movement)) {
            player.setDeltaMovement(adjustedMovement);
            player.hurtMarked = true;
        }
    }

    /**
     * 0.05 is the flying speed this class treats as normal. It is the value used to undo the
     * ascension tuning.
     */
    private static void resetFlightTuning(ServerPlayer player) {
        player.getAbilities().setFlyingSpeed(0.05F);
    }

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

    private record NullificationAuraState(
            UUID casterId,
            ResourceKey<Level> dimension,
            double radius,
            long expiresAt
    ) {
    }

    private record BiomassState(UUID playerId, ResourceKey<Level> dimension, BiomassProfile profile, long expiresAt) {
    }

    /**
     * A mutable class rather than a record, because the next ambient sound tick and the last
     * warned second change while the flight lasts.
     */
    private static final class FlightState {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;
        private long nextAmbientSoundTick;
        /**
         * Stores the last second a warning was given for, so the same countdown second is not
         * warned twice.
         */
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

    private record TerminalVelocityState(UUID entityId, ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * Holds the dimension of the capture together with its corners and voxels.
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

        /**
         * The first stage of the decree, before a second corner is chosen. secondCorner and origin
         * stay null until a capture is made with captured().
         */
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
         * A selection in progress has only its first corner and an empty voxel list. This means a
         * captured region with no voxels also counts as having no capture.
         */
        private boolean hasCapture() {
            return !this.voxels.isEmpty();
        }
    }

    /**
     * offset is stored relative to the capture origin, not as a world position.
     */
    private record StructureVoxel(BlockPos offset, BlockState state) {
    }

    private record PrimordialEchoState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record SpellSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record EventHorizonState(
            UUID casterId,
            ResourceKey<Level> dimension,
            Vec3 center,
            double radius,
            int spellLevel,
            long expiresAt,
            Map<UUID, Long> collapsedTargets
    ) {
    }

    private record VectorReflectionState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record SummonedCloneState(
            UUID groupId,
            UUID entityId,
            boolean cloneEntity,
            ResourceKey<Level> dimension,
            long expiresAt
    ) {
    }

    public record HostileCallProfile(
            EntityType<? extends Mob> entityType,
            Component triggerItemName,
            Component mobName
    ) {
    }

    /**
     * The set of summoned entity ids and the next spawn tick change during the spell. The other
     * fields stay fixed for the spell's duration.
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
     * All members share one health pool. sharedHealth is the only mutable field, and maxHealth is
     * its fixed cap.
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

    private record WorldThreadState(
            UUID casterId,
            ResourceKey<Level> dimension,
            int chunkX,
            int chunkZ,
            WorldThreadMode mode,
            long expiresAt
    ) {
    }

    /**
     * absorbedMass always starts at 0 and is the only field that changes after construction.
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

    /**
     * targetPos and visualEntityId start as null, and the target queue starts empty. Code reading
     * them must allow for "nothing chosen yet".
     */
    private static final class VeinSiphonState {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;
        private long nextActionTick;
        private Vec3 minerPos;
        /**
         * The held pickaxe can be replaced through setHeldPickaxe.
         */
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

    private record ManaSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt, float manaPerSecond) {
    }

    /**
     * lastPulse is the tick of the previous pulse. It is set at construction and can be read back
     * through lastPulse().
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

    private record LootHijackState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record TemporalStasisState(
            UUID casterId,
            ResourceKey<Level> dimension,
            Map<UUID, StasisMobEntry> frozenMobs,
            long expiresAt
    ) {
    }

    /**
     * lockedPos is the position a frozen mob is held at. maxHealth is kept alongside it for each
     * mob.
     */
    private record StasisMobEntry(Vec3 lockedPos, float maxHealth) {
    }

    private record EldritchCondemnationState(
            UUID casterId,
            ResourceKey<Level> dimension,
            Set<UUID> condemnedMobs,
            long expiresAt
    ) {
    }

    private record ParticleDeconstructionState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * Each mode carries the translation key of the message shown for it.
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

    private static final class AbyssalMawLink {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final int spellLevel;
        private final double range;
        private final long expiresAt;
        private long nextPulseTick;

        private AbyssalMawLink(
                UUID casterId,
                ResourceKey<Level> dimension,
                int spellLevel,
                double range,
                long expiresAt,
                long nextPulseTick
        ) {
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
     * Tracks a single jump-and-slam. reset() restores the same values as the constructor, so the
     * launch and peak heights restart at the current Y.
     */
    private static final class MutableVisageSlamState {
        private boolean wasOnGround;
        private boolean active;
        private boolean fastFalling;
        private double launchY;
        private double maxY;

        /**
         * launchY and maxY both start at the current height, so the peak is measured from where
         * tracking began.
         */
        private MutableVisageSlamState(boolean wasOnGround, double currentY) {
            this.wasOnGround = wasOnGround;
            this.active = false;
            this.fastFalling = false;
            this.launchY = currentY;
            this.maxY = currentY;
        }

        private void reset(boolean wasOnGround, double currentY) {
            this.wasOnGround = wasOnGround;
            this.active = false;
            this.fastFalling = false;
            this.launchY = currentY;
            this.maxY = currentY;
        }
    }

    public record MutableVisageMiningBounds(BlockPos min, BlockPos max) {
    }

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
        /**
         * A LinkedHashMap keeps targets in the order they were marked. This order is what
         * iteration follows, and maxMarks is the cap on how many can be marked.
         */
        private final LinkedHashMap<UUID, Vec3> markedTargets;

        private PreparedSkyfall(
                UUID casterId,
                ResourceKey<Level> dimension,
                long expiresAt,
                boolean solar,
                double power,
                int spellLevel,
                double radius,
                int maxMarks,
                Vec3 celestialDirection
        ) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.expiresAt = expiresAt;
            this.solar = solar;
            this.power = power;
            this.spellLevel = spellLevel;
            this.radius = radius;
            this.maxMarks = maxMarks;
            this.celestialDirection = celestialDirection;
            this.markedTargets = new LinkedHashMap<>();
        }
    }

    private static final class SkyfallCelestialChargeState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final boolean solar;
        private final float completion;
        private final long expiresAt;

        private SkyfallCelestialChargeState(
                UUID casterId,
                ResourceKey<Level> dimension,
                boolean solar,
                float completion,
                long expiresAt
        ) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.solar = solar;
            this.completion = completion;
            this.expiresAt = expiresAt;
        }
    }

    private static final class SkyfallCelestialBurstState {
        private final boolean solar;
        private final long expiresAt;

        private SkyfallCelestialBurstState(boolean solar, long expiresAt) {
            this.solar = solar;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * With no charge seen yet, the visual state defaults to solar, with no active charge, zero
     * completion and no burst ticks.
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

    private static final class SkyfallStrike {
        private final UUID casterId;
        private final UUID targetId;
        private final ResourceKey<Level> dimension;
        /**
         * impactTarget is the only mutable field of a strike, so the impact point can be moved
         * after launch.
         */
        private Vec3 impactTarget;
        private final long launchTick;
        private final long impactTick;
        private final boolean solar;
        private final double power;
        private final int spellLevel;
        private final Vec3 celestialDirection;

        private SkyfallStrike(
                UUID casterId,
                UUID targetId,
                ResourceKey<Level> dimension,
                Vec3 impactTarget,
                long launchTick,
                long impactTick,
                boolean solar,
                double power,
                int spellLevel,
                Vec3 celestialDirection
        ) {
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
     * launched starts false and is the only mutable field. launchTick and expiresAt are fixed when
     * the link is created.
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
}
