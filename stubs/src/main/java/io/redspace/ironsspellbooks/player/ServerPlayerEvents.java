// Stand-in for Iron's Spells' player tick: cooldowns run down and a LONG cast goes on until its cast time is spent.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MagicData magicData = MagicData.getPlayerMagicData(player);
        magicData.getPlayerCooldowns().tick(1);
        if (!magicData.isCasting()) {
            return;
        }
        SpellData casting = magicData.getCastingSpell();
        magicData.handleCastDuration();
        casting.getSpell().onServerCastTick(player.level(), casting.getLevel(), player, magicData);
        // A tick handler may have ended the cast itself (a recast, a cancel).
        if (magicData.isCasting() && magicData.getCastingSpell() == casting && magicData.getCastDurationRemaining() <= 0) {
            casting.getSpell().castSpell(player.level(), casting.getLevel(), player, magicData.getCastSource(), magicData.triggersCooldown());
        }
    }
}
