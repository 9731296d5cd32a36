/*
 * Folds a float's hash into a running hash as (Float.hashCode(c) + result) * size.
 */
package app.compose.tracking;

public abstract class FloatHashCombiner {
    public static int combineFloatHash(int result, float c, int size) {
        return (Float.hashCode(c) + result) * size;
    }
}
