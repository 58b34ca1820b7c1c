/*
 * Holds one key and value pair of tracker metadata, both strings, and carries it between Android
 * components as a Parcelable built by CREATOR. It overrides no equals or hashCode, so two pairs
 * with the same key are distinct objects to collections.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackerMeta implements Parcelable {

    private String key;
    private String value;

    public TrackerMeta() {
    }

    /**
     * Reads key, then value, in writeToParcel's order. A null string written there comes back
     * null.
     */
    protected TrackerMeta(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<TrackerMeta> CREATOR = new Creator<TrackerMeta>() {
        @Override
        public TrackerMeta createFromParcel(Parcel in) {
            return new TrackerMeta(in);
        }

        @Override
        public TrackerMeta[] newArray(int size) {
            return new TrackerMeta[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
