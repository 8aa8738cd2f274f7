/*
 * Exercises EldritchSpellRuntimeManager's event handling end to end. Each test sets up blocks,
 * entities or held items and casts a spell through ModFixture where needed. It then triggers a
 * game action (item use, block breaking, fishing, enchanting, experience pickup, chest opening,
 * explosions, arrows, or a server stop) and checks the world afterwards. Several tests repeat the
 * action before the cast, after the effect has ended, or outside its area, to show the change
 * applies only while and where the effect is active.
 */
package dev.elviza.eldritchexpansion.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elviza.eldritchexpansion.ModFixture;
import dev.elviza.eldritchexpansion.client.EldritchResearchScreen;

import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The runtime manager's listeners, fired by the stand-in where the game fires their events.
 */
class RuntimeHandlerTest extends ModFixture {
    @Test
    void rightClickWithAnEldritchPageOpensTheResearchScreenForThatHand() {
        // The page is only in the off hand; using the bone in the main hand must leave the screen
        // closed.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ItemRegistry.ELDRITCH_PAGE.get()));

        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertNull(Minecraft.getInstance().screen);

        // Using the off-hand page opens the screen, and after one tick the client holds it.
        player.gameMode.useItem(player, level, player.getOffhandItem(), InteractionHand.OFF_HAND);
        tick(1);
        assertInstanceOf(EldritchResearchScreen.class, Minecraft.getInstance().screen, "the page is in the hand the screen watches");
    }

