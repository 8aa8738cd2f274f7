// Stand-in for NeoForge's EnchantmentLevelSetEvent: an enchanting table's level for one row, which listeners may change.
package net.neoforged.neoforge.event.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class EnchantmentLevelSetEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final int originalLevel;
    private int enchantLevel;

    /**
     * Row, power and item are dropped, so there is no getEnchantRow, getPower or getItem as
     * NeoForge's event has.
     */
    public EnchantmentLevelSetEvent(Level level, BlockPos pos, int enchantRow, int power, ItemStack itemStack, int enchantLevel) {
        this.level = level;
        this.pos = pos;
        this.originalLevel = enchantLevel;
        this.enchantLevel = enchantLevel;
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public int getOriginalLevel() { return originalLevel; }
    public int getEnchantLevel() { return enchantLevel; }
    public void setEnchantLevel(int level) { this.enchantLevel = level; }
}
