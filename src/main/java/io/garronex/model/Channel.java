/*
 * Holds one channel's settings, widget configuration, member, agent, form, page and domain lists,
 * and a large set of unread, queue and call counters, and carries them between Android components
 * through the Parcelable mechanism. The protected Parcel constructor reads the fields back in
 * exactly the order writeToParcel writes them, and CREATOR calls that constructor whenever the
 * framework rebuilds a channel from a parcel. Identity rests on fbId alone: equals and hashCode
 * both use only that string, so two instances with the same fbId count as one in sets and map keys
 * even if every other field differs. Two static comparators sort channels with the largest value
 * first, one by lastUpdatedDate and one by orderTimestamp.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Mutable holder with no validation. Each getter returns the field itself and each setter stores
 * the given value or reference unchanged, so lists and Bitmaps handed out or passed in are shared
 * with the instance rather than copied.
 */
public class Channel implements Parcelable {

    /**
     * The Parcelable contract requires a public static field with exactly this name, and Parcel
     * looks it up by reflection when it reads a Channel. It is therefore the only way Channel
     * instances come out of a parcel, intent extra or saved state bundle.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which consumes the fields in the same
            // sequence that writeToParcel produced them.
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            // Only allocates the array; every slot starts as null and is filled by the caller.
            return new Channel[size];
        }
    };


    /**
     * A numeric id and the string fbId are kept side by side. Only fbId takes part in equals and
     * hashCode, so changing id never changes how the instance behaves in a HashSet or HashMap.
     */
    private long id;
    private String fbId;
    private String title;
    private String desc;
    /**
     * The logo and the QR code are each stored both as a Bitmap and as a URL string, and both
     * forms are parcelled. A decoded Bitmap travels as its own Parcelable, so its pixel data is
     * written into the parcel along with everything else.
     */
    private Bitmap channelLogo;
    private String channelLogoUrl;
    private Bitmap qrCode;
    private String qrCodeUrl;
    private int cType;
    private String crBy;
    private String ownerName;
    private long crDate;
    /**
     * These int fields are written with writeInt and read back with readInt unchanged; this class
     * does not interpret them or restrict them to any range.
     */
    private int live;
    private int domain;
    private String domainURI;
    private String domainUniqueId;
    private String domainUniqueName;
    private int urlLive;

    /**
     * The widget settings are stored as given. The two InSec values are ints that this class never
     * checks or converts, and the string fields may be null because Parcel writes and reads a null
     * String faithfully.
     */
    private int isWidgetLive;
    private int widgetChatIconPosition;
    private int widgetShowChatIconInSec;
    private int widgetShowChatMsgInSec;
    private String widgetChatMessage;
    private String widgetEmbeddedDomains;
    private String widgetEmbeddedCode;
    private String widgetRestrictedPaths;

    private int subscribeChannelType;
    private int subscribeChannelStatus;
    private String defaultGroupFbId;
    private String defaultDomain;
    private int memberSupportStatus;
    /**
     * The three lists start out as empty ArrayLists, so a channel built with the no-argument
     * constructor returns empty lists rather than null. A setter or the Parcel constructor can
     * still replace them with another list or with null.
     */
    private List<ChannelMember> channelMemberList = new ArrayList<>();
    private List<ChannelGroupMember> channelAgentList = new ArrayList<>();
    private List<ChannelForm> channelFormList = new ArrayList<>();

    private int userAccessType;
    private String accessUserDomains;
    private String loginProviders;

    /**
     * The counters are plain values set from outside. Nothing here keeps them consistent with the
     * lists above or with each other.
     */
    private int channelUsersCount;
    private int blockedUsersCount;
    private int newUserReqCount;
    private int newQueCount;

    /**
     * Unread counts come in two families of five, one counting threads and one counting messages,
     * across the same five buckets. The class never derives one family from the other, so callers
     * must update both when they change.
     */
    private int unreadNewConvMsgThreadCount;
    private int unreadActiveConvMsgThreadCount;
    private int unreadPendingConvMsgThreadCount;
    private int unreadClosedConvMsgThreadCount;
    private int unreadClogConvMsgThreadCount;
    private int unreadNewConvMsgCount;
    private int unreadActiveConvMsgCount;
    private int unreadPendingConvMsgCount;
    private int unreadClosedConvMsgCount;
    private int unreadClogConvMsgCount;
    /**
     * This value is the only key read by SortByUpdatedDateComparator.
     */
    private long lastUpdatedDate;
    private int status;
    private String colorCode;
    private int hasNewConversations;
    private int hasActiveConversations;
    private int hasPendingConversations;
    private int hasClosedConversations;

