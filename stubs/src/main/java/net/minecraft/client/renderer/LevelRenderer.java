// Stand-in for Minecraft's LevelRenderer: records the line boxes it is asked to draw.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Every line box drawn so far, oldest first. */
    public static final List<LineBox> LINE_BOXES = new ArrayList<>();

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        LINE_BOXES.add(new LineBox(box, new float[]{red, green, blue, alpha}));
    }

    public record LineBox(AABB box, float[] color) {
    }
}
