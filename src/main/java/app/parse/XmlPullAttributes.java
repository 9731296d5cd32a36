/*
 * Adapts the current start tag of an XmlPullParser to the SAX Attributes interface so attribute
 * code can read it by index. Only the index-based getters reach the parser; the name-based lookups
 * and type queries are stubs.
 */
package app.parse;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlPullParser;

/** [Attributes] view over the current start tag of an [XmlPullParser]. */
public final class XmlPullAttributes implements Attributes {
    public final XmlPullParser parser;

    public XmlPullAttributes(XmlPullParser parser) {
        this.parser = parser;
    }

    /**
     * Reads live from the parser, so results change as it moves; XmlPullParser reports -1 here
     * when it is not on a START_TAG.
     */
    @Override public int getLength() { return parser.getAttributeCount(); }
    @Override public String getLocalName(int index) {return parser.getAttributeName(index);}

    @Override public String getQName(int index) {
        String name = parser.getAttributeName(index);
        // A prefixed attribute yields "prefix:name", e.g. "xlink:href"; an unprefixed one yields
        // the bare name.
        if (parser.getAttributePrefix(index) != null) {return parser.getAttributePrefix(index) + ":" + name;}
        return name;
    }

    @Override public String getURI(int index) { return parser.getAttributeNamespace(index); }
    @Override public String getValue(int index) { return parser.getAttributeValue(index); }

    /**
     * Lookups by name and type queries find nothing: they return -1 or null whatever the
     * attributes hold.
     */
    @Override public int getIndex(String qName) { return -1; }
    @Override public int getIndex(String uri, String localName) { return -1; }
    @Override public String getType(int index) { return null; }
    @Override public String getType(String qName) { return null; }
    @Override public String getType(String uri, String localName) { return null; }
    @Override public String getValue(String qName) { return null; }
    @Override public String getValue(String uri, String localName) { return null; }
}
