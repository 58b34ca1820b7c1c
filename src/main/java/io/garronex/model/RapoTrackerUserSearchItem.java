package io.garronex.model;

public class RapoTrackerUserSearchItem {

    private int id;
    private String uId;
    private int itemType;
    private int type;
    private int role;
    private Contact contact;
    private RapoChatUser trackerUser;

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

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public RapoChatUser getTrackerUser() {
        return trackerUser;
    }

    public void setTrackerUser(RapoChatUser trackerUser) {
        this.trackerUser = trackerUser;
    }

    // Identity is uId alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        return uId == null ? 0 : uId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof RapoTrackerUserSearchItem && uId != null && uId.equals(((RapoTrackerUserSearchItem) o).uId);
    }
}
