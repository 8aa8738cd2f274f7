/*
 * Casts each spell through the fixture's cast path and checks what it left behind: blocks, health,
 * effects, attributes, cooldowns, positions and items. Most tests place zombies east of the player
 * on the x axis, so the asserted health, set against a max of 20, gives the damage dealt. cast
 * returns false where a cast is refused or where a recast ends an effect. castFully is used where
 * the spell must run. Two tests rebuild the player from a save through leaveAndReturn, and the
 * scroll source lets a spell be cast again while its cooldown runs.
 */
package dev.elviza.eldritchexpansion.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elviza.eldritchexpansion.ModFixture;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Each spell cast by the player through the cast path, and what it did to the world.
 */
class SpellTest extends ModFixture {
    private Zombie zombieAt(double x, double z) {
        return spawn(EntityType.ZOMBIE, x, z);
    }

    private void lookAt(net.minecraft.world.entity.Entity target) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    /** The player leaves, the server runs on for the ticks, and the player joins again from the save. */
    private ServerPlayer leaveAndReturn(int ticks) {
        // Saves the player, removes it from the player list, runs the ticks, then loads a new
        // ServerPlayer with the same profile from the saved tag. The field player still refers to
        // the old object, so callers must use the returned one.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        server.getPlayerList().remove(player);
        tick(ticks);
        ServerPlayer back = new ServerPlayer(server, level, player.getGameProfile());
        back.load(saved);
        level.addNewPlayer(back);
        return back;
    }

