/*
 * Holds one channel's record as a mutable data object that Android components can pass to each
 * other through a Parcel. The scalar fields, an optional logo bitmap and twenty typed lists are
 * written by writeToParcel and read back by the Parcel constructor in one fixed order. CREATOR
 * calls that constructor when the platform rebuilds the object. Two static comparators order
 * channels newest-first, one by lastUpdatedDate and one by orderTimestamp. Equality and hashing
 * rest on the key alone, and toString yields the title.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Every field has a plain getter and setter with no validation and no synchronization, so each
 * value is exactly what the last caller or the last Parcel read stored.
 */
public class RapoChannel implements Parcelable {

    /**
     * Not part of equals or hashCode, so two channels with different ids but the same key still
     * compare equal.
     */
    private long id;                              //  Unique Row Id
    /**
     * Sole basis of equals and hashCode, so it must be set before the channel is compared or
     * hashed, and it must stay fixed while the channel sits in a hash-based collection.
     */
    private String key;                           //  Primary key of this record
    private String title;                         //  Title of the channel
    private String desc;                          //  Description of the channel
    private String uniqueName;                    //  Unique name of the channel
    /**
     * Travels through the Parcel with writeParcelable and readParcelable, so a channel without a
     * logo round-trips with a null logo.
     */
    private Bitmap channelLogo;                   //  Channel Logo
    private String channelLogoUrl;                //  Channel Logo URL
    /**
     * Its accessors are spelled getcType and setcType with a lower-case c, and this class gives
     * its values no meaning.
     */
    private int cType;                            //  Type of the channel
    private String crBy;                          //  User key who created this channel
    private String ownerName;                     //  User display name who created this channel
    /**
     * Read by SortByUpdatedDateComparator, where only the relative order of two values matters,
     * not their unit.
     */
    private long crDate;                          //  Creation date of the channel
    private long lastUpdatedDate;                 //  Last updated date of the channel
    private int status;                           //  Status of the channel
    private String colorCode;                     //  Default color code of the channel
    private String defaultDomain;                 //  Domain associated with this channel
    /**
     * Kept as an int and written with writeInt, so whatever value is stored comes back unchanged
     * after a round trip.
     */
    private int isPageListExpanded;               //  Specifies whether to expand the associated pages for this channel in domains view or not
    /**
     * These counters are stored as given; nothing in this class increments them, resets them or
     * keeps them from going negative.
     */
    private int newQueCount;                      //  Count of new questions received in this channel
    private int unreadActiveConvMsgThreadCount;   //  Count of unread message threads in this channel's active conversations
    private int unreadClogConvMsgThreadCount;     //  Count of unread message threads in this channel's conversation logs
    private int callQueueCount;                   //  Count of calls in queue in this channel
    private int unreadCallMissedCount;            //  Count of unread missed calls in this channel
    /**
     * These timestamps are plain values; no method here updates them when details, lists or teams
     * change, so callers must set them.
     */
    private long detailsChangeTimestamp;          //  Last updated timestamp of channel details
    private long listChangeTimestamp;             //  Last updated timestamp of channel list
    private long teamsChangeTimestamp;            //  Last updated timestamp of channel teams
    /**
     * Only SortByOrderTimestampDescComparator reads this inside the class, and the larger value
     * sorts earlier.
     */
    private long orderTimestamp;                  //  Order timestamp for sorting
    /**
     * Each service status is an opaque int that this class neither interprets nor checks.
     */
    private int trackerStatus;                    //  Service status of the event manager service for this channel
    private int circleStatus;                     //  Service status of the circle service for this channel
    private int chatStatus;                       //  Service status of the chat service for this channel
    private int callStatus;                       //  Service status of the call service for this channel
    private int boardStatus;                      //  Service status of the file board service for this channel
    private int sportsStatus;                     //  Service status of the sports service for this channel
    /**
     * These raw page strings sit beside the typed service page lists; nothing here parses them or
     * keeps them in step with those lists.
     */
    private String chatPagesData;                 //  Associated pages for chat service of this channel
    private String callPagesData;                 //  Associated pages for call service of this channel
    private String boardPagesData;                //  Associated pages for file board service of this channel
    /**
     * Has no matching service page list or status field in this class, unlike most of the other
     * page strings.
     */
    private String roomsPagesData;                //  Associated pages for rooms service of this channel
    private String trackerPagesData;              //  Associated pages for event manager service of this channel
    private String sportsPagesData;               //  Associated pages for sports service of this channel
    private int dialpadStatus;                   //  Service status of the dialpad service for this channel
    private int widgetStatus;                    //  Service status of the widget service for this channel
    private int widgetPanelType;                 //  Widget panel type of this channel
    private int widgetIconPosition;              //  Widget icon position of this channel

