package dev.elviza.eldritchexpansion.control;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks timed spell effects in static maps, each keyed by a UUID. Most maps are keyed by the
 * caster's or target's UUID, so a second cast by the same entity replaces the earlier entry. The
 * fractal group map is keyed by a random group id instead. Every state records its dimension and
 * an absolute game-time expiry, so the expiry is only meaningful against the clock of the same
 * level.
 */
public final class EldritchSpellRuntimeManager {
    private static final Map<UUID, ChronalAnchorState> ACTIVE_CHRONAL_ANCHORS = new HashMap<>();
    private static final Map<UUID, NullificationAuraState> ACTIVE_NULLIFICATION_AURAS = new HashMap<>();
    private static final Map<UUID, BiomassState> ACTIVE_BIOMASS_SYNTHESIS = new HashMap<>();
    private static final Map<UUID, FlightState> ACTIVE_ASTRAL_ASCENSIONS = new HashMap<>();
    private static final Map<UUID, TerminalVelocityState> ACTIVE_TERMINAL_VELOCITY = new HashMap<>();
    private static final Map<UUID, ArchitectsDecreeState> ACTIVE_ARCHITECTS_DECREE = new HashMap<>();
    private static final Map<UUID, PrimordialEchoState> ACTIVE_PRIMORDIAL_ECHOS = new HashMap<>();
    private static final Map<UUID, EventHorizonState> ACTIVE_EVENT_HORIZONS = new HashMap<>();
    private static final Map<UUID, SummonedCloneState> ACTIVE_FRACTAL_CLONES = new HashMap<>();
    private static final Map<UUID, FractalLegionGroupState> ACTIVE_FRACTAL_GROUPS = new HashMap<>();
    private static final Map<UUID, IsotopeDecayState> ACTIVE_ISOTOPE_DECAYS = new HashMap<>();
    private static final Map<UUID, TemporalStasisState> ACTIVE_TEMPORAL_STASIS = new HashMap<>();
    private static final Map<UUID, VeinSiphonState> ACTIVE_VEIN_SIPHONS = new HashMap<>();

    public enum BiomassProfile {
        ENDERMAN,
        WARDEN,
        BLAZE
    }

    private record ChronalAnchorState(UUID playerId, ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot,
            float health, float mana, int foodLevel, float saturation, int airSupply, int fireTicks,
            List<MobEffectInstance> effects, long expiresAt) {
    }

    private record NullificationAuraState(UUID casterId, ResourceKey<Level> dimension, double radius, long expiresAt) {
    }

    private record BiomassState(UUID playerId, ResourceKey<Level> dimension, BiomassProfile profile, long expiresAt) {
    }

