// Stand-in for Minecraft's GameRenderer: the core shaders the mod picks.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }
}
