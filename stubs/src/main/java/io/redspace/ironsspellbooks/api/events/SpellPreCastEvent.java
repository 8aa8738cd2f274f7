// Stand-in for Iron's Spells SpellPreCastEvent: posted before a player's cast starts; cancelling stops it.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SpellPreCastEvent extends PlayerEvent implements ICancellableEvent {
    private final String spellId;
    private final int spellLevel;

    /**
     * castSource is dropped here, while Iron's Spells keeps it for getCastSource.
     */
    public SpellPreCastEvent(Player player, String spellId, int spellLevel, CastSource castSource) {
        super(player);
        this.spellId = spellId;
        this.spellLevel = spellLevel;
    }

    public String getSpellId() { return spellId; }
    public int getSpellLevel() { return spellLevel; }
}
