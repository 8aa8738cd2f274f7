/*
 * Tests what the player's client shows in a live game from ModFixture. Each test drives the server
 * through casts, item use, interactions and ticks, then inspects what the client holds: the open
 * screen, recorded draw calls, outline boxes, or the local player's sprint state.
 * LevelRenderer.LINE_BOXES and BufferUploader.DRAWS are static recording lists, so each test
 * clears them just before the frame it measures. Util.timeSource is the one global the class
 * replaces, and resetClock restores it after every test.
 */
package dev.elviza.eldritchexpansion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.elviza.eldritchexpansion.ModFixture;
import dev.elviza.eldritchexpansion.control.EldritchCompulsionManager;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * What the player's client shows, driven by the server as the game drives it.
 */
class ClientTest extends ModFixture {
    /**
     * The single client instance; screens and the local player are read from it after actions
     * taken on the server.
     */
    private final Minecraft minecraft = Minecraft.getInstance();

    @AfterEach
    void resetClock() {
        // Needed because the skyfall test freezes the clock; without this reset, later tests would
        // run with time standing still.
        Util.timeSource = System::nanoTime;
    }

    private void renderFrame() {
        // A partial tick of 0 renders the state exactly as of the last tick, so measured positions
        // do not depend on frame timing.
        minecraft.levelRenderer.renderLevel(new DeltaTracker(0.0F));
    }

