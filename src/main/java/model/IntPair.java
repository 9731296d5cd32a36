/*
 * Immutable value holder that pairs a primitive int with a second Integer that may be null.
 */
package model;

import app.scheduler.ValueHolder;

public final class IntPair implements ValueHolder {
    public final int first;
    public final Integer second;
    public IntPair(int first, Integer second) {
        this.first = first;
        this.second = second;
    }
}
