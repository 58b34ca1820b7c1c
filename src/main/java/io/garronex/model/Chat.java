/*
 * Holds one chat's ids, page link, status codes and QR code URL, and implements Parcelable so an
 * instance can be written into an Android Parcel and rebuilt from it. writeToParcel flattens the
 * seven fields, and CREATOR rebuilds them through the protected Parcel constructor, reading in the
 * same order. The no-argument constructor plus the setters build an instance by hand.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Chat implements Parcelable {

    private long id;
    private long channelId;
    private long pageId;
    private String pageFBID;
    private int chatStatus;
    private int chatUserAccessType;
    private String qrCodeUrl;

    public Chat() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: long, long, long, String, int, int, String.
     * Parcel values are read by position alone, so adding, removing or reordering a field on only
     * one side shifts every later read onto the wrong value.
     */
    protected Chat(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        chatStatus = in.readInt();
        chatUserAccessType = in.readInt();
        qrCodeUrl = in.readString();
    }

    /**
     * The Parcelable contract needs this public static CREATOR field; the framework uses it to
     * rebuild single Chat objects and arrays of them.
     */
    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(pageId);
        dest.writeString(pageFBID);
        dest.writeInt(chatStatus);
        dest.writeInt(chatUserAccessType);
        dest.writeString(qrCodeUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public void setChatStatus(int chatStatus) {
        this.chatStatus = chatStatus;
    }

    public void setChatUserAccessType(int chatUserAccessType) {
        this.chatUserAccessType = chatUserAccessType;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getPageId() {
        return pageId;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public int getChatUserAccessType() {
        return chatUserAccessType;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }
}
