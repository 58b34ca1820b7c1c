/*
 * Holds the settings tied to one channel location (radius, view and broadcast types, broadcast
 * time values, status and a data string) and passes them through Android Parcels. The Parcel
 * constructor and writeToParcel share one fixed order of thirteen values. Equality and hashing
 * rest on channelLocationFBId, so it must be set before an instance is compared, hashed or stored
 * in a hash-based collection.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelLocation implements Parcelable {
    private long id;
    private long channelId;
    private long channelLocationId;
    private String channelLocationFBId;
    /**
     * radius is a String while radiusIn is an int; each is parcelled as its own type and no
     * conversion happens here.
     */
    private String radius;
    private int radiusIn;
    private int viewType;
    private int broadcastType;
    /**
     * broadcastTime is an int and broadcastTimeDate a long, written with writeInt and writeLong,
     * so swapping their order in one method would corrupt both.
     */
    private int broadcastTime;
    private long broadcastTimeDate;
    private int broadcastTimeStatus;
    private int status;
    private String data;

    /**
     * All fields stay at their defaults, including a null channelLocationFBId, which hashCode
     * cannot handle.
     */
    public ChannelLocation() {

    }

    /**
     * Read order mirrors writeToParcel exactly; the data string comes last in both.
     */
    protected ChannelLocation(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        channelLocationId = in.readLong();
        channelLocationFBId = in.readString();
        radius = in.readString();
        radiusIn = in.readInt();
        viewType = in.readInt();
        broadcastType = in.readInt();
        broadcastTime = in.readInt();
        broadcastTimeDate = in.readLong();
        broadcastTimeStatus = in.readInt();
        status = in.readInt();
        data = in.readString();
    }

    /**
     * Writes the thirteen values in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(channelLocationId);
        dest.writeString(channelLocationFBId);
        dest.writeString(radius);
        dest.writeInt(radiusIn);
        dest.writeInt(viewType);
        dest.writeInt(broadcastType);
        dest.writeInt(broadcastTime);
        dest.writeLong(broadcastTimeDate);
        dest.writeInt(broadcastTimeStatus);
        dest.writeInt(status);
        dest.writeString(data);
    }

    /**
     * 0 marks that no file descriptors are contained.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android recreate ChannelLocation instances and arrays from a Parcel.
     */
    public static final Creator<ChannelLocation> CREATOR = new Creator<ChannelLocation>() {
        @Override
        public ChannelLocation createFromParcel(Parcel in) {
            return new ChannelLocation(in);
        }

        @Override
        public ChannelLocation[] newArray(int size) {
            return new ChannelLocation[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelLocationId() {
        return channelLocationId;
    }

    public void setChannelLocationId(long channelLocationId) {
        this.channelLocationId = channelLocationId;
    }

    public String getChannelLocationFBId() {
        return channelLocationFBId;
    }

    public void setChannelLocationFBId(String channelLocationFBId) {
        this.channelLocationFBId = channelLocationFBId;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public int getRadiusIn() {
        return radiusIn;
    }

    public void setRadiusIn(int radiusIn) {
        this.radiusIn = radiusIn;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getBroadcastType() {
        return broadcastType;
    }

    public void setBroadcastType(int broadcastType) {
        this.broadcastType = broadcastType;
    }

    public int getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(int broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public long getBroadcastTimeDate() {
        return broadcastTimeDate;
    }

    public void setBroadcastTimeDate(long broadcastTimeDate) {
        this.broadcastTimeDate = broadcastTimeDate;
    }

    public int getBroadcastTimeStatus() {
        return broadcastTimeStatus;
    }

    public void setBroadcastTimeStatus(int broadcastTimeStatus) {
        this.broadcastTimeStatus = broadcastTimeStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Precondition: channelLocationFBId must be non-null, because hashCode is called on it
     * directly and a null value throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return channelLocationFBId.hashCode();
    }

    /**
     * True only for another ChannelLocation whose channelLocationFBId equals this one's; the other
     * object's value must be non-null since equals is called on it, while a null on this side just
     * yields false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChannelLocation && ((ChannelLocation) obj).getChannelLocationFBId().equals(channelLocationFBId))
            return true;
        return false;
    }
}
