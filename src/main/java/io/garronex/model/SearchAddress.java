/*
 * Holds one address search entry set by callers: an int id and type, a name and an address string.
 * Only type and name can be read back here.
 */
package io.garronex.model;

public class SearchAddress {

    private int id;
    private int type;
    private String name;
    private String address;

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
