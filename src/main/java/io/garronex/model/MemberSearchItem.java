/*
 * Mutable row model for member search: an id, the uId key, itemType and type codes, a role and an
 * optional Contact, all filled through setters. Only itemType, type, role and contact have
 * getters.
 */
package io.garronex.model;

/** What the member search lists share: a contact or a member row, identified by uId alone. */
public class MemberSearchItem {

    private int id;
    private String uId;
    private int itemType;
    private int type;
    private int role;
    private Contact contact;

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

    // Identity is uId alone (within one kind of item); the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        return uId == null ? 0 : uId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // It compares getClass rather than using instanceof, so a subclass instance never equals a
        // base instance even when both hold the same uId. A null uId makes a row equal only to
        // itself, while its hash is 0.
        return o == this || o != null && o.getClass() == getClass() && uId != null && uId.equals(((MemberSearchItem) o).uId);
    }
}
