// Stand-in for Mojang's BufferUploader: records each draw with the texture and colour set for it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

public final class BufferUploader {
    /** Every draw so far, oldest first. */
    public static final List<Draw> DRAWS = new ArrayList<>();

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        DRAWS.add(new Draw(RenderSystem.getShaderTexture(0), RenderSystem.getShaderColor(), mesh));
    }

    public record Draw(ResourceLocation texture, float[] color, MeshData mesh) {
    }
}
