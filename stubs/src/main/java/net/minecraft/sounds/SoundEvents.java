// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("amethyst.block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = of("amethyst.block.resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = of("amethyst.cluster.break");
    public static final SoundEvent ANVIL_PLACE = of("anvil.place");
    public static final SoundEvent ARROW_SHOOT = of("entity.arrow.shoot");
    public static final SoundEvent BEACON_ACTIVATE = of("beacon.activate");
    public static final SoundEvent BEACON_AMBIENT = of("beacon.ambient");
    public static final SoundEvent BEACON_DEACTIVATE = of("beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = of("beacon.power.select");
    public static final SoundEvent BLAZE_SHOOT = of("blaze.shoot");
    public static final SoundEvent CHAIN_HIT = of("chain.hit");
    public static final SoundEvent CHORUS_FRUIT_TELEPORT = of("chorus.fruit.teleport");
    public static final SoundEvent CONDUIT_AMBIENT_SHORT = of("conduit.ambient.short");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = of("enchantment.table.use");
    public static final SoundEvent ENDERMAN_TELEPORT = of("enderman.teleport");
    public static final SoundEvent END_PORTAL_SPAWN = of("end.portal.spawn");
    public static final SoundEvent EVOKER_CAST_SPELL = of("entity.evoker.cast_spell");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("experience.orb.pickup");
    public static final SoundEvent FIRECHARGE_USE = of("firecharge.use");
    public static final SoundEvent GENERIC_EAT = of("entity.generic.eat");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(of("generic.explode"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(of("note.block.hat"));
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = of("respawn.anchor.charge");
    public static final SoundEvent SHIELD_BLOCK = of("shield.block");
    public static final SoundEvent STONE_BREAK = of("stone.break");
    public static final SoundEvent TOTEM_USE = of("totem.use");
    public static final SoundEvent TRIDENT_THROW = of("item.trident.throw");
    public static final Holder<SoundEvent> TRIDENT_THUNDER = Holder.direct(of("trident.thunder"));
    public static final SoundEvent WARDEN_HEARTBEAT = of("warden.heartbeat");
    public static final SoundEvent WARDEN_SONIC_CHARGE = of("warden.sonic.charge");

    private SoundEvents() {
    }

    /**
     * Most ids differ from Minecraft's: it names BEACON_ACTIVATE block.beacon.activate and
     * STONE_BREAK block.stone.break, where this gives minecraft:beacon.activate and
     * minecraft:stone.break.
     */
    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
