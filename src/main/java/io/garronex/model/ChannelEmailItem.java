package io.garronex.model;

public class ChannelEmailItem {

    private String email;

    public ChannelEmailItem() {
    }

    public String getEmail() {
        return email;
    }
}
