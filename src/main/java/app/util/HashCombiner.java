/*
 * Folds a string's hash into a running hash as (hash + result) * prime; a null string throws.
 */
package app.util;

public abstract class HashCombiner {
    public static int combineStringHash(int result, int prime, String string) {
        return (string.hashCode() + result) * prime;
    }
}
