package app.parse;

import android.util.Log;

public abstract class SvgLog {

    /** Logs a path segment whose coordinates could not be parsed. */
    public static void reportBadPathCoord(int command) {
        // The command is a character code, so the log shows the letter rather than its number.
        Log.e("WMSVGParser", "Bad path coords for " + ((char) command) + " path segment");
    }
}
