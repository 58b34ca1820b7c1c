/*
 * Holds one website string with a getter only; nothing here assigns it.
 */
package io.garronex.model;

public class DialpadWebsite {

    private String website;

    public String getWebsite() {
        return website;
    }
}
