/*
 * Abstract base for style paints; clone is public and makes a shallow field copy.
 */
package app.graphics;

public abstract class Element implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
