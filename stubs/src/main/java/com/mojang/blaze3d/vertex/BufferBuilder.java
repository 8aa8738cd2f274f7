// Stand-in for Mojang's BufferBuilder: collects vertices (x, y, z after the pose, then u, v).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final List<float[]> vertices = new ArrayList<>();

    public BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(new Vector3f(x, y, z));
        // Vertices are kept as Java float arrays here rather than written into a native byte
        // buffer as in Minecraft.
        vertices.add(new float[]{at.x, at.y, at.z, 0, 0});
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        float[] last = vertices.getLast();
        last[3] = u;
        last[4] = v;
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData(mode, List.copyOf(vertices));
    }
}
