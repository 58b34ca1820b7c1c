/*
 * A Parcelable model for one digit entry of a dialpad. It holds the entry's digit string, title
 * and int flags, the teams and groups picked for it, an optional nested Dialpad, a user id, and
 * its message fields. Parceling follows one fixed field order on both sides. Equality and hashing
 * use the digit string instead of the id, and SortByOrder arranges entries by their order value.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DialpadDigit implements Parcelable {

    private long id;
    private long dialPadId;
    private String dialpadFBID;
    private String digit;
    private String digitTitle;

    private int isChecked;
    private int action;
    /**
     * The sort key used by SortByOrder; it is the last value written to and read from a Parcel.
     */
    private int order;

    /**
     * Both selection lists start empty, but unparceling a null list leaves them null.
     */
    private List<RapoChannelTeam> selGroups = new ArrayList<>();
    private List<DialpadDigitTeam> selDialpadDigitTeams = new ArrayList<>();
    /**
     * An optional nested dialpad. Because it is parceled with writeParcelable, it may be null.
     */
    private Dialpad selDialpad;
    private String selDialpadId;
    private String selUserId;

    private int userInputStatus;
    private String inputMessage;
    private String recordMessagePath;

    public DialpadDigit() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDialPadId() {
        return dialPadId;
    }

    public void setDialPadId(long dialPadId) {
        this.dialPadId = dialPadId;
    }

    public String getDialpadFBID() {
        return dialpadFBID;
    }

    public void setDialpadFBID(String dialpadFBID) {
        this.dialpadFBID = dialpadFBID;
    }

    public String getDigit() {
        return digit;
    }

    public void setDigit(String digit) {
        this.digit = digit;
    }

    public String getDigitTitle() {
        return digitTitle;
    }

    public void setDigitTitle(String digitTitle) {
        this.digitTitle = digitTitle;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public List<RapoChannelTeam> getSelGroups() {
        return selGroups;
    }

    public void setSelGroups(List<RapoChannelTeam> selGroups) {
        this.selGroups = selGroups;
    }

    public List<DialpadDigitTeam> getSelDialpadDigitTeams() {
        return selDialpadDigitTeams;
    }

    public void setSelDialpadDigitTeams(List<DialpadDigitTeam> selDialpadDigitTeams) {
        this.selDialpadDigitTeams = selDialpadDigitTeams;
    }

    public Dialpad getSelDialpad() {
        return selDialpad;
    }

    public void setSelDialpad(Dialpad selDialpad) {
        this.selDialpad = selDialpad;
    }

    public String getSelDialpadId() {
        return selDialpadId;
    }

    public void setSelDialpadId(String selDialpadId) {
        this.selDialpadId = selDialpadId;
    }

    public String getSelUserId() {
        return selUserId;
    }

    public void setSelUserId(String selUserId) {
        this.selUserId = selUserId;
    }

    public int getUserInputStatus() {
        return userInputStatus;
    }

    public void setUserInputStatus(int userInputStatus) {
        this.userInputStatus = userInputStatus;
    }

    public String getInputMessage() {
        return inputMessage;
    }

    public void setInputMessage(String inputMessage) {
        this.inputMessage = inputMessage;
    }

    public String getRecordMessagePath() {
        return recordMessagePath;
    }

    public void setRecordMessagePath(String recordMessagePath) {
        this.recordMessagePath = recordMessagePath;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Mirrors the write order in writeToParcel field for field, ending with order; any mismatch
     * shifts every later read.
     */
    protected DialpadDigit(Parcel in) {
        id = in.readLong();
        dialPadId = in.readLong();
        dialpadFBID = in.readString();
        digit = in.readString();
        digitTitle = in.readString();
        isChecked = in.readInt();
        action = in.readInt();
        // Depends on RapoChannelTeam and DialpadDigitTeam each exposing a CREATOR to rebuild their
        // lists.
        selGroups = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        selDialpadDigitTeams = in.createTypedArrayList(DialpadDigitTeam.CREATOR);
        // Uses Dialpad's class loader to resolve the class name that writeParcelable stored, and
        // returns null when null was written.
        selDialpad = in.readParcelable(Dialpad.class.getClassLoader());
        selDialpadId = in.readString();
        selUserId = in.readString();
        userInputStatus = in.readInt();
        inputMessage = in.readString();
        recordMessagePath = in.readString();
        order = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(dialPadId);
        dest.writeString(dialpadFBID);
        dest.writeString(digit);
        dest.writeString(digitTitle);
        dest.writeInt(isChecked);
        dest.writeInt(action);
        dest.writeTypedList(selGroups);
        dest.writeTypedList(selDialpadDigitTeams);
        // writeParcelable stores the class name ahead of the contents, so a null selDialpad
        // round-trips as null.
        dest.writeParcelable(selDialpad, flags);
        dest.writeString(selDialpadId);
        dest.writeString(selUserId);
        dest.writeInt(userInputStatus);
        dest.writeString(inputMessage);
        dest.writeString(recordMessagePath);
        dest.writeInt(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DialpadDigit> CREATOR = new Creator<DialpadDigit>() {
        @Override
        public DialpadDigit createFromParcel(Parcel in) {
            return new DialpadDigit(in);
        }

        @Override
        public DialpadDigit[] newArray(int size) {
            return new DialpadDigit[size];
        }
    };

    @Override
    public int hashCode() {
        // Hashes only the digit string, which matches equals. It throws NullPointerException when
        // digit is null.
        return this.digit.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if(obj instanceof DialpadDigit) {
            DialpadDigit c = (DialpadDigit) obj;
            // Compares digit strings only. For example, two entries for digit "1" in different
            // dialpads are equal. A null digit on the other object throws NullPointerException.
            return c.getDigit().equals(this.digit);
        } else
            return false;
    }

    /**
     * Sorts ascending by order, so orders 3, 1, 2 come out as 1, 2, 3. Entries with equal order
     * compare 0, and a stable sort such as Collections.sort keeps their prior relative positions.
     */
    public static Comparator<DialpadDigit> SortByOrder = new Comparator<DialpadDigit>() {
        @Override
        public int compare(DialpadDigit o1, DialpadDigit o2) {

            // Comparing explicitly instead of subtracting avoids int overflow at extreme order
            // values.
            if(o1.getOrder() == o2.getOrder())
                return 0;
            else if(o1.getOrder() > o2.getOrder())
                return 1;
            else
                return -1;
        }
    };
}
