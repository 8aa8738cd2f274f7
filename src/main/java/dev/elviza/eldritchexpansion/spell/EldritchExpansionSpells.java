/*
 * Registers each spell class of the mod under the "eldritch_expansion" namespace in the Iron's
 * Spells spell registry through one NeoForge deferred register. Each public holder pairs a
 * registry path with a constructor reference, so the spell object is built only when the registry
 * fires, not when this class loads. The mod's startup must call register with its mod event bus,
 * because the holders stay unresolved until that bus runs the registry event. Spell classes
 * elsewhere refer to one another only through these holders.
 */
package dev.elviza.eldritchexpansion.spell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EldritchExpansionSpells {
    /**
     * The one deferred register that every holder below goes through, keyed to the spell registry
     * of Iron's Spells rather than to a vanilla registry. Its namespace string must match the
     * namespace that each spell builds its own resource id from, or a spell's reported id and its
     * registered id would differ.
     */
    private static final DeferredRegister<AbstractSpell> SPELLS =
            DeferredRegister.create(SpellRegistry.SPELL_REGISTRY_KEY, "eldritch_expansion");

    /**
     * Each holder's path is the registry id used in data and language keys, so renaming a path
     * changes the saved id of that spell.
     */
    public static final DeferredHolder<AbstractSpell, AbyssalMawSpell> ABYSSAL_MAW =
            SPELLS.register("abyssal_maw", AbyssalMawSpell::new);

    public static final DeferredHolder<AbstractSpell, CatacombStepSpell> CATACOMB_STEP =
            SPELLS.register("catacomb_step", CatacombStepSpell::new);

    public static final DeferredHolder<AbstractSpell, DreadMirrorSpell> DREAD_MIRROR =
            SPELLS.register("dread_mirror", DreadMirrorSpell::new);

    public static final DeferredHolder<AbstractSpell, FeralDistortionSpell> FERAL_DISTORTION =
            SPELLS.register("feral_distortion", FeralDistortionSpell::new);

    public static final DeferredHolder<AbstractSpell, GravehookSpell> GRAVEHOOK =
            SPELLS.register("gravehook", GravehookSpell::new);

    public static final DeferredHolder<AbstractSpell, HostileCallSpell> HOSTILE_CALL =
            SPELLS.register("hostile_call", HostileCallSpell::new);

    public static final DeferredHolder<AbstractSpell, NullRendSpell> NULL_REND =
            SPELLS.register("null_rend", NullRendSpell::new);

    public static final DeferredHolder<AbstractSpell, MutableVisageSpell> MUTABLE_VISAGE =
            SPELLS.register("mutable_visage", MutableVisageSpell::new);

    public static final DeferredHolder<AbstractSpell, ProfaneBondSpell> PROFANE_BOND =
            SPELLS.register("profane_bond", ProfaneBondSpell::new);

    public static final DeferredHolder<AbstractSpell, RelicSifterSpell> RELIC_SIFTER =
            SPELLS.register("relic_sifter", RelicSifterSpell::new);

    public static final DeferredHolder<AbstractSpell, SkyfallSpell> SKYFALL =
            SPELLS.register("skyfall", SkyfallSpell::new);

    public static final DeferredHolder<AbstractSpell, SpectralLadderSpell> SPECTRAL_LADDER =
            SPELLS.register("spectral_ladder", SpectralLadderSpell::new);

    public static final DeferredHolder<AbstractSpell, StarlessWellSpell> STARLESS_WELL =
            SPELLS.register("starless_well", StarlessWellSpell::new);

    public static final DeferredHolder<AbstractSpell, TheUnbindingSpell> THE_UNBINDING =
            SPELLS.register("the_unbinding", TheUnbindingSpell::new);

    public static final DeferredHolder<AbstractSpell, AnchorStepSpell> ANCHOR_STEP =
            SPELLS.register("anchor_step", AnchorStepSpell::new);

    public static final DeferredHolder<AbstractSpell, ChasmDrawSpell> CHASM_DRAW =
            SPELLS.register("chasm_draw", ChasmDrawSpell::new);

    public static final DeferredHolder<AbstractSpell, PhantomStrideSpell> PHANTOM_STRIDE =
            SPELLS.register("phantom_stride", PhantomStrideSpell::new);

    public static final DeferredHolder<AbstractSpell, VoidLeechSpell> VOID_LEECH =
            SPELLS.register("void_leech", VoidLeechSpell::new);

    public static final DeferredHolder<AbstractSpell, PaleCovenantSpell> PALE_COVENANT =
            SPELLS.register("pale_covenant", PaleCovenantSpell::new);

    public static final DeferredHolder<AbstractSpell, VeinSiphonSpell> VEIN_SIPHON =
            SPELLS.register("vein_siphon", VeinSiphonSpell::new);

    public static final DeferredHolder<AbstractSpell, VoidCacheSpell> VOID_CACHE =
            SPELLS.register("void_cache", VoidCacheSpell::new);

    public static final DeferredHolder<AbstractSpell, TemporalStasisSpell> TEMPORAL_STASIS =
            SPELLS.register("temporal_stasis", TemporalStasisSpell::new);

    public static final DeferredHolder<AbstractSpell, AstralLensSpell> ASTRAL_LENS =
            SPELLS.register("astral_lens", AstralLensSpell::new);

    /**
     * A private constructor keeps this class a static holder that is never instantiated.
     */
    private EldritchExpansionSpells() {
    }

    /**
     * Hooks the deferred register onto the mod bus, and must run during mod construction before
     * registration happens. Calling get on any holder before registration has fired fails.
     */
    public static void register(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
