// Stand-in for Minecraft's LivingEntityRenderer: the game's order (Pre event, then riding and setupAnim,
// then the draw, then Post); each draw records the pose stack's height.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> {
    /** What each draw showed: the body's drop (pose stack y). */
    public final List<float[]> drawn = new ArrayList<>();
    protected M model;

    public LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, poseStack, buffer, packedLight)).isCanceled()) {
            return;
        }
        poseStack.pushPose();
        model.riding = entity.isPassenger();
        // Limb swing, head yaw and pitch are always 0 here, unlike the game.
        model.setupAnim(entity, 0, 0, entity.tickCount + partialTick, 0, 0);
        drawn.add(new float[]{poseStack.last().pose().m31()});
        poseStack.popPose();
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, poseStack, buffer, packedLight));
    }
}
