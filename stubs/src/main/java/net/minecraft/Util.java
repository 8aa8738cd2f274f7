// Stand-in for Minecraft's Util: the clock, which a run may replace as the game allows.
package net.minecraft;

import java.util.function.LongSupplier;

public final class Util {
    public static LongSupplier timeSource = System::nanoTime;

    private Util() {
    }

    public static long getMillis() {
        return timeSource.getAsLong() / 1_000_000L;
    }
}
