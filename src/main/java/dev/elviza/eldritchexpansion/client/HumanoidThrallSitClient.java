/*
 * Eases permanent humanoid thralls into and out of a sitting pose on the client by offsetting a
 * HumanoidModel just before each render. Per entity id, an AnimationTracker holds a 0 to 1
 * progress that onRenderLivingPre advances by elapsed game ticks, then applies as eased part
 * offsets and a pose-stack drop; onRenderLivingPost clears the riding flag it set.
 * cleanupTrackers, run each client tick, drops trackers unseen for over 40 ticks, or all of them
 * when no level is loaded. A tracker outlives eligibility so the entity can ease back to standing
 * before removal.
 */
package dev.elviza.eldritchexpansion.client;

import dev.elviza.eldritchexpansion.control.EldritchCompulsionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

public final class HumanoidThrallSitClient {
    /**
     * Keyed by entity id; an entry is removed when an ineligible entity's progress reaches 0, when
     * its model is not humanoid, or when cleanup expires it.
     */
    private static final Map<Integer, AnimationTracker> ANIMATION_TRACKERS = new HashMap<>();
    /**
     * Ticks for a full transition; at 20 ticks per second that is about a third of a second.
     */
    private static final float ANIMATION_DURATION_TICKS = 6.666F;
    /**
     * Pose-stack drop in blocks at full progress, nine sixteenths of a block.
     */
    private static final float BODY_DROP = -0.5625F;
    private static final float ARM_DROP = -0.625F;
    /**
     * Converts the degree tilts in applySitPose to the radians model parts use.
     */
    private static final float DEG_TO_RAD = ((float) Math.PI / 180.0F);
    /**
     * Leg rotations in radians, added to the model scaled by progress.
     */
    private static final float RIGHT_LEG_X_ROT = -1.5647295F;
    private static final float RIGHT_LEG_Y_ROT = 0.33741578F;
    private static final float RIGHT_LEG_Z_ROT = 0.011705924F;
    private static final float LEFT_LEG_X_ROT = -1.5752242F;
    private static final float LEFT_LEG_Y_ROT = -0.37766656F;
    private static final float LEFT_LEG_Z_ROT = -0.00986111F;

    private HumanoidThrallSitClient() {
    }

    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        AnimationTracker tracker = ANIMATION_TRACKERS.get(entity.getId());
        // Only mobs that are neither tamable animals nor players qualify, on top of the
        // permanent-thrall check.
        boolean eligibleHumanoid = EldritchCompulsionManager.isPermanentThrallRenderCandidate(entity)
                && entity instanceof Mob
                && !(entity instanceof TamableAnimal)
                && !(entity instanceof Player);
        boolean sitting = entity.getPose() == Pose.SITTING || EldritchCompulsionManager.isThrallMarkedSitting(entity);
        // An ineligible entity with no tracker is never animated.
        if (!eligibleHumanoid && tracker == null) {
            return;
        }

        LivingEntityRenderer<?, ?> renderer = event.getRenderer();
        // A non-humanoid model cannot be posed; the tracker is kept only while the entity is still
        // eligible.
        if (!(renderer.getModel() instanceof HumanoidModel<?> model)) {
            if (!eligibleHumanoid) {
                ANIMATION_TRACKERS.remove(entity.getId());
            }
            return;
        }

        float frameTime = getFrameTime(event.getPartialTick());
        // A new tracker starts at its target state, so an entity first rendered while already
        // sitting appears seated with no ease-in.
        tracker = ANIMATION_TRACKERS.computeIfAbsent(
                entity.getId(),
                ignored -> new AnimationTracker(sitting ? 1.0F : 0.0F, frameTime)
        );

