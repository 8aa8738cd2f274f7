// Stand-in for Minecraft's LevelRenderer: records the line boxes it is asked to draw.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class LevelRenderer {
    /** Every line box drawn so far, oldest first. */
    public static final List<LineBox> LINE_BOXES = new ArrayList<>();

    /**
     * One frame of the level: the sky stage is posted with the camera's view (the game's frustum
     * matrix: the inverse of the camera's turn by the player's yaw and pitch), then the highlight
     * of the block the player looks at (within reach), which draws the vanilla outline unless a
     * listener cancels it.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        float toRadians = (float) Math.PI / 180.0F;
        Quaternionf turn = new Quaternionf().rotationYXZ((float) Math.PI - minecraft.player.getYRot() * toRadians, -minecraft.player.getXRot() * toRadians, 0.0F);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, new Matrix4f().rotation(turn.conjugate()), deltaTracker));
        Vec3 eye = minecraft.player.getEyePosition();
        double reach = minecraft.player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        BlockHitResult hit = minecraft.level.clip(new ClipContext(eye, eye.add(minecraft.player.getLookAngle().scale(reach)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, minecraft.player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        PoseStack poseStack = new PoseStack();
        // Every render type gives a null buffer here, unlike the game's buffer source.
        MultiBufferSource buffers = type -> null;
        if (!NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(new Camera(eye), hit, poseStack, buffers)).isCanceled()) {
            renderLineBox(poseStack, null, new AABB(hit.getBlockPos()).move(-eye.x, -eye.y, -eye.z), 0.0F, 0.0F, 0.0F, 0.4F);
        }
    }

    /**
     * The pose stack and consumer are ignored; the box is only recorded, not drawn.
     */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        LINE_BOXES.add(new LineBox(box, new float[]{red, green, blue, alpha}));
    }

    public record LineBox(AABB box, float[] color) {
    }
}
