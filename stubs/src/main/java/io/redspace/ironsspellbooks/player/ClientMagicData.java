// Stand-in for Iron's Spells ClientMagicData: the client's copy of its player's synced spell data
// (here the server's own, as if every sync arrived at once).
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ClientMagicData {
    private ClientMagicData() {
    }

    public static SyncedSpellData getSyncedSpellData(Player player) {
        return MagicData.getPlayerMagicData(ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(player.getUUID())).getSyncedData();
    }
}