    @Test
    void abyssalMawMinesTheLookedAtFaceAndARecastClosesIt() {
        // Builds a stone wall three blocks high at x 6. Yaw -90 faces +x, toward the wall.
        placeBlocks(Blocks.STONE.defaultBlockState(), 6, 64, -1, 6, 66, 1);
        player.setYRot(-90.0F);
        castFully("abyssal_maw", 1);
        tick(2);
        assertTrue(level.getBlockState(new BlockPos(6, 65, 0)).isAir(), "the wall face is eaten");

        // The recast returns false. A second wall at x 7 is still stone after 20 ticks, which
        // shows the maw no longer mines.
        assertFalse(cast("abyssal_maw", 1), "a recast closes the maw instead of casting");
        placeBlocks(Blocks.STONE.defaultBlockState(), 7, 64, -1, 7, 66, 1);
        tick(20);
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(7, 65, 0)).getBlock());
    }

    @Test
    void anchorStepReturnsThePlayerToTheAnchorWithItsHealth() {
        castFully("anchor_step", 1);
        // The player moves away and drops to 6 health, and cooldowns are cleared so the recast can
        // run. The recast returns the player to x 0.5 with 20 health.
        player.teleportTo(20.5, 64, 20.5);
        player.setHealth(6.0F);
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().tick(10000);

        assertFalse(cast("anchor_step", 1));
        assertEquals(0.5, player.getX(), 1.0E-6);
        assertEquals(20.0F, player.getHealth());
    }

    @Test
    void astralLensCondemnsEnemiesWhoThenTakeMoreDamage() {
        Zombie zombie = zombieAt(10.5, 0.5);
        castFully("astral_lens", 1);
        assertTrue(zombie.hasEffect(MobEffects.GLOWING));
        // A 10-point magic hit takes the zombie from 20 to 6, a loss of 14.
        zombie.hurt(level.damageSources().magic(), 10.0F);
        assertEquals(6.0F, zombie.getHealth(), 1.0E-4);
    }

    @Test
    void catacombStepTakesThePlayerDownIntoAnEnclosedPocket() {
        // Fills stone from y 50 to 62 and leaves a two-block-high pocket at y 55 to 56. Looking
        // down at pitch 45, the player lands at y 55.
        placeBlocks(Blocks.STONE.defaultBlockState(), -3, 50, -3, 3, 62, 3);
        placeBlocks(Blocks.AIR.defaultBlockState(), 0, 55, 0, 1, 56, 0);
        player.setXRot(45.0F);
        castFully("catacomb_step", 1);
        assertEquals(55.0, player.getY(), 1.0E-3);
    }

    @Test
    void chasmDrawPullsItemsTowardThePlayer() {
        ItemEntity item = new ItemEntity(level, 12.5, 64, 0.5, new ItemStack(Items.BONE));
        level.addFreshEntity(item);
        // Two full bone stacks fill slots 0 and 1, so the pulled bone cannot merge into them.
        player.getInventory().setItem(0, new ItemStack(Items.BONE, 64));
        player.getInventory().setItem(1, new ItemStack(Items.BONE, 64));
        castFully("chasm_draw", 1);
        tick(20);
        assertTrue(item.isRemoved() || item.distanceTo(player) < 10.0);
        assertTrue(player.getInventory().items.stream().allMatch(stack -> stack.getCount() <= 64), "full stacks are not merged past their size");
    }

    @Test
    void dreadMirrorTurnsAMeleeHitBackOnTheAttacker() {
        Zombie zombie = zombieAt(1.5, 0.5);
        castFully("dread_mirror", 1);
        // The player stays at full health and the zombie is hurt by its own blow.
        zombie.doHurtTarget(player);
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void feralDistortionStrengthensUntilItEnds() {
        // The base attack speed is read first so it can be compared after the 61 ticks.
        double attackSpeed = player.getAttributeValue(Attributes.ATTACK_SPEED);
        castFully("feral_distortion", 1);
        assertTrue(player.hasEffect(MobEffects.DAMAGE_BOOST));
        assertTrue(player.getAttributeValue(Attributes.ATTACK_SPEED) > attackSpeed);
        tick(61);
        assertEquals(attackSpeed, player.getAttributeValue(Attributes.ATTACK_SPEED), 1.0E-9);
    }

    @Test
    void gravehookHurtsSnaresAndPullsTheTarget() {
        Zombie zombie = zombieAt(10.5, 0.5);
        lookAt(zombie);
        castFully("gravehook", 1);
        // Health going from 20 to 13 is 7 damage. The slowdown and the negative x speed show the
        // snare and the pull toward the player at x 0.5.
        assertEquals(13.0F, zombie.getHealth(), 1.0E-4);
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(zombie.getDeltaMovement().x < 0, "pulled toward the caster");
    }

    @Test
    void hostileCallSummonsTheMobTheOfferingPicks() {
        // A bone as the offering yields a skeleton within 12 blocks after 40 ticks.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE));
        castFully("hostile_call", 1);
        tick(40);
        assertFalse(level.getEntitiesOfClass(Skeleton.class, player.getBoundingBox().inflate(12)).isEmpty());
    }

    @Test
    void profaneBondBindsATimedThrallAndAPermanentOneWhenSneakingAtLevelFive() {
        Zombie timed = zombieAt(6.5, 0.5);
        lookAt(timed);
        castFully("profane_bond", 1);
        // The timed thrall will not target the player and lacks the permanent tag. The second
        // cast, sneaking at level 5 after cooldowns are cleared, tags only that zombie.
        timed.setTarget(player);
        assertNull(timed.getTarget());
        assertFalse(timed.getTags().contains("eldritch_expansion.permanent_thrall"));

        Zombie kept = zombieAt(-6.5, 0.5);
        lookAt(kept);
        player.setShiftKeyDown(true);
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().tick(10000);
        castFully("profane_bond", 5);
        assertTrue(kept.getTags().contains("eldritch_expansion.permanent_thrall"));
    }

    @Test
    void relicSifterDoublesTheDropsOfWhatThePlayerKills() {
        Zombie zombie = zombieAt(2.5, 0.5);
        zombie.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.BONE));
        // A drop chance above 1 makes the held bone drop. The assertion counts two item entities
        // within 8 blocks after the kill by player attack.
        zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 2.0F);
        castFully("relic_sifter", 1);
        assertTrue(player.hasEffect(MobEffects.LUCK));
        zombie.hurt(level.damageSources().playerAttack(player), 100.0F);
        assertEquals(2, level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8)).size());
    }

    @Test
    void skyfallMarksWhatThePlayerLooksAtAndStrikesItOnRecast() {
        level.setDayTime(6000);
        Zombie zombie = zombieAt(8.5, 0.5);
        player.setXRot(-90.0F);
        // Looking straight up at noon, the first cast puts skyfall on cooldown. The recast after
        // turning to the zombie returns false, and the zombie is dead 60 ticks later.
        castFully("skyfall", 1);
        assertTrue(MagicData.getPlayerMagicData(player).getPlayerCooldowns().isOnCooldown(SpellRegistry.getSpell("eldritch_expansion:skyfall")));
        lookAt(zombie);
        tick(5);
        assertFalse(cast("skyfall", 1), "a recast releases the prepared strikes");
        tick(60);
        assertFalse(zombie.isAlive());
    }

    @Test
    void voidLeechDrainsEnemiesAndHealsThePlayer() {
        Zombie zombie = zombieAt(5.5, 0.5);
        player.setHealth(10.0F);
        castFully("void_leech", 1);
        // The 2.5 drained from the zombie, 20 to 17.5, heals the player from 10 to 12.5.
        assertEquals(17.5F, zombie.getHealth(), 1.0E-4);
        assertEquals(12.5F, player.getHealth(), 1.0E-4);
    }

    @Test
    void spectralLadderGrantsFlightAndACooldownThatOutlastsIt() {
        castFully("spectral_ladder", 1);
        assertTrue(player.getAbilities().mayfly);
        // The cooldown of at least 420 ticks outlasts the flight, which is gone after 401.
        assertTrue(MagicData.getPlayerMagicData(player).getPlayerCooldowns().getCooldownRemaining(SpellRegistry.getSpell("eldritch_expansion:spectral_ladder")) >= 420);
        tick(401);
        assertFalse(player.getAbilities().mayfly);

        // A player who leaves mid-flight and comes back after it has ended flies at the usual speed.
        castFully("spectral_ladder", 1, CastSource.SCROLL);
        // The scroll cast does not wait for the cooldown still running. The returning player keeps
        // the 0.025 flying speed from the save until one tick after rejoining, when it is 0.05
        // again.
        ServerPlayer back = leaveAndReturn(401);
        assertEquals(0.025F, back.getAbilities().getFlyingSpeed(), "the ascension's speed, kept in the save");
        tick(1);
        assertEquals(0.05F, back.getAbilities().getFlyingSpeed());
    }

    @Test
    void temporalStasisFreezesEnemiesAndHurtsThemWhenItEnds() {
        Zombie zombie = zombieAt(4.5, 0.5);
        Zombie unloading = zombieAt(-4.5, 0.5);
        castFully("temporal_stasis", 1);
        assertTrue(zombie.isNoAi());
        // The second zombie's chunk unloads during the stasis and loads again after it.
        CompoundTag saved = unloading.save(new CompoundTag());
        // The tag is taken while the zombie is frozen, and the zombie is then removed as if
        // unloaded with its chunk. It is added again only after 81 ticks have let the stasis end.
        unloading.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        tick(81);
        assertFalse(zombie.isNoAi());
        // The end of stasis takes the frozen zombie from 20 to 14.
        assertEquals(14.0F, zombie.getHealth(), 1.0E-4);
        Zombie reloaded = (Zombie) EntityType.create(saved, level).orElseThrow();
        level.addFreshEntity(reloaded);
        tick(1);
        assertFalse(reloaded.isNoAi(), "a mob frozen when its chunk unloaded is released once it is back");

        // A scroll waits for no cooldown: a second stasis out of the zombie's reach wakes the mobs of the first.
        castFully("temporal_stasis", 1, CastSource.SCROLL);
        // The second scroll cast comes from x 40.5, 36 blocks from that zombie, and frees it.
        assertTrue(zombie.isNoAi());
        player.teleportTo(40.5, 64, 0.5);
        castFully("temporal_stasis", 1, CastSource.SCROLL);
        assertFalse(zombie.isNoAi());
    }

    @Test
    void veinSiphonMinesVisibleOresAndGivesThePickaxeBack() {
        // Places iron ore four blocks east, at the level of the player's feet.
        level.setBlockAndUpdate(new BlockPos(4, 64, 0), Blocks.IRON_ORE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
        castFully("vein_siphon", 1);
        // The pickaxe leaves the hand while it works. The ore is gone by 100 ticks, and by 300
        // both the pickaxe and the ore's drop are in the inventory.
        assertTrue(player.getMainHandItem().isEmpty(), "the pickaxe works on its own");
        tick(100);
        assertTrue(level.getBlockState(new BlockPos(4, 64, 0)).isAir());
        tick(200);
        assertTrue(player.getInventory().items.stream().anyMatch(stack -> stack.is(Items.NETHERITE_PICKAXE)));
        assertTrue(player.getInventory().items.stream().anyMatch(stack -> stack.is(Blocks.IRON_ORE.asItem())), "the ore's drop was brought in");

        // A player who leaves while the pickaxe works has it back on returning.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
        castFully("vein_siphon", 1, CastSource.SCROLL);
        // The player leaves for 300 ticks while the pickaxe works. One tick after rejoining, the
        // returned player holds the pickaxe again.
        ServerPlayer back = leaveAndReturn(300);
        tick(1);
        assertTrue(back.getMainHandItem().is(Items.NETHERITE_PICKAXE));
    }

    @Test
    void theUnbindingFlingsCreaturesWhoAreHurtWhenTheyLand() {
        Zombie zombie = zombieAt(3.5, 0.5);
        castFully("the_unbinding", 1);
        tick(120);
        // After 120 ticks the zombie has moved from x 3.5 to beyond 5 and lost 8 of its 20 health
        // on landing.
        assertTrue(zombie.getX() > 5.0, "flung away from the caster");
        assertEquals(12.0F, zombie.getHealth(), 1.0E-4);
    }

    @Test
    void mutableVisageGrowsAndSneakingShrinksBack() {
        castFully("mutable_visage", 1);
        // One cast gives scale 1.5. A level 5 cast after clearing cooldowns keeps 1.5, and
        // sneaking brings scale back to 1.0.
        assertEquals(1.5, player.getAttributeValue(Attributes.SCALE), 1.0E-9);
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().tick(10000);
        castFully("mutable_visage", 5);
        assertEquals(1.5, player.getAttributeValue(Attributes.SCALE), 1.0E-9, "1.5 is the largest form");
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().tick(10000);
        player.setShiftKeyDown(true);
        castFully("mutable_visage", 1);
        assertEquals(1.0, player.getAttributeValue(Attributes.SCALE), 1.0E-9);
    }

    @Test
    void nullRendMakesThePlayerUntouchableAndHoldsEnemies() {
        Zombie zombie = zombieAt(1.5, 0.5);
        castFully("null_rend", 1);
        // After one tick, the zombie's blow leaves the player at full health and the zombie
        // slowed.
        tick(1);
        zombie.doHurtTarget(player);
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void starlessWellDrawsCreaturesInAndCrushesThem() {
        Zombie zombie = zombieAt(6.5, 0.5);
        castFully("starless_well", 1);
        // The zombie at x 6.5 is dead within 80 ticks.
        tick(80);
        assertFalse(zombie.isAlive());
    }

    @Test
    void phantomStrideLaunchesTheCreatureInViewWhichFallsHard() {
        // With nothing in view the cast is refused. The zombie 8 blocks east is then lifted above
        // y 65 within 3 ticks and is hurt by 200 ticks later, while the player stays unhurt at y
        // 64.
        assertFalse(cast("phantom_stride", 1), "nothing in view");
        Zombie zombie = zombieAt(8.5, 0.5);
        lookAt(zombie);
        castFully("phantom_stride", 1);
        tick(3);
        assertTrue(zombie.getY() > 65.0);
        tick(200);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "hurt on landing");
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertEquals(64.0, player.getY(), 1.0E-6, "the caster stays where they are");
    }

    @Test
    void paleCovenantTurnsTheNextBlowBack() {
        Zombie zombie = zombieAt(1.5, 0.5);
        castFully("pale_covenant", 1);
        zombie.doHurtTarget(player);
        assertEquals(player.getMaxHealth(), player.getHealth());
        // The returned blow takes the zombie from 20 to 8, 12 points, and the player is unhurt.
        assertEquals(8.0F, zombie.getHealth(), 1.0E-4);
    }
}
