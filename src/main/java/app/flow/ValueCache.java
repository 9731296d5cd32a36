package app.flow;

/**
 * Per-node cache slot; holds nothing yet.
 */
public final class ValueCache {
}
