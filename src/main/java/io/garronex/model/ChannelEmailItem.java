/*
 * Read-only holder of one email string; nothing here ever assigns it.
 */
package io.garronex.model;

public class ChannelEmailItem {

    private String email;

    public String getEmail() {
        return email;
    }
}
