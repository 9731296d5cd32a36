package synotor.core;

/**
 * Builds log text by appending an exception's message to a caller-supplied prefix builder, which
 * is changed in place and returned as a string.
 */
public abstract class ErrorFormatter {
    public static String formatMessage(Exception exception, StringBuilder prefix) {
        prefix.append(exception.getMessage());
        return prefix.toString();
    }

    /**
     * Same text for any throwable.
     */
    public static String format(Throwable throwable, StringBuilder prefix) {
        return ThrowableFormatter.formatMessage(throwable, prefix);
    }
}
