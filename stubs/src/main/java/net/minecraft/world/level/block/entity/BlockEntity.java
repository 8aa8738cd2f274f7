// Stand-in for Minecraft's BlockEntity: what a block that has one keeps at its position.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
