// Stand-in for Iron's Spells ClientMagicData: the client's copy of the synced spell data.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import net.minecraft.world.entity.player.Player;

public final class ClientMagicData {
    private ClientMagicData() {
    }

    public static SyncedSpellData getSyncedSpellData(Player player) {
        return SyncedSpellData.of(player.getUUID());
    }
}
