/*
 * A Parcelable record that links a team, by its string id, to a dialpad digit. It carries the
 * numeric and string ids of the dialpad and of the digit, plus the digit text. The Parcel
 * constructor and writeToParcel keep one field order, and equality and hashing use id alone.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DialpadDigitTeam implements Parcelable {

    private long id;
    private long dialpadId;
    private String dialpadFBID;
    private long dialpadDigitId;
    private String digit;
    private String teamFBID;

    public DialpadDigitTeam() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDialpadId() {
        return dialpadId;
    }

    public void setDialpadId(long dialpadId) {
        this.dialpadId = dialpadId;
    }

    public String getDialpadFBID() {
        return dialpadFBID;
    }

    public void setDialpadFBID(String dialpadFBID) {
        this.dialpadFBID = dialpadFBID;
    }

    public long getDialpadDigitId() {
        return dialpadDigitId;
    }

    public void setDialpadDigitId(long dialpadDigitId) {
        this.dialpadDigitId = dialpadDigitId;
    }

    public String getDigit() {
        return digit;
    }

    public void setDigit(String digit) {
        this.digit = digit;
    }

    public String getTeamFBID() {
        return teamFBID;
    }

    public void setTeamFBID(String teamFBID) {
        this.teamFBID = teamFBID;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a mismatch on either side would
     * shift every later value.
     */
    protected DialpadDigitTeam(Parcel in) {
        id = in.readLong();
        dialpadId = in.readLong();
        dialpadFBID = in.readString();
        dialpadDigitId = in.readLong();
        digit = in.readString();
        teamFBID = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(dialpadId);
        dest.writeString(dialpadFBID);
        dest.writeLong(dialpadDigitId);
        dest.writeString(digit);
        dest.writeString(teamFBID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DialpadDigitTeam> CREATOR = new Creator<DialpadDigitTeam>() {
        @Override
        public DialpadDigitTeam createFromParcel(Parcel in) {
            return new DialpadDigitTeam(in);
        }

        @Override
        public DialpadDigitTeam[] newArray(int size) {
            return new DialpadDigitTeam[size];
        }
    };

    @Override
    public int hashCode() {
        // Uses Long's hash, which is (int)(id ^ (id >>> 32)), so id 7 hashes to 7.
        return new Long(id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if(obj instanceof DialpadDigitTeam) {
            DialpadDigitTeam c = (DialpadDigitTeam) obj;
            // Two records that were never given an id both hold 0 and therefore compare equal.
            return c.getId() == this.id;
        } else
            return false;
    }
}
