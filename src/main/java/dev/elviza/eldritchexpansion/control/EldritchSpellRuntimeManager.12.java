package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class EldritchSpellRuntimeManager {
    private static final ResourceLocation BIOMASS_ENDERMAN_REACH_ID = EldritchExpansion.id("biomass_enderman_reach");
    private static final ResourceLocation BIOMASS_WARDEN_HEALTH_ID = EldritchExpansion.id("biomass_warden_health");
    private static final ResourceLocation BIOMASS_BLAZE_ATTACK_ID = EldritchExpansion.id("biomass_blaze_attack");

    private static final Map<UUID, NullificationAuraState> ACTIVE_NULLIFICATION_AURAS = new HashMap<>();
    private static final Map<UUID, UnbindingLink> ACTIVE_UNBINDINGS = new HashMap<>();
    private static final Map<UUID, HostileCallState> ACTIVE_HOSTILE_CALLS = new HashMap<>();

    public enum BiomassProfile {
        ENDERMAN,
        WARDEN,
        BLAZE
    }

    private record NullificationAuraState(
        UUID casterId,
        ResourceKey<Level> dimension,
        double radius,
        long expiresAt
    ) {
    }

    private static void updateUnbindings(MinecraftServer server) {
        java.util.Iterator<Map.Entry<UUID, UnbindingLink>> iterator = ACTIVE_UNBINDINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UnbindingLink> entry = iterator.next();
            UnbindingLink link = entry.getValue();
            LivingEntity target = resolveLivingEntity(server, link.dimension, link.targetId);
            // A link is dropped once its target is gone, dead, or past expiresAt, even if it never
            // landed. The caster is not needed to keep the link alive.
            if (target == null || !target.isAlive() || target.level().getGameTime() > link.expiresAt) {
                iterator.remove();
                continue;
            }
            if (!(target.level() instanceof ServerLevel serverLevel)) {
                iterator.remove();
                continue;
            }

            // The caster may be null here, for example after logging out. The damage source and
            // explosion code both fall back to a caster-less form.
            LivingEntity caster = resolveLivingEntity(server, link.dimension, link.casterId);
            long now = target.level().getGameTime();

            // Before launch the target is held in the levitation phase; each tick it gets its fall
            // distance reset and a particle trail, and nothing else happens until launchTick is
            // reached.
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

                // Levitation is removed before the launch velocity is set, otherwise the effect
                // would keep lifting the target and it might never land to resolve the impact.
                target.removeEffect(MobEffects.LEVITATION);
                // The launch pushes the target horizontally away from the cast origin. A target
                // standing on the origin gets a fixed +X direction, since normalizing a near-zero
                // vector is not meaningful.
                Vec3 horizontal = target.position().subtract(link.origin).multiply(1.0D, 0.0D, 1.0D);
                if (horizontal.lengthSqr() < 1.0E-5D) {
                    horizontal = new Vec3(1.0D, 0.0D, 0.0D);
                }

                // At spell level 5 this gives an upward speed of 0.40 + 0.15 = 0.55 and a
                // horizontal speed of 0.85 + 0.60 = 1.45. Creepers get an extra 0.50 upward.
                double launchUpSpeed = 0.40D + link.spellLevel * 0.03D;
                if (target instanceof Creeper) {
                    launchUpSpeed += 0.50D;
                }

                Vec3 launchVelocity = horizontal.normalize().scale(0.85D + link.spellLevel * 0.12D)
                    .add(0.0D, launchUpSpeed, 0.0D);
                target.setDeltaMovement(launchVelocity);
                // hurtMarked makes the server send the new velocity to clients, so the toss shows
                // on screen at once.
                target.hurtMarked = true;
                target.resetFallDistance();
                // Setting launched moves the link into the flight phase, so the launch itself runs
                // at most once per link.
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

            // The fall distance is reset every tick in flight, so the impact damage here replaces
            // vanilla fall damage instead of adding to it.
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
                // The creeper is discarded inside explodeUnboundCreeper, so its link must be
                // removed now and never revisited.
                iterator.remove();
                continue;
            }

            applyUnbindingImpact(serverLevel, caster, target, link);
            iterator.remove();
        }
    }

    private static void updateHostileCalls(MinecraftServer server) {
        java.util.Iterator<Map.Entry<UUID, HostileCallState>> iterator = ACTIVE_HOSTILE_CALLS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, HostileCallState> entry = iterator.next();
            HostileCallState state = entry.getValue();

            ServerLevel serverLevel = server.getLevel(state.dimension());
            Entity caster = serverLevel == null ? null : serverLevel.getEntity(state.casterId());
            // A call ends when the caster's level is unloaded, the caster dies or leaves that
            // level, or the time passes expiresAt.
            if (!(caster instanceof LivingEntity livingCaster) || !livingCaster.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // Dead or unloaded summons are pruned first, so the cap of 20 counts only living mobs
            // and freed slots refill on the next spawn tick.
            pruneHostileCallSummons(serverLevel, state);

            if (serverLevel.getGameTime() >= state.nextSpawnTick()) {
                if (state.summonedEntities().size() < 20) {
                    Mob spawned = spawnHostileCallMob(serverLevel, livingCaster, state.profile());
                    if (spawned != null) {
                        state.summonedEntities().add(spawned.getUUID());
                    }
                }
                // Hostile Call spawns one mob every 1.5 seconds while the spell is active.
                state.setNextSpawnTick(serverLevel.getGameTime() + 30L);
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

    private static Mob spawnHostileCallMob(ServerLevel serverLevel, LivingEntity caster, HostileCallProfile profile) {
        Mob mob = profile.entityType().create(serverLevel);
        if (mob == null) {
            return null;
        }

        Vec3 spawnPos = findHostileCallSpawnPos(serverLevel, caster, mob);
        mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, serverLevel.random.nextFloat() * 360.0F, 0.0F);
        // Summons are made persistent so they do not despawn while the call is tracking them.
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

    private static Vec3 findHostileCallSpawnPos(ServerLevel serverLevel, LivingEntity caster, Mob mob) {
        Vec3 candidate = caster.position().add(0.0D, 0.1D, 0.0D);
        // Up to six random spots 3 to 9 blocks from the caster, at the caster's height, are tried
        // for a collision-free fit.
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

    private static boolean hasUnbindingImpactResolved(LivingEntity target, long gameTime, UnbindingLink link) {
        // The first three ticks after launch never count as landing, so a target still touching
        // the ground on the launch tick is not resolved before it leaves it.
        if (gameTime <= link.launchTick + 3L) {
            return false;
        }
        // A target in liquid counts as landed only once it stops sinking faster than 0.05 blocks
        // per tick, so a dive into water resolves after the splash rather than mid-fall.
        return target.onGround() || target.verticalCollisionBelow || target.hasLandedInLiquid() || target.isInLava() || (target.isInLiquid() && target.getDeltaMovement().y >= -0.05D);
    }

    private static void applyUnbindingImpact(ServerLevel serverLevel, LivingEntity caster, LivingEntity target, UnbindingLink link) {
        // Damage is 6 + 2 per spell level, so level 5 deals 16.
        target.hurt(getUnbindingImpactDamageSource(target, caster), getUnbindingImpactDamage(link.spellLevel));
        // Weakness amplifier is spellLevel / 3 capped at 2, and slowness amplifier is 1 +
        // spellLevel / 3. At level 7 that is weakness III and slowness III, since amplifiers start
        // at 0.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, link.debuffDurationTicks, Math.min(2, link.spellLevel / 3), false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, link.debuffDurationTicks, 1 + link.spellLevel / 3, false, true, true));

        // The knockback direction falls back from the away-from-origin vector, to the target's
        // horizontal look direction, to a fixed +X. This ensures knockback always gets a non-zero
        // direction.
        Vec3 knockback = target.position().subtract(link.origin).multiply(1.0D, 0.0D, 1.0D);
        if (knockback.lengthSqr() < 1.0E-4D) {
            knockback = target.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        }
        if (knockback.lengthSqr() < 1.0E-4D) {
            knockback = new Vec3(1.0D, 0.0D, 0.0D);
        }
        target.knockback(0.30D + link.spellLevel * 0.04D, knockback.x, knockback.z);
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
        return 6.0F + spellLevel * 2.0F;
    }

    private static DamageSource getUnbindingImpactDamageSource(LivingEntity target, LivingEntity caster) {
        if (caster == null) {
            return target.damageSources().magic();
        }
        return target.damageSources().indirectMagic(caster, caster);
    }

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

        // The explosion is credited to the caster when present, otherwise to the creeper.
        // ExplosionInteraction.NONE keeps blocks intact. Power is 3 plus 0.2 per level, so level 5
        // gives 4.0.
        serverLevel.explode(
            creeper,
            serverLevel.damageSources().explosion(creeper, caster == null ? creeper : caster),
            null,
            creeper.getX(),
            creeper.getY() + creeper.getBbHeight() * 0.25D,
            creeper.getZ(),
            3.0F + spellLevel * 0.2F,
            false,
            Level.ExplosionInteraction.NONE,
            ParticleTypes.EXPLOSION_EMITTER,
            ParticleTypes.EXPLOSION,
            SoundEvents.GENERIC_EXPLODE
        );
        // The creeper is removed without a normal death after its forced explosion.
        creeper.discard();
    }

    private static boolean canAffectUnbinding(LivingEntity caster, LivingEntity target, double radius) {
        // Caster and target must share a level. Dragons, withers, creative and spectator players,
        // and allies in either direction are never affected.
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

        // Range is checked on the horizontal plane only, so height differences inside the radius
        // do not matter.
        Vec3 horizontalOffset = target.position().subtract(caster.position()).multiply(1.0D, 0.0D, 1.0D);
        return horizontalOffset.lengthSqr() <= radius * radius;
    }

    /**
     * Online players are found first by UUID from any dimension. After that the stored dimension
     * is searched, then every other loaded level. The result is null when the entity is in no
     * loaded level.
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
     * Uses the same lookup order as resolveLivingEntity but returns any entity type.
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

    private static boolean isMajorSpellImmuneTarget(LivingEntity target) {
        return target instanceof EnderDragon || target instanceof WitherBoss;
    }

    private static double roundToHalf(double value) {
        // Rounds to the nearest 0.5, for example 2.3 becomes 2.5 and 2.2 becomes 2.0.
        return Math.round(value * 2.0D) / 2.0D;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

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
     * Counts start at 82% of the base. Each nearby player beyond two, within 90 blocks, cuts a
     * further 8%, down to at most 45%. At 10 or more players online, another 10% is removed.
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

        // Any positive base count still sends at least one particle. For example, base 8 with 4
        // nearby players gives 8 × 0.82 × 0.84 ≈ 5.5, which rounds to 6.
        return Math.max(1, (int) Math.round(baseCount * scale));
    }

    /**
     * An aura only counts while its caster is loaded in the same dimension as the entity. The
     * distance check is a full 3D sphere.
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
     * The switch has only a default branch, so the type's string form plays no part. Arrows,
     * tridents and fireball-like projectiles map to an item, and everything else yields EMPTY.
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
     * Modifiers are keyed by fixed IDs, so applying the same profile again updates the modifier
     * rather than stacking it.
     */
    private static void applyBiomassProfile(ServerPlayer player, BiomassProfile profile) {
        switch (profile) {
            case ENDERMAN -> {
                updatePermanentModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BIOMASS_ENDERMAN_REACH_ID, 3.0D, AttributeModifier.Operation.ADD_VALUE);
                updatePermanentModifier(player, Attributes.ENTITY_INTERACTION_RANGE, BIOMASS_ENDERMAN_REACH_ID, 3.0D, AttributeModifier.Operation.ADD_VALUE);
            }
            case WARDEN -> {
                updatePermanentModifier(player, Attributes.MAX_HEALTH, BIOMASS_WARDEN_HEALTH_ID, 20.0D, AttributeModifier.Operation.ADD_VALUE);
                // Health is refilled after the +20 max health, so the new hearts start full
                // instead of empty.
                player.setHealth(player.getMaxHealth());
            }
            case BLAZE -> {
                updatePermanentModifier(player, Attributes.ATTACK_DAMAGE, BIOMASS_BLAZE_ATTACK_ID, 4.0D, AttributeModifier.Operation.ADD_VALUE);
                setFlightEnabled(player, true);
            }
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
        /**
         * launched is the only mutable field. It switches the link from the levitation phase to
         * the flight phase.
         */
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

    public record HostileCallProfile(EntityType<? extends Mob> entityType, Component triggerItemName, Component mobName) {
    }

}
