package app.parse;

import kotlin.text.StringsKt;

import org.xml.sax.Attributes;

public abstract class AttributeReader {

    /** Reads the attribute's value with surrounding whitespace trimmed. */
    public static String getTrimmedValue(Attributes self, int position) {
        String value = self.getValue(position);
        // Kotlin's trim removes every character for which Char.isWhitespace holds, not just ASCII
        // spaces.
        return StringsKt.trim(value).toString();
    }
}
