/*
 * Holds an ElementDescription together with a label that is left null until set separately.
 */
package app.elementdesc;

public final class ElementWrapper {
    public String label;
    public final ElementDescription source;

    public ElementWrapper(ElementDescription description) {
        this.source = description;
    }
}
