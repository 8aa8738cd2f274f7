// Stand-in for Mojang's PoseStack: a stack of transforms (joml matrices).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public void pushPose() { poses.push(new Pose(new Matrix4f(last().pose()))); }
    public void popPose() { poses.pop(); }
    public Pose last() { return poses.peek(); }
    public void mulPose(Quaternionf rotation) { last().pose().rotate(rotation); }
    public void mulPose(Matrix4f pose) { last().pose().mul(pose); }
    public void translate(double x, double y, double z) { last().pose().translate((float) x, (float) y, (float) z); }

    /**
     * Holds only the position matrix, while Minecraft's Pose also carries a normal matrix.
     */
    public record Pose(Matrix4f pose) {
    }
}
