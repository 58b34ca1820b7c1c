/*
 * Bundles the queued chats of one page, with its channel, title and queue count, into a Parcelable
 * so the whole group can be passed between Android components. Fields are written and read back in
 * one fixed order, ending with the typed ChannelQueue list. Equality is decided by pageFBID alone.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChannelPageQueue implements Parcelable {
    private String channelFBID;
    private String pageFBID;
    private String pageTitle;
    private int queCount;
    /**
     * Empty by default; the Parcel constructor replaces it with the unparceled list.
     */
    private List<ChannelQueue> channelQueueList = new ArrayList<>();

    public ChannelPageQueue() {
    }

    /**
     * Mirrors writeToParcel: three strings, the queue count, then the list rebuilt by
     * ChannelQueue.CREATOR.
     */
    protected ChannelPageQueue(Parcel in) {
        channelFBID = in.readString();
        pageFBID = in.readString();
        pageTitle = in.readString();
        queCount = in.readInt();
        channelQueueList = in.createTypedArrayList(ChannelQueue.CREATOR);
    }

    public static final Creator<ChannelPageQueue> CREATOR = new Creator<ChannelPageQueue>() {
        @Override
        public ChannelPageQueue createFromParcel(Parcel in) {
            return new ChannelPageQueue(in);
        }

        @Override
        public ChannelPageQueue[] newArray(int size) {
            return new ChannelPageQueue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(channelFBID);
        parcel.writeString(pageFBID);
        parcel.writeString(pageTitle);
        parcel.writeInt(queCount);
        parcel.writeTypedList(channelQueueList);

    }

    public String getChannelFBID() {
        return channelFBID;
    }

    public void setChannelFBID(String channelFBID) {
        this.channelFBID = channelFBID;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public int getQueCount() {
        return queCount;
    }

    public void setQueCount(int queCount) {
        this.queCount = queCount;
    }

    public List<ChannelQueue> getChannelQueueList() {
        return channelQueueList;
    }

    public void setChannelQueueList(List<ChannelQueue> channelQueueList) {
        this.channelQueueList = channelQueueList;
    }
    @Override
    public int hashCode() {
        // Uses only pageFBID so equal pages hash alike, which HashSet and HashMap rely on.
        return pageFBID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChannelPageQueue){
            ChannelPageQueue channelPageQueue = (ChannelPageQueue)o;
            // Two queue groups are equal whenever their pageFBID values are equal, whatever their
            // titles, counts or queue lists.
            if (channelPageQueue.getPageFBID().equals(pageFBID)){
                return true;
            }
        }
        return  false;
    }
}
