/*
 * Models a team attached to a channel page, with its title, creator, creation time, service
 * fields, a set of int flags and five child lists (members, locations, accessible web pages, time
 * slots, languages), and passes it between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor walk the fields in one fixed order, with the lists placed between
 * isExpand and the later expand flags, so both must be edited together. Equality and hashing use
 * teamFBID rather than id, and toString yields the team title.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PageTeam implements Parcelable {

    /**
     * Local record id. Unlike the other models in this package, it takes no part in equals or
     * hashCode.
     */
    private long id;
    private long channelId;
    private long pageId;
    private String pageFBID;
    /**
     * Key for equals and hashCode. A team whose teamFBID is null equals no other team, including
     * one that also has a null teamFBID.
     */
    private String teamFBID;
    private int serviceType;
    private long serviceId;
    private String teamTitle;
    private String crBy;
    private long crDate;
    /**
     * The is* values are stored as ints and travel through the Parcel as plain ints. Nothing in
     * this class limits them to 0 or 1.
     */
    private int isChecked;
    private int isDefault;
    private int isExpand;
    private int isLocationsExpand;
    private int isAccessWebPageExpand;
    private int isTimeSlotExpand;
    private int isLanguageExpand;
    /**
     * Each list starts empty with the no-argument constructor, but the Parcel constructor replaces
     * all five with what createTypedArrayList returns. The setters store the caller's list object
     * itself, so later changes the caller makes to it show up here.
     */
    private List<TeamMember> teamMemberList = new ArrayList<>();
    private List<TeamLocation> teamLocationList = new ArrayList<>();
    private List<TeamAccessWebPage> teamAccessWebPageList = new ArrayList<>();
    private List<TeamTimeSlot> teamTimeSlotList = new ArrayList<>();
    private List<TeamLanguage> teamLanguageList = new ArrayList<>();
    private int chatStatus;
    private int callStatus;
    private int pageStatus;

    public PageTeam() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: three longs, two strings, an int, a long,
     * two strings, a long, three ints, the five typed lists, then seven ints. Moving one read out
     * of step misassigns every later field.
     */
    protected PageTeam(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        teamFBID = in.readString();
        serviceType = in.readInt();
        serviceId = in.readLong();
        teamTitle = in.readString();
        crBy = in.readString();
        crDate = in.readLong();
        isChecked = in.readInt();
        isDefault = in.readInt();
        isExpand = in.readInt();
        // Each list is rebuilt with its element type's CREATOR. A list written as null by
        // writeTypedList comes back as null here, not as an empty list.
        teamMemberList = in.createTypedArrayList(TeamMember.CREATOR);
        teamLocationList = in.createTypedArrayList(TeamLocation.CREATOR);
        teamAccessWebPageList = in.createTypedArrayList(TeamAccessWebPage.CREATOR);
        teamTimeSlotList = in.createTypedArrayList(TeamTimeSlot.CREATOR);
        teamLanguageList = in.createTypedArrayList(TeamLanguage.CREATOR);
        isLocationsExpand = in.readInt();
        isAccessWebPageExpand = in.readInt();
        isTimeSlotExpand = in.readInt();
        isLanguageExpand = in.readInt();
        chatStatus = in.readInt();
        callStatus = in.readInt();
        pageStatus = in.readInt();
    }

    public static final Creator<PageTeam> CREATOR = new Creator<PageTeam>() {
        @Override
        public PageTeam createFromParcel(Parcel in) {
            return new PageTeam(in);
        }

        @Override
        public PageTeam[] newArray(int size) {
            return new PageTeam[size];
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
        dest.writeLong(pageId);
        dest.writeString(pageFBID);
        dest.writeString(teamFBID);
        dest.writeInt(serviceType);
        dest.writeLong(serviceId);
        dest.writeString(teamTitle);
        dest.writeString(crBy);
        dest.writeLong(crDate);
        dest.writeInt(isChecked);
        dest.writeInt(isDefault);
        dest.writeInt(isExpand);
        // writeTypedList stores the size and then each element through that element's own
        // writeToParcel, so the element classes must also keep their read and write order
        // symmetric.
        dest.writeTypedList(teamMemberList);
        dest.writeTypedList(teamLocationList);
        dest.writeTypedList(teamAccessWebPageList);
        dest.writeTypedList(teamTimeSlotList);
        dest.writeTypedList(teamLanguageList);
        dest.writeInt(isLocationsExpand);
        dest.writeInt(isAccessWebPageExpand);
        dest.writeInt(isTimeSlotExpand);
        dest.writeInt(isLanguageExpand);
        dest.writeInt(chatStatus);
        dest.writeInt(callStatus);
        dest.writeInt(pageStatus);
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

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public String getTeamFBID() {
        return teamFBID;
    }

    public void setTeamFBID(String teamFBID) {
        this.teamFBID = teamFBID;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getTeamTitle() {
        return teamTitle;
    }

    public void setTeamTitle(String teamTitle) {
        this.teamTitle = teamTitle;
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

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public int getIsExpand() {
        return isExpand;
    }

    public void setIsExpand(int isExpand) {
        this.isExpand = isExpand;
    }

    public List<TeamMember> getTeamMemberList() {
        return teamMemberList;
    }

    public void setTeamMemberList(List<TeamMember> teamMemberList) {
        this.teamMemberList = teamMemberList;
    }

    public List<TeamLocation> getTeamLocationList() {
        return teamLocationList;
    }

    public void setTeamLocationList(List<TeamLocation> teamLocationList) {
        this.teamLocationList = teamLocationList;
    }

    public List<TeamAccessWebPage> getTeamAccessWebPageList() {
        return teamAccessWebPageList;
    }

    public void setTeamAccessWebPageList(List<TeamAccessWebPage> teamAccessWebPageList) {
        this.teamAccessWebPageList = teamAccessWebPageList;
    }

    public List<TeamTimeSlot> getTeamTimeSlotList() {
        return teamTimeSlotList;
    }

    public void setTeamTimeSlotList(List<TeamTimeSlot> teamTimeSlotList) {
        this.teamTimeSlotList = teamTimeSlotList;
    }

    public List<TeamLanguage> getTeamLanguageList() {
        return teamLanguageList;
    }

    public void setTeamLanguageList(List<TeamLanguage> teamLanguageList) {
        this.teamLanguageList = teamLanguageList;
    }

    public int getIsLocationsExpand() {
        return isLocationsExpand;
    }

    public void setIsLocationsExpand(int isLocationsExpand) {
        this.isLocationsExpand = isLocationsExpand;
    }

    public int getIsAccessWebPageExpand() {
        return isAccessWebPageExpand;
    }

    public void setIsAccessWebPageExpand(int isAccessWebPageExpand) {
        this.isAccessWebPageExpand = isAccessWebPageExpand;
    }

    public int getIsTimeSlotExpand() {
        return isTimeSlotExpand;
    }

    public void setIsTimeSlotExpand(int isTimeSlotExpand) {
        this.isTimeSlotExpand = isTimeSlotExpand;
    }

    public int getIsLanguageExpand() {
        return isLanguageExpand;
    }

    public void setIsLanguageExpand(int isLanguageExpand) {
        this.isLanguageExpand = isLanguageExpand;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(int chatStatus) {
        this.chatStatus = chatStatus;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public int getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(int pageStatus) {
        this.pageStatus = pageStatus;
    }

    @Override
    public String toString() {
        // Returns the title directly, so a team with no title yields null from toString.
        return getTeamTitle();
    }

    @Override
    public int hashCode() {
        // Hashes teamFBID to match equals below, which keeps teams that compare equal in the same
        // hash bucket.
        return teamFBID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Returns true only when both teams carry a non-null teamFBID with the same text. For
        // example, two teams with ids 1 and 2 that both have teamFBID "t" are equal, because id
        // and title are ignored.
        if (o instanceof PageTeam && teamFBID != null) {
            PageTeam team = (PageTeam) o;
            if (team.getTeamFBID() != null && team.getTeamFBID().equals(teamFBID)) {
                return true;
            }
        }
        return false;
    }
}
