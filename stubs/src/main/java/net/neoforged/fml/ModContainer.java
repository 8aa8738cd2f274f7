// Stand-in for NeoForge's ModContainer: handed to the mod's constructor, which keeps nothing of it.
package net.neoforged.fml;

public class ModContainer {
    public ModContainer(String modId) {
    }
}
