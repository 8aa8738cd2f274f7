// Stand-in for Iron's Spells MagicData: one entity's mana and casting state.
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.WeakHashMap;

import io.redspace.ironsspellbooks.api.spells.ICastData;

import net.minecraft.world.entity.LivingEntity;

public class MagicData {
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();
    private float mana = 100;
    private boolean casting;
    private ICastData additionalCastData;

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, e -> new MagicData());
    }

    public float getMana() { return mana; }
    public void setMana(float mana) { this.mana = mana; }
    public boolean isCasting() { return casting; }
    public ICastData getAdditionalCastData() { return additionalCastData; }
    public void setAdditionalCastData(ICastData data) { this.additionalCastData = data; }

    public void resetAdditionalCastData() {
        if (additionalCastData != null) {
            additionalCastData.reset();
        }
        additionalCastData = null;
    }

    public void resetCastingState() {
        casting = false;
        resetAdditionalCastData();
    }
}
