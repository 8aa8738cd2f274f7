// Stand-in for Iron's Spells SpellCooldownAddedEvent: Pre may change the cooldown a cast adds.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class SpellCooldownAddedEvent extends PlayerEvent {
    private final AbstractSpell spell;
    protected int effectiveCooldown;

    protected SpellCooldownAddedEvent(AbstractSpell spell, Player player, int effectiveCooldown) {
        super(player);
        this.spell = spell;
        this.effectiveCooldown = effectiveCooldown;
    }

    public AbstractSpell getSpell() { return spell; }
    public int getEffectiveCooldown() { return effectiveCooldown; }

    public static class Pre extends SpellCooldownAddedEvent {
        public Pre(AbstractSpell spell, Player player, int effectiveCooldown) {
            super(spell, player, effectiveCooldown);
        }

        public void setEffectiveCooldown(int cooldown) {
            this.effectiveCooldown = cooldown;
        }
    }
}
