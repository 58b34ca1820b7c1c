/*
 * Links an email domain to a tracker, given by numeric id and key, and passes it between Android
 * components as a Parcelable. CREATOR builds each instance with the protected Parcel constructor.
 * trackerId and trackerKey have setters but no getters, so they can be read back only from the
 * parcel.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RapoTrackerEmailDomain implements Parcelable {

    private long trackerId;
    private String trackerKey;
    private String emailDomain;

    public RapoTrackerEmailDomain() {
    }

    /**
     * Read order must match writeToParcel: long, string, string. Reordering either side alone
     * would hand the domain to trackerKey.
     */
    protected RapoTrackerEmailDomain(Parcel in) {
        trackerId = in.readLong();
        trackerKey = in.readString();
        emailDomain = in.readString();
    }

    public static final Creator<RapoTrackerEmailDomain> CREATOR = new Creator<RapoTrackerEmailDomain>() {
        @Override
        public RapoTrackerEmailDomain createFromParcel(Parcel in) {
            return new RapoTrackerEmailDomain(in);
        }

        @Override
        public RapoTrackerEmailDomain[] newArray(int size) {
            return new RapoTrackerEmailDomain[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(trackerId);
        dest.writeString(trackerKey);
        dest.writeString(emailDomain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setTrackerId(long trackerId) {
        this.trackerId = trackerId;
    }

    public void setTrackerKey(String trackerKey) {
        this.trackerKey = trackerKey;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    public void setEmailDomain(String emailDomain) {
        this.emailDomain = emailDomain;
    }

    // Identity is emailDomain alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        return emailDomain == null ? 0 : emailDomain.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Tracker id and key are ignored, so the same domain under two trackers compares equal. A
        // null domain equals only the same instance.
        return o == this || o instanceof RapoTrackerEmailDomain && emailDomain != null && emailDomain.equals(((RapoTrackerEmailDomain) o).emailDomain);
    }
}
