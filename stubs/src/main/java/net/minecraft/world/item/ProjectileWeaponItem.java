// Stand-in for Minecraft's ProjectileWeaponItem.
package net.minecraft.world.item;

/**
 * Concrete here; the game's class is abstract.
 */
public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
