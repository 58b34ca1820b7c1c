/*
 * Holds one selectable time zone: an id, a zone identifier string, display text, an abbreviation
 * and a numeric offset, parceled in that order and rebuilt through CREATOR. Equality and hashing
 * use only the identifier string, while toString returns the display text.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Time zone information
 */
public class TimeZone implements Parcelable{
    private long id;
    private String timeZone;
    private String timeZoneText;
    private String timeZoneAbbr;
    private double timeZoneOffset;

    public TimeZone() {

    }

    /**
     * Reads fields in the order writeToParcel writes them; changing either side alone misaligns
     * every later value.
     */
    protected TimeZone(Parcel in) {
        id = in.readLong();
        timeZone = in.readString();
        timeZoneText = in.readString();
        timeZoneAbbr = in.readString();
        timeZoneOffset = in.readDouble();
    }

    public static final Creator<TimeZone> CREATOR = new Creator<TimeZone>() {
        @Override
        public TimeZone createFromParcel(Parcel in) {
            return new TimeZone(in);
        }

        @Override
        public TimeZone[] newArray(int size) {
            return new TimeZone[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneText() {
        return timeZoneText;
    }

    public void setTimeZoneText(String timeZoneText) {
        this.timeZoneText = timeZoneText;
    }

    public String getTimeZoneAbbr() {
        return timeZoneAbbr;
    }

    public void setTimeZoneAbbr(String timeZoneAbbr) {
        this.timeZoneAbbr = timeZoneAbbr;
    }

    public double getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(double timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    @Override
    public int hashCode() {
        // Hashes the identifier alone, matching equals, so two entries for the same zone collapse
        // to one in a HashSet whatever their text, abbreviation or offset.
        return timeZone.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares identifiers case-sensitively; id, display text, abbreviation and offset are not
        // considered.
        return obj instanceof TimeZone ? ((TimeZone)obj).getTimeZone().equals(timeZone) : false;
    }

    @Override
    public String toString() {
        // Gives the display text rather than the identifier, so anything that renders the object
        // through toString shows that text, not the key that equals uses.
        return timeZoneText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(timeZone);
        dest.writeString(timeZoneText);
        dest.writeString(timeZoneAbbr);
        dest.writeDouble(timeZoneOffset);
    }
}
