/*
 * One phone number of a contact, with its type label and an int checked flag, passed through an
 * Android Parcel by the same read-and-write pairing as the other Parcelable models. Equality and
 * hashing look only at contactNumber, so contactId, typeLabel and isChecked play no part when a
 * list looks an entry up.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactNumber implements Parcelable {

    private long contactId;
    private String contactNumber;
    private String typeLabel;
    private int isChecked;

    public ContactNumber() {
    }

    /**
     * Field order must match writeToParcel: long, String, String, int, or the strings and flag
     * land in the wrong fields.
     */
    protected ContactNumber(Parcel in) {
        contactId = in.readLong();
        contactNumber = in.readString();
        typeLabel = in.readString();
        isChecked = in.readInt();
    }

    public static final Creator<ContactNumber> CREATOR = new Creator<ContactNumber>() {
        @Override
        public ContactNumber createFromParcel(Parcel in) {
            return new ContactNumber(in);
        }

        @Override
        public ContactNumber[] newArray(int size) {
            return new ContactNumber[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(contactId);
        dest.writeString(contactNumber);
        dest.writeString(typeLabel);
        dest.writeInt(isChecked);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    // Identity is contactNumber alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        // A null number hashes to 0; that stays consistent with equals, where a null number is
        // equal only to the same instance.
        return contactNumber == null ? 0 : contactNumber.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Example: two entries holding the same number but different contactId or isChecked values
        // are equal, so a list lookup with either one finds the other; instanceof also lets a
        // subclass instance match.
        return o == this || o instanceof ContactNumber && contactNumber != null && contactNumber.equals(((ContactNumber) o).contactNumber);
    }
}
