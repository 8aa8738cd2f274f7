// Stand-in for Minecraft's DeltaTracker: how far into the next tick a frame is.
package net.minecraft.client;

public record DeltaTracker(float partialTick) {
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
        return partialTick;
    }
}
