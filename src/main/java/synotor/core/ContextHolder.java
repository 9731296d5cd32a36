/*
 * Immutable holder for one AppInspector reference.
 */
package synotor.core;

import app.inspector.AppInspector;

public final class ContextHolder {
    public final AppInspector context;

    public ContextHolder(AppInspector context) {
        this.context = context;
    }
}
