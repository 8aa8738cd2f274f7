package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class EldritchSpellRuntimeManager {
    private static final Map<UUID, AbyssalMawLink> ACTIVE_MAWS = new HashMap<>();
    private static final Map<UUID, FeralDistortionLink> ACTIVE_FERAL_DISTORTIONS = new HashMap<>();
    private static final Map<UUID, PreparedSkyfall> ACTIVE_PREPARED_SKYFALLS = new HashMap<>();
    private static final Map<UUID, VectorReflectionState> ACTIVE_VECTOR_REFLECTIONS = new HashMap<>();
    private static final Map<UUID, WorldThreadState> ACTIVE_WORLD_THREADS = new HashMap<>();
    private static final Map<UUID, SingularityCoreState> ACTIVE_SINGULARITY_CORES = new HashMap<>();
    private static final Map<UUID, LootHijackState> ACTIVE_LOOT_HIJACKS = new HashMap<>();
    private static final Map<UUID, ParticleDeconstructionState> ACTIVE_PARTICLE_DECONSTRUCTIONS = new HashMap<>();
    private static final Map<UUID, UnbindingLink> ACTIVE_UNBINDINGS = new HashMap<>();
    private static final Map<UUID, UUID> CONDEMNED_MOB_LOOKUP = new HashMap<>();
    private static final ResourceLocation FERAL_ATTACK_SPEED_ID = EldritchExpansion.id("feral_distortion_attack_speed");

    public static double getMutableVisageMaxScale(int spellLevel) {
        // The result is always 1.5, whatever the spell level.
        return 1.5D;
    }

    private static int applyCondemnation(ServerLevel level, LivingEntity caster, UUID casterId, double radius, int glowTicks, Set<UUID> condemnedMobs) {
        // Only living entities that implement Enemy are picked, and the caster is left out even if
        // it is one.
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius), target -> target != caster && target.isAlive() && target instanceof Enemy);
        for (LivingEntity entity : entities) {
            UUID id = entity.getUUID();
            // A mob already in the set keeps its first lookup entry; only newly added ids are
            // mapped to this caster. Every match still gets its glowing refreshed.
            if (condemnedMobs.add(id)) {
                CONDEMNED_MOB_LOOKUP.put(id, casterId);
            }
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, glowTicks, 0, false, false, false));
        }
        // The count covers every enemy in range, including ones that were already condemned before
        // this call.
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

    public static void beginSingularityCore(LivingEntity caster, Vec3 center, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The radius is always 30 here; the spell level does not change it.
        ACTIVE_SINGULARITY_CORES.put(caster.getUUID(), new SingularityCoreState(caster.getUUID(), caster.level().dimension(), center, serverLevel.getGameTime() + durationTicks, 30));
        sendSpellParticles(serverLevel, ParticleTypes.PORTAL, center.x, center.y, center.z, 40, 0.25D, 0.25D, 0.25D, 0.05D);
    }

    public static void beginVectorReflection(LivingEntity caster, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ACTIVE_VECTOR_REFLECTIONS.put(caster.getUUID(), new VectorReflectionState(caster.getUUID(), caster.level().dimension(), serverLevel.getGameTime() + durationTicks));
        sendSpellParticles(serverLevel, ParticleTypes.CRIT, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 20, 0.4D, 0.7D, 0.4D, 0.1D);
    }

    public static void beginWorldThreadSeverance(LivingEntity caster, BlockPos pos, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ChunkPos chunkPos = new ChunkPos(pos);
        // The mode is drawn uniformly from all enum constants, so adding a constant changes the
        // odds of the others without any change here.
        WorldThreadMode mode = WorldThreadMode.values()[serverLevel.random.nextInt(WorldThreadMode.values().length)];
        // Only the chunk coordinates are stored, so the effect is keyed to the whole chunk
        // containing pos rather than the block itself.
        ACTIVE_WORLD_THREADS.put(caster.getUUID(), new WorldThreadState(caster.getUUID(), caster.level().dimension(), chunkPos.x, chunkPos.z, mode, serverLevel.getGameTime() + durationTicks));
        if (caster instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.translatable(mode.messageKey()), true);
        }
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 48, 1.8D, 0.8D, 1.8D, 0.02D);
    }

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

    public static void performLithicTransmutation(Level level, BlockPos origin, BlockState replacementState, int radius) {
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.isLoaded(origin)) {
            return;
        }
        BlockState targetState = serverLevel.getBlockState(origin);
        // An air or block-entity origin ends the cast with no particles or sound, because the
        // early return comes before the effects at the end.
        if (targetState.isAir() || targetState.hasBlockEntity()) {
            return;
        }

        // Flood-fill through connected blocks of the same kind as the origin block
        Set<BlockPos> visited = new HashSet<>();
        List<BlockPos> frontier = new ArrayList<>();
        frontier.add(origin);
        int index = 0;
        int transformed = 0;
        // The walk stops after 512 replacements even if the frontier still holds in-range matches,
        // which caps the work one cast can do in a single tick.
        while (index < frontier.size() && transformed < 512) {
            BlockPos currentPos = frontier.get(index++);
            // Entries are skipped when dequeued rather than when queued, so a position can sit in
            // the frontier more than once; the visited check here makes the second copy a no-op.
            // The bound is Manhattan distance from the origin, three times the radius: radius 4
            // allows blocks up to 12 steps away.
            if (!visited.add(currentPos) || currentPos.distManhattan(origin) > radius * 3) {
                continue;
            }
            // Blocks are matched by comparing freshly built item stacks of each block, so two
            // states of the same block count as the same kind while block-state properties are
            // ignored.
            if (!ItemStack.isSameItemSameComponents(new ItemStack(targetState.getBlock()), new ItemStack(serverLevel.getBlockState(currentPos).getBlock()))) {
                continue;
            }

            BlockState currentState = serverLevel.getBlockState(currentPos);
            if (currentState.hasBlockEntity()) {
                continue;
            }
            // The replacement is written before neighbours are queued, so a neighbour reached
            // again through another path no longer matches the origin's block and is skipped,
            // unless the replacement is the same block.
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

    public static boolean cancelAbyssalMaw(LivingEntity caster, boolean playEffects) {
        // Removing first means a second cancel returns false and plays no effects.
        AbyssalMawLink removed = ACTIVE_MAWS.remove(caster.getUUID());
        if (removed == null) {
            return false;
        }
        // The link is removed even when effects are suppressed or the level is not a server level.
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
        // Strength amplifier is spellLevel / 3 capped at 2: level 5 gives 1, level 9 or more gives
        // 2.
        caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, durationTicks, Math.min(2, spellLevel / 3), false, false, true));
        // Speed amplifier is (spellLevel - 1) / 2 capped at 2: level 1 gives 0, level 4 gives 1,
        // level 5 or more gives 2. Level 0 also gives 0, because integer division rounds toward
        // zero.
        caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, durationTicks, Math.min(2, (spellLevel - 1) / 2), false, false, true));

        AttributeInstance attackSpeed = caster.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            // The fixed id makes a recast update the existing modifier instead of stacking a
            // second one. Because the modifier is transient it is not saved with the entity.
            attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(FERAL_ATTACK_SPEED_ID, getFeralAttackSpeedBonus(spellLevel), AttributeModifier.Operation.ADD_VALUE));
        }

        // A recast replaces the previous link, so only the latest expiry time counts.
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

    public static double getFeralAttackSpeedBonus(int spellLevel) {
        // Linear bonus: level 1 gives 1.0 and level 5 gives 1.8 extra attack speed.
        return 0.8D + spellLevel * 0.2D;
    }

    public static void beginUnbinding(LivingEntity caster, int spellLevel, double radius, int liftTicks, int debuffDurationTicks) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        long gameTime = serverLevel.getGameTime();
        Vec3 origin = caster.position();
        boolean affectedAny = false;

        // The search box reaches 6 blocks up and down whatever the radius; canAffectUnbinding
        // applies the final filter.
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius, 6.0D, radius))) {
            if (!canAffectUnbinding(caster, target, radius)) {
                continue;
            }
            // Levitation amplifier is 1 + spellLevel / 3, so level 3 gives 2. Glowing lasts 40
            // ticks longer than the lift so targets stay marked for a short time after it ends.
            target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, liftTicks, 1 + spellLevel / 3, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, liftTicks + 40, 0, false, false, true));
            // Fall distance is reset when the lift starts so height built up before the spell is
            // not added to a later fall.
            target.resetFallDistance();
            // Links are keyed by the target, not the caster, so a second caster hitting the same
            // target replaces the first caster's link.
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

        // With no valid targets the cast plays no particles or sound.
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
        // A new preparation replaces any pending one for the same caster, along with its marks.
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

    public static void releasePreparedSkyfall(Player player) {
        PreparedSkyfall preparedSkyfall = ACTIVE_PREPARED_SKYFALLS.get(player.getUUID());
        if (preparedSkyfall == null) {
            return;
        }
        // Off the server the preparation is dropped without being queued.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            ACTIVE_PREPARED_SKYFALLS.remove(player.getUUID());
            return;
        }
        // With no marks the preparation is kept, so the player can still mark targets and release
        // again.
        if (preparedSkyfall.markedTargets.isEmpty()) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_no_marks").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // The skyfall is queued before its entry is removed.
        queuePreparedSkyfall(serverLevel, player, preparedSkyfall);
        ACTIVE_PREPARED_SKYFALLS.remove(player.getUUID());
    }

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
                        serverLevel.getGameTime() + 2L
                )
        );
    }

    public static void triggerSkyfallCelestialBurst(LivingEntity caster, boolean solar) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Bursts are keyed by dimension, not caster, so a later burst in the same dimension
        // replaces an earlier one from anyone. Each lasts 12 ticks.
        ACTIVE_SKYFALL_CELESTIAL_BURSTS.put(caster.level().dimension(), new SkyfallCelestialBurstState(solar, serverLevel.getGameTime() + 12L));
    }

    private enum WorldThreadMode {
        GROWTH("ui.eldritch_expansion.world_thread_severance_growth"),
        GRAVITY("ui.eldritch_expansion.world_thread_severance_gravity"),
        FORTUNE("ui.eldritch_expansion.world_thread_severance_fortune");

        private final String messageKey;

        WorldThreadMode(String messageKey) {
            this.messageKey = messageKey;
        }

        private String messageKey() {
            return messageKey;
        }
    }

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

        private UnbindingLink(UUID casterId, UUID targetId, ResourceKey<Level> dimension, Vec3 origin, long launchTick, long expiresAt, int debuffDurationTicks, int spellLevel) {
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

    private record WorldThreadState(UUID casterId, ResourceKey<Level> dimension, int chunkX, int chunkZ, WorldThreadMode mode, long expiresAt) {
    }

    private static final class SingularityCoreState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAt;
        private final int radius;
        private int absorbedMass;

        private SingularityCoreState(UUID casterId, ResourceKey<Level> dimension, Vec3 center, long expiresAt, int radius) {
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

}
