/*
 * One country entry in a channel page's location permission: an int id, the channelPageId, a type
 * code and the country name. It implements Parcelable, and CREATOR rebuilds an instance from the
 * fields in the order they were written. The equality rule keeps the single entry row apart from
 * saved country rows.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PagePermissionLocation implements Parcelable {

    private int id;
    private long channelPageId;
    private int type;
    private String country;

    public PagePermissionLocation() {
    }

    protected PagePermissionLocation(Parcel in) {
        // Reads int, long, int, String, the order writeToParcel uses; any change must be made on
        // both sides.
        id = in.readInt();
        channelPageId = in.readLong();
        type = in.readInt();
        country = in.readString();
    }

    public static final Creator<PagePermissionLocation> CREATOR = new Creator<PagePermissionLocation>() {
        @Override
        public PagePermissionLocation createFromParcel(Parcel in) {
            return new PagePermissionLocation(in);
        }

        @Override
        public PagePermissionLocation[] newArray(int size) {
            return new PagePermissionLocation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(channelPageId);
        dest.writeInt(type);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getChannelPageId() {
        return channelPageId;
    }

    public void setChannelPageId(long channelPageId) {
        this.channelPageId = channelPageId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    // Identity is the country, except that the entry row (id -1) is only equal to an entry row: its spinner
    // writes the picked country into it, and the entry added from it must not count as a duplicate of it.
    @Override
    public int hashCode() {
        // Every entry row hashes to -1 and every other row to its country's hash, or 0 for null,
        // so equal objects always share a hash.
        return id == -1 ? -1 : country == null ? 0 : country.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Example: an entry row {id -1, country X} against a saved row {id 5, country X} gives
        // true != false, so they are unequal even with the same country.
        if (!(o instanceof PagePermissionLocation) || (id == -1) != (((PagePermissionLocation) o).id == -1)) return false;
        // Any two entry rows are equal whatever their countries. Two other rows need a non-null,
        // matching country, so ids 3 and 7 holding the same country are equal.
        return id == -1 || country != null && country.equals(((PagePermissionLocation) o).country);
    }
}
