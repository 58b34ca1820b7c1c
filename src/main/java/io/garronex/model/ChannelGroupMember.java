/*
 * Represents one member of a channel group, with name, mobile number, colour code, role, status
 * values and an optional logo Bitmap, and moves it through Android Parcels so ChannelGroup can
 * carry a list of them. Identity is the rapoId string alone, used by both equals and hashCode. The
 * Parcel constructor reads values in the order writeToParcel writes them, with the Bitmap nested
 * as a Parcelable between name and logoUrl.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ChannelGroupMember implements Parcelable {

    private long id;
    private long channelId;
    private long groupId;
    /**
     * A string kept next to the numeric groupId; both are parcelled, the long first.
     */
    private String groupFBID;
    private String rapoId;
    private String name;
    /**
     * Parcelled with writeParcelable, which records a null marker when no logo is set, so
     * readParcelable then returns null.
     */
    private Bitmap logo;
    private String logoUrl;
    private String mobileNo;
    private String colorCode;
    private int role;
    private int isChecked;
    private int isPending;
    private int status;

    public ChannelGroupMember() {

    }

    /**
     * Reads each value in writeToParcel's order; a change to one method must be made in the other.
     */
    protected ChannelGroupMember(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        groupId = in.readLong();
        groupFBID = in.readString();
        rapoId = in.readString();
        name = in.readString();
        // Bitmap's class loader lets readParcelable resolve the Bitmap creator named in the
        // parcel.
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        logoUrl = in.readString();
        mobileNo = in.readString();
        colorCode = in.readString();
        role = in.readInt();
        isChecked = in.readInt();
        isPending = in.readInt();
        status = in.readInt();
    }

    /**
     * flags are handed on to the nested Bitmap so it is written under the same flags as this
     * object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(groupId);
        dest.writeString(groupFBID);
        dest.writeString(rapoId);
        dest.writeString(name);
        dest.writeParcelable(logo, flags);
        dest.writeString(logoUrl);
        dest.writeString(mobileNo);
        dest.writeString(colorCode);
        dest.writeInt(role);
        dest.writeInt(isChecked);
        dest.writeInt(isPending);
        dest.writeInt(status);
    }

    /**
     * Returns 0: no file descriptors are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ChannelGroup's Parcel constructor passes this to createTypedArrayList to rebuild
     * membersList.
     */
    public static final Creator<ChannelGroupMember> CREATOR = new Creator<ChannelGroupMember>() {
        @Override
        public ChannelGroupMember createFromParcel(Parcel in) {
            return new ChannelGroupMember(in);
        }

        @Override
        public ChannelGroupMember[] newArray(int size) {
            return new ChannelGroupMember[size];
        }
    };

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

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupFBID() {
        return groupFBID;
    }

    public void setGroupFBID(String groupFBID) {
        this.groupFBID = groupFBID;
    }

    public String getRapoId() {
        return rapoId;
    }

    public void setRapoId(String rapoId) {
        this.rapoId = rapoId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    public int getIsPending() {
        return isPending;
    }

    public void setIsPending(int isPending) {
        this.isPending = isPending;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Members match when the other's rapoId is non-null and equal to this one's; name, logo and
     * group ids play no part, and a member with a null rapoId matches none.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelGroupMember)) {
            return false;
        }
        ChannelGroupMember channelGroupMember = (ChannelGroupMember) obj;
        return (channelGroupMember.getRapoId() != null && channelGroupMember.getRapoId().equals(rapoId));
    }

    /**
     * Returns the name, which is null until set.
     */
    public String toString() {
        return name;
    }

    /**
     * Hashes rapoId, or returns 0 when it is null, in line with equals.
     */
    @Override
    public int hashCode() {
        return this.rapoId == null ? 0 : this.rapoId.hashCode();
    }


}
