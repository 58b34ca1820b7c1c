/*
 * Holds one chat setup for a channel page: status codes, a QR code as both a URL and a bitmap,
 * pre- and post-form status and keys, four configurable text messages, notification and access
 * types, and two lists of chat rules. It is parceled field by field, with each rule list written
 * as a typed list and rebuilt through ChatRule.CREATOR. Equality and hashing use only the numeric
 * id, so two instances with the same id collapse to one entry in a set or map even when their
 * settings differ.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class OldChat implements Parcelable {
    private long id;
    private long channelId;

    private long channelPageId;

    private int chatStatus;
    private int supportStatus;
    private String qrCodeUrl;
    private Bitmap qrCode;
    private int preFormStatus;
    private int postFormStatus;
    private String preFormKey;
    private String postFormKey;
    private String welcomeChatMessage;
    private String engageMessage;
    private String agentBusyMessage;
    private String offlineMessage;
    private int emailNotificaitonType;
    private int chatUserAccessType;

    /**
     * Both lists start empty rather than null, so a freshly built instance can be read from or
     * added to straight away. The setters and the parcel constructor replace them with whatever
     * list they are given.
     */
    private List<ChatRule> chatLocationRuleList = new ArrayList<>();
    private List<ChatRule> chatWidgetRuleList = new ArrayList<>();

    public OldChat() {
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

    public long getChannelPageId() {
        return channelPageId;
    }

    public void setChannelPageId(long channelPageId) {
        this.channelPageId = channelPageId;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(int chatStatus) {
        this.chatStatus = chatStatus;
    }

    public int getSupportStatus() {
        return supportStatus;
    }

    public void setSupportStatus(int supportStatus) {
        this.supportStatus = supportStatus;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public Bitmap getQrCode() {
        return qrCode;
    }

    public void setQrCode(Bitmap qrCode) {
        this.qrCode = qrCode;
    }

    public int getPreFormStatus() {
        return preFormStatus;
    }

    public void setPreFormStatus(int preFormStatus) {
        this.preFormStatus = preFormStatus;
    }

    public int getPostFormStatus() {
        return postFormStatus;
    }

    public void setPostFormStatus(int postFormStatus) {
        this.postFormStatus = postFormStatus;
    }

    public String getPreFormKey() {
        return preFormKey;
    }

    public void setPreFormKey(String preFormKey) {
        this.preFormKey = preFormKey;
    }

    public String getPostFormKey() {
        return postFormKey;
    }

    public void setPostFormKey(String postFormKey) {
        this.postFormKey = postFormKey;
    }

    public String getWelcomeChatMessage() {
        return welcomeChatMessage;
    }

    public void setWelcomeChatMessage(String welcomeChatMessage) {
        this.welcomeChatMessage = welcomeChatMessage;
    }

    public String getEngageMessage() {
        return engageMessage;
    }

    public void setEngageMessage(String engageMessage) {
        this.engageMessage = engageMessage;
    }

    public String getAgentBusyMessage() {
        return agentBusyMessage;
    }

    public void setAgentBusyMessage(String agentBusyMessage) {
        this.agentBusyMessage = agentBusyMessage;
    }

    public String getOfflineMessage() {
        return offlineMessage;
    }

    public void setOfflineMessage(String offlineMessage) {
        this.offlineMessage = offlineMessage;
    }

    public int getEmailNotificaitonType() {
        return emailNotificaitonType;
    }

    public void setEmailNotificaitonType(int emailNotificaitonType) {
        this.emailNotificaitonType = emailNotificaitonType;
    }

    public int getChatUserAccessType() {
        return chatUserAccessType;
    }

    public void setChatUserAccessType(int chatUserAccessType) {
        this.chatUserAccessType = chatUserAccessType;
    }

    public List<ChatRule> getChatLocationRuleList() {
        return chatLocationRuleList;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up here and in
     * what gets parceled.
     */
    public void setChatLocationRuleList(List<ChatRule> chatLocationRuleList) {
        this.chatLocationRuleList = chatLocationRuleList;
    }

    public List<ChatRule> getChatWidgetRuleList() {
        return chatWidgetRuleList;
    }

    public void setChatWidgetRuleList(List<ChatRule> chatWidgetRuleList) {
        this.chatWidgetRuleList = chatWidgetRuleList;
    }

    /**
     * Mirrors writeToParcel field for field. The two rule lists must be read location first, then
     * widget, because that is the order they are written and each is read by position.
     */
    protected OldChat(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        channelPageId = in.readLong();
        chatStatus = in.readInt();
        supportStatus = in.readInt();
        qrCodeUrl = in.readString();
        qrCode = in.readParcelable(Bitmap.class.getClassLoader());
        preFormStatus = in.readInt();
        postFormStatus = in.readInt();
        preFormKey = in.readString();
        postFormKey = in.readString();
        welcomeChatMessage = in.readString();
        engageMessage = in.readString();
        agentBusyMessage = in.readString();
        offlineMessage = in.readString();
        emailNotificaitonType = in.readInt();
        chatUserAccessType = in.readInt();
        // createTypedArrayList builds a new ArrayList from the count and entries that
        // writeTypedList stored; a null list written on the other side comes back as null, not
        // empty.
        chatLocationRuleList = in.createTypedArrayList(ChatRule.CREATOR);
        chatWidgetRuleList = in.createTypedArrayList(ChatRule.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(channelPageId);
        dest.writeInt(chatStatus);
        dest.writeInt(supportStatus);
        dest.writeString(qrCodeUrl);
        // The QR bitmap is parceled with its pixel data next to its URL; a null bitmap reads back
        // as null.
        dest.writeParcelable(qrCode, flags);
        dest.writeInt(preFormStatus);
        dest.writeInt(postFormStatus);
        dest.writeString(preFormKey);
        dest.writeString(postFormKey);
        dest.writeString(welcomeChatMessage);
        dest.writeString(engageMessage);
        dest.writeString(agentBusyMessage);
        dest.writeString(offlineMessage);
        dest.writeInt(emailNotificaitonType);
        dest.writeInt(chatUserAccessType);
        // Writes each list as a count followed by its ChatRule entries, each flattened through
        // ChatRule's own writeToParcel.
        dest.writeTypedList(chatLocationRuleList);
        dest.writeTypedList(chatWidgetRuleList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OldChat> CREATOR = new Creator<OldChat>() {
        @Override
        public OldChat createFromParcel(Parcel in) {
            return new OldChat(in);
        }

        @Override
        public OldChat[] newArray(int size) {
            return new OldChat[size];
        }
    };

    @Override
    public int hashCode() {
        // Wraps the id in a Long to use Long.hashCode, which folds the high 32 bits into the low
        // ones: id 5 hashes to 5, and id 2^32 hashes to 1.
        return new Long(id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Matches on id alone, so it agrees with hashCode; an argument that is not an OldChat, or
        // is null, gives false.
        return obj instanceof OldChat ? ((OldChat) obj).getId() == id : false;
    }
}
