/*
 * Models one channel page as a flat record. It holds identifiers and display data, with the logo
 * and the QR code each kept both as a Bitmap and as a URL. It also holds many int status, role,
 * mute, widget, delay and expiration codes, three timestamps, four raw permission strings, nested
 * Call, Chat and OldChat objects, and six typed lists of members, teams and permissions. The whole
 * object travels through a Parcel: writeToParcel writes it and the Parcel constructor rebuilds it
 * in one fixed field order that both sides must share. Equality, hashing and list lookups go by
 * fbID alone, and toString yields the title.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChannelPage implements Parcelable {

    /**
     * Two identifier pairs sit side by side: a numeric id with a string fbID for the page, and a
     * numeric channelId with a string channelFBID for its channel. Only fbID takes part in equals
     * and hashCode.
     */
    private long id;
    private String fbID;
    private long channelId;
    private String channelFBID;
    /**
     * uniqueID and uniqueName are separate strings; neither takes part in equality.
     */
    private String uniqueID;
    private String uniqueName;
    private String title;
    private String desc;
    /**
     * Kept as a string with no parsing here, so its format is whatever the setter received.
     */
    private String colorCode;
    /**
     * The class never derives a Bitmap from its URL string or the reverse, and a Bitmap that is
     * present has its pixels copied into the parcel.
     */
    private Bitmap logo;
    private String logoUrl;
    private Bitmap qrCode;
    private String qrCodeURL;
    private String queueFBID;
    private String clogConversationFBID;
    /**
     * Every status, role and mute code is a plain int passed through unchanged; nothing enforces a
     * range, and unset fields read 0.
     */
    private int pageStatus;
    private int pageRole;
    private int pageMemberStatus;
    private int pageQRCodeStatus;
    private int pageUrlStatus;
    private int pageUniqueUrlStatus;
    private int pageUniqueNameEmailStatus;
    private int pageUniqueIDEmailStatus;
    private int memberChatStatus;
    private int memberCallStatus;
    private int memberCLOGStatus;
    private int memberChatRole;
    private int memberCallRole;
    private int memberCLOGRole;
    private int memberChatMuteStatus;
    private int memberCallMuteStatus;
    private int memberCLOGMuteStatus;
    /**
     * Widget settings and the three delays are also raw ints, with no unit conversion in this
     * class.
     */
    private int widgetStatus;
    private int widgetPanelType;
    private int iconPosition;
    private int engageStatus;
    private int buttonDelay;
    private int engageDelay;
    private int engagePopupDelay;
    private String embeddedCode;
    /**
     * Queue, active, inactive and closed expiration values are stored as ints and read back
     * without any clamping.
     */
    private int queueExpirationIn;
    private int activeExpirationIn;
    private int inActiveExpirationIn;
    private int closedExpirationIn;
    /**
     * Timestamps are longs, written with writeLong and read with readLong, so the parcel loses no
     * precision.
     */
    private long orderTimeStamp;
    private long listChangeTimestamp;
    private long detailsChangeTimestamp;
    /**
     * Permission settings exist twice, as these raw strings and as the typed lists below; nothing
     * in the class keeps the two forms in step.
     */
    private String linkSharingData;
    private String loginDomainData;
    private String customSharingData;
    private String locationData;
    /**
     * Nested Parcelable objects; each may be null, and readParcelable returns null where null was
     * written.
     */
    private Call call;
    private Chat chat;
    private OldChat oldChat;
    /**
     * The lists start empty, so a freshly constructed page never returns a null list, but the
     * Parcel constructor and the permission setters can replace them.
     */
    private List<TeamMember> pageMemberList = new ArrayList<>();
    private List<PageTeam> pageTeamList = new ArrayList<>();
    private List<PagePermissionLinkSharing> pagePermissionLinkSharingList = new ArrayList<>();
    private List<PagePermissionLoginDomain> pagePermissionLoginDomainList = new ArrayList<>();
    private List<PagePermissionCustomSharing> pagePermissionCustomSharingList = new ArrayList<>();
    private List<PagePermissionLocation> pagePermissionLocationList = new ArrayList<>();

    public ChannelPage() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, with longs, strings, Bitmaps, ints and
     * lists interleaved. Adding, dropping or moving a field on only one side shifts every later
     * read. For example, swapping logo and logoUrl here alone would try to read a string's bytes
     * as a Bitmap.
     */
    protected ChannelPage(Parcel in) {
        id = in.readLong();
        fbID = in.readString();
        channelId = in.readLong();
        channelFBID = in.readString();
        uniqueID = in.readString();
        uniqueName = in.readString();
        title = in.readString();
        desc = in.readString();
        colorCode = in.readString();
        // Passing Bitmap's class loader lets the platform rebuild the Bitmap; a null logo comes
        // back as null.
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        logoUrl = in.readString();
        qrCode = in.readParcelable(Bitmap.class.getClassLoader());
        qrCodeURL = in.readString();
        queueFBID = in.readString();
        clogConversationFBID = in.readString();
        pageStatus = in.readInt();
        pageRole = in.readInt();
        pageMemberStatus = in.readInt();
        pageQRCodeStatus = in.readInt();
        pageUrlStatus = in.readInt();
        pageUniqueUrlStatus = in.readInt();
        pageUniqueNameEmailStatus = in.readInt();
        pageUniqueIDEmailStatus = in.readInt();
        memberChatStatus = in.readInt();
        memberCallStatus = in.readInt();
        memberCLOGStatus = in.readInt();
        memberChatRole = in.readInt();
        memberCallRole = in.readInt();
        memberCLOGRole = in.readInt();
        memberChatMuteStatus = in.readInt();
        memberCallMuteStatus = in.readInt();
        memberCLOGMuteStatus = in.readInt();
        widgetStatus = in.readInt();
        widgetPanelType = in.readInt();
        iconPosition = in.readInt();
        engageStatus = in.readInt();
        buttonDelay = in.readInt();
        engageDelay = in.readInt();
        engagePopupDelay = in.readInt();
        embeddedCode = in.readString();
        queueExpirationIn = in.readInt();
        activeExpirationIn = in.readInt();
        inActiveExpirationIn = in.readInt();
        closedExpirationIn = in.readInt();
        orderTimeStamp = in.readLong();
        listChangeTimestamp = in.readLong();
        detailsChangeTimestamp = in.readLong();
        linkSharingData = in.readString();
        loginDomainData = in.readString();
        customSharingData = in.readString();
        locationData = in.readString();
        // Each nested object is read with its own class's loader so that its CREATOR can be found.
        call = in.readParcelable(Call.class.getClassLoader());
        chat = in.readParcelable(Chat.class.getClassLoader());
        oldChat = in.readParcelable(OldChat.class.getClassLoader());
        // createTypedArrayList rebuilds each list through the element type's CREATOR and returns
        // null when null was written. So a permission list set to null before parcelling comes
        // back null instead of empty, and the field's initial empty list does not apply.
        pageMemberList = in.createTypedArrayList(TeamMember.CREATOR);
        pageTeamList = in.createTypedArrayList(PageTeam.CREATOR);
        pagePermissionLinkSharingList = in.createTypedArrayList(PagePermissionLinkSharing.CREATOR);
        pagePermissionLoginDomainList = in.createTypedArrayList(PagePermissionLoginDomain.CREATOR);
        pagePermissionCustomSharingList = in.createTypedArrayList(PagePermissionCustomSharing.CREATOR);
        pagePermissionLocationList = in.createTypedArrayList(PagePermissionLocation.CREATOR);
    }

    /**
     * Lets Android rebuild a page from a Parcel and allocate typed arrays of pages.
     */
    public static final Creator<ChannelPage> CREATOR = new Creator<ChannelPage>() {
        @Override
        public ChannelPage createFromParcel(Parcel in) {
            return new ChannelPage(in);
        }

        @Override
        public ChannelPage[] newArray(int size) {
            return new ChannelPage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor depends on, so change both places
        // together, field for field.
        dest.writeLong(id);
        dest.writeString(fbID);
        dest.writeLong(channelId);
        dest.writeString(channelFBID);
        dest.writeString(uniqueID);
        dest.writeString(uniqueName);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(colorCode);
        // writeParcelable records the Bitmap's class with its data, which the matching
        // readParcelable uses to recreate it; the parcel grows with the image size.
        dest.writeParcelable(logo, flags);
        dest.writeString(logoUrl);
        dest.writeParcelable(qrCode, flags);
        dest.writeString(qrCodeURL);
        dest.writeString(queueFBID);
        dest.writeString(clogConversationFBID);
        dest.writeInt(pageStatus);
        dest.writeInt(pageRole);
        dest.writeInt(pageMemberStatus);
        dest.writeInt(pageQRCodeStatus);
        dest.writeInt(pageUrlStatus);
        dest.writeInt(pageUniqueUrlStatus);
        dest.writeInt(pageUniqueNameEmailStatus);
        dest.writeInt(pageUniqueIDEmailStatus);
        dest.writeInt(memberChatStatus);
        dest.writeInt(memberCallStatus);
        dest.writeInt(memberCLOGStatus);
        dest.writeInt(memberChatRole);
        dest.writeInt(memberCallRole);
        dest.writeInt(memberCLOGRole);
        dest.writeInt(memberChatMuteStatus);
        dest.writeInt(memberCallMuteStatus);
        dest.writeInt(memberCLOGMuteStatus);
        dest.writeInt(widgetStatus);
        dest.writeInt(widgetPanelType);
        dest.writeInt(iconPosition);
        dest.writeInt(engageStatus);
        dest.writeInt(buttonDelay);
        dest.writeInt(engageDelay);
        dest.writeInt(engagePopupDelay);
        dest.writeString(embeddedCode);
        dest.writeInt(queueExpirationIn);
        dest.writeInt(activeExpirationIn);
        dest.writeInt(inActiveExpirationIn);
        dest.writeInt(closedExpirationIn);
        dest.writeLong(orderTimeStamp);
        dest.writeLong(listChangeTimestamp);
        dest.writeLong(detailsChangeTimestamp);
        dest.writeString(linkSharingData);
        dest.writeString(loginDomainData);
        dest.writeString(customSharingData);
        dest.writeString(locationData);
        // flags are passed through so the nested objects see the same write context as the page.
        dest.writeParcelable(call, flags);
        dest.writeParcelable(chat, flags);
        dest.writeParcelable(oldChat, flags);
        // writeTypedList writes no class name for each element, so every element is rebuilt
        // through the declared CREATOR, and an element of a subclass would come back as the base
        // type.
        dest.writeTypedList(pageMemberList);
        dest.writeTypedList(pageTeamList);
        dest.writeTypedList(pagePermissionLinkSharingList);
        dest.writeTypedList(pagePermissionLoginDomainList);
        dest.writeTypedList(pagePermissionCustomSharingList);
        dest.writeTypedList(pagePermissionLocationList);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the parcelled contents.
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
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

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public Bitmap getQrCode() {
        return qrCode;
    }

    public void setQrCode(Bitmap qrCode) {
        this.qrCode = qrCode;
    }

    public String getQrCodeURL() {
        return qrCodeURL;
    }

    public void setQrCodeURL(String qrCodeURL) {
        this.qrCodeURL = qrCodeURL;
    }

    /**
     * queueFBID has a setter but no getter; it leaves the object only through the parcel.
     */
    public void setQueueFBID(String queueFBID) {
        this.queueFBID = queueFBID;
    }

    public String getClogConversationFBID() {
        return clogConversationFBID;
    }

    public void setClogConversationFBID(String clogConversationFBID) {
        this.clogConversationFBID = clogConversationFBID;
    }

    public int getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(int pageStatus) {
        this.pageStatus = pageStatus;
    }

    public int getPageRole() {
        return pageRole;
    }

    public void setPageRole(int pageRole) {
        this.pageRole = pageRole;
    }

    public int getPageMemberStatus() {
        return pageMemberStatus;
    }

    public void setPageMemberStatus(int pageMemberStatus) {
        this.pageMemberStatus = pageMemberStatus;
    }

    public int getPageQRCodeStatus() {
        return pageQRCodeStatus;
    }

    public void setPageQRCodeStatus(int pageQRCodeStatus) {
        this.pageQRCodeStatus = pageQRCodeStatus;
    }

    public int getPageUrlStatus() {
        return pageUrlStatus;
    }

    public void setPageUrlStatus(int pageUrlStatus) {
        this.pageUrlStatus = pageUrlStatus;
    }

    public int getPageUniqueUrlStatus() {
        return pageUniqueUrlStatus;
    }

    public void setPageUniqueUrlStatus(int pageUniqueUrlStatus) {
        this.pageUniqueUrlStatus = pageUniqueUrlStatus;
    }

    public int getPageUniqueNameEmailStatus() {
        return pageUniqueNameEmailStatus;
    }

    public void setPageUniqueNameEmailStatus(int pageUniqueNameEmailStatus) {
        this.pageUniqueNameEmailStatus = pageUniqueNameEmailStatus;
    }

    public int getPageUniqueIDEmailStatus() {
        return pageUniqueIDEmailStatus;
    }

    public void setPageUniqueIDEmailStatus(int pageUniqueIDEmailStatus) {
        this.pageUniqueIDEmailStatus = pageUniqueIDEmailStatus;
    }

    public int getMemberChatStatus() {
        return memberChatStatus;
    }

    public void setMemberChatStatus(int memberChatStatus) {
        this.memberChatStatus = memberChatStatus;
    }

    public int getMemberCallStatus() {
        return memberCallStatus;
    }

    public void setMemberCallStatus(int memberCallStatus) {
        this.memberCallStatus = memberCallStatus;
    }

    public int getMemberCLOGStatus() {
        return memberCLOGStatus;
    }

    public void setMemberCLOGStatus(int memberCLOGStatus) {
        this.memberCLOGStatus = memberCLOGStatus;
    }

    /**
     * The role and mute setters sit here, while their getters appear near the end of the class;
     * each pair reads and writes the same field.
     */
    public void setMemberChatRole(int memberChatRole) {
        this.memberChatRole = memberChatRole;
    }

    public void setMemberCallRole(int memberCallRole) {
        this.memberCallRole = memberCallRole;
    }

    public void setMemberCLOGRole(int memberCLOGRole) {
        this.memberCLOGRole = memberCLOGRole;
    }

    public void setMemberChatMuteStatus(int memberChatMuteStatus) {
        this.memberChatMuteStatus = memberChatMuteStatus;
    }

    public void setMemberCallMuteStatus(int memberCallMuteStatus) {
        this.memberCallMuteStatus = memberCallMuteStatus;
    }

    public void setMemberCLOGMuteStatus(int memberCLOGMuteStatus) {
        this.memberCLOGMuteStatus = memberCLOGMuteStatus;
    }

    public int getWidgetStatus() {
        return widgetStatus;
    }

    public void setWidgetStatus(int widgetStatus) {
        this.widgetStatus = widgetStatus;
    }

    public int getWidgetPanelType() {
        return widgetPanelType;
    }

    public void setWidgetPanelType(int widgetPanelType) {
        this.widgetPanelType = widgetPanelType;
    }

    public int getIconPosition() {
        return iconPosition;
    }

    public void setIconPosition(int iconPosition) {
        this.iconPosition = iconPosition;
    }

    public int getEngageStatus() {
        return engageStatus;
    }

    public void setEngageStatus(int engageStatus) {
        this.engageStatus = engageStatus;
    }

    public int getButtonDelay() {
        return buttonDelay;
    }

    public void setButtonDelay(int buttonDelay) {
        this.buttonDelay = buttonDelay;
    }

    public int getEngageDelay() {
        return engageDelay;
    }

    public void setEngageDelay(int engageDelay) {
        this.engageDelay = engageDelay;
    }

    public int getEngagePopupDelay() {
        return engagePopupDelay;
    }

    public void setEngagePopupDelay(int engagePopupDelay) {
        this.engagePopupDelay = engagePopupDelay;
    }

    public String getEmbeddedCode() {
        return embeddedCode;
    }

    public void setEmbeddedCode(String embeddedCode) {
        this.embeddedCode = embeddedCode;
    }

    public int getQueueExpirationIn() {
        return queueExpirationIn;
    }

    public void setQueueExpirationIn(int queueExpirationIn) {
        this.queueExpirationIn = queueExpirationIn;
    }

    public int getActiveExpirationIn() {
        return activeExpirationIn;
    }

    public void setActiveExpirationIn(int activeExpirationIn) {
        this.activeExpirationIn = activeExpirationIn;
    }

    public int getInActiveExpirationIn() {
        return inActiveExpirationIn;
    }

    public void setInActiveExpirationIn(int inActiveExpirationIn) {
        this.inActiveExpirationIn = inActiveExpirationIn;
    }

    public int getClosedExpirationIn() {
        return closedExpirationIn;
    }

    public void setClosedExpirationIn(int closedExpirationIn) {
        this.closedExpirationIn = closedExpirationIn;
    }

    /**
     * orderTimeStamp also has its getter further down; no comparator in this class uses it.
     */
    public void setOrderTimeStamp(long orderTimeStamp) {
        this.orderTimeStamp = orderTimeStamp;
    }

    public long getListChangeTimestamp() {
        return listChangeTimestamp;
    }

    public void setListChangeTimestamp(long listChangeTimestamp) {
        this.listChangeTimestamp = listChangeTimestamp;
    }

    public long getDetailsChangeTimestamp() {
        return detailsChangeTimestamp;
    }

    public void setDetailsChangeTimestamp(long detailsChangeTimestamp) {
        this.detailsChangeTimestamp = detailsChangeTimestamp;
    }

    /**
     * These four setters store only the raw permission strings; the matching typed lists stay as
     * they were.
     */
    public void setLinkSharingData(String linkSharingData) {
        this.linkSharingData = linkSharingData;
    }

    public void setLoginDomainData(String loginDomainData) {
        this.loginDomainData = loginDomainData;
    }

    public void setCustomSharingData(String customSharingData) {
        this.customSharingData = customSharingData;
    }

    public void setLocationData(String locationData) {
        this.locationData = locationData;
    }

    /**
     * Call, Chat and OldChat are returned as stored and may be null; their setters follow equals
     * further down.
     */
    public Call getCall() {
        return call;
    }

    public Chat getChat() {
        return chat;
    }

    public OldChat getOldChat() {
        return oldChat;
    }

    /**
     * The member and team lists have no setters; callers change the returned list itself, and the
     * page sees every change.
     */
    public List<TeamMember> getPageMemberList() {
        return pageMemberList;
    }

    public List<PageTeam> getPageTeamList() {
        return pageTeamList;
    }

    public List<PagePermissionLinkSharing> getPagePermissionLinkSharingList() {
        return pagePermissionLinkSharingList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes by the caller show up here;
     * passing null makes the getter return null and makes the parcel carry a null list.
     */
    public void setPagePermissionLinkSharingList(List<PagePermissionLinkSharing> pagePermissionLinkSharingList) {
        this.pagePermissionLinkSharingList = pagePermissionLinkSharingList;
    }

    public List<PagePermissionLoginDomain> getPagePermissionLoginDomainList() {
        return pagePermissionLoginDomainList;
    }

    public void setPagePermissionLoginDomainList(List<PagePermissionLoginDomain> pagePermissionLoginDomainList) {
        this.pagePermissionLoginDomainList = pagePermissionLoginDomainList;
    }

    public List<PagePermissionCustomSharing> getPagePermissionCustomSharingList() {
        return pagePermissionCustomSharingList;
    }

    public void setPagePermissionCustomSharingList(List<PagePermissionCustomSharing> pagePermissionCustomSharingList) {
        this.pagePermissionCustomSharingList = pagePermissionCustomSharingList;
    }

    public List<PagePermissionLocation> getPagePermissionLocationList() {
        return pagePermissionLocationList;
    }

    public void setPagePermissionLocationList(List<PagePermissionLocation> pagePermissionLocationList) {
        this.pagePermissionLocationList = pagePermissionLocationList;
    }

    // Shown by the ArrayAdapter spinner in RapoChatQueueDialogFragment.
    @Override
    public String toString() {
        // A null title is returned as null.
        return title;
    }

    // Identity is fbID alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        // Equality ignores id, channelId and every other field. For example, a page with fbID "p1"
        // and id 5 equals a page with fbID "p1" and id 9, even if their titles or statuses differ,
        // and both hash alike.
        return fbID == null ? 0 : fbID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A page with a null fbID equals only itself, though hashCode puts all such pages at 0.
        return o == this || o instanceof ChannelPage && fbID != null && fbID.equals(((ChannelPage) o).fbID);
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public void setOldChat(OldChat oldChat) {
        this.oldChat = oldChat;
    }

    /**
     * The getters placed after equals read the same fields as the setters above; their position
     * has no effect on parcel order, which depends only on writeToParcel and the Parcel
     * constructor.
     */
    public long getOrderTimeStamp() {
        return orderTimeStamp;
    }

    public int getMemberChatRole() {
        return memberChatRole;
    }

    public int getMemberCallRole() {
        return memberCallRole;
    }

    public int getMemberCLOGRole() {
        return memberCLOGRole;
    }

    public int getMemberChatMuteStatus() {
        return memberChatMuteStatus;
    }

    public int getMemberCallMuteStatus() {
        return memberCallMuteStatus;
    }

    public int getMemberCLOGMuteStatus() {
        return memberCLOGMuteStatus;
    }

    /**
     * These return the raw permission strings exactly as set, or as rebuilt from a parcel; a null
     * string stays null.
     */
    public String getLinkSharingData() {
        return linkSharingData;
    }

    public String getLoginDomainData() {
        return loginDomainData;
    }

    public String getCustomSharingData() {
        return customSharingData;
    }

    public String getLocationData() {
        return locationData;
    }
}
