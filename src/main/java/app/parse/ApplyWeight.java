/*
 * Immutable event holding one int font weight; two events are equal exactly when their weights
 * match, and the hash and text form come from that number alone.
 */
package app.parse;

public final class ApplyWeight extends EventDispatcher {
    public final int fontWeight;

    public ApplyWeight(int fontWeight) {
        this.fontWeight = fontWeight;
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof ApplyWeight && fontWeight == ((ApplyWeight) o).fontWeight);
    }

    @Override public int hashCode() { return Integer.hashCode(fontWeight); }

    @Override public String toString() { return "ApplyWeight(fontWeight=" + fontWeight + ")"; }
}
