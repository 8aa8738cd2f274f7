package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import io.redspace.ironsspellbooks.registries.SoundRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public final class EldritchSpellRuntimeManager {
    private static final Map<UUID, FeralDistortionLink> ACTIVE_FERAL_DISTORTIONS = new HashMap<>();
    private static final Map<UUID, MutableVisageSlamState> ACTIVE_MUTABLE_VISAGE_SLAMS = new HashMap<>();
    private static final ResourceLocation MUTABLE_VISAGE_ATTACK_DAMAGE_ID = EldritchExpansion.id("mutable_visage_attack_damage");
    private static final ResourceLocation MUTABLE_VISAGE_ARMOR_ID = EldritchExpansion.id("mutable_visage_armor");
    private static final ResourceLocation MUTABLE_VISAGE_ARMOR_TOUGHNESS_ID = EldritchExpansion.id("mutable_visage_armor_toughness");
    private static final ResourceLocation MUTABLE_VISAGE_BLOCK_BREAK_SPEED_ID = EldritchExpansion.id("mutable_visage_block_break_speed");
    private static final ResourceLocation MUTABLE_VISAGE_BLOCK_REACH_ID = EldritchExpansion.id("mutable_visage_block_reach");
    private static final ResourceLocation MUTABLE_VISAGE_ENTITY_REACH_ID = EldritchExpansion.id("mutable_visage_entity_reach");
    private static final ResourceLocation MUTABLE_VISAGE_JUMP_STRENGTH_ID = EldritchExpansion.id("mutable_visage_jump_strength");
    private static final ResourceLocation MUTABLE_VISAGE_MOVEMENT_SPEED_ID = EldritchExpansion.id("mutable_visage_movement_speed");
    private static final ResourceLocation MUTABLE_VISAGE_STEP_HEIGHT_ID = EldritchExpansion.id("mutable_visage_step_height");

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

    private static void updateFeralDistortions(MinecraftServer server) {
        // An explicit iterator is used so that expired or vanished links can be removed while
        // looping.
        var iterator = ACTIVE_FERAL_DISTORTIONS.entrySet().iterator();

        while (iterator.hasNext()) {
            FeralDistortionLink link = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, link.dimension, link.entityId);
            // A link whose entity can no longer be resolved, or is dead, is dropped without
            // calling clearFeralDistortion, because there is no entity to clear.
            if (entity == null || !entity.isAlive()) {
                iterator.remove();
                continue;
            }

            long gameTime = entity.level().getGameTime();
            // Strictly greater, so the expiresAt tick itself still gets effects. Cleanup happens
            // on the next tick.
            if (gameTime > link.expiresAt) {
                clearFeralDistortion(entity);
                iterator.remove();
                continue;
            }

            // Particles are sent every 4th game tick, sized to the entity's bounding box.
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
            // An ambient sound plays every 12th tick, with pitch varied randomly between 1.0 and
            // 1.12.
            if (gameTime % 12L == 0L && entity.level() instanceof ServerLevel ambientLevel) {
                ambientLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundRegistry.VOID_TENTACLES_AMBIENT.get(), entity.getSoundSource(),
                        0.25F, 1.0F + ambientLevel.random.nextFloat() * 0.12F);
            }
        }
    }

    private static void updateMutableVisages(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The scale drives every threshold below. Scale 1.0 means no change, and every
            // attribute bonus at 1.0 is zero.
            double scale = EldritchSpellRuntimeManager.getMutableVisageScale(player);
            boolean suppressThreatResponses = shouldSuppressMutableVisageThreatResponses(player);
            long gameTime = player.level().getGameTime();
            syncMutableVisageAttributes(player, scale);
            updateMutableVisageSlam(player, scale);

            // At scale 1.5 and up, threat handling runs every 5 ticks. Creative and spectator
            // players have existing mob targets on them cleared instead.
            if (scale >= 1.5D && gameTime % 5L == 0L) {
                if (suppressThreatResponses) {
                    clearMutableVisageThreatTargets(player, scale);
                } else {
                    coordinateMutableVisageThreats(player, scale);
                }
            }
            // Passive mobs flee from scale 1.25, checked every 10 ticks.
            if (!suppressThreatResponses && scale >= 1.25D && gameTime % 10L == 0L) {
                frightenNearbyMobs(player, scale);
            }
        }
    }

    private static void updateMutableVisageSlam(ServerPlayer player, double scale) {
        UUID playerId = player.getUUID();
        boolean onGround = player.onGround();
        MutableVisageSlamState state = ACTIVE_MUTABLE_VISAGE_SLAMS.get(playerId);
        // Below scale 1.5 the state is kept but reset, and it is dropped only once the player is
        // on the ground. A player who shrinks mid-air keeps an inactive entry until landing.
        if (scale < 1.5D) {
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

        // The ground-to-air edge starts a tracked jump. Walking off a ledge counts as well, not
        // only jumping.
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
                // Sneaking in the air adds 0.22 of downward speed each tick, capped at -1.85. For
                // example, -0.4 becomes -0.62, and -1.8 is clamped to -1.85.
                double downwardVelocity = Math.max(-1.85D, motion.y - 0.22D);
                player.setDeltaMovement(motion.x, downwardVelocity, motion.z);
                // Marks the player so the server-set velocity is sent to the client. Without it
                // the client keeps its own motion and the fast fall does not show.
                player.hurtMarked = true;
            }
            // Caps the vanilla fall distance at 3 while a tracked jump is airborne. The slam
            // height comes from maxY instead.
            player.fallDistance = Math.min(player.fallDistance, 3.0F);
        }

        if (onGround && !state.wasOnGround) {
            // Drop height is measured from the highest point reached, not from launchY. For
            // example, a peak of 70 and a landing at 64 gives 6, which is enough for a slam.
            double fallDistance = Math.max(0.0D, state.maxY - player.getY());
            // Only a tracked jump of at least 5 blocks triggers a slam. The fall distance is reset
            // first so nothing left over carries into later falls.
            if (state.active && fallDistance >= 5.0D) {
                player.resetFallDistance();
                performMutableVisageSlam(player, scale, fallDistance);
            }
            state.reset(true, player.getY());
        } else if (onGround) {
            state.launchY = player.getY();
            state.maxY = player.getY();
        }

        // Must run last, because the edge checks above compare against the previous tick's ground
        // state.
        state.wasOnGround = onGround;
    }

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

    private static void updatePermanentModifier(LivingEntity entity,
                                                Holder<Attribute> attribute,
                                                ResourceLocation id,
                                                double amount,
                                                AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // A near-zero amount removes the modifier instead of keeping one with no effect. At scale
        // 1.0 every modifier is removed.
        if (Math.abs(amount) <= 0.0001D) {
            instance.removeModifier(id);
            return;
        }
        // Replacing by id keeps one modifier per attribute, so calling this every tick never
        // stacks bonuses.
        instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    private static double getMutableVisageArmorBonus(double scale) {
        // Negative below scale 1.0. For example, scale 2.0 gives +4 armor and scale 0.5 gives -2.
        return (scale - 1.0D) * 4.0D;
    }

    private static double getMutableVisageArmorToughnessBonus(double scale) {
        return (scale - 1.0D) * 2.0D;
    }

    private static double getMutableVisageMovementSpeedModifier(double scale) {
        // Uses the total-multiplier operation. Scale 4.0 gives +1.0, which doubles speed, and
        // scale 0.25 gives -0.5, which halves it.
        return Math.sqrt(scale) - 1.0D;
    }

    private static double getMutableVisageAttackDamageBonus(double scale) {
        // Only grows. For example, scale 2.0 gives +2 attack damage, and there is no penalty below
        // 1.0.
        return scale > 1.0D ? (scale - 1.0D) * 2.0D : 0.0D;
    }

    private static double getMutableVisageBlockBreakSpeedModifier(double scale) {
        // Only a penalty, applied below scale 1.0. For example, scale 0.5 gives -0.375, which is
        // 62.5% break speed.
        return scale < 1.0D ? -((1.0D - scale) * 0.75D) : 0.0D;
    }

    private static double getMutableVisageReachBonus(double scale) {
        // Shared by block and entity reach, and negative below 1.0. For example, scale 0.5 gives
        // -0.75 and scale 3.0 gives +3.
        return (scale - 1.0D) * 1.5D;
    }

    private static double getMutableVisageJumpModifier(double scale) {
        // Only shrinks jumps. Scale 0.25 gives -0.5, and larger forms get no jump bonus.
        return scale > 1.0D ? 0.0D : Math.sqrt(scale) - 1.0D;
    }

    private static double getMutableVisageStepHeightBonus(double scale) {
        // Starts only above scale 1.35 and is capped at +2. For example, scale 1.5 gives +0.5, and
        // scale 4.0 gives +2.
        return scale > 1.35D ? Math.min(2.0D, scale - 1.0D) : 0.0D;
    }

    /**
     * Any scale above 1.0 gives radius 1, which is a 3x3 face. Otherwise the radius is 0, which is
     * a single block.
     */
    public static int getMutableVisageMiningRadius(double scale) {
        if (scale > 1.0D) {
            return 1;
        }
        return 0;
    }

    /**
     * Builds a box 2*radius+1 wide on each axis. Along the axis of the hit face it starts at the
     * center and extends 2*radius into the block, so the hit block lies on the near face. For
     * example, radius 1 with the UP face hit covers y-2..y, a 3x3x3 box below the surface.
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
            // Direction.Axis has only X, Y and Z, so this branch never changes the bounds.
            default -> {
            }
        }

        return new MutableVisageMiningBounds(
                new BlockPos(minX, minY, minZ),
                new BlockPos(maxX, maxY, maxZ));
    }

    private static Direction resolveMutableVisageMiningDirection(ServerPlayer player, BlockPos origin) {
        // Reaches one block beyond interaction range, and never less than 5 blocks.
        double range = Math.max(5.0D, player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + 1.0D);
        BlockHitResult hitResult = EldritchSpellRuntimeManager.raycastBlock(player, range);
        // The hit face is trusted only when the ray lands on the block being mined. Otherwise the
        // nearest axis of the look vector is used.
        if (hitResult.getType() == HitResult.Type.BLOCK && hitResult.getBlockPos().equals(origin)) {
            return hitResult.getDirection();
        }

        Vec3 look = player.getLookAngle();
        return Direction.getNearest(look.x, look.y, look.z);
    }

    private static boolean canExpandedMine(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // Blocks with negative destroy speed are unbreakable and are excluded, as are air and
        // liquids. Unloaded positions are refused before the block state is read.
        return !state.isAir() && !state.liquid() && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * Scans a 21-block cube but keeps only positions within 10 blocks of the player's block. A
     * flood fill then grows each visible ore across the six faces. Every block in a vein must pass
     * the visibility check itself, so ore hidden behind other blocks is not collected. The visited
     * set keeps each position to one entry, and results come out in breadth-first order.
     */
    private static List<BlockPos> collectVisibleOreVeins(ServerPlayer player, ServerLevel serverLevel) {
        Vec3 eye = player.getEyePosition();
        BlockPos center = player.blockPosition();
        int minX = Mth.floor(player.getX() - 10.0D);
        int maxX = Mth.floor(player.getX() + 10.0D);
        int minY = Mth.floor(player.getY() - 10.0D);
        int maxY = Mth.floor(player.getY() + 10.0D);
        int minZ = Mth.floor(player.getZ() - 10.0D);
        int maxZ = Mth.floor(player.getZ() + 10.0D);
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

    private static boolean withinSiphonRadius(BlockPos center, BlockPos target) {
        // A squared distance of 100 gives a sphere of radius 10 blocks around the player's block
        // position.
        return center.distSqr(target) <= 100.0D;
    }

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
        // Visible only if the first outline hit from the eye to the block center is this block.
        // Fluids are ignored for the ray.
        return hitResult.getType() == HitResult.Type.BLOCK && hitResult.getBlockPos().equals(pos);
    }

    private static void frightenNearbyMobs(ServerPlayer player, double scale) {
        if (shouldSuppressMutableVisageThreatResponses(player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // For example, scale 1.5 searches 17 blocks horizontally and 4 vertically.
        double radius = 8.0D + scale * 6.0D;
        for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(radius, 4.0D, radius))) {
            if (!shouldFearScaledPlayer(mob, player, scale)) {
                continue;
            }
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
            // The flee direction is horizontal only. If the mob stands directly above or below the
            // player, it uses its reversed look direction, and finally +X if that is also
            // vertical.
            Vec3 fleeVector = mob.position().subtract(player.position()).multiply(1.0D, 0.0D, 1.0D);
            if (fleeVector.lengthSqr() < 0.0001D) {
                fleeVector = mob.getLookAngle().scale(-1.0D).multiply(1.0D, 0.0D, 1.0D);
            }
            if (fleeVector.lengthSqr() < 0.0001D) {
                fleeVector = new Vec3(1.0D, 0.0D, 0.0D);
            }
            // Runs 5+2*scale blocks away. The speed multiplier is capped at 1.5, which scale 5
            // reaches.
            Vec3 destination = mob.position().add(fleeVector.normalize().scale(5.0D + scale * 2.0D));
            mob.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.0D + Math.min(0.5D, scale * 0.1D));
        }
    }

    private static boolean shouldFearScaledPlayer(Mob mob, ServerPlayer player, double scale) {
        if (!mob.isAlive() || mob.isAlliedTo(player) || player.isAlliedTo(mob)) {
            return false;
        }
        // Creepers, skeletons and zombies never flee, because coordinateMutableVisageThreats
        // handles them instead.
        if (mob instanceof Creeper || mob instanceof AbstractSkeleton || mob instanceof Zombie) {
            return false;
        }
        MobCategory category = mob.getType().getCategory();
        if (category.isFriendly()) {
            // Mobs whose category is friendly flee from scale 1.25 with no size comparison.
            return scale >= 1.25D;
        }
        if (isStupidMob(mob)) {
            return false;
        }
        return scale >= 1.5D && isTooBigForMobToChallenge(player, mob, scale);
    }

    private static boolean isStupidMob(Mob mob) {
        return mob instanceof Zombie
                || mob instanceof Spider
                || mob instanceof Silverfish
                || mob instanceof Endermite
                || mob instanceof Slime;
    }

    private static boolean isTooBigForMobToChallenge(ServerPlayer player, Mob mob, double scale) {
        // Example: a player with 20 max health at scale 2.0 and 1 attack damage scores 42. A mob
        // with 20 max health and width 0.6 scores 24.8, and 24.8 times 1.35 is 33.48, so it backs
        // off. A player at least 1.75 times wider always qualifies.
        double playerThreat = player.getMaxHealth() * scale
                + player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0D;
        double mobThreat = mob.getMaxHealth() + mob.getBbWidth() * 8.0D;
        return playerThreat >= mobThreat * 1.35D || player.getBbWidth() >= mob.getBbWidth() * 1.75D;
    }

    private static void coordinateMutableVisageThreats(ServerPlayer player, double scale) {
        // Checked again here because this method can be called without the caller's creative
        // check.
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

    private static void clearMutableVisageThreatTargets(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The radius is at least 30 blocks and grows only past scale 3.2. For example, scale 4.0
        // gives 34.
        double radius = Math.max(30.0D, 14.0D + scale * 5.0D);
        for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(radius, 4.0D, radius),
                candidate -> candidate.isAlive() && candidate.getTarget() == player)) {
            mob.setTarget(null);
            // Navigation is also stopped so the mob does not finish a path toward the player after
            // losing its target.
            mob.getNavigation().stop();
        }
    }

}
