/*
 * Holds one member of a circle, linking it to its channel and circle by both id and key, and
 * carries it across Android components as a Parcelable. This includes the case where
 * RapoChannelCircle writes its circleUsers list. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order, and equality and hashing both go by key alone,
 * ignoring case.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class RapoChannelCircleUser implements Parcelable {
    private long id;
    private String key;
    private long chId;
    private String chKey;
    private long circleId;
    private String circleKey;
    private String name;
    private Bitmap logo;
    private String logoUrl;
    private String colorCode;
    private int role;
    private int channelRole;
    private int isChecked;
    private int isPending;
    private int status;
    private int isChanged;

    public RapoChannelCircleUser() {
    }

    /**
     * Mirrors writeToParcel read for read. Every value after a mismatched read would be decoded
     * from the wrong position in the parcel.
     */
    protected RapoChannelCircleUser(Parcel in) {
        id = in.readLong();
        key = in.readString();
        chId = in.readLong();
        chKey = in.readString();
        circleId = in.readLong();
        circleKey = in.readString();
        name = in.readString();
        // The logo bitmap travels inside the parcel itself, alongside logoUrl. A null logo is read
        // back as null.
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        logoUrl = in.readString();
        colorCode = in.readString();
        role = in.readInt();
        channelRole = in.readInt();
        isChecked = in.readInt();
        isPending = in.readInt();
        status = in.readInt();
        isChanged = in.readInt();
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

    public long getCircleId() {
        return circleId;
    }

    public void setCircleId(long circleId) {
        this.circleId = circleId;
    }

    public String getCircleKey() {
        return circleKey;
    }

    public void setCircleKey(String circleKey) {
        this.circleKey = circleKey;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsChanged() {
        return isChanged;
    }

    public void setIsChanged(int isChanged) {
        this.isChanged = isChanged;
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Upper then lower case folding per character makes case variants of a key hash alike,
        // matching equals. For key "x1", 'x' gives 120 and '1' gives 49, so h = 31 * 120 + 49 =
        // 3769, and "X1" yields the same. A null key throws NullPointerException, and an empty key
        // gives 0.
        for (int i = 0; i < key.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        // Only key decides equality, with case ignored, so two entries with the same key but a
        // different status or role count as one. The other object's key must not be null.
        return obj instanceof RapoChannelCircleUser && ((RapoChannelCircleUser) obj).getKey().equalsIgnoreCase(key);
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
        dest.writeLong(chId);
        dest.writeString(chKey);
        dest.writeLong(circleId);
        dest.writeString(circleKey);
        dest.writeString(name);
        // Passing flags on keeps the logo written under the same options as the enclosing write,
        // for example when this object is nested in a RapoChannelCircle's list.
        dest.writeParcelable(logo, flags);
        dest.writeString(logoUrl);
        dest.writeString(colorCode);
        dest.writeInt(role);
        dest.writeInt(channelRole);
        dest.writeInt(isChecked);
        dest.writeInt(isPending);
        dest.writeInt(status);
        dest.writeInt(isChanged);
    }

    /**
     * Used both by Android when unparceling a single user and by RapoChannelCircle's
     * createTypedArrayList call, which rebuilds each list element through this creator.
     */
    public static final Creator<RapoChannelCircleUser> CREATOR = new Creator<RapoChannelCircleUser>() {
        @Override
        public RapoChannelCircleUser createFromParcel(Parcel in) {
            return new RapoChannelCircleUser(in);
        }

        @Override
        public RapoChannelCircleUser[] newArray(int size) {
            return new RapoChannelCircleUser[size];
        }
    };
}
