/*
 * Holds one channel team as a mutable bean that Android can pass between components as a
 * Parcelable. The Parcel constructor and writeToParcel handle every field in one fixed sequence,
 * so a field must sit at the same position in both. Nested lists of chats, tournaments, pages,
 * members, locations, web pages, time slots and languages are written and rebuilt through each
 * element type's own CREATOR. Equality and hashing rest on the key string alone, and two static
 * comparators order teams by name. Getters return the live lists, not copies, so a caller that
 * adds to one changes the team itself.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RapoChannelTeam implements Parcelable{
    private long id;
    /**
     * The key is the only field that equals and hashCode look at, while id is stored and parcelled
     * but plays no part in identity.
     */
    private String key;
    private long chId;
    private String chKey;
    /**
     * Set by the one-argument constructor and otherwise left at 0 until setService is called.
     */
    private int service;
    private String name;
    private String colorCode;
    private String crBy;
    private long crDate;
    /**
     * Kept as an int flag rather than a boolean and parcelled with writeInt, so any int value
     * round-trips unchanged.
     */
    private int isDefault;
    private int isExpand;

    //Invitation data
    private String inviteKey;
    /**
     * Each of these strings is parcelled as it stands and sits beside a matching list below, and
     * nothing in this class keeps a string and its list in step.
     */
    private String circlesData;
    private String tracksData;
    private String tournamentsData;
    private String pagesData;
    private String locationsData;
    private String languagesData;
    private String websitesData;
    private String timeslotsData;

    /**
     * The bitmap travels inside the Parcel with the rest of the team through writeParcelable, and
     * a null bitmap is allowed and comes back as null.
     */
    private Bitmap inviteQRCode;
    private long inviteExpires;
    private String inviteSchedule;
    private String inviteMessage;

    //Selected items for team
    private List<RapoChat> circleList = new ArrayList<>();
    /**
     * Every list starts empty for a team built with new, but the Parcel constructor replaces each
     * one with whatever the Parcel holds.
     */
    private List<RapoChat> trackerList = new ArrayList<>();
    private List<RapoTournament> tournamentList = new ArrayList<>();
    private List<RapoChannelPage> pageList = new ArrayList<>();
    private List<RapoChannelTeamMember> memberList = new ArrayList<>();

    private List<TeamLocation> teamLocationList = new ArrayList<>();
    private List<TeamAccessWebPage> teamAccessWebPageList = new ArrayList<>();
    private List<TeamTimeSlot> teamTimeSlotList = new ArrayList<>();
    private List<TeamLanguage> teamLanguageList = new ArrayList<>();

    /**
     * These section flags are ints that sit apart from isExpand, and each is parcelled on its own.
     */
    private int isLocationsExpand;
    private int isAccessWebPageExpand;
    private int isTimeSlotExpand;
    private int isLanguageExpand;
    /**
     * The only boolean flag here, so it is parcelled as a single byte instead of an int.
     */
    private boolean isRoleChanged;
    private int isSelected;
    private int role;
    private int isScheduleTouched;

    private int isInviteMessageTouched;
    private int isAllSelected;

    /**
     * Only service is set, every other scalar keeps its Java default and the lists stay empty.
     */
    public RapoChannelTeam(int service) {
        this.service = service;
    }

    public RapoChannelTeam() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and a Parcel has no field
     * names, so reordering or adding a field on one side only makes every later read pick up the
     * wrong bytes.
     */
    protected RapoChannelTeam(Parcel in) {
        id = in.readLong();
        key = in.readString();
        chId = in.readLong();
        chKey = in.readString();
        service = in.readInt();
        name = in.readString();
        colorCode = in.readString();
        crBy = in.readString();
        crDate = in.readLong();
        isDefault = in.readInt();
        isExpand = in.readInt();
        inviteKey = in.readString();
        circlesData = in.readString();
        tracksData = in.readString();
        tournamentsData = in.readString();
        pagesData = in.readString();
        locationsData = in.readString();
        languagesData = in.readString();
        websitesData = in.readString();
        timeslotsData = in.readString();
        // Uses Bitmap's class loader so the Parcel can rebuild the bitmap, and the result is null
        // when null was written.
        inviteQRCode = in.readParcelable(Bitmap.class.getClassLoader());
        inviteExpires = in.readLong();
        // createTypedArrayList returns null when writeTypedList was given a null list, so after a
        // round trip a list field can be null even though new teams start with empty lists.
        circleList = in.createTypedArrayList(RapoChat.CREATOR);
        trackerList = in.createTypedArrayList(RapoChat.CREATOR);
        tournamentList = in.createTypedArrayList(RapoTournament.CREATOR);
        pageList = in.createTypedArrayList(RapoChannelPage.CREATOR);
        // Each member is rebuilt through its CREATOR, which in turn reads that member's own team
        // list, so this one call can rebuild a nested graph of teams and members.
        memberList = in.createTypedArrayList(RapoChannelTeamMember.CREATOR);
        teamLocationList = in.createTypedArrayList(TeamLocation.CREATOR);
        teamAccessWebPageList = in.createTypedArrayList(TeamAccessWebPage.CREATOR);
        teamTimeSlotList = in.createTypedArrayList(TeamTimeSlot.CREATOR);
        teamLanguageList = in.createTypedArrayList(TeamLanguage.CREATOR);
        isLocationsExpand = in.readInt();
        isAccessWebPageExpand = in.readInt();
        isTimeSlotExpand = in.readInt();
        isLanguageExpand = in.readInt();
        // Any non-zero byte counts as true, matching the 1 or 0 written by writeToParcel.
        isRoleChanged = in.readByte() != 0;
        isSelected = in.readInt();
        role = in.readInt();
        isScheduleTouched = in.readInt();
        inviteSchedule = in.readString();
        inviteMessage = in.readString();
        isInviteMessageTouched = in.readInt();
        isAllSelected = in.readInt();
    }

    /**
     * Android finds this public static field by the name CREATOR, and RapoChannelTeamMember also
     * uses it to read its member team lists.
     */
    public static final Creator<RapoChannelTeam> CREATOR = new Creator<RapoChannelTeam>() {
        @Override
        public RapoChannelTeam createFromParcel(Parcel in) {
            return new RapoChannelTeam(in);
        }

        @Override
        public RapoChannelTeam[] newArray(int size) {
            return new RapoChannelTeam[size];
        }
    };

    /**
     * Returns 0, declaring no special contents such as file descriptors for this object.
     */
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
        dest.writeInt(service);
        dest.writeString(name);
        dest.writeString(colorCode);
        dest.writeString(crBy);
        dest.writeLong(crDate);
        dest.writeInt(isDefault);
        dest.writeInt(isExpand);
        dest.writeString(inviteKey);
        dest.writeString(circlesData);
        dest.writeString(tracksData);
        dest.writeString(tournamentsData);
        dest.writeString(pagesData);
        dest.writeString(locationsData);
        dest.writeString(languagesData);
        dest.writeString(websitesData);
        dest.writeString(timeslotsData);
        // The flags passed in are handed on to the bitmap's own writeToParcel.
        dest.writeParcelable(inviteQRCode, flags);
        dest.writeLong(inviteExpires);
        dest.writeTypedList(circleList);
        dest.writeTypedList(trackerList);
        dest.writeTypedList(tournamentList);
        dest.writeTypedList(pageList);
        // Each member written here writes its own memberTeams, so the Parcel grows with every team
        // reachable through the members.
        dest.writeTypedList(memberList);
        dest.writeTypedList(teamLocationList);
        dest.writeTypedList(teamAccessWebPageList);
        dest.writeTypedList(teamTimeSlotList);
        dest.writeTypedList(teamLanguageList);
        dest.writeInt(isLocationsExpand);
        dest.writeInt(isAccessWebPageExpand);
        dest.writeInt(isTimeSlotExpand);
        dest.writeInt(isLanguageExpand);
        // Writes 1 for true and 0 for false, which the constructor turns back into a boolean.
        dest.writeByte((byte) (isRoleChanged ? 1 : 0));
        dest.writeInt(isSelected);
        dest.writeInt(role);
        dest.writeInt(isScheduleTouched);
        dest.writeString(inviteSchedule);
        dest.writeString(inviteMessage);
        dest.writeInt(isInviteMessageTouched);
        dest.writeInt(isAllSelected);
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

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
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

    public String getInviteKey() {
        return inviteKey;
    }

    public void setInviteKey(String inviteKey) {
        this.inviteKey = inviteKey;
    }

    public String getCirclesData() {
        return circlesData;
    }

    public void setCirclesData(String circlesData) {
        this.circlesData = circlesData;
    }

    public String getTracksData() {
        return tracksData;
    }

    public void setTracksData(String tracksData) {
        this.tracksData = tracksData;
    }

    public String getTournamentsData() {
        return tournamentsData;
    }

    public void setTournamentsData(String tournamentsData) {
        this.tournamentsData = tournamentsData;
    }

    public String getPagesData() {
        return pagesData;
    }

    public void setPagesData(String pagesData) {
        this.pagesData = pagesData;
    }

    public String getLocationsData() {
        return locationsData;
    }

    public void setLocationsData(String locationsData) {
        this.locationsData = locationsData;
    }

    public String getLanguagesData() {
        return languagesData;
    }

    public void setLanguagesData(String languagesData) {
        this.languagesData = languagesData;
    }

    public String getWebsitesData() {
        return websitesData;
    }

    public void setWebsitesData(String websitesData) {
        this.websitesData = websitesData;
    }

    public String getTimeslotsData() {
        return timeslotsData;
    }

    public void setTimeslotsData(String timeslotsData) {
        this.timeslotsData = timeslotsData;
    }

    public Bitmap getInviteQRCode() {
        return inviteQRCode;
    }

    public void setInviteQRCode(Bitmap inviteQRCode) {
        this.inviteQRCode = inviteQRCode;
    }

    public long getInviteExpires() {
        return inviteExpires;
    }

    public void setInviteExpires(long inviteExpires) {
        this.inviteExpires = inviteExpires;
    }

    public List<RapoChat> getCircleList() {
        return circleList;
    }

    public void setCircleList(List<RapoChat> circleList) {
        this.circleList = circleList;
    }

    public List<RapoChat> getTrackerList() {
        return trackerList;
    }

    public void setTrackerList(List<RapoChat> trackerList) {
        this.trackerList = trackerList;
    }

    public List<RapoTournament> getTournamentList() {
        return tournamentList;
    }

    public void setTournamentList(List<RapoTournament> tournamentList) {
        this.tournamentList = tournamentList;
    }

    public List<RapoChannelPage> getPageList() {
        return pageList;
    }

    public void setPageList(List<RapoChannelPage> pageList) {
        this.pageList = pageList;
    }

    public List<RapoChannelTeamMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<RapoChannelTeamMember> memberList) {
        this.memberList = memberList;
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

    /**
     * Getter is named isRoleChanged, not getIsRoleChanged, unlike the int flags around it.
     */
    public boolean isRoleChanged() {
        return isRoleChanged;
    }

    public void setRoleChanged(boolean roleChanged) {
        isRoleChanged = roleChanged;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getIsScheduleTouched() {
        return isScheduleTouched;
    }

    public void setIsScheduleTouched(int isScheduleTouched) {
        this.isScheduleTouched = isScheduleTouched;
    }

    public String getInviteSchedule() {
        return inviteSchedule;
    }

    public void setInviteSchedule(String inviteSchedule) {
        this.inviteSchedule = inviteSchedule;
    }

    public String getInviteMessage() {
        return inviteMessage;
    }

    public void setInviteMessage(String inviteMessage) {
        this.inviteMessage = inviteMessage;
    }

    public int getIsInviteMessageTouched() {
        return isInviteMessageTouched;
    }

    public void setIsInviteMessageTouched(int isInviteMessageTouched) {
        this.isInviteMessageTouched = isInviteMessageTouched;
    }

    public int getIsAllSelected() {
        return isAllSelected;
    }

    public void setIsAllSelected(int isAllSelected) {
        this.isAllSelected = isAllSelected;
    }

    /**
     * The hash comes from the key alone, matching equals, so two teams with equal keys land in the
     * same bucket of a hashed set or map.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Compares only the key, ignoring name, id and all lists, and instanceof lets a subclass
     * instance match a plain team with the same key.
     */
    @Override
    public boolean equals(Object obj) {
        // Two null keys count as equal, and a null key never equals a non-null one.
        return obj instanceof RapoChannelTeam && (key == null ? ((RapoChannelTeam) obj).getKey() == null
                : key.equals(((RapoChannelTeam) obj).getKey()));
    }

    /**
     * Sorts teams by name ascending using String.compareTo, which compares UTF-16 code units
     * case-sensitively, so "Zeta" sorts before "alpha".
     */
    public static Comparator<RapoChannelTeam> OrderByNameAsc = new Comparator<RapoChannelTeam>() {

        @Override
        public int compare(RapoChannelTeam lhs, RapoChannelTeam rhs) {
            // Turns compareTo's result into -1, 0 or 1, e.g. "Alpha" against "Beta" gives a
            // negative compareTo and so -1, putting Alpha first.
            if (lhs.getName().compareTo(rhs.getName())==0){
                return 0;
            }else if (lhs.getName().compareTo(rhs.getName())>0){
                return 1;
            }else return -1;

        }
    };
    /**
     * Sorts teams by name descending, also case-sensitively, and equal names compare as 0.
     */
    public static Comparator<RapoChannelTeam> OrderByNameDESC = new Comparator<RapoChannelTeam>() {

        @Override
        public int compare(RapoChannelTeam lhs, RapoChannelTeam rhs) {
            // Equal names give 0, otherwise the operands are swapped for the second test to
            // reverse the order.
            if (lhs.getName().compareTo(rhs.getName())==0){
                return 0;
            }else if (rhs.getName().compareTo(lhs.getName())>0){
                // For lhs "Alpha" and rhs "Beta", rhs.compareTo(lhs) is positive, so this returns
                // 1 and Alpha sorts after Beta.
                return 1;
            }else return -1;

        }
    };

}
