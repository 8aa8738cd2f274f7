// Stand-in for Minecraft's LocalPlayer: the client's player; what the server syncs to it (inventory,
// abilities, attributes, game mode) is read from its server player, as if synced at once.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
    }

    @Override public Inventory getInventory() { return serverPlayer.getInventory(); }
    @Override public Abilities getAbilities() { return serverPlayer.getAbilities(); }
    @Override public AttributeInstance getAttribute(Holder<Attribute> attribute) { return serverPlayer == null ? super.getAttribute(attribute) : serverPlayer.getAttribute(attribute); }
    @Override public boolean isCreative() { return serverPlayer.isCreative(); }
    @Override public boolean isSpectator() { return serverPlayer.isSpectator(); }

    /** The movement packets, the other way round: the client's player stands where the server's does. */
    public void syncFromServer() {
        moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
    }

    /** Tells the server the menu is closed. */
    public void closeContainer() {
        // The menu becomes null here; Minecraft falls back to the inventory menu.
        containerMenu = null;
        serverPlayer.closeContainer();
    }
}