    private record TerminalVelocityState(UUID entityId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record StructureVoxel(BlockPos offset, BlockState state) {
    }

    private record PrimordialEchoState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record EventHorizonState(
            UUID casterId,
            ResourceKey<Level> dimension,
            Vec3 center,
            double radius,
            int spellLevel,
            long expiresAt,
            Map<UUID, Long> collapsedTargets) {
    }

    private record SummonedCloneState(
            UUID groupId,
            UUID entityId,
            boolean cloneEntity,
            ResourceKey<Level> dimension,
            long expiresAt) {
    }

    private static final class FractalLegionGroupState {
        private final UUID groupId;
        private final ResourceKey<Level> dimension;
        private final List<UUID> memberIds;
        private float sharedHealth;
        private final float maxHealth;
        private final long expiresAt;

        private FractalLegionGroupState(UUID groupId, ResourceKey<Level> dimension, List<UUID> memberIds,
                float sharedHealth, float maxHealth, long expiresAt) {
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

    private static final class IsotopeDecayState {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final BlockPos origin;
        private final int radius;
        private final long expiresAt;
        private long lastPulse;

        private IsotopeDecayState(UUID casterId, ResourceKey<Level> dimension, BlockPos origin, int radius,
                long expiresAt, long lastPulse) {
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

    private record TemporalStasisState(
            UUID casterId,
            ResourceKey<Level> dimension,
            java.util.Map<UUID, StasisMobEntry> frozenMobs,
            long expiresAt) {
    }

    private record StasisMobEntry(Vec3 lockedPos, float maxHealth) {}

    public static boolean triggerChronalAnchor(ServerPlayer player, boolean playEffects) {
        // The anchor is removed before any validation, so it can fire at most once. If the saved
        // dimension can no longer be resolved, the snapshot is discarded and never restored.
        ChronalAnchorState state = ACTIVE_CHRONAL_ANCHORS.remove(player.getUUID());
        if (state == null) {
            return false;
        }

        ServerLevel targetLevel = player.server.getLevel(state.dimension());
        if (targetLevel == null) {
            return false;
        }

        player.teleportTo(
                targetLevel,
                state.position().x,
                state.position().y,
                state.position().z,
                state.yRot(),
                state.xRot());
        // The saved health is clamped to the current max health, because max health may have
        // dropped since the snapshot was taken.
        player.setHealth(Math.min(player.getMaxHealth(), state.health()));
        MagicData.getPlayerMagicData(player).setMana(state.mana());
        player.getFoodData().setFoodLevel(state.foodLevel());
        player.getFoodData().setSaturation(state.saturation());
        player.setAirSupply(state.airSupply());
        player.setRemainingFireTicks(state.fireTicks());
        // All current effects are cleared first, so the player ends up with exactly the snapshot's
        // effects. Each saved effect is added as a fresh copy rather than the stored instance.
        player.removeAllEffects();
        for (MobEffectInstance effect : state.effects()) {
            player.addEffect(new MobEffectInstance(effect));
        }
        // Clearing fall distance stops the teleport from landing the player with fall damage built
        // up before it.
        player.resetFallDistance();

        if (playEffects) {
            sendSpellParticles(targetLevel, ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.35, 0.6, 0.35, 0.12);
            targetLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT, player.getSoundSource(), 1.0f, 0.7f);
        }

        return true;
    }

    public static void beginAbsoluteNullification(LivingEntity caster, int durationTicks, double radius) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Expiry is the current game time plus duration. For example, casting at game time 1000
        // with 200 ticks gives an expiresAt of 1200.
        ACTIVE_NULLIFICATION_AURAS.put(caster.getUUID(),
                new NullificationAuraState(caster.getUUID(), caster.level().dimension(), radius, serverLevel.getGameTime() + durationTicks));
        sendSpellParticles(serverLevel, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.0, caster.getZ(), 64, radius * 0.2, 1.4, radius * 0.2, 0.02);
        serverLevel.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.END_PORTAL_SPAWN, caster.getSoundSource(), 1.0f, 0.6f);
    }

    public static void beginBiomassSynthesis(ServerPlayer player, BiomassProfile profile, int durationTicks) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_BIOMASS_SYNTHESIS.put(player.getUUID(),
                new BiomassState(player.getUUID(), player.level().dimension(), profile, serverLevel.getGameTime() + durationTicks));
        applyBiomassProfile(player, profile);
        // Only the BLAZE profile grants flight. The other profiles rely on applyBiomassProfile
        // alone.
        if (profile == BiomassProfile.BLAZE) {
            setFlightEnabled(player, true);
        }
        sendSpellParticles(serverLevel, ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.45, 0.9, 0.45, 0.18);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, player.getSoundSource(), 1.0f, 1.1f);
    }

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