    /**
     * Every list starts empty, so a channel built with the no-argument constructor returns empty
     * lists rather than null. The Parcel constructor replaces each list with the one it reads
     * back, and each setter replaces it with the caller's own list.
     */
    private List<Dialpad> dialpadList = new ArrayList<>();                                                      //  List of dialpads in this channel
    private List<Domain> domainList = new ArrayList<>();                                                        //  List of domains in this channel
    private List<RapoChannelServicePage> circleServicePageList = new ArrayList<>();                             //  List of pages associated with this channel's circle service
    private List<RapoChannelServicePage> chatServicePageList = new ArrayList<>();                               //  List of pages associated with this channel's chat service
    private List<RapoChannelServicePage> callServicePageList = new ArrayList<>();                               //  List of pages associated with this channel's call service
    private List<RapoChannelServicePage> boardServicePageList = new ArrayList<>();                              //  List of pages associated with this channel's board service
    private List<RapoChannelServicePage> trackerServicePageList = new ArrayList<>();                            //  List of pages associated with this channel's tracker service
    private List<RapoChannelServicePage> sportsServicePageList = new ArrayList<>();                             //  List of pages associated with this channel's sports service
    private List<RapoChat> circleList = new ArrayList<>();                                                      //  List of circles in this channel
    private List<RapoChannelTeam> circleTeamList = new ArrayList<>();                                           //  List of circle teams in this channel
    private List<RapoChannelTeam> chatTeamList = new ArrayList<>();                                             //  List of chat teams in this channel
    private List<RapoChannelTeam> callTeamList = new ArrayList<>();                                             //  List of call teams in this channel
    private List<RapoChannelTeam> boardTeamList = new ArrayList<>();                                            //  List of board teams in this channel
    private List<RapoChannelTeam> trackerTeamList = new ArrayList<>();                                          //  List of tracker teams in this channel
    private List<RapoChannelTeam> sportsTeamList = new ArrayList<>();                                           //  List of sports teams in this channel
    private List<RapoChannelTeamMember> memberList = new ArrayList<>();                                         //  List of rapo users in this channel
    private List<RapoChannelPage> pageList = new ArrayList<>();                                                 //  List of website blocks in this channel
    private List<RapoChat> trackerList = new ArrayList<>();                                                     //  List of events in this channel
    private List<RapoTrackerTag> trackerTagList = new ArrayList<>();                                            //  List of categories in this channel
    private List<RapoTournament> rapoTournamentList = new ArrayList<>();                                        //  List of tournaments in this channel

    /**
     * Orders newest first by swapping the operands. With lastUpdatedDate 100 on i1 and 200 on i2,
     * e2.compareTo(e1) compares 200 with 100 and is positive, so i1 sorts after i2. Equal dates
     * give 0, so a stable sort such as Collections.sort keeps their earlier relative order.
     */
    public static Comparator<RapoChannel> SortByUpdatedDateComparator = new Comparator<RapoChannel>() {
        public int compare(RapoChannel i1, RapoChannel i2) {
            // Boxing to Long lets compareTo decide, and compareTo returns a sign rather than a
            // difference, so widely separated dates cannot overflow the int result.
            Long e1 = new Long(i1.getLastUpdatedDate());
            Long e2 = new Long(i2.getLastUpdatedDate());
            return e2.compareTo(e1);
        }
    };

    /**
     * Sorts descending, so the largest orderTimestamp comes first, and equal values compare as 0.
     */
    public static Comparator<RapoChannel> SortByOrderTimestampDescComparator = new Comparator<RapoChannel>() {
        // Compares values instead of subtracting them. Subtracting two longs and casting to int
        // could wrap or flip the sign, while this branch only yields -1, 0 or 1. For example, i1 =
        // 5 and i2 = 9 gives 9 > 5, so the result is 1 and i1 is placed after i2.
        public int compare(RapoChannel i1, RapoChannel i2) {

            long ret;

            // Testing for inequality first lets equal stamps fall straight through to 0.
            if (i1.getOrderTimestamp() != i2.getOrderTimestamp()) {
                if (i2.getOrderTimestamp() > i1.getOrderTimestamp())
                    ret = 1;
                else
                    ret = -1;

            } else {
                ret = 0;
            }

            // The cast cannot lose information because ret only ever holds -1, 0 or 1.
            return (int) ret;
        }
    };

