// Stand-in for Minecraft's MobEffects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> GLOWING = of("glowing");

    private MobEffects() {
    }

    private static Holder<MobEffect> of(String name) {
        return Holder.direct(new MobEffect(name));
    }
}
