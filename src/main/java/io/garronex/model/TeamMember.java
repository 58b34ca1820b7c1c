/*
 * Carries one team member's profile and settings: ids linking the member to a channel, page and
 * team, display details such as name, logo bitmap, logo URL and colour code, integer role, status
 * and mute values, and a set of expand flags. It also owns four restriction lists, made of
 * TeamLocation, TeamAccessWebPage, TeamTimeSlot and TeamLanguage entries, and a list of PageTeam
 * groups. The object crosses component boundaries as a Parcelable, and each nested list is
 * parceled through its element type's CREATOR. Identity rests solely on rapoId: equals and
 * hashCode ignore every other field.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TeamMember implements Parcelable {

    private long id;
    private long channelId;
    private long pageID;
    private String pageFBID;
    private long teamId;
    private String teamFBID;
    private String rapoId;
    private String name;
    /**
     * Unlike logoUrl, this travels through the Parcel as a nested Parcelable object, written with
     * writeParcelable and read back with Bitmap's class loader.
     */
    private Bitmap logo;
    private String logoUrl;
    private String mobileNo;
    private String colorCode;
    private int role;
    private int isChecked;
    private int isPending;
    private int status;

    /**
     * Status and role come in chat, call and page variants, and mute status in chat, call and clog
     * variants; each is a plain int parceled with writeInt and readInt.
     */
    private int chatStatus;
    private int callStatus;
    private int pageStatus;

    private int chatRole;
    private int callRole;
    private int pageRole;

    private int chatMuteStatus;
    private int callMuteStatus;
    private int clogMuteStatus;

    /**
     * The lists start empty rather than null, so callers can add to a new member straight away.
     * The getters hand back these same list objects, so changes made through them alter this
     * member directly.
     */
    private List<TeamLocation> locationList = new ArrayList<>();
    private List<TeamAccessWebPage> webPageList = new ArrayList<>();
    private List<TeamTimeSlot> timeSlotList = new ArrayList<>();
    private List<TeamLanguage> languageList = new ArrayList<>();

    /**
     * Declared beside the restriction lists but parceled after the five expand flags; the Parcel
     * order, not this declaration order, is what the constructor must follow.
     */
    private List<PageTeam> memberGroups = new ArrayList<>();

    /**
     * These five flags travel in the Parcel like the data fields, so their values survive when the
     * member is passed between components.
     */
    private int isLocationsExpand;
    private int isAccessWebPageExpand;
    private int isTimeSlotExpand;
    private int isLanguageExpand;
    private int isConditionsExpand;
    private int onlineStatus;

    public TeamMember() {

    }

    /**
     * Reads each field in the exact sequence writeToParcel writes it. A Parcel holds only values,
     * so one read out of step shifts every later field, typed lists included, onto the wrong data.
     */
    protected TeamMember(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        pageID = in.readLong();
        pageFBID = in.readString();
        teamId = in.readLong();
        teamFBID = in.readString();
        rapoId = in.readString();
        name = in.readString();
        // Passing Bitmap's class loader lets readParcelable resolve the Bitmap CREATOR recorded in
        // the Parcel.
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        logoUrl = in.readString();
        mobileNo = in.readString();
        colorCode = in.readString();
        role = in.readInt();
        isChecked = in.readInt();
        isPending = in.readInt();
        status = in.readInt();
        chatStatus = in.readInt();
        callStatus = in.readInt();
        pageStatus = in.readInt();
        chatRole = in.readInt();
        callRole = in.readInt();
        pageRole = in.readInt();
        chatMuteStatus = in.readInt();
        callMuteStatus = in.readInt();
        clogMuteStatus = in.readInt();
        // Each list is rebuilt through its element type's CREATOR, which must match the
        // writeTypedList call at the same position in writeToParcel.
        locationList = in.createTypedArrayList(TeamLocation.CREATOR);
        webPageList = in.createTypedArrayList(TeamAccessWebPage.CREATOR);
        timeSlotList = in.createTypedArrayList(TeamTimeSlot.CREATOR);
        languageList = in.createTypedArrayList(TeamLanguage.CREATOR);
        isLocationsExpand = in.readInt();
        isAccessWebPageExpand = in.readInt();
        isTimeSlotExpand = in.readInt();
        isLanguageExpand = in.readInt();
        isConditionsExpand = in.readInt();
        // Read after the expand flags, mirroring where writeToParcel puts it rather than where the
        // field is declared.
        memberGroups = in.createTypedArrayList(PageTeam.CREATOR);
        // Last value in the Parcel; a new field has to be appended at the same position on both
        // the write and read sides to keep earlier reads aligned.
        onlineStatus = in.readInt();
    }

    public static final Creator<TeamMember> CREATOR = new Creator<TeamMember>() {
        @Override
        public TeamMember createFromParcel(Parcel in) {
            return new TeamMember(in);
        }

        @Override
        public TeamMember[] newArray(int size) {
            return new TeamMember[size];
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

    public long getPageID() {
        return pageID;
    }

    public void setPageID(long pageID) {
        this.pageID = pageID;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public String getTeamFBID() {
        return teamFBID;
    }

    public void setTeamFBID(String teamFBID) {
        this.teamFBID = teamFBID;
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

    public int getChatRole() {
        return chatRole;
    }

    public void setChatRole(int chatRole) {
        this.chatRole = chatRole;
    }

    public int getCallRole() {
        return callRole;
    }

    public void setCallRole(int callRole) {
        this.callRole = callRole;
    }

    public int getPageRole() {
        return pageRole;
    }

    public void setPageRole(int pageRole) {
        this.pageRole = pageRole;
    }

    public int getChatMuteStatus() {
        return chatMuteStatus;
    }

    public void setChatMuteStatus(int chatMuteStatus) {
        this.chatMuteStatus = chatMuteStatus;
    }

    public int getCallMuteStatus() {
        return callMuteStatus;
    }

    public void setCallMuteStatus(int callMuteStatus) {
        this.callMuteStatus = callMuteStatus;
    }

    public int getClogMuteStatus() {
        return clogMuteStatus;
    }

    public void setClogMuteStatus(int clogMuteStatus) {
        this.clogMuteStatus = clogMuteStatus;
    }

    public List<TeamLocation> getLocationList() {
        return locationList;
    }

    public void setLocationList(List<TeamLocation> locationList) {
        this.locationList = locationList;
    }

    public List<TeamAccessWebPage> getWebPageList() {
        return webPageList;
    }

    public void setWebPageList(List<TeamAccessWebPage> webPageList) {
        this.webPageList = webPageList;
    }

    public List<TeamTimeSlot> getTimeSlotList() {
        return timeSlotList;
    }

    public void setTimeSlotList(List<TeamTimeSlot> timeSlotList) {
        this.timeSlotList = timeSlotList;
    }

    public List<TeamLanguage> getLanguageList() {
        return languageList;
    }

    public void setLanguageList(List<TeamLanguage> languageList) {
        this.languageList = languageList;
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

    public int getIsConditionsExpand() {
        return isConditionsExpand;
    }

    public void setIsConditionsExpand(int isConditionsExpand) {
        this.isConditionsExpand = isConditionsExpand;
    }

    public List<PageTeam> getMemberGroups() {
        return memberGroups;
    }

    public void setMemberGroups(List<PageTeam> memberGroups) {
        this.memberGroups = memberGroups;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    @Override
    public int hashCode() {
        // Hashes rapoId alone, consistent with equals, so a HashSet or HashMap treats two objects
        // with the same rapoId as one member even if their other fields differ.
        return rapoId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares rapoId with case-sensitive String.equals; ids, names, roles and lists are
        // ignored, so contains or indexOf on a list finds a member by rapoId alone.
        return obj instanceof TeamMember ? ((TeamMember)obj).getRapoId().equals(rapoId) : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(pageID);
        dest.writeString(pageFBID);
        dest.writeLong(teamId);
        dest.writeString(teamFBID);
        dest.writeString(rapoId);
        dest.writeString(name);
        // Passes the caller's flags through to the Bitmap's own writeToParcel.
        dest.writeParcelable(logo, flags);
        dest.writeString(logoUrl);
        dest.writeString(mobileNo);
        dest.writeString(colorCode);
        dest.writeInt(role);
        dest.writeInt(isChecked);
        dest.writeInt(isPending);
        dest.writeInt(status);
        dest.writeInt(chatStatus);
        dest.writeInt(callStatus);
        dest.writeInt(pageStatus);
        dest.writeInt(chatRole);
        dest.writeInt(callRole);
        dest.writeInt(pageRole);
        dest.writeInt(chatMuteStatus);
        dest.writeInt(callMuteStatus);
        dest.writeInt(clogMuteStatus);
        // writeTypedList writes each element's content but not its class name, which is why the
        // reading side must name the element CREATOR explicitly.
        dest.writeTypedList(locationList);
        dest.writeTypedList(webPageList);
        dest.writeTypedList(timeSlotList);
        dest.writeTypedList(languageList);
        dest.writeInt(isLocationsExpand);
        dest.writeInt(isAccessWebPageExpand);
        dest.writeInt(isTimeSlotExpand);
        dest.writeInt(isLanguageExpand);
        dest.writeInt(isConditionsExpand);
        dest.writeTypedList(memberGroups);
        dest.writeInt(onlineStatus);
    }
}
