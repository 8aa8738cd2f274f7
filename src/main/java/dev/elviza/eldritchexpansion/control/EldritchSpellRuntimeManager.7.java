package dev.elviza.eldritchexpansion.control;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public final class EldritchSpellRuntimeManager {
    private static final Map<UUID, SingularityCoreState> ACTIVE_SINGULARITY_CORES = new HashMap<>();
    private static final Map<UUID, ManaSurgeState> ACTIVE_MANA_SURGES = new HashMap<>();
    private static final Map<UUID, IsotopeDecayState> ACTIVE_ISOTOPE_DECAYS = new HashMap<>();
    private static final Map<UUID, LootHijackState> ACTIVE_LOOT_HIJACKS = new HashMap<>();
    private static final Map<UUID, TemporalStasisState> ACTIVE_TEMPORAL_STASIS = new HashMap<>();
    private static final Map<UUID, EldritchCondemnationState> ACTIVE_ELDRITCH_CONDEMNATIONS = new HashMap<>();
    private static final Map<UUID, UUID> CONDEMNED_MOB_LOOKUP = new HashMap<>();
    private static final Map<UUID, VeinSiphonState> ACTIVE_VEIN_SIPHONS = new HashMap<>();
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
            return casterId;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private Vec3 center() {
            return center;
        }

        private long expiresAt() {
            return expiresAt;
        }

        private int radius() {
            return radius;
        }
    }

    private record ManaSurgeState(UUID playerId, ResourceKey<Level> dimension, long expiresAt, float manaPerSecond) {
    }

    private static final class IsotopeDecayState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final BlockPos origin;
        private final int radius;
        private final long expiresAt;
        private long lastPulse;

        private IsotopeDecayState(UUID casterId, ResourceKey<Level> dimension, BlockPos origin, int radius, long expiresAt, long lastPulse) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.origin = origin;
            this.radius = radius;
            this.expiresAt = expiresAt;
            this.lastPulse = lastPulse;
        }

        private UUID casterId() {
            return casterId;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private BlockPos origin() {
            return origin;
        }

        private int radius() {
            return radius;
        }

        private long expiresAt() {
            return expiresAt;
        }

        private long lastPulse() {
            return lastPulse;
        }
    }

    private record LootHijackState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record TemporalStasisState(UUID casterId, ResourceKey<Level> dimension,
                                         Map<UUID, StasisMobEntry> frozenMobs, long expiresAt) {
    }

    private record StasisMobEntry(Vec3 lockedPos, float maxHealth) {
    }

    private record EldritchCondemnationState(UUID casterId, ResourceKey<Level> dimension,
                                              Set<UUID> condemnedMobs, long expiresAt) {
    }

    private static void updateSingularityCores(MinecraftServer server) {
        Iterator<Map.Entry<UUID, SingularityCoreState>> iterator = ACTIVE_SINGULARITY_CORES.entrySet().iterator();

        while (iterator.hasNext()) {
            SingularityCoreState state = iterator.next().getValue();
            // Skips this tick's pull if the caster can't be found, has left a server level, died
            // or the core has expired; the entry is removed mid-loop through the iterator, so it
            // never throws a concurrent modification error.
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            if (caster == null || !(caster.level() instanceof ServerLevel serverLevel) || !caster.isAlive()
                    || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // The box is a cube of side 2*radius around the center. Line 155 then trims it to a
            // sphere, so with radius 6 an entity at a corner, about 10.4 blocks away, is not
            // pulled.
            AABB bounds = new AABB(state.center().x - state.radius(), state.center().y - state.radius(), state.center().z - state.radius(),
                    state.center().x + state.radius(), state.center().y + state.radius(), state.center().z + state.radius());
            // Passing the caster as the excluded entity keeps the caster from being dragged into
            // its own core.
            for (Entity entity : serverLevel.getEntities(caster, bounds, Entity::isAlive)) {
                Vec3 pull = state.center().subtract(entity.position());
                double distanceSqr = pull.lengthSqr();
                // Entities within 0.01 blocks of the center are skipped because normalizing a
                // near-zero vector would give a meaningless direction.
                if (distanceSqr < 0.0001 || distanceSqr > state.radius() * state.radius()) {
                    continue;
                }

                // Existing velocity is damped to 35% and a fixed 0.45 step toward the center is
                // added. Entities near the center settle instead of building up speed.
                entity.setDeltaMovement(entity.getDeltaMovement().scale(0.35).add(pull.normalize().scale(0.45)));
                // Setting hurtMarked makes the server send the new velocity to clients, so players
                // see the pull too.
                entity.hurtMarked = true;
            }

            // Particles go out only every fourth tick, to limit packet volume.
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
            // Only a living server player keeps the surge. An offline or dead player, or one whose
            // surge has expired, ends it.
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.serverLevel().getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            MagicData magicData = MagicData.getPlayerMagicData(player);
            float mana = magicData.getMana();
            // This runs once per tick, so the per-second rate is divided by 20; 40 mana per second
            // adds 2.0 each tick. No cap is applied here.
            magicData.setMana(mana + state.manaPerSecond() / 20.0F);
        }
    }

    private static void updateIsotopeDecays(MinecraftServer server) {
        Iterator<Map.Entry<UUID, IsotopeDecayState>> iterator = ACTIVE_ISOTOPE_DECAYS.entrySet().iterator();

        while (iterator.hasNext()) {
            IsotopeDecayState state = iterator.next().getValue();
            // The caster may be null here. Unlike the other effects, decay keeps running after the
            // caster leaves and lasts until its level unloads or it expires.
            LivingEntity caster = resolveLivingEntity(server, state.dimension(), state.casterId());
            ServerLevel serverLevel = server.getLevel(state.dimension());
            if (serverLevel == null || serverLevel.getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            // Pulses fire at most once every 10 ticks.
            if (serverLevel.getGameTime() - state.lastPulse() < 10L) {
                continue;
            }

            state.lastPulse = serverLevel.getGameTime();
            // There are at least 6 random tries per pulse, or radius tries if that is larger. Y
            // varies only from -2 to +2 around the origin, while X and Z span the full radius.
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

            // A 30-tick Luck IV is reapplied every tick, so it ends soon after the hijack does.
            // The flags hide the ambient glow and particles but keep the icon.
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 30, 3, false, false, true));
        }
    }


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
            // When stasis expires, each mob still alive is released and takes magic damage equal
            // to 30% of the max health recorded at cast. For example, a 20-health mob takes 6.
            if (level.getGameTime() >= state.expiresAt()) {
                // Release all frozen mobs and deal delayed damage
                for (Map.Entry<UUID, StasisMobEntry> mobEntry : state.frozenMobs().entrySet()) {
                    var e = level.getEntity(mobEntry.getKey());
                    if (e instanceof Mob mob && mob.isAlive()) {
                        mob.setNoAi(false);
                        float payoff = mobEntry.getValue().maxHealth() * 0.30F;
                        mob.hurt(level.damageSources().magic(), payoff);
                        sendSpellParticles(level, ParticleTypes.SOUL_FIRE_FLAME,
                                mob.getX(), mob.getY() + 1.0, mob.getZ(), 6, 0.4, 0.5, 0.4, 0.03);
                    }
                }
                // The state is dropped right after the payoff, so the damage is dealt exactly
                // once.
                it.remove();
                continue;
            }
            // Lock all frozen mobs in place
            boolean doParticles = level.getGameTime() % 8 == 0;
            Iterator<Map.Entry<UUID, StasisMobEntry>> mobIt = state.frozenMobs().entrySet().iterator();
            while (mobIt.hasNext()) {
                Map.Entry<UUID, StasisMobEntry> mobEntry = mobIt.next();
                var e = level.getEntity(mobEntry.getKey());
                // Mobs that unloaded or died are pruned from the frozen set, so they get no payoff
                // on expiry.
                if (!(e instanceof Mob mob) || !mob.isAlive()) {
                    mobIt.remove();
                    continue;
                }
                mob.setNoAi(true);
                mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                Vec3 locked = mobEntry.getValue().lockedPos();
                // Teleporting back only when the mob has drifted more than about 0.7 blocks
                // (squared distance 0.5) avoids resending its position every tick.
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

    private static void updateVeinSiphons(MinecraftServer server) {
        Iterator<Map.Entry<UUID, VeinSiphonState>> iterator = ACTIVE_VEIN_SIPHONS.entrySet().iterator();

        while (iterator.hasNext()) {
            VeinSiphonState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            // On expiry this uses >=, while surges and hijacks use >. The borrowed pickaxe is
            // always handed back through clearVeinSiphonState before the entry is dropped.
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.serverLevel().getGameTime() >= state.expiresAt()) {
                clearVeinSiphonState(server, state);
                iterator.remove();
                continue;
            }

            // Stops once the stored pickaxe has 50 or fewer uses left, so it is never mined down
            // to breaking.
            if (!canUseVeinSiphonPickaxe(state.heldPickaxe())) {
                player.displayClientMessage(Component.translatable(
                        "ui.eldritch_expansion.vein_siphon_low_durability",
                        50), true);
                clearVeinSiphonState(server, state);
                iterator.remove();
                continue;
            }

            ServerLevel serverLevel = player.serverLevel();
            long gameTime = serverLevel.getGameTime();
            // The visual and the drop pull refresh every tick. Mining itself is paced by
            // nextActionTick.
            ItemEntity visualPickaxe = ensureVeinSiphonVisual(player, serverLevel, state);
            pullVeinSiphonDrops(player, serverLevel, state);
            if (gameTime < state.nextActionTick()) {
                continue;
            }

            // A target that is no longer visible from the player's eyes is dropped and gets
            // re-picked from the queue.
            if (state.targetPos() == null || !isVisibleOre(serverLevel, player, player.getEyePosition(), state.targetPos())) {
                state.setTargetPos(null);
            }

            if (state.targetPos() == null) {
                if (state.queuedTargets().isEmpty()) {
                    refillVeinSiphonTargets(player, serverLevel, state);
                }

                if (state.queuedTargets().isEmpty()) {
                    // With nothing to mine, the pickaxe hovers 0.6 blocks in front of the player's
                    // view and rescans after 5 ticks.
                    Vec3 idleTarget = player.getEyePosition().add(player.getLookAngle().scale(0.6));
                    state.setMinerPos(moveTowards(state.minerPos(), idleTarget, 0.7));
                    syncVeinSiphonVisual(visualPickaxe, player, state.minerPos());
                    state.nextActionTick = gameTime + 5L;
                    continue;
                }

                state.setTargetPos(state.queuedTargets().removeFirst());
            }

            Vec3 blockCenter = Vec3.atCenterOf(state.targetPos()).add(0.0, 0.1, 0.0);
            state.setMinerPos(moveTowards(state.minerPos(), blockCenter, 0.7));
            syncVeinSiphonVisual(visualPickaxe, player, state.minerPos());
            sendSpellParticles(serverLevel, ParticleTypes.ENCHANT, state.minerPos().x, state.minerPos().y, state.minerPos().z,
                    1, 0.05, 0.05, 0.05, 0.01);

            // The pickaxe moves at most 0.7 blocks per tick and mines only once within about 0.45
            // blocks (squared distance 0.2) of the block center.
            if (state.minerPos().distanceToSqr(blockCenter) > 0.2) {
                state.nextActionTick = gameTime + 1L;
                continue;
            }

            BlockPos minedPos = state.targetPos();
            state.setTargetPos(null);

            // Only mine if the position may still be mined and is still an ore
            if (canExpandedMine(serverLevel, minedPos) && serverLevel.getBlockState(minedPos).is(Tags.Blocks.ORES)) {
                if (mineVeinSiphonBlock(player, state, minedPos)) {
                    sendSpellParticles(serverLevel, ParticleTypes.CRIT, blockCenter.x, blockCenter.y, blockCenter.z,
                            6, 0.2, 0.2, 0.2, 0.03);
                    serverLevel.playSound(null, blockCenter.x, blockCenter.y, blockCenter.z, SoundEvents.STONE_BREAK,
                            player.getSoundSource(), 0.65F, 1.0F + (serverLevel.random.nextFloat() * 0.2F));
                }
            }

            // A three-tick pause follows each mining attempt, whether or not it succeeded.
            state.nextActionTick = gameTime + 3L;
        }
    }

    private static boolean mineVeinSiphonBlock(ServerPlayer player, VeinSiphonState state, BlockPos pos) {
        ItemStack heldDuringSiphon = state.heldPickaxe();
        // The main hand must be empty. Otherwise swapping the pickaxe in would overwrite whatever
        // the player is holding.
        if (!canUseVeinSiphonPickaxe(heldDuringSiphon) || !player.getMainHandItem().isEmpty()) {
            return false;
        }

        // The pickaxe is lent to the main hand so destroyBlock applies the player's tool rules,
        // drops and durability loss. It is then taken back as a copy, so the state owns the worn
        // stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, heldDuringSiphon);
        boolean mined = player.gameMode.destroyBlock(pos);
        ItemStack updatedTool = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        state.setHeldPickaxe(updatedTool);
        return mined;
    }

    private static boolean canUseVeinSiphonPickaxe(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof PickaxeItem)) {
            return false;
        }

        if (!stack.isDamageableItem()) {
            return true;
        }

        int remainingDurability = stack.getMaxDamage() - stack.getDamageValue();
        // Non-damageable pickaxes always pass. Otherwise more than 50 durability must remain; with
        // max 250 and damage 200, exactly 50 remains and the check fails.
        return remainingDurability > 50;
    }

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

    private static void restoreVeinSiphonPickaxe(ServerPlayer player, VeinSiphonState state) {
        ItemStack pickaxe = state.heldPickaxe();
        if (pickaxe.isEmpty()) {
            return;
        }

        // The pickaxe goes back to the main hand if it is free, otherwise into the inventory, and
        // only drops at the player's feet if the inventory is full.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        } else if (!player.getInventory().add(pickaxe)) {
            player.drop(pickaxe, false);
        }

        // The stack is emptied afterward, so a second clear cannot return the pickaxe twice.
        state.setHeldPickaxe(ItemStack.EMPTY);
    }

    private static ItemEntity ensureVeinSiphonVisual(ServerPlayer player, ServerLevel serverLevel, VeinSiphonState state) {
        if (state.visualEntityId() != null) {
            Entity existing = serverLevel.getEntity(state.visualEntityId());
            if (existing instanceof ItemEntity itemEntity && itemEntity.isAlive()) {
                return itemEntity;
            }
        }

        // The visual is a one-count copy, so picking it up or losing it never touches the real
        // stored stack.
        ItemStack visualStack = state.heldPickaxe().copyWithCount(1);
        ItemEntity visualPickaxe = new ItemEntity(serverLevel, state.minerPos().x, state.minerPos().y, state.minerPos().z, visualStack);
        // The maximum pickup delay and unlimited lifetime keep the floating visual from being
        // collected or despawning.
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
        // The displayed item is replaced only when the stored pickaxe's components change, for
        // example its damage.
        if (!ItemStack.isSameItemSameComponents(visualPickaxe.getItem(), visualStack)) {
            visualPickaxe.setItem(visualStack);
        }
    }

    private static void refillVeinSiphonTargets(ServerPlayer player, ServerLevel serverLevel, VeinSiphonState state) {
        List<BlockPos> candidates = collectVisibleOreVeins(player, serverLevel);
        // Ores nearest the pickaxe's current position come first. At most 28 are queued per
        // refill.
        candidates.sort((left, right) -> Double.compare(
                Vec3.atCenterOf(left).distanceToSqr(state.minerPos()),
                Vec3.atCenterOf(right).distanceToSqr(state.minerPos())));

        state.queuedTargets().clear();
        for (int i = 0; i < Math.min(28, candidates.size()); i++) {
            state.queuedTargets().addLast(candidates.get(i));
        }
    }

    private static Vec3 moveTowards(Vec3 from, Vec3 to, double distance) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // If the target is within one step, this snaps to it. This also covers a zero-length
        // delta, which would otherwise divide by zero.
        if (length <= 0.0001 || length <= distance) {
            return to;
        }

        return from.add(delta.scale(distance / length));
    }

    private static void pullVeinSiphonDrops(ServerPlayer player, ServerLevel serverLevel, VeinSiphonState state) {
        Vec3 minerPos = state.minerPos();
        Vec3 pullTarget = player.position().add(0.0, 0.7, 0.0);
        for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(16.0))) {
            if (!itemEntity.isAlive()) {
                continue;
            }

            // The visual pickaxe is excluded. Items more than 16 blocks from both the pickaxe and
            // the player are ignored.
            if (state.visualEntityId() != null && state.visualEntityId().equals(itemEntity.getUUID())
                    || itemEntity.position().distanceToSqr(minerPos) > 256.0 && itemEntity.position().distanceToSqr(player.position()) > 256.0) {
                continue;
            }

            Vec3 offset = pullTarget.subtract(itemEntity.position());
            if (offset.lengthSqr() <= 0.0001) {
                continue;
            }

            // Pickup delay is cleared so pulled drops can be collected at once. The pull speed
            // grows with distance, from 0.12 up to a cap of 0.38; at 10 blocks it is 0.32.
            itemEntity.setPickUpDelay(0);
            Vec3 pull = offset.normalize().scale(Math.min(0.38, 0.12 + Math.sqrt(offset.lengthSqr()) * 0.02));
            itemEntity.setDeltaMovement(itemEntity.getDeltaMovement().scale(0.45).add(pull));
            itemEntity.hurtMarked = true;
        }
    }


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

}
