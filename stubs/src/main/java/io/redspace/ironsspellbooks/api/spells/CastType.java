// Stand-in for Iron's Spells CastType.
package io.redspace.ironsspellbooks.api.spells;

public enum CastType {
    NONE, INSTANT, LONG, CONTINUOUS
}
