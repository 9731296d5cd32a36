/*
 * Folds an int into a running hash as (i + result) * size.
 */
package app.compose.tracking;

public abstract class IntHashCombiner {
    public static int combineIntHash(int i, int result, int size) {
        return (Integer.hashCode(i) + result) * size;
    }
}
