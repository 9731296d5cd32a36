/*
 * Immutable value holding one int, nextCommand; equality, hash and the "Ok(nextCommand=…)" text
 * each come from that single field.
 */
package app.parse;

public final class OkResult {
    public final int nextCommand;

    public OkResult(int nextCommand) {
        this.nextCommand = nextCommand;
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof OkResult && nextCommand == ((OkResult) o).nextCommand);
    }

    @Override public int hashCode() { return Integer.hashCode(nextCommand); }

    @Override public String toString() { return "Ok(nextCommand=" + nextCommand + ")"; }
}
