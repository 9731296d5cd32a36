/*
 * Groups a string key, a weak reference and an owning descriptor, plus a public mutable integer id
 * that the constructor leaves null.
 */
package app.compose.tracking;

import app.elementdesc.ElemDescriptor;

import java.lang.ref.WeakReference;

public final class CacheRef {
    public final String key;
    public final WeakReference ref;
    public final ElemDescriptor owner;
    public Integer cachedId;

    public CacheRef(String key, WeakReference ref, ElemDescriptor owner) {
        this.key = key;
        this.ref = ref;
        this.owner = owner;
        this.cachedId = null;
    }
}
