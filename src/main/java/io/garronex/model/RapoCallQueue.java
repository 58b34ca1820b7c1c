/*
 * Holds one queued call's details (keys, titles, the calling user, status codes, timestamps and
 * its list of queue users) as a mutable bean that Android can pass between components as a
 * Parcelable. The Parcel constructor and writeToParcel must visit the fields in the same sequence,
 * because a Parcel carries no field names. Identity rests on key alone: equals and hashCode
 * compare only it, so two objects with the same key count as one call in sets and maps.
 * sortByTimestampAsc orders calls by startTime.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Setters store whatever they receive, with no range or null checks, so the int fields can hold
 * any value a caller passes.
 */
public class RapoCallQueue implements Parcelable {
    private long id;
    private String key;
    private String chKey;
    private String channelTitle;
    private String pageKey;
    private String pageTitle;
    private String conKey;
    private String userId;
    private String userName;
    private String userThumbnailURL;
    private Bitmap userThumbnail;
    private String userColor;
    private String callStatus;
    private int silentCall;
    private long startTime;
    private int callType;
    private String hUser;
    private int youAreInQueue;
    private String disconnectedBy;
    private String callCategory;
    /**
     * Starts as an empty ArrayList so a freshly built call can be appended to without a null
     * check. setCallQueueUserList and unparcelling can replace it, and the getter hands out this
     * live list.
     */
    private List<RapoCallQueueUser> callQueueUserList = new ArrayList<>();
    private int isExpanded;
    private int isActionCalled;
    private int ringStatus;
    private long connectedTimestamp;

    public RapoCallQueue() {
    }

    /**
     * Rebuilds a call from a Parcel written by writeToParcel, reading each value in exactly the
     * order it was written. ringStatus is read right after youAreInQueue here, not where it is
     * declared, and moving it on one side alone would shift every later field.
     */
    protected RapoCallQueue(Parcel in) {
        id = in.readLong();
        key = in.readString();
        chKey = in.readString();
        channelTitle = in.readString();
        pageKey = in.readString();
        pageTitle = in.readString();
        conKey = in.readString();
        userId = in.readString();
        userName = in.readString();
        userThumbnailURL = in.readString();
        // The bitmap is read with Bitmap's own class loader, and a thumbnail written as null comes
        // back as null.
        userThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        userColor = in.readString();
        callStatus = in.readString();
        silentCall = in.readInt();
        startTime = in.readLong();
        callType = in.readInt();
        hUser = in.readString();
        youAreInQueue = in.readInt();
        ringStatus = in.readInt();
        disconnectedBy = in.readString();
        callCategory = in.readString();
        // Each element is rebuilt through RapoCallQueueUser.CREATOR. A list written as null is
        // read back as null, not as the empty list the field starts with.
        callQueueUserList = in.createTypedArrayList(RapoCallQueueUser.CREATOR);
        isExpanded = in.readInt();
        isActionCalled = in.readInt();
        connectedTimestamp = in.readLong();
    }

