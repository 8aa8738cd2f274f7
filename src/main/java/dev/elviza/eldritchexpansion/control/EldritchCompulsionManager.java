/*
 * Keeps living entities bound to a caster, either for a number of ticks or permanently, and drives
 * what they do each server tick. bindThrall stores each bond as a ThrallLink in a static map keyed
 * by the thrall's UUID. Permanent bonds are also written into the thrall's persistent data and
 * entity tags, so restorePersistentThrall can rebuild the link after a reload or on first lookup.
 * Each tick, updateThralls walks a copy of the map and drops invalid links. Every remaining thrall
 * then sits, follows, teleports to its owner, or picks an enemy and attacks with melee,
 * projectiles or a spell, with charge-up and cooldown tracked per link. The event handlers cover
 * owner right-clicks (sit, feed, equip), veto targeting and damage between friends, tell the owner
 * of deaths, and drop the gear the owner gave.
 */
package dev.elviza.eldritchexpansion.control;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EldritchCompulsionManager {

    /**
     * Keys in the thrall's persistent data. Together they let restorePersistentThrall rebuild a
     * permanent link from the entity alone, with its owner, sit flag and the bit mask of
     * owner-assigned gear slots.
     */
    private static final String THRALL_PERSISTENT_TAG = "EldritchPermanentThrall";
    private static final String THRALL_OWNER_TAG = "EldritchThrallOwner";
    private static final String THRALL_SITTING_TAG = "EldritchThrallSitting";
    private static final String THRALL_GEAR_MASK_TAG = "EldritchThrallGearMask";
    /**
     * These two are entity tags rather than persistent data. syncThrallRenderMarkers adds and
     * removes them, and isPermanentThrallRenderCandidate and isThrallMarkedSitting read them.
     */
    private static final String THRALL_RENDER_MARKER = "eldritch_expansion.permanent_thrall";
    private static final String THRALL_SITTING_MARKER = "eldritch_expansion.permanent_thrall_sitting";
    /**
     * A permanent bind needs both current and maximum health at or below this. tameIfPossible
     * checks maximum health against it again before taming.
     */
    private static final double MAX_PERMANENT_TAME_HEALTH = 50;

    /**
     * Live links keyed by thrall UUID and shared by every level. onServerStopped empties it.
     * Permanent entries can be rebuilt from persistent data, but temporary ones exist only here.
     */
    private static final Map<UUID, ThrallLink> ACTIVE_THRALLS = new HashMap<>();
    private static final double THRALL_MOVE_SPEED = 1.15D;
    private static final double ENEMY_SEARCH_RADIUS = 24.0D;
    /**
     * Squared distance, so 36 means 6 blocks. regroupThrall paths toward the caster only beyond
     * this and stops inside it.
     */
    private static final double FOLLOW_DISTANCE_SQR = 36.0D;
    /**
     * Squared 48 blocks, which is 2304. A thrall this far from its caster in the same level tries
     * to teleport next to it.
     */
    private static final double TELEPORT_TO_OWNER_DISTANCE_SQR = 48.0D * 48.0D;
    /**
     * Ticks between melee attacks. It is also the floor for ranged and spell cooldowns, through
     * Math.max in getRangedCooldownTicks and prepareSpellAttack.
     */
    private static final long THRALL_ATTACK_COOLDOWN = 14L;
    /**
     * Ticks from choosing a bow attack until the arrow fires. getRangedChargeTicks maps each
     * weapon kind to one of these charge times.
     */
    private static final int BOW_CHARGE_TICKS = 20;

    private static final int CROSSBOW_CHARGE_TICKS = 25;

    private static final int GENERIC_RANGED_CHARGE_TICKS = 12;

    private static final int TRIDENT_CHARGE_TICKS = 10;
    /**
     * Squared 14 blocks. It only applies while the thrall has line of sight, because
     * canPerformThrallAttack falls back to melee reach otherwise.
     */
    private static final double RANGED_ATTACK_RANGE_SQR = 14.0D * 14.0D;
    /**
     * Squared 18 blocks for spell weapons, again only with line of sight.
     */
    private static final double SPELL_ATTACK_RANGE_SQR = 18.0D * 18.0D;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private EldritchCompulsionManager() {
    }

    public static double getMaxPermanentTameHealth() {
        return MAX_PERMANENT_TAME_HEALTH;
    }

    /**
     * True for entities carrying the permanent render tag, leaving out tamable animals and players
     * even when they carry it.
     */
    public static boolean isPermanentThrallRenderCandidate(LivingEntity livingEntity) {
        return livingEntity != null
                && livingEntity.getTags().contains(THRALL_RENDER_MARKER)
                && !(livingEntity instanceof TamableAnimal)
                && !(livingEntity instanceof Player);
    }

    public static boolean isThrallMarkedSitting(LivingEntity livingEntity) {
        return livingEntity != null && livingEntity.getTags().contains(THRALL_SITTING_MARKER);
    }

    /**
     * Null targets, wardens, withers and the ender dragon are refused. Any other living entity can
     * be bound.
     */
    public static boolean canBindTarget(LivingEntity target) {
        return target != null && !isForbiddenThrallTarget(target);
    }

    /**
     * Both health values must pass. For example, a mob at 40 of 60 health fails, because its
     * maximum of 60 is above the cap of 50.
     */
    public static boolean canBecomePermanentThrall(LivingEntity target) {
        return canBindTarget(target)
                && target.getHealth() <= MAX_PERMANENT_TAME_HEALTH
                && target.getMaxHealth() <= MAX_PERMANENT_TAME_HEALTH;
    }

    /**
     * Spell level 5 and above binds permanently, so durationTicks is ignored there. Lower levels
     * bind for durationTicks.
     */
    public static void bindThrall(LivingEntity caster, LivingEntity target, int level, int durationTicks) {
        bindThrall(caster, target, level, durationTicks, level >= 5);
    }

    /**
     * Stores the link, then persists or clears the thrall's saved state. Afterwards it stops the
     * thrall attacking the caster's friends, tames it where possible and makes it glow. Nothing
     * changes off the server, when binding oneself, for forbidden targets, or for a permanent bind
     * on a target over the health cap.
     */
    public static void bindThrall(
            LivingEntity caster,
            LivingEntity target,
            int level,
            int durationTicks,
            boolean permanent
    ) {
        // The map is server-only state, so the caster's level must be a ServerLevel before
        // anything is recorded.
        if (!(caster.level() instanceof ServerLevel) || caster == target || !canBindTarget(target)) {
            return;
        }

        if (permanent && !canBecomePermanentThrall(target)) {
            return;
        }

        // Read before the put below replaces it, so an older permanent link can pass its gear
        // slots and sit state to the new one.
        ThrallLink previous = getThrallLink(target);
        // A temporary link expires at the thrall's current game time plus durationTicks. For
        // example, time 1000 with 200 ticks gives 1200. Long.MAX_VALUE marks permanence, and
        // isLinkValid tests for exactly that value.
        ThrallLink link = new ThrallLink(
                caster.getUUID(),
                target.getUUID(),
                target.level().dimension(),
                permanent ? Long.MAX_VALUE : target.level().getGameTime() + durationTicks,
                permanent
        );
        // A permanent bind over a permanent one keeps the record of the gear the owner gave, which
        // never drops by itself (its drop chance is 0), and the sit state.
        if (permanent && previous != null && previous.permanent) {
            link.playerAssignedSlots.addAll(previous.playerAssignedSlots);
            link.sitting = previous.sitting;
        }
        // Replaces any earlier link for this thrall, including one held by a different caster, so
        // the newest bind owns the thrall.
        ACTIVE_THRALLS.put(target.getUUID(), link);
        if (permanent) {
            // Writes owner UUID, sit flag and gear mask into persistent data and sets the marker
            // tags, so the bond survives the thrall being unloaded.
            writePersistentThrallState(target, caster.getUUID(), link.sitting, packAssignedSlots(link.playerAssignedSlots));
            if (target instanceof Mob mob) {
                // Keeps the bound mob from despawning.
                mob.setPersistenceRequired();
            }
        } else {
            // A temporary bind over a formerly permanent thrall wipes its saved state and marker
            // tags, so it will not come back as permanent on reload.
            clearPersistentThrallState(target);
        }
        // If the thrall was already targeting the caster or a friend of either, that target is
        // dropped at once, before the first tick update.
        pacifyThrallAgainstAllies(caster, target);
        tameIfPossible(caster, target, permanent);
        applyCompulsionEffects(target);
    }

    /**
     * Server side only. A permanent thrall entering a level, for example after its chunk loads,
     * gets its link rebuilt from persistent data and its sit pose reapplied.
     */
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof LivingEntity livingEntity) || !isPersistentThrall(livingEntity)) {
            return;
        }

        restorePersistentThrall(livingEntity);
    }

    /**
     * Handles the owner's right-click on a permanent Mob thrall. An empty hand toggles sitting,
     * food heals, and weapons or armor are swapped into the thrall. Other players, temporary
     * thralls and non-Mob thralls fall through to vanilla handling.
     */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity thrall)) {
            return;
        }

        // Only a link whose caster is this player counts. A permanent link missing from the map is
        // restored here as a side effect.
        ThrallLink link = getThrallLink(player, thrall);
        if (link == null || !link.permanent) {
            return;
        }

        if (!(thrall instanceof Mob)) {
            return;
        }

        ItemStack held = player.getItemInHand(event.getHand());
        if (held.isEmpty()) {
            // Cancelling with SUCCESS stops the vanilla interaction, so the click does only this
            // toggle.
            setThrallSitting(thrall, link, !isThrallSitting(thrall, link));
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // Feeding is tried before equipping, so food that could also be equipped is eaten while
        // the thrall is hurt.
        if (tryFeedThrall(player, thrall, held, event.getHand())) {
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // Null for items that are neither a weapon nor humanoid armor the thrall can wear, which
        // leaves the click to vanilla.
        EquipmentSlot slot = getThrallInteractionSlot(thrall, held);
        if (slot == null) {
            return;
        }

        ItemStack equipped = thrall.getItemBySlot(slot);
        if (held.isEmpty() && equipped.isEmpty()) {
            return;
        }

        // Only one item of the held stack goes in, and copyWithCount keeps its components such as
        // enchantments.
        thrall.setItemSlot(slot, held.copyWithCount(held.isEmpty() ? 0 : 1));
        if (thrall instanceof Mob equippedMob) {
            // Drop chance 0 stops the thrall dropping owner gear by the normal loot roll.
            // onLivingDrops hands it out instead from the recorded slots.
            equippedMob.setDropChance(slot, 0.0F);
        }
        if (held.isEmpty()) {
            link.playerAssignedSlots.remove(slot);
            player.setItemInHand(event.getHand(), equipped);
        } else {
            // Records the slot, so onLivingDrops returns the item on death and a later permanent
            // bind keeps the record.
            link.playerAssignedSlots.add(slot);
            held.shrink(1);
            if (held.isEmpty()) {
                player.setItemInHand(event.getHand(), ItemStack.EMPTY);
            }

            // The item that was already in the slot goes to the player's inventory, or is dropped
            // at the player when the inventory is full.
            if (!equipped.isEmpty() && !player.getInventory().add(equipped)) {
                player.drop(equipped, false);
            }
        }

        // Writes the updated slot set into persistent data, so a restored link knows which slots
        // hold owner gear.
        saveAssignedGearSlots(thrall, link);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * Vetoes any new target that is friendly to the thrall or to its caster. Both are checked
     * because each may have its own owner, team or other bound thralls.
     */
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob thrall)
                || !(event.getNewAboutToBeSetTarget() instanceof LivingEntity newTarget)) {
            return;
        }

        ThrallLink link = getThrallLink(thrall);
        if (link == null) {
            return;
        }

        if (isFriendlyTarget(thrall, newTarget)
                || isFriendlyTarget(resolveCaster(event.getEntity().level().getServer(), link), newTarget)) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Cancels damage a thrall deals to its own caster, and damage any linked thrall deals to an
     * entity friendly to it.
     */
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        // Arguments are victim then attacker, so this is true when the attacker is bound to the
        // victim, meaning a thrall hitting its own caster.
        if (isThrallOf(victim, attacker)) {
            event.setCanceled(true);
            return;
        }

        // Any thrall in the map, temporary or permanent, is kept from hurting friends. This
        // includes other thralls of the same caster and entities its caster owns.
        if (ACTIVE_THRALLS.containsKey(attacker.getUUID())
                && isFriendlyTarget(attacker, victim)) {
            event.setCanceled(true);
        }
    }

    /**
     * Only permanent thralls produce a death message. A persistent thrall not yet in the map is
     * restored first, so its owner is known.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity thrall)) {
            return;
        }

        ThrallLink link = ACTIVE_THRALLS.get(thrall.getUUID());
        if (link == null && isPersistentThrall(thrall)) {
            link = restorePersistentThrall(thrall);
        }

        if (link == null || !link.permanent) {
            return;
        }

        notifyThrallDeath(thrall, link, event.getSource());
    }

    /**
     * Fires after death and ends the link for this thrall. For a permanent thrall with
     * owner-assigned gear it adds that gear to the drops and wipes the saved state.
     */
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof LivingEntity thrall)) {
            return;
        }

        // Removing the entry stops updateThralls from driving this entity. A persistent thrall not
        // in the map is read back from its data so its gear mask is known.
        ThrallLink link = ACTIVE_THRALLS.remove(thrall.getUUID());
        if (link == null && isPersistentThrall(thrall)) {
            link = restorePersistentThrall(thrall);
        }

        if (link == null || !link.permanent || link.playerAssignedSlots.isEmpty()) {
            return;
        }

        // Each assigned slot's item is copied into a drop at the thrall's position with the normal
        // pickup delay. The slot is then emptied, so the same item cannot be dropped twice.
        for (EquipmentSlot slot : link.playerAssignedSlots) {
            ItemStack equipped = thrall.getItemBySlot(slot);
            if (equipped.isEmpty()) {
                continue;
            }

            ItemEntity drop = new ItemEntity(
                    thrall.level(),
                    thrall.getX(),
                    thrall.getY(),
                    thrall.getZ(),
                    equipped.copy()
            );
            drop.setDefaultPickUpDelay();
            event.getDrops().add(drop);
            thrall.setItemSlot(slot, ItemStack.EMPTY);
        }

        // Runs once the gear is handed out, removing the saved link data and marker tags from the
        // entity.
        clearPersistentThrallState(thrall);
    }

    /**
     * True when target is bound to caster, with both non-null. Lookups restore permanent links
     * from persistent data, so this also holds for thralls not yet in the map.
     */
    public static boolean isThrallOf(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) {
            return false;
        }

        ThrallLink link = getThrallLink(caster, target);
        return link != null && link.casterId.equals(caster.getUUID());
    }

    /**
     * Runs the whole thrall update once per server tick, after the tick's own processing.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        updateThralls(event.getServer());
    }

    /**
     * Drops every in-memory link. Permanent thralls come back through onEntityJoinLevel or a later
     * lookup, while temporary bonds end here.
     */
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        ACTIVE_THRALLS.clear();
    }

    /**
     * For each link it checks validity, refreshes pacifying and glow, then handles in order
     * sitting, a missing caster, teleport, regrouping when no enemy is found, a pending charged
     * attack, and finally starting a new attack. Each branch that ends the thrall's turn continues
     * to the next link.
     */
    private static void updateThralls(MinecraftServer server) {
        // Iterates a copy because this loop removes entries. Calls inside it, such as friend
        // checks, can also restore links into the live map.
        HashMap<UUID, ThrallLink> snapshot = new HashMap<>(ACTIVE_THRALLS);
        for (java.util.Map.Entry<UUID, ThrallLink> entry : snapshot.entrySet()) {
            UUID thrallId = entry.getKey();
            // Re-read from the live map, so an entry removed or replaced earlier in this pass is
            // skipped or seen in its current form.
            ThrallLink link = ACTIVE_THRALLS.get(thrallId);
            if (link == null) {
                continue;
            }

            // Either entity may be null when offline or unloaded. A permanent link still passes
            // isLinkValid with a null caster, which is handled below.
            LivingEntity caster = resolveLivingEntity(server, link.dimension, link.casterId);
            LivingEntity target = resolveLivingEntity(server, link.dimension, link.targetId);
            if (!isLinkValid(link.expiresAt, caster, target)) {
                // An invalid link is fully undone: glow, sit pose, target and navigation are
                // cleared, and the saved data is wiped. The entry is removed only if it still maps
                // to this link.
                clearThrallState(target);
                clearPersistentThrallState(target);
                ACTIVE_THRALLS.remove(thrallId, link);
                continue;
            }

            // Reapplied every tick, because vanilla AI can pick a friendly target again between
            // ticks.
            pacifyThrallAgainstAllies(caster, target);
            // The 15-tick glow is renewed here every tick, so it fades shortly after a link ends.
            applyCompulsionEffects(target);
            // A sitting thrall drops any charged attack and stands idle, even when enemies are
            // near.
            if (isThrallSitting(target, link)) {
                link.pendingAttack = null;
                clearCombatGoal(target);
                continue;
            }

            // With its caster offline or unloaded, a permanent thrall idles in place rather than
            // fighting.
            if (caster == null) {
                clearCombatGoal(target);
                continue;
            }

            // Only checked when both are in the same level. The squared distance is compared with
            // 48 blocks squared.
            if (target.level() == caster.level() && target.distanceToSqr(caster) >= TELEPORT_TO_OWNER_DISTANCE_SQR) {
                tryTeleportToOwner(target, caster);
            }

            // Null when nothing nearby threatens the caster, the thrall or their friends. The
            // thrall then regroups instead.
            LivingEntity enemy = findThrallEnemy(caster, target);
            if (enemy == null) {
                link.pendingAttack = null;
                regroupThrall(caster, target);
                continue;
            }

            // Target and movement are set before any attack logic, so the thrall keeps closing in
            // or holding its ranged band every tick.
            directThrall(target, enemy);
            long gameTime = target.level().getGameTime();
            // A charged attack is in progress. The thrall stands still facing the enemy, and the
            // charge is dropped if the enemy changed, died, turned friendly or left range.
            if (link.pendingAttack != null) {
                holdThrallAttackPosition(target, enemy);

                if (!isPendingAttackValid(link.pendingAttack, target, enemy)) {
                    link.pendingAttack = null;
                    continue;
                }

                // For example, a bow charge started at tick 100 fires at 120, and the next attack
                // may start at 120 plus a cooldown of 20, which is 140.
                if (gameTime >= link.pendingAttack.executeAtTick) {
                    performPreparedThrallAttack(target, enemy, link.pendingAttack);
                    link.nextAttackTick = gameTime + link.pendingAttack.cooldownTicks;
                    link.pendingAttack = null;
                }
                continue;
            }

            // Out of range for the held weapon, so the thrall keeps moving under directThrall
            // without starting a charge.
            if (!canPerformThrallAttack(target, enemy)) {
                continue;
            }

            // nextAttackTick starts at 0, so a fresh link can attack on its first eligible tick.
            if (gameTime < link.nextAttackTick) {
                continue;
            }

            PreparedThrallAttack preparedAttack = prepareThrallAttack(target, enemy, gameTime);
            if (preparedAttack == null) {
                continue;
            }

            // Melee attacks are scheduled for the current tick and strike at once. Bow, crossbow,
            // trident and spell attacks have a later executeAtTick, because spell cast time is at
            // least 1, so they wait in pendingAttack.
            if (preparedAttack.executeAtTick <= gameTime) {
                performPreparedThrallAttack(target, enemy, preparedAttack);
                link.nextAttackTick = gameTime + preparedAttack.cooldownTicks;
            } else {
                link.pendingAttack = preparedAttack;
            }
        }
    }

    /**
     * With no enemy, the thrall drops a stale target and walks toward a caster more than 6 blocks
     * away, or stops when closer. Non-Mob thralls are left alone.
     */
    private static void regroupThrall(LivingEntity caster, LivingEntity thrall) {
        if (!(thrall instanceof Mob mob)) {
            return;
        }

        if (caster == null) {
            mob.getNavigation().stop();
            return;
        }

        LivingEntity currentTarget = mob.getTarget();
        // Clears a target that is no longer a threat, such as a mob that stopped fighting, so the
        // thrall does not chase it.
        if (currentTarget != null && !isValidThrallThreat(caster, thrall, currentTarget)) {
            mob.setTarget(null);
        }

        if (thrall.distanceToSqr(caster) > FOLLOW_DISTANCE_SQR) {
            mob.getNavigation().moveTo(caster, THRALL_MOVE_SPEED);
            faceEntity(thrall, caster);
        } else {
            mob.getNavigation().stop();
        }
    }

    /**
     * Undoes the visible effects of a link: glow, a tamable animal's sit state, and the mob's
     * target and path. Null targets are ignored, because an unloaded thrall cannot be changed.
     */
    private static void clearThrallState(LivingEntity target) {
        if (target == null) {
            return;
        }

        target.removeEffect(MobEffects.GLOWING);
        if (target instanceof TamableAnimal tamableAnimal) {
            tamableAnimal.setInSittingPose(false);
            tamableAnimal.setOrderedToSit(false);
        }

        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * Stops a Mob thrall fighting or walking. It is used while sitting, idling and after
     * teleporting.
     */
    private static void clearCombatGoal(LivingEntity target) {
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * Drops the mob's current target when it is friendly to the thrall or to the caster. A null
     * caster only disables the second check.
     */
    private static void pacifyThrallAgainstAllies(LivingEntity caster, LivingEntity target) {
        if (!(target instanceof Mob mob)) {
            return;
        }

        LivingEntity currentTarget = mob.getTarget();
        if (currentTarget != null
                && (isFriendlyTarget(target, currentTarget) || isFriendlyTarget(caster, currentTarget))) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * Used during a charge: the thrall turns to the enemy and halts, so it does not walk while
     * drawing or casting.
     */
    private static void holdThrallAttackPosition(LivingEntity thrall, LivingEntity enemy) {
        faceEntity(thrall, enemy);
        if (thrall instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Retargets only when the target changed, to avoid resetting the mob's target every tick.
     * Ranged and spell users hold position inside their band, and everyone else paths to the
     * enemy.
     */
    private static void directThrall(LivingEntity thrall, LivingEntity enemy) {
        if (thrall instanceof Mob mob) {
            if (mob.getTarget() != enemy) {
                mob.setTarget(enemy);
            }

            if (shouldHoldRangedPosition(thrall, enemy)) {
                mob.getNavigation().stop();
            } else {
                mob.getNavigation().moveTo(enemy, THRALL_MOVE_SPEED);
            }
        }
        faceEntity(thrall, enemy);
    }

    /**
     * A dead or unloaded thrall ends any link.
     */
    private static boolean isLinkValid(long expiresAt, LivingEntity caster, LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }

        // Permanent links never expire, even while the caster is offline.
        if (expiresAt == Long.MAX_VALUE) {
            return true;
        }

        // A temporary link also needs its caster loaded and alive, with game time in the caster's
        // level at or before expiresAt. Example: expiresAt 1200 is still valid at tick 1200 and
        // fails at 1201.
        return caster != null && caster.isAlive() && caster.level().getGameTime() <= expiresAt;
    }

    /**
     * Looks up a UUID among online players first, then in the link's stored dimension, then in
     * every other level, so a thrall or caster that changed dimension is still found. Returns null
     * when not loaded anywhere.
     */
    private static LivingEntity resolveLivingEntity(MinecraftServer server, ResourceKey<Level> dimension, UUID entityId) {
        ServerPlayer player = server.getPlayerList().getPlayer(entityId);
        if (player != null) {
            return player;
        }

        ServerLevel preferredLevel = server.getLevel(dimension);
        if (preferredLevel != null) {
            Entity entity = preferredLevel.getEntity(entityId);
            if (entity instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
        }

        for (ServerLevel level : server.getAllLevels()) {
            if (level == preferredLevel) {
                continue;
            }

            Entity entity = level.getEntity(entityId);
            if (entity instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
        }

        return null;
    }

    /**
     * Glowing for 15 ticks at amplifier 0, not ambient, with no particles but with its icon shown.
     */
    private static void applyCompulsionEffects(LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, false, false, true));
    }

    /**
     * Only a player binding permanently tames. Tamable animals are tamed and made to stand, horses
     * get the player as owner and are tamed, and other mobs only get the link.
     */
    private static void tameIfPossible(LivingEntity caster, LivingEntity target, boolean permanent) {
        if (!(caster instanceof Player player) || !permanent) {
            return;
        }

        if (target.getMaxHealth() > MAX_PERMANENT_TAME_HEALTH) {
            return;
        }

        if (target instanceof TamableAnimal tamableAnimal) {
            tamableAnimal.tame(player);
            tamableAnimal.setInSittingPose(false);
            tamableAnimal.setOrderedToSit(false);
        } else if (target instanceof AbstractHorse horse) {
            horse.setOwnerUUID(player.getUUID());
            horse.setTamed(true);
            horse.tameWithName(player);
        }
    }

    /**
     * Returns false without consuming anything when the hand is empty, the thrall is at full
     * health, or the item does not heal it. Healing is capped at missing health, so a thrall at 15
     * of 20 fed an 8-point item gains 5. The item is consumed either way.
     */
    private static boolean tryFeedThrall(ServerPlayer player, LivingEntity thrall, ItemStack held, InteractionHand hand) {
        if (held.isEmpty()) {
            return false;
        }

        if (thrall.getHealth() >= thrall.getMaxHealth()) {
            return false;
        }

        float healAmount = getThrallHealingAmount(thrall, held);
        if (healAmount <= 0.0F) {
            return false;
        }

        thrall.heal(Math.min(healAmount, thrall.getMaxHealth() - thrall.getHealth()));
        thrall.level().playSound(
                null,
                thrall.getX(),
                thrall.getY(),
                thrall.getZ(),
                SoundEvents.GENERIC_EAT,
                thrall.getSoundSource(),
                0.8F,
                0.9F + thrall.getRandom().nextFloat() * 0.2F
        );

        held.shrink(1);
        if (held.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }

        return true;
    }

    /**
     * The horse check comes first because AbstractHorse is also an Animal, so horses get their
     * higher minimum. Example: an animal's food with nutrition 3 heals max(3, 6), which is 6.
     * Horse food without a food component heals 6. Any other entity heals only from items with
     * food properties, at least 2.
     */
    private static float getThrallHealingAmount(LivingEntity thrall, ItemStack stack) {
        FoodProperties foodProperties = stack.get(DataComponents.FOOD);
        if (thrall instanceof AbstractHorse horse && horse.isFood(stack)) {
            return foodProperties != null ? Math.max(4.0F, foodProperties.nutrition() * 2.0F) : 6.0F;
        }
        if (thrall instanceof Animal animal && animal.isFood(stack)) {
            return foodProperties != null ? Math.max(3.0F, foodProperties.nutrition() * 2.0F) : 4.0F;
        }
        if (thrall instanceof TamableAnimal tamableAnimal && tamableAnimal.isFood(stack)) {
            return foodProperties != null ? Math.max(3.0F, foodProperties.nutrition() * 2.0F) : 4.0F;
        }
        if (foodProperties != null) {
            return Math.max(2.0F, foodProperties.nutrition() * 2.0F);
        }

        return 0.0F;
    }

    /**
     * Without line of sight only melee reach counts, even for spell and ranged weapons. With it,
     * spell weapons use 18 blocks, ranged weapons 14, and everything else melee reach.
     */
    private static boolean canPerformThrallAttack(LivingEntity attacker, LivingEntity victim) {
        if (!attacker.hasLineOfSight(victim)) {
            return attacker.distanceToSqr(victim) <= getMeleeRangeSqr(attacker, victim);
        }

        ItemStack weapon = attacker.getMainHandItem();
        if (canThrallCastSpell(weapon)) {
            return attacker.distanceToSqr(victim) <= SPELL_ATTACK_RANGE_SQR;
        }

        if (isRangedThrallWeapon(weapon)) {
            return attacker.distanceToSqr(victim) <= RANGED_ATTACK_RANGE_SQR;
        }

        return attacker.distanceToSqr(victim) <= getMeleeRangeSqr(attacker, victim);
    }

    /**
     * Spell users hold still between 4 and 18 blocks, and ranged users between 3 and 14. Nearer or
     * farther, or without line of sight, they keep pathing toward the enemy.
     */
    private static boolean shouldHoldRangedPosition(LivingEntity attacker, LivingEntity victim) {
        ItemStack weapon = attacker.getMainHandItem();
        if (!attacker.hasLineOfSight(victim)) {
            return false;
        }

        if (canThrallCastSpell(weapon)) {
            return attacker.distanceToSqr(victim) <= SPELL_ATTACK_RANGE_SQR
                    && attacker.distanceToSqr(victim) >= 4.0D * 4.0D;
        }

        if (isRangedThrallWeapon(weapon)) {
            return attacker.distanceToSqr(victim) <= RANGED_ATTACK_RANGE_SQR
                    && attacker.distanceToSqr(victim) >= 3.0D * 3.0D;
        }

        return false;
    }

    /**
     * Candidates are checked in priority order: the mob's current target, then who last hurt the
     * thrall, whom the thrall last hurt, who last hurt the caster and whom the caster last hurt.
     * The last four must be within 24 blocks of the thrall.
     */
    private static LivingEntity findThrallEnemy(LivingEntity caster, LivingEntity thrall) {
        if (thrall instanceof Mob mob && isValidThrallThreat(caster, thrall, mob.getTarget())) {
            return mob.getTarget();
        }

        LivingEntity thrallLastAttacker = thrall.getLastHurtByMob();
        if (isDirectThreat(caster, thrall, thrallLastAttacker)) {
            return thrallLastAttacker;
        }

        LivingEntity thrallLastVictim = thrall.getLastHurtMob();
        if (isDirectThreat(caster, thrall, thrallLastVictim)) {
            return thrallLastVictim;
        }

        LivingEntity lastAttacker = caster.getLastHurtByMob();
        if (isDirectThreat(caster, thrall, lastAttacker)) {
            return lastAttacker;
        }

        LivingEntity lastVictim = caster.getLastHurtMob();
        if (isDirectThreat(caster, thrall, lastVictim)) {
            return lastVictim;
        }

        LivingEntity bestCandidate = null;
        double bestDistance = Double.MAX_VALUE;
        // Falls back to scanning a box grown by 24 blocks on each side. Only mobs threatening the
        // caster, the thrall or their friends qualify, and the nearest by squared distance wins.
        for (LivingEntity candidate : thrall.level().getEntitiesOfClass(LivingEntity.class, thrall.getBoundingBox().inflate(ENEMY_SEARCH_RADIUS))) {
            if (!isValidThrallThreat(caster, thrall, candidate) || !(candidate instanceof Mob mob)) {
                continue;
            }

            if (!isMobThreateningProtectedFriendly(mob, caster, thrall)) {
                continue;
            }

            double distance = thrall.distanceToSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestCandidate = candidate;
            }
        }

        return bestCandidate;
    }

    /**
     * A valid threat that is also within 24 blocks of the thrall, compared as squared distances.
     */
    private static boolean isDirectThreat(LivingEntity caster, LivingEntity thrall, LivingEntity candidate) {
        return isValidThrallThreat(caster, thrall, candidate)
                && candidate.distanceToSqr(thrall) <= ENEMY_SEARCH_RADIUS * ENEMY_SEARCH_RADIUS;
    }

    /**
     * Rejects null, the caster, the thrall, dead entities, those in another level, creative or
     * spectator players, and friends of either side. A caster of null would throw on
     * getLastHurtByMob, and updateThralls only calls this after checking the caster.
     */
    private static boolean isValidThrallThreat(LivingEntity caster, LivingEntity thrall, LivingEntity candidate) {
        if (candidate == null || candidate == caster || candidate == thrall || !candidate.isAlive()) {
            return false;
        }

        if (candidate.level() != thrall.level()) {
            return false;
        }

        if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        if (isFriendlyTarget(caster, candidate) || isFriendlyTarget(thrall, candidate)) {
            return false;
        }

        // Recent combat partners of caster or thrall count as threats without any further check.
        if (candidate == caster.getLastHurtByMob()
                || candidate == caster.getLastHurtMob()
                || candidate == thrall.getLastHurtByMob()
                || candidate == thrall.getLastHurtMob()) {
            return true;
        }

        // Otherwise only a mob whose target or recent combat involves the caster, the thrall or
        // their friends qualifies.
        return candidate instanceof Mob mob && isMobThreateningProtectedFriendly(mob, caster, thrall);
    }

    /**
     * True when the mob targets the caster or has recently hurt it or been hurt by it.
     */
    private static boolean isMobThreateningCaster(Mob candidate, LivingEntity caster) {
        return candidate.getTarget() == caster
                || candidate.getLastHurtMob() == caster
                || candidate.getLastHurtByMob() == caster;
    }

    /**
     * Checks the mob's target, last victim and last attacker against the protected group, then its
     * dealings with the caster.
     */
    private static boolean isMobThreateningProtectedFriendly(Mob candidate, LivingEntity caster, LivingEntity thrall) {
        return isProtectedFriendly(caster, thrall, candidate.getTarget())
                || isProtectedFriendly(caster, thrall, candidate.getLastHurtMob())
                || isProtectedFriendly(caster, thrall, candidate.getLastHurtByMob())
                || isMobThreateningCaster(candidate, caster);
    }

    /**
     * The protected group is the caster, the thrall and anything friendly to either. Null is never
     * protected.
     */
    private static boolean isProtectedFriendly(LivingEntity caster, LivingEntity thrall, LivingEntity candidate) {
        if (candidate == null) {
            return false;
        }

        return candidate == caster
                || candidate == thrall
                || isFriendlyTarget(caster, candidate)
                || isFriendlyTarget(thrall, candidate);
    }

    /**
     * Friends are: the same entity, vanilla allies in either direction, owner and owned pets, pets
     * of one owner, a thrall and its caster, and thralls of one caster. Reading links can restore
     * persistent thralls into the map as a side effect.
     */
    private static boolean isFriendlyTarget(LivingEntity source, LivingEntity candidate) {
        if (source == null || candidate == null) {
            return false;
        }

        if (source == candidate || source.isAlliedTo(candidate) || candidate.isAlliedTo(source)) {
            return true;
        }

        UUID sourceOwner = getOwnerUuid(source);
        UUID candidateOwner = getOwnerUuid(candidate);
        if (sourceOwner != null && sourceOwner.equals(candidate.getUUID())) {
            return true;
        }
        if (candidateOwner != null && candidateOwner.equals(source.getUUID())) {
            return true;
        }
        if (sourceOwner != null && sourceOwner.equals(candidateOwner)) {
            return true;
        }

        ThrallLink sourceLink = getThrallLink(source);
        ThrallLink candidateLink = getThrallLink(candidate);
        if (sourceLink != null && sourceLink.casterId.equals(candidate.getUUID())) {
            return true;
        }
        if (candidateLink != null && candidateLink.casterId.equals(source.getUUID())) {
            return true;
        }

        return sourceLink != null && candidateLink != null && sourceLink.casterId.equals(candidateLink.casterId);
    }

    /**
     * These three kinds can never be bound, whatever their health.
     */
    private static boolean isForbiddenThrallTarget(LivingEntity target) {
        return target instanceof Warden
                || target instanceof WitherBoss
                || target instanceof EnderDragon;
    }

    /**
     * Returns the link only when its caster is this caster. This is the form used for owner
     * checks.
     */
    private static ThrallLink getThrallLink(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) {
            return null;
        }

        ThrallLink link = getThrallLink(target);
        return link != null && link.casterId.equals(caster.getUUID()) ? link : null;
    }

    /**
     * Falls back to restoring from persistent data. That adds the link to the map and reapplies
     * the sit state to the entity.
     */
    private static ThrallLink getThrallLink(LivingEntity target) {
        if (target == null) {
            return null;
        }

        ThrallLink link = ACTIVE_THRALLS.get(target.getUUID());
        if (link != null) {
            return link;
        }

        if (!isPersistentThrall(target)) {
            return null;
        }

        return restorePersistentThrall(target);
    }

    /**
     * Ownership comes from the tamable, horse or OwnableEntity owner UUID. It is null for anything
     * else or for one without an owner.
     */
    private static UUID getOwnerUuid(LivingEntity entity) {
        if (entity instanceof TamableAnimal tamableAnimal) {
            return tamableAnimal.getOwnerUUID();
        }

        if (entity instanceof AbstractHorse horse) {
            return horse.getOwnerUUID();
        }

        if (entity instanceof OwnableEntity ownableEntity) {
            return ownableEntity.getOwnerUUID();
        }

        return null;
    }

    /**
     * Swings, then tries a spell, then a projectile, then melee, each based on the weapon in hand
     * at this moment.
     */
    private static void performThrallAttack(LivingEntity attacker, LivingEntity victim) {
        ItemStack weapon = attacker.getMainHandItem();
        attacker.swing(InteractionHand.MAIN_HAND);

        if (tryCastThrallSpell(attacker, victim, weapon)) {
            return;
        }

        if (tryPerformRangedAttack(attacker, victim, weapon)) {
            return;
        }

        // A spell or shot that could not fire may leave the thrall beyond melee reach, where it
        // does not strike.
        if (attacker.distanceToSqr(victim) > getMeleeRangeSqr(attacker, victim)) {
            return;
        }

        // When doHurtTarget fails or the attacker is not a Mob, direct damage is applied instead.
        // It uses at least 2, so unarmed thralls still hurt. A thrall with no attack damage (a
        // passive animal or a horse) skips doHurtTarget, which reads it.
        AttributeInstance attackDamageAttribute = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        boolean attacked = attackDamageAttribute != null && attacker instanceof Mob mob && mob.doHurtTarget(victim);
        if (!attacked) {
            float attackDamage = (float) Math.max(2.0D, attackDamageAttribute == null ? 0.0D : attackDamageAttribute.getValue());
            victim.hurt(attacker.damageSources().mobAttack(attacker), attackDamage);
        }
    }

    /**
     * Picks the attack kind and its timing from the held weapon. A castable spell comes first. A
     * non-ranged weapon, or no line of sight, gives melee scheduled for the current tick.
     * Otherwise a ranged attack fires after the weapon's charge ticks.
     */
    private static PreparedThrallAttack prepareThrallAttack(LivingEntity attacker, LivingEntity victim, long gameTime) {
        ItemStack weapon = attacker.getMainHandItem();
        PreparedSpellAttack preparedSpell = prepareSpellAttack(attacker, victim, weapon, gameTime);
        if (preparedSpell != null) {
            return preparedSpell;
        }

        if (!isRangedThrallWeapon(weapon) || !attacker.hasLineOfSight(victim)) {
            return PreparedThrallAttack.melee(victim.getUUID(), gameTime, THRALL_ATTACK_COOLDOWN);
        }

        long chargeTicks = getRangedChargeTicks(weapon);
        long cooldownTicks = getRangedCooldownTicks(weapon);
        if (chargeTicks <= 0L) {
            return PreparedThrallAttack.melee(victim.getUUID(), gameTime, cooldownTicks);
        }

        // Example: a crossbow at tick 100 fires at 125, with a cooldown of max(14, 25), which is
        // 25.
        return PreparedThrallAttack.ranged(victim.getUUID(), gameTime + chargeTicks, cooldownTicks);
    }

    /**
     * Only the spell in slot 0 of the container is used. The victim is set as cast target and the
     * pre-cast conditions checked, then the pre-cast starts. The cast fires after the spell's
     * effective cast time, at least 1 tick, and the cooldown is the longer of 14 ticks and the
     * spell's own.
     */
    private static PreparedSpellAttack prepareSpellAttack(
            LivingEntity attacker,
            LivingEntity victim,
            ItemStack weapon,
            long gameTime
    ) {
        if (!canThrallCastSpell(weapon) || !attacker.hasLineOfSight(victim)) {
            return null;
        }

        SpellData spellData = ISpellContainer.get(weapon).getSpellAtIndex(0);
        AbstractSpell spell = spellData.getSpell();
        if (spell == null || spellData == SpellData.EMPTY) {
            return null;
        }

        // The same MagicData lookup is used for mob casters. TargetEntityCastData names the victim
        // as the spell's target.
        MagicData magicData = MagicData.getPlayerMagicData(attacker);
        magicData.setAdditionalCastData(new TargetEntityCastData(victim));
        int spellLevel = spellData.getLevel();
        if (!spell.checkPreCastConditions(attacker.level(), spellLevel, attacker, magicData)) {
            return null;
        }

        long castTime = Math.max(1, spell.getEffectiveCastTime(spellLevel, attacker));
        long cooldownTicks = Math.max(THRALL_ATTACK_COOLDOWN, spell.getSpellCooldown());
        // Starts the pre-cast now. The cast itself runs later from performPreparedThrallAttack
        // with the SpellData kept in the prepared attack.
        spell.onServerPreCast(attacker.level(), spellLevel, attacker, magicData);
        return PreparedSpellAttack.of(victim.getUUID(), gameTime + castTime, cooldownTicks, spellData);
    }

    /**
     * A pending attack stays valid only against the same, living, non-friendly target still in
     * range for the current weapon. A target switch cancels it.
     */
    private static boolean isPendingAttackValid(PreparedThrallAttack pendingAttack, LivingEntity attacker, LivingEntity currentTarget) {
        if (pendingAttack == null || currentTarget == null || !currentTarget.isAlive()) {
            return false;
        }

        if (!pendingAttack.targetId.equals(currentTarget.getUUID())) {
            return false;
        }

        if (isFriendlyTarget(attacker, currentTarget)) {
            return false;
        }

        return canPerformThrallAttack(attacker, currentTarget);
    }

    /**
     * Uses the spell captured at preparation, not the current held item. If the spell or shot
     * cannot fire, performThrallAttack tries again from the held weapon and ends in melee when
     * close enough.
     */
    private static void performPreparedThrallAttack(
            LivingEntity attacker,
            LivingEntity victim,
            PreparedThrallAttack preparedAttack
    ) {
        attacker.swing(InteractionHand.MAIN_HAND);
        if (preparedAttack instanceof PreparedSpellAttack preparedSpellAttack) {
            if (tryCastThrallSpell(attacker, victim, preparedSpellAttack.spellData)) {
                return;
            }
        } else if (preparedAttack.attackType == ThrallAttackType.RANGED
                && tryPerformRangedAttack(attacker, victim, attacker.getMainHandItem())) {
            return;
        }

        performThrallAttack(attacker, victim);
    }

    /**
     * Reach is the two widths plus 0.6, squared. Example: two 0.6-wide mobs give 1.8 squared,
     * which is 3.24.
     */
    private static double getMeleeRangeSqr(LivingEntity attacker, LivingEntity victim) {
        double combinedWidth = attacker.getBbWidth() + victim.getBbWidth() + 0.6D;
        return combinedWidth * combinedWidth;
    }

    /**
     * Points eyes at the target's eyes, then lines head and body up with the new yaw, so the model
     * faces the same way.
     */
    private static void faceEntity(LivingEntity source, LivingEntity target) {
        source.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        source.setYHeadRot(source.getYRot());
        source.setYBodyRot(source.getYRot());
    }

    /**
     * Needs a ranged weapon, line of sight and a server level. Tridents are thrown, and every
     * other ranged weapon shoots an arrow.
     */
    private static boolean tryPerformRangedAttack(LivingEntity attacker, LivingEntity victim, ItemStack weapon) {
        if (!isRangedThrallWeapon(weapon)
                || !attacker.hasLineOfSight(victim)
                || !(attacker.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        if (attacker instanceof PathfinderMob pathfinderMob) {
            pathfinderMob.getNavigation().stop();
        }

        if (weapon.getItem() instanceof TridentItem) {
            return spawnThrallTrident(serverLevel, attacker, victim, weapon);
        }

        return spawnThrallArrow(serverLevel, attacker, victim, weapon);
    }

    /**
     * A crossbow's first charged projectile is used if it is an arrow item, otherwise a plain
     * arrow is shot. Crossbows fire faster (3.15) and tighter (0.6) than other weapons (2.7 and
     * 1.2), and bows make critical arrows.
     */
    private static boolean spawnThrallArrow(ServerLevel serverLevel, LivingEntity attacker, LivingEntity victim, ItemStack weapon) {
        ItemStack projectileStack = getThrallProjectileStack(weapon);
        // Replaces anything that is not an ArrowItem, such as a charged firework, so the cast to
        // ArrowItem below holds.
        if (!(projectileStack.getItem() instanceof ArrowItem)) {
            projectileStack = Items.ARROW.getDefaultInstance();
        }

        ArrowItem arrowItem = (ArrowItem) projectileStack.getItem();
        AbstractArrow projectile = arrowItem.createArrow(serverLevel, projectileStack, attacker, weapon);
        Vec3 targetVec = getThrallProjectileAim(attacker, victim, 0.08D);
        float speed = weapon.getItem() instanceof CrossbowItem ? 3.15F : 2.7F;
        float divergence = weapon.getItem() instanceof CrossbowItem ? 0.6F : 1.2F;
        projectile.shoot(targetVec.x, targetVec.y, targetVec.z, speed, divergence);
        // The damage is raised to at least 0.55 times attack damage plus 2. For example, 4 attack
        // damage gives 4.2. A thrall with no attack damage counts it as 0.
        AttributeInstance attackDamage = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        projectile.setBaseDamage(Math.max(projectile.getBaseDamage(), (attackDamage == null ? 0.0D : attackDamage.getValue()) * 0.55D + 2.0D));
        if (weapon.getItem() instanceof BowItem) {
            projectile.setCritArrow(true);
        }
        projectile.setOwner(attacker);
        serverLevel.addFreshEntity(projectile);
        serverLevel.playSound(
                null,
                attacker.getX(),
                attacker.getY(),
                attacker.getZ(),
                SoundEvents.ARROW_SHOOT,
                attacker.getSoundSource(),
                1.0F,
                0.9F + attacker.getRandom().nextFloat() * 0.2F
        );
        return true;
    }

    private static boolean spawnThrallTrident(ServerLevel serverLevel, LivingEntity attacker, LivingEntity victim, ItemStack weapon) {
        // Throws a one-count copy, so the trident in the thrall's hand is not used up.
        ThrownTrident trident = new ThrownTrident(serverLevel, attacker, weapon.copyWithCount(1));
        Vec3 targetVec = getThrallProjectileAim(attacker, victim, 0.04D);
        trident.shoot(targetVec.x, targetVec.y, targetVec.z, 2.5F, 1.0F);
        trident.setOwner(attacker);
        serverLevel.addFreshEntity(trident);
        serverLevel.playSound(
                null,
                attacker.getX(),
                attacker.getY(),
                attacker.getZ(),
                SoundEvents.TRIDENT_THROW,
                attacker.getSoundSource(),
                1.0F,
                0.9F + attacker.getRandom().nextFloat() * 0.2F
        );
        return true;
    }

    /**
     * Reads the crossbow's charged projectiles without removing them. Every other case returns a
     * default arrow.
     */
    private static ItemStack getThrallProjectileStack(ItemStack weapon) {
        if (weapon.getItem() instanceof CrossbowItem) {
            ChargedProjectiles charged = weapon.get(DataComponents.CHARGED_PROJECTILES);
            if (charged != null && !charged.getItems().isEmpty()) {
                return charged.getItems().getFirst().copyWithCount(1);
            }
        }

        return Items.ARROW.getDefaultInstance();
    }

    /**
     * Aims from the attacker's eyes at one third of the victim's height, raising y by horizontal
     * distance times gravityLift to offset drop. Example: 10 blocks away with a lift of 0.08
     * raises the aim by 0.8.
     */
    private static Vec3 getThrallProjectileAim(LivingEntity attacker, LivingEntity victim, double gravityLift) {
        double x = victim.getX() - attacker.getX();
        double z = victim.getZ() - attacker.getZ();
        double horizontalDistance = Math.sqrt(x * x + z * z);
        double y = victim.getY(0.3333333333333333D) - attacker.getEyeY() + horizontalDistance * gravityLift;
        return new Vec3(x, y, z);
    }

    /**
     * Takes the spell in slot 0 of a non-empty spell container, with line of sight required.
     */
    private static boolean tryCastThrallSpell(LivingEntity attacker, LivingEntity victim, ItemStack weapon) {
        if (!canThrallCastSpell(weapon) || !attacker.hasLineOfSight(victim)) {
            return false;
        }

        SpellData spellData = ISpellContainer.get(weapon).getSpellAtIndex(0);
        return tryCastThrallSpell(attacker, victim, spellData);
    }

    /**
     * Sets the victim as target and checks pre-cast conditions. It then casts immediately as a mob
     * source, plays the cast sound and resets the casting state in MagicData. Returns false for an
     * empty or missing spell or failed conditions.
     */
    private static boolean tryCastThrallSpell(LivingEntity attacker, LivingEntity victim, SpellData spellData) {
        AbstractSpell spell = spellData.getSpell();
        if (spell == null || spellData == SpellData.EMPTY) {
            return false;
        }

        MagicData magicData = MagicData.getPlayerMagicData(attacker);
        magicData.setAdditionalCastData(new TargetEntityCastData(victim));
        int spellLevel = spellData.getLevel();
        if (!spell.checkPreCastConditions(attacker.level(), spellLevel, attacker, magicData)) {
            return false;
        }

        spell.onCast(attacker.level(), spellLevel, attacker, CastSource.MOB, magicData);
        attacker.level().playSound(
                null,
                attacker.getX(),
                attacker.getY(),
                attacker.getZ(),
                SoundEvents.EVOKER_CAST_SPELL,
                attacker.getSoundSource(),
                0.8F,
                0.95F + attacker.getRandom().nextFloat() * 0.1F
        );
        magicData.resetCastingState();
        return true;
    }

    /**
     * The link's flag wins. Without a link, the flag saved in persistent data is read.
     */
    private static boolean isThrallSitting(LivingEntity thrall, ThrallLink link) {
        if (link != null) {
            return link.sitting;
        }

        return thrall != null && thrall.getPersistentData().getBoolean(THRALL_SITTING_TAG);
    }

    /**
     * Keeps the link flag, persistent data, tamable sit state, entity pose and marker tags in
     * step. Sitting also clears the thrall's target and path.
     */
    private static void setThrallSitting(LivingEntity thrall, ThrallLink link, boolean sitting) {
        if (thrall == null) {
            return;
        }

        if (link != null) {
            link.sitting = sitting;
        }

        thrall.getPersistentData().putBoolean(THRALL_SITTING_TAG, sitting);
        if (thrall instanceof TamableAnimal tamableAnimal) {
            tamableAnimal.setInSittingPose(sitting);
            tamableAnimal.setOrderedToSit(sitting);
        }
        thrall.setPose(sitting ? net.minecraft.world.entity.Pose.SITTING : net.minecraft.world.entity.Pose.STANDING);
        // Passes permanent as true. The callers here act on permanent thralls, so the render
        // marker stays set alongside the sit marker.
        syncThrallRenderMarkers(thrall, true, sitting);
        if (sitting) {
            clearCombatGoal(thrall);
        }
    }

    /**
     * Overwrites all four saved keys and the marker tags in one go. bindThrall calls it whenever a
     * bind is permanent.
     */
    private static void writePersistentThrallState(LivingEntity thrall, UUID casterId, boolean sitting, int gearMask) {
        CompoundTag data = thrall.getPersistentData();
        data.putBoolean(THRALL_PERSISTENT_TAG, true);
        data.putString(THRALL_OWNER_TAG, casterId.toString());
        data.putBoolean(THRALL_SITTING_TAG, sitting);
        data.putInt(THRALL_GEAR_MASK_TAG, gearMask);
        syncThrallRenderMarkers(thrall, true, sitting);
    }

    /**
     * Removes every saved key and both marker tags, and stands a sitting entity up.
     */
    private static void clearPersistentThrallState(LivingEntity thrall) {
        if (thrall == null) {
            return;
        }

        CompoundTag data = thrall.getPersistentData();
        data.remove(THRALL_PERSISTENT_TAG);
        data.remove(THRALL_OWNER_TAG);
        data.remove(THRALL_SITTING_TAG);
        data.remove(THRALL_GEAR_MASK_TAG);
        syncThrallRenderMarkers(thrall, false, false);
        if (thrall.getPose() == net.minecraft.world.entity.Pose.SITTING) {
            thrall.setPose(net.minecraft.world.entity.Pose.STANDING);
        }
    }

    /**
     * Only the boolean flag is checked here. restorePersistentThrall still needs a readable owner
     * UUID.
     */
    private static boolean isPersistentThrall(LivingEntity thrall) {
        return thrall != null && thrall.getPersistentData().getBoolean(THRALL_PERSISTENT_TAG);
    }

    /**
     * Returns null without an owner string. A malformed UUID wipes the saved state so the check
     * does not repeat. Otherwise it reuses any map entry or adds a permanent one, reloads gear
     * slots and the sit flag, reapplies the pose and marks the mob persistent.
     */
    private static ThrallLink restorePersistentThrall(LivingEntity thrall) {
        if (thrall == null || !isPersistentThrall(thrall)) {
            return null;
        }

        CompoundTag data = thrall.getPersistentData();
        String ownerId = data.getString(THRALL_OWNER_TAG);
        if (ownerId.isEmpty()) {
            return null;
        }

        UUID casterId;
        try {
            casterId = UUID.fromString(ownerId);
        } catch (IllegalArgumentException exception) {
            clearPersistentThrallState(thrall);
            return null;
        }

        // computeIfAbsent keeps an existing entry, along with its attack timing, rather than
        // replacing it.
        ThrallLink link = ACTIVE_THRALLS.computeIfAbsent(
                thrall.getUUID(),
                ignored -> new ThrallLink(
                        casterId,
                        thrall.getUUID(),
                        thrall.level().dimension(),
                        Long.MAX_VALUE,
                        true
                )
        );
        // Cleared first, so the saved mask alone decides the assigned slots.
        link.playerAssignedSlots.clear();
        link.playerAssignedSlots.addAll(unpackAssignedSlots(data.getInt(THRALL_GEAR_MASK_TAG)));
        link.sitting = data.getBoolean(THRALL_SITTING_TAG);
        setThrallSitting(thrall, link, link.sitting);
        if (thrall instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        return link;
    }

    /**
     * Only permanent links save gear, because temporary ones have no persistent data.
     */
    private static void saveAssignedGearSlots(LivingEntity thrall, ThrallLink link) {
        if (thrall == null || link == null || !link.permanent) {
            return;
        }

        thrall.getPersistentData().putInt(THRALL_GEAR_MASK_TAG, packAssignedSlots(link.playerAssignedSlots));
    }

    // One bit per equipment slot, indexed by the slot's ordinal.
    private static int packAssignedSlots(EnumSet<EquipmentSlot> slots) {
        // The slots are packed into an int, so they need fewer than 32 enum constants, which
        // EquipmentSlot has.
        int mask = 0;
        for (EquipmentSlot slot : slots) {
            mask |= 1 << slot.ordinal();
        }
        return mask;
    }

    /**
     * The inverse of packAssignedSlots. A mask of 0 gives an empty set, so missing data means no
     * assigned gear.
     */
    private static java.util.EnumSet<EquipmentSlot> unpackAssignedSlots(int mask) {
        java.util.EnumSet<EquipmentSlot> slots = java.util.EnumSet.noneOf(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if ((mask & (1 << slot.ordinal())) != 0) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /**
     * The sit marker is only present together with the permanent marker.
     */
    private static void syncThrallRenderMarkers(LivingEntity thrall, boolean permanent, boolean sitting) {
        if (thrall == null) {
            return;
        }

        if (permanent) {
            thrall.addTag(THRALL_RENDER_MARKER);
        } else {
            thrall.removeTag(THRALL_RENDER_MARKER);
        }

        if (permanent && sitting) {
            thrall.addTag(THRALL_SITTING_MARKER);
        } else {
            thrall.removeTag(THRALL_SITTING_MARKER);
        }
    }

    /**
     * Tries the 16 spots on the ring two blocks from the owner, at the owner's y, skipping the
     * inner 3 by 3. The first valid spot, scanning x then z, wins. Riding thralls are not moved,
     * and nothing happens if no spot fits.
     */
    private static void tryTeleportToOwner(LivingEntity thrall, LivingEntity caster) {
        if (!(thrall.level() instanceof ServerLevel serverLevel) || thrall.isPassenger()) {
            return;
        }

        BlockPos ownerPos = caster.blockPosition();
        for (int offsetX = -2; offsetX <= 2; offsetX++) {
            for (int offsetZ = -2; offsetZ <= 2; offsetZ++) {
                if (Math.abs(offsetX) <= 1 && Math.abs(offsetZ) <= 1) {
                    continue;
                }

                BlockPos candidate = ownerPos.offset(offsetX, 0, offsetZ);
                if (canTeleportTo(serverLevel, thrall, candidate)) {
                    thrall.teleportTo(candidate.getX() + 0.5D, candidate.getY(), candidate.getZ() + 0.5D);
                    // Clears target and path, so the thrall does not turn straight back toward a
                    // distant enemy.
                    clearCombatGoal(thrall);
                    return;
                }
            }
        }
    }

    /**
     * The spot and the block above must not block motion, the block below must, and the thrall's
     * box moved to the block's center must not collide with anything.
     */
    private static boolean canTeleportTo(ServerLevel level, LivingEntity thrall, BlockPos candidate) {
        BlockPos above = candidate.above();
        BlockPos below = candidate.below();
        if (level.getBlockState(candidate).blocksMotion() || level.getBlockState(above).blocksMotion()) {
            return false;
        }

        if (!level.getBlockState(below).blocksMotion()) {
            return false;
        }

        return level.noCollision(thrall, thrall.getBoundingBox().move(
                candidate.getX() + 0.5D - thrall.getX(),
                candidate.getY() - thrall.getY(),
                candidate.getZ() + 0.5D - thrall.getZ()
        ));
    }

    /**
     * Weapons go to the main hand. Armor only goes to a humanoid armor slot the item can be
     * equipped in for this thrall.
     */
    private static EquipmentSlot getThrallInteractionSlot(LivingEntity thrall, ItemStack held) {
        if (held.isEmpty()) {
            return null;
        }

        if (isThrallWeapon(held)) {
            return EquipmentSlot.MAINHAND;
        }

        EquipmentSlot slot = thrall.getEquipmentSlotForItem(held);
        if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && held.canEquip(slot, thrall)) {
            return slot;
        }

        return null;
    }

    private static EquipmentSlot firstOccupiedArmorSlot(LivingEntity entity) {
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            if (!entity.getItemBySlot(slot).isEmpty()) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Beyond the known weapon classes, any item with an attack damage attribute modifier counts as
     * a weapon.
     */
    private static boolean isThrallWeapon(ItemStack stack) {
        return canThrallCastSpell(stack)
                || isRangedThrallWeapon(stack)
                || stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof DiggerItem
                || stack.getItem() instanceof TridentItem
                || stack.getAttributeModifiers().modifiers().stream()
                .anyMatch(modifier -> modifier.attribute().is(Attributes.ATTACK_DAMAGE));
    }

    /**
     * Tridents count as ranged here, so a thrall holding one throws it within 14 blocks rather
     * than stabbing.
     */
    private static boolean isRangedThrallWeapon(ItemStack stack) {
        return stack.getItem() instanceof BowItem
                || stack.getItem() instanceof CrossbowItem
                || stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem;
    }

    /**
     * Needs a spell container that holds at least one spell.
     */
    private static boolean canThrallCastSpell(ItemStack stack) {
        return ISpellContainer.isSpellContainer(stack)
                && !ISpellContainer.get(stack).isEmpty();
    }

    /**
     * Bow and crossbow are checked before ProjectileWeaponItem, which both extend, so they get
     * their own charge times. Non-ranged items give 0.
     */
    private static long getRangedChargeTicks(ItemStack weapon) {
        if (weapon.getItem() instanceof BowItem) {
            return BOW_CHARGE_TICKS;
        }

        if (weapon.getItem() instanceof CrossbowItem) {
            return CROSSBOW_CHARGE_TICKS;
        }

        if (weapon.getItem() instanceof TridentItem) {
            return TRIDENT_CHARGE_TICKS;
        }

        if (weapon.getItem() instanceof ProjectileWeaponItem) {
            return GENERIC_RANGED_CHARGE_TICKS;
        }

        return 0L;
    }

    /**
     * Example: a crossbow gives max(14, 25), which is 25, and a trident gives max(14, 10), which
     * is 14.
     */
    private static long getRangedCooldownTicks(ItemStack weapon) {
        return Math.max(THRALL_ATTACK_COOLDOWN, getRangedChargeTicks(weapon));
    }

    /**
     * Null when there is no server or link, or when the caster is not loaded.
     */
    private static LivingEntity resolveCaster(MinecraftServer server, ThrallLink link) {
        if (server == null || link == null) {
            return null;
        }

        return resolveLivingEntity(server, link.dimension, link.casterId);
    }

    /**
     * Only an online player owner is told. If the owner is in another level or has no line of
     * sight, there is an 18% chance of a joke message, and otherwise the plain one is sent.
     */
    private static void notifyThrallDeath(LivingEntity thrall, ThrallLink link, DamageSource source) {
        if (thrall.level().getServer() == null) {
            return;
        }

        LivingEntity caster = resolveCaster(thrall.level().getServer(), link);
        if (!(caster instanceof ServerPlayer owner)) {
            return;
        }

        boolean canSeeThrall = owner.level() == thrall.level() && owner.hasLineOfSight(thrall);
        if (!canSeeThrall && thrall.getRandom().nextFloat() < 0.18F) {
            owner.sendSystemMessage(getFunnyThrallDeathMessage(thrall, source));
            return;
        }

        owner.sendSystemMessage(getThrallDeathMessage(thrall, source));
    }

    /**
     * Names the causing entity first, then the direct entity. Failing both, it embeds the vanilla
     * death text for the damage type.
     */
    private static Component getThrallDeathMessage(LivingEntity thrall, DamageSource source) {
        Component defaultMessage = Component.translatable(
                "message.eldritch_expansion.thrall_died",
                thrall.getDisplayName()
        );
        if (source == null) {
            return defaultMessage;
        }

        Entity attacker = source.getEntity();
        Entity directAttacker = source.getDirectEntity();
        if (attacker != null) {
            return Component.translatable(
                    "message.eldritch_expansion.thrall_died_by",
                    thrall.getDisplayName(),
                    attacker.getDisplayName()
            );
        }
        if (directAttacker != null) {
            return Component.translatable(
                    "message.eldritch_expansion.thrall_died_by",
                    thrall.getDisplayName(),
                    directAttacker.getDisplayName()
            );
        }

        return Component.translatable(
                "message.eldritch_expansion.thrall_died_to",
                thrall.getDisplayName(),
                Component.translatable("death.attack." + source.type().msgId(), thrall.getDisplayName())
        );
    }

    /**
     * Mob and cause pools take precedence over the generic pool. When both exist, a coin flip
     * picks one, then a random key from it.
     */
    private static Component getFunnyThrallDeathMessage(LivingEntity thrall, DamageSource source) {
        String[] genericPool = getFunnyGenericDeathKeys();
        String[] mobPool = getFunnyMobDeathKeys(thrall);
        String[] causePool = getFunnyCauseDeathKeys(source);

        String[] selectedPool = genericPool;
        boolean hasMobPool = mobPool.length > 0;
        boolean hasCausePool = causePool.length > 0;
        if (hasMobPool && hasCausePool) {
            selectedPool = thrall.getRandom().nextBoolean() ? mobPool : causePool;
        } else if (hasMobPool) {
            selectedPool = mobPool;
        } else if (hasCausePool) {
            selectedPool = causePool;
        }

        return Component.translatable(selectedPool[thrall.getRandom().nextInt(selectedPool.length)], thrall.getDisplayName());
    }

    private static String[] getFunnyGenericDeathKeys() {
        return new String[]{
                "message.eldritch_expansion.thrall_died_funny_generic_1",
                "message.eldritch_expansion.thrall_died_funny_generic_2",
                "message.eldritch_expansion.thrall_died_funny_generic_3",
                "message.eldritch_expansion.thrall_died_funny_generic_4",
                "message.eldritch_expansion.thrall_died_funny_generic_5",
                "message.eldritch_expansion.thrall_died_funny_generic_6",
                "message.eldritch_expansion.thrall_died_funny_generic_7",
                "message.eldritch_expansion.thrall_died_funny_generic_8"
        };
    }

    /**
     * Zombies and skeletons are matched by class. Other thralls match on words in their entity
     * type's registry path, and none of these gives an empty pool.
     */
    private static String[] getFunnyMobDeathKeys(LivingEntity thrall) {
        if (thrall instanceof net.minecraft.world.entity.monster.Zombie) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_zombie_1",
                    "message.eldritch_expansion.thrall_died_funny_zombie_2",
                    "message.eldritch_expansion.thrall_died_funny_zombie_3",
                    "message.eldritch_expansion.thrall_died_funny_zombie_4",
                    "message.eldritch_expansion.thrall_died_funny_zombie_5"
            };
        }
        if (thrall instanceof AbstractSkeleton) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_skeleton_1",
                    "message.eldritch_expansion.thrall_died_funny_skeleton_2",
                    "message.eldritch_expansion.thrall_died_funny_skeleton_3",
                    "message.eldritch_expansion.thrall_died_funny_skeleton_4",
                    "message.eldritch_expansion.thrall_died_funny_skeleton_5"
            };
        }

        String entityPath = BuiltInRegistries.ENTITY_TYPE.getKey(thrall.getType()).getPath();
        if (entityPath.contains("wolf") || entityPath.contains("dog") || entityPath.contains("hound")) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_wolf_1",
                    "message.eldritch_expansion.thrall_died_funny_wolf_2",
                    "message.eldritch_expansion.thrall_died_funny_wolf_3",
                    "message.eldritch_expansion.thrall_died_funny_wolf_4",
                    "message.eldritch_expansion.thrall_died_funny_wolf_5"
            };
        }

        return new String[0];
    }

    /**
     * The order decides overlaps: a player attacker beats projectiles, which beat the damage-type
     * text checks.
     */
    private static String[] getFunnyCauseDeathKeys(DamageSource source) {
        if (source == null) {
            return new String[0];
        }

        Entity attacker = source.getEntity();
        Entity directAttacker = source.getDirectEntity();
        String msgId = source.type().msgId();
        if (attacker instanceof Player) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_player_1",
                    "message.eldritch_expansion.thrall_died_funny_player_2",
                    "message.eldritch_expansion.thrall_died_funny_player_3"
            };
        }
        if (directAttacker instanceof Projectile || directAttacker instanceof AbstractArrow || directAttacker instanceof ThrownTrident) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_projectile_1",
                    "message.eldritch_expansion.thrall_died_funny_projectile_2",
                    "message.eldritch_expansion.thrall_died_funny_projectile_3"
            };
        }
        if (msgId.contains("fire") || msgId.contains("lava") || msgId.contains("burn")) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_fire_1",
                    "message.eldritch_expansion.thrall_died_funny_fire_2",
                    "message.eldritch_expansion.thrall_died_funny_fire_3"
            };
        }
        if (msgId.contains("fall")) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_fall_1",
                    "message.eldritch_expansion.thrall_died_funny_fall_2",
                    "message.eldritch_expansion.thrall_died_funny_fall_3"
            };
        }
        if (msgId.contains("explosion") || msgId.contains("explode")) {
            return new String[]{
                    "message.eldritch_expansion.thrall_died_funny_explosion_1",
                    "message.eldritch_expansion.thrall_died_funny_explosion_2",
                    "message.eldritch_expansion.thrall_died_funny_explosion_3"
            };
        }

        return new String[0];
    }

    private static void faceToward(LivingEntity source, Vec3 position) {
        source.lookAt(EntityAnchorArgument.Anchor.EYES, position);
        source.setYHeadRot(source.getYRot());
        source.setYBodyRot(source.getYRot());
    }

    /**
     * Per-thrall bond state. The first five fields are fixed at bind time, while the sit flag,
     * gear slots and attack timing change as the thrall is used.
     */
    private static final class ThrallLink {
        private final UUID casterId;
        private final UUID targetId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;
        private final boolean permanent;
        /**
         * Slots holding gear the owner gave. They are saved as a bit mask and emptied into drops
         * on death.
         */
        private final EnumSet<EquipmentSlot> playerAssignedSlots;
        private boolean sitting;
        /**
         * Game tick before which no new attack may start. 0 allows an attack at once.
         */
        private long nextAttackTick;
        /**
         * A charged attack waiting for its execute tick, or null.
         */
        private PreparedThrallAttack pendingAttack;

        private ThrallLink(UUID casterId, UUID targetId, ResourceKey<Level> dimension, long expiresAt, boolean permanent) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.dimension = dimension;
            this.expiresAt = expiresAt;
            this.permanent = permanent;
            this.playerAssignedSlots = EnumSet.noneOf(EquipmentSlot.class);
            this.sitting = false;
            this.nextAttackTick = 0L;
            this.pendingAttack = null;
        }
    }

    private enum ThrallAttackType {
        MELEE,
        RANGED,
        SPELL
    }

    /**
     * A scheduled attack against one target UUID. executeAtTick says when it fires, and
     * cooldownTicks sets nextAttackTick afterwards.
     */
    private static class PreparedThrallAttack {
        private final UUID targetId;
        private final long executeAtTick;
        private final long cooldownTicks;
        private final ThrallAttackType attackType;

        private PreparedThrallAttack(UUID targetId, long executeAtTick, long cooldownTicks, ThrallAttackType attackType) {
            this.targetId = targetId;
            this.executeAtTick = executeAtTick;
            this.cooldownTicks = cooldownTicks;
            this.attackType = attackType;
        }

        private static PreparedThrallAttack melee(UUID targetId, long executeAtTick, long cooldownTicks) {
            return new PreparedThrallAttack(targetId, executeAtTick, cooldownTicks, ThrallAttackType.MELEE);
        }

        private static PreparedThrallAttack ranged(UUID targetId, long executeAtTick, long cooldownTicks) {
            return new PreparedThrallAttack(targetId, executeAtTick, cooldownTicks, ThrallAttackType.RANGED);
        }
    }

    /**
     * A spell attack that carries the SpellData chosen at preparation, so the cast uses that spell
     * even if the held item changes.
     */
    private static final class PreparedSpellAttack extends PreparedThrallAttack {
        private final SpellData spellData;

        private PreparedSpellAttack(UUID targetId, long executeAtTick, long cooldownTicks, SpellData spellData) {
            super(targetId, executeAtTick, cooldownTicks, ThrallAttackType.SPELL);
            this.spellData = spellData;
        }

        private static PreparedSpellAttack of(UUID targetId, long executeAtTick, long cooldownTicks, SpellData spellData) {
            return new PreparedSpellAttack(targetId, executeAtTick, cooldownTicks, spellData);
        }
    }
}
