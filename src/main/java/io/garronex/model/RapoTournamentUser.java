/*
 * Holds one user's membership record within a tournament and carries it between Android components
 * as a Parcelable. The Parcel constructor and writeToParcel handle the same sixteen fields in the
 * same order, and nothing else ties the two together, so a field added to one must be added to the
 * other at the same position. Equality and hashing use userKey alone. Four static comparators give
 * other orderings over userType, userName, status and isOpen.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RapoTournamentUser implements Parcelable {

    private long id;

    private String userKey;

    private String tournamentKey;

    private long tournamentId;

    private String channelKey;

    private String pageKey;

    private String colorCode;

    private String thumbURL;

    /**
     * Kept alongside thumbURL and carried through the parcel as a nested Parcelable; a null
     * thumbnail is written as a null marker and read back as null.
     */
    private Bitmap thumbnail;

    private String userName;

    private String userCategory;

    private int userType;

    private int isOpen;

    private int status;

    private int role;

    private int isChanged;

    public RapoTournamentUser() {}

    protected RapoTournamentUser(Parcel in) {
        id = in.readLong();
        userKey = in.readString();
        tournamentKey = in.readString();
        tournamentId = in.readLong();
        channelKey = in.readString();
        pageKey = in.readString();
        colorCode = in.readString();
        thumbURL = in.readString();
        // The Bitmap class loader is passed so the nested Bitmap can be rebuilt; this read must
        // stay between thumbURL and userName to mirror writeToParcel.
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        userName = in.readString();
        userCategory = in.readString();
        userType = in.readInt();
        isOpen = in.readInt();
        status = in.readInt();
        role = in.readInt();
        isChanged = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userKey);
        dest.writeString(tournamentKey);
        dest.writeLong(tournamentId);
        dest.writeString(channelKey);
        dest.writeString(pageKey);
        dest.writeString(colorCode);
        dest.writeString(thumbURL);
        dest.writeParcelable(thumbnail, flags);
        dest.writeString(userName);
        dest.writeString(userCategory);
        dest.writeInt(userType);
        dest.writeInt(isOpen);
        dest.writeInt(status);
        dest.writeInt(role);
        dest.writeInt(isChanged);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RapoTournamentUser> CREATOR = new Creator<RapoTournamentUser>() {
        @Override
        public RapoTournamentUser createFromParcel(Parcel in) {
            return new RapoTournamentUser(in);
        }

        @Override
        public RapoTournamentUser[] newArray(int size) {
            return new RapoTournamentUser[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getTournamentKey() {
        return tournamentKey;
    }

    public void setTournamentKey(String tournamentKey) {
        this.tournamentKey = tournamentKey;
    }

    public long getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(long tournamentId) {
        this.tournamentId = tournamentId;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getThumbURL() {
        return thumbURL;
    }

    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserCategory() {
        return userCategory;
    }

    public void setUserCategory(String userCategory) {
        this.userCategory = userCategory;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getIsChanged() {
        return isChanged;
    }

    public void setIsChanged(int isChanged) {
        this.isChanged = isChanged;
    }

    public static Comparator<RapoTournamentUser> SORT_BY_TYPE_NAME_DESC = new Comparator<RapoTournamentUser>() {
        @Override
        public int compare(RapoTournamentUser u1, RapoTournamentUser u2) {
            // Orders by userType ascending, then by userName in natural String order when the
            // types tie. For types 1 and 2 the compare is negative, so the type-1 user sorts
            // first. Both names must be non-null whenever the types tie.
            Integer t1 = new Integer(u1.getUserType());
            Integer t2 = new Integer(u2.getUserType());
            int ct = t1.compareTo(t2);
            if (ct != 0) return ct;
            String n1 = u1.getUserName();
            String n2 = u2.getUserName();
            return n1.compareTo(n2);
        }
    };

    public static Comparator<RapoTournamentUser> SORT_BY_NAME_ASC = new Comparator<RapoTournamentUser>() {
        @Override
        public int compare(RapoTournamentUser u1, RapoTournamentUser u2) {
            // Case-sensitive lexicographic order, so "Zed" sorts before "anna" because uppercase
            // letters have lower code points; both names must be non-null.
            String n1 = u1.getUserName();
            String n2 = u2.getUserName();
            return n1.compareTo(n2);
        }
    };

    public static Comparator<RapoTournamentUser> SORT_BY_STATUS_DESC = new Comparator<RapoTournamentUser>() {
        @Override
        public int compare(RapoTournamentUser u1, RapoTournamentUser u2) {
            // A larger status returns -1 and comes first, so statuses 3, 1, 2 sort as 3, 2, 1, and
            // equal statuses return 0. Comparing instead of subtracting means extreme int values
            // cannot overflow the result.
            int s1 = u1.getStatus();
            int s2 = u2.getStatus();
            if (s1 == s2) return 0;
            if (s1 < s2) return 1;
            return -1;
        }
    };

    public static Comparator<RapoTournamentUser> SORT_BY_TYPING_STATUS = new Comparator<RapoTournamentUser>() {
        @Override
        public int compare(RapoTournamentUser u1, RapoTournamentUser u2) {
            // Uses the same descending pattern as the status comparator but on isOpen, so a user
            // with isOpen 1 sorts ahead of one with 0.
            int o1 = u1.getIsOpen();
            int o2 = u2.getIsOpen();
            if (o1 == o2) return 0;
            if (o1 < o2) return 1;
            return -1;
        }
    };

    @Override
    public int hashCode() {
        // Hashes only userKey, matching equals, so two records with the same userKey share a hash
        // even if their tournament fields differ. userKey must be non-null before the object goes
        // into a hash-based collection.
        return userKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares userKey values only, case-sensitively. The other object's userKey must be
        // non-null, while a null key on this object just yields false.
        return obj instanceof RapoTournamentUser && ((RapoTournamentUser) obj).getUserKey().equals(userKey);
    }
}
