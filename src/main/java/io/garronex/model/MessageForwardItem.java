/*
 * Mutable row model for choosing where a message is forwarded: an id, the uId key, itemType and
 * type codes, and either a Contact or a RapoChat in channelConversation, filled through setters.
 * Two rows with the same uId count as one entry whichever of the two references they hold.
 */
package io.garronex.model;

public class MessageForwardItem {

    private int id;
    private String uId;
    private int itemType;
    private int type;
    private Contact contact;
    private RapoChat channelConversation;

    public void setId(int id) {
        this.id = id;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public RapoChat getChannelConversation() {
        return channelConversation;
    }

    public void setChannelConversation(RapoChat channelConversation) {
        this.channelConversation = channelConversation;
    }

    // Identity is uId alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        // A null uId gives 0, which stays consistent because equals lets such a row match only
        // itself.
        return uId == null ? 0 : uId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets a subclass instance with the same uId match; a null uId makes equals
        // fall back to identity alone.
        return o == this || o instanceof MessageForwardItem && uId != null && uId.equals(((MessageForwardItem) o).uId);
    }
}
