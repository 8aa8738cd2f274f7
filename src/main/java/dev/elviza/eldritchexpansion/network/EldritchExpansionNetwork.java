/*
 * Sets up the mod's payloads under protocol version "1": two sent from server to client and one
 * from client to server. Client-bound payloads go to replaceable receivers that default to no-ops,
 * so client code must install real handlers through the setters. Every handler defers its work
 * with enqueueWork. syncSkyfallCelestialState broadcasts a dimension's celestial state to every
 * connected player.
 */
package dev.elviza.eldritchexpansion.network;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class EldritchExpansionNetwork {
    /**
     * Until a receiver is set, matching payloads are received and ignored.
     */
    private static Consumer<OpenEldritchResearchScreenPayload> eldritchResearchScreenReceiver = payload -> {};
    private static Consumer<SkyfallCelestialStatePayload> skyfallCelestialReceiver = payload -> {};

    private EldritchExpansionNetwork() {
    }

    public static void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(OpenEldritchResearchScreenPayload.TYPE, OpenEldritchResearchScreenPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> eldritchResearchScreenReceiver.accept(payload)));
        registrar.playToClient(SkyfallCelestialStatePayload.TYPE, SkyfallCelestialStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> skyfallCelestialReceiver.accept(payload)));
        registrar.playToServer(LearnEldritchSpellPayload.TYPE, LearnEldritchSpellPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Requests whose sender is not a ServerPlayer are dropped, and the cast gives
                    // handle the server player it needs.
                    if (context.player() instanceof ServerPlayer serverPlayer) {
                        LearnEldritchSpellPayload.handle(payload, serverPlayer);
                    }
                }));
    }

    public static void setEldritchResearchScreenReceiver(Consumer<OpenEldritchResearchScreenPayload> receiver) {
        eldritchResearchScreenReceiver = receiver;
    }

    public static void setSkyfallCelestialReceiver(Consumer<SkyfallCelestialStatePayload> receiver) {
        skyfallCelestialReceiver = receiver;
    }

    public static void syncSkyfallCelestialState(ResourceLocation dimensionId, boolean activeCharge, boolean solar, float completion, int burstTicks) {
        // Sends to every player on the server whatever their dimension, and the client picks the
        // entry by the dimension id.
        PacketDistributor.sendToAllPlayers(new SkyfallCelestialStatePayload(dimensionId, activeCharge, solar, completion, burstTicks));
    }
}
