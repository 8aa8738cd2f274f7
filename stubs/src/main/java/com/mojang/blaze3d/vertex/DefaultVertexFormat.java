// Stand-in for Mojang's DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * This format is only a name here, while Minecraft's lists position and texture elements.
     */
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");

    private DefaultVertexFormat() {
    }
}
