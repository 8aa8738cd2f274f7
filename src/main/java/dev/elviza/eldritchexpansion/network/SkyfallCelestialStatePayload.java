/*
 * Server-to-client snapshot of a dimension's skyfall state: whether a charge is active, whether it
 * concerns the sun or the moon, the completion fraction and the remaining burst ticks. write and
 * the private constructor handle the fields in declaration order, with burst ticks as a VarInt.
 */
package dev.elviza.eldritchexpansion.network;

import dev.elviza.eldritchexpansion.EldritchExpansion;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SkyfallCelestialStatePayload(ResourceLocation dimensionId,
                                           boolean activeCharge,
                                           boolean solar,
                                           float completion,
                                           int burstTicks) implements CustomPacketPayload {
    /**
     * The full length of a burst in ticks. The client divides the remaining ticks by this to fade
     * the burst, so 12 remaining marks its start and 6 its midpoint.
     */
    public static final int BURST_DURATION_TICKS = 12;
    public static final Type<SkyfallCelestialStatePayload> TYPE = new Type<>(EldritchExpansion.id("skyfall_celestial_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkyfallCelestialStatePayload> STREAM_CODEC = CustomPacketPayload.codec(SkyfallCelestialStatePayload::write, SkyfallCelestialStatePayload::new);

    private SkyfallCelestialStatePayload(RegistryFriendlyByteBuf buffer) {
        // The read order must match write exactly, or every later field is decoded from the wrong
        // bytes.
        this(buffer.readResourceLocation(), buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimensionId);
        buffer.writeBoolean(activeCharge);
        buffer.writeBoolean(solar);
        buffer.writeFloat(completion);
        buffer.writeVarInt(burstTicks);
    }

    @Override
    public Type<SkyfallCelestialStatePayload> type() {
        return TYPE;
    }
}
