/*
 * Pairs an email domain with a circle, known by numeric id and by key, and carries the pair
 * between Android components as a Parcelable. CREATOR rebuilds an instance through the protected
 * Parcel constructor. Only the domain has a getter, so circleId and circleKey can be read back
 * only through the parcel.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RapoCircleEmailDomain implements Parcelable {

    private long circleId;
    private String circleKey;
    private String emailDomain;

    public RapoCircleEmailDomain() {
    }

    /**
     * Reads mirror writeToParcel in order: a long, then two strings. Changing one side alone
     * shifts every later field, so circleKey would come back holding the domain.
     */
    protected RapoCircleEmailDomain(Parcel in) {
        circleId = in.readLong();
        circleKey = in.readString();
        emailDomain = in.readString();
    }

    public static final Creator<RapoCircleEmailDomain> CREATOR = new Creator<RapoCircleEmailDomain>() {
        @Override
        public RapoCircleEmailDomain createFromParcel(Parcel in) {
            return new RapoCircleEmailDomain(in);
        }

        @Override
        public RapoCircleEmailDomain[] newArray(int size) {
            return new RapoCircleEmailDomain[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(circleId);
        dest.writeString(circleKey);
        dest.writeString(emailDomain);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    public void setCircleId(long circleId) {
        this.circleId = circleId;
    }

    public void setCircleKey(String circleKey) {
        this.circleKey = circleKey;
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
        // Two entries with the same domain but different circles compare equal. A null domain
        // equals only the same instance.
        return o == this || o instanceof RapoCircleEmailDomain && emailDomain != null && emailDomain.equals(((RapoCircleEmailDomain) o).emailDomain);
    }
}
