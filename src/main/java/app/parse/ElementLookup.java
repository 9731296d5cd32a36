package app.parse;

public final class ElementLookup {

    /** Looks up the SVG element by its local name. */
    public static SvgElement fromName(String name) {
        SvgElement element = SvgElement.byName.get(name);
        // Unknown names yield UNSUPPORTED, so callers never receive null.
        return element != null ? element : SvgElement.UNSUPPORTED;
    }
}