        // Clamped to 0..2 ticks: after a 10-tick gap progress moves only 2/6.666, about 0.3, and a
        // clock that goes backward yields no change.
        float deltaTicks = Mth.clamp(frameTime - tracker.lastFrameTime, 0.0F, 2.0F);
        tracker.lastFrameTime = frameTime;
        tracker.lastSeenFrameTime = frameTime;
        float progressDelta = deltaTicks / ANIMATION_DURATION_TICKS;
        // Example: one tick while sitting moves progress from 0 to about 0.15; standing runs it
        // back down the same way.
        tracker.progress = Mth.clamp(tracker.progress + (sitting ? progressDelta : -progressDelta), 0.0F, 1.0F);
        // Ineligible entities still ease down to 0 and are only then dropped.
        if (!eligibleHumanoid && tracker.progress <= 0.0F) {
            ANIMATION_TRACKERS.remove(entity.getId());
            return;
        }
        // Smoothstep easing: 0.25 maps to 0.15625 and 0.5 stays 0.5.
        float easedProgress = ease(tracker.progress);

        applySitPose(event, model, easedProgress);
    }

    /**
     * The renderer's model is reused for other entities, so the riding flag set in the pre hook is
     * cleared after every render.
     */
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntityRenderer<?, ?> renderer = event.getRenderer();
        if (renderer.getModel() instanceof HumanoidModel<?> model) {
            model.riding = false;
        }
    }

    public static void cleanupTrackers() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            ANIMATION_TRACKERS.clear();
            return;
        }

        // Game time without a partial tick, on the same clock as getFrameTime.
        float frameTime = minecraft.level.getGameTime();
        Iterator<Map.Entry<Integer, AnimationTracker>> iterator = ANIMATION_TRACKERS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, AnimationTracker> entry = iterator.next();
            // Trackers not rendered for more than 40 ticks are discarded.
            if (frameTime - entry.getValue().lastSeenFrameTime > 40.0F) {
                iterator.remove();
            }
        }
    }

    /**
     * Game time plus partial tick gives a smooth per-frame clock; without a level only the partial
     * tick is returned.
     */
    private static float getFrameTime(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return partialTick;
        }
        return minecraft.level.getGameTime() + partialTick;
    }

    private static float ease(float progress) {
        return progress * progress * (3.0F - 2.0F * progress);
    }

    /**
     * Each offset is its full-pose value multiplied by the eased progress, so 0.5 applies half of
     * every tilt and drop; at 0 the model is left untouched.
     */
    private static void applySitPose(RenderLivingEvent.Pre<?, ?> event, HumanoidModel<?> model, float progress) {
        if (progress <= 0.0F) {
            return;
        }

        // HumanoidModel uses the riding flag for its seated leg pose.
        model.riding = true;
        event.getPoseStack().translate(0.0D, BODY_DROP * progress, 0.0D);
        model.body.xRot += 10.0F * DEG_TO_RAD * progress;
        model.body.y -= 1.5F * progress;
        model.head.y -= 1.0F * progress;
        model.rightArm.xRot -= 12.0F * DEG_TO_RAD * progress;
        model.rightArm.zRot += 6.0F * DEG_TO_RAD * progress;
        model.leftArm.xRot -= 12.0F * DEG_TO_RAD * progress;
        model.leftArm.zRot -= 6.0F * DEG_TO_RAD * progress;
        model.rightArm.y += ARM_DROP * progress;
        model.leftArm.y += ARM_DROP * progress;
        model.rightLeg.xRot += RIGHT_LEG_X_ROT * progress;
        model.rightLeg.yRot += RIGHT_LEG_Y_ROT * progress;
        model.rightLeg.zRot += RIGHT_LEG_Z_ROT * progress;
        model.leftLeg.xRot += LEFT_LEG_X_ROT * progress;
        model.leftLeg.yRot += LEFT_LEG_Y_ROT * progress;
        model.leftLeg.zRot += LEFT_LEG_Z_ROT * progress;
    }

    /**
     * progress is the raw, uneased value; lastFrameTime feeds the per-frame delta and
     * lastSeenFrameTime feeds expiry in cleanupTrackers.
     */
    private static final class AnimationTracker {
        private float progress;
        private float lastFrameTime;
        private float lastSeenFrameTime;

        private AnimationTracker(float progress, float frameTime) {
            this.progress = progress;
            this.lastFrameTime = frameTime;
            this.lastSeenFrameTime = frameTime;
        }
    }
}
