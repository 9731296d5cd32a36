package app.parse;

import app.svg.ReferenceResolver;
import app.svg.dom.SvgContainer;

/** One entry on the SVG parser stack. */
public final class ParserState {

    /**
     * Fields start at Java defaults: 0, false and null.
     */
    public int depth;

    public boolean hasPath;

    public ReferenceResolver style;

    public boolean inText;

    public StringBuilder textBuffer;

    public ParseNode node;

    public SvgContainer fontData;

    public StringBuilder numberBuffer;

    public boolean hasDecimal;
}
