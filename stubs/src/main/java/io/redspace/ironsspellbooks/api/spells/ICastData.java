// Stand-in for Iron's Spells ICastData: data a cast carries from pre-cast to cast.
package io.redspace.ironsspellbooks.api.spells;

public interface ICastData {
    void reset();
}
