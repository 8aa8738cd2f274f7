package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import dev.elviza.eldritchexpansion.network.EldritchExpansionNetwork;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EldritchSpellRuntimeManager {
    private static final Map<java.util.UUID, PreparedSkyfall> ACTIVE_PREPARED_SKYFALLS = new HashMap<>();
    private static final Map<java.util.UUID, SkyfallCelestialChargeState> ACTIVE_SKYFALL_CELESTIAL_CHARGES = new HashMap<>();
    private static final Map<ResourceKey<Level>, SkyfallCelestialBurstState> ACTIVE_SKYFALL_CELESTIAL_BURSTS = new HashMap<>();
    private static final Set<ResourceKey<Level>> ACTIVE_SKYFALL_VISUAL_DIMENSIONS = new HashSet<>();
    private static final ResourceLocation FERAL_ATTACK_SPEED_ID = EldritchExpansion.id("feral_distortion_attack_speed");

    private static final class PreparedSkyfall {
        private final java.util.UUID casterId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;
        private final boolean solar;
        private final double power;
        private final int spellLevel;
        private final double radius;
        private final int maxMarks;
        private final Vec3 celestialDirection;
        private final LinkedHashMap<java.util.UUID, Vec3> markedTargets = new LinkedHashMap<>();

        private PreparedSkyfall(
                java.util.UUID casterId,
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
        }
    }

    private static final class SkyfallCelestialChargeState {
        private final java.util.UUID casterId;
        private final ResourceKey<Level> dimension;
        private final boolean solar;
        private final float completion;
        private final long expiresAt;

        private SkyfallCelestialChargeState(java.util.UUID casterId, ResourceKey<Level> dimension, boolean solar, float completion, long expiresAt) {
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

    private static final class SkyfallCelestialVisualState {
        private boolean activeCharge;
        private boolean solar = true;
        private float completion;
        private int burstTicks;
    }

    private static void coordinateCreeperPack(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        double radius = 12.0 + scale * 5.0;
        // The search box is the player's bounds expanded horizontally by 12 + 5·scale and
        // vertically by 4. For example, scale 2 gives a 22-block horizontal reach.
        List<Creeper> creepers = serverLevel.getEntitiesOfClass(Creeper.class, player.getBoundingBox().inflate(radius, 4.0, radius), creeper -> creeper.isAlive());
        if (creepers.isEmpty()) {
            return;
        }

        int stagingCreepers = 0;
        for (Creeper creeper : creepers) {
            creeper.setTarget(player);
            creeper.getNavigation().moveTo(player, 1.15);
            // A squared distance of 64 means within 8 blocks.
            if (creeper.distanceToSqr(player) <= 64.0) {
                stagingCreepers++;
            }
        }

        // Ignition happens only when at least two creepers are within 8 blocks. It then lights
        // every unignited creeper within 10 blocks (squared distance 100), not just those within
        // 8.
        if (creepers.size() >= 2 && stagingCreepers >= 2) {
            for (Creeper creeper : creepers) {
                if (!creeper.isIgnited() && creeper.distanceToSqr(player) <= 100.0) {
                    creeper.ignite();
                }
            }
        }
    }

    private static void coordinateSkeletonLine(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The radius is never below 30, because the hold distance below can reach 24 plus slot
        // spread. Scale only matters above 3.2.
        double radius = Math.max(30.0, 14.0 + scale * 5.0);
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
            // The sum of horizontal offsets points from the player toward the skeletons' average
            // side, which becomes the firing line's direction.
            groupOffset = groupOffset.add(skeleton.position().subtract(player.position()).multiply(1.0, 0.0, 1.0));
        }

        Vec3 lineDirection = groupOffset;
        // The direction falls back first to behind the player's look, then to +X, when the offsets
        // cancel out or the player looks straight up or down. This avoids normalizing a zero
        // vector.
        if (lineDirection.lengthSqr() < 1.0E-4) {
            lineDirection = player.getLookAngle().scale(-1.0).multiply(1.0, 0.0, 1.0);
        }
        if (lineDirection.lengthSqr() < 1.0E-4) {
            lineDirection = new Vec3(1.0, 0.0, 0.0);
        }
        lineDirection = lineDirection.normalize();
        Vec3 perpendicular = new Vec3(-lineDirection.z, 0.0, lineDirection.x);
        // Skeletons are sorted by lateral position so slot order matches their current
        // left-to-right order, which avoids crossing paths.
        skeletons.sort(Comparator.comparingDouble(skeleton -> skeleton.position().subtract(player.position()).dot(perpendicular)));

        // The hold distance is 20 plus up to 4. For example, scale 2.5 gives 20 + min(4, 3.0) =
        // 23.
        double holdDistance = 20.0 + Math.min(4.0, Math.max(0.0, scale - 1.5) * 3.0);
        // Slots are centred on the line. With 4 skeletons, offsets are -4.125, -1.375, 1.375 and
        // 4.125 blocks.
        double centerSlot = (skeletons.size() - 1) * 0.5;
        for (int index = 0; index < skeletons.size(); index++) {
            AbstractSkeleton skeleton = skeletons.get(index);
            skeleton.setTarget(player);

            double slotOffset = (index - centerSlot) * 2.75;
            Vec3 horizontalOffset = skeleton.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            double distance = Math.sqrt(horizontalOffset.lengthSqr());
            Vec3 desired = player.position()
                    .add(lineDirection.scale(holdDistance))
                    .add(perpendicular.scale(slotOffset));

            // A skeleton more than 1 block inside the hold ring retreats 3 blocks past it. One
            // more than 6 blocks outside hurries in. Otherwise it drifts to its slot at its own Y.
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

    private static void coordinateZombieHorde(ServerPlayer player, double scale) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        double radius = 12.0 + scale * 5.0;
        List<Zombie> zombies = serverLevel.getEntitiesOfClass(Zombie.class, player.getBoundingBox().inflate(radius, 4.0, radius), zombie -> zombie.isAlive());
        if (zombies.isEmpty()) {
            return;
        }

        // With three or more zombies they all rush the player. With fewer, each zombie loses its
        // target and flees 6 + 2·scale blocks directly away.
        boolean horde = zombies.size() >= 3;
        for (Zombie zombie : zombies) {
            if (horde) {
                zombie.setTarget(player);
                zombie.getNavigation().moveTo(player, 1.1);
                continue;
            }

            zombie.setTarget(null);
            Vec3 flee = zombie.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            // The fallback direction is used when a zombie stands exactly on the player's
            // horizontal position, since normalizing a zero vector is not possible.
            if (flee.lengthSqr() < 1.0E-4) {
                flee = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 destination = zombie.position().add(flee.normalize().scale(6.0 + scale * 2.0));
            zombie.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.1);
        }
    }

    private static void performMutableVisageSlam(ServerPlayer player, double scale, double jumpHeight) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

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
            // Damage falls off linearly with 3D distance but never below 35%. For example, radius
            // 5.7 at distance 3 gives a factor of about 0.51.
            float distanceMultiplier = (float) Math.max(0.35, 1.0 - distance / (radius + 0.5));
            target.hurt(player.damageSources().playerAttack(player), damage * distanceMultiplier);

            Vec3 push = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            if (push.lengthSqr() < 1.0E-4) {
                push = new Vec3(1.0, 0.0, 0.0);
            }
            target.knockback(0.4F + (float) scale * 0.14F, push.x, push.z);
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.12 + scale * 0.05, 0.0));
            // Setting hurtMarked ensures the velocity change is sent to clients.
            target.hurtMarked = true;
        }
    }

    private static double getMutableVisageSlamRadius(double scale) {
        return 2.5 + scale * 1.6;
    }

    private static float getMutableVisageSlamDamage(double scale, double jumpHeight) {
        // Base damage at scale 1.5 is 8. Each block of jump height above 5 adds 3. For example,
        // scale 2.5 and jump 7 gives 8 + 4 + 6 = 18.
        return (float) (8.0 + (scale - 1.5) * 4.0 + Math.max(0.0, jumpHeight - 5.0) * 3.0);
    }

    private static float getMutableVisageSlamShakePower(double scale) {
        // The shake power is capped at 2.4, which is reached at scale 4.0625.
        return (float) Math.min(2.4, 1.1 + scale * 0.32);
    }

    private static boolean canBeHitByMutableVisageSlam(ServerPlayer player, LivingEntity target, double radius) {
        // Targets are excluded if they are the caster, dead, in another level, immune to major
        // spells, allied in either direction, or a creative or spectator player.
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
        // The final check is horizontal distance only, so the box query's ±2.5 vertical reach
        // decides height.
        return horizontalOffset.lengthSqr() <= radius * radius;
    }

    private static void clearFeralDistortion(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            // The attack speed modifier is removed by its fixed id, so this is a no-op if the
            // entity never had it. Entities without the attribute are skipped.
            attackSpeed.removeModifier(FERAL_ATTACK_SPEED_ID);
        }

        if (entity.level() instanceof ServerLevel serverLevel) {
            sendSpellParticles(serverLevel, ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(), 14, entity.getBbWidth() * 0.45, 0.55, entity.getBbWidth() * 0.45, 0.04);
            sendSpellParticles(serverLevel, ParticleTypes.SMOKE, entity.getX(), entity.getY() + entity.getBbHeight() * 0.45, entity.getZ(), 10, entity.getBbWidth() * 0.35, 0.4, entity.getBbWidth() * 0.35, 0.01);
            serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundRegistry.VOID_TENTACLES_LEAVE.get(), entity.getSoundSource(), 0.55F, 1.08F + serverLevel.random.nextFloat() * 0.08F);
        }
    }

    private static void updatePreparedSkyfalls(MinecraftServer server) {
        Iterator<Map.Entry<java.util.UUID, PreparedSkyfall>> iterator = ACTIVE_PREPARED_SKYFALLS.entrySet().iterator();
        while (iterator.hasNext()) {
            PreparedSkyfall preparedSkyfall = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, preparedSkyfall.dimension, preparedSkyfall.casterId);
            // A prepared skyfall is discarded silently, with no message, if the caster is not an
            // online living ServerPlayer or has left the dimension it was prepared in.
            if (!(caster instanceof ServerPlayer serverPlayer) || !serverPlayer.isAlive() || serverPlayer.level().dimension() != preparedSkyfall.dimension) {
                iterator.remove();
                continue;
            }

            collectPreparedSkyfallTarget(serverPlayer, preparedSkyfall);
            long gameTime = serverPlayer.level().getGameTime();
            // Marks are redrawn only every 8 game ticks, but targets are collected every tick.
            if (gameTime % 8L == 0L) {
                renderPreparedSkyfallMarks(serverPlayer.serverLevel(), preparedSkyfall);
            }

            // On expiry the skyfall fires only if at least one target was marked. Otherwise the
            // caster gets the no-marks message. Either way the entry is removed, so each skyfall
            // resolves at most once.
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

    private static void updateSkyfallCelestialVisuals(MinecraftServer server) {
        // Visual state is rebuilt from scratch every tick, one entry per dimension, merging all
        // charges and bursts into a single packet per dimension.
        Map<ResourceKey<Level>, SkyfallCelestialVisualState> visualStates = new HashMap<>();

        Iterator<Map.Entry<java.util.UUID, SkyfallCelestialChargeState>> chargeIterator = ACTIVE_SKYFALL_CELESTIAL_CHARGES.entrySet().iterator();
        while (chargeIterator.hasNext()) {
            SkyfallCelestialChargeState chargeState = chargeIterator.next().getValue();
            ServerLevel serverLevel = server.getLevel(chargeState.dimension);
            LivingEntity caster = resolveLivingEntity(server, chargeState.dimension, chargeState.casterId);
            // A charge is dropped when its dimension is unloaded, the caster cannot be resolved or
            // has died, the caster changed level, or game time has passed expiresAt.
            if (serverLevel == null || caster == null || !caster.isAlive() || caster.level() != serverLevel || serverLevel.getGameTime() > chargeState.expiresAt) {
                chargeIterator.remove();
                continue;
            }

            SkyfallCelestialVisualState visualState = visualStates.computeIfAbsent(chargeState.dimension, ignored -> new SkyfallCelestialVisualState());
            // When several casters charge in one dimension, the highest completion wins. Ties go
            // to the later entry, and the first charge seen is always taken because activeCharge
            // starts false.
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
            // Burst ticks are the most time remaining among bursts, floored at zero. Expiry is
            // checked with ">", so on the expiry tick itself this yields 0 but the burst still
            // counts for that tick.
            visualState.burstTicks = Math.max(visualState.burstTicks, (int) Math.max(0L, burstState.expiresAt - serverLevel.getGameTime()));
            // Because burstTicks was just set to zero or more, a burst whose remaining time is
            // positive overrides the solar flag chosen by an active charge. Only a zero-tick burst
            // leaves the charge's flag in place.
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

    private static void collectPreparedSkyfallTarget(ServerPlayer player, PreparedSkyfall preparedSkyfall) {
        // Once maxMarks is reached, looked-at targets are ignored entirely, including position
        // refreshes for targets that are already marked.
        if (preparedSkyfall.markedTargets.size() >= preparedSkyfall.maxMarks) {
            return;
        }

        LivingEntity target = getLookedAtSkyfallTarget(player, preparedSkyfall.radius);
        if (target == null || !canAffectSkyfall(player, target, preparedSkyfall.radius)) {
            return;
        }

        // The LinkedHashMap keeps marks in the order they were first marked. Re-marking the same
        // entity updates its stored position without changing that order or the count.
        if (!preparedSkyfall.markedTargets.containsKey(target.getUUID())) {
            preparedSkyfall.markedTargets.put(target.getUUID(), target.position());
            player.serverLevel().sendParticles(preparedSkyfall.solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + 1.35, target.getZ(), 8, 0.2, 0.25, 0.2, preparedSkyfall.solar ? 0.015 : 0.0);
            player.serverLevel().sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 1.35, target.getZ(), 6, 0.18, 0.2, 0.18, 0.0);
            player.serverLevel().playSound(null, target.getX(), target.getY(), target.getZ(), preparedSkyfall.solar ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.RESPAWN_ANCHOR_CHARGE, player.getSoundSource(), 0.45F, preparedSkyfall.solar ? 1.25F : 0.7F);
            player.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_marked", preparedSkyfall.markedTargets.size(), preparedSkyfall.maxMarks), true);
            // The full message replaces the count message on the action bar in the same tick the
            // last slot fills.
            if (preparedSkyfall.markedTargets.size() >= preparedSkyfall.maxMarks) {
                player.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_marks_full").withStyle(ChatFormatting.GOLD), true);
            }
        } else {
            // Refresh the last known position of an already marked target.
            preparedSkyfall.markedTargets.put(target.getUUID(), target.position());
        }
    }

}
