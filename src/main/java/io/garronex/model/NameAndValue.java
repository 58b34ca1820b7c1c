/*
 * Name and value string pair with an int id that can be set but not read; without an equals
 * override, instances compare by reference.
 */
package io.garronex.model;

public class NameAndValue {

    private int id;
    private String name;
    private String value;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
