/*
 * Holds one member of a conversation, with a local id, convFBId, name and userRapoId, and carries
 * it across Android components as a Parcel.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConversationUser implements Parcelable {

    private long id;
    private String convFBId;
    private String name;
    private String userRapoId;

    public ConversationUser() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getConvFBId() {
        return convFBId;
    }

    public void setConvFBId(String convFBId) {
        this.convFBId = convFBId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserRapoId() {
        return userRapoId;
    }

    public void setUserRapoId(String userRapoId) {
        this.userRapoId = userRapoId;
    }

    @Override
    public String toString() {
        // Returns the member name, null if never set.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four fields are written in this order, which the Parcel constructor reads back one
        // for one; both must change together.
        dest.writeLong(this.id);
        dest.writeString(this.convFBId);
        dest.writeString(this.name);
        dest.writeString(this.userRapoId);
    }

    protected ConversationUser(Parcel in) {
        this.id = in.readLong();
        this.convFBId = in.readString();
        this.name = in.readString();
        this.userRapoId = in.readString();
    }

    /**
     * Lets Conversation rebuild its member list through createTypedArrayList.
     */
    public static final Creator<ConversationUser> CREATOR = new Creator<ConversationUser>() {
        public ConversationUser createFromParcel(Parcel source) {
            return new ConversationUser(source);
        }

        public ConversationUser[] newArray(int size) {
            return new ConversationUser[size];
        }
    };
}
