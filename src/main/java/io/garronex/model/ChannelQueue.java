/*
 * Models one queued chat waiting on a page: who it came from, which member it is assigned to, when
 * it was created, how many messages are unread, and the messages themselves. It is Parcelable,
 * with writeToParcel and the Parcel constructor handling the fields in one matching order and the
 * Message list last. Two static comparators sort queues by creation time, newest first or oldest
 * first. Equality and hashing rest on queFBID alone, and toString returns the member name, so
 * default string conversion, such as in an ArrayAdapter, shows that name.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ChannelQueue implements Parcelable {
    private long id;
    private long channelId;
    private String channelFBID;
    private String pageFBID;
    private String pageTitle;
    private String queFBID;
    private String accessType;
    private String device;
    private String from;
    private String conversationId;
    private String conversationRuleId;
    private String memberId;
    private String memberName;
    private String memberFrom;
    /**
     * Creation time as a long; both comparators order queues by this value only.
     */
    private long crDate;
    private int unreadMsgCount;
    private int isPeakUser;
    private String colorCode;

    /**
     * Starts empty so messages can be appended before any setter runs; after unparceling it holds
     * the list rebuilt by Message.CREATOR.
     */
    private List<Message> messageList = new ArrayList<>();

    public ChannelQueue() {
    }

    /**
     * The order must match writeToParcel exactly: two longs, twelve strings, crDate, two ints,
     * colorCode, then the messages; inserting a field in only one method would shift every value
     * after it.
     */
    protected ChannelQueue(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        channelFBID = in.readString();
        pageFBID = in.readString();
        pageTitle = in.readString();
        queFBID = in.readString();
        accessType = in.readString();
        device = in.readString();
        from = in.readString();
        conversationId = in.readString();
        conversationRuleId = in.readString();
        memberId = in.readString();
        memberName = in.readString();
        memberFrom = in.readString();
        crDate = in.readLong();
        unreadMsgCount = in.readInt();
        isPeakUser = in.readInt();
        colorCode = in.readString();
        // createTypedArrayList reads the size that writeTypedList wrote, then builds each Message
        // with its CREATOR.
        messageList = in.createTypedArrayList(Message.CREATOR);
    }

    public static final Creator<ChannelQueue> CREATOR = new Creator<ChannelQueue>() {
        @Override
        public ChannelQueue createFromParcel(Parcel in) {
            return new ChannelQueue(in);
        }

        @Override
        public ChannelQueue[] newArray(int size) {
            return new ChannelQueue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(channelId);
        parcel.writeString(channelFBID);
        parcel.writeString(pageFBID);
        parcel.writeString(pageTitle);
        parcel.writeString(queFBID);
        parcel.writeString(accessType);
        parcel.writeString(device);
        parcel.writeString(from);
        parcel.writeString(conversationId);
        parcel.writeString(conversationRuleId);
        parcel.writeString(memberId);
        parcel.writeString(memberName);
        parcel.writeString(memberFrom);
        parcel.writeLong(crDate);
        parcel.writeInt(unreadMsgCount);
        parcel.writeInt(isPeakUser);
        parcel.writeString(colorCode);
        parcel.writeTypedList(messageList);
    }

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

    public String getQueFBID() {
        return queFBID;
    }

    public void setQueFBID(String queFBID) {
        this.queFBID = queFBID;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationRuleId() {
        return conversationRuleId;
    }

    public void setConversationRuleId(String conversationRuleId) {
        this.conversationRuleId = conversationRuleId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberFrom() {
        return memberFrom;
    }

    public void setMemberFrom(String memberFrom) {
        this.memberFrom = memberFrom;
    }

    public long getCrDate() {
        return crDate;
    }

    public void setCrDate(long crDate) {
        this.crDate = crDate;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public int getIsPeakUser() {
        return isPeakUser;
    }

    public void setIsPeakUser(int isPeakUser) {
        this.isPeakUser = isPeakUser;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    /**
     * Sorts newest first because comparing the second queue's date against the first's reverses
     * natural order, so dates 300, 100, 200 come out as 300, 200, 100.
     */
    public static Comparator<ChannelQueue> QueByDateComparatorLatest = new Comparator<ChannelQueue>() {

        public int compare(ChannelQueue channelQueue1, ChannelQueue channelQueue2) {

            // The dates are boxed so Long.compareTo can be used; it returns -1, 0 or 1 and cannot
            // overflow the way subtracting two longs and casting to int could.
            Long channelQueue1Date = new Long(channelQueue1.getCrDate());
            Long channelQueue2Date = new Long(channelQueue2.getCrDate());

            //descending order
            return channelQueue2Date.compareTo(channelQueue1Date);

        }
    };

    /**
     * Sorts oldest first in natural order, so dates 300, 100, 200 become 100, 200, 300; equal
     * dates compare as 0 and keep their relative order under a stable sort such as
     * Collections.sort.
     */
    public static Comparator<ChannelQueue> QueByDateComparatorOldest = new Comparator<ChannelQueue>() {

        public int compare(ChannelQueue channelQueue1, ChannelQueue channelQueue2) {

            Long channelQueue1Date = new Long(channelQueue1.getCrDate());
            Long channelQueue2Date = new Long(channelQueue2.getCrDate());

            //ascending order
            return channelQueue1Date.compareTo(channelQueue2Date);

        }
    };

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChannelQueue){
            ChannelQueue channelQueue = (ChannelQueue)o;
            // One queue matches another only by queFBID; member, page and message fields play no
            // part, so an updated copy with the same queFBID counts as the same queue in contains
            // or remove.
            if (channelQueue.getQueFBID().equals(queFBID)){
                return true;
            }
        }
        return  false;
    }

    @Override
    public int hashCode() {
        // The hash comes from queFBID alone, which keeps hashing consistent with equals.
        return queFBID.hashCode();
    }

    @Override
    public String toString() {
        // Returns memberName, which is null if it was never set.
        return memberName;
    }
}
