// Stand-in for Minecraft's BlockEntity (no stand-in block has one).
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