    /**
     * The four sort order values are stored and parcelled only; neither comparator in this class
     * reads them.
     */
    private int newConversationSortOrder;
    private int activeConversationSortOrder;
    private int pendingConversationSortOrder;
    private int closedConversationSortOrder;

    private int isPageListExpanded;
    /**
     * Like the lists above, the page and domain lists start out empty, and a setter or the Parcel
     * constructor may replace them with null.
     */
    private List<ChannelPage> channelPageList = new ArrayList<>();
    private List<Domain> domainList = new ArrayList<>();

    private int callQueueCount;
    private int unreadCallMissedCount;
    private int unreadCallMessageCount;
    private int unreadCallCallbackCount;

    /**
     * Of these three timestamps, only orderTimestamp is read here, by
     * SortByOrderTimestampDescComparator.
     */
    private long detailsChangeTimestamp;
    private long listChangeTimestamp;
    private long orderTimestamp;

    /**
     * Leaves numeric fields at 0, strings and Bitmaps at null, and the five lists as empty
     * ArrayLists. A caller must set fbId before putting the instance into a hashed collection,
     * because hashCode dereferences it.
     */
    public Channel() {
    }

    /**
     * Parcel data has no field names, so each read must match the type and position of the
     * matching write in writeToParcel. For example, if a writeInt were added after writeLong(id)
     * without the matching readInt here, fbId would be read from the int's bytes and every later
     * field would be shifted.
     */
    protected Channel(Parcel in) {
        id = in.readLong();
        fbId = in.readString();
        title = in.readString();
        desc = in.readString();
        // Bitmap's class loader is passed so Parcel can find Bitmap's CREATOR. A null logo written
        // by writeParcelable comes back as null.
        channelLogo = in.readParcelable(Bitmap.class.getClassLoader());
        channelLogoUrl = in.readString();
        qrCode = in.readParcelable(Bitmap.class.getClassLoader());
        qrCodeUrl = in.readString();
        cType = in.readInt();
        crBy = in.readString();
        ownerName = in.readString();
        crDate = in.readLong();
        live = in.readInt();
        domain = in.readInt();
        domainURI = in.readString();
        domainUniqueId = in.readString();
        domainUniqueName = in.readString();
        urlLive = in.readInt();
        isWidgetLive = in.readInt();
        widgetChatIconPosition = in.readInt();
        widgetShowChatIconInSec = in.readInt();
        widgetShowChatMsgInSec = in.readInt();
        widgetChatMessage = in.readString();
        widgetEmbeddedDomains = in.readString();
        widgetEmbeddedCode = in.readString();
        widgetRestrictedPaths = in.readString();
        subscribeChannelType = in.readInt();
        subscribeChannelStatus = in.readInt();
        defaultGroupFbId = in.readString();
        defaultDomain = in.readString();
        memberSupportStatus = in.readInt();
        // createTypedArrayList reads back what writeTypedList wrote. It returns a new ArrayList
        // with the elements rebuilt through each type's CREATOR, or null if a null list was
        // written. A null list therefore survives the round trip as null and does not revert to
        // the empty default.
        channelMemberList = in.createTypedArrayList(ChannelMember.CREATOR);
        channelAgentList = in.createTypedArrayList(ChannelGroupMember.CREATOR);
        channelFormList = in.createTypedArrayList(ChannelForm.CREATOR);
        userAccessType = in.readInt();
        accessUserDomains = in.readString();
        loginProviders = in.readString();
        channelUsersCount = in.readInt();
        blockedUsersCount = in.readInt();
        newUserReqCount = in.readInt();
        newQueCount = in.readInt();
        unreadNewConvMsgThreadCount = in.readInt();
        unreadActiveConvMsgThreadCount = in.readInt();
        unreadPendingConvMsgThreadCount = in.readInt();
        unreadClosedConvMsgThreadCount = in.readInt();
        unreadClogConvMsgThreadCount = in.readInt();
        unreadNewConvMsgCount = in.readInt();
        unreadActiveConvMsgCount = in.readInt();
        unreadPendingConvMsgCount = in.readInt();
        unreadClosedConvMsgCount = in.readInt();
        unreadClogConvMsgCount = in.readInt();
        lastUpdatedDate = in.readLong();
        status = in.readInt();
        colorCode = in.readString();
        hasNewConversations = in.readInt();
        hasActiveConversations = in.readInt();
        hasPendingConversations = in.readInt();
        hasClosedConversations = in.readInt();
        newConversationSortOrder = in.readInt();
        activeConversationSortOrder = in.readInt();
        pendingConversationSortOrder = in.readInt();
        closedConversationSortOrder = in.readInt();
        isPageListExpanded = in.readInt();
        // The page and domain lists are read at this position because writeToParcel writes them
        // right after isPageListExpanded.
        channelPageList = in.createTypedArrayList(ChannelPage.CREATOR);
        domainList = in.createTypedArrayList(Domain.CREATOR);
        callQueueCount = in.readInt();
        unreadCallMissedCount = in.readInt();
        unreadCallMessageCount = in.readInt();
        unreadCallCallbackCount = in.readInt();
        detailsChangeTimestamp = in.readLong();
        listChangeTimestamp = in.readLong();
        orderTimestamp = in.readLong();
    }

