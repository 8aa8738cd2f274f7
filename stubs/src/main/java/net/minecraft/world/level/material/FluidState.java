// Stand-in for Minecraft's FluidState: the stand-in's levels hold no fluids.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
