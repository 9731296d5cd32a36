package synotor.core;

/**
 * Immutable box around one int value that is set at construction.
 */
public final class IntWrapper {
    public final int value;

    public IntWrapper(int value) {
        this.value = value;
    }
}