    public static void beginTerminalVelocity(Entity target, int durationTicks, double launchScale) {
        if (!(target.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_TERMINAL_VELOCITY.put(target.getUUID(),
                new TerminalVelocityState(target.getUUID(), target.level().dimension(), serverLevel.getGameTime() + durationTicks));
        // The upward boost is added before scaling, so launchScale multiplies both the existing
        // motion and the boost. For example, with a still target and a scale of 2, the entity is
        // launched at 1.6 upward.
        Vec3 launch = target.getDeltaMovement().add(0.0, 0.8, 0.0).scale(launchScale);
        target.setDeltaMovement(launch);
        // Marking the entity as hurt forces the new velocity to be sent to the client. Without it,
        // a player target would not see the launch.
        target.hurtMarked = true;
        sendSpellParticles(serverLevel, ParticleTypes.GUST, target.getX(), target.getY() + 0.5, target.getZ(), 24, 0.25, 0.5, 0.25, 0.1);
    }

    /**
     * This is a three-step state machine driven by repeated casts. The first cast stores the first
     * corner, the second cast captures the box, and the third cast pastes it at targetPos and
     * clears the state. captureRadius is not read here.
     */
    public static void progressArchitectsDecree(ServerPlayer player, BlockPos targetPos, int captureRadius) {
        ArchitectsDecreeState existing = ACTIVE_ARCHITECTS_DECREE.get(player.getUUID());
        if (existing == null) {
            ACTIVE_ARCHITECTS_DECREE.put(player.getUUID(), ArchitectsDecreeState.selecting(player.serverLevel().dimension(), targetPos));
            player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_first_corner"), true);
            sendSpellParticles(player.serverLevel(), ParticleTypes.END_ROD, targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5, 18, 0.2, 0.2, 0.2, 0.02);
            return;
        }

        // The comparison uses reference equality on the dimension key. If the dimension has
        // changed, the whole selection is dropped and not just this step.
        if (existing.dimension() != player.serverLevel().dimension()) {
            ACTIVE_ARCHITECTS_DECREE.remove(player.getUUID());
            player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_fail_dimension"), true);
            return;
        }

        if (!existing.hasCapture()) {
            // The two corners are normalised, so they may be picked in any order. The bounds are
            // inclusive: picking the same block twice gives a size of 1 on each axis.
            BlockPos min = minCorner(existing.firstCorner(), targetPos);
            BlockPos max = maxCorner(existing.firstCorner(), targetPos);
            int sizeX = max.getX() - min.getX() + 1;
            int sizeY = max.getY() - min.getY() + 1;
            int sizeZ = max.getZ() - min.getZ() + 1;
            // Each axis is capped at 10 blocks, so a capture holds at most 1000 voxels. An
            // oversize box cancels the whole decree.
            if (sizeX > 10 || sizeY > 10 || sizeZ > 10) {
                ACTIVE_ARCHITECTS_DECREE.remove(player.getUUID());
                player.displayClientMessage(Component.translatable("ui.eldritch_expansion.architects_decree_too_large", 10), true);
                return;
            }

            List<StructureVoxel> voxels = new ArrayList<>();
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int y = min.getY(); y <= max.getY(); y++) {
                    for (int z = min.getZ(); z <= max.getZ(); z++) {
                        BlockPos currentPos = new BlockPos(x, y, z);
                        BlockState state = player.serverLevel().getBlockState(currentPos);
                        // Blocks with block entities are skipped, so containers and their contents
                        // are never copied. Air is still captured, and on paste it overwrites any
                        // replaceable target.
                        if (!state.hasBlockEntity()) {
                            // Offsets are relative to the min corner, which means the paste places
                            // the min corner at targetPos.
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

        for (StructureVoxel voxel : existing.voxels()) {
            BlockPos pastePos = targetPos.offset(voxel.offset());
            // Each block is checked on its own, so a partially blocked paste still places every
            // position that passes the check.
            if (!canArchitectReplace(player.serverLevel(), pastePos)) {
                continue;
            }
            player.serverLevel().setBlockAndUpdate(pastePos, voxel.state());
        }

        // The capture is used once. After pasting, the next cast starts a new selection.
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

    public static void beginEventHorizon(LivingEntity caster, int spellLevel, int durationTicks, double radius) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_EVENT_HORIZONS.put(caster.getUUID(),
                new EventHorizonState(caster.getUUID(), caster.level().dimension(), caster.position(), radius, spellLevel,
                        serverLevel.getGameTime() + durationTicks, new HashMap<>()));
        sendSpellParticles(serverLevel, ParticleTypes.PORTAL, caster.getX(), caster.getY() + 1.0, caster.getZ(), 48, radius * 0.25, 0.8, radius * 0.25, 0.02);
    }

    public static void beginFractalLegion(LivingEntity caster, Mob template, int durationTicks, int count) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        UUID groupId = UUID.randomUUID();
        List<UUID> memberIds = new ArrayList<>();
        // The template is listed as a member with cloneEntity set to false. This separates the
        // original mob from spawned copies, so cleanup can treat the two differently.
        memberIds.add(template.getUUID());
        ACTIVE_FRACTAL_CLONES.put(template.getUUID(),
                new SummonedCloneState(groupId, template.getUUID(), false, template.level().dimension(), serverLevel.getGameTime() + durationTicks));

        for (int index = 0; index < count; index++) {
            // If the entity type creates nothing, or creates something that is not a Mob, that
            // slot is skipped. The group then has fewer members than count plus one.
            Entity cloneEntity = template.getType().create(serverLevel);
            if (!(cloneEntity instanceof Mob clone)) {
                continue;
            }

            // Clones are spread evenly on a circle of radius 1.8 around the template. For example,
            // with count 4 the angles are 0, 90, 180 and 270 degrees. Math.max guards against
            // division by zero, although with a count of 0 the loop never runs anyway.
            double angle = (Math.PI * 2.0 * index) / Math.max(1, count);
            Vec3 spawnPos = template.position().add(Math.cos(angle) * 1.8, 0.0, Math.sin(angle) * 1.8);
            clone.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, template.getYRot(), template.getXRot());
            // Each clone starts with the template's current health, capped at the clone's own max
            // health.
            clone.setHealth(Math.min(clone.getMaxHealth(), template.getHealth()));
            clone.addEffect(new MobEffectInstance(MobEffects.GLOWING, durationTicks, 0, false, false, true));
            // Persistence keeps the clones from despawning before the spell ends.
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

    public static void beginIsotopeDecay(LivingEntity caster, BlockPos origin, int durationTicks, int radius) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ACTIVE_ISOTOPE_DECAYS.put(caster.getUUID(),
                new IsotopeDecayState(caster.getUUID(), caster.level().dimension(), origin, radius, serverLevel.getGameTime() + durationTicks, serverLevel.getGameTime()));
        sendSpellParticles(serverLevel, ParticleTypes.DRAGON_BREATH, origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5, 32, radius * 0.35, 0.7, radius * 0.35, 0.03);
    }

    public static void beginTemporalStasis(ServerPlayer player, int durationTicks, double radius) {
        // Unlike the other begin methods, this one has no ServerLevel guard, because it takes the
        // player's server level directly.
        ServerLevel level = player.serverLevel();
        long expiresAt = level.getGameTime() + durationTicks;
        java.util.Map<UUID, StasisMobEntry> frozenMobs = new java.util.HashMap<>();
        java.util.List<LivingEntity> targets = level.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                t -> t != player && t instanceof Enemy && t instanceof Mob && t.isAlive());
        for (LivingEntity mob : targets) {
            if (mob instanceof Mob mobb) {
                // The lock position and max health are recorded for each mob before its AI is
                // disabled, so that the freeze can be enforced and later undone.
                frozenMobs.put(mob.getUUID(), new StasisMobEntry(mob.position(), mob.getMaxHealth()));
                mobb.setNoAi(true);
                mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.GLOWING, durationTicks + 40, 0, false, false, false));
            }
        }
        ACTIVE_TEMPORAL_STASIS.put(player.getUUID(),
                new TemporalStasisState(player.getUUID(), player.level().dimension(), frozenMobs, expiresAt));
    }

    public static void beginVeinSiphon(ServerPlayer player, int durationTicks) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        VeinSiphonState existingState = ACTIVE_VEIN_SIPHONS.get(player.getUUID());
        // Recasting first clears the previous siphon's state and then removes it. This runs even
        // if the new cast fails the durability check, so a failed recast still ends the old
        // siphon.
        if (existingState != null) {
            clearVeinSiphonState(serverLevel.getServer(), existingState);
            ACTIVE_VEIN_SIPHONS.remove(player.getUUID());
        }

        ItemStack heldPickaxe = player.getMainHandItem();
        // The pickaxe must pass the durability check. The message shows 50 as the threshold.
        if (!canUseVeinSiphonPickaxe(heldPickaxe)) {
            player.displayClientMessage(
                    Component.translatable("ui.eldritch_expansion.vein_siphon_low_durability", 50),
                    true);
            return;
        }

        long gameTime = serverLevel.getGameTime();
        // The siphon starts half a block in front of the player's eyes, along the look direction.
        Vec3 startPos = player.getEyePosition().add(player.getLookAngle().scale(0.5));
        // The held pickaxe is copied and the main hand is emptied. The stored copy is now the only
        // instance of the tool while the siphon is active.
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

    public static int beginEldritchCondemnation(ServerPlayer player, int durationTicks, double radius) {
        ServerLevel level = player.serverLevel();
        long expiresAt = level.getGameTime() + durationTicks;
        Set<UUID> condemnedMobs = new HashSet<>();
        // Condemnation effects are applied for 80 ticks longer than the tracked duration. The
        // method returns the number of mobs affected.
        int count = applyCondemnation(level, player, player.getUUID(), radius, durationTicks + 80, condemnedMobs);
        ACTIVE_ELDRITCH_CONDEMNATIONS.put(player.getUUID(),
                new EldritchCondemnationState(player.getUUID(), player.level().dimension(), condemnedMobs, expiresAt));
        return count;
    }

}
