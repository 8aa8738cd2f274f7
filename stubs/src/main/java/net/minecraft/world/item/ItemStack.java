// Stand-in for Minecraft's ItemStack: an item, a count and its components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components());
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public boolean is(Item other) { return getItem() == other; }

    public ItemStack split(int n) {
        ItemStack part = copyWithCount(Math.min(n, getCount()));
        shrink(part.getCount());
        return part;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, n);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T set(DataComponentType<? super T> type, T value) { components.put(type, value); return value; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /**
     * The game also requires the damage component and no unbreakable component.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE); }
    public int getMaxDamage() { return has(DataComponents.MAX_DAMAGE) ? get(DataComponents.MAX_DAMAGE) : 0; }
    public int getDamageValue() { return has(DataComponents.DAMAGE) ? get(DataComponents.DAMAGE) : 0; }
    /**
     * The game also clamps to the maximum damage; here only negatives are raised to 0.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }

    public int getMaxStackSize() {
        // The game defaults to 1 when the component is missing, not 64.
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max == null ? 64 : max;
    }

    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers modifiers = get(DataComponents.ATTRIBUTE_MODIFIERS);
        return modifiers == null ? ItemAttributeModifiers.EMPTY : modifiers;
    }

    /** Wearable in the slot the entity would put it in. */
    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) {
        return entity.getEquipmentSlotForItem(this) == slot;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && a.components.equals(b.components);
    }

    /** The item id, count and damage; other components come back from the item's defaults. */
    public Tag save(HolderLookup.Provider registries) {
        // The game throws for an empty stack and writes all changed components; here an empty
        // stack saves as air with count 0.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        if (has(DataComponents.DAMAGE)) {
            tag.putInt("damage", get(DataComponents.DAMAGE));
        }
        return tag;
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        Item item = tag.contains("id") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id"))) : null;
        if (item == null) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, tag.getInt("count"));
        if (tag.contains("damage")) {
            stack.set(DataComponents.DAMAGE, tag.getInt("damage"));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
