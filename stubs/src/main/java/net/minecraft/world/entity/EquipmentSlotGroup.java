// Stand-in for Minecraft's EquipmentSlotGroup: the slots an item modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * Lacks Minecraft's BODY group.
     */
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR;

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case HAND -> slot.getType() == EquipmentSlot.Type.HAND;
            case ARMOR -> slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
            default -> name().equals(slot.name());
        };
    }
}
