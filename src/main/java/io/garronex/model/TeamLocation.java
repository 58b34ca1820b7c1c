/*
 * Holds one location restriction entry, tying a location name and ISO code to ids for a channel,
 * page, team and member, plus a restriction type and team title. It crosses Android component
 * boundaries as a Parcelable: writeToParcel flattens every field in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Identity is the
 * location name alone, compared without regard to case, and equals, hashCode and
 * SortByLocationNameAsc all follow that rule. An entry can carry a nested list of further entries,
 * which are parceled recursively.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Team location restriction information
 */
public class TeamLocation implements Parcelable {

    private long id;
    private int type;
    private long chId;
    private long pageId;
    private String pageFBID;
    private long teamId;
    private String teamFBID;
    private long memberId;
    private String memberRapoId;
    private String location;
    private String isoCode;
    private int restrictionType;
    private String teamTitle;
    /**
     * Starts as an empty list so a new entry can be added to at once; the setter and the Parcel
     * constructor replace it with the list they are given or read.
     */
    private List<TeamLocation> excludeList = new ArrayList<>();

    /**
     * Orders entries by location name, ascending and ignoring case, so "berlin" sorts before
     * "Cairo" even though a plain compareTo would put the capital C first.
     */
    public static Comparator<TeamLocation> SortByLocationNameAsc = new Comparator<TeamLocation>() {

        public int compare(TeamLocation s1, TeamLocation s2) {
            return s1.getLocation().compareToIgnoreCase(s2.getLocation());
        }
    };

    public TeamLocation() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel stores no field names,
     * so adding, removing or reordering a field on one side only shifts every later read onto the
     * wrong value.
     */
    protected TeamLocation(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        chId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        teamId = in.readLong();
        teamFBID = in.readString();
        memberId = in.readLong();
        memberRapoId = in.readString();
        location = in.readString();
        isoCode = in.readString();
        restrictionType = in.readInt();
        teamTitle = in.readString();
        // Rebuilds the nested entries with this class's own CREATOR, so each child goes back
        // through this constructor and may carry its own exclude list in turn.
        excludeList = in.createTypedArrayList(TeamLocation.CREATOR);
    }

    public static final Creator<TeamLocation> CREATOR = new Creator<TeamLocation>() {
        @Override
        public TeamLocation createFromParcel(Parcel in) {
            return new TeamLocation(in);
        }

        @Override
        public TeamLocation[] newArray(int size) {
            return new TeamLocation[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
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

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getMemberRapoId() {
        return memberRapoId;
    }

    public void setMemberRapoId(String memberRapoId) {
        this.memberRapoId = memberRapoId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public int getRestrictionType() {
        return restrictionType;
    }

    public void setRestrictionType(int restrictionType) {
        this.restrictionType = restrictionType;
    }

    public String getTeamTitle() {
        return teamTitle;
    }

    public void setTeamTitle(String teamTitle) {
        this.teamTitle = teamTitle;
    }

    public List<TeamLocation> getExcludeList() {
        return excludeList;
    }

    public void setExcludeList(List<TeamLocation> excludeList) {
        this.excludeList = excludeList;
    }

    @Override
    public String toString() {
        // Falls back to an empty string so callers that display the entry never receive null.
        return location == null ? "" : location;
    }

    @Override
    public int hashCode() {
        // With no location there is no name to hash, so the default identity-based hash is used.
        if (location == null) {
            return super.hashCode();
        }
        // Folds each character to upper and then lower case before hashing, the same folding
        // equalsIgnoreCase applies, so names that equals treats as the same also hash alike. For
        // "Ab" and "aB" both become 'a','b', giving h = 31 * 97 + 98 = 3105.
        int h = 0;
        for (int i = 0; i < location.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(location.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries match when their location names are equal ignoring case; ids, ISO code, type
        // and exclude list play no part.
        return obj instanceof TeamLocation ? ((TeamLocation)obj).getLocation().equalsIgnoreCase(location) : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeLong(chId);
        dest.writeLong(pageId);
        dest.writeString(pageFBID);
        dest.writeLong(teamId);
        dest.writeString(teamFBID);
        dest.writeLong(memberId);
        dest.writeString(memberRapoId);
        dest.writeString(location);
        dest.writeString(isoCode);
        dest.writeInt(restrictionType);
        dest.writeString(teamTitle);
        dest.writeTypedList(excludeList);
    }
}
