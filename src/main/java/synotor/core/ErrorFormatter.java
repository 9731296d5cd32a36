package synotor.core;

public abstract class ErrorFormatter {
    /**
     * Appends the exception's message to the builder's prefix; a null message appends "null".
     */
    public static String formatMessage(Exception exception, StringBuilder str_builder) {
        str_builder.append(exception.getMessage());
        return str_builder.toString();
    }

    /**
     * Same text for any throwable.
     */
    public static String format(Throwable throwable, StringBuilder str_builder) {
        return ThrowableFormatter.formatMessage(throwable, str_builder);
    }
}
