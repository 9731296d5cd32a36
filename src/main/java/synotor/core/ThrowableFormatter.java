package synotor.core;

public abstract class ThrowableFormatter {
    /**
     * Appends the throwable's message to the builder's prefix; a null message appends "null".
     */
    public static String formatMessage(Throwable throwable, StringBuilder strBuild) {
        strBuild.append(throwable.getMessage());
        return strBuild.toString();
    }

    public static String format(Throwable throwable, StringBuilder strBuild) {
        return formatMessage(throwable, strBuild);
    }
}
