// Stand-in for Iron's Spells MagicData: one entity's mana, cooldowns and the cast in progress.
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.WeakHashMap;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import net.minecraft.world.entity.LivingEntity;

public class MagicData {
    /**
     * Data lives in a weak map keyed by the entity object instead of being saved with the player
     * as in Iron's Spells, so it is lost once the entity is gone.
     */
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();
    private final PlayerCooldowns cooldowns = new PlayerCooldowns();
    private final SyncedSpellData syncedData = new SyncedSpellData();
    private float mana = 100;
    private ICastData additionalCastData;
    private SpellData castingSpell = SpellData.EMPTY;
    private CastSource castSource = CastSource.NONE;
    private boolean triggerCooldown;
    private int castDuration;
    private int castDurationRemaining;

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, e -> new MagicData());
    }

    public float getMana() { return mana; }
    public void setMana(float mana) { this.mana = Math.max(0, mana); }
    public PlayerCooldowns getPlayerCooldowns() { return cooldowns; }
    public SyncedSpellData getSyncedData() { return syncedData; }
    public ICastData getAdditionalCastData() { return additionalCastData; }
    public void setAdditionalCastData(ICastData data) { this.additionalCastData = data; }

    public void resetAdditionalCastData() {
        if (additionalCastData != null) {
            additionalCastData.reset();
        }
        additionalCastData = null;
    }

    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource castSource, boolean triggerCooldown) {
        this.castingSpell = new SpellData(spell, spellLevel);
        this.castDuration = castDuration;
        this.castDurationRemaining = castDuration;
        this.castSource = castSource;
        this.triggerCooldown = triggerCooldown;
    }

    public boolean isCasting() { return castingSpell != SpellData.EMPTY; }
    public SpellData getCastingSpell() { return castingSpell; }
    public CastSource getCastSource() { return castSource; }
    public boolean triggersCooldown() { return triggerCooldown; }
    public int getCastDurationRemaining() { return castDurationRemaining; }
    public void handleCastDuration() { castDurationRemaining--; }

    public float getCastCompletionPercent() {
        return castDuration == 0 ? 1.0F : 1.0F - castDurationRemaining / (float) castDuration;
    }

    public void resetCastingState() {
        castingSpell = SpellData.EMPTY;
        castDuration = 0;
        castDurationRemaining = 0;
        resetAdditionalCastData();
    }
}
