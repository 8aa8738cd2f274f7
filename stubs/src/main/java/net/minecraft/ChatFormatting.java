// Stand-in for Minecraft's ChatFormatting.
package net.minecraft;

public enum ChatFormatting {
    RED, GRAY, DARK_PURPLE, GOLD, GREEN, YELLOW, AQUA, ITALIC
}
