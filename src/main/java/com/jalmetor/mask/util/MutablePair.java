/*
 * A two-value holder with public, reassignable fields and value-based equality, in which a null
 * field equals only a null field.
 */
package com.jalmetor.mask.util;

public class MutablePair<F, S> {
    public F first;
    public S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof MutablePair))
            return false;
        final MutablePair p = (MutablePair) o;
        return (this.first == null ? p.first == null : this.first.equals(p.first))
                && (this.second == null ? p.second == null : this.second.equals(p.second));
    }

    @Override
    public int hashCode() {
        // XOR gives (a, b) and (b, a) the same hash; changing a field while the pair is a hash key
        // changes its hash.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "MutablePair{" + String.valueOf(first) + " " + String.valueOf(second) + "}";
    }

    public static <A, B> MutablePair<A, B> create(final A first, final B second) {
        return new MutablePair<A, B>(first, second);
    }
}
