package app.render;

import app.svg.node.Node;

/**
 * Visits text nodes and text strings without rendering.
 */
public abstract class TextVisitor {

    public abstract void visitText(String text);

    /**
     * Default returns true for every node; TextBoundsCollector overrides it.
     */
    public boolean visitNode(Node node) {
        return true;
    }
}
