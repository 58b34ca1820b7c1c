/*
 * Describes one member of a channel team as a Parcelable bean: ids and keys tying it to a channel
 * and a team, display data, two int roles and a set of int status and mute fields. The Parcel
 * constructor and writeToParcel share one field order, ending with pageData and then the member's
 * pages and teams. Those teams are RapoChannelTeam objects that write their own member lists in
 * turn, so one parcel carries the nested teams and members reachable from this member. Equality
 * uses the key alone, and two comparators sort members by name or by role.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RapoChannelTeamMember implements Parcelable {

    private long id;
    private String key;
    private long chId;
    private String chKey;
    /**
     * teamId and teamKey name the member's team by id and key, and are stored separately from the
     * memberTeams list below.
     */
    private long teamId;
    private String teamKey;

    private String name;
    /**
     * The bitmap and the URL string are held and parcelled independently, and either may be null.
     */
    private Bitmap logo;
    private String logoUrl;
    private String mobileNo;
    private String colorCode;
    /**
     * role is the value OrderByOwnerAndSuperAdmins sorts on, while channelRole is only stored and
     * parcelled.
     */
    private int role;
    private int channelRole;
    private int isChecked;
    private int isPending;
    private int availability;
    private int status;
    /**
     * Each status and mute field is a plain int parcelled with writeInt, so any value set here
     * survives a round trip unchanged.
     */
    private int chatStatus;
    private int callStatus;
    private int boardStatus;
    private int circleStatus;
    private int trackStatus;
    private int sportsStatus;
    private int chatMuteStatus;
    private int callMuteStatus;
    private int boardMuteStatus;
    private int isChanged;
    private int superAdminStatus;
    /**
     * Both lists start empty for a member built with new, but the Parcel constructor replaces them
     * with what the Parcel holds, which can be null.
     */
    private List<RapoChannelPage> memberPages = new ArrayList<>();
    private List<RapoChannelTeam> memberTeams = new ArrayList<>();
    /**
     * Parcelled as its own string beside memberPages, and this class does not keep the two in
     * step.
     */
    private String pageData;

    public RapoChannelTeamMember() {
    }

    /**
     * Reads in the same order writeToParcel writes, with pageData read before the two lists;
     * moving a field on one side only shifts every later read.
     */
    protected RapoChannelTeamMember(Parcel in) {
        id = in.readLong();
        key = in.readString();
        chId = in.readLong();
        chKey = in.readString();
        teamId = in.readLong();
        teamKey = in.readString();
        name = in.readString();
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        logoUrl = in.readString();
        mobileNo = in.readString();
        colorCode = in.readString();
        role = in.readInt();
        channelRole = in.readInt();
        isChecked = in.readInt();
        isPending = in.readInt();
        availability = in.readInt();
        status = in.readInt();
        chatStatus = in.readInt();
        callStatus = in.readInt();
        boardStatus = in.readInt();
        circleStatus = in.readInt();
        trackStatus = in.readInt();
        sportsStatus = in.readInt();
        chatMuteStatus = in.readInt();
        callMuteStatus = in.readInt();
        boardMuteStatus = in.readInt();
        isChanged = in.readInt();
        superAdminStatus = in.readInt();
        pageData = in.readString();
        memberPages = in.createTypedArrayList(RapoChannelPage.CREATOR);
        // Rebuilds each team through RapoChannelTeam.CREATOR, which reads that team's member list,
        // so reading one member can rebuild several levels of nested objects.
        memberTeams = in.createTypedArrayList(RapoChannelTeam.CREATOR);
    }

    /**
     * Android looks up this static field by the name CREATOR, and RapoChannelTeam uses it to read
     * its memberList.
     */
    public static final Creator<RapoChannelTeamMember> CREATOR = new Creator<RapoChannelTeamMember>() {
        @Override
        public RapoChannelTeamMember createFromParcel(Parcel in) {
            return new RapoChannelTeamMember(in);
        }

        @Override
        public RapoChannelTeamMember[] newArray(int size) {
            return new RapoChannelTeamMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeLong(chId);
        dest.writeString(chKey);
        dest.writeLong(teamId);
        dest.writeString(teamKey);
        dest.writeString(name);
        // The flags are handed on to the bitmap's own writeToParcel, and a null logo writes a null
        // marker that reads back as null.
        dest.writeParcelable(logo, flags);
        dest.writeString(logoUrl);
        dest.writeString(mobileNo);
        dest.writeString(colorCode);
        dest.writeInt(role);
        dest.writeInt(channelRole);
        dest.writeInt(isChecked);
        dest.writeInt(isPending);
        dest.writeInt(availability);
        dest.writeInt(status);
        dest.writeInt(chatStatus);
        dest.writeInt(callStatus);
        dest.writeInt(boardStatus);
        dest.writeInt(circleStatus);
        dest.writeInt(trackStatus);
        dest.writeInt(sportsStatus);
        dest.writeInt(chatMuteStatus);
        dest.writeInt(callMuteStatus);
        dest.writeInt(boardMuteStatus);
        dest.writeInt(isChanged);
        dest.writeInt(superAdminStatus);
        dest.writeString(pageData);
        dest.writeTypedList(memberPages);
        // Each team here writes its whole member list, so the parcel size depends on the teams and
        // members reachable from this member.
        dest.writeTypedList(memberTeams);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
    }

    public String getChKey() {
        return chKey;
    }

    public void setChKey(String chKey) {
        this.chKey = chKey;
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public String getTeamKey() {
        return teamKey;
    }

    public void setTeamKey(String teamKey) {
        this.teamKey = teamKey;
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

    public int getChannelRole() {
        return channelRole;
    }

    public void setChannelRole(int channelRole) {
        this.channelRole = channelRole;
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

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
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

    public int getBoardStatus() {
        return boardStatus;
    }

    public void setBoardStatus(int boardStatus) {
        this.boardStatus = boardStatus;
    }

    public int getCircleStatus() {
        return circleStatus;
    }

    public void setCircleStatus(int circleStatus) {
        this.circleStatus = circleStatus;
    }

    public int getTrackStatus() {
        return trackStatus;
    }

    public void setTrackStatus(int trackStatus) {
        this.trackStatus = trackStatus;
    }

    public int getSportsStatus() {
        return sportsStatus;
    }

    public void setSportsStatus(int sportsStatus) {
        this.sportsStatus = sportsStatus;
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

    public int getBoardMuteStatus() {
        return boardMuteStatus;
    }

    public void setBoardMuteStatus(int boardMuteStatus) {
        this.boardMuteStatus = boardMuteStatus;
    }

    public int getIsChanged() {
        return isChanged;
    }

    public void setIsChanged(int isChanged) {
        this.isChanged = isChanged;
    }

    public int getSuperAdminStatus() {
        return superAdminStatus;
    }

    public void setSuperAdminStatus(int superAdminStatus) {
        this.superAdminStatus = superAdminStatus;
    }

    public String getPageData() {
        return pageData;
    }

    public void setPageData(String pageData) {
        this.pageData = pageData;
    }

    public List<RapoChannelPage> getMemberPages() {
        return memberPages;
    }

    public void setMemberPages(List<RapoChannelPage> memberPages) {
        this.memberPages = memberPages;
    }

    public List<RapoChannelTeam> getMemberTeams() {
        return memberTeams;
    }

    public void setMemberTeams(List<RapoChannelTeam> memberTeams) {
        this.memberTeams = memberTeams;
    }

    /**
     * Hashes the key only, matching equals, so members with the same key share a hash bucket.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Compares keys only, calling getKey on the other member and testing it against this member's
     * key, and ignores name, role and the lists.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RapoChannelTeamMember && ((RapoChannelTeamMember) obj).getKey().equals(key);
    }

    /**
     * Orders members by name ascending with a case-sensitive String.compareTo, reduced to -1, 0 or
     * 1, e.g. "Ann" before "Bob".
     */
    public static Comparator<RapoChannelTeamMember> OrderByNameASC = new Comparator<RapoChannelTeamMember>() {

        @Override
        public int compare(RapoChannelTeamMember lhs, RapoChannelTeamMember rhs) {
            if (lhs.getName().compareTo(rhs.getName())==0){
                return 0;
            }else if (lhs.getName().compareTo(rhs.getName())>0){
                return 1;
            }else return -1;

        }
    };

    /**
     * Orders members by role ascending, so roles 1 and 3 put the role-1 member first.
     */
    public static Comparator<RapoChannelTeamMember> OrderByOwnerAndSuperAdmins = new Comparator<RapoChannelTeamMember>() {

        @Override
        public int compare(RapoChannelTeamMember lhs, RapoChannelTeamMember rhs) {
            // Equal roles return 0, and because Collections.sort and List.sort are stable, sorting
            // by name first and then with this comparator keeps names in order within each role.
            if (lhs.getRole()== rhs.getRole()){
                return 0;
            }else if (lhs.getRole()>rhs.getRole()){
                return 1;
            }else return -1;

        }
    };
}
