/*
 * Fails fast with a NullPointerException when any of three strings is null, checking each in turn
 * through getClass.
 */
package app.interaction;

public abstract class NullChecks {

    public static void requireAllNotNull(String type, String id, String text) {
        type.getClass();
        id.getClass();
        text.getClass();
    }

    public static void checkNotNull(String type, String id, String text) {
        requireAllNotNull(type, id, text);
    }
}
