// Stand-in for NeoForge's FMLEnvironment: which side this game runs; the loader sets it.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Fixed at CLIENT unless set; NeoForge takes it from launch.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
