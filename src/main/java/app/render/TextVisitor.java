package app.render;

import app.svg.dom.SvgNode;

/**
 * Visits text nodes and text strings without rendering.
 */
public abstract class TextVisitor {

    public abstract void visitText(String text);

    /**
     * Default returns true for every node; TextBoundsCollector overrides it.
     */
    public boolean visitNode(SvgNode node) {
        return true;
    }
}
