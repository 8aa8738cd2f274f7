package dev.elviza.eldritchexpansion.control;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class EldritchSpellRuntimeManager {

    private static final Map<UUID, SkyfallStrike> ACTIVE_SKYFALL_STRIKES = new HashMap<>();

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

        private PreparedSkyfall(UUID casterId, ResourceKey<Level> dimension, long expiresAt, boolean solar,
                double power, int spellLevel, double radius, int maxMarks, Vec3 celestialDirection) {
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

        private SkyfallStrike(UUID casterId, UUID targetId, ResourceKey<Level> dimension, Vec3 impactTarget,
                long launchTick, long impactTick, boolean solar, double power, int spellLevel, Vec3 celestialDirection) {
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

    private static LivingEntity getLookedAtSkyfallTarget(ServerPlayer player, double radius) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(radius));
        BlockHitResult blockHitResult = player.level().clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (blockHitResult.getType() == HitResult.Type.BLOCK) {
            end = blockHitResult.getLocation();
        }
        // The entity search ends at the first block hit, so targets behind walls cannot be marked.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, eye, end,
                player.getBoundingBox().expandTowards(look.scale(radius)).inflate(1.5),
                entity -> entity instanceof LivingEntity livingEntity && canAffectSkyfall(player, livingEntity, radius));
        return hit != null && hit.getEntity() instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    private static void renderPreparedSkyfallMarks(ServerLevel serverLevel, PreparedSkyfall preparedSkyfall) {
        var iterator = preparedSkyfall.markedTargets.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            LivingEntity target = resolveLivingEntity(serverLevel.getServer(), preparedSkyfall.dimension, entry.getKey());
            Vec3 markerPos = entry.getValue();
            // A marker keeps its last recorded position once its target dies, unloads or changes
            // level. The entry is updated in place so that position is preserved.
            if (target != null && target.isAlive() && target.level() == serverLevel) {
                markerPos = target.position();
                entry.setValue(markerPos);
            }

            sendSpellParticles(serverLevel, ParticleTypes.END_ROD, markerPos.x, markerPos.y + 1.35, markerPos.z, 2, 0.16, 0.12, 0.16, 0.0);
            sendSpellParticles(serverLevel, preparedSkyfall.solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                    markerPos.x, markerPos.y + 1.35, markerPos.z, 1, 0.10, 0.08, 0.10, preparedSkyfall.solar ? 0.01 : 0.0);
        }
    }

    private static void queuePreparedSkyfall(ServerLevel serverLevel, LivingEntity caster, PreparedSkyfall preparedSkyfall) {
        long gameTime = serverLevel.getGameTime();
        int index = 0;
        for (var entry : preparedSkyfall.markedTargets.entrySet()) {
            // Strikes are staggered 8 ticks apart and land 18 ticks after launch
            long launchTick = gameTime + index * 8L;
            // A random key lets the same target be struck by several concurrent casts without
            // overwriting an entry.
            ACTIVE_SKYFALL_STRIKES.put(UUID.randomUUID(), new SkyfallStrike(
                    preparedSkyfall.casterId,
                    entry.getKey(),
                    preparedSkyfall.dimension,
                    entry.getValue(),
                    launchTick,
                    launchTick + 18L,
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
     * The squared comparison avoids a square root. The radius is measured from the caster, not
     * from the impact point.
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

    private static void updateSkyfalls(MinecraftServer server) {
        Iterator<Map.Entry<UUID, SkyfallStrike>> iterator = ACTIVE_SKYFALL_STRIKES.entrySet().iterator();
        while (iterator.hasNext()) {
            SkyfallStrike strike = iterator.next().getValue();
            // A strike whose dimension is no longer loaded is dropped silently, with no impact.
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
            // Staggered strikes wait in the map, still tracking their target, until their launch
            // tick.
            if (gameTime < strike.launchTick) {
                continue;
            }
            if (gameTime < strike.impactTick) {
                renderSkyfallTrail(serverLevel, strike);
                continue;
            }

            // The caster is resolved only at impact. If the caster is gone, null leads to plain
            // magic damage and skips the ally and immunity filters for splash targets.
            impactSkyfallStrike(serverLevel, strike, resolveLivingEntity(server, strike.dimension, strike.casterId));
            iterator.remove();
        }
    }

    private static void renderSkyfallTrail(ServerLevel serverLevel, SkyfallStrike strike) {
        Vec3 impactTarget = getSkyfallImpactTarget(serverLevel, strike);
        Vec3 launchPoint = getSkyfallLaunchPoint(serverLevel, strike, impactTarget);
        // The +1 makes the first trail tick already show progress, so with an 18-tick flight the
        // head is at 1/18 on the launch tick and reaches the target at tick 17. The max(1, ...)
        // guards against a zero-length flight.
        double progress = clamp((serverLevel.getGameTime() - strike.launchTick + 1.0)
                / Math.max(1.0, strike.impactTick - strike.launchTick), 0.0, 1.0);
        Vec3 meteorHead = launchPoint.add(impactTarget.subtract(launchPoint).scale(progress));

        for (int step = 0; step < 4; step++) {
            // The tail extends from the head back toward the sky along the celestial direction,
            // 1.25 blocks per particle, 3.75 blocks in total.
            Vec3 tailPos = meteorHead.add(strike.celestialDirection.scale(step * 1.25));
            sendSpellParticles(serverLevel, strike.solar ? ParticleTypes.LARGE_SMOKE : ParticleTypes.ASH,
                    tailPos.x, tailPos.y, tailPos.z, 1, 0.08, 0.08, 0.08, 0.0);
        }

        sendSpellParticles(serverLevel, strike.solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                meteorHead.x, meteorHead.y, meteorHead.z, 2, 0.12, 0.12, 0.12, strike.solar ? 0.02 : 0.0);
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, meteorHead.x, meteorHead.y, meteorHead.z, 1, 0.05, 0.05, 0.05, 0.0);
    }

    private static Vec3 getSkyfallLaunchPoint(ServerLevel serverLevel, SkyfallStrike strike, Vec3 impactTarget) {
        // Worked example: lunar strike, level 5, power 2 gives 34 + 8.75 + 4 = 46.75 blocks before
        // the build-height cap and the 18 to 72 clamp.
        double travelDistance = 34.0 + strike.spellLevel * 1.75 + strike.power * (strike.solar ? 1.5 : 2.0);
        // Keep the launch point below the build limit when coming from above
        if (strike.celestialDirection.y > 0.08) {
            double maxDistance = (serverLevel.getMaxBuildHeight() - 8.0 - impactTarget.y) / strike.celestialDirection.y;
            travelDistance = Math.min(travelDistance, maxDistance);
        }
        // The clamp runs after the build-height cap, so a target near the ceiling still gets an
        // 18-block launch distance even if that exceeds the cap.
        travelDistance = clamp(travelDistance, 18.0, 72.0);
        return impactTarget.add(strike.celestialDirection.scale(travelDistance));
    }

    private static Vec3 getSkyfallImpactTarget(ServerLevel serverLevel, SkyfallStrike strike) {
        int blockX = Mth.floor(strike.impactTarget.x);
        int blockZ = Mth.floor(strike.impactTarget.z);
        // MOTION_BLOCKING_NO_LEAVES makes strikes pass through leaf canopies and land on the solid
        // surface below. The result is clamped to at least one above the minimum build height so
        // the crater center stays inside the world.
        int surfaceY = Math.max(serverLevel.getMinBuildHeight() + 1,
                serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ));
        // The result is snapped to the center of the block column, so trail and impact use the
        // same point even as the stored target drifts within a block.
        return new Vec3(blockX + 0.5, surfaceY, blockZ + 0.5);
    }

    private static void impactSkyfallStrike(ServerLevel serverLevel, SkyfallStrike strike, LivingEntity caster) {
        Vec3 impactTarget = getSkyfallImpactTarget(serverLevel, strike);
        // The crater center is the block under the surface point, because the impact target Y sits
        // on top of the highest motion-blocking block.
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

        // TNT is primed before carving because carving removes every breakable block and would
        // otherwise delete TNT without exploding it. The scan reaches one block beyond the crater
        // radius.
        igniteSkyfallTnt(serverLevel, impactPos, craterRadius + 1);
        carveSkyfallCrater(serverLevel, impactPos, craterRadius);
        decorateSkyfallCrater(serverLevel, impactPos, craterRadius, strike.solar);
        damageSkyfallImpact(serverLevel, caster, directTarget, impactTarget, blastRadius, damage, strike.solar);
    }

    private static void igniteSkyfallTnt(ServerLevel serverLevel, BlockPos center, int radius) {
        for (int xOffset = -radius; xOffset <= radius; xOffset++) {
            for (int yOffset = -2; yOffset <= 2; yOffset++) {
                for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                    BlockPos pos = center.offset(xOffset, yOffset, zOffset);
                    if (!serverLevel.isLoaded(pos) || !serverLevel.getBlockState(pos).is(Blocks.TNT)) {
                        continue;
                    }
                    // The TNT block is removed before the primed entity spawns, so each block
                    // yields exactly one entity. The fuse is 20 to 35 ticks, which staggers chain
                    // explosions.
                    serverLevel.removeBlock(pos, false);
                    PrimedTnt primedTnt = new PrimedTnt(serverLevel, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, null);
                    primedTnt.setFuse(20 + serverLevel.random.nextInt(16));
                    serverLevel.addFreshEntity(primedTnt);
                }
            }
        }
    }

    private static int getSkyfallCraterRadius(SkyfallStrike strike) {
        // Worked example: solar at level 6 gives radius 4. Lunar with power 1.5 gives 3, capped at
        // 4 and at least 2.
        return strike.solar
                ? Math.max(2, 1 + strike.spellLevel / 2)
                : Math.max(2, Math.min(4, 2 + (int) Math.floor(strike.power)));
    }

    private static double getSkyfallBlastRadius(SkyfallStrike strike) {
        return strike.solar
                ? 3.0 + strike.spellLevel * 0.35
                : 3.2 + strike.power * 0.70;
    }

    private static float getSkyfallDamage(SkyfallStrike strike) {
        return strike.solar
                ? (float) (20.0 + strike.spellLevel * 2.0)
                : (float) (22.0 + strike.power * 3.0);
    }

    private static void carveSkyfallCrater(ServerLevel serverLevel, BlockPos center, int radius) {
        for (int xOffset = -radius; xOffset <= radius; xOffset++) {
            // The y loop runs from one block above the center down to -radius, so the crater
            // always cuts one layer into whatever sits above the impact block.
            for (int yOffset = 1; yOffset >= -radius; yOffset--) {
                for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                    // Vertical offset is stretched so the crater is shallower than it is wide
                    double distance = xOffset * xOffset + zOffset * zOffset + Math.pow(yOffset * 1.35, 2);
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

    private static boolean canBreakSkyfallCraterBlock(ServerLevel serverLevel, BlockPos pos) {
        if (!serverLevel.isLoaded(pos)) {
            return false;
        }
        BlockState state = serverLevel.getBlockState(pos);
        // A negative destroy speed means the block is unbreakable, such as bedrock. Blocks holding
        // any fluid are kept so craters do not drain water.
        return !state.isAir()
                && state.getDestroySpeed(serverLevel, pos) >= 0.0F
                && state.getFluidState().isEmpty();
    }

    private static void decorateSkyfallCrater(ServerLevel serverLevel, BlockPos center, int radius, boolean solar) {
        for (int xOffset = -radius + 1; xOffset <= radius - 1; xOffset++) {
            for (int zOffset = -radius + 1; zOffset <= radius - 1; zOffset++) {
                double distance = xOffset * xOffset + zOffset * zOffset;
                if (distance > (radius - 0.35) * (radius - 0.35)) {
                    continue;
                }

                // About 28% of eligible columns get a rock, so the crater rim is scattered rather
                // than paved.
                if (serverLevel.random.nextFloat() > 0.28F) {
                    continue;
                }

                BlockPos floorPos = center.offset(xOffset, radius, zOffset);
                // The scan descends from radius blocks above the center to the first non-air
                // block, stopping one above the minimum build height.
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

    private static void damageSkyfallImpact(ServerLevel serverLevel, LivingEntity caster, LivingEntity directTarget,
            Vec3 impactTarget, double radius, float damage, boolean solar) {
        // Immune targets lose direct-hit status here, and are then still filtered by
        // canAffectSkyfall in the splash loop when a caster is known.
        if (directTarget != null && directTarget.isAlive() && directTarget.level() == serverLevel && isMajorSpellImmuneTarget(directTarget)) {
            directTarget = null;
        }

        if (directTarget != null && directTarget.isAlive() && directTarget.level() == serverLevel
                && (!(directTarget instanceof Player player) || (!player.isCreative() && !player.isSpectator()))) {
            if (caster != null) {
                // The direct target always takes a flat 50 damage, whatever the computed strike
                // damage.
                directTarget.hurt(directTarget.damageSources().indirectMagic(caster, caster), 50.0F);
            } else {
                directTarget.hurt(directTarget.damageSources().magic(), 50.0F);
            }
            Vec3 directPush = directTarget.position().subtract(impactTarget).multiply(1.0, 0.0, 1.0);
            // A target standing exactly on the impact column has no horizontal direction, so +X is
            // used to avoid a zero-length knockback vector.
            if (directPush.lengthSqr() < 1.0E-4) {
                directPush = new Vec3(1.0, 0.0, 0.0);
            }
            directTarget.knockback(0.90 + radius * 0.08, directPush.x, directPush.z);
            directTarget.setDeltaMovement(directTarget.getDeltaMovement().add(0.0, solar ? 0.34 : 0.40, 0.0));
            // Setting hurtMarked makes the velocity change be sent to clients, so players are
            // actually launched.
            directTarget.hurtMarked = true;
            if (solar) {
                directTarget.igniteForSeconds(6.0F + (float) radius * 0.45F);
            }
        }

        // The box spans 2 below to 6 above the surface, so entities on the ground or slightly
        // airborne are hit while deep caves are not.
        AABB bounds = new AABB(impactTarget.x - radius, impactTarget.y - 2.0, impactTarget.z - radius,
                impactTarget.x + radius, impactTarget.y + 6.0, impactTarget.z + radius);
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, bounds)) {
            if (directTarget != null && target.getUUID().equals(directTarget.getUUID())) {
                continue;
            }
            // The radius + 8 slack means the caster-distance check only excludes targets far from
            // the caster. The real range test is the impact distance below.
            if (caster != null && !canAffectSkyfall(caster, target, radius + 8.0)) {
                continue;
            }
            if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }

            double distance = target.position().distanceTo(impactTarget);
            // Adding the bounding box width lets large mobs whose edge is inside the blast be hit.
            if (distance > radius + target.getBbWidth()) {
                continue;
            }

            // Worked example: damage 28, radius 4.6, distance 3 gives 28 × (1 − 3/5.35) ≈ 12.3.
            // Damage never drops below 6 at the edge.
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
            target.knockback(0.50 + (solar ? 0.12 : 0.20) + radius * 0.05, push.x, push.z);
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, solar ? 0.22 : 0.30, 0.0));
            target.hurtMarked = true;

            if (solar) {
                target.igniteForSeconds(5.0F + (float) radius * 0.50F);
            }
        }
    }

}
