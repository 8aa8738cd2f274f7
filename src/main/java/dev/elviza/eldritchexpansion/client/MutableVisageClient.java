/*
 * Replaces the block highlight with one outline around the whole area that mutable-visage mining
 * covers, whenever the local player's scale yields a positive mining radius. The area comes from
 * the spell runtime manager's bounds helper, given the targeted block and the face that was hit.
 */
package dev.elviza.eldritchexpansion.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elviza.eldritchexpansion.control.EldritchSpellRuntimeManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

public final class MutableVisageClient {
    private MutableVisageClient() {
    }

    public static void onRenderBlockHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        double scale = EldritchSpellRuntimeManager.getMutableVisageScale(player);
        int radius = EldritchSpellRuntimeManager.getMutableVisageMiningRadius(scale);
        // With no mining radius the vanilla single-block highlight is left in place.
        if (radius <= 0) {
            return;
        }

        BlockPos center = event.getTarget().getBlockPos();
        Direction hitFace = event.getTarget().getDirection();
        EldritchSpellRuntimeManager.MutableVisageMiningBounds bounds = EldritchSpellRuntimeManager.getMutableVisageMiningBounds(
                center,
                hitFace,
                radius
        );
        BlockPos min = bounds.min();
        BlockPos max = bounds.max();

        Vec3 cameraPosition = event.getCamera().getPosition();
        // max is an inclusive block position, so 1 is added to reach its far faces: min (0,64,0)
        // and max (2,66,2) give a box spanning 0 to 3 on each axis.
        AABB outline = new AABB(
                min.getX(),
                min.getY(),
                min.getZ(),
                max.getX() + 1.0D,
                max.getY() + 1.0D,
                max.getZ() + 1.0D
        )
                .inflate(0.002D)
                .move(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);

        VertexConsumer buffer = event.getMultiBufferSource().getBuffer(RenderType.lines());
        // Line colour as RGBA components.
        LevelRenderer.renderLineBox(event.getPoseStack(), buffer, outline, 0.35F, 0.82F, 1.0F, 0.95F);
        // Cancelling stops the default single-block outline from drawing as well.
        event.setCanceled(true);
    }
}