    /**
     * Leaves numbers at 0, strings and the logo null, and every list empty, for callers to fill
     * through the setters.
     */
    public RapoChannel() {

    }

    /**
     * Reads the fields in exactly the sequence writeToParcel writes them. Parcel data carries no
     * field names, so adding, removing or reordering a field on one side without the other shifts
     * every later read and produces garbled values.
     */
    protected RapoChannel(Parcel in) {
        id = in.readLong();
        key = in.readString();
        title = in.readString();
        desc = in.readString();
        uniqueName = in.readString();
        // Rebuilds the logo with Bitmap's class loader, and a logo written as null comes back as
        // null.
        channelLogo = in.readParcelable(Bitmap.class.getClassLoader());
        channelLogoUrl = in.readString();
        cType = in.readInt();
        crBy = in.readString();
        ownerName = in.readString();
        crDate = in.readLong();
        lastUpdatedDate = in.readLong();
        status = in.readInt();
        colorCode = in.readString();
        defaultDomain = in.readString();
        isPageListExpanded = in.readInt();
        newQueCount = in.readInt();
        unreadActiveConvMsgThreadCount = in.readInt();
        unreadClogConvMsgThreadCount = in.readInt();
        callQueueCount = in.readInt();
        unreadCallMissedCount = in.readInt();
        detailsChangeTimestamp = in.readLong();
        listChangeTimestamp = in.readLong();
        teamsChangeTimestamp = in.readLong();
        orderTimestamp = in.readLong();
        trackerStatus = in.readInt();
        circleStatus = in.readInt();
        chatStatus = in.readInt();
        callStatus = in.readInt();
        boardStatus = in.readInt();
        sportsStatus = in.readInt();
        chatPagesData = in.readString();
        callPagesData = in.readString();
        boardPagesData = in.readString();
        roomsPagesData = in.readString();
        trackerPagesData = in.readString();
        sportsPagesData = in.readString();
        dialpadStatus = in.readInt();
        widgetStatus = in.readInt();
        widgetPanelType = in.readInt();
        widgetIconPosition = in.readInt();
        // Each createTypedArrayList builds a new ArrayList through the element type's CREATOR and
        // replaces the empty list set by the field initializer. A list written as null is read
        // back as null.
        dialpadList = in.createTypedArrayList(Dialpad.CREATOR);
        domainList = in.createTypedArrayList(Domain.CREATOR);
        circleServicePageList = in.createTypedArrayList(RapoChannelServicePage.CREATOR);
        chatServicePageList = in.createTypedArrayList(RapoChannelServicePage.CREATOR);
        callServicePageList = in.createTypedArrayList(RapoChannelServicePage.CREATOR);
        boardServicePageList = in.createTypedArrayList(RapoChannelServicePage.CREATOR);
        trackerServicePageList = in.createTypedArrayList(RapoChannelServicePage.CREATOR);
        sportsServicePageList = in.createTypedArrayList(RapoChannelServicePage.CREATOR);
        // circleList and trackerList share the RapoChat CREATOR, just as the six service page
        // lists and the six team lists share theirs. Only their position in the stream tells them
        // apart, so their order here must match the write order exactly.
        circleList = in.createTypedArrayList(RapoChat.CREATOR);
        circleTeamList = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        chatTeamList = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        callTeamList = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        boardTeamList = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        trackerTeamList = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        sportsTeamList = in.createTypedArrayList(RapoChannelTeam.CREATOR);
        memberList = in.createTypedArrayList(RapoChannelTeamMember.CREATOR);
        pageList = in.createTypedArrayList(RapoChannelPage.CREATOR);
        trackerList = in.createTypedArrayList(RapoChat.CREATOR);
        trackerTagList = in.createTypedArrayList(RapoTrackerTag.CREATOR);
        rapoTournamentList = in.createTypedArrayList(RapoTournament.CREATOR);
    }

