// Stand-in for Minecraft's DimensionType.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
    public static final DimensionType OVERWORLD = new DimensionType(true);
}
