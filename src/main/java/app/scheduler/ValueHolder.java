package app.scheduler;

/**
 * Marker for the result value an automation step reports (BoolIntPair, IntPair, ...).
 */
public interface ValueHolder {
}
