// Stand-in for Iron's Spells SoundRegistry: the sounds the mod plays.
package io.redspace.ironsspellbooks.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Sounds made here go into no registry, unlike Iron's Spells, which registers each one through
 * NeoForge.
 */
public final class SoundRegistry {
    public static final Supplier<SoundEvent> ELDRITCH_PREPARE = of("cast.eldritch.prepare");
    public static final Supplier<SoundEvent> ABYSSAL_SHROUD = of("cast.abyssal_shroud");
    public static final Supplier<SoundEvent> ABYSSAL_TELEPORT = of("cast.abyssal_teleport");
    public static final Supplier<SoundEvent> TOUCH_DIG_CAST = of("cast.touch_dig");
    public static final Supplier<SoundEvent> VOID_TENTACLES_START = of("cast.void_tentacles.start");
    public static final Supplier<SoundEvent> VOID_TENTACLES_AMBIENT = of("cast.void_tentacles.ambient");
    public static final Supplier<SoundEvent> VOID_TENTACLES_FINISH = of("cast.void_tentacles.finish");
    public static final Supplier<SoundEvent> VOID_TENTACLES_LEAVE = of("cast.void_tentacles.leave");
    public static final Supplier<SoundEvent> RAISE_DEAD_START = of("cast.raise_dead.start");
    public static final Supplier<SoundEvent> RAISE_DEAD_FINISH = of("cast.raise_dead.finish");
    public static final Supplier<SoundEvent> EARTHQUAKE_IMPACT = of("cast.earthquake.impact");
    public static final Supplier<SoundEvent> DEAD_KING_SLAM = of("entity.dead_king.slam");

    private SoundRegistry() {
    }

    private static Supplier<SoundEvent> of(String name) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name));
        return () -> sound;
    }
}
