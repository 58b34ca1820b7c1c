/*
 * Holds a country string with a getter only; nothing here assigns it.
 */
package io.garronex.model;

public class Location {

    private String country;

    public String getCountry() {
        return country;
    }
}
