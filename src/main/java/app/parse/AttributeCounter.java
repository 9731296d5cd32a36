package app.parse;

import org.xml.sax.Attributes;

public abstract class AttributeCounter {

    /** Appends the element's attribute count to the builder and returns the builder's text. */
    public static String appendAttributeCount(Attributes self, StringBuilder builder) {
        // Appends to the given builder, so its earlier content stays in front of the count.
        return builder.append(self.getLength()).toString();
    }
}
