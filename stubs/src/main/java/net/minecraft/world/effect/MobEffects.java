// Stand-in for Minecraft's MobEffects: the effects the mod gives; each only records that it is there.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = of("blindness");
    public static final Holder<MobEffect> DAMAGE_BOOST = of("damage_boost");
    public static final Holder<MobEffect> DARKNESS = of("darkness");
    public static final Holder<MobEffect> DIG_SLOWDOWN = of("dig_slowdown");
    public static final Holder<MobEffect> FIRE_RESISTANCE = of("fire_resistance");
    public static final Holder<MobEffect> GLOWING = of("glowing");
    public static final Holder<MobEffect> LEVITATION = of("levitation");
    public static final Holder<MobEffect> LUCK = of("luck");
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = of("movement_slowdown");
    public static final Holder<MobEffect> MOVEMENT_SPEED = of("movement_speed");
    public static final Holder<MobEffect> SLOW_FALLING = of("slow_falling");
    public static final Holder<MobEffect> WEAKNESS = of("weakness");

    private MobEffects() {
    }

    /**
     * Some names differ from Minecraft's ids: DAMAGE_BOOST is strength there, so its key is
     * effect.minecraft.strength, not damage_boost.
     */
    private static Holder<MobEffect> of(String name) {
        return Holder.direct(new MobEffect(name));
    }
}
