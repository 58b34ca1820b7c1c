package io.garronex.model;

public class DialpadWebsite {

    private String website;

    public DialpadWebsite() {
    }

    public String getWebsite() {
        return website;
    }
}
