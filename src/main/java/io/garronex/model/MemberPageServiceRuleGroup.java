/*
 * Joins one member, one page, one service rule and one group into a single row, and parcels it
 * field by field for passing between Android components. The chat rule travels as a nested
 * Parcelable between the page fields and the group fields. Equality is loose: two rows match on
 * the member id or, failing that, on the chat rule's FbID. Hashed collections therefore put every
 * row in one bucket and compare each one by equals.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberPageServiceRuleGroup implements Parcelable {
    private long id;

    //member info
    private String memberRapoId;

    //page info
    private String pageFBID;
    private String pageTitle;


    //rule info
    private int serviceType;
    private ChatRule chatRule;

    //group info
    private String groupFBID;
    private String groupTitle;
    private int role;

    public MemberPageServiceRuleGroup() {
    }

    /**
     * Field order mirrors writeToParcel, including the nested chat rule read with ChatRule's class
     * loader; a mismatch misreads every field after it.
     */
    protected MemberPageServiceRuleGroup(Parcel in) {
        id = in.readLong();
        memberRapoId = in.readString();
        pageFBID = in.readString();
        pageTitle = in.readString();
        serviceType = in.readInt();
        chatRule = in.readParcelable(ChatRule.class.getClassLoader());
        groupFBID = in.readString();
        groupTitle = in.readString();
        role = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(memberRapoId);
        dest.writeString(pageFBID);
        dest.writeString(pageTitle);
        dest.writeInt(serviceType);
        dest.writeParcelable(chatRule, flags);
        dest.writeString(groupFBID);
        dest.writeString(groupTitle);
        dest.writeInt(role);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MemberPageServiceRuleGroup> CREATOR = new Creator<MemberPageServiceRuleGroup>() {
        @Override
        public MemberPageServiceRuleGroup createFromParcel(Parcel in) {
            return new MemberPageServiceRuleGroup(in);
        }

        @Override
        public MemberPageServiceRuleGroup[] newArray(int size) {
            return new MemberPageServiceRuleGroup[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMemberRapoId() {
        return memberRapoId;
    }

    public void setMemberRapoId(String memberRapoId) {
        this.memberRapoId = memberRapoId;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public ChatRule getChatRule() {
        return chatRule;
    }

    public void setChatRule(ChatRule chatRule) {
        this.chatRule = chatRule;
    }

    public String getGroupFBID() {
        return groupFBID;
    }

    public void setGroupFBID(String groupFBID) {
        this.groupFBID = groupFBID;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /**
     * Returns the same value for every entry, because equals can match on either memberRapoId or
     * the chat rule FbID.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MemberPageServiceRuleGroup))
            return false;
        MemberPageServiceRuleGroup memberPageServiceRuleGroup = (MemberPageServiceRuleGroup) obj;

        // Matches when the other row has a non-null member id equal to this one. A null member id
        // on the other row skips this test and falls through to the rule comparison.
        if (memberPageServiceRuleGroup.getMemberRapoId() != null && memberPageServiceRuleGroup.getMemberRapoId().equals(memberRapoId)) {
            return true;
        }
        // Compares chat rule FbIDs, so rows for different members still match when they share a
        // rule: rows with member ids A and B and the same rule FbID count as equal. Both chat
        // rules, and the other row's rule FbID, must be non-null here.
        if (memberPageServiceRuleGroup.getChatRule().getFbID().equals(chatRule.getFbID())) {
            return true;
        }
        return false;
    }
}
