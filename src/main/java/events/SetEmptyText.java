/*
 * Holds an empty-list text and an int type, both fixed at construction and read only through
 * getters.
 */
package events;

public class SetEmptyText {

    private String text;
    private int type;

    public SetEmptyText(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
