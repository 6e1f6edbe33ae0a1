/*
 * Holds a display label with a tag and an integer priority.
 */
package app.routes;

public final class Label {
    public final String label;
    public final String tag;
    public final int priority;

    public Label(String label, String tag, int priority) {
        this.label = label;
        this.priority = priority;
        this.tag = tag;
    }
}
