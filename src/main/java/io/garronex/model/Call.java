/*
 * Holds call settings for a page and lets them travel between Android components as a Parcelable.
 * The settings are identifiers, integer status flags, a QR code kept as both a URL and a Bitmap,
 * and lists of chat rules, dialpads and page teams. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so adding, removing or moving a field means changing both
 * methods together. Identity rests on id alone, and equals and hashCode ignore every other field.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Call implements Parcelable {

    private long id;
    private long channelId;
    private long pageId;
    private String pageFBID;
    private int callStatus;
    private int supportStatus;
    private String qrCodeUrl;
    private Bitmap qrCode;
    private int dialpadStatus;
    /**
     * The four lists start empty so that a Call built with the no-arg constructor returns non-null
     * lists from its getters.
     */
    private List<ChatRule> callLocationRuleList = new ArrayList<>();
    private List<ChatRule> callWidgetRuleList = new ArrayList<>();
    private List<Dialpad> dialpadList = new ArrayList<>();
    private List<PageTeam> pageRoutingGroupList = new ArrayList<>();
    private int callUserAccessType;
    private int c2cURL1Status;
    private int c2cURL2Status;
    private int callType;
    private int callTypeRing;
    private int leaveVoiceMsgStatus;
    private int leaveVideoMsgStatus;
    private int leaveChatMsgStatus;
    private int leaveCallBackStatus;
    private int endCallFeedBack;

    /**
     * Android uses this to rebuild Calls from a Parcel; newArray only allocates an array of nulls
     * of the requested size.
     */
    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };

    public Call() {
    }

    /**
     * Reads must match writeToParcel one for one: three longs, a string, two ints, a string, the
     * Bitmap, an int, four typed lists, then ten ints. Parcel reads by position, so getting out of
     * step would put values into the wrong fields without raising any error.
     */
    protected Call(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        callStatus = in.readInt();
        supportStatus = in.readInt();
        qrCodeUrl = in.readString();
        // The Bitmap is read with its own class loader, and a null written by writeParcelable
        // comes back as null.
        qrCode = in.readParcelable(Bitmap.class.getClassLoader());
        dialpadStatus = in.readInt();
        // createTypedArrayList returns null when a null list was written, so in that case the
        // empty-list defaults are replaced by null. Each read needs the CREATOR of the same
        // element type that writeTypedList wrote.
        callLocationRuleList = in.createTypedArrayList(ChatRule.CREATOR);
        callWidgetRuleList = in.createTypedArrayList(ChatRule.CREATOR);
        dialpadList = in.createTypedArrayList(Dialpad.CREATOR);
        pageRoutingGroupList = in.createTypedArrayList(PageTeam.CREATOR);
        callUserAccessType = in.readInt();
        c2cURL1Status = in.readInt();
        c2cURL2Status = in.readInt();
        callType = in.readInt();
        callTypeRing = in.readInt();
        leaveVoiceMsgStatus = in.readInt();
        leaveVideoMsgStatus = in.readInt();
        leaveChatMsgStatus = in.readInt();
        leaveCallBackStatus = in.readInt();
        endCallFeedBack = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(pageId);
        dest.writeString(pageFBID);
        dest.writeInt(callStatus);
        dest.writeInt(supportStatus);
        dest.writeString(qrCodeUrl);
        dest.writeParcelable(qrCode, flags);
        dest.writeInt(dialpadStatus);
        dest.writeTypedList(callLocationRuleList);
        dest.writeTypedList(callWidgetRuleList);
        dest.writeTypedList(dialpadList);
        dest.writeTypedList(pageRoutingGroupList);
        dest.writeInt(callUserAccessType);
        dest.writeInt(c2cURL1Status);
        dest.writeInt(c2cURL2Status);
        dest.writeInt(callType);
        dest.writeInt(callTypeRing);
        dest.writeInt(leaveVoiceMsgStatus);
        dest.writeInt(leaveVideoMsgStatus);
        dest.writeInt(leaveChatMsgStatus);
        dest.writeInt(leaveCallBackStatus);
        dest.writeInt(endCallFeedBack);
    }

    @Override
    public int describeContents() {
        return 0;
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

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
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

    public int getDialpadStatus() {
        return dialpadStatus;
    }

    public void setDialpadStatus(int dialpadStatus) {
        this.dialpadStatus = dialpadStatus;
    }

    public List<ChatRule> getCallLocationRuleList() {
        return callLocationRuleList;
    }

    public void setCallLocationRuleList(List<ChatRule> callLocationRuleList) {
        // The list is stored by reference, so later changes made by the caller show through this
        // Call, and null is accepted as is.
        this.callLocationRuleList = callLocationRuleList;
    }

    public List<ChatRule> getCallWidgetRuleList() {
        return callWidgetRuleList;
    }

    public void setCallWidgetRuleList(List<ChatRule> callWidgetRuleList) {
        this.callWidgetRuleList = callWidgetRuleList;
    }

    public List<Dialpad> getDialpadList() {
        return dialpadList;
    }

    public void setDialpadList(List<Dialpad> dialpadList) {
        this.dialpadList = dialpadList;
    }

    public List<PageTeam> getPageRoutingGroupList() {
        return pageRoutingGroupList;
    }

    public void setPageRoutingGroupList(List<PageTeam> pageRoutingGroupList) {
        this.pageRoutingGroupList = pageRoutingGroupList;
    }

    public int getCallUserAccessType() {
        return callUserAccessType;
    }

    public void setCallUserAccessType(int callUserAccessType) {
        this.callUserAccessType = callUserAccessType;
    }

    public int getC2cURL1Status() {
        return c2cURL1Status;
    }

    public void setC2cURL1Status(int c2cURL1Status) {
        this.c2cURL1Status = c2cURL1Status;
    }

    public int getC2cURL2Status() {
        return c2cURL2Status;
    }

    public void setC2cURL2Status(int c2cURL2Status) {
        this.c2cURL2Status = c2cURL2Status;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getCallTypeRing() {
        return callTypeRing;
    }

    public void setCallTypeRing(int callTypeRing) {
        this.callTypeRing = callTypeRing;
    }

    public int getLeaveVoiceMsgStatus() {
        return leaveVoiceMsgStatus;
    }

    public void setLeaveVoiceMsgStatus(int leaveVoiceMsgStatus) {
        this.leaveVoiceMsgStatus = leaveVoiceMsgStatus;
    }

    public int getLeaveVideoMsgStatus() {
        return leaveVideoMsgStatus;
    }

    public void setLeaveVideoMsgStatus(int leaveVideoMsgStatus) {
        this.leaveVideoMsgStatus = leaveVideoMsgStatus;
    }

    public int getLeaveChatMsgStatus() {
        return leaveChatMsgStatus;
    }

    public void setLeaveChatMsgStatus(int leaveChatMsgStatus) {
        this.leaveChatMsgStatus = leaveChatMsgStatus;
    }

    public int getLeaveCallBackStatus() {
        return leaveCallBackStatus;
    }

    public void setLeaveCallBackStatus(int leaveCallBackStatus) {
        this.leaveCallBackStatus = leaveCallBackStatus;
    }

    public int getEndCallFeedBack() {
        return endCallFeedBack;
    }

    public void setEndCallFeedBack(int endCallFeedBack) {
        this.endCallFeedBack = endCallFeedBack;
    }

    @Override
    public int hashCode() {
        return new Long(this.id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Call && ((Call) obj).getId() == this.id;
    }
}
