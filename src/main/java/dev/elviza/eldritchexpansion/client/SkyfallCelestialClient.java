/*
 * Draws a tinted overlay on top of the vanilla sun or moon while the server reports a skyfall
 * charge or burst for the current dimension. handlePayload keeps at most one state per dimension
 * id in a static map, replacing or removing it as payloads arrive. onRenderSkyStage reads that map
 * once per frame after the sky stage and passes a live state to renderCelestialOverlay. That
 * method works out sizes, alphas and tint, then draws up to three textured quads (halo, body,
 * flash) through renderCelestialBody and addQuad. The map and lastLevel are shared between frames:
 * a level change clears the map, and states older than 1200 ms are dropped.
 */
package dev.elviza.eldritchexpansion.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.elviza.eldritchexpansion.network.SkyfallCelestialStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class SkyfallCelestialClient {
    private static final ResourceLocation SUN_LOCATION = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/sun.png");
    private static final ResourceLocation MOON_LOCATION = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/moon_phases.png");
    /**
     * A state that has not been refreshed within this many milliseconds of arriving is removed at
     * render time, so the overlay stops once updates stop coming.
     */
    private static final long STATE_STALE_AFTER_MS = 1200L;
    /**
     * Base sizes are passed on as addQuad's halfSize, so a size of 30 gives a quad 60 units wide.
     */
    private static final float SUN_BASE_SIZE = 30.0F;
    private static final float MOON_BASE_SIZE = 20.0F;
    /**
     * The sun quad sits at +100 Y and the moon quad at -100 Y in the rotated sky space, on
     * opposite sides of the viewer.
     */
    private static final float SUN_Y = 100.0F;
    private static final float MOON_Y = -100.0F;

    /**
     * Keyed by dimension id, and each new payload for a dimension replaces the previous state.
     */
    private static final Map<ResourceLocation, CelestialState> CELESTIAL_STATES = new HashMap<>();
    /**
     * The level seen on the previous frame, used to detect a world or dimension change.
     */
    private static ClientLevel lastLevel;

    private SkyfallCelestialClient() {
    }

    /**
     * A payload with no active charge and no burst ticks removes the dimension's entry. Otherwise
     * the state is stored with completion clamped to 0..1, burst ticks floored at 0 and the
     * arrival time for the staleness check. For example, a completion of 1.4 is stored as 1.0.
     */
    public static void handlePayload(SkyfallCelestialStatePayload payload) {
        if (!payload.activeCharge() && payload.burstTicks() <= 0) {
            CELESTIAL_STATES.remove(payload.dimensionId());
            return;
        }

        CELESTIAL_STATES.put(payload.dimensionId(), new CelestialState(
                payload.activeCharge(),
                payload.solar(),
                Mth.clamp(payload.completion(), 0.0F, 1.0F),
                Math.max(0, payload.burstTicks()),
                Util.getMillis()
        ));
    }

    public static void onRenderSkyStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            CELESTIAL_STATES.clear();
            lastLevel = null;
            return;
        }

        // On the first frame in a new level the map is cleared and nothing is drawn, so states
        // from the old level never show. The following frame proceeds normally.
        if (level != lastLevel) {
            CELESTIAL_STATES.clear();
            lastLevel = level;
            return;
        }

        // The overlay is drawn only in dimensions that have sky light and a normal sky type.
        if (!level.dimensionType().hasSkyLight() || level.effects().skyType() != DimensionSpecialEffects.SkyType.NORMAL) {
            return;
        }

        CelestialState state = CELESTIAL_STATES.get(level.dimension().location());
        if (state == null) {
            return;
        }

        // A state received at 1000 ms is still drawn at 2200 ms and removed at 2201 ms.
        if (Util.getMillis() - state.receivedAtMillis > STATE_STALE_AFTER_MS) {
            CELESTIAL_STATES.remove(level.dimension().location());
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // rainFade is 1 in clear weather and 0 in full rain. It scales every alpha below, and the
        // overlay is skipped entirely when it is 0.01 or less.
        float rainFade = 1.0F - level.getRainLevel(partialTick);
        if (rainFade <= 0.01F) {
            return;
        }

        renderCelestialOverlay(event.getModelViewMatrix(), level, partialTick, rainFade, state);
    }

    private static void renderCelestialOverlay(Matrix4f frustumMatrix, ClientLevel level, float partialTick, float rainFade, CelestialState state) {
        // burstProgress rises from 0 to 1 as burstTicks counts down from 12, and is 0 while a
        // charge has no burst yet (0 ticks). With 3 ticks left, burstRemaining is 0.25 and
        // burstProgress is 0.75. An idle sun then has a body size of 30 * (1.08 + 0.75 * 1.8),
        // which is about 72.9.
        float charge = state.activeCharge ? Mth.clamp(state.completion, 0.0F, 1.0F) : 0.0F;
        float burstRemaining = Mth.clamp(state.burstTicks / (float) SkyfallCelestialStatePayload.BURST_DURATION_TICKS, 0.0F, 1.0F);
        float burstProgress = state.burstTicks > 0 ? 1.0F - burstRemaining : 0.0F;
        float baseSize = state.solar ? SUN_BASE_SIZE : MOON_BASE_SIZE;
        float bodySize = baseSize * (1.08F + charge * 1.45F + burstProgress * 1.8F);
        float haloSize = bodySize * (1.18F + charge * 0.24F + burstProgress * 0.75F);
        float flashSize = baseSize * (2.2F + burstProgress * 1.65F);

        // With charge 0.5, no burst and clear weather, body alpha is 0.18 + 0.275 = 0.455. Body
        // alpha is capped at 0.95 and halo alpha at 0.50. The flash only appears during a burst,
        // starting at 0.45 when all 12 burst ticks remain.
        float bodyAlpha = rainFade * Mth.clamp(0.18F + charge * 0.55F + burstRemaining * 0.60F, 0.0F, 0.95F);
        float haloAlpha = rainFade * Mth.clamp(0.08F + charge * 0.22F + burstRemaining * 0.28F, 0.0F, 0.50F);
        float flashAlpha = rainFade * burstRemaining * 0.45F;

        // Red is always passed as 1, so lowering green and blue with charge and burst shifts the
        // tint toward red. For a fully charged sun at the start of a burst, green is 0.82 - 0.62 -
        // 0.42 = -0.22, which the clamp then raises to 0.08.
        float green = state.solar
                ? 0.82F - charge * 0.62F - burstRemaining * 0.42F
                : 0.72F - charge * 0.44F - burstRemaining * 0.36F;
        float blue = state.solar
                ? 0.76F - charge * 0.68F - burstRemaining * 0.54F
                : 0.84F - charge * 0.50F - burstRemaining * 0.42F;
        green = Mth.clamp(green, 0.08F, 1.0F);
        blue = Mth.clamp(blue, 0.08F, 1.0F);

        // A fresh PoseStack takes the camera's view from the event, then the same yaw and
        // time-of-day pitch as the vanilla sky. The overlay therefore lines up with the sun at
        // +100 Y and the moon at -100 Y.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(frustumMatrix);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(level.getTimeOfDay(partialTick) * 360.0F));
        Matrix4f pose = poseStack.last().pose();

        // Blending is on so the alpha in the shader colour fades the quads. The position-texture
        // shader matches the POSITION_TEX vertices built in renderCelestialBody.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The halo is drawn first, then the body over it, then the flash on top. The halo's green
        // and blue are raised by 0.12, making it paler than the body.
        renderCelestialBody(pose, level, state.solar, haloSize, 1.0F, Mth.clamp(green + 0.12F, 0.0F, 1.0F),
                Mth.clamp(blue + 0.12F, 0.0F, 1.0F), haloAlpha);
        renderCelestialBody(pose, level, state.solar, bodySize, 1.0F, green, blue, bodyAlpha);
        if (flashAlpha > 0.01F) {
            renderCelestialBody(pose, level, state.solar, flashSize, 1.0F, 0.92F, 0.9F, flashAlpha);
        }
        // The shader colour is reset so that rendering after this overlay is not tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();

        poseStack.popPose();
    }

    /**
     * Skips any layer with alpha of 0.01 or less. Otherwise it sets the tint and texture, builds a
     * single quad and draws it at once.
     */
    private static void renderCelestialBody(Matrix4f pose, ClientLevel level, boolean solar, float size, float red, float green, float blue, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }

        RenderSystem.setShaderColor(red, green, blue, alpha);
        RenderSystem.setShaderTexture(0, solar ? SUN_LOCATION : MOON_LOCATION);
        BufferBuilder bufferBuilder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        if (solar) {
            addQuad(bufferBuilder, pose, size, SUN_Y, 0.0F, 0.0F, 1.0F, 1.0F);
        } else {
            // The moon texture is read as a grid of 4 columns and 2 rows. Phase 5, for example,
            // gives column 1 and row 1, which is U 0.25 to 0.5 and V 0.5 to 1.0.
            int moonPhase = level.getMoonPhase();
            int phaseX = moonPhase % 4;
            int phaseY = moonPhase / 4 % 2;
            float minU = phaseX / 4.0F;
            float minV = phaseY / 2.0F;
            float maxU = (phaseX + 1) / 4.0F;
            float maxV = (phaseY + 1) / 2.0F;
            addQuad(bufferBuilder, pose, size, MOON_Y, minU, minV, maxU, maxV);
        }

        BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());
    }

    /**
     * Emits a flat square in the X-Z plane at height y, centred on the Y axis and 2 * halfSize
     * wide, with each corner mapped to the matching UV corner.
     */
    private static void addQuad(BufferBuilder bufferBuilder, Matrix4f pose, float halfSize, float y, float minU, float minV, float maxU, float maxV) {
        bufferBuilder.addVertex(pose, -halfSize, y, -halfSize).setUv(minU, minV);
        bufferBuilder.addVertex(pose, halfSize, y, -halfSize).setUv(maxU, minV);
        bufferBuilder.addVertex(pose, halfSize, y, halfSize).setUv(maxU, maxV);
        bufferBuilder.addVertex(pose, -halfSize, y, halfSize).setUv(minU, maxV);
    }

    /**
     * Holds the payload's values after clamping, plus the local time they arrived.
     */
    private record CelestialState(boolean activeCharge, boolean solar, float completion, int burstTicks, long receivedAtMillis) {
    }
}
