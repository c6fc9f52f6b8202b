/*
 * Immutable pair of an id and a label string, fixed at construction, with getters only.
 */
package bps.core.util;

public class IdLabel {

    private final String id;
    private final String label;

    public IdLabel(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
