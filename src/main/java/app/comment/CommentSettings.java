/*
 * Immutable holder for one enabled flag. Equality and hash depend only on that flag, and toString
 * prints it under the CommentSettingsDto label.
 */
package app.comment;

public final class CommentSettings {
    public final boolean enabled;

    public CommentSettings(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CommentSettings)) return false;
        CommentSettings that = (CommentSettings) other;
        return this.enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.enabled);
    }

    @Override
    public String toString() {
        return "CommentSettingsDto(enabled=" + this.enabled + ")";
    }
}
