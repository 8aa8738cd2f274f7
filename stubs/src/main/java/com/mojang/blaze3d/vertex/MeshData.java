// Stand-in for Mojang's MeshData: the vertices a buffer built, as transformed positions and uvs.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat.Mode mode, List<float[]> vertices) {
}
