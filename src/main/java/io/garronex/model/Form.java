/*
 * A Parcelable holder that pairs an id, two string ids and a status with a nested ChannelForm. The
 * ChannelForm is parceled through writeParcelable and readParcelable. The class does not override
 * equals or hashCode, so two Form objects are equal only when they are the same instance.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Form implements Parcelable {

    private long id;
    private String chFBID;
    private String chPageFBID;
    private int status;
    private ChannelForm channelForm;

    public Form() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChFBID() {
        return chFBID;
    }

    public void setChFBID(String chFBID) {
        this.chFBID = chFBID;
    }

    public String getChPageFBID() {
        return chPageFBID;
    }

    public void setChPageFBID(String chPageFBID) {
        this.chPageFBID = chPageFBID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ChannelForm getChannelForm() {
        return channelForm;
    }

    public void setChannelForm(ChannelForm channelForm) {
        this.channelForm = channelForm;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, with channelForm last.
     */
    protected Form(Parcel in) {
        id = in.readLong();
        chFBID = in.readString();
        chPageFBID = in.readString();
        status = in.readInt();
        // Resolves the stored class name with ChannelForm's class loader, and returns null when
        // null was written.
        channelForm = in.readParcelable(ChannelForm.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(chFBID);
        dest.writeString(chPageFBID);
        dest.writeInt(status);
        // Writes the class name ahead of channelForm's contents; a null channelForm is recorded as
        // null.
        dest.writeParcelable(channelForm, flags);
    }

    public static final Creator<Form> CREATOR = new Creator<Form>() {
        @Override
        public Form createFromParcel(Parcel in) {
            return new Form(in);
        }

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }
    };


}
