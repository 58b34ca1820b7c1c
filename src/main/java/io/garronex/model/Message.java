/*
 * Describes one message record: ids tying it to a conversation and a channel, its own FbID, read
 * and receipt state, first and last message FbIDs with reply text, unread data, and the eColor,
 * eId, eName, eThumbUrl and eThumb display fields. It moves between Android components as a
 * Parcelable whose constructor and writeToParcel list the same 26 fields in the same order. A
 * static comparator sorts by message date. equals and hashCode key every message on its FbID
 * alone.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Message implements Parcelable {
    private long id;
    private long convId;
    private String convFBID;
    private long channelId;
    private int channelType;
    private int type;
    private String fbId;
    private String metaData;
    private int readReceiptsStatus;
    private long msgDate;
    private String createdBy;
    private int readStatus;
    private String firstMessageFBID;
    private String lastMessageFBID;
    private String replyFirstMessage;
    private String replyLastMessage;
    private int isReplyShown;
    private String bgColor;
    private String lastUnreadMessage;
    private int lastUnreadMessageCount;
    private String eColor;
    private String eId;
    private String eName;
    private String eThumbUrl;
    /**
     * The thumbnail is parceled along with the rest of the message, so its pixel data adds to the
     * parcel size.
     */
    private Bitmap eThumb;
    private String userCat;

    /**
     * Leaves every field at its default, with strings and the bitmap null and numbers zero. fbId
     * must therefore be set before the message is compared or put in a hash-based collection.
     */
    public Message() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public String getConvFBID() {
        return convFBID;
    }

    public void setConvFBID(String convFBID) {
        this.convFBID = convFBID;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public int getReadReceiptsStatus() {
        return readReceiptsStatus;
    }

    public void setReadReceiptsStatus(int readReceiptsStatus) {
        this.readReceiptsStatus = readReceiptsStatus;
    }

    public long getMsgDate() {
        return msgDate;
    }

    public void setMsgDate(long msgDate) {
        this.msgDate = msgDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getFirstMessageFBID() {
        return firstMessageFBID;
    }

    public void setFirstMessageFBID(String firstMessageFBID) {
        this.firstMessageFBID = firstMessageFBID;
    }

    public String getLastMessageFBID() {
        return lastMessageFBID;
    }

    public void setLastMessageFBID(String lastMessageFBID) {
        this.lastMessageFBID = lastMessageFBID;
    }

    public String getReplyFirstMessage() {
        return replyFirstMessage;
    }

    public void setReplyFirstMessage(String replyFirstMessage) {
        this.replyFirstMessage = replyFirstMessage;
    }

    public String getReplyLastMessage() {
        return replyLastMessage;
    }

    public void setReplyLastMessage(String replyLastMessage) {
        this.replyLastMessage = replyLastMessage;
    }

    public int getIsReplyShown() {
        return isReplyShown;
    }

    public void setIsReplyShown(int isReplyShown) {
        this.isReplyShown = isReplyShown;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getLastUnreadMessage() {
        return lastUnreadMessage;
    }

    public void setLastUnreadMessage(String lastUnreadMessage) {
        this.lastUnreadMessage = lastUnreadMessage;
    }

    public int getLastUnreadMessageCount() {
        return lastUnreadMessageCount;
    }

    public void setLastUnreadMessageCount(int lastUnreadMessageCount) {
        this.lastUnreadMessageCount = lastUnreadMessageCount;
    }

    public String geteColor() {
        return eColor;
    }

    public void seteColor(String eColor) {
        this.eColor = eColor;
    }

    public String geteId() {
        return eId;
    }

    public void seteId(String eId) {
        this.eId = eId;
    }

    public String geteName() {
        return eName;
    }

    public void seteName(String eName) {
        this.eName = eName;
    }

    public String geteThumbUrl() {
        return eThumbUrl;
    }

    public void seteThumbUrl(String eThumbUrl) {
        this.eThumbUrl = eThumbUrl;
    }

    public Bitmap geteThumb() {
        return eThumb;
    }

    public void seteThumb(Bitmap eThumb) {
        this.eThumb = eThumb;
    }

    public String getUserCat() {
        return userCat;
    }

    public void setUserCat(String userCat) {
        this.userCat = userCat;
    }

    /**
     * Sorts oldest first: with lhs 200 and rhs 100, rhs < lhs gives 1 and lhs moves after rhs, and
     * equal dates give 0. Comparing with == and < avoids the overflow that subtracting two longs
     * and casting the result to int could hit.
     */
    public static Comparator<Message> SortByMsgDateAscComparator = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            return (lhs.getMsgDate() == rhs.getMsgDate() ? 0 : (rhs.getMsgDate() < lhs.getMsgDate() ? 1 : -1));
        }
    };

    /**
     * Reads all 26 fields in the order writeToParcel writes them; a change to either list must be
     * made in both, or every later field is misread.
     */
    protected Message(Parcel in) {
        id = in.readLong();
        convId = in.readLong();
        convFBID = in.readString();
        channelId = in.readLong();
        channelType = in.readInt();
        type = in.readInt();
        fbId = in.readString();
        metaData = in.readString();
        readReceiptsStatus = in.readInt();
        msgDate = in.readLong();
        createdBy = in.readString();
        readStatus = in.readInt();
        firstMessageFBID = in.readString();
        lastMessageFBID = in.readString();
        replyFirstMessage = in.readString();
        replyLastMessage = in.readString();
        isReplyShown = in.readInt();
        bgColor = in.readString();
        lastUnreadMessage = in.readString();
        lastUnreadMessageCount = in.readInt();
        eColor = in.readString();
        eId = in.readString();
        eName = in.readString();
        eThumbUrl = in.readString();
        // readParcelable returns null when a null bitmap was written, so a message without a
        // thumbnail round-trips with eThumb still null.
        eThumb = in.readParcelable(Bitmap.class.getClassLoader());
        userCat = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(convId);
        dest.writeString(convFBID);
        dest.writeLong(channelId);
        dest.writeInt(channelType);
        dest.writeInt(type);
        dest.writeString(fbId);
        dest.writeString(metaData);
        dest.writeInt(readReceiptsStatus);
        dest.writeLong(msgDate);
        dest.writeString(createdBy);
        dest.writeInt(readStatus);
        dest.writeString(firstMessageFBID);
        dest.writeString(lastMessageFBID);
        dest.writeString(replyFirstMessage);
        dest.writeString(replyLastMessage);
        dest.writeInt(isReplyShown);
        dest.writeString(bgColor);
        dest.writeString(lastUnreadMessage);
        dest.writeInt(lastUnreadMessageCount);
        dest.writeString(eColor);
        dest.writeString(eId);
        dest.writeString(eName);
        dest.writeString(eThumbUrl);
        // Passes the caller's flags through to the bitmap's own parceling.
        dest.writeParcelable(eThumb, flags);
        dest.writeString(userCat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild messages from a parcel, one at a time through the protected constructor
     * or as arrays sized by the platform.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Two messages are equal when their FbIDs match, whatever their dates, read state or other
     * fields. The other message's FbID must be non-null, since equals is called on it.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Message))
            return false;

        return ((Message) obj).getFbId().equals(fbId);
    }

    /**
     * Agrees with equals because both depend only on fbId; hashing a message whose fbId is null
     * throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return fbId.hashCode();
    }
}
