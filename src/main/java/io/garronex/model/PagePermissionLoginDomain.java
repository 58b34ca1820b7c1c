/*
 * Describes a login domain entry for a channel page: a domain name with an int permission and an
 * item type, plus the ids of the record, channel and page. It moves through Parcels with the
 * reading constructor and writeToParcel sharing one field order, and equals and hashCode compare
 * the record id only.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PagePermissionLoginDomain implements Parcelable {

    private long id;
    private long channel_id;
    private long channel_page_id;
    private String domain_name;
    private int permission;
    private int itemType;

    public PagePermissionLoginDomain() {
    }

    /**
     * The order here is three longs, a string, then two ints, matching writeToParcel. Any change
     * to one side has to be made on the other as well.
     */
    protected PagePermissionLoginDomain(Parcel in) {
        id = in.readLong();
        channel_id = in.readLong();
        channel_page_id = in.readLong();
        domain_name = in.readString();
        permission = in.readInt();
        itemType = in.readInt();
    }

    public static final Creator<PagePermissionLoginDomain> CREATOR = new Creator<PagePermissionLoginDomain>() {
        @Override
        public PagePermissionLoginDomain createFromParcel(Parcel in) {
            return new PagePermissionLoginDomain(in);
        }

        @Override
        public PagePermissionLoginDomain[] newArray(int size) {
            return new PagePermissionLoginDomain[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channel_id);
        dest.writeLong(channel_page_id);
        // writeString accepts a null domain_name and readString returns null for it, so an entry
        // without a domain survives the round trip with the name still null.
        dest.writeString(domain_name);
        dest.writeInt(permission);
        dest.writeInt(itemType);

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(long channel_id) {
        this.channel_id = channel_id;
    }

    public long getChannel_page_id() {
        return channel_page_id;
    }

    public void setChannel_page_id(long channel_page_id) {
        this.channel_page_id = channel_page_id;
    }

    public String getDomain_name() {
        return domain_name;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int hashCode() {
        return new Long(id).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PagePermissionLoginDomain) {
            PagePermissionLoginDomain loginDomain = (PagePermissionLoginDomain) o;
            // Only id decides equality, so a list or set treats entries with the same id as one
            // even if their domain or permission differ. hashCode above uses the same id to stay
            // consistent with this.
            return loginDomain.getId() == id;
        }
        return false;
    }
}
