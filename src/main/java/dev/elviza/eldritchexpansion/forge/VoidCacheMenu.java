package dev.elviza.eldritchexpansion.forge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The void cache: a chest-style grid of 54 slots over the player's inventory and hotbar. The
 * cache lives in the player's persistent data; it is read on every cast and written back when the
 * menu closes, so absorbed and stored items stay for the next cast.
 */
public class VoidCacheMenu extends AbstractContainerMenu {
	/**
	 * The key in persistent data. Renaming it leaves caches saved under the old key unread.
	 */
	private static final String CACHE_TAG = "EldritchVoidCache";
	private static final int ROWS = 6;
	private static final int CACHE_SLOTS = ROWS * 9;

	private final SimpleContainer cache;

	/**
	 * Client side: the slots start empty and the server fills them.
	 */
	public VoidCacheMenu(int containerId, Inventory inventory) {
		// Must be 54 like the server's container, or the slot numbers of the two sides differ.
		this(containerId, inventory, new SimpleContainer(CACHE_SLOTS));
	}

	public VoidCacheMenu(int containerId, Inventory inventory, SimpleContainer cache) {
		super(EldritchExpansionMenus.VOID_CACHE.get(), containerId);
		this.cache = cache;
		// The same layout as a large chest, so both sides agree on slot numbers: the cache first,
		// then the three inventory rows, then the hotbar.
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < 9; column++) {
				// Cache slots lie on an 18-pixel grid starting at (8, 18), matching the chest
				// texture.
				addSlot(new Slot(cache, column + row * 9, 8 + column * 18, 18 + row * 18));
			}
		}
		// 18 + 108 + 14 = 140. The hotbar sits 58 below that, at 198.
		int inventoryTop = 18 + ROWS * 18 + 14;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Inventory indices 9 to 35 are the three main rows; the hotbar uses 0 to 8 below.
				addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, inventoryTop + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			addSlot(new Slot(inventory, column, 8 + column * 18, inventoryTop + 58));
		}
	}

	/**
	 * Reads the cache from the player's persistent data into a fresh container; slots keep their
	 * positions.
	 */
	public static SimpleContainer loadFromPlayer(ServerPlayer player) {
		SimpleContainer cache = new SimpleContainer(CACHE_SLOTS);
		// A missing tag reads as an empty list, so a player without a saved cache gets an empty
		// one.
		ListTag items = player.getPersistentData().getList(CACHE_TAG, Tag.TAG_COMPOUND);
		for (int i = 0; i < items.size(); i++) {
			CompoundTag item = items.getCompound(i);
			int slot = item.getInt("Slot");
			// Entries with a slot outside 0 to 53 are ignored. If two entries name the same slot,
			// the later one wins.
			if (slot >= 0 && slot < CACHE_SLOTS) {
				cache.setItem(slot, ItemStack.parseOptional(player.registryAccess(), item));
			}
		}
		return cache;
	}

	private static void saveToPlayer(Player player, SimpleContainer cache) {
		ListTag items = new ListTag();
		for (int slot = 0; slot < cache.getContainerSize(); slot++) {
			ItemStack stack = cache.getItem(slot);
			// Empty slots are not written; every stored entry carries its slot index.
			if (!stack.isEmpty()) {
				CompoundTag item = (CompoundTag) stack.save(player.registryAccess());
				item.putInt("Slot", slot);
				items.add(item);
			}
		}
		// Replaces the whole list, so a slot emptied in the menu is absent and loads empty.
		player.getPersistentData().put(CACHE_TAG, items);
	}

	/**
	 * Shift-click moves a cache stack into the inventory (hotbar last) and an inventory stack into
	 * the cache.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		// The copy is taken first because moveItemStackTo shrinks the stack in place.
		ItemStack original = stack.copy();
		boolean moved = index < CACHE_SLOTS
				? moveItemStackTo(stack, CACHE_SLOTS, slots.size(), true)
				: moveItemStackTo(stack, 0, CACHE_SLOTS, false);
		// Returning EMPTY tells the caller that nothing more can move from this slot.
		if (!moved) {
			return ItemStack.EMPTY;
		}
		// The remainder goes back through the slot so that the container is marked as changed.
		slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
		return original;
	}

	@Override
	public boolean stillValid(Player player) {
		// The cache has no block in the world, so only the player's life is checked.
		return player.isAlive();
	}

	/**
	 * Only the server's menu holds the real cache, so only it writes the cache back.
	 */
	@Override
	public void removed(Player player) {
		super.removed(player);
		if (player instanceof ServerPlayer) {
			saveToPlayer(player, cache);
		}
	}
}
