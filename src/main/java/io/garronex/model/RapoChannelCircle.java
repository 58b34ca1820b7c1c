/*
 * Holds one circle record together with its pages and member users, and moves it between Android
 * components by flattening it into a Parcel. The Parcel constructor and writeToParcel must visit
 * the fields in the same order and with matching types, because a Parcel carries no field names.
 * CREATOR is the entry point Android uses to call that constructor. Equality and hashing go only
 * by key, ignoring letter case, so two instances with different ids or titles but keys such as
 * "Ab" and "aB" count as the same circle in sets and maps.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelCircle implements Parcelable {
    private long id;
    private String key;
    private String title;
    private long chId;
    private String chKey;
    private String colorCode;
    private String crBy;
    private long crDate;
    private int isExpand;
    private int type;
    private int isOneToOneAllowed;
    private int joinThisCircle;
    private int permissionToJoin;
    private String inviteKey;
    private Bitmap inviteQRCode;
    private long inviteExpires;
    private String inviteDuration;
    private String inviteMessage;
    private String pagesData;
    /**
     * Both lists start empty, so an instance built with the no-arg constructor returns non-null
     * lists. The Parcel constructor and the setters replace these list objects rather than filling
     * them.
     */
    private List<RapoChannelPage> pageList = new ArrayList<>();
    private List<RapoChannelCircleUser> circleUsers = new ArrayList<>();

    public RapoChannelCircle() {
    }

    /**
     * Reads each value in exactly the order writeToParcel writes it. Inserting, removing or
     * reordering a read here without the matching write shifts every later value and misreads the
     * rest of the parcel.
     */
    protected RapoChannelCircle(Parcel in) {
        id = in.readLong();
        key = in.readString();
        title = in.readString();
        chId = in.readLong();
        chKey = in.readString();
        colorCode = in.readString();
        crBy = in.readString();
        crDate = in.readLong();
        isExpand = in.readInt();
        type = in.readInt();
        isOneToOneAllowed = in.readInt();
        joinThisCircle = in.readInt();
        permissionToJoin = in.readInt();
        inviteKey = in.readString();
        // Bitmap is read back through its own class loader because writeParcelable stores the
        // class name ahead of the data. A null bitmap written there comes back null.
        inviteQRCode = in.readParcelable(Bitmap.class.getClassLoader());
        inviteExpires = in.readLong();
        inviteDuration = in.readString();
        inviteMessage = in.readString();
        pagesData = in.readString();
        // A list written as null comes back as null here, not as an empty list, so the initial
        // empty lists are not guaranteed after unparceling.
        pageList = in.createTypedArrayList(RapoChannelPage.CREATOR);
        circleUsers = in.createTypedArrayList(RapoChannelCircleUser.CREATOR);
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public int getIsExpand() {
        return isExpand;
    }

    public void setIsExpand(int isExpand) {
        this.isExpand = isExpand;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsOneToOneAllowed() {
        return isOneToOneAllowed;
    }

    public void setIsOneToOneAllowed(int isOneToOneAllowed) {
        this.isOneToOneAllowed = isOneToOneAllowed;
    }

    public int getJoinThisCircle() {
        return joinThisCircle;
    }

    public void setJoinThisCircle(int joinThisCircle) {
        this.joinThisCircle = joinThisCircle;
    }

    public int getPermissionToJoin() {
        return permissionToJoin;
    }

    public void setPermissionToJoin(int permissionToJoin) {
        this.permissionToJoin = permissionToJoin;
    }

    public String getInviteKey() {
        return inviteKey;
    }

    public void setInviteKey(String inviteKey) {
        this.inviteKey = inviteKey;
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

    public String getInviteDuration() {
        return inviteDuration;
    }

    public void setInviteDuration(String inviteDuration) {
        this.inviteDuration = inviteDuration;
    }

    public String getInviteMessage() {
        return inviteMessage;
    }

    public void setInviteMessage(String inviteMessage) {
        this.inviteMessage = inviteMessage;
    }

    public String getPagesData() {
        return pagesData;
    }

    public void setPagesData(String pagesData) {
        this.pagesData = pagesData;
    }

    public List<RapoChannelPage> getPageList() {
        return pageList;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are seen by
     * both. Passing null leaves getPageList returning null.
     */
    public void setPageList(List<RapoChannelPage> pageList) {
        this.pageList = pageList;
    }

    public List<RapoChannelCircleUser> getCircleUsers() {
        return circleUsers;
    }

    public void setCircleUsers(List<RapoChannelCircleUser> circleUsers) {
        this.circleUsers = circleUsers;
    }

    @Override
    public int hashCode() {
        // Folds each character through upper then lower case before hashing, mirroring how
        // equalsIgnoreCase compares characters, so keys that are equal ignoring case get the same
        // hash. For "Ab" and "aB", both steps see 'a' (97) then 'b' (98), giving h = 31 * 97 + 98
        // = 3105. An empty key hashes to 0, and the int arithmetic wraps silently on long keys. A
        // null key throws NullPointerException, so key must be set before the object goes into a
        // hash-based collection.
        int h = 0;
        for (int i = 0; i < key.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares keys without regard to case and ignores every other field. A null or
        // foreign-typed argument yields false, while an argument whose own key is null throws
        // NullPointerException.
        return obj instanceof RapoChannelCircle && ((RapoChannelCircle) obj).getKey().equalsIgnoreCase(key);
    }

    @Override
    public int describeContents() {
        // Zero declares that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeString(title);
        dest.writeLong(chId);
        dest.writeString(chKey);
        dest.writeString(colorCode);
        dest.writeString(crBy);
        dest.writeLong(crDate);
        dest.writeInt(isExpand);
        dest.writeInt(type);
        dest.writeInt(isOneToOneAllowed);
        dest.writeInt(joinThisCircle);
        dest.writeInt(permissionToJoin);
        dest.writeString(inviteKey);
        // The flags are passed through so the bitmap is written with the same write options as
        // this object.
        dest.writeParcelable(inviteQRCode, flags);
        dest.writeLong(inviteExpires);
        dest.writeString(inviteDuration);
        dest.writeString(inviteMessage);
        dest.writeString(pagesData);
        // Each list entry is written through its own writeToParcel, prefixed by the element count.
        // RapoChannelPage and RapoChannelCircleUser must therefore keep their own read and write
        // orders in step as well.
        dest.writeTypedList(pageList);
        dest.writeTypedList(circleUsers);
    }

    /**
     * Android looks up this public static field by name to rebuild instances from a parcel.
     * newArray supplies typed arrays when a whole array of circles is unparceled.
     */
    public static final Creator<RapoChannelCircle> CREATOR = new Creator<RapoChannelCircle>() {
        @Override
        public RapoChannelCircle createFromParcel(Parcel in) {
            return new RapoChannelCircle(in);
        }

        @Override
        public RapoChannelCircle[] newArray(int size) {
            return new RapoChannelCircle[size];
        }
    };
}
