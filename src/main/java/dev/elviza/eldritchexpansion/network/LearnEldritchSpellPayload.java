/*
 * Carries a client's request to learn a spell from the eldritch page in a given hand, and checks
 * it on the server. handle checks, in order, that the id resolves to a spell, that the hand holds
 * an eldritch page, that the spell is in the eldritch set and that it is not yet learned. Any
 * failed check returns silently. Only when all pass is the spell learned and one page consumed,
 * unless the player has instabuild.
 */
package dev.elviza.eldritchexpansion.network;

import dev.elviza.eldritchexpansion.EldritchExpansion;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record LearnEldritchSpellPayload(InteractionHand hand, String spellId) implements CustomPacketPayload {
    /**
     * These irons_spellbooks spells count as eldritch alongside every spell in the
     * eldritch_expansion namespace.
     */
    private static final Set<ResourceLocation> EXTRA_ELDRITCH_SPELLS = Set.of(
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "abyssal_shroud"),
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "planar_sight"),
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "pocket_dimension"),
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "eldritch_blast"),
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "sculk_tentacles"),
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "sonic_boom"),
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "telekinesis")
    );

    public static final Type<LearnEldritchSpellPayload> TYPE = new Type<>(EldritchExpansion.id("learn_eldritch_spell"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LearnEldritchSpellPayload> STREAM_CODEC = CustomPacketPayload.codec(LearnEldritchSpellPayload::write, LearnEldritchSpellPayload::new);

    /**
     * Reads the hand and then the id string, the same order write uses.
     */
    private LearnEldritchSpellPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readEnum(InteractionHand.class), buffer.readUtf());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
        buffer.writeUtf(spellId);
    }

    public static void handle(LearnEldritchSpellPayload payload, ServerPlayer player) {
        // An id that resolves to SpellRegistry.none() is rejected before anything else is checked.
        AbstractSpell spell = SpellRegistry.getSpell(payload.spellId());
        if (spell == SpellRegistry.none()) {
            return;
        }

        ItemStack page = player.getItemInHand(payload.hand());
        if (!page.is(ItemRegistry.ELDRITCH_PAGE.get())) {
            return;
        }

        // The eldritch check uses the resolved spell's resource rather than the raw string sent by
        // the client.
        ResourceLocation spellId = spell.getSpellResource();
        if (!isUnifiedEldritchSpell(spellId)) {
            return;
        }

        SyncedSpellData spellData = MagicData.getPlayerMagicData(player).getSyncedData();
        // If the spell is already learned, the request ends here and the page is kept.
        if (spellData.isSpellLearned(spell)) {
            return;
        }

        spellData.learnSpell(spell);
        // Players with instabuild learn the spell without spending the page.
        if (!player.getAbilities().instabuild) {
            page.shrink(1);
            if (page.isEmpty()) {
                player.setItemInHand(payload.hand(), ItemStack.EMPTY);
            }
        }
    }

    /**
     * Returns true for any id in the eldritch_expansion namespace or in the extra set.
     * irons_spellbooks:sonic_boom passes, while any other irons_spellbooks id fails.
     */
    public static boolean isUnifiedEldritchSpell(ResourceLocation spellId) {
        return spellId.getNamespace().equals("eldritch_expansion") || EXTRA_ELDRITCH_SPELLS.contains(spellId);
    }

    @Override
    public Type<LearnEldritchSpellPayload> type() {
        return TYPE;
    }
}