    /**
     * Writes every field, lists included, in the order the Parcel constructor reads them. A field
     * added to the class must go into both methods at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(uniqueName);
        // Passes the caller's flags on, so the bitmap is written under the same write flags as
        // this channel.
        dest.writeParcelable(channelLogo, flags);
        dest.writeString(channelLogoUrl);
        dest.writeInt(cType);
        dest.writeString(crBy);
        dest.writeString(ownerName);
        dest.writeLong(crDate);
        dest.writeLong(lastUpdatedDate);
        dest.writeInt(status);
        dest.writeString(colorCode);
        dest.writeString(defaultDomain);
        dest.writeInt(isPageListExpanded);
        dest.writeInt(newQueCount);
        dest.writeInt(unreadActiveConvMsgThreadCount);
        dest.writeInt(unreadClogConvMsgThreadCount);
        dest.writeInt(callQueueCount);
        dest.writeInt(unreadCallMissedCount);
        dest.writeLong(detailsChangeTimestamp);
        dest.writeLong(listChangeTimestamp);
        dest.writeLong(teamsChangeTimestamp);
        dest.writeLong(orderTimestamp);
        dest.writeInt(trackerStatus);
        dest.writeInt(circleStatus);
        dest.writeInt(chatStatus);
        dest.writeInt(callStatus);
        dest.writeInt(boardStatus);
        dest.writeInt(sportsStatus);
        dest.writeString(chatPagesData);
        dest.writeString(callPagesData);
        dest.writeString(boardPagesData);
        dest.writeString(roomsPagesData);
        dest.writeString(trackerPagesData);
        dest.writeString(sportsPagesData);
        dest.writeInt(dialpadStatus);
        dest.writeInt(widgetStatus);
        dest.writeInt(widgetPanelType);
        dest.writeInt(widgetIconPosition);
        // writeTypedList writes a count and then each element through that element's own
        // writeToParcel. A null list is marked in the stream so the reader returns null for it.
        dest.writeTypedList(dialpadList);
        dest.writeTypedList(domainList);
        dest.writeTypedList(circleServicePageList);
        dest.writeTypedList(chatServicePageList);
        dest.writeTypedList(callServicePageList);
        dest.writeTypedList(boardServicePageList);
        dest.writeTypedList(trackerServicePageList);
        dest.writeTypedList(sportsServicePageList);
        dest.writeTypedList(circleList);
        dest.writeTypedList(circleTeamList);
        dest.writeTypedList(chatTeamList);
        dest.writeTypedList(callTeamList);
        dest.writeTypedList(boardTeamList);
        dest.writeTypedList(trackerTeamList);
        dest.writeTypedList(sportsTeamList);
        dest.writeTypedList(memberList);
        dest.writeTypedList(pageList);
        dest.writeTypedList(trackerList);
        dest.writeTypedList(trackerTagList);
        dest.writeTypedList(rapoTournamentList);
    }

    /**
     * Returning 0 reports no special contents, such as file descriptors, for this channel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform looks up this public static field by name to rebuild channels from a Parcel, so
     * it must keep its name and type. createFromParcel simply delegates to the Parcel constructor.
     */
    public static final Creator<RapoChannel> CREATOR = new Creator<RapoChannel>() {
        @Override
        public RapoChannel createFromParcel(Parcel in) {
            return new RapoChannel(in);
        }

        @Override
        public RapoChannel[] newArray(int size) {
            // Lets the platform allocate a correctly typed array when it reads a whole array of
            // channels from a Parcel.
            return new RapoChannel[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Changing the key changes equals and hashCode. Remove a channel from any HashSet, or from use
     * as a HashMap key, before setting its key, and add it back afterwards.
     */
    public void setKey(String key) {
        this.key = key;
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

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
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

    /**
     * Supplies the sort key that SortByUpdatedDateComparator compares between two channels.
     */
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

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public int getIsPageListExpanded() {
        return isPageListExpanded;
    }

    public void setIsPageListExpanded(int isPageListExpanded) {
        this.isPageListExpanded = isPageListExpanded;
    }

    public int getNewQueCount() {
        return newQueCount;
    }

    public void setNewQueCount(int newQueCount) {
        this.newQueCount = newQueCount;
    }

    public int getUnreadActiveConvMsgThreadCount() {
        return unreadActiveConvMsgThreadCount;
    }

    public void setUnreadActiveConvMsgThreadCount(int unreadActiveConvMsgThreadCount) {
        this.unreadActiveConvMsgThreadCount = unreadActiveConvMsgThreadCount;
    }

    public int getUnreadClogConvMsgThreadCount() {
        return unreadClogConvMsgThreadCount;
    }

    public void setUnreadClogConvMsgThreadCount(int unreadClogConvMsgThreadCount) {
        this.unreadClogConvMsgThreadCount = unreadClogConvMsgThreadCount;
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

    public long getTeamsChangeTimestamp() {
        return teamsChangeTimestamp;
    }

    public void setTeamsChangeTimestamp(long teamsChangeTimestamp) {
        this.teamsChangeTimestamp = teamsChangeTimestamp;
    }

    /**
     * Supplies the sort key that SortByOrderTimestampDescComparator compares between two channels.
     */
    public long getOrderTimestamp() {
        return orderTimestamp;
    }

    public void setOrderTimestamp(long orderTimestamp) {
        this.orderTimestamp = orderTimestamp;
    }

    public int getTrackerStatus() {
        return trackerStatus;
    }

    public void setTrackerStatus(int trackerStatus) {
        this.trackerStatus = trackerStatus;
    }

    public int getCircleStatus() {
        return circleStatus;
    }

    public void setCircleStatus(int circleStatus) {
        this.circleStatus = circleStatus;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(int chatStatus) {
        this.chatStatus = chatStatus;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public int getBoardStatus() {
        return boardStatus;
    }

    public void setBoardStatus(int boardStatus) {
        this.boardStatus = boardStatus;
    }

    public int getSportsStatus() {
        return sportsStatus;
    }

    public void setSportsStatus(int sportsStatus) {
        this.sportsStatus = sportsStatus;
    }

    public String getChatPagesData() {
        return chatPagesData;
    }

    public void setChatPagesData(String chatPagesData) {
        this.chatPagesData = chatPagesData;
    }

    public String getCallPagesData() {
        return callPagesData;
    }

    public void setCallPagesData(String callPagesData) {
        this.callPagesData = callPagesData;
    }

    public String getBoardPagesData() {
        return boardPagesData;
    }

    public void setBoardPagesData(String boardPagesData) {
        this.boardPagesData = boardPagesData;
    }

    public String getRoomsPagesData() {
        return roomsPagesData;
    }

    public void setRoomsPagesData(String roomsPagesData) {
        this.roomsPagesData = roomsPagesData;
    }

    public String getTrackerPagesData() {
        return trackerPagesData;
    }

    public void setTrackerPagesData(String trackerPagesData) {
        this.trackerPagesData = trackerPagesData;
    }

    public String getSportsPagesData() {
        return sportsPagesData;
    }

    public void setSportsPagesData(String sportsPagesData) {
        this.sportsPagesData = sportsPagesData;
    }

    public int getDialpadStatus() {
        return dialpadStatus;
    }

    public void setDialpadStatus(int dialpadStatus) {
        this.dialpadStatus = dialpadStatus;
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

    public int getWidgetIconPosition() {
        return widgetIconPosition;
    }

    public void setWidgetIconPosition(int widgetIconPosition) {
        this.widgetIconPosition = widgetIconPosition;
    }

    /**
     * Returns the live list, not a copy, as every list getter below does. Adding or removing items
     * through it changes this channel and what the next writeToParcel sends.
     */
    public List<Dialpad> getDialpadList() {
        return dialpadList;
    }

    /**
     * Stores the given list itself, as every list setter below does. Later changes the caller
     * makes to that list show up here, and passing null makes the getter return null.
     */
    public void setDialpadList(List<Dialpad> dialpadList) {
        this.dialpadList = dialpadList;
    }

    public List<Domain> getDomainList() {
        return domainList;
    }

    public void setDomainList(List<Domain> domainList) {
        this.domainList = domainList;
    }

    public List<RapoChannelServicePage> getCircleServicePageList() {
        return circleServicePageList;
    }

    public void setCircleServicePageList(List<RapoChannelServicePage> circleServicePageList) {
        this.circleServicePageList = circleServicePageList;
    }

    public List<RapoChannelServicePage> getChatServicePageList() {
        return chatServicePageList;
    }

    public void setChatServicePageList(List<RapoChannelServicePage> chatServicePageList) {
        this.chatServicePageList = chatServicePageList;
    }

    public List<RapoChannelServicePage> getCallServicePageList() {
        return callServicePageList;
    }

    public void setCallServicePageList(List<RapoChannelServicePage> callServicePageList) {
        this.callServicePageList = callServicePageList;
    }

    public List<RapoChannelServicePage> getBoardServicePageList() {
        return boardServicePageList;
    }

    public void setBoardServicePageList(List<RapoChannelServicePage> boardServicePageList) {
        this.boardServicePageList = boardServicePageList;
    }

    public List<RapoChannelServicePage> getTrackerServicePageList() {
        return trackerServicePageList;
    }

    public void setTrackerServicePageList(List<RapoChannelServicePage> trackerServicePageList) {
        this.trackerServicePageList = trackerServicePageList;
    }

    public List<RapoChannelServicePage> getSportsServicePageList() {
        return sportsServicePageList;
    }

    public void setSportsServicePageList(List<RapoChannelServicePage> sportsServicePageList) {
        this.sportsServicePageList = sportsServicePageList;
    }

    public List<RapoChat> getCircleList() {
        return circleList;
    }

    public void setCircleList(List<RapoChat> circleList) {
        this.circleList = circleList;
    }

    public List<RapoChannelTeam> getCircleTeamList() {
        return circleTeamList;
    }

    public void setCircleTeamList(List<RapoChannelTeam> circleTeamList) {
        this.circleTeamList = circleTeamList;
    }

    public List<RapoChannelTeam> getChatTeamList() {
        return chatTeamList;
    }

    public void setChatTeamList(List<RapoChannelTeam> chatTeamList) {
        this.chatTeamList = chatTeamList;
    }

    public List<RapoChannelTeam> getCallTeamList() {
        return callTeamList;
    }

    public void setCallTeamList(List<RapoChannelTeam> callTeamList) {
        this.callTeamList = callTeamList;
    }

    public List<RapoChannelTeam> getBoardTeamList() {
        return boardTeamList;
    }

    public void setBoardTeamList(List<RapoChannelTeam> boardTeamList) {
        this.boardTeamList = boardTeamList;
    }

    public List<RapoChannelTeam> getTrackerTeamList() {
        return trackerTeamList;
    }

    public void setTrackerTeamList(List<RapoChannelTeam> trackerTeamList) {
        this.trackerTeamList = trackerTeamList;
    }

    public List<RapoChannelTeam> getSportsTeamList() {
        return sportsTeamList;
    }

    public void setSportsTeamList(List<RapoChannelTeam> sportsTeamList) {
        this.sportsTeamList = sportsTeamList;
    }

    public List<RapoChannelTeamMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<RapoChannelTeamMember> memberList) {
        this.memberList = memberList;
    }

    public List<RapoChannelPage> getPageList() {
        return pageList;
    }

    public void setPageList(List<RapoChannelPage> pageList) {
        this.pageList = pageList;
    }

    public List<RapoChat> getTrackerList() {
        return trackerList;
    }

    public void setTrackerList(List<RapoChat> trackerList) {
        this.trackerList = trackerList;
    }

    public List<RapoTrackerTag> getTrackerTagList() {
        return trackerTagList;
    }

    public void setTrackerTagList(List<RapoTrackerTag> trackerTagList) {
        this.trackerTagList = trackerTagList;
    }

    public List<RapoTournament> getRapoTournamentList() {
        return rapoTournamentList;
    }

    public void setRapoTournamentList(List<RapoTournament> rapoTournamentList) {
        this.rapoTournamentList = rapoTournamentList;
    }

    /**
     * Derives the hash from the key alone to match equals, so channels that compare equal always
     * share a hash code.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * instanceof rejects null and objects of other types. For two channels only the keys are
     * compared, so two copies with the same key but different titles, counts or lists still count
     * as equal.
     */
    @SuppressWarnings("EqualsReplaceableByObjectsCall")
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof RapoChannel && ((RapoChannel) obj).getKey().equals(key));
    }

    @Override
    public String toString() {
        // Returns the title alone, so any list or log that renders channels through toString shows
        // only the title.
        return title;
    }

}
