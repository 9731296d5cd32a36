/*
 * Immutable value holder that pairs a boolean flag with a count that may be null.
 */
package model;

import app.scheduler.ValueHolder;

public final class BoolIntPair implements ValueHolder {
    public final Integer count;
    public final boolean flag;
    public BoolIntPair(boolean flag, Integer count) {
        this.flag = flag;
        this.count = count;
    }
}
