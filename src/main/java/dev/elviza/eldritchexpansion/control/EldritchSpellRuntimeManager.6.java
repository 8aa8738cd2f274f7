package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class EldritchSpellRuntimeManager {
    private static final ResourceLocation PRIMORDIAL_ECHO_SPELL_POWER_ID = EldritchExpansion.id("primordial_echo_spell_power");

    private static final Map<UUID, PrimordialEchoState> ACTIVE_PRIMORDIAL_ECHOS = new HashMap<>();
    private static final Map<UUID, SpellSurgeState> ACTIVE_SPELL_SURGES = new HashMap<>();
    private static final Map<UUID, EventHorizonState> ACTIVE_EVENT_HORIZONS = new HashMap<>();
    private static final Map<UUID, VectorReflectionState> ACTIVE_VECTOR_REFLECTIONS = new HashMap<>();
    private static final Map<UUID, SummonedCloneState> ACTIVE_FRACTAL_CLONES = new HashMap<>();
    private static final Map<UUID, FractalLegionGroupState> ACTIVE_FRACTAL_GROUPS = new HashMap<>();
    private static final Map<UUID, WorldThreadState> ACTIVE_WORLD_THREADS = new HashMap<>();

    private record SpellSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record EventHorizonState(UUID casterId, ResourceKey<Level> dimension, Vec3 center, double radius, int spellLevel, long expiresAt, Map<UUID, Long> collapsedTargets) {
    }

    private record VectorReflectionState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record SummonedCloneState(UUID groupId, UUID entityId, boolean cloneEntity, ResourceKey<Level> dimension, long expiresAt) {
    }

    private static final class FractalLegionGroupState {
        private final UUID groupId;
        private final ResourceKey<Level> dimension;
        private final List<UUID> memberIds;
        private float sharedHealth;
        private final float maxHealth;
        private final long expiresAt;

        private FractalLegionGroupState(UUID groupId, ResourceKey<Level> dimension, List<UUID> memberIds, float sharedHealth, float maxHealth, long expiresAt) {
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

    private record WorldThreadState(UUID casterId, ResourceKey<Level> dimension, int chunkX, int chunkZ, WorldThreadMode mode, long expiresAt) {
    }

    private static void updateSpellSurges(MinecraftServer server) {
        Iterator<Map.Entry<UUID, SpellSurgeState>> iterator = ACTIVE_SPELL_SURGES.entrySet().iterator();
        while (iterator.hasNext()) {
            SpellSurgeState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            if (entity == null || !entity.isAlive()) {
                iterator.remove();
                continue;
            }

            ServerLevel serverLevel = entity.level() instanceof ServerLevel sl ? sl : null;
            // On expiry the modifier is written with 0.0, not left as is, so the spell power bonus
            // does not outlast the surge.
            if (serverLevel == null || serverLevel.getGameTime() > state.expiresAt()) {
                updatePermanentModifier(entity, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                iterator.remove();
                continue;
            }

            // The +60% total multiplier is rewritten every tick while the surge lasts, so it comes
            // back if something else changed the modifier.
            updatePermanentModifier(entity, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.60, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
    }

    private static void updateEventHorizons(MinecraftServer server) {
        Iterator<Map.Entry<UUID, EventHorizonState>> iterator = ACTIVE_EVENT_HORIZONS.entrySet().iterator();
        while (iterator.hasNext()) {
            EventHorizonState state = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            if (caster == null || !(caster.level() instanceof ServerLevel serverLevel) || !caster.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // The center follows the caster while the caster is loaded in this level, and falls
            // back to the stored center otherwise.
            Vec3 center = resolveEventHorizonCenter(serverLevel, state);
            AABB bounds = new AABB(
                    center.x - state.radius(), center.y - state.radius(), center.z - state.radius(),
                    center.x + state.radius(), center.y + state.radius(), center.z + state.radius()
            );

            sendSpellParticles(serverLevel, ParticleTypes.PORTAL, center.x, center.y + 1.0, center.z, 8, state.radius() * 0.18, 0.8, state.radius() * 0.18, 0.0);
            sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, center.x, center.y + 1.0, center.z, 4, state.radius() * 0.12, 0.45, state.radius() * 0.12, 0.0);

            // The caster is excluded from the query, but is still skipped below as well.
            for (Entity entity : serverLevel.getEntities(caster, bounds, e -> e.isAlive() && e.position().distanceToSqr(center) <= state.radius() * state.radius())) {
                if (entity == caster) {
                    continue;
                }
                if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
                    continue;
                }
                if (entity instanceof LivingEntity livingEntity && (caster.isAlliedTo(livingEntity) || livingEntity.isAlliedTo(caster))) {
                    continue;
                }

                Vec3 pull = center.subtract(entity.position());
                double distanceSqr = pull.lengthSqr();
                // 0.09 is 0.3 squared. Within 0.3 blocks of the center, motion is damped rather
                // than normalized, which keeps clear of a near-zero vector.
                if (distanceSqr > 0.09) {
                    // Pull grows toward the center and is floored at 0.2. Example: radius 10 at
                    // distance 5 gives intensity 0.5, so the pull speed is 0.28 + 0.17 = 0.45.
                    double intensity = Mth.clamp(1.0 - (Math.sqrt(distanceSqr) / Math.max(0.001, state.radius())), 0.2, 1.0);
                    entity.setDeltaMovement(entity.getDeltaMovement().scale(0.12).add(pull.normalize().scale(0.28 + (intensity * 0.34))));
                } else {
                    entity.setDeltaMovement(entity.getDeltaMovement().scale(0.05));
                }
                // Setting hurtMarked makes the server send the changed velocity to clients, which
                // player motion needs.
                entity.hurtMarked = true;

                if (entity instanceof LivingEntity livingEntity) {
                    // The effects last 8 ticks and are reapplied each tick while the target is
                    // inside, so they fade soon after it leaves.
                    livingEntity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 255, false, false, true));
                    livingEntity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8, 2, false, false, true));
                    livingEntity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 8, 3, false, false, true));
                    if (livingEntity instanceof PathfinderMob pathfinderMob) {
                        pathfinderMob.getNavigation().stop();
                    }
                    // Collapse needs distanceSqr from this tick's pull. Example: radius 6 gives a
                    // collapse radius of max(0.9, 1.32) = 1.32.
                    if (distanceSqr <= getEventHorizonCollapseRadius(state) * getEventHorizonCollapseRadius(state)) {
                        triggerEventHorizonCollapse(serverLevel, caster, livingEntity, center, state);
                    }
                }
            }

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

            // The ambient sound plays once every 10 game ticks rather than every tick.
            if (serverLevel.getGameTime() % 10L == 0L) {
                serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.CONDUIT_AMBIENT_SHORT, caster.getSoundSource(), 0.35f, 0.55f);
            }
        }
    }

    private static Vec3 resolveEventHorizonCenter(ServerLevel serverLevel, EventHorizonState state) {
        Entity caster = serverLevel.getEntity(state.casterId());
        return caster != null ? caster.position() : state.center();
    }

    private static double getEventHorizonCollapseRadius(EventHorizonState state) {
        return Math.max(0.9, state.radius() * 0.22);
    }

    private static float getEventHorizonCollapseDamage(EventHorizonState state) {
        // Example: spell level 3 gives 12 + 12 = 24 damage.
        return 12.0f + (state.spellLevel() * 4.0f);
    }

    private static void triggerEventHorizonCollapse(ServerLevel serverLevel, LivingEntity caster, LivingEntity target, Vec3 center, EventHorizonState state) {
        long gameTime = serverLevel.getGameTime();
        Long lastCollapse = state.collapsedTargets().get(target.getUUID());
        // Each target can collapse at most once per 14 game ticks, tracked per horizon in
        // collapsedTargets.
        if (lastCollapse != null && gameTime - lastCollapse < 14L) {
            return;
        }

        // The timestamp is recorded before damage, so a hurt that re-enters the collapse for the
        // same target is blocked.
        state.collapsedTargets().put(target.getUUID(), gameTime);
        target.hurt(target.damageSources().indirectMagic(caster, caster), getEventHorizonCollapseDamage(state));

        Vec3 push = target.position().subtract(center).multiply(1.0, 0.0, 1.0);
        // With no horizontal offset, a random direction is chosen so the push still has a
        // direction of unit length.
        if (push.lengthSqr() < 0.0001) {
            float angle = caster.getRandom().nextFloat() * (float) (Math.PI * 2.0);
            push = new Vec3(Mth.cos(angle), 0.0, Mth.sin(angle));
        } else {
            push = push.normalize();
        }

        target.knockback(1.05 + (state.spellLevel() * 0.12), push.x, push.z);
        // The push scales with level. Example: level 2 adds 0.38 horizontal and 0.44 upward on top
        // of the knockback.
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
            // Particles show every 8 ticks only; expiry is still checked every tick.
            if (serverLevel.getGameTime() % 8L == 0L) {
                sendSpellParticles(serverLevel, ParticleTypes.CRIT, entity.getX(), entity.getY() + 1.0, entity.getZ(), 5, 0.25, 0.35, 0.25, 0.04);
            }
        }
    }

    private static void updateFractalClones(MinecraftServer server) {
        // Groups are expired before individual clones so that a group discarded this tick has its
        // members gone before the per-clone pass runs.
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
            // The dimension is checked before the game time; when it is missing, entity is null
            // and the condition ends before serverLevel is dereferenced.
            if (entity == null || !entity.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                // Only entries flagged as clones are discarded; other tracked entities are just
                // dropped from the map and stay in the world.
                if (entity != null && state.cloneEntity()) {
                    entity.discard();
                }
                iterator.remove();
            }
        }
    }

    private static void updateWorldThreads(MinecraftServer server) {
        Iterator<Map.Entry<UUID, WorldThreadState>> iterator = ACTIVE_WORLD_THREADS.entrySet().iterator();
        while (iterator.hasNext()) {
            WorldThreadState state = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            if (caster == null || !(caster.level() instanceof ServerLevel serverLevel) || !caster.isAlive() || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // Chunk coordinates are turned into world bounds once, here, and then shared by each
            // mode handler.
            AABB chunkBounds = getChunkBounds(state.chunkX(), state.chunkZ());
            switch (state.mode()) {
                case GROWTH -> updateWorldThreadGrowth(serverLevel, state);
                case GRAVITY -> updateWorldThreadGravity(serverLevel, caster, state, chunkBounds);
                case FORTUNE -> updateWorldThreadFortune(serverLevel, chunkBounds);
                // Modes not listed above are kept until they expire but do nothing each tick.
                default -> {
                }
            }
        }
    }

    // Damage to any clone is taken from the group's shared health pool.
    private static boolean handleFractalLegionDamage(LivingIncomingDamageEvent event) {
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
        // Positive damage lowers the pool; a negative amount raises it, but never past maxHealth.
        // Example: pool 40, max 60, hit for 7 leaves 33.
        groupState.sharedHealth = Math.min(groupState.maxHealth, groupState.sharedHealth - event.getAmount());
        // Cancelling keeps the clone's own health untouched, so the pool stays the one source of
        // truth that members are synced to below.
        event.setCanceled(true);
        // Invulnerability frames are cleared so every hit on any clone reaches the pool instead of
        // being absorbed by the usual cooldown.
        entity.invulnerableTime = 0;

        // Once the pool is spent the whole group goes at once, not just the clone that took the
        // final hit.
        if (groupState.sharedHealth <= 0.0f) {
            discardFractalGroup(server, groupState);
            ACTIVE_FRACTAL_GROUPS.remove(groupState.groupId());
            return true;
        }

        // Each living member is set to the pool value, capped at its own max health, so every
        // member shows the same health after any clone is hit.
        for (UUID memberId : groupState.memberIds()) {
            Entity memberEntity = serverLevel.getEntity(memberId);
            if (memberEntity instanceof LivingEntity member && member.isAlive()) {
                member.setHealth(Math.min(member.getMaxHealth(), groupState.sharedHealth));
            }
        }
        return true;
    }

    private static void triggerPrimordialEcho(ServerPlayer player, Entity attacker) {
        ACTIVE_PRIMORDIAL_ECHOS.remove(player.getUUID());
        // The echo is spent once it fires: the state entry is dropped and its spell power modifier
        // is reset to 0.0.
        updatePermanentModifier(player, AttributeRegistry.SPELL_POWER, PRIMORDIAL_ECHO_SPELL_POWER_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 32, 0.45, 0.60, 0.45, 0.08);
        sendSpellParticles(serverLevel, ParticleTypes.SOUL_FIRE_FLAME, center.x, center.y, center.z, 22, 0.35, 0.50, 0.35, 0.02);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TOTEM_USE, player.getSoundSource(), 0.9f, 0.70f);

        LivingEntity directAttacker = attacker instanceof LivingEntity livingAttacker ? livingAttacker : null;
        // The counterattack hits only a living, non-allied attacker; the burst of particles and
        // sound plays either way.
        if (directAttacker == null || !directAttacker.isAlive() || player.isAlliedTo(directAttacker) || directAttacker.isAlliedTo(player)) {
            return;
        }

        directAttacker.hurt(player.damageSources().indirectMagic(player, player), 12.0f);
        Vec3 push = directAttacker.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
        if (push.lengthSqr() < 0.0001) {
            // If the attacker is on the player's column, it is pushed along +X so that knockback
            // always gets a nonzero direction.
            push = new Vec3(1.0, 0.0, 0.0);
        }
        directAttacker.knockback(0.75, push.x, push.z);
        directAttacker.setDeltaMovement(directAttacker.getDeltaMovement().add(0.0, 0.25, 0.0));
        directAttacker.hurtMarked = true;
    }

    private static boolean reflectIncomingDamage(ServerPlayer player, LivingIncomingDamageEvent event) {
        Entity sourceEntity = event.getSource().getDirectEntity();
        // A direct projectile is sent back instead of having its damage reflected; the two
        // branches never both run.
        if (sourceEntity instanceof Projectile projectile) {
            event.setCanceled(true);

            // The projectile keeps at least 1.6 speed and flies along the player's look direction.
            // It is re-owned and moved to eye height so it does not hit the player again at once.
            Vec3 reflectedVelocity = player.getLookAngle().normalize().scale(Math.max(1.6, projectile.getDeltaMovement().length()));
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
        // Self-inflicted sources are left alone, so the player cannot reflect damage onto itself.
        if (attacker instanceof LivingEntity livingAttacker && livingAttacker != player) {
            event.setCanceled(true);
            // Reflected damage is at least 2.0, even for weak or zero hits.
            float reflectedDamage = Math.max(2.0f, event.getAmount());
            livingAttacker.hurt(player.damageSources().indirectMagic(player, player), reflectedDamage);

            Vec3 knockback = livingAttacker.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            if (knockback.lengthSqr() < 0.0001) {
                // If the attacker sits on the player's column, the player's horizontal look is
                // used next, and +X if that is vertical too.
                knockback = player.getLookAngle().multiply(1.0, 0.0, 1.0);
            }
            if (knockback.lengthSqr() < 0.0001) {
                knockback = new Vec3(1.0, 0.0, 0.0);
            }
            livingAttacker.knockback(0.70, knockback.x, knockback.z);
            livingAttacker.setDeltaMovement(livingAttacker.getDeltaMovement().add(0.0, 0.12, 0.0));
            livingAttacker.hurtMarked = true;

            if (player.level() instanceof ServerLevel serverLevel) {
                sendSpellParticles(serverLevel, ParticleTypes.CRIT, player.getX(), player.getEyeY(), player.getZ(), 8, 0.2, 0.2, 0.2, 0.05);
                serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK, player.getSoundSource(), 0.75f, 0.95f);
            }
            return true;
        }

        // Returning false leaves the event uncancelled, so the damage applies as normal.
        return false;
    }

}