    /**
     * Writes every field in the same order the Parcel constructor reads them. Any field added,
     * removed or reordered here must be changed at the same position in the constructor, or all
     * later fields will be read with the wrong values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fbId);
        dest.writeString(title);
        dest.writeString(desc);
        // The flags are passed through so each Bitmap is written under the same parcelable write
        // flags the caller gave for the whole channel.
        dest.writeParcelable(channelLogo, flags);
        dest.writeString(channelLogoUrl);
        dest.writeParcelable(qrCode, flags);
        dest.writeString(qrCodeUrl);
        dest.writeInt(cType);
        dest.writeString(crBy);
        dest.writeString(ownerName);
        dest.writeLong(crDate);
        dest.writeInt(live);
        dest.writeInt(domain);
        dest.writeString(domainURI);
        dest.writeString(domainUniqueId);
        dest.writeString(domainUniqueName);
        dest.writeInt(urlLive);
        dest.writeInt(isWidgetLive);
        dest.writeInt(widgetChatIconPosition);
        dest.writeInt(widgetShowChatIconInSec);
        dest.writeInt(widgetShowChatMsgInSec);
        dest.writeString(widgetChatMessage);
        dest.writeString(widgetEmbeddedDomains);
        dest.writeString(widgetEmbeddedCode);
        dest.writeString(widgetRestrictedPaths);
        dest.writeInt(subscribeChannelType);
        dest.writeInt(subscribeChannelStatus);
        dest.writeString(defaultGroupFbId);
        dest.writeString(defaultDomain);
        dest.writeInt(memberSupportStatus);
        // writeTypedList writes the element count and then each element's own writeToParcel
        // output, or a marker for a null list. The element types must therefore expose the CREATOR
        // fields that the constructor passes to createTypedArrayList.
        dest.writeTypedList(channelMemberList);
        dest.writeTypedList(channelAgentList);
        dest.writeTypedList(channelFormList);
        dest.writeInt(userAccessType);
        dest.writeString(accessUserDomains);
        dest.writeString(loginProviders);
        dest.writeInt(channelUsersCount);
        dest.writeInt(blockedUsersCount);
        dest.writeInt(newUserReqCount);
        dest.writeInt(newQueCount);
        dest.writeInt(unreadNewConvMsgThreadCount);
        dest.writeInt(unreadActiveConvMsgThreadCount);
        dest.writeInt(unreadPendingConvMsgThreadCount);
        dest.writeInt(unreadClosedConvMsgThreadCount);
        dest.writeInt(unreadClogConvMsgThreadCount);
        dest.writeInt(unreadNewConvMsgCount);
        dest.writeInt(unreadActiveConvMsgCount);
        dest.writeInt(unreadPendingConvMsgCount);
        dest.writeInt(unreadClosedConvMsgCount);
        dest.writeInt(unreadClogConvMsgCount);
        dest.writeLong(lastUpdatedDate);
        dest.writeInt(status);
        dest.writeString(colorCode);
        dest.writeInt(hasNewConversations);
        dest.writeInt(hasActiveConversations);
        dest.writeInt(hasPendingConversations);
        dest.writeInt(hasClosedConversations);
        dest.writeInt(newConversationSortOrder);
        dest.writeInt(activeConversationSortOrder);
        dest.writeInt(pendingConversationSortOrder);
        dest.writeInt(closedConversationSortOrder);
        dest.writeInt(isPageListExpanded);
        dest.writeTypedList(channelPageList);
        dest.writeTypedList(domainList);
        dest.writeInt(callQueueCount);
        dest.writeInt(unreadCallMissedCount);
        dest.writeInt(unreadCallMessageCount);
        dest.writeInt(unreadCallCallbackCount);
        dest.writeLong(detailsChangeTimestamp);
        dest.writeLong(listChangeTimestamp);
        dest.writeLong(orderTimestamp);
    }

    /**
     * Returns 0, meaning this object reports no special contents such as file descriptors to the
     * framework.
     */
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Bitmap getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(Bitmap channelLogo) {
        this.channelLogo = channelLogo;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }

