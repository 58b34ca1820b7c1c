/*
 * Pairs an int id with a tag string; only the tag has a getter.
 */
package io.garronex.model;

public class GeoTag {

    private int id;
    private String tag;

    public void setId(int id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
