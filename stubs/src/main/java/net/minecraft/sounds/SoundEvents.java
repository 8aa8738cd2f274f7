// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent GENERIC_EAT = of("entity.generic.eat");
    public static final SoundEvent ARROW_SHOOT = of("entity.arrow.shoot");
    public static final SoundEvent TRIDENT_THROW = of("item.trident.throw");
    public static final SoundEvent EVOKER_CAST_SPELL = of("entity.evoker.cast_spell");

    private SoundEvents() {
    }

    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
