package synotor.core;

/**
 * Appends a throwable's message to the prefix builder and returns the text; format delegates to
 * formatMessage.
 */
public abstract class ThrowableFormatter {
    public static String formatMessage(Throwable throwable, StringBuilder prefix) {
        prefix.append(throwable.getMessage());
        return prefix.toString();
    }

    public static String format(Throwable throwable, StringBuilder prefix) {
        return formatMessage(throwable, prefix);
    }
}
