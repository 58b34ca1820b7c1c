package io.garronex.model;

public class RapoCircleUserSearchItem {

    private int id;
    private String uId;
    private int itemType;
    private int type;
    private int role;
    private Contact contact;
    private RapoChatUser circleUser;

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

    public RapoChatUser getCircleUser() {
        return circleUser;
    }

    public void setCircleUser(RapoChatUser circleUser) {
        this.circleUser = circleUser;
    }

    // Identity is uId alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        return uId == null ? 0 : uId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof RapoCircleUserSearchItem && uId != null && uId.equals(((RapoCircleUserSearchItem) o).uId);
    }
}
