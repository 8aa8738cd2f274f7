// Stand-in for Minecraft's Attributes, with the game's defaults and bounds.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = of("generic.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_SPEED = of("generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = of("player.block_break_speed", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of("player.block_interaction_range", 4.5, 0.0, 64.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of("player.entity_interaction_range", 3.0, 0.0, 64.0);
    public static final Holder<Attribute> JUMP_STRENGTH = of("generic.jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> MAX_HEALTH = of("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> SCALE = of("generic.scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> STEP_HEIGHT = of("generic.step_height", 0.6, 0.0, 10.0);

    private Attributes() {
    }

    /**
     * These are direct holders, unlike the game's registry entries, so they carry no registry key.
     */
    private static Holder<Attribute> of(String name, double defaultValue, double min, double max) {
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue, min, max));
    }
}
