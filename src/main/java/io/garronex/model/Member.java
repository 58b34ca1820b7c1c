/*
 * Holds one member record (two long ids, a string user id, a nested contact, a role code and a
 * check flag) and moves it between Android components as a Parcelable. The parcel constructor and
 * writeToParcel must stay in lockstep, since fields are read back purely by position. The class
 * defines no equals or hashCode, so two members match only when they are the same object.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Member implements Parcelable {
    private long id;
    private long saId;
    private String rapoUserId;
    private Contact memberContact;
    private int role;
    private int isChecked;

    public Member() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSaId() {
        return saId;
    }

    public void setSaId(long saId) {
        this.saId = saId;
    }

    public String getRapoUserId() {
        return rapoUserId;
    }

    public void setRapoUserId(String rapoUserId) {
        this.rapoUserId = rapoUserId;
    }

    public Contact getMemberContact() {
        return memberContact;
    }

    public void setMemberContact(Contact memberContact) {
        this.memberContact = memberContact;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * Reads the nested contact with Contact's class loader so its Parcelable can be rebuilt by
     * class name. The read order here must mirror writeToParcel exactly.
     */
    protected Member(Parcel in) {
        id = in.readLong();
        saId = in.readLong();
        rapoUserId = in.readString();
        memberContact = in.readParcelable(Contact.class.getClassLoader());
        role = in.readInt();
        isChecked = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(saId);
        dest.writeString(rapoUserId);
        // Passes the caller's flags through so the nested contact is written under the same
        // conditions as this member.
        dest.writeParcelable(memberContact, flags);
        dest.writeInt(role);
        dest.writeInt(isChecked);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };
}
