// Stand-in for NeoForge's PacketDistributor: each payload is written with its codec into a byte buffer,
// read back, and handed to the handler registered for its direction. The one client is Minecraft.getInstance().
package net.neoforged.neoforge.network;

import java.util.Map;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the client to the server it plays on, as the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client.player == null || server == null) {
            return;
        }
        // The server-side sender is found by the client player's UUID, so only a server in this
        // same process receives, where NeoForge sends over the client's network connection.
        ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
        deliver(PayloadRegistrar.TO_SERVER, sender, payload);
        for (CustomPacketPayload next : more) {
            deliver(PayloadRegistrar.TO_SERVER, sender, next);
        }
    }

    /** To one player's client; only the local client is connected here. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft client = Minecraft.getInstance();
        // Any player other than the local client gets nothing, where NeoForge sends to that
        // player's own connection.
        if (client.player == null || !client.player.getUUID().equals(player.getUUID())) {
            return;
        }
        deliver(PayloadRegistrar.TO_CLIENT, client.player, payload);
        for (CustomPacketPayload next : more) {
            deliver(PayloadRegistrar.TO_CLIENT, client.player, next);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sendToPlayer(player, payload, more);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<?, PayloadRegistrar.Registration<?>> handlers, Player receiver, T payload) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) handlers.get(payload.type().id());
        if (registration == null || receiver == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, payload);
        T received = ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buffer);
        // The handler runs before the send call returns, where NeoForge hands the payload to the
        // receiving side's connection.
        registration.handler().handle(received, () -> receiver);
    }
}
