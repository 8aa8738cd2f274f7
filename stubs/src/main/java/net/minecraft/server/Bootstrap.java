// Stand-in for Minecraft's Bootstrap: fills the built-in registries before anything looks them up.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        // Touching each holder class runs its registrations.
        java.util.Objects.requireNonNull(Blocks.AIR);
        java.util.Objects.requireNonNull(Items.AIR);
        java.util.Objects.requireNonNull(EntityType.PLAYER);
        java.util.Objects.requireNonNull(Enchantments.FORTUNE);
    }
}
