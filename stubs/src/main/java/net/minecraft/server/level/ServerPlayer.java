// Stand-in for Minecraft's ServerPlayer: game mode, open menu and the chat it was sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    /** Every chat and action-bar message sent to this player, oldest first. */
    public final List<Component> receivedMessages = new ArrayList<>();
    private GameType gameType = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    /** Moves the player, into another level if need be. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level) {
            level.removeEntity(this);
            level = target;
            target.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        resetFallDistance();
        return true;
    }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    public boolean setGameMode(GameType mode) {
        // Always returns true and posts no event here, whereas Minecraft's returns false when the
        // player is already in that mode.
        gameType = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        return true;
    }

    /** Makes the provider's menu the open one and posts PlayerContainerEvent.Open. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        // The open-screen and contents packets: the local client opens the menu type's screen and
        // its menu shows what the server's shows (the inventory slots are the player's own).
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(getUUID())) {
            AbstractContainerMenu clientMenu = MenuScreens.create(menu.getType(), client, containerCounter, provider.getDisplayName());
            for (int i = 0; clientMenu != null && i < menu.slots.size(); i++) {
                if (!(menu.getSlot(i).container instanceof Inventory)) {
                    clientMenu.getSlot(i).set(menu.getSlot(i).getItem().copy());
                }
            }
        }
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != null) {
            AbstractContainerMenu menu = containerMenu;
            menu.removed(this);
            NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
            // No open menu is kept as null here, where Minecraft's player falls back to its
            // inventory menu, so containerMenu is never null there.
            containerMenu = null;
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // The actionBar flag is not kept, so receivedMessages can't tell action-bar text from
        // chat.
        receivedMessages.add(message);
    }
}
