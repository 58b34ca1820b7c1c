/*
 * Holds the client-side state of one conversation: identifiers, titles, timestamps, counters, a
 * thumbnail bitmap, and lists of messages and participants. It implements Parcelable, so the
 * Parcel constructor and writeToParcel must handle the same fields in the same order for an
 * instance to survive being passed between Android components. Equality and hashing depend only on
 * fbId, so collections treat two instances with the same fbId as one conversation whatever their
 * other fields hold. Four static comparators sort lists either by lastMessageTimeForOrder or by
 * updatedDate, each in both directions.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ChannelConversation implements Parcelable {
    private long id;

    private String channelFBID; //channelFirebaseRefKey
    private String dataChannelFBID;

    private String pageFBID;
    private String pageTitle;
    private String fbId;
    private String title;
    private int type;
    private String pid;
    private long createdDate;
    private long updatedDate;
    private int unreadMsgCount;
    private String customInputVal;
    private String customerMetadata;
    private String convCrBy;
    private String convCrName;
    private String convUsers;
    private Bitmap convThumbnail;
    private int userOnlineStatus;
    private String typingStatus;
    private String ruleFBID;
    private String place;
    private long lastMessageTime;
    private long statusTimeStamp;
    private long countTimeStamp;
    private String channelQueFBID ;
    private String exitType;
    private long lastMessageTimeForOrder;
    private int mode;
    private int subscribeStatus;

    /**
     * Both lists start empty rather than null, so a conversation built with the no-argument
     * constructor can be iterated and parcelled at once; a setter that stores null replaces this,
     * and Parcel then writes a null list that reads back as null.
     */
    private List<Message> messageList = new ArrayList<Message>();
    private List<ChannelConversationUser> conversationUserList = new ArrayList<ChannelConversationUser>();

    public ChannelConversation() {
        // empty constructor
    }

    /**
     * Reads fields in exactly the sequence writeToParcel writes them, because a Parcel carries no
     * field names; adding, removing or reordering a field on one side only shifts every later read
     * onto the wrong bytes, usually producing garbage values or an exception.
     */
    protected ChannelConversation(Parcel in) {
        id = in.readLong();
        channelFBID = in.readString();
        dataChannelFBID = in.readString();
        pageFBID = in.readString();
        pageTitle = in.readString();
        fbId = in.readString();
        title = in.readString();
        type = in.readInt();
        pid = in.readString();
        createdDate = in.readLong();
        updatedDate = in.readLong();
        unreadMsgCount = in.readInt();
        customInputVal = in.readString();
        customerMetadata = in.readString();
        convCrBy = in.readString();
        convCrName = in.readString();
        convUsers = in.readString();
        // The two typed lists sit between convUsers and the thumbnail in the stream, and each is
        // rebuilt through its element class's CREATOR, so Message and ChannelConversationUser must
        // also be Parcelable with matching read and write order.
        messageList = in.createTypedArrayList(Message.CREATOR);
        conversationUserList = in.createTypedArrayList(ChannelConversationUser.CREATOR);
        // Reading with Bitmap's class loader lets the framework rebuild the bitmap, and a null
        // thumbnail written by writeParcelable comes back as null.
        convThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        userOnlineStatus = in.readInt();
        typingStatus = in.readString();
        ruleFBID = in.readString();
        place = in.readString();
        lastMessageTime = in.readLong();
        statusTimeStamp = in.readLong();
        countTimeStamp = in.readLong();
        channelQueFBID = in.readString();
        exitType = in.readString();
        lastMessageTimeForOrder = in.readLong();
        mode = in.readInt();
        subscribeStatus = in.readInt();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel, for example when a
     * conversation is placed in an Intent or Bundle; newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<ChannelConversation> CREATOR = new Creator<ChannelConversation>() {
        @Override
        public ChannelConversation createFromParcel(Parcel in) {
            return new ChannelConversation(in);
        }

        @Override
        public ChannelConversation[] newArray(int size) {
            return new ChannelConversation[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChannelFBID() {
        return channelFBID;
    }

    public void setChannelFBID(String channelFBID) {
        this.channelFBID = channelFBID;
    }

    public String getDataChannelFBID() {
        return dataChannelFBID;
    }

    public void setDataChannelFBID(String dataChannelFBID) {
        this.dataChannelFBID = dataChannelFBID;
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

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public String getCustomInputVal() {
        return customInputVal;
    }

    public void setCustomInputVal(String customInputVal) {
        this.customInputVal = customInputVal;
    }

    public String getCustomerMetadata() {
        return customerMetadata;
    }

    public void setCustomerMetadata(String customerMetadata) {
        this.customerMetadata = customerMetadata;
    }

    public String getConvCrBy() {
        return convCrBy;
    }

    public void setConvCrBy(String convCrBy) {
        this.convCrBy = convCrBy;
    }

    public String getConvCrName() {
        return convCrName;
    }

    public void setConvCrName(String convCrName) {
        this.convCrName = convCrName;
    }

    public String getConvUsers() {
        return convUsers;
    }

    public void setConvUsers(String convUsers) {
        this.convUsers = convUsers;
    }

    /**
     * Returns the live list held by this object, not a copy, so callers that add or remove
     * messages change this conversation directly.
     */
    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    /**
     * Like getMessageList, this hands out the stored list itself, so edits by the caller are
     * visible through this object and are included the next time it is parcelled.
     */
    public List<ChannelConversationUser> getConversationUserList() {
        return conversationUserList;
    }

    public void setConversationUserList(List<ChannelConversationUser> conversationUserList) {
        this.conversationUserList = conversationUserList;
    }

    public Bitmap getConvThumbnail() {
        return convThumbnail;
    }

    public void setConvThumbnail(Bitmap convThumbnail) {
        this.convThumbnail = convThumbnail;
    }

    public int getUserOnlineStatus() {
        return userOnlineStatus;
    }

    public void setUserOnlineStatus(int userOnlineStatus) {
        this.userOnlineStatus = userOnlineStatus;
    }

    public String getTypingStatus() {
        return typingStatus;
    }

    public void setTypingStatus(String typingStatus) {
        this.typingStatus = typingStatus;
    }

    public String getRuleFBID() {
        return ruleFBID;
    }

    public void setRuleFBID(String ruleFBID) {
        this.ruleFBID = ruleFBID;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public long getStatusTimeStamp() {
        return statusTimeStamp;
    }

    public void setStatusTimeStamp(long statusTimeStamp) {
        this.statusTimeStamp = statusTimeStamp;
    }

    public long getCountTimeStamp() {
        return countTimeStamp;
    }

    public void setCountTimeStamp(long countTimeStamp) {
        this.countTimeStamp = countTimeStamp;
    }

    public String getChannelQueFBID() {
        return channelQueFBID;
    }

    public void setChannelQueFBID(String channelQueFBID) {
        this.channelQueFBID = channelQueFBID;
    }

    public String getExitType() {
        return exitType;
    }

    public void setExitType(String exitType) {
        this.exitType = exitType;
    }

    public long getLastMessageTimeForOrder() {
        return lastMessageTimeForOrder;
    }

    public void setLastMessageTimeForOrder(long lastMessageTimeForOrder) {
        this.lastMessageTimeForOrder = lastMessageTimeForOrder;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSubscribeStatus() {
        return subscribeStatus;
    }

    public void setSubscribeStatus(int subscribeStatus) {
        this.subscribeStatus = subscribeStatus;
    }

    /**
     * Returns 0, so no special objects such as file descriptors are declared for the parcelled
     * contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor reads back; keep both methods in
     * step when a field changes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(channelFBID);
        dest.writeString(dataChannelFBID);
        dest.writeString(pageFBID);
        dest.writeString(pageTitle);
        dest.writeString(fbId);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeString(pid);
        dest.writeLong(createdDate);
        dest.writeLong(updatedDate);
        dest.writeInt(unreadMsgCount);
        dest.writeString(customInputVal);
        dest.writeString(customerMetadata);
        dest.writeString(convCrBy);
        dest.writeString(convCrName);
        dest.writeString(convUsers);
        dest.writeTypedList(messageList);
        dest.writeTypedList(conversationUserList);
        // The flags argument is passed on unchanged to the bitmap's own writeToParcel.
        dest.writeParcelable(convThumbnail, flags);
        dest.writeInt(userOnlineStatus);
        dest.writeString(typingStatus);
        dest.writeString(ruleFBID);
        dest.writeString(place);
        dest.writeLong(lastMessageTime);
        dest.writeLong(statusTimeStamp);
        dest.writeLong(countTimeStamp);
        dest.writeString(channelQueFBID);
        dest.writeString(exitType);
        dest.writeLong(lastMessageTimeForOrder);
        dest.writeInt(mode);
        dest.writeInt(subscribeStatus);
    }

    /**
     * Returns the creator name, so any component that renders the object through toString, such as
     * a default list adapter, shows convCrName, which can be null.
     */
    @Override
    public String toString() {
        return convCrName;
    }

    /**
     * Hashes only fbId, matching equals, so fbId must be set before the object goes into a
     * hash-based collection; a null fbId throws NullPointerException here.
     */
    @Override
    public int hashCode() {
        return fbId.hashCode();
    }

    /**
     * Two conversations are equal when their fbId strings match, even if titles, timestamps or
     * lists differ; the comparison calls equals on the other object's fbId, so that value must not
     * be null.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ChannelConversation) && ((ChannelConversation) obj).getFbId().equals(fbId);
    }

    /**
     * Orders by lastMessageTimeForOrder with the oldest first: for values 100 and 200, 200 is not
     * less than 100, so the result is -1 and 100 comes first. Comparing with relational operators
     * instead of subtracting the two longs avoids overflow when they are far apart.
     */
    public static Comparator<ChannelConversation> sortByLastMsgDateOrderAsc = new Comparator<ChannelConversation>() {

        public int compare(ChannelConversation conversation, ChannelConversation nextConversation) {
            if (conversation.getLastMessageTimeForOrder() == nextConversation.getLastMessageTimeForOrder()) {
                return 0;
            } else if(nextConversation.getLastMessageTimeForOrder() < conversation.getLastMessageTimeForOrder()) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * The mirror of the ascending comparator, newest first: for 100 and 200, the second value is
     * greater, so the result is 1 and 200 sorts ahead of 100; equal times return 0 and keep their
     * order under a stable sort.
     */
    public static Comparator<ChannelConversation> sortByLastMsgDateOrderDesc = new Comparator<ChannelConversation>() {

        public int compare(ChannelConversation conversation, ChannelConversation nextConversation) {
            if (conversation.getLastMessageTimeForOrder() == nextConversation.getLastMessageTimeForOrder()) {
                return 0;
            } else if(nextConversation.getLastMessageTimeForOrder() > conversation.getLastMessageTimeForOrder()) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Sorts by updatedDate with the most recent first: when comparing 500 with 900 the later date
     * is in the second argument, so the result is 1 and 900 is placed before 500.
     */
    public static Comparator<ChannelConversation> sortByDateDesc = new Comparator<ChannelConversation>() {
        public int compare(ChannelConversation conversation, ChannelConversation nextConversation) {
            if (conversation.getUpdatedDate() == nextConversation.getUpdatedDate()) {
                return 0;
            } else if(nextConversation.getUpdatedDate() > conversation.getUpdatedDate()) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Sorts by updatedDate with the earliest first: comparing 900 with 500 returns 1 because the
     * second value is smaller, so 500 moves ahead; ties give 0.
     */
    public static Comparator<ChannelConversation> sortByDateAsc = new Comparator<ChannelConversation>() {
        public int compare(ChannelConversation conversation, ChannelConversation nextConversation) {
            if (conversation.getUpdatedDate() == nextConversation.getUpdatedDate()) {
                return 0;
            } else if(nextConversation.getUpdatedDate() < conversation.getUpdatedDate()) {
                return 1;
            } else {
                return -1;
            }
        }
    };
}
