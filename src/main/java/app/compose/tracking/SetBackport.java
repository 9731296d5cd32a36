/*
 * Wraps Set.of to build an immutable one-element set; a null argument throws NullPointerException.
 */
package app.compose.tracking;

import java.util.Set;

public final class SetBackport {
    public static Set singletonSet(Object obj) {
        return Set.of(obj);
    }
}
