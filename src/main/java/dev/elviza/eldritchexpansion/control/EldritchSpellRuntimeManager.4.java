package dev.elviza.eldritchexpansion.control;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import dev.elviza.eldritchexpansion.network.OpenEldritchResearchScreenPayload;
import dev.elviza.eldritchexpansion.spell.EldritchExpansionSpells;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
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
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class EldritchSpellRuntimeManager {
    private static final Map<UUID, ChronalAnchorState> ACTIVE_CHRONAL_ANCHORS = new HashMap<>();
    private static final Map<UUID, NullificationAuraState> ACTIVE_NULLIFICATION_AURAS = new HashMap<>();
    private static final Map<UUID, BiomassState> ACTIVE_BIOMASS_SYNTHESIS = new HashMap<>();
    private static final Map<UUID, PrimordialEchoState> ACTIVE_PRIMORDIAL_ECHOS = new HashMap<>();
    private static final Map<UUID, EventHorizonState> ACTIVE_EVENT_HORIZONS = new HashMap<>();
    private static final Map<UUID, VectorReflectionState> ACTIVE_VECTOR_REFLECTIONS = new HashMap<>();
    private static final Map<UUID, EldritchCondemnationState> ACTIVE_ELDRITCH_CONDEMNATIONS = new HashMap<>();
    private static final Map<UUID, UUID> CONDEMNED_MOB_LOOKUP = new HashMap<>();
    private static final Map<UUID, Integer> PENDING_SPECTRAL_LADDER_LEVELS = new HashMap<>();
    private static final Set<UUID> ACTIVE_MUTABLE_VISAGE_MINING = new HashSet<>();
    private static final ResourceLocation MUTABLE_VISAGE_SCALE_ID = EldritchExpansion.id("mutable_visage_scale");
    
    public enum BiomassProfile {
        ENDERMAN,
        WARDEN,
        BLAZE
    }

    private record NullificationAuraState(UUID casterId, ResourceKey<Level> dimension, double radius, long expiresAt) {
    }

    private record BiomassState(UUID playerId, ResourceKey<Level> dimension, BiomassProfile profile, long expiresAt) {
    }

    private record EventHorizonState(UUID casterId, ResourceKey<Level> dimension, Vec3 center, double radius, int spellLevel, long expiresAt, Map<UUID, Long> collapsedTargets) {
    }

    private record VectorReflectionState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record EldritchCondemnationState(UUID casterId, ResourceKey<Level> dimension, Set<UUID> condemnedMobs, long expiresAt) {
    }

    public record MutableVisageMiningBounds(BlockPos min, BlockPos max) {
    }

    public static double getMutableVisageScale(LivingEntity entity) {
        AttributeInstance scaleAttribute = entity.getAttribute(Attributes.SCALE);
        if (scaleAttribute == null) {
            return 1.0;
        }

        AttributeModifier modifier = scaleAttribute.getModifier(MUTABLE_VISAGE_SCALE_ID);
        // The modifier is additive on top of the base, so an amount of 0.5 reads back as scale
        // 1.5; a missing attribute or modifier reads as the unscaled 1.0.
        return modifier == null ? 1.0 : 1.0 + modifier.amount();
    }

    public static double adjustMutableVisage(LivingEntity entity, int spellLevel, boolean grow) {
        AttributeInstance scaleAttribute = entity.getAttribute(Attributes.SCALE);
        if (scaleAttribute == null) {
            return 1.0;
        }

        double currentScale = getMutableVisageScale(entity);
        // Steps move the scale by exactly 0.5 and round to the nearest half, so repeated calls
        // stay on the 0.5 grid, for example 1.0 to 1.5 to 2.0.
        double targetScale = roundToHalf(currentScale + (grow ? 0.5 : -0.5));
        // The lower bound is 0.5; the upper bound depends on spell level.
        targetScale = clamp(targetScale, 0.5, getMutableVisageMaxScale(spellLevel));

        // A scale of 1.0 is stored as no modifier at all rather than a zero-amount one, so
        // getMutableVisageScale falls back to its 1.0 default.
        if (Math.abs(targetScale - 1.0) < 0.0001) {
            scaleAttribute.removeModifier(MUTABLE_VISAGE_SCALE_ID);
        } else {
            scaleAttribute.addOrReplacePermanentModifier(new AttributeModifier(
                MUTABLE_VISAGE_SCALE_ID,
                targetScale - 1.0,
                AttributeModifier.Operation.ADD_VALUE
            ));
        }

        // Hitbox size depends on scale, so dimensions are refreshed after the modifier changes and
        // before the new scale is synced.
        entity.refreshDimensions();
        syncMutableVisageAttributes(entity, targetScale);
        return targetScale;
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        UUID deadId = event.getEntity().getUUID();
        // The lookup entry is removed first so that a condemned mob's death is processed at most
        // once per lookup entry.
        UUID casterId = CONDEMNED_MOB_LOOKUP.remove(deadId);
        if (casterId == null) {
            return;
        }

        EldritchCondemnationState state = ACTIVE_ELDRITCH_CONDEMNATIONS.get(casterId);
        if (state == null) {
            return;
        }

        state.condemnedMobs().remove(deadId);
        if (event.getEntity().level() instanceof ServerLevel serverLevel) {
            Vec3 deathPos = event.getEntity().position();
            // The chain search box spans 16 blocks horizontally and 8 vertically around the death
            // position.
            AABB area = new AABB(deathPos.x - 8.0, deathPos.y - 4.0, deathPos.z - 8.0,
                deathPos.x + 8.0, deathPos.y + 4.0, deathPos.z + 8.0);
            // The condemnation chains to the next condemned mob nearby.
            List<LivingEntity> chain = serverLevel.getEntitiesOfClass(LivingEntity.class, area, target ->
                target.isAlive() && state.condemnedMobs().contains(target.getUUID()));
            if (!chain.isEmpty()) {
                // Only the first match takes the 12 magic damage; if it dies, this handler runs
                // again for it and the chain can continue.
                LivingEntity chainTarget = chain.get(0);
                chainTarget.hurt(serverLevel.damageSources().magic(), 12.0F);
                sendSpellParticles(serverLevel, ParticleTypes.SOUL, chainTarget.getX(), chainTarget.getY() + 0.5,
                    chainTarget.getZ(), 8, 0.3, 0.5, 0.3, 0.04);
            }
        }
    }

    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // When the fractal legion handler reports it handled the damage, none of the later effects
        // apply to this hit.
        if (handleFractalLegionDamage(event)) {
            return;
        }

        if (CONDEMNED_MOB_LOOKUP.containsKey(event.getEntity().getUUID())) {
            // Condemned mobs take 40% more damage, applied before any of the player-only checks
            // below.
            event.setAmount(event.getAmount() * 1.4F);
        }

        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // The checks are ordered by priority: primordial echo, then vector reflection, then
        // nullification aura, then biomass effects, then chronal anchor; the first one that
        // cancels ends processing.
        if (ACTIVE_PRIMORDIAL_ECHOS.containsKey(serverPlayer.getUUID())) {
            event.setCanceled(true);
            triggerPrimordialEcho(serverPlayer, event.getSource().getEntity());
            return;
        }

        // Reflection only ends handling when reflectIncomingDamage returns true; otherwise the hit
        // falls through to the later checks.
        if (ACTIVE_VECTOR_REFLECTIONS.containsKey(serverPlayer.getUUID()) && reflectIncomingDamage(serverPlayer, event)) {
            return;
        }

        if (ACTIVE_NULLIFICATION_AURAS.containsKey(serverPlayer.getUUID())) {
            event.setCanceled(true);
            return;
        }

        BiomassState biomassState = ACTIVE_BIOMASS_SYNTHESIS.get(serverPlayer.getUUID());
        // Enderman biomass dodges roughly one hit in five.
        if (biomassState != null && biomassState.profile() == BiomassProfile.ENDERMAN
            && serverPlayer.getRandom().nextFloat() < 0.2F) {
            event.setCanceled(true);
            serverPlayer.serverLevel().playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, serverPlayer.getSoundSource(), 0.7F, 1.4F);
            return;
        }

        // Blaze biomass does not reduce damage; it only sets a living attacker on fire for five
        // seconds and continues to the anchor check.
        if (biomassState != null && biomassState.profile() == BiomassProfile.BLAZE) {
            Entity attacker = event.getSource().getEntity();
            if (attacker instanceof LivingEntity livingAttacker) {
                livingAttacker.igniteForSeconds(5.0F);
            }
        }

        // The anchor only triggers on a hit that would bring health to zero or below, as measured
        // after the condemnation multiplier.
        if (ACTIVE_CHRONAL_ANCHORS.containsKey(serverPlayer.getUUID()) && event.getAmount() >= serverPlayer.getHealth()) {
            event.setCanceled(true);
            triggerChronalAnchor(serverPlayer, true);
        }
    }

    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!isInsideNullificationAura(projectile)) {
            return;
        }

        // A projectile stopped inside a nullification aura is replaced by its item drop, if any,
        // and removed before it can hit.
        ItemStack drop = getProjectileDrop(projectile);
        if (!drop.isEmpty()) {
            serverLevel.addFreshEntity(new ItemEntity(serverLevel, projectile.getX(), projectile.getY(), projectile.getZ(), drop));
        }

        event.setCanceled(true);
        projectile.discard();
    }

    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || !isLootHijackActive(killer)) {
            return;
        }

        List<ItemEntity> copies = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            copies.add(new ItemEntity(killer.serverLevel(), drop.getX(), drop.getY(), drop.getZ(), drop.getItem().copy()));
        }

        // Copies are collected in a separate list first so the drops collection is not modified
        // while it is being iterated.
        event.getDrops().addAll(copies);
    }

    public static void onItemFished(ItemFishedEvent event) {
        if (!isLootHijackActive(event.getEntity())) {
            return;
        }

        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : event.getDrops()) {
            copies.add(stack.copy());
        }

        event.getDrops().addAll(copies);
    }

    public static void onPlayerContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootHijackActive(player)
            && event.getContainer() instanceof Container container) {
            duplicateContainerContents(container);
        }
    }

    public static void onEnchantLevelSet(EnchantmentLevelSetEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        for (ServerPlayer player : serverLevel.getEntitiesOfClass(ServerPlayer.class, new AABB(event.getPos()).inflate(8.0))) {
            if (isLootHijackActive(player)) {
                // Raises the level to at least twelve above the original, but never lowers a level
                // that is already higher.
                event.setEnchantLevel(Math.max(event.getEnchantLevel(), event.getOriginalLevel() + 12));
                return;
            }
        }
    }

    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (event.getPlayer() instanceof ServerPlayer player && isParticleDeconstructionActive(player)) {
            condensePlayerInventory(player);
        }
    }

    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootHijackActive(player)) {
            // Adds half the orb's value, with a minimum of one, so a 1-point orb becomes 2 and a
            // 10-point orb becomes 15.
            event.getOrb().value += Math.max(1, event.getOrb().value / 2);
        }
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootHijackActive(player)
            && event.getLevel() instanceof ServerLevel serverLevel
            && serverLevel.getBlockEntity(event.getPos()) instanceof Container container) {
            duplicateContainerContents(container);
        }
    }

    public static void onExplosionStart(ExplosionEvent.Start event) {
        Vec3 center = event.getExplosion().center();
        ServerLevel serverLevel = event.getLevel() instanceof ServerLevel level ? level : null;

        for (NullificationAuraState state : ACTIVE_NULLIFICATION_AURAS.values()) {
            // Explosions in non-server levels are never cancelled, since every check requires a
            // server level.
            if (serverLevel != null && serverLevel.dimension() == state.dimension()) {
                Entity caster = serverLevel.getEntity(state.casterId());
                // Compares squared distances against the squared radius to avoid a square root.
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
                // 256.0 is the squared distance, so reflection covers explosions within 16 blocks
                // of the caster.
                if (caster != null && caster.position().distanceToSqr(center) <= 256.0) {
                    event.setCanceled(true);
                    triggerExplosionImplosion(serverLevel, center, caster instanceof LivingEntity livingCaster ? livingCaster : null);
                    return;
                }
            }
        }
    }

    public static void onSpellPreCast(SpellPreCastEvent event) {
        if (event.getSpellId().equals(EldritchExpansionSpells.SPECTRAL_LADDER.getId().toString())) {
            // Stores the level keyed by caster so the cooldown handler, which receives no level,
            // can size the minimum cooldown from it.
            PENDING_SPECTRAL_LADDER_LEVELS.put(event.getEntity().getUUID(), event.getSpellLevel());
        }
    }

    public static void onSpellCooldownAdded(SpellCooldownAddedEvent.Pre event) {
        if (!event.getSpell().getSpellId().equals(EldritchExpansionSpells.SPECTRAL_LADDER.getId().toString())) {
            return;
        }

        // Falls back to level 1 when no pre-cast level was recorded for this entity, so the
        // cooldown floor is then 420 ticks.
        int spellLevel = PENDING_SPECTRAL_LADDER_LEVELS.getOrDefault(event.getEntity().getUUID(), 1);
        // Worked example: level 1 gives (20 + 0) * 20 = 400 ticks, level 3 gives (20 + 20) * 20 =
        // 800 ticks, so each level past the first adds ten seconds to a twenty-second base.
        int durationTicks = (20 + Math.max(0, spellLevel - 1) * 10) * 20;
        // The cooldown lasts at least the ladder's duration plus one second.
        int minimumCooldown = durationTicks + 20;
        event.setEffectiveCooldown(Math.max(event.getEffectiveCooldown(), minimumCooldown));
        // The pending level is consumed here so a later cooldown for the same entity cannot reuse
        // a stale level.
        PENDING_SPECTRAL_LADDER_LEVELS.remove(event.getEntity().getUUID());
    }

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
        // Cancelling with CONSUME stops the page's normal use and only opens the research screen
        // on the client.
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        double scale = getMutableVisageScale(serverPlayer);
        int miningRadius = getMutableVisageMiningRadius(scale);
        // No extra mining happens unless the current scale yields a positive radius.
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
            for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
                    for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                        BlockPos extraPos = new BlockPos(x, y, z);
                        // The origin block is skipped because the triggering event is already
                        // breaking it.
                        if (!extraPos.equals(origin) && canExpandedMine(serverPlayer.serverLevel(), extraPos)) {
                            serverPlayer.gameMode.destroyBlock(extraPos);
                        }
                    }
                }
            }
        } finally {
            // Releasing the guard in finally ensures a failure while breaking blocks cannot leave
            // the player permanently locked out of expanded mining.
            ACTIVE_MUTABLE_VISAGE_MINING.remove(playerId);
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick after the tick's main work; each update handles its own
        // effect's expiry and per-tick behaviour.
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
}
