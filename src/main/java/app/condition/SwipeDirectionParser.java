/*
 * Maps a direction name, lowercased under the root locale so any letter case matches, to a
 * SwipeDirection, returning ANY for all other text.
 */
package app.condition;

import java.util.Locale;

public final class SwipeDirectionParser {
    public static SwipeDirection parseDirection(String direction) {
        String lowerCase = direction.toLowerCase(Locale.ROOT);
        // match keeps the sentinel 65535 unless a name matches. Each hash case only narrows the
        // candidate, and equals confirms it because different strings can share a hash.
        char match = 65535;
        switch (lowerCase.hashCode()) {
            case 3739:
                if (lowerCase.equals("up")) {
                    match = 0;
                    break;
                }
                break;
            case 3089570:
                if (lowerCase.equals("down")) {
                    match = 1;
                    break;
                }
                break;
            case 3317767:
                if (lowerCase.equals("left")) {
                    match = 2;
                    break;
                }
                break;
            case 108511772:
                if (lowerCase.equals("right")) {
                    match = 3;
                    break;
                }
                break;
        }
        // Example: "Left" lowercases to "left", which lands in case 3317767; equals confirms it,
        // so match is 2 and LEFT is returned.
        return match != 0 ? match != 1 ? match != 2 ? match != 3 ? SwipeDirection.ANY : SwipeDirection.RIGHT : SwipeDirection.LEFT : SwipeDirection.DOWN : SwipeDirection.UP;
    }
}
