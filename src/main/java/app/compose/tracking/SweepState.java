/*
 * Mutable progress record for one sweep, with public counters, flags, timestamps and float markers
 * that callers read and write directly. The constructor and reset give every field a fixed
 * starting value except lastTouchedAt, which comes from the argument, so an instance can be reused
 * in place. equals, hashCode and toString all cover the same fifteen fields.
 */
package app.compose.tracking;

import app.element.HashCombiner;

public final class SweepState {
    public int attempts = 0;
    /**
     * NaN marks an unset float, and Float.compare in equals treats two NaNs as equal.
     */
    public float capturedOffset = Float.NaN;
    public boolean jumped = false;
    /**
     * Starts at Float.MAX_VALUE, larger than any other finite float.
     */
    public float lastGap = Float.MAX_VALUE;
    public boolean hintReached = false;
    public int direction = 0;
    public float startValue = Float.NaN;
    public boolean turned = false;
    public boolean everFound = false;
    public int missesSinceFound = 0;
    public long foundAt = 0;
    public long lastScrollAt = 0;
    /**
     * The only field with no fixed default; the constructor and reset both take it from their
     * argument.
     */
    public long lastTouchedAt;
    public float lastValue = Float.NaN;
    public boolean exhausted = false;

    public SweepState(long lastTouchedAt) {
        this.lastTouchedAt = lastTouchedAt;
    }

    /**
     * Restores exactly the constructor's values, so after reset(t) the object equals new
     * SweepState(t).
     */
    public final void reset(long lastTouchedAt) {
        this.attempts = 0;
        this.capturedOffset = Float.NaN;
        this.jumped = false;
        this.lastGap = Float.MAX_VALUE;
        this.hintReached = false;
        this.direction = 0;
        this.startValue = Float.NaN;
        this.turned = false;
        this.everFound = false;
        this.missesSinceFound = 0;
        this.foundAt = 0;
        this.lastScrollAt = 0;
        this.lastValue = Float.NaN;
        this.exhausted = false;
        this.lastTouchedAt = lastTouchedAt;
    }

    /**
     * Floats are compared with Float.compare rather than ==, so two fresh states holding NaN
     * fields are equal, while 0.0f and -0.0f count as different.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SweepState)) {
            return false;
        }
        SweepState sweepState = (SweepState) obj;
        if (this.attempts != sweepState.attempts) {
            return false;
        }
        if (this.direction != sweepState.direction) {
            return false;
        }
        if (Float.compare(this.startValue, sweepState.startValue) != 0) {
            return false;
        }
        if (this.turned != sweepState.turned) {
            return false;
        }
        if (this.everFound != sweepState.everFound) {
            return false;
        }
        if (this.missesSinceFound != sweepState.missesSinceFound) {
            return false;
        }
        if (this.foundAt != sweepState.foundAt) {
            return false;
        }
        if (this.lastScrollAt != sweepState.lastScrollAt) {
            return false;
        }
        if (this.lastTouchedAt != sweepState.lastTouchedAt) {
            return false;
        }
        if (Float.compare(this.lastValue, sweepState.lastValue) != 0) {
            return false;
        }
        if (Float.compare(this.capturedOffset, sweepState.capturedOffset) != 0) {
            return false;
        }
        if (this.jumped != sweepState.jumped) {
            return false;
        }
        if (Float.compare(this.lastGap, sweepState.lastGap) != 0) {
            return false;
        }
        if (this.hintReached != sweepState.hintReached) {
            return false;
        }
        return this.exhausted == sweepState.exhausted;
    }

    /**
     * Follows the usual 31-multiplier chain over the fields equals checks; Float.hashCode gives
     * every NaN one hash, matching Float.compare, so states equal under equals get equal float
     * hashes.
     */
    public final int hashCode() {
        // m covers the first three fields: with attempts 1 and direction 0 the chain reaches (1*31
        // + 0)*31 = 961, then Float.hashCode(startValue) is added and the sum is multiplied by 31.
        int m = FloatHashCombiner.combineFloatHash(IntHashCombiner.combineIntHash(this.direction, Integer.hashCode(this.attempts) * 31, 31), this.startValue, 31);
        // The boolean fields are folded in by HashCombiner.combineHash in field order, and
        // exhausted is added last with no further multiply.
        return Boolean.hashCode(this.exhausted) + HashCombiner.combineHash(FloatHashCombiner.combineFloatHash(HashCombiner.combineHash(FloatHashCombiner.combineFloatHash(FloatHashCombiner.combineFloatHash((Long.hashCode(this.lastTouchedAt) + (Long.hashCode(this.lastScrollAt) + (Long.hashCode(this.foundAt) + IntHashCombiner.combineIntHash(this.missesSinceFound, HashCombiner.combineHash(HashCombiner.combineHash(m, 31, this.turned), 31, this.everFound), 31)) * 31) * 31) * 31, this.lastValue, 31), this.capturedOffset, 31), 31, this.jumped), this.lastGap, 31), 31, this.hintReached);
    }

    /**
     * Copies each field to a local, then prints them in the order equals compares them, e.g.
     * SweepState(attempts=0, direction=0, startValue=NaN, ...) for a fresh state.
     */
    public final String toString() {
        int attempts = this.attempts;
        int direction = this.direction;
        float startValue = this.startValue;
        boolean turned = this.turned;
        boolean everFound = this.everFound;
        int missesSinceFound = this.missesSinceFound;
        long foundAt = this.foundAt;
        long lastScrollAt = this.lastScrollAt;
        long lastTouchedAt = this.lastTouchedAt;
        float lastValue = this.lastValue;
        float capturedOffset = this.capturedOffset;
        boolean jumped = this.jumped;
        float lastGap = this.lastGap;
        boolean hintReached = this.hintReached;
        boolean exhausted = this.exhausted;
        StringBuilder sb = new StringBuilder("SweepState(attempts=");
        sb.append(attempts);
        sb.append(", direction=");
        sb.append(direction);
        sb.append(", startValue=");
        sb.append(startValue);
        sb.append(", turned=");
        sb.append(turned);
        sb.append(", everFound=");
        sb.append(everFound);
        sb.append(", missesSinceFound=");
        sb.append(missesSinceFound);
        sb.append(", foundAt=");
        sb.append(foundAt);
        sb.append(", lastScrollAt=");
        sb.append(lastScrollAt);
        sb.append(", lastTouchedAt=");
        sb.append(lastTouchedAt);
        sb.append(", lastValue=");
        sb.append(lastValue);
        sb.append(", capturedOffset=");
        sb.append(capturedOffset);
        sb.append(", jumped=");
        sb.append(jumped);
        sb.append(", lastGap=");
        sb.append(lastGap);
        sb.append(", hintReached=");
        sb.append(hintReached);
        sb.append(", exhausted=");
        sb.append(exhausted);
        sb.append(")");
        return sb.toString();
    }
}
