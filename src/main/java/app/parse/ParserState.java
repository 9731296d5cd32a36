/*
 * Plain mutable record with no logic of its own, grouping skip tracking, text and number buffers,
 * the reference resolver and the current node and container.
 */
package app.parse;

import app.svg.ReferenceResolver;
import app.svg.dom.SvgContainer;

/** One entry on the SVG parser stack. */
public final class ParserState {

    public int skipDepth;

    public boolean skipping;

    public ReferenceResolver resolver;

    public boolean inText;

    public StringBuilder textBuffer;

    public ParseNode node;

    public SvgContainer currentContainer;

    public StringBuilder numberBuffer;

    public boolean hasDecimal;
}
