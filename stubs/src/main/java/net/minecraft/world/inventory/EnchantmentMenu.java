// Stand-in for Minecraft's EnchantmentMenu: putting an item in sets the three rows' level costs, each
// through EnchantmentLevelSetEvent, by the game's formula with the given bookshelves.
package net.minecraft.world.inventory;

import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.EnchantmentLevelSetEvent;

public class EnchantmentMenu extends AbstractContainerMenu {
    public final int[] costs = new int[3];
    private final ContainerLevelAccess access;
    private final RandomSource random = RandomSource.create();
    private final int bookshelves;
    private final Container enchantSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            slotsChanged(this);
        }
    };

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access, int bookshelves) {
        super(null, containerId);
        this.access = access;
        this.bookshelves = Math.min(bookshelves, 15);
        addSlot(new Slot(enchantSlots, 0, 15, 47));
        addSlot(new Slot(enchantSlots, 1, 35, 47));
    }

    public void slotsChanged(Container container) {
        ItemStack stack = container.getItem(0);
        for (int row = 0; row < 3; row++) {
            // The game gives 0 to every row for items that cannot be enchanted; here any non-empty
            // item gets costs.
            if (stack.isEmpty()) {
                costs[row] = 0;
                continue;
            }
            int roll = random.nextInt(8) + 1 + (bookshelves >> 1) + random.nextInt(bookshelves + 1);
            int cost = row == 0 ? Math.max(roll / 3, 1) : row == 1 ? roll * 2 / 3 + 1 : Math.max(roll, bookshelves * 2);
            // Unlike the game, a cost below row + 1 is kept, not zeroed.
            costs[row] = NeoForge.EVENT_BUS.post(new EnchantmentLevelSetEvent(access.level(), access.pos(), row, bookshelves, stack, cost)).getEnchantLevel();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
