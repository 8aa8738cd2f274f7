// Stand-in for Minecraft's VoxelShape: one box here.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    /**
     * An empty shape gives null here, unlike Minecraft's, which throws.
     */
    public AABB bounds() {
        return box;
    }

    public boolean isEmpty() {
        return box == null;
    }
}