    @Test
    void castingTheVoidCacheOpensItsScreenOnTheClientWithTheCacheContents() {
        // Seven bones on the floor; the last assertion expects a slot drawn with 7 bones, so the
        // cast must have gathered them.
        level.addFreshEntity(new ItemEntity(level, 3.5, 64, 0.5, new ItemStack(Items.BONE, 7)));
        castFully("void_cache", 1);

        VoidCacheScreen screen = assertInstanceOf(VoidCacheScreen.class, minecraft.screen);
        // 54 cache slots, six rows of nine, plus the player's 36 inventory and hotbar slots.
        assertEquals(54 + 36, screen.getMenu().slots.size());
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0.0F);
        // The title sits 8 right and 6 down from the background's corner at (125, 9).
        assertTrue(graphics.drawn.contains("text Void Cache 133 15"), graphics.drawn.toString());
        // Both parts sit at x 125, which matches (427 − 176) / 2 = 125.5 rounded down. The
        // inventory part starts at 9 + 125 = 134, directly under the cache rows, and the whole
        // 221-high panel starts at (240 − 221) / 2 = 9.
        assertTrue(graphics.drawn.containsAll(java.util.List.of("blit minecraft:textures/gui/container/generic_54.png 125 9 176 125",
                "blit minecraft:textures/gui/container/generic_54.png 125 134 176 96")), "the chest background: the cache rows, then the inventory part");
        assertTrue(graphics.drawn.stream().anyMatch(line -> line.startsWith("item 7 minecraft:bone")));
    }

    @Test
    void researchScreenTeachesTheClickedSpellAndShowsItLearned() {
        // Two pages, so spending one on learning shows in the count.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.ELDRITCH_PAGE.get(), 2));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        EldritchResearchScreen screen = assertInstanceOf(EldritchResearchScreen.class, minecraft.screen);
        assertEquals(23, screen.children().size(), "the mod's spells; the Iron's ones it accepts are not registered here");
        assertTrue(screen.children().stream().allMatch(b -> b.getY() > 21 && b.getY() + 20 <= 240 && b.getX() >= 0 && b.getX() + 120 <= 427),
                "every 120 by 20 button below the title's line (y 12 to 21) and inside the 427 by 240 window");

        AbstractWidget skyfall = screen.children().stream().filter(b -> b.getMessage().getString().equals("Skyfall")).findFirst().orElseThrow();
        screen.mouseClicked(skyfall.getX() + 1, skyfall.getY() + 1, 0);
        // The learned flag and the page count are read from the server player, and only after one
        // tick.
        tick(1);

        assertTrue(MagicData.getPlayerMagicData(player).getSyncedData().isSpellLearned(SpellRegistry.getSpell("eldritch_expansion:skyfall")));
        assertEquals(1, player.getMainHandItem().getCount());
        // The same button object is relabelled and disabled once the spell is known.
        assertEquals("Skyfall (learned)", skyfall.getMessage().getString());
        assertFalse(skyfall.active);

        // Once the page is gone from the watched hand, a single tick is enough for the screen to
        // close.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        tick(1);
        assertNull(minecraft.screen, "the screen closes when the page is gone");
    }

    @Test
    void aSittingThrallEasesIntoTheSeatAndBackOut() {
        Zombie thrall = spawn(EntityType.ZOMBIE, 2.5, 0.5);
        EldritchCompulsionManager.bindThrall(player, thrall, 5, 0, true);
        LivingEntityRenderer<Zombie, HumanoidModel<Zombie>> renderer = new LivingEntityRenderer<>(new HumanoidModel<>());
        // This render comes before the interaction and records the standing offset as drops[0].
        renderer.render(thrall, 0.0F, 0.0F, new PoseStack(), type -> null, 0);
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        for (int frame = 0; frame < 10; frame++) {
            tick(1);
            renderer.render(thrall, 0.0F, 0.0F, new PoseStack(), type -> null, 0);
        }
        // Each render adds one row whose first value is the vertical offset; 11 renders give
        // drops[0] to drops[10].
        float[] drops = new float[renderer.drawn.size()];
        for (int i = 0; i < drops.length; i++) {
            drops[i] = renderer.drawn.get(i)[0];
        }
        assertEquals(0.0F, drops[0]);
        assertTrue(drops[1] < 0 && drops[1] > -0.5625F, "part way down after one tick");
        // After ten ticks the thrall has sunk the full 0.5625, nine sixteenths of a block.
        assertEquals(-0.5625F, drops[10], 1.0E-6F);

        // A second interaction makes it stand, and ten more ticks bring the offset back to 0.
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        for (int frame = 0; frame < 10; frame++) {
            tick(1);
            renderer.render(thrall, 0.0F, 0.0F, new PoseStack(), type -> null, 0);
        }
        assertEquals(0.0F, renderer.drawn.getLast()[0], 1.0E-6F, "stood up again");
    }

    @Test
    void grownMutableVisageOutlinesTheWholeMiningArea() {
        // A 4 × 4 × 5 block of stone in front of a player turned to yaw −90, which faces +x.
        placeBlocks(Blocks.STONE.defaultBlockState(), 3, 64, -2, 6, 67, 2);
        player.setYRot(-90.0F);
        // One tick so the client has the new blocks and facing before the frame.
        tick(1);
        LevelRenderer.LINE_BOXES.clear();
        renderFrame();
        assertEquals(1.0, LevelRenderer.LINE_BOXES.getFirst().box().getXsize(), 1.0E-9, "the vanilla outline at scale 1");

        castFully("mutable_visage", 1);
        // An extra tick after the cast so the client has the grown state before rendering.
        tick(1);
        LevelRenderer.LINE_BOXES.clear();
        renderFrame();
        assertEquals(1, LevelRenderer.LINE_BOXES.size());
        // 3.004 is three blocks plus 0.002 on each side, in both width and height, drawn as a
        // single box.
        assertEquals(3.004, LevelRenderer.LINE_BOXES.getFirst().box().getXsize(), 1.0E-9);
        assertEquals(3.004, LevelRenderer.LINE_BOXES.getFirst().box().getYsize(), 1.0E-9);
    }

    @Test
    void aSkyfallChargeEnlargesAndReddensTheSunUntilItsStateGoesStale() {
        // A frozen clock that the test moves by hand.
        long[] now = {System.nanoTime()};
        Util.timeSource = () -> now[0];
        // Day time 6000 is noon, and a pitch of −90 looks straight up, so the sun is in the middle
        // of the view.
        level.setDayTime(6000);
        player.setXRot(-90.0F);
        renderFrame();
        MagicData.getPlayerMagicData(player).setMana(1000);
        // cast rather than castFully, so the frame is checked 30 ticks into the charge.
        assertTrue(cast("skyfall", 1));
        tick(30);
        BufferUploader.DRAWS.clear();
        renderFrame();
        // Every recorded draw uses the sun texture, so index 1 is one of the sun's own quads.
        assertTrue(BufferUploader.DRAWS.stream().allMatch(draw -> draw.texture().equals(ResourceLocation.withDefaultNamespace("textures/environment/sun.png"))));
        BufferUploader.Draw body = BufferUploader.DRAWS.get(1);
        // Green and blue held below these bounds leave red dominant.
        assertTrue(body.color()[1] < 0.8F && body.color()[2] < 0.76F, "tinted red");
        float[] corner = body.mesh().vertices().get(0);
        float[] opposite = body.mesh().vertices().get(2);
        // 30 ticks past noon the sun has turned under half a degree.
        assertEquals(-100.0F, (corner[2] + opposite[2]) / 2, 0.01F, "straight ahead of the player who looks up at the noon sun");
        // The quad's centre lies within 1 of the view axis in x and y.
        assertEquals(0.0F, Math.abs(corner[1] + opposite[1]) / 2 + Math.abs(corner[0] + opposite[0]) / 2, 1.0F);
        float halfSize = Math.abs(corner[0] - opposite[0]) / 2;
        // The upper bound is 30 × 2.53 = 75.9.
        assertTrue(halfSize > 30.0F && halfSize < 30.0F * (1.08F + 1.45F), "larger than the sun's 30, with no burst growth while charging");

        // No tick, so no fresh state arrives from the server.
        now[0] += 1_300_000_000L;
        BufferUploader.DRAWS.clear();
        renderFrame();
        renderFrame();
        // 1.3 seconds have passed against the 1200 ms limit, and nothing at all was drawn in
        // either frame.
        assertTrue(BufferUploader.DRAWS.isEmpty(), "a state not refreshed for 1200 ms is dropped");
    }

    @Test
    void sprintIsReleasedWhenFlyingAtAscensionSpeedWithTheKeyUp() {
        // The ladder is cast first, then flying is switched on directly for the server player.
        castFully("spectral_ladder", 1);
        player.getAbilities().flying = true;
        minecraft.player.setSprinting(true);
        minecraft.options.keySprint.setDown(true);
        // With the key held, the client tick keeps the sprint; after the key is released, one tick
        // clears it.
        minecraft.tick();
        assertTrue(minecraft.player.isSprinting());
        minecraft.options.keySprint.setDown(false);
        minecraft.tick();
        assertFalse(minecraft.player.isSprinting());
    }
}
