/*
 * Pairs a tag name with its attribute set, both stored as given.
 */
package unnamed;

public class ElementInfo {
    private String tag;
    private Attributes attributes;

    public ElementInfo(String tag, Attributes attributes) {
        this.tag = tag;
        this.attributes = attributes;
    }
}
