/*
 * Pairs a days text with an hours text, both free-form strings, and passes the pair between
 * Android components as a Parcelable. It can be built empty and filled through setters, built with
 * both values at once, or rebuilt by CREATOR from a parcel.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ServingHour implements Parcelable {

    private String days;
    private String hours;

    public ServingHour() {
    }

    public ServingHour(String days, String hours) {
        this.days = days;
        this.hours = hours;
    }

    /**
     * Reads days, then hours, the order writeToParcel writes them. A null written there comes back
     * null.
     */
    protected ServingHour(Parcel in) {
        days = in.readString();
        hours = in.readString();
    }

    public static final Creator<ServingHour> CREATOR = new Creator<ServingHour>() {
        @Override
        public ServingHour createFromParcel(Parcel in) {
            return new ServingHour(in);
        }

        @Override
        public ServingHour[] newArray(int size) {
            return new ServingHour[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(days);
        dest.writeString(hours);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }
}
