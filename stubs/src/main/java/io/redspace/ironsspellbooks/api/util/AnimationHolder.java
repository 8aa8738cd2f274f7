// Stand-in for Iron's Spells AnimationHolder: names a cast animation; nothing is animated.
package io.redspace.ironsspellbooks.api.util;

public record AnimationHolder(String path) {
}
