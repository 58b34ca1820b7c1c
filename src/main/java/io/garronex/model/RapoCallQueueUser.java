/*
 * Describes one member of a call queue (id, name, logo, colour code, platform and status codes) as
 * a Parcelable bean carried inside RapoCallQueue's user list. writeToParcel and the Parcel
 * constructor must keep the same field order. Identity is userId alone, and SortRapoCallUsers
 * orders members by name.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RapoCallQueueUser implements Parcelable {
    private String userId;
    private String name;
    private String logoURL;
    private Bitmap logo;
    private String colorCode;
    private long type;
    private int muteStatus;
    private String platform;
    private int status;

    public RapoCallQueueUser() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The logo is read with Bitmap's
     * class loader and comes back null if it was written as null.
     */
    protected RapoCallQueueUser(Parcel in) {
        userId = in.readString();
        name = in.readString();
        logoURL = in.readString();
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        colorCode = in.readString();
        type = in.readLong();
        muteStatus = in.readInt();
        platform = in.readString();
        status = in.readInt();
    }

    /**
     * RapoCallQueue passes this to createTypedArrayList to rebuild its users one by one.
     */
    public static final Creator<RapoCallQueueUser> CREATOR = new Creator<RapoCallQueueUser>() {
        @Override
        public RapoCallQueueUser createFromParcel(Parcel in) {
            return new RapoCallQueueUser(in);
        }

        @Override
        public RapoCallQueueUser[] newArray(int size) {
            return new RapoCallQueueUser[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public int getMuteStatus() {
        return muteStatus;
    }

    public void setMuteStatus(int muteStatus) {
        this.muteStatus = muteStatus;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor field for field. type is written as a long, and
     * muteStatus and status as ints, so changing a field's type means changing both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(logoURL);
        dest.writeParcelable(logo, flags);
        dest.writeString(colorCode);
        dest.writeLong(type);
        dest.writeInt(muteStatus);
        dest.writeString(platform);
        dest.writeInt(status);
    }

    /**
     * Hashes userId only, which agrees with equals, so members with the same userId collapse
     * together in hash sets and maps.
     */
    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    /**
     * Equal when the other object is a RapoCallQueueUser whose userId matches this one; name, logo
     * and statuses play no part.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RapoCallQueueUser &&
                ((RapoCallQueueUser) obj).getUserId().equals(this.userId);
    }

    /**
     * With this ordering, "alice" and "Bob" sort as alice then Bob. A plain compareTo would put
     * Bob first, because uppercase letters come before lowercase ones.
     */
    public static class SortRapoCallUsers implements Comparator<RapoCallQueueUser> {
        // Orders users by name, ignoring letter case.
        @Override
        public int compare(RapoCallQueueUser a, RapoCallQueueUser b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }
}
