/*
 * Getter-only row pairing two int codes with a Contact and a ChannelMember; no member of this
 * class assigns them.
 */
package io.garronex.model;

public class ChannelGroupMemberSearchItem {

    private int itemType;
    private int type;
    private Contact contact;
    private ChannelMember channelMember;

    public int getItemType() {
        return itemType;
    }

    public int getType() {
        return type;
    }

    public Contact getContact() {
        return contact;
    }

    public ChannelMember getChannelMember() {
        return channelMember;
    }
}
