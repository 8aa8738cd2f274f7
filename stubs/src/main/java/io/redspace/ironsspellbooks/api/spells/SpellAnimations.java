// Stand-in for Iron's Spells SpellAnimations.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.util.AnimationHolder;

public final class SpellAnimations {
    public static final AnimationHolder SELF_CAST_ANIMATION = new AnimationHolder("self_cast");
    public static final AnimationHolder SELF_CAST_TWO_HANDS = new AnimationHolder("self_cast_two_hands");
    public static final AnimationHolder CHARGE_RAISED_HAND = new AnimationHolder("charge_raised_hand");
    public static final AnimationHolder CHARGE_ANIMATION = new AnimationHolder("charge");

    private SpellAnimations() {
    }
}
