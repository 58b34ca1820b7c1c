/*
 * Holds one latitude, longitude, text and time value and lets Android pass it between components
 * as a Parcel; the protected constructor reads back exactly what writeToParcel writes, in the same
 * order.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackerGeoData implements Parcelable {

    public TrackerGeoData() {

    }

    /**
     * Reads two doubles, a string and a long in the order writeToParcel wrote them; a Parcel has
     * no field tags, so reordering either side alone shifts every value.
     */
    protected TrackerGeoData(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
        geoData = in.readString();
        geoTime = in.readLong();
    }

    public static final Creator<TrackerGeoData> CREATOR = new Creator<TrackerGeoData>() {
        @Override
        public TrackerGeoData createFromParcel(Parcel in) {
            return new TrackerGeoData(in);
        }

        @Override
        public TrackerGeoData[] newArray(int size) {
            return new TrackerGeoData[size];
        }
    };

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getGeoData() {
        return geoData;
    }

    public void setGeoData(String geoData) {
        this.geoData = geoData;
    }

    public long getGeoTime() {
        return geoTime;
    }

    public void setGeoTime(long geoTime) {
        this.geoTime = geoTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
        parcel.writeString(geoData);
        parcel.writeLong(geoTime);
    }

    /**
     * These default to 0.0, 0.0, null and 0 when the empty constructor is used.
     */
    private double lat;
    private double lng;
    private String geoData;
    private long geoTime;

}