    public void setChannelLogoUrl(String channelLogoUrl) {
        this.channelLogoUrl = channelLogoUrl;
    }

    public Bitmap getQrCode() {
        return qrCode;
    }

    public void setQrCode(Bitmap qrCode) {
        this.qrCode = qrCode;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public int getcType() {
        return cType;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    public String getCrBy() {
        return crBy;
    }

    public void setCrBy(String crBy) {
        this.crBy = crBy;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public long getCrDate() {
        return crDate;
    }

    public void setCrDate(long crDate) {
        this.crDate = crDate;
    }

    public int getLive() {
        return live;
    }

    public void setLive(int live) {
        this.live = live;
    }

    public int getDomain() {
        return domain;
    }

    public void setDomain(int domain) {
        this.domain = domain;
    }

    public String getDomainURI() {
        return domainURI;
    }

    public void setDomainURI(String domainURI) {
        this.domainURI = domainURI;
    }

    public String getDomainUniqueId() {
        return domainUniqueId;
    }

    public void setDomainUniqueId(String domainUniqueId) {
        this.domainUniqueId = domainUniqueId;
    }

    public String getDomainUniqueName() {
        return domainUniqueName;
    }

    public void setDomainUniqueName(String domainUniqueName) {
        this.domainUniqueName = domainUniqueName;
    }

    public int getUrlLive() {
        return urlLive;
    }

    public void setUrlLive(int urlLive) {
        this.urlLive = urlLive;
    }

    public int getIsWidgetLive() {
        return isWidgetLive;
    }

    public void setIsWidgetLive(int isWidgetLive) {
        this.isWidgetLive = isWidgetLive;
    }

    public int getWidgetChatIconPosition() {
        return widgetChatIconPosition;
    }

    public void setWidgetChatIconPosition(int widgetChatIconPosition) {
        this.widgetChatIconPosition = widgetChatIconPosition;
    }

    public int getWidgetShowChatIconInSec() {
        return widgetShowChatIconInSec;
    }

    public void setWidgetShowChatIconInSec(int widgetShowChatIconInSec) {
        this.widgetShowChatIconInSec = widgetShowChatIconInSec;
    }

    public int getWidgetShowChatMsgInSec() {
        return widgetShowChatMsgInSec;
    }

    public void setWidgetShowChatMsgInSec(int widgetShowChatMsgInSec) {
        this.widgetShowChatMsgInSec = widgetShowChatMsgInSec;
    }

    public String getWidgetChatMessage() {
        return widgetChatMessage;
    }

    public void setWidgetChatMessage(String widgetChatMessage) {
        this.widgetChatMessage = widgetChatMessage;
    }

    public String getWidgetEmbeddedDomains() {
        return widgetEmbeddedDomains;
    }

    public void setWidgetEmbeddedDomains(String widgetEmbeddedDomains) {
        this.widgetEmbeddedDomains = widgetEmbeddedDomains;
    }

    public String getWidgetEmbeddedCode() {
        return widgetEmbeddedCode;
    }

    public void setWidgetEmbeddedCode(String widgetEmbeddedCode) {
        this.widgetEmbeddedCode = widgetEmbeddedCode;
    }

    public String getWidgetRestrictedPaths() {
        return widgetRestrictedPaths;
    }

    public void setWidgetRestrictedPaths(String widgetRestrictedPaths) {
        this.widgetRestrictedPaths = widgetRestrictedPaths;
    }

    public int getSubscribeChannelType() {
        return subscribeChannelType;
    }

    public void setSubscribeChannelType(int subscribeChannelType) {
        this.subscribeChannelType = subscribeChannelType;
    }

    public int getSubscribeChannelStatus() {
        return subscribeChannelStatus;
    }

    public void setSubscribeChannelStatus(int subscribeChannelStatus) {
        this.subscribeChannelStatus = subscribeChannelStatus;
    }

    public String getDefaultGroupFbId() {
        return defaultGroupFbId;
    }

    public void setDefaultGroupFbId(String defaultGroupFbId) {
        this.defaultGroupFbId = defaultGroupFbId;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public int getMemberSupportStatus() {
        return memberSupportStatus;
    }

    public void setMemberSupportStatus(int memberSupportStatus) {
        this.memberSupportStatus = memberSupportStatus;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing members through it changes
     * this channel directly.
     */
    public List<ChannelMember> getChannelMemberList() {
        return channelMemberList;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up in
     * this channel. Passing null replaces the empty default with null.
     */
    public void setChannelMemberList(List<ChannelMember> channelMemberList) {
        this.channelMemberList = channelMemberList;
    }

    public List<ChannelGroupMember> getChannelAgentList() {
        return channelAgentList;
    }

    public void setChannelAgentList(List<ChannelGroupMember> channelAgentList) {
        this.channelAgentList = channelAgentList;
    }

    public List<ChannelForm> getChannelFormList() {
        return channelFormList;
    }

    public void setChannelFormList(List<ChannelForm> channelFormList) {
        this.channelFormList = channelFormList;
    }

    public int getUserAccessType() {
        return userAccessType;
    }

    public void setUserAccessType(int userAccessType) {
        this.userAccessType = userAccessType;
    }

    public String getAccessUserDomains() {
        return accessUserDomains;
    }

    public void setAccessUserDomains(String accessUserDomains) {
        this.accessUserDomains = accessUserDomains;
    }

    public String getLoginProviders() {
        return loginProviders;
    }

    public void setLoginProviders(String loginProviders) {
        this.loginProviders = loginProviders;
    }

    public int getChannelUsersCount() {
        return channelUsersCount;
    }

    public void setChannelUsersCount(int channelUsersCount) {
        this.channelUsersCount = channelUsersCount;
    }

    public int getBlockedUsersCount() {
        return blockedUsersCount;
    }

    public void setBlockedUsersCount(int blockedUsersCount) {
        this.blockedUsersCount = blockedUsersCount;
    }

    public int getNewUserReqCount() {
        return newUserReqCount;
    }

    public void setNewUserReqCount(int newUserReqCount) {
        this.newUserReqCount = newUserReqCount;
    }

    public int getNewQueCount() {
        return newQueCount;
    }

    public void setNewQueCount(int newQueCount) {
        this.newQueCount = newQueCount;
    }

    public int getUnreadNewConvMsgThreadCount() {
        return unreadNewConvMsgThreadCount;
    }

    public void setUnreadNewConvMsgThreadCount(int unreadNewConvMsgThreadCount) {
        this.unreadNewConvMsgThreadCount = unreadNewConvMsgThreadCount;
    }

    public int getUnreadActiveConvMsgThreadCount() {
        return unreadActiveConvMsgThreadCount;
    }

    public void setUnreadActiveConvMsgThreadCount(int unreadActiveConvMsgThreadCount) {
        this.unreadActiveConvMsgThreadCount = unreadActiveConvMsgThreadCount;
    }

    public int getUnreadPendingConvMsgThreadCount() {
        return unreadPendingConvMsgThreadCount;
    }

    public void setUnreadPendingConvMsgThreadCount(int unreadPendingConvMsgThreadCount) {
        this.unreadPendingConvMsgThreadCount = unreadPendingConvMsgThreadCount;
    }

    public int getUnreadClosedConvMsgThreadCount() {
        return unreadClosedConvMsgThreadCount;
    }

    public void setUnreadClosedConvMsgThreadCount(int unreadClosedConvMsgThreadCount) {
        this.unreadClosedConvMsgThreadCount = unreadClosedConvMsgThreadCount;
    }

    public int getUnreadClogConvMsgThreadCount() {
        return unreadClogConvMsgThreadCount;
    }

    public void setUnreadClogConvMsgThreadCount(int unreadClogConvMsgThreadCount) {
        this.unreadClogConvMsgThreadCount = unreadClogConvMsgThreadCount;
    }

    public int getUnreadNewConvMsgCount() {
        return unreadNewConvMsgCount;
    }

    public void setUnreadNewConvMsgCount(int unreadNewConvMsgCount) {
        this.unreadNewConvMsgCount = unreadNewConvMsgCount;
    }

    public int getUnreadActiveConvMsgCount() {
        return unreadActiveConvMsgCount;
    }

    public void setUnreadActiveConvMsgCount(int unreadActiveConvMsgCount) {
        this.unreadActiveConvMsgCount = unreadActiveConvMsgCount;
    }

    public int getUnreadPendingConvMsgCount() {
        return unreadPendingConvMsgCount;
    }

    public void setUnreadPendingConvMsgCount(int unreadPendingConvMsgCount) {
        this.unreadPendingConvMsgCount = unreadPendingConvMsgCount;
    }

    public int getUnreadClosedConvMsgCount() {
        return unreadClosedConvMsgCount;
    }

    public void setUnreadClosedConvMsgCount(int unreadClosedConvMsgCount) {
        this.unreadClosedConvMsgCount = unreadClosedConvMsgCount;
    }

    public int getUnreadClogConvMsgCount() {
        return unreadClogConvMsgCount;
    }

    public void setUnreadClogConvMsgCount(int unreadClogConvMsgCount) {
        this.unreadClogConvMsgCount = unreadClogConvMsgCount;
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(long lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public int getHasNewConversations() {
        return hasNewConversations;
    }

    public void setHasNewConversations(int hasNewConversations) {
        this.hasNewConversations = hasNewConversations;
    }

    public int getHasActiveConversations() {
        return hasActiveConversations;
    }

    public void setHasActiveConversations(int hasActiveConversations) {
        this.hasActiveConversations = hasActiveConversations;
    }

    public int getHasPendingConversations() {
        return hasPendingConversations;
    }

    public void setHasPendingConversations(int hasPendingConversations) {
        this.hasPendingConversations = hasPendingConversations;
    }

    public int getHasClosedConversations() {
        return hasClosedConversations;
    }

    public void setHasClosedConversations(int hasClosedConversations) {
        this.hasClosedConversations = hasClosedConversations;
    }

    public int getNewConversationSortOrder() {
        return newConversationSortOrder;
    }

    public void setNewConversationSortOrder(int newConversationSortOrder) {
        this.newConversationSortOrder = newConversationSortOrder;
    }

    public int getActiveConversationSortOrder() {
        return activeConversationSortOrder;
    }

    public void setActiveConversationSortOrder(int activeConversationSortOrder) {
        this.activeConversationSortOrder = activeConversationSortOrder;
    }

    public int getPendingConversationSortOrder() {
        return pendingConversationSortOrder;
    }

    public void setPendingConversationSortOrder(int pendingConversationSortOrder) {
        this.pendingConversationSortOrder = pendingConversationSortOrder;
    }

    public int getClosedConversationSortOrder() {
        return closedConversationSortOrder;
    }

    public void setClosedConversationSortOrder(int closedConversationSortOrder) {
        this.closedConversationSortOrder = closedConversationSortOrder;
    }

    public int getIsPageListExpanded() {
        return isPageListExpanded;
    }

    public void setIsPageListExpanded(int isPageListExpanded) {
        this.isPageListExpanded = isPageListExpanded;
    }

    /**
     * Returns the live page list; changes made through it are written out the next time this
     * channel is parcelled.
     */
    public List<ChannelPage> getChannelPageList() {
        return channelPageList;
    }

    public void setChannelPageList(List<ChannelPage> channelPageList) {
        this.channelPageList = channelPageList;
    }

    public List<Domain> getDomainList() {
        return domainList;
    }

    public void setDomainList(List<Domain> domainList) {
        this.domainList = domainList;
    }

    public int getCallQueueCount() {
        return callQueueCount;
    }

    public void setCallQueueCount(int callQueueCount) {
        this.callQueueCount = callQueueCount;
    }

    public int getUnreadCallMissedCount() {
        return unreadCallMissedCount;
    }

    public void setUnreadCallMissedCount(int unreadCallMissedCount) {
        this.unreadCallMissedCount = unreadCallMissedCount;
    }

    public int getUnreadCallMessageCount() {
        return unreadCallMessageCount;
    }

    public void setUnreadCallMessageCount(int unreadCallMessageCount) {
        this.unreadCallMessageCount = unreadCallMessageCount;
    }

    public int getUnreadCallCallbackCount() {
        return unreadCallCallbackCount;
    }

    public void setUnreadCallCallbackCount(int unreadCallCallbackCount) {
        this.unreadCallCallbackCount = unreadCallCallbackCount;
    }

    public long getDetailsChangeTimestamp() {
        return detailsChangeTimestamp;
    }

    public void setDetailsChangeTimestamp(long detailsChangeTimestamp) {
        this.detailsChangeTimestamp = detailsChangeTimestamp;
    }

    public long getListChangeTimestamp() {
        return listChangeTimestamp;
    }

    public void setListChangeTimestamp(long listChangeTimestamp) {
        this.listChangeTimestamp = listChangeTimestamp;
    }

    public long getOrderTimestamp() {
        return orderTimestamp;
    }

    public void setOrderTimestamp(long orderTimestamp) {
        this.orderTimestamp = orderTimestamp;
    }

    /**
     * Hashes fbId only, which keeps it consistent with equals. A null fbId makes this call throw
     * NullPointerException, so fbId must be set before the instance is used as a key or set
     * element.
     */
    @Override
    public int hashCode() {
        return this.fbId.hashCode();
    }

    /**
     * Returns the title alone, which is null if the title was never set.
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * Two channels are equal when the other object is a Channel whose fbId equals this one's; all
     * other fields are ignored. The other channel's getFbId() is the receiver of equals, so a null
     * fbId on that side throws NullPointerException, while a null fbId only on this side simply
     * yields false.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Channel && ((Channel) obj).getFbId().equals(this.fbId);
    }

    // Most recently updated channel first
    public static Comparator<Channel> SortByUpdatedDateComparator = new Comparator<Channel>() {
        // Sorts by lastUpdatedDate with the larger value first.
        @Override
        public int compare(Channel o1, Channel o2) {
            // The long values are boxed so that Long.compareTo can be used, which avoids the
            // overflow that subtracting two longs and casting the result could cause.
            Long firstDate = new Long(o1.getLastUpdatedDate());
            Long secondDate = new Long(o2.getLastUpdatedDate());

            // The arguments are compared in swapped order to reverse the natural ascending order.
            // For example, with o1 at 100 and o2 at 200, 200 compared to 100 is positive, so o1
            // sorts after o2 and the channel at 200 comes first.
            return secondDate.compareTo(firstDate);
        }
    };
    // Highest order timestamp first
    public static Comparator<Channel> SortByOrderTimestampDescComparator = new Comparator<Channel>() {
        // The highest orderTimestamp comes first.
        @Override
        public int compare(Channel o1, Channel o2) {
            // Equal timestamps return 0, so a stable sort such as Collections.sort keeps such
            // channels in their incoming order.
            if (o1.getOrderTimestamp() == o2.getOrderTimestamp()) {
                return 0;
            } else if (o2.getOrderTimestamp() > o1.getOrderTimestamp()) {
                // A positive result places o1 after o2. For example, with o1 at 5 and o2 at 9,
                // this branch returns 1 and the channel at 9 is listed first.
                return 1;
            } else {
                // Reached only when o1's timestamp is the larger one, so o1 moves ahead of o2.
                return -1;
            }
        }
    };
}