    /**
     * Writes fields in the same sequence the Parcel constructor reads them, so a new field must go
     * in at the matching position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeString(chKey);
        dest.writeString(channelTitle);
        dest.writeString(pageKey);
        dest.writeString(pageTitle);
        dest.writeString(conKey);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(userThumbnailURL);
        // The incoming flags are passed on so the bitmap is written under the same parcel flags as
        // this object.
        dest.writeParcelable(userThumbnail, flags);
        dest.writeString(userColor);
        dest.writeString(callStatus);
        dest.writeInt(silentCall);
        dest.writeLong(startTime);
        dest.writeInt(callType);
        dest.writeString(hUser);
        dest.writeInt(youAreInQueue);
        dest.writeInt(ringStatus);
        dest.writeString(disconnectedBy);
        dest.writeString(callCategory);
        dest.writeTypedList(callQueueUserList);
        dest.writeInt(isExpanded);
        dest.writeInt(isActionCalled);
        dest.writeLong(connectedTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this to unparcel single calls and to allocate typed arrays of them when calls
     * travel in an Intent or Bundle.
     */
    public static final Creator<RapoCallQueue> CREATOR = new Creator<RapoCallQueue>() {
        @Override
        public RapoCallQueue createFromParcel(Parcel in) {
            return new RapoCallQueue(in);
        }

        @Override
        public RapoCallQueue[] newArray(int size) {
            return new RapoCallQueue[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getChKey() {
        return chKey;
    }

    public void setChKey(String chKey) {
        this.chKey = chKey;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getConKey() {
        return conKey;
    }

    public void setConKey(String conKey) {
        this.conKey = conKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserThumbnailURL() {
        return userThumbnailURL;
    }

    public void setUserThumbnailURL(String userThumbnailURL) {
        this.userThumbnailURL = userThumbnailURL;
    }

    public Bitmap getUserThumbnail() {
        return userThumbnail;
    }

    public void setUserThumbnail(Bitmap userThumbnail) {
        this.userThumbnail = userThumbnail;
    }

    public String getUserColor() {
        return userColor;
    }

    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public int getSilentCall() {
        return silentCall;
    }

    public void setSilentCall(int silentCall) {
        this.silentCall = silentCall;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String gethUser() {
        return hUser;
    }

    public void sethUser(String hUser) {
        this.hUser = hUser;
    }

    public int getYouAreInQueue() {
        return youAreInQueue;
    }

    public void setYouAreInQueue(int youAreInQueue) {
        this.youAreInQueue = youAreInQueue;
    }

    public int getRingStatus() {
        return ringStatus;
    }

    public void setRingStatus(int ringStatus) {
        this.ringStatus = ringStatus;
    }

    public String getDisconnectedBy() {
        return disconnectedBy;
    }

    public void setDisconnectedBy(String disconnectedBy) {
        this.disconnectedBy = disconnectedBy;
    }

    public String getCallCategory() {
        return callCategory;
    }

    public void setCallCategory(String callCategory) {
        this.callCategory = callCategory;
    }

    /**
     * Returns the stored list itself rather than a copy, so any change a caller makes shows up in
     * this call.
     */
    public List<RapoCallQueueUser> getCallQueueUserList() {
        return callQueueUserList;
    }

    public void setCallQueueUserList(List<RapoCallQueueUser> callQueueUserList) {
        this.callQueueUserList = callQueueUserList;
    }

    public int getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(int isExpanded) {
        this.isExpanded = isExpanded;
    }

    public int getIsActionCalled() {
        return isActionCalled;
    }

    public void setIsActionCalled(int isActionCalled) {
        this.isActionCalled = isActionCalled;
    }

    public long getConnectedTimestamp() {
        return connectedTimestamp;
    }

    public void setConnectedTimestamp(long connectedTimestamp) {
        this.connectedTimestamp = connectedTimestamp;
    }

    /**
     * Hashes the key when it is present, which keeps the hash in line with equals. With a null key
     * it falls back to the identity hash, which also agrees, because equals then treats only the
     * same instance as equal.
     */
    @Override
    public int hashCode() {
        if (key != null)
            return key.hashCode();
        else
            return super.hashCode();
    }

    /**
     * Two calls are equal when they are the same instance or both carry equal non-null keys; every
     * other field is ignored. A call whose key is null equals only itself, even when another
     * call's key is also null.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof RapoCallQueue && this.key != null &&
                this.key.equals(((RapoCallQueue) obj).getKey()));
    }

    /**
     * Orders calls by startTime, earliest first. For a at 5 and b at 9 it returns -1, so a sorts
     * before b, and equal times give 0. It compares the values directly rather than subtracting
     * two longs, which could overflow.
     */
    public static Comparator<RapoCallQueue> sortByTimestampAsc = new Comparator<RapoCallQueue>() {
        @Override
        public int compare(RapoCallQueue a, RapoCallQueue b) {
            if (a.getStartTime() == b.getStartTime()) {
                return 0;
            } else if (b.getStartTime() < a.getStartTime()) {
                return 1;
            }
            return -1;
        }
    };
}
