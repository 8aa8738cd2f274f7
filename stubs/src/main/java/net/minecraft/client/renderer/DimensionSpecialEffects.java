// Stand-in for Minecraft's DimensionSpecialEffects.
package net.minecraft.client.renderer;

public record DimensionSpecialEffects(SkyType skyType) {
    public static final DimensionSpecialEffects OVERWORLD = new DimensionSpecialEffects(SkyType.NORMAL);

    public enum SkyType {
        NONE, NORMAL, END
    }
}
