/*
 * Groups the conversations of one page under its channel, together with the page title, type and
 * unread count, and carries them across Android components as a Parcel. The Parcel constructor
 * reads fields in the same order writeToParcel writes them, finishing with the typed list of
 * ChannelConversation objects. Two instances are treated as the same page whenever their pageFBID
 * values match.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChannelPageConversation implements Parcelable {
    private String channelFBID;
    private String pageFBID;
    private String pageTitle;
    private int pageType;
    private int unreadCount;
    /**
     * Begins empty so conversations can be added straight away; after unparceling it holds the
     * list built by createTypedArrayList.
     */
    private List<ChannelConversation> channelConversationList = new ArrayList<>();

    public ChannelPageConversation() {
    }

    /**
     * The order here must mirror writeToParcel: three strings, two ints, then the conversation
     * list.
     */
    protected ChannelPageConversation(Parcel in) {
        channelFBID = in.readString();
        pageFBID = in.readString();
        pageTitle = in.readString();
        pageType = in.readInt();
        unreadCount = in.readInt();
        // ChannelConversation.CREATOR rebuilds each element, so the element type must stay
        // Parcelable with a matching CREATOR.
        channelConversationList = in.createTypedArrayList(ChannelConversation.CREATOR);
    }

    public static final Creator<ChannelPageConversation> CREATOR = new Creator<ChannelPageConversation>() {
        @Override
        public ChannelPageConversation createFromParcel(Parcel in) {
            return new ChannelPageConversation(in);
        }

        @Override
        public ChannelPageConversation[] newArray(int size) {
            return new ChannelPageConversation[size];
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
        parcel.writeInt(pageType);
        parcel.writeInt(unreadCount);
        parcel.writeTypedList(channelConversationList);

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

    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<ChannelConversation> getChannelConversationList() {
        return channelConversationList;
    }

    public void setChannelConversationList(List<ChannelConversation> channelConversationList) {
        this.channelConversationList = channelConversationList;
    }
    @Override
    public int hashCode() {
        // Hashes pageFBID alone, matching equals, so the same page added twice collapses to one
        // entry in a HashSet.
        return pageFBID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChannelPageConversation){
            ChannelPageConversation channelPageConversation = (ChannelPageConversation)o;
            // Checks the other object's pageFBID for null before comparing; if this object's own
            // pageFBID is null, the result is still false because String.equals(null) is false.
            if (channelPageConversation.getPageFBID() != null && channelPageConversation.getPageFBID().equals(pageFBID)){
                return true;
            }
        }
        return false;
    }
}
