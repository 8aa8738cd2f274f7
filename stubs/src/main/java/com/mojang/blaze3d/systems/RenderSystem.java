// Stand-in for Mojang's RenderSystem: keeps the render state that a draw records; nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];

    private RenderSystem() {
    }

    /**
     * These four do nothing here, while in Minecraft they set OpenGL blend state and the active
     * shader.
     */
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void setShader(Supplier<ShaderInstance> supplier) { }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() { return SHADER_COLOR.clone(); }
    public static void setShaderTexture(int unit, ResourceLocation texture) { SHADER_TEXTURES[unit] = texture; }
    public static ResourceLocation getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }
}
