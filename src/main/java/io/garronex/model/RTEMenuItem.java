/*
 * Carries one menu entry as plain fields: an id, an icon resource id, a string tag, an int state
 * and an int colour, each held as given with no checks.
 */
package io.garronex.model;

public class RTEMenuItem {

    private int id;
    private int iconResourceId;
    private String tag;
    private int state;
    private int color;

    public void setId(int id) {
        this.id = id;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getColor() {
        return color;
    }
}
