/*
 * Holds a name, a numeric element ID and a JSON string, all fixed by the constructor. getJson
 * returns data and getLabel returns name.
 */
package app.model2;

/**
 * A row of the tracked_elements table: the event name and the element's JSON.
 */
public final class TrackedElement {
    public final String name;
    public final int elementId;
    public final String data;

    public TrackedElement(String name, int elementId, String data) {
        this.name = name;
        this.elementId = elementId;
        this.data = data;
    }

    public String getJson() {
        return data;
    }

    public String getLabel() {
        return name;
    }
}
