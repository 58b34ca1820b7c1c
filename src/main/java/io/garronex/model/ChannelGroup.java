/*
 * Models a channel group with its member list and a list of MemberPageServiceRuleGroup entries,
 * and carries both lists through Android Parcels. writeToParcel and the Parcel constructor must
 * keep the same field order, with the two typed lists last. Identity is by the fbId string rather
 * than the numeric id, so equals and hashCode depend on fbId being set.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChannelGroup implements Parcelable {

    private long id;
    private String fbId;
    private long channelId;
    private String title;
    private String crBy;
    private long crDate;
    /**
     * isChecked and isExpanded are kept and parcelled as ints, not booleans.
     */
    private int isChecked;
    private int isExpanded;
    private List<ChannelGroupMember> membersList;
    private List<MemberPageServiceRuleGroup> memberPageServiceRuleGroupList;


    public ChannelGroup() {
        membersList = new ArrayList<ChannelGroupMember>();
        memberPageServiceRuleGroupList = new ArrayList<MemberPageServiceRuleGroup>();
    }

    /**
     * The empty lists assigned first are replaced when the typed lists are read below, and become
     * null if writeTypedList was given null.
     */
    protected ChannelGroup(Parcel in) {
        membersList = new ArrayList<ChannelGroupMember>();
        memberPageServiceRuleGroupList = new ArrayList<MemberPageServiceRuleGroup>();
        id = in.readLong();
        fbId = in.readString();
        channelId = in.readLong();
        title = in.readString();
        crBy = in.readString();
        crDate = in.readLong();
        isChecked = in.readInt();
        isExpanded = in.readInt();
        // Each list is rebuilt with its element type's CREATOR; members are read before rule
        // groups, mirroring writeToParcel.
        membersList = in.createTypedArrayList(ChannelGroupMember.CREATOR);
        memberPageServiceRuleGroupList = in.createTypedArrayList(MemberPageServiceRuleGroup.CREATOR);
    }


    /**
     * Values are written in the exact order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fbId);
        dest.writeLong(channelId);
        dest.writeString(title);
        dest.writeString(crBy);
        dest.writeLong(crDate);
        dest.writeInt(isChecked);
        dest.writeInt(isExpanded);
        dest.writeTypedList(membersList);
        dest.writeTypedList(memberPageServiceRuleGroupList);
    }

    /**
     * Lets Android rebuild a ChannelGroup, or an array of them, from a Parcel.
     */
    public static final Creator<ChannelGroup> CREATOR = new Creator<ChannelGroup>() {
        @Override
        public ChannelGroup createFromParcel(Parcel in) {
            return new ChannelGroup(in);
        }

        @Override
        public ChannelGroup[] newArray(int size) {
            return new ChannelGroup[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCrBy() {
        return crBy;
    }

    public void setCrBy(String crBy) {
        this.crBy = crBy;
    }

    public long getCrDate() {
        return crDate;
    }

    public void setCrDate(long crDate) {
        this.crDate = crDate;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    public int getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(int isExpanded) {
        this.isExpanded = isExpanded;
    }

    public List<ChannelGroupMember> getMembersList() {
        return membersList;
    }

    public void setMembersList(List<ChannelGroupMember> membersList) {
        this.membersList = membersList;
    }

    public List<MemberPageServiceRuleGroup> getMemberPageServiceRuleGroupList() {
        return memberPageServiceRuleGroupList;
    }

    public void setMemberPageServiceRuleGroupList(List<MemberPageServiceRuleGroup> memberPageServiceRuleGroupList) {
        this.memberPageServiceRuleGroupList = memberPageServiceRuleGroupList;
    }

    /**
     * Returns true only when the other group's fbId is non-null and equals this one's; id, title
     * and members are ignored, and a group with a null fbId matches no group.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelGroup)) {
            return false;
        }

        ChannelGroup channelGroup = (ChannelGroup) obj;
        return (channelGroup.getFbId() != null && channelGroup.getFbId().equals(fbId));
    }

    /**
     * Uses fbId so it stays consistent with equals; a null fbId hashes to 0.
     */
    @Override
    public int hashCode() {
        return this.fbId == null ? 0 : this.fbId.hashCode();
    }

    public String toString() {
        return title;
    }

    /**
     * 0: nothing in the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
