/*
 * Models a language entry tied to a channel, page, team and member, with an ISO code, a
 * restriction type, a team title and a nested list of excluded languages of the same type.
 * Parcelling is recursive: writeTypedList writes each nested entry's own fields and excludeList,
 * and the Parcel constructor reads them back through this class's CREATOR. Here teamTitle comes
 * before excludeList, the reverse of the web-page class, so each class must stay in line with its
 * own reader. Equality, hashing, toString and the comparator all key on the language name.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TeamLanguage implements Parcelable {

    private long id;

    private int type;

    private long chId;

    private long pageId;

    private String pageFBID;

    private long teamId;

    private String teamFBID;

    private long memberId;

    private String memberRapoId;

    private String language;

    private String isoCode;

    private int restrictionType;

    private String teamTitle;

    /**
     * Starts empty so exclusions can be added directly; the getter returns this same list.
     */
    private List<TeamLanguage> excludeList = new ArrayList<>();

    public TeamLanguage() {

    }

    protected TeamLanguage(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        chId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        teamId = in.readLong();
        teamFBID = in.readString();
        memberId = in.readLong();
        memberRapoId = in.readString();
        language = in.readString();
        isoCode = in.readString();
        restrictionType = in.readInt();
        teamTitle = in.readString();
        // Reads the nested list last, matching writeToParcel, and yields null if a null list was
        // written.
        excludeList = in.createTypedArrayList(TeamLanguage.CREATOR);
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
        dest.writeString(language);
        dest.writeString(isoCode);
        dest.writeInt(restrictionType);
        dest.writeString(teamTitle);
        dest.writeTypedList(excludeList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TeamLanguage> CREATOR = new Creator<TeamLanguage>() {
        @Override
        public TeamLanguage createFromParcel(Parcel in) {
            return new TeamLanguage(in);
        }

        @Override
        public TeamLanguage[] newArray(int size) {
            return new TeamLanguage[size];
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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

    public List<TeamLanguage> getExcludeList() {
        return excludeList;
    }

    public void setExcludeList(List<TeamLanguage> excludeList) {
        this.excludeList = excludeList;
    }

    public static Comparator<TeamLanguage> SortByLanguageAsc = new Comparator<TeamLanguage>() {

        @Override
        public int compare(TeamLanguage t1, TeamLanguage t2) {

            String l1 = t1.getLanguage();
            String l2 = t2.getLanguage();

            // Orders by language name ignoring case, so "english" comes before "French". Plain
            // compareTo would put "French" first, because 'F' is 70 and 'e' is 101. Both names
            // must be non-null.
            return l1.compareToIgnoreCase(l2);
        }
    };

    @Override
    public String toString() {
        // Maps a null language to an empty string, so this method never returns null.
        return language==null?"":language;
    }

    @Override
    public int hashCode() {
        // Uses the identity hash when language is null; otherwise equal names share a hash, as
        // equals needs.
        if(language!=null) return language.hashCode();
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Matches on language alone, case-sensitively, so "English" and "english" are unequal even
        // though the comparator ties them. Ids, team and member fields are ignored. The other
        // object's language must be non-null.
        return obj instanceof TeamLanguage && ((TeamLanguage) obj).getLanguage().equals(language);
    }
}
