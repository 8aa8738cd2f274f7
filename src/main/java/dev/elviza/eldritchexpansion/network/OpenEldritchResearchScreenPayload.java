/*
 * Server-to-client payload naming the hand whose item should open the eldritch research screen.
 * write encodes only the hand enum, and the private constructor reads it back through
 * STREAM_CODEC.
 */
package dev.elviza.eldritchexpansion.network;

import dev.elviza.eldritchexpansion.EldritchExpansion;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

public record OpenEldritchResearchScreenPayload(InteractionHand hand) implements CustomPacketPayload {
    /**
     * The id this type registers under, which the channel uses to route the payload to its
     * handler.
     */
    public static final Type<OpenEldritchResearchScreenPayload> TYPE = new Type<>(EldritchExpansion.id("open_eldritch_research_screen"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEldritchResearchScreenPayload> STREAM_CODEC = CustomPacketPayload.codec(OpenEldritchResearchScreenPayload::write, OpenEldritchResearchScreenPayload::new);

    private OpenEldritchResearchScreenPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readEnum(InteractionHand.class));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
    }

    @Override
    public Type<OpenEldritchResearchScreenPayload> type() {
        return TYPE;
    }
}
