/*
 * Pairs a text with a wrapped Element; toString joins them with one space, so ("ref", null) prints
 * "ref null".
 */
package app.graphics;

public final class LabeledElement extends Element {
    public final String text;
    public final Element element;

    public LabeledElement(String text, Element element) {
        this.text = text;
        this.element = element;
    }

    @Override
    public final String toString() {
        return text + " " + element;
    }
}
