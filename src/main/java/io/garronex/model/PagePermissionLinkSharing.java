/*
 * Holds one page's link-sharing setting, identified by a record id and tied to a channel and a
 * channel page, and carries it between Android components as a Parcelable. The Parcel constructor
 * reads the five fields in the same order that writeToParcel writes them, and equality and hashing
 * depend on id alone.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PagePermissionLinkSharing implements Parcelable {

    /**
     * Identity of the record. equals and hashCode compare only this field, so two objects with the
     * same id but different channel, page, type or status count as equal.
     */
    private long id;
    private long channelId;
    private long channelPageId;
    private int linkSharingType;
    private int linkSharingStatus;

    public PagePermissionLinkSharing() {
    }

    /**
     * Must mirror writeToParcel field for field: three longs, then two ints. Reordering either
     * side shifts every later value into the wrong field.
     */
    protected PagePermissionLinkSharing(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        channelPageId = in.readLong();
        linkSharingType = in.readInt();
        linkSharingStatus = in.readInt();
    }

    public static final Creator<PagePermissionLinkSharing> CREATOR = new Creator<PagePermissionLinkSharing>() {
        @Override
        public PagePermissionLinkSharing createFromParcel(Parcel in) {
            return new PagePermissionLinkSharing(in);
        }

        @Override
        public PagePermissionLinkSharing[] newArray(int size) {
            return new PagePermissionLinkSharing[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(channelPageId);
        dest.writeInt(linkSharingType);
        dest.writeInt(linkSharingStatus);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelPageId() {
        return channelPageId;
    }

    public void setChannelPageId(long channelPageId) {
        this.channelPageId = channelPageId;
    }

    public int getLinkSharingType() {
        return linkSharingType;
    }

    public void setLinkSharingType(int linkSharingType) {
        this.linkSharingType = linkSharingType;
    }

    public int getLinkSharingStatus() {
        return linkSharingStatus;
    }

    public void setLinkSharingStatus(int linkSharingStatus) {
        this.linkSharingStatus = linkSharingStatus;
    }

    @Override
    public int hashCode() {
        // A boxed Long hashes by XOR-ing its high and low 32 bits, so id 5 hashes to 5. Objects
        // that are equal by id therefore get equal hashes, as equals requires.
        return new Long(id).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PagePermissionLinkSharing) {
            PagePermissionLinkSharing linkSharing = (PagePermissionLinkSharing) o;
            return linkSharing.getId() == id;
        }
        return false;
    }
}
