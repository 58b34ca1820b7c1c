/*
 * Models one chat as a mutable set of fields that Android can flatten into a Parcel and rebuild,
 * so a chat can travel anywhere a Parcelable is accepted. writeToParcel writes scalars, strings,
 * an optional Bitmap and several typed lists in one fixed sequence. The Parcel constructor,
 * reached through CREATOR, reads them back in that same sequence, so the shared order, not the
 * field declaration order, is the contract between the two. equals and hashCode depend only on
 * chatKey, so hash-based collections treat two instances with the same key as one chat. The nested
 * SortByUpdatedDate comparator puts chats with the newest lastUpdateDate first.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RapoChat implements Parcelable {
    /**
     * Carried through the parcel and the accessors only; equality ignores it, so two instances
     * with different ids but the same chatKey still compare equal.
     */
    private long id;
    /**
     * The only field that equals and hashCode read, so it decides whether two instances count as
     * the same chat in sets, maps and list lookups.
     */
    private String chatKey;
    private int type;
    private String chKey;
    private long chId;
    private String channeTitle;
    private String channelColor;
    private int mode;
    private String title;
    private String accessType;
    private String browser;
    private String browser_version;
    private String colorCode;
    private String city;
    private String country;
    private String crBy;
    private long crDate;
    private String crName;
    private String device;
    private String from;
    private String lastMsgId;
    private String lastMsgText;
    private String lastMsgType;
    /**
     * The sort key for SortByUpdatedDate; a larger value sorts earlier.
     */
    private long lastUpdateDate;
    private String os;
    private String osVersion;
    private String pageKey;
    private long pageId;
    private String pageTitle;
    private String pageColor;
    private String referralUrl;
    private String region;
    private int status;
    private int unreadCount;

    /**
     * Written into the same parcel as every other field, so the bitmap's pixel data counts toward
     * the parcel's size whenever a chat is flattened; a null thumbnail is allowed and reads back
     * as null.
     */
    private Bitmap convThumbnail;
    private String inviteKey;
    private String inviteDuration;
    private String inviteMessage;
    private long inviteExpires;
    private int circleType;
    private int isCircleOneToOneAllowed;
    private int whoJoinCircle;
    private int howJoinCircle;
    private String circlePageData;
    private int isAllPages;
    private String circleEmailDomainsData;
    /**
     * Every list field starts as an empty ArrayList, so a chat built with a public constructor
     * returns non-null lists until a setter or the Parcel constructor replaces them.
     */
    private List<RapoChannelPage> circlePageList = new ArrayList<>();

    private int trackerType;
    private int whoJoinTracker;
    private int howJoinTracker;
    private String trackerPageData;
    private int isTrackerAllPages;
    private String trackerEmailDomainsData;
    private List<RapoChannelPage> trackerPageList = new ArrayList<>();
    private int trackerChatStatus;
    private List<RapoTrackerEmailDomain> trackerEmailDomainList = new ArrayList<>();
    private String trackerTeamsData;
    private List<RapoChannelTeam> trakerTeams = new ArrayList<>();
    private String trackerMetaData;
    private List<TrackerMeta> trackerMetaList = new ArrayList<>();
    private String trackerGeoData;
    private List<TrackerGeoData> trackerGeoDataList = new ArrayList<>();
    private String trackerTagData;
    private List<RapoTrackerTag> trackerTagList = new ArrayList<>();

    private int isSelect;
    private int isUniqueNameVerified;
    private List<RapoCircleEmailDomain> circleEmailDomainList = new ArrayList<>();

    private List<RapoChatUser> rapoChatUserList = new ArrayList<>();
    private List<RapoChatMessage> rapoChatMessageList = new ArrayList<>();
    /**
     * Holds the same element type as rapoChatUserList, so the two lists are told apart only by
     * their positions in the parcel, with this one last.
     */
    private List<RapoChatUser> trackPublishersList = new ArrayList<>();

    /**
     * Leaves every scalar at zero or null and every list empty; callers fill the chat through
     * setters.
     */
    public RapoChat() {
    }

    /**
     * Reads each value with the same type and at the same position that writeToParcel used, since
     * a Parcel has no field names. Reading one value out of turn shifts every later read onto the
     * wrong bytes. When adding a field, insert its write and its read at matching positions in
     * both methods.
     */
    protected RapoChat(Parcel in) {
        id = in.readLong();
        chatKey = in.readString();
        type = in.readInt();
        chKey = in.readString();
        chId = in.readLong();
        channeTitle = in.readString();
        channelColor = in.readString();
        mode = in.readInt();
        accessType = in.readString();
        browser = in.readString();
        browser_version = in.readString();
        colorCode = in.readString();
        city = in.readString();
        country = in.readString();
        crBy = in.readString();
        crDate = in.readLong();
        crName = in.readString();
        device = in.readString();
        from = in.readString();
        lastMsgId = in.readString();
        lastMsgText = in.readString();
        lastMsgType = in.readString();
        lastUpdateDate = in.readLong();
        os = in.readString();
        osVersion = in.readString();
        pageKey = in.readString();
        pageId = in.readLong();
        pageTitle = in.readString();
        pageColor = in.readString();
        referralUrl = in.readString();
        region = in.readString();
        status = in.readInt();
        // title is read here, after status and not where it is declared, because writeToParcel
        // writes it at this point.
        title = in.readString();
        unreadCount = in.readInt();
        // The Bitmap class loader lets readParcelable rebuild the thumbnail; if a null was
        // written, the field becomes null.
        convThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        inviteKey = in.readString();
        inviteDuration = in.readString();
        inviteMessage = in.readString();
        inviteExpires = in.readLong();
        circleType = in.readInt();
        isCircleOneToOneAllowed = in.readInt();
        whoJoinCircle = in.readInt();
        howJoinCircle = in.readInt();
        circlePageData = in.readString();
        isAllPages = in.readInt();
        circleEmailDomainsData = in.readString();
        // createTypedArrayList replaces the default empty list with a new one built through
        // RapoChannelPage.CREATOR; a list that was written as null reads back as null, not as an
        // empty list.
        circlePageList = in.createTypedArrayList(RapoChannelPage.CREATOR);
        trackerType = in.readInt();
        whoJoinTracker = in.readInt();
        howJoinTracker = in.readInt();
        trackerPageData = in.readString();
        isTrackerAllPages = in.readInt();
        trackerEmailDomainsData = in.readString();
        trackerPageList = in.createTypedArrayList(RapoChannelPage.CREATOR);
        trackerChatStatus = in.readInt();
        trackerEmailDomainList = in.createTypedArrayList(RapoTrackerEmailDomain.CREATOR);
        trackerTeamsData = in.readString();
        trakerTeams = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        trackerMetaData = in.readString();
        trackerMetaList = in.createTypedArrayList(TrackerMeta.CREATOR);
        trackerGeoData = in.readString();
        trackerGeoDataList = in.createTypedArrayList(TrackerGeoData.CREATOR);
        trackerTagData = in.readString();
        // These two ints sit between trackerTagData and trackerTagList in the stream, matching the
        // write order rather than the order of the field declarations.
        isSelect = in.readInt();
        isUniqueNameVerified = in.readInt();
        trackerTagList = in.createTypedArrayList(RapoTrackerTag.CREATOR);
        circleEmailDomainList = in.createTypedArrayList(RapoCircleEmailDomain.CREATOR);
        rapoChatUserList = in.createTypedArrayList(RapoChatUser.CREATOR);
        rapoChatMessageList = in.createTypedArrayList(RapoChatMessage.CREATOR);
        // Uses RapoChatUser.CREATOR again; which user list gets which elements depends only on
        // reading them in the order they were written.
        trackPublishersList = in.createTypedArrayList(RapoChatUser.CREATOR);
    }

    /**
     * Android finds this public static field named CREATOR when it unparcels a RapoChat; newArray
     * lets the framework size arrays of chats, for example for a typed array.
     */
    public static final Creator<RapoChat> CREATOR = new Creator<RapoChat>() {
        @Override
        public RapoChat createFromParcel(Parcel in) {
            return new RapoChat(in);
        }

        @Override
        public RapoChat[] newArray(int size) {
            return new RapoChat[size];
        }
    };

    /**
     * Returns 0, so the chat reports no file descriptors among its contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field in the fixed order that the Parcel constructor reads; any change here
        // needs the same change there.
        dest.writeLong(id);
        dest.writeString(chatKey);
        dest.writeInt(type);
        dest.writeString(chKey);
        dest.writeLong(chId);
        dest.writeString(channeTitle);
        dest.writeString(channelColor);
        dest.writeInt(mode);
        dest.writeString(accessType);
        dest.writeString(browser);
        dest.writeString(browser_version);
        dest.writeString(colorCode);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(crBy);
        dest.writeLong(crDate);
        dest.writeString(crName);
        dest.writeString(device);
        dest.writeString(from);
        dest.writeString(lastMsgId);
        dest.writeString(lastMsgText);
        dest.writeString(lastMsgType);
        dest.writeLong(lastUpdateDate);
        dest.writeString(os);
        dest.writeString(osVersion);
        dest.writeString(pageKey);
        dest.writeLong(pageId);
        dest.writeString(pageTitle);
        dest.writeString(pageColor);
        dest.writeString(referralUrl);
        dest.writeString(region);
        dest.writeInt(status);
        dest.writeString(title);
        dest.writeInt(unreadCount);
        // Passes flags on to the Bitmap's own writeToParcel; a null thumbnail writes a marker that
        // reads back as null.
        dest.writeParcelable(convThumbnail, flags);
        dest.writeString(inviteKey);
        dest.writeString(inviteDuration);
        dest.writeString(inviteMessage);
        dest.writeLong(inviteExpires);
        dest.writeInt(circleType);
        dest.writeInt(isCircleOneToOneAllowed);
        dest.writeInt(whoJoinCircle);
        dest.writeInt(howJoinCircle);
        dest.writeString(circlePageData);
        dest.writeInt(isAllPages);
        dest.writeString(circleEmailDomainsData);
        // writeTypedList writes the element count and then each element's own parcel data, and
        // writes a null list as a marker that createTypedArrayList turns back into null.
        dest.writeTypedList(circlePageList);
        dest.writeInt(trackerType);
        dest.writeInt(whoJoinTracker);
        dest.writeInt(howJoinTracker);
        dest.writeString(trackerPageData);
        dest.writeInt(isTrackerAllPages);
        dest.writeString(trackerEmailDomainsData);
        dest.writeTypedList(trackerPageList);
        dest.writeInt(trackerChatStatus);
        dest.writeTypedList(trackerEmailDomainList);
        dest.writeString(trackerTeamsData);
        dest.writeTypedList(trakerTeams);
        dest.writeString(trackerMetaData);
        dest.writeTypedList(trackerMetaList);
        dest.writeString(trackerGeoData);
        dest.writeTypedList(trackerGeoDataList);
        dest.writeString(trackerTagData);
        // isSelect and isUniqueNameVerified are written here, between trackerTagData and
        // trackerTagList, and the constructor reads them at the same point.
        dest.writeInt(isSelect);
        dest.writeInt(isUniqueNameVerified);
        dest.writeTypedList(trackerTagList);
        dest.writeTypedList(circleEmailDomainList);
        dest.writeTypedList(rapoChatUserList);
        dest.writeTypedList(rapoChatMessageList);
        // Written last, so the constructor must read it last.
        dest.writeTypedList(trackPublishersList);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChatKey() {
        return chatKey;
    }

    /**
     * Changing the key changes hashCode and equals. A chat already stored in a HashSet or used as
     * a HashMap key will no longer be found after this call unless it is removed first and
     * re-added afterwards.
     */
    public void setChatKey(String chatKey) {
        this.chatKey = chatKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChKey() {
        return chKey;
    }

    public void setChKey(String chKey) {
        this.chKey = chKey;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
    }

    public String getChanneTitle() {
        return channeTitle;
    }

    public void setChanneTitle(String channeTitle) {
        this.channeTitle = channeTitle;
    }

    public String getChannelColor() {
        return channelColor;
    }

    public void setChannelColor(String channelColor) {
        this.channelColor = channelColor;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getBrowser_version() {
        return browser_version;
    }

    public void setBrowser_version(String browser_version) {
        this.browser_version = browser_version;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCrBy() {
        return crBy;
    }

    public void setCrBy(String crBy) {
        this.crBy = crBy;
    }

    public long getCrDate() {
        return crDate;
    }

    public void setCrDate(long crDate) {
        this.crDate = crDate;
    }

    public String getCrName() {
        return crName;
    }

    public void setCrName(String crName) {
        this.crName = crName;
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

    public String getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public String getLastMsgText() {
        return lastMsgText;
    }

    public void setLastMsgText(String lastMsgText) {
        this.lastMsgText = lastMsgText;
    }

    public String getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(String lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * Changing this value changes where the chat falls under SortByUpdatedDate; a list that is
     * already sorted keeps its old order until it is sorted again.
     */
    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageColor() {
        return pageColor;
    }

    public void setPageColor(String pageColor) {
        this.pageColor = pageColor;
    }

    public String getReferralUrl() {
        return referralUrl;
    }

    public void setReferralUrl(String referralUrl) {
        this.referralUrl = referralUrl;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Bitmap getConvThumbnail() {
        return convThumbnail;
    }

    public void setConvThumbnail(Bitmap convThumbnail) {
        this.convThumbnail = convThumbnail;
    }

    public String getInviteKey() {
        return inviteKey;
    }

    public void setInviteKey(String inviteKey) {
        this.inviteKey = inviteKey;
    }

    public String getInviteDuration() {
        return inviteDuration;
    }

    public void setInviteDuration(String inviteDuration) {
        this.inviteDuration = inviteDuration;
    }

    public String getInviteMessage() {
        return inviteMessage;
    }

    public void setInviteMessage(String inviteMessage) {
        this.inviteMessage = inviteMessage;
    }

    public long getInviteExpires() {
        return inviteExpires;
    }

    public void setInviteExpires(long inviteExpires) {
        this.inviteExpires = inviteExpires;
    }

    /**
     * Sets only isAllPages; every other scalar stays zero or null, and the lists keep their empty
     * defaults.
     */
    public RapoChat(int isAllPages) {
        this.isAllPages = isAllPages;
    }

    public int getCircleType() {
        return circleType;
    }

    public void setCircleType(int circleType) {
        this.circleType = circleType;
    }

    public int getIsCircleOneToOneAllowed() {
        return isCircleOneToOneAllowed;
    }

    public void setIsCircleOneToOneAllowed(int isCircleOneToOneAllowed) {
        this.isCircleOneToOneAllowed = isCircleOneToOneAllowed;
    }

    public int getWhoJoinCircle() {
        return whoJoinCircle;
    }

    public void setWhoJoinCircle(int whoJoinCircle) {
        this.whoJoinCircle = whoJoinCircle;
    }

    public int getHowJoinCircle() {
        return howJoinCircle;
    }

    public void setHowJoinCircle(int howJoinCircle) {
        this.howJoinCircle = howJoinCircle;
    }

    public String getCirclePageData() {
        return circlePageData;
    }

    public void setCirclePageData(String circlePageData) {
        this.circlePageData = circlePageData;
    }

    public int getIsAllPages() {
        return isAllPages;
    }

    public void setIsAllPages(int isAllPages) {
        this.isAllPages = isAllPages;
    }

    public String getCircleEmailDomainsData() {
        return circleEmailDomainsData;
    }

    public void setCircleEmailDomainsData(String circleEmailDomainsData) {
        this.circleEmailDomainsData = circleEmailDomainsData;
    }

    public List<RapoChannelPage> getCirclePageList() {
        return circlePageList;
    }

    /**
     * Stores the caller's list reference as it is, so later changes the caller makes to that list
     * show up in this chat and are written by writeToParcel.
     */
    public void setCirclePageList(List<RapoChannelPage> circlePageList) {
        this.circlePageList = circlePageList;
    }

    public int getTrackerType() {
        return trackerType;
    }

    public void setTrackerType(int trackerType) {
        this.trackerType = trackerType;
    }

    public int getWhoJoinTracker() {
        return whoJoinTracker;
    }

    public void setWhoJoinTracker(int whoJoinTracker) {
        this.whoJoinTracker = whoJoinTracker;
    }

    public int getHowJoinTracker() {
        return howJoinTracker;
    }

    public void setHowJoinTracker(int howJoinTracker) {
        this.howJoinTracker = howJoinTracker;
    }

    public String getTrackerPageData() {
        return trackerPageData;
    }

    public void setTrackerPageData(String trackerPageData) {
        this.trackerPageData = trackerPageData;
    }

    public int getIsTrackerAllPages() {
        return isTrackerAllPages;
    }

    public void setIsTrackerAllPages(int isTrackerAllPages) {
        this.isTrackerAllPages = isTrackerAllPages;
    }

    public String getTrackerEmailDomainsData() {
        return trackerEmailDomainsData;
    }

    public void setTrackerEmailDomainsData(String trackerEmailDomainsData) {
        this.trackerEmailDomainsData = trackerEmailDomainsData;
    }

    public List<RapoChannelPage> getTrackerPageList() {
        return trackerPageList;
    }

    public void setTrackerPageList(List<RapoChannelPage> trackerPageList) {
        this.trackerPageList = trackerPageList;
    }

    public int getTrackerChatStatus() {
        return trackerChatStatus;
    }

    public void setTrackerChatStatus(int trackerChatStatus) {
        this.trackerChatStatus = trackerChatStatus;
    }

    public List<RapoTrackerEmailDomain> getTrackerEmailDomainList() {
        return trackerEmailDomainList;
    }

    public void setTrackerEmailDomainList(List<RapoTrackerEmailDomain> trackerEmailDomainList) {
        this.trackerEmailDomainList = trackerEmailDomainList;
    }

    public String getTrackerTeamsData() {
        return trackerTeamsData;
    }

    public void setTrackerTeamsData(String trackerTeamsData) {
        this.trackerTeamsData = trackerTeamsData;
    }

    public List<RapoChannelTeam> getTrakerTeams() {
        return trakerTeams;
    }

    public void setTrakerTeams(List<RapoChannelTeam> trakerTeams) {
        this.trakerTeams = trakerTeams;
    }

    public String getTrackerMetaData() {
        return trackerMetaData;
    }

    public void setTrackerMetaData(String trackerMetaData) {
        this.trackerMetaData = trackerMetaData;
    }

    public List<TrackerMeta> getTrackerMetaList() {
        return trackerMetaList;
    }

    public void setTrackerMetaList(List<TrackerMeta> trackerMetaList) {
        this.trackerMetaList = trackerMetaList;
    }

    public String getTrackerGeoData() {
        return trackerGeoData;
    }

    public void setTrackerGeoData(String trackerGeoData) {
        this.trackerGeoData = trackerGeoData;
    }

    public List<TrackerGeoData> getTrackerGeoDataList() {
        return trackerGeoDataList;
    }

    public void setTrackerGeoDataList(List<TrackerGeoData> trackerGeoDataList) {
        this.trackerGeoDataList = trackerGeoDataList;
    }

    public String getTrackerTagData() {
        return trackerTagData;
    }

    public void setTrackerTagData(String trackerTagData) {
        this.trackerTagData = trackerTagData;
    }

    public List<RapoTrackerTag> getTrackerTagList() {
        return trackerTagList;
    }

    public void setTrackerTagList(List<RapoTrackerTag> trackerTagList) {
        this.trackerTagList = trackerTagList;
    }

    public int getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }

    public int getIsUniqueNameVerified() {
        return isUniqueNameVerified;
    }

    public void setIsUniqueNameVerified(int isUniqueNameVerified) {
        this.isUniqueNameVerified = isUniqueNameVerified;
    }

    public List<RapoCircleEmailDomain> getCircleEmailDomainList() {
        return circleEmailDomainList;
    }

    public void setCircleEmailDomainList(List<RapoCircleEmailDomain> circleEmailDomainList) {
        this.circleEmailDomainList = circleEmailDomainList;
    }

    /**
     * Returns the live list, not a copy, so adding or removing users through the result changes
     * this chat directly.
     */
    public List<RapoChatUser> getRapoChatUserList() {
        return rapoChatUserList;
    }

    public void setRapoChatUserList(List<RapoChatUser> rapoChatUserList) {
        this.rapoChatUserList = rapoChatUserList;
    }

    public List<RapoChatMessage> getRapoChatMessageList() {
        return rapoChatMessageList;
    }

    /**
     * Stores the reference as given; a null list is written to a parcel as null and reads back as
     * null.
     */
    public void setRapoChatMessageList(List<RapoChatMessage> rapoChatMessageList) {
        this.rapoChatMessageList = rapoChatMessageList;
    }

    public List<RapoChatUser> getTrackPublishersList() {
        return trackPublishersList;
    }

    public void setTrackPublishersList(List<RapoChatUser> trackPublishersList) {
        this.trackPublishersList = trackPublishersList;
    }

    @Override
    public int hashCode() {
        // A null chatKey hashes to 0. Equal chats always share a non-null key, so they always get
        // the same hash, which keeps this method consistent with equals.
        return chatKey == null ? 0 : chatKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A chat always equals itself, even with a null key. Two different instances are equal
        // only when this one's chatKey is non-null and matches the other's. For example, two chats
        // both keyed k1 but with different ids are equal, while two different instances that both
        // have null keys are not.
        return obj == this || (obj instanceof RapoChat && this.chatKey != null
                && this.chatKey.equals(((RapoChat) obj).getChatKey()));
    }

    /**
     * Orders chats newest first. For a with lastUpdateDate 100 and b with 200, compare returns 1,
     * so a sorts after b. Equal dates return 0, so a stable sort keeps such chats in their
     * existing order.
     */
    public static class SortByUpdatedDate implements Comparator<RapoChat> {
        /*
         Sorting the chats based on the last updated date
          */
        @Override
        public int compare(RapoChat a, RapoChat b) {
            // Uses comparisons instead of subtracting the two dates, so large or opposite-signed
            // long values cannot overflow into a wrong sign for the int result.
            if (a.getLastUpdateDate() == b.getLastUpdateDate()) {
                return 0;
            } else if (b.getLastUpdateDate() > a.getLastUpdateDate()) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