    @Test
    void grownMutableVisageMinesTheBlocksBehindTheBrokenOne() {
        // A 6 × 5 × 7 mass of stone, with the player turned to face +x.
        placeBlocks(Blocks.STONE.defaultBlockState(), 3, 64, -3, 8, 68, 3);
        player.setYRot(-90.0F);
        player.gameMode.destroyBlock(new BlockPos(3, 65, 0));
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(4, 65, 0)).getBlock(), "at scale 1 one block breaks");

        castFully("mutable_visage", 1);
        // A pitch of 0 makes the look level along +x, straight into the stone.
        player.setXRot(0.0F);
        player.gameMode.destroyBlock(new BlockPos(4, 65, 0));
        // The broken block (4, 65, 0) is the near centre of the cleared 3 × 3 × 3 cube: x runs 4
        // to 6 ahead, and y and z reach one block either side.
        for (int x = 4; x <= 6; x++) {
            for (int y = 64; y <= 66; y++) {
                for (int z = -1; z <= 1; z++) {
                    assertTrue(level.getBlockState(new BlockPos(x, y, z)).isAir(), x + " " + y + " " + z);
                }
            }
        }
        // The depth is exactly three, so x 7 stays stone.
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(7, 65, 0)).getBlock());

        // Yaw 180 faces −z; breaking (3, 66, 0) clears toward z −2 and leaves z 2, so the depth
        // runs along the look from the broken block.
        player.setYRot(180.0F);
        player.gameMode.destroyBlock(new BlockPos(3, 66, 0));
        assertTrue(level.getBlockState(new BlockPos(3, 66, -2)).isAir(), "off the ray the area runs on along the look");
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(3, 66, 2)).getBlock());
    }

    @Test
    void relicSifterDoublesFishingRaisesEnchantingAndAddsToExperienceOnlyWhileActive() {
        // The sifter is active from here until the tick(120) below.
        castFully("relic_sifter", 1);
        FishingHook hook = new FishingHook(player, level, 0, 0);
        // Two string are hooked; the total counts both the inventory and item drops within 2
        // blocks, because the catch may end up in either.
        hook.hook(new ItemStack(Items.STRING, 2));
        hook.retrieve(ItemStack.EMPTY);
        assertEquals(4, player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum()
                + level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(2)).stream().mapToInt(drop -> drop.getItem().getCount()).sum(),
                "two string caught give four");

        // A table at (3, 64, 0) with a bow in slot 0; the test reads the cost of the third offer.
        EnchantmentMenu table = new EnchantmentMenu(1, player.getInventory(), ContainerLevelAccess.create(level, new BlockPos(3, 64, 0)), 0);
        table.getSlot(0).set(new ItemStack(Items.BOW));
        assertTrue(table.costs[2] >= 13);

        level.addFreshEntity(new ExperienceOrb(level, 0.5, 64, 0.5, 10));
        tick(1);
        // A 10-point orb gives 15 experience, 1.5 times its value.
        assertEquals(15, player.totalExperience);

        BlockPos chestPos = new BlockPos(2, 64, 0);
        level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        Container chest = (Container) level.getBlockEntity(chestPos);
        chest.setItem(0, new ItemStack(Items.BONE, 3));
        chest.setItem(1, new ItemStack(Items.STRING, 2));
        // Opening the chest doubles each stack: 3 bones become 6 and 2 string become 4, while the
        // full stack of 64 arrows stays.
        chest.setItem(2, new ItemStack(Items.ARROW, 64));
        BlockHitResult onChest = new BlockHitResult(Vec3.atCenterOf(chestPos), Direction.WEST, chestPos, false);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, onChest);
        assertEquals(6, chest.getItem(0).getCount());
        assertEquals(4, chest.getItem(1).getCount());
        assertEquals(64, chest.getItem(2).getCount(), "a full stack grows no further");

        // 120 ticks (6 s) later the level-1 sifter has ended, so the next orb adds exactly 10: 15
        // + 10 = 25.
        tick(120);
        level.addFreshEntity(new ExperienceOrb(level, 0.5, 64, 0.5, 10));
        tick(1);
        assertEquals(25, player.totalExperience, "after the sifter ends an orb is worth its value");
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, onChest);
        assertEquals(6, chest.getItem(0).getCount(), "after the sifter ends a chest stays as it is");
    }

    @Test
    void wardsCancelExplosionsAndTurnOrStopProjectiles() {
        // The zombie stands 3 blocks along x, and the blast at (3.5, 64, 2.5) is two blocks from
        // it.
        Zombie bystander = spawn(EntityType.ZOMBIE, 3.5, 0.5);
        castFully("null_rend", 1);
        level.explode(null, 3.5, 64, 2.5, 3.0F, Level.ExplosionInteraction.TNT);
        assertEquals(bystander.getMaxHealth(), bystander.getHealth(), "no blast inside the aura");

        Arrow arrow = new Arrow(level, bystander, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        // Fired toward −x at speed 1.5 with no spread, owned by the zombie.
        arrow.shoot(-1, 0, 0, 1.5F, 0);
        level.addFreshEntity(arrow);
        tick(5);
        // The arrow is removed within five ticks, the player is unhurt, and an arrow item lies
        // nearby.
        assertTrue(arrow.isRemoved());
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(4), i -> i.getItem().is(Items.ARROW)).isEmpty(),
                "the arrow falls as an item");
    }

    @Test
    void dreadMirrorTurnsAnExplosionIntoAnImplosionAndAnArrowBack() {
        Zombie archer = spawn(EntityType.ZOMBIE, 6.5, 0.5);
        // Yaw 90 faces −x, the direction a mirrored arrow is expected to travel.
        player.setYRot(90.0F);
        castFully("dread_mirror", 1);
        level.explode(null, 6.5, 64, 3.5, 3.0F, Level.ExplosionInteraction.TNT);
        // A zombie has 20 health, so 10 left means exactly 10 damage landed.
        assertEquals(10.0F, archer.getHealth(), 1.0E-4, "the implosion's 10 magic damage, not the blast");

        Arrow arrow = new Arrow(level, archer, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        // Placed at x 2.5 and moving toward −x, so it reaches the player within the three ticks.
        arrow.setPos(2.5, 65, 0.5);
        arrow.shoot(-1, 0, 0, 1.5F, 0);
        level.addFreshEntity(arrow);
        tick(3);
        assertSame(player, arrow.getOwner());
        // The arrow now belongs to the player and keeps moving toward −x, along the player's look.
        assertTrue(arrow.getDeltaMovement().x < 0, "sent on along the player's look");
        assertEquals(player.getMaxHealth(), player.getHealth());
    }

    @Test
    void starlessWellSwallowsAnExplosionInside() {
        castFully("starless_well", 1);
        // The zombie is 20 blocks out with a blast one block from it, while the first blast at
        // (4.5, 64, 0.5) is near the player.
        Zombie zombie = spawn(EntityType.ZOMBIE, 20.5, 0.5);
        level.explode(null, 4.5, 64, 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        level.explode(null, 20.5, 64, 1.5, 4.0F, Level.ExplosionInteraction.TNT);
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "outside the well a blast still hurts");
    }

    @Test
    void serverStopUnfreezesStasisAndANewServerStartsClean() {
        Zombie zombie = spawn(EntityType.ZOMBIE, 4.5, 0.5);
        castFully("temporal_stasis", 1);
        castFully("spectral_ladder", 1);
        // Stopping the server by hand mid-stasis must clear the freeze, shown by the zombie's AI
        // flag.
        server.stopServer();
        assertFalse(zombie.isNoAi());

        // Starts a second game; stopGame after the test stops this one.
        startGame();
        tick(100);
        // After 100 ticks, the new player has no flight left over from the ladder cast in the
        // stopped game.
        assertFalse(player.getAbilities().mayfly, "no flight carried over");
    }
}
