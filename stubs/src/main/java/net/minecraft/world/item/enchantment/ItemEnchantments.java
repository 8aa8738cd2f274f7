// Stand-in for Minecraft's ItemEnchantments: enchantment levels on a stack.
package net.minecraft.world.item.enchantment;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public record ItemEnchantments(Map<Enchantment, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment.value(), 0);
    }

    public static class Mutable {
        private final Map<Enchantment, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new HashMap<>(from.levels());
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            // The game drops the entry for levels of 0 or less and caps at 255.
            levels.put(enchantment.value(), level);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(Map.copyOf(levels));
        }
    }
}
