/*
 * Models a web-page access entry tied to a channel, page, team and member, with a URL, a
 * restriction type, a parent URL and a list of nested entries excluded from it. The whole tree is
 * parcelled: writeTypedList calls writeToParcel on each nested entry, and the Parcel constructor
 * reads them back through this class's own CREATOR. Both sides must therefore keep the same field
 * order at every level. Equality, hashing, toString and the comparator all rely on the url field.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TeamAccessWebPage implements Parcelable {

    private long id;

    private int type;

    private long chId;

    private long pageId;
    private String pageFBID;

    private long teamId;
    private String teamFBID;

    private long memberId;
    private String memberRapoID;

    private String url;

    private int restrictionType;

    private String parentURL;

    /**
     * Holds entries of the same type, each of which may carry its own excludeList. It starts
     * empty, and the getter returns this live list itself.
     */
    private List<TeamAccessWebPage> excludeList = new ArrayList<>();

    private String teamTitle;

    public TeamAccessWebPage() {

    }

    protected TeamAccessWebPage(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        chId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        teamId = in.readLong();
        teamFBID = in.readString();
        memberId = in.readLong();
        memberRapoID = in.readString();
        url = in.readString();
        restrictionType = in.readInt();
        parentURL = in.readString();
        // Recurses through CREATOR for each nested entry and returns null if a null list was
        // written. This read must stay between parentURL and teamTitle to match writeToParcel.
        excludeList = in.createTypedArrayList(TeamAccessWebPage.CREATOR);
        teamTitle = in.readString();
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
        dest.writeString(memberRapoID);
        dest.writeString(url);
        dest.writeInt(restrictionType);
        dest.writeString(parentURL);
        dest.writeTypedList(excludeList);
        dest.writeString(teamTitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TeamAccessWebPage> CREATOR = new Creator<TeamAccessWebPage>() {
        @Override
        public TeamAccessWebPage createFromParcel(Parcel in) {
            return new TeamAccessWebPage(in);
        }

        @Override
        public TeamAccessWebPage[] newArray(int size) {
            return new TeamAccessWebPage[size];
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

    public String getMemberRapoID() {
        return memberRapoID;
    }

    public void setMemberRapoID(String memberRapoID) {
        this.memberRapoID = memberRapoID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRestrictionType() {
        return restrictionType;
    }

    public void setRestrictionType(int restrictionType) {
        this.restrictionType = restrictionType;
    }

    public String getParentURL() {
        return parentURL;
    }

    public void setParentURL(String parentURL) {
        this.parentURL = parentURL;
    }

    public List<TeamAccessWebPage> getExcludeList() {
        return excludeList;
    }

    public void setExcludeList(List<TeamAccessWebPage> excludeList) {
        this.excludeList = excludeList;
    }

    public String getTeamTitle() {
        return teamTitle;
    }

    public void setTeamTitle(String teamTitle) {
        this.teamTitle = teamTitle;
    }

    public static Comparator<TeamAccessWebPage> SortByWebPageURLAsc = new Comparator<TeamAccessWebPage>() {

        @Override
        public int compare(TeamAccessWebPage t1, TeamAccessWebPage t2) {

            String u1 = t1.getUrl();
            String u2 = t2.getUrl();

            // Orders by URL ignoring case, so "a/x" sorts before "B/x"; a case-sensitive compare
            // would put "B/x" first, since 'B' is 66 and 'a' is 97. Both URLs must be non-null.
            // URLs that differ only in case compare as 0 here yet are unequal under equals.
            return u1.compareToIgnoreCase(u2);
        }
    };

    @Override
    public String toString() {
        // Returns the raw url, which may be null.
        return url;
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash when url is null, so such entries hash per instance.
        // With a url set, pages with equal URLs share a hash, as equals requires.
        if (url != null) return url.hashCode();
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Matches on url only, case-sensitively, and ignores the id, team and member fields. The
        // other object's url must be non-null; a null url on this object returns false.
        return obj instanceof TeamAccessWebPage && ((TeamAccessWebPage) obj).getUrl().equals(url);
    }
}
