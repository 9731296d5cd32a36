/*
 * Returns (Boolean.hashCode(value) + hash) * prime, where Boolean.hashCode is 1231 for true and
 * 1237 for false.
 */
package app.element;

public abstract class HashCombiner {
    public static int combineHash(int hash, int prime, boolean value) {
        return (Boolean.hashCode(value) + hash) * prime;
    }
}
