package app.parse;

import org.xml.sax.Attributes;

public abstract class AttributeOrdinals {

    /** Ordinal of the SVG element named by the attribute's local name. */
    public static int getAttributeOrdinal(Attributes self, int position, ElementLookup lookup) {
        // An unrecognised local name gives the ordinal of UNSUPPORTED.
        return ElementLookup.fromName(self.getLocalName(position)).ordinal();
    }
}
