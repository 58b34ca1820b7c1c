package io.garronex.model;

public class Location {

    private String country;

    public Location() {
    }

    public String getCountry() {
        return country;
    }
}
