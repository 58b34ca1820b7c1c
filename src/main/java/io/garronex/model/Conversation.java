/*
 * Holds a conversation's ids, title, dates, unread count, messages, members and thumbnail, and
 * carries it between Android components as a Parcel. writeToParcel and the Parcel constructor use
 * one fixed field order that must stay in step. LastMessageComparator sorts conversations by the
 * date of the last message in each list, newest first, and places conversations that have no
 * messages after the rest.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.List;

public class Conversation implements Parcelable {

    private long id;
    private String fbId;
    private String title;
    private int type;
    private String pid;
    private String createdDate;
    private String updatedDate;
    private int unreadMsgCount;
    private String convUsers;
    /**
     * Neither list has a default, so both are null until set. A null list written with
     * writeTypedList comes back null after unparcelling.
     */
    private List<Message> messageList;
    private List<ConversationUser> conversationUserList;
    private Bitmap convThumbnail;
    private int userOnlineStatus;
    private String typingStatus;

    public Conversation() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public String getConvUsers() {
        return convUsers;
    }

    public void setConvUsers(String convUsers) {
        this.convUsers = convUsers;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    public List<ConversationUser> getConversationUserList() {
        return conversationUserList;
    }

    public void setConversationUserList(List<ConversationUser> conversationUserList) {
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

    @Override
    public String toString() {
        // Returns the title, which is null when none has been set.
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format read back by the Parcel constructor; changing one
        // side without the other shifts every later read.
        dest.writeLong(this.id);
        dest.writeString(this.fbId);
        dest.writeString(this.title);
        dest.writeInt(this.type);
        dest.writeString(this.pid);
        dest.writeString(this.createdDate);
        dest.writeString(this.updatedDate);
        dest.writeInt(this.unreadMsgCount);
        dest.writeString(this.convUsers);
        // Message and ConversationUser must be parcelable through their own CREATORs, which the
        // constructor uses to rebuild these lists.
        dest.writeTypedList(this.messageList);
        dest.writeTypedList(this.conversationUserList);
        // A null thumbnail is allowed and is read back as null.
        dest.writeParcelable(this.convThumbnail, flags);
        dest.writeInt(this.userOnlineStatus);
        dest.writeString(this.typingStatus);
    }

    /**
     * Used by CREATOR; reads fields in exactly the order writeToParcel wrote them.
     */
    protected Conversation(Parcel in) {
        this.id = in.readLong();
        this.fbId = in.readString();
        this.title = in.readString();
        this.type = in.readInt();
        this.pid = in.readString();
        this.createdDate = in.readString();
        this.updatedDate = in.readString();
        this.unreadMsgCount = in.readInt();
        this.convUsers = in.readString();
        this.messageList = in.createTypedArrayList(Message.CREATOR);
        this.conversationUserList = in.createTypedArrayList(ConversationUser.CREATOR);
        this.convThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        this.userOnlineStatus = in.readInt();
        this.typingStatus = in.readString();
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /**
     * The last element of each message list is taken as that conversation's latest message; an
     * empty or null list means no message.
     */
    public static Comparator<Conversation> LastMessageComparator = new Comparator<Conversation>() {
        @Override
        public int compare(Conversation obj1, Conversation obj2) {
             Message msg1 = null;
             Message msg2 = null;
            if (obj1.getMessageList() != null && obj1.getMessageList().size() > 0) {
                msg1 = obj1.getMessageList().get(obj1.getMessageList().size() - 1);
            }
            if (obj2.getMessageList() != null && obj2.getMessageList().size() > 0) {
                msg2 = obj2.getMessageList().get(obj2.getMessageList().size() - 1);
            }

            // Dates are compared in swapped order so the newest comes first. If obj1's last
            // message date is 200 and obj2's is 100, then i1 is 100 and i2 is 200, so the result
            // is negative and obj1 comes first.
            if (msg1 != null && msg2 != null) {
                Long i1 = new Long(msg2.getMsgDate());
                Long i2 = new Long(msg1.getMsgDate());
                return i1.compareTo(i2);
            } else if (msg1 == null && msg2 == null) {
                return 0;
            } else return msg1 == null ? 9999 : -9999;
        }
    };
}
