/*
 * Holds one member of a channel as a plain bean that Android can pass between components by
 * flattening it into a Parcel. writeToParcel and the Parcel constructor form a pair: each field is
 * written and read back in the same fixed order, ending with the nested list of
 * MemberPageServiceRuleGroup objects. Adding or moving a field means changing both methods in
 * step. Identity in hash-based collections and list lookups rests only on rapoId, through equals
 * and hashCode.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChannelMember implements Parcelable{
    private long id;
    private long channelId;
    private String rapoId;
    private String name;
    private String mobileNo;
    private Bitmap logo;
    private String logoURL;
    private int role;
    private int status;
    private String colorCode;
    private int isExpanded;

    /**
     * Starts as an empty list so a new member can be filled before any setter runs; the Parcel
     * constructor replaces it with the list it reads.
     */
    private List<MemberPageServiceRuleGroup> memberPageServiceRuleGroupList = new ArrayList<>();

    public ChannelMember() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value, for example reading name where rapoId was written.
     */
    protected ChannelMember(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        rapoId = in.readString();
        name = in.readString();
        mobileNo = in.readString();
        // Passes Bitmap's class loader so readParcelable can rebuild the bitmap object that
        // writeParcelable stored in the same slot.
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        logoURL = in.readString();
        role = in.readInt();
        status = in.readInt();
        colorCode = in.readString();
        isExpanded = in.readInt();
        memberPageServiceRuleGroupList = in.createTypedArrayList(MemberPageServiceRuleGroup.CREATOR);
    }

    /**
     * Used by Parcel readers such as createTypedArrayList to rebuild members from a Parcel.
     */
    public static final Creator<ChannelMember> CREATOR = new Creator<ChannelMember>() {
        @Override
        public ChannelMember createFromParcel(Parcel in) {
            return new ChannelMember(in);
        }

        @Override
        public ChannelMember[] newArray(int size) {
            return new ChannelMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(channelId);
        parcel.writeString(rapoId);
        parcel.writeString(name);
        parcel.writeString(mobileNo);
        parcel.writeParcelable(logo, i);
        parcel.writeString(logoURL);
        parcel.writeInt(role);
        parcel.writeInt(status);
        parcel.writeString(colorCode);
        parcel.writeInt(isExpanded);
        // writeTypedList writes the list size followed by each element, which is what
        // createTypedArrayList in the Parcel constructor expects to read.
        parcel.writeTypedList(memberPageServiceRuleGroupList);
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

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public int getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(int isExpanded) {
        this.isExpanded = isExpanded;
    }

    public List<MemberPageServiceRuleGroup> getMemberPageServiceRuleGroupList() {
        return memberPageServiceRuleGroupList;
    }

    public void setMemberPageServiceRuleGroupList(List<MemberPageServiceRuleGroup> memberPageServiceRuleGroupList) {
        this.memberPageServiceRuleGroupList = memberPageServiceRuleGroupList;
    }

    @Override
    public int hashCode() {
        // Hashes only rapoId so that the hash agrees with equals, which also looks only at rapoId;
        // two members with the same rapoId but different ids land in the same bucket and count as
        // equal.
        return rapoId.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        // Any other type, including null, falls through to false; a ChannelMember matches when its
        // rapoId equals this one's, whatever its id, name or other fields hold.
        if (o instanceof ChannelMember){

            ChannelMember channelMemberObj = (ChannelMember)o;
            if (channelMemberObj.getRapoId().equals(rapoId)){
                return true;
            }
        }
        return false;
    }
}
