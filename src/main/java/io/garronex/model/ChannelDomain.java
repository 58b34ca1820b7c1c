/*
 * Links a channel to a domain by their numeric ids, with a string key and an integer verification
 * status, and parcels these five fields. The Parcel constructor and writeToParcel follow the same
 * order of long, long, long, string and int.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelDomain implements Parcelable {

    private long id;

    private long domainId;

    private long chId;

    private String chKey;

    private int chVerifyStatus;

    public ChannelDomain() {}

    /**
     * Reads in the same order writeToParcel writes; a change to one method without the other
     * misaligns every later field.
     */
    protected ChannelDomain(Parcel in) {
        id = in.readLong();
        domainId = in.readLong();
        chId = in.readLong();
        chKey = in.readString();
        chVerifyStatus = in.readInt();
    }

    public static final Creator<ChannelDomain> CREATOR = new Creator<ChannelDomain>() {
        @Override
        public ChannelDomain createFromParcel(Parcel in) {
            return new ChannelDomain(in);
        }

        @Override
        public ChannelDomain[] newArray(int size) {
            return new ChannelDomain[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
    }

    public String getChKey() {
        return chKey;
    }

    public void setChKey(String chKey) {
        this.chKey = chKey;
    }

    public int getChVerifyStatus() {
        return chVerifyStatus;
    }

    public void setChVerifyStatus(int chVerifyStatus) {
        this.chVerifyStatus = chVerifyStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order defines the layout the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(domainId);
        dest.writeLong(chId);
        dest.writeString(chKey);
        dest.writeInt(chVerifyStatus);

    }
}
