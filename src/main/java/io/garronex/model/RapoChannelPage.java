/*
 * Holds one channel page's identity, display data, the current member's status and role codes for
 * each feature, unread counters and ordering timestamps, and carries them between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel are a pair that must keep
 * exactly the same field order and types, because a parcel holds values with no field names.
 * Hashing and equality rest only on key, so sets and maps treat two instances with the same key as
 * one page. Four static comparators sort lists by order timestamp, by title or by the selection
 * value.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RapoChannelPage implements Parcelable {

    /**
     * Numeric id kept alongside the string key. Neither equals nor hashCode reads it, so two
     * objects with different ids but the same key count as equal.
     */
    private long id;
    private String key;
    private long chId;
    private String chKey;
    private String uniqueID;
    private String uniqueName;
    private String title;
    private String desc;
    private String crBy;

    private int pageRole;                   //store role

    /**
     * The bitmap itself is written into the parcel, so its pixel data travels with every parcelled
     * copy. logoUrl is carried separately as a plain string.
     */
    private Bitmap logo;
    private String logoUrl;
    private String colorCode;

    private int pageStatus;

    // call queue info
    private String queueFBID;
    private int callQueueCount;

    /**
     * This status and the role values below are plain int codes. Their setters store whatever is
     * passed without range checks, and each is parcelled as one int.
     */
    private int pageMemberStatus;

    private int memberChatStatus;
    private int memberCallStatus;
    private int memberCLOGStatus;
    private int memberCircleStatus;
    private int memberTrackStatus;
    private int memberSportsStatus;

    private int memberChatRole;
    private int memberCallRole;
    private int memberBoardRole;
    private int memberCircleRole;
    private int memberTrackRole;
    private int memberSportsRole;

    private String memberSportsType;
    private String sportsTournamentKey;

    // unread counters
    private int activeUnreadCount;
    /**
     * Counters are plain ints with no lower or upper bound enforced here. They are parcelled after
     * callQueueCount in the order they are declared.
     */
    private int activeThreadUnreadCount;            //for active thread.
    private int circleUnreadCount;
    private int circleThreadUnreadCount;            //circle
    private int clogThreadUnreadCount;              //clog thread
    private int unreadCallMissedCount;

    /**
     * Selection marker stored as an int, not a boolean. OrderBySelect puts larger values first, so
     * with 0 and 1 the pages holding 1 lead the list.
     */
    private int isSelect;
    private String qrCodeURL;
    private Bitmap qrCode;
    private int pageCallInProgress;

    /**
     * Read only by orderByTimeAsc and orderByTimeDesc, which compare the raw long values. The unit
     * is whatever the caller stores.
     */
    private long orderTimeStamp;               //for order.

    /**
     * Both change stamps are stored and parcelled as longs. Nothing in this class compares them;
     * they are only set and read through their accessors.
     */
    private long listChangeTimestamp;
    private long detailsChangeTimestamp;
    private boolean isDetailsUpdate;            //true=1, false=0

    public RapoChannelPage() {
    }


    /**
     * Rebuilds a page from a parcel made by writeToParcel, reading fields in the sequence they
     * were written. That sequence differs from the field declaration order; for example queueFBID
     * is read fifth, right after chKey. A new field must therefore go in at the same position here
     * and in writeToParcel, or every later value is read from the wrong slot.
     */
    protected RapoChannelPage(Parcel in) {
        id = in.readLong();
        key = in.readString();
        chId = in.readLong();
        chKey = in.readString();
        queueFBID = in.readString();
        uniqueName = in.readString();
        uniqueID = in.readString();
        title = in.readString();
        desc = in.readString();
        colorCode = in.readString();
        crBy = in.readString();
        // Bitmaps are read back with the Bitmap class loader. A null written by writeParcelable
        // comes back as null, so a page without a logo or QR code round-trips safely.
        logo = in.readParcelable(Bitmap.class.getClassLoader());
        logoUrl = in.readString();
        pageStatus = in.readInt();
        qrCode = in.readParcelable(Bitmap.class.getClassLoader());
        qrCodeURL = in.readString();
        orderTimeStamp = in.readLong();
        pageCallInProgress = in.readInt();
        listChangeTimestamp = in.readLong();
        detailsChangeTimestamp = in.readLong();
        // The flag travels as a single byte, and any non-zero byte reads back as true, matching
        // the 1 or 0 written in writeToParcel.
        isDetailsUpdate = in.readByte() != 0;

        // Member statuses, roles, sports strings and counters follow the header block, in the same
        // order writeToParcel uses.
        pageRole = in.readInt();
        pageMemberStatus = in.readInt();
        memberChatStatus = in.readInt();
        memberCallStatus = in.readInt();
        memberCLOGStatus = in.readInt();
        memberCircleStatus = in.readInt();
        memberTrackStatus = in.readInt();
        memberSportsStatus = in.readInt();
        memberChatRole = in.readInt();
        memberCallRole = in.readInt();
        memberBoardRole = in.readInt();
        memberCircleRole = in.readInt();
        memberTrackRole = in.readInt();
        memberSportsRole = in.readInt();
        memberSportsType = in.readString();
        sportsTournamentKey = in.readString();
        callQueueCount = in.readInt();
        activeUnreadCount = in.readInt();
        activeThreadUnreadCount = in.readInt();
        circleUnreadCount = in.readInt();
        circleThreadUnreadCount = in.readInt();
        clogThreadUnreadCount = in.readInt();
        unreadCallMissedCount = in.readInt();
        isSelect = in.readInt();
    }

    /**
     * Used by the Android framework to rebuild pages from a parcel. newArray only allocates an
     * array of the given size whose slots are all null.
     */
    public static final Creator<RapoChannelPage> CREATOR = new Creator<RapoChannelPage>() {
        @Override
        public RapoChannelPage createFromParcel(Parcel in) {
            return new RapoChannelPage(in);
        }

        @Override
        public RapoChannelPage[] newArray(int size) {
            return new RapoChannelPage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(key);
        parcel.writeLong(chId);
        parcel.writeString(chKey);
        parcel.writeString(queueFBID);
        parcel.writeString(uniqueName);
        parcel.writeString(uniqueID);
        parcel.writeString(title);
        parcel.writeString(desc);
        parcel.writeString(colorCode);
        parcel.writeString(crBy);
        parcel.writeParcelable(logo, i);
        parcel.writeString(logoUrl);
        parcel.writeInt(pageStatus);
        parcel.writeParcelable(qrCode, i);
        parcel.writeString(qrCodeURL);
        parcel.writeLong(orderTimeStamp);
        parcel.writeInt(pageCallInProgress);
        parcel.writeLong(listChangeTimestamp);
        parcel.writeLong(detailsChangeTimestamp);
        parcel.writeByte((byte) (isDetailsUpdate ? 1 : 0));

        parcel.writeInt(pageRole);
        parcel.writeInt(pageMemberStatus);
        parcel.writeInt(memberChatStatus);
        parcel.writeInt(memberCallStatus);
        parcel.writeInt(memberCLOGStatus);
        parcel.writeInt(memberCircleStatus);
        parcel.writeInt(memberTrackStatus);
        parcel.writeInt(memberSportsStatus);
        parcel.writeInt(memberChatRole);
        parcel.writeInt(memberCallRole);
        parcel.writeInt(memberBoardRole);
        parcel.writeInt(memberCircleRole);
        parcel.writeInt(memberTrackRole);
        parcel.writeInt(memberSportsRole);
        parcel.writeString(memberSportsType);
        parcel.writeString(sportsTournamentKey);
        parcel.writeInt(callQueueCount);
        parcel.writeInt(activeUnreadCount);
        parcel.writeInt(activeThreadUnreadCount);
        parcel.writeInt(circleUnreadCount);
        parcel.writeInt(circleThreadUnreadCount);
        parcel.writeInt(clogThreadUnreadCount);
        parcel.writeInt(unreadCallMissedCount);
        parcel.writeInt(isSelect);
    }

    /**
     * These accessors and the ones below set and return fields directly, with no validation, and
     * hand out the stored Bitmap references rather than copies.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
    }

    public String getChKey() {
        return chKey;
    }

    public void setChKey(String chKey) {
        this.chKey = chKey;
    }

    public String getQueueFBID() {
        return queueFBID;
    }

    public void setQueueFBID(String queueFBID) {
        this.queueFBID = queueFBID;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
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

    public String getCrBy() {
        return crBy;
    }

    public void setCrBy(String crBy) {
        this.crBy = crBy;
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

    public int getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(int pageStatus) {
        this.pageStatus = pageStatus;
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

    public long getOrderTimeStamp() {
        return orderTimeStamp;
    }

    public void setOrderTimeStamp(long orderTimeStamp) {
        this.orderTimeStamp = orderTimeStamp;
    }

    public int getPageCallInProgress() {
        return pageCallInProgress;
    }

    public void setPageCallInProgress(int pageCallInProgress) {
        this.pageCallInProgress = pageCallInProgress;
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

    public boolean isDetailsUpdate() {
        return isDetailsUpdate;
    }

    public void setDetailsUpdate(boolean detailsUpdate) {
        isDetailsUpdate = detailsUpdate;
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

    public int getMemberCircleStatus() {
        return memberCircleStatus;
    }

    public void setMemberCircleStatus(int memberCircleStatus) {
        this.memberCircleStatus = memberCircleStatus;
    }

    public int getMemberTrackStatus() {
        return memberTrackStatus;
    }

    public void setMemberTrackStatus(int memberTrackStatus) {
        this.memberTrackStatus = memberTrackStatus;
    }

    public int getMemberSportsStatus() {
        return memberSportsStatus;
    }

    public void setMemberSportsStatus(int memberSportsStatus) {
        this.memberSportsStatus = memberSportsStatus;
    }

    public int getMemberChatRole() {
        return memberChatRole;
    }

    public void setMemberChatRole(int memberChatRole) {
        this.memberChatRole = memberChatRole;
    }

    public int getMemberCallRole() {
        return memberCallRole;
    }

    public void setMemberCallRole(int memberCallRole) {
        this.memberCallRole = memberCallRole;
    }

    public int getMemberBoardRole() {
        return memberBoardRole;
    }

    public void setMemberBoardRole(int memberBoardRole) {
        this.memberBoardRole = memberBoardRole;
    }

    public int getMemberCircleRole() {
        return memberCircleRole;
    }

    public void setMemberCircleRole(int memberCircleRole) {
        this.memberCircleRole = memberCircleRole;
    }

    public int getMemberTrackRole() {
        return memberTrackRole;
    }

    public void setMemberTrackRole(int memberTrackRole) {
        this.memberTrackRole = memberTrackRole;
    }

    public int getMemberSportsRole() {
        return memberSportsRole;
    }

    public void setMemberSportsRole(int memberSportsRole) {
        this.memberSportsRole = memberSportsRole;
    }

    public String getMemberSportsType() {
        return memberSportsType;
    }

    public void setMemberSportsType(String memberSportsType) {
        this.memberSportsType = memberSportsType;
    }

    public String getSportsTournamentKey() {
        return sportsTournamentKey;
    }

    public void setSportsTournamentKey(String sportsTournamentKey) {
        this.sportsTournamentKey = sportsTournamentKey;
    }

    public int getCallQueueCount() {
        return callQueueCount;
    }

    public void setCallQueueCount(int callQueueCount) {
        this.callQueueCount = callQueueCount;
    }

    public int getActiveUnreadCount() {
        return activeUnreadCount;
    }

    public void setActiveUnreadCount(int activeUnreadCount) {
        this.activeUnreadCount = activeUnreadCount;
    }

    public int getActiveThreadUnreadCount() {
        return activeThreadUnreadCount;
    }

    public void setActiveThreadUnreadCount(int activeThreadUnreadCount) {
        this.activeThreadUnreadCount = activeThreadUnreadCount;
    }

    public int getCircleUnreadCount() {
        return circleUnreadCount;
    }

    public void setCircleUnreadCount(int circleUnreadCount) {
        this.circleUnreadCount = circleUnreadCount;
    }

    public int getCircleThreadUnreadCount() {
        return circleThreadUnreadCount;
    }

    public void setCircleThreadUnreadCount(int circleThreadUnreadCount) {
        this.circleThreadUnreadCount = circleThreadUnreadCount;
    }

    public int getClogThreadUnreadCount() {
        return clogThreadUnreadCount;
    }

    public void setClogThreadUnreadCount(int clogThreadUnreadCount) {
        this.clogThreadUnreadCount = clogThreadUnreadCount;
    }

    public int getUnreadCallMissedCount() {
        return unreadCallMissedCount;
    }

    public void setUnreadCallMissedCount(int unreadCallMissedCount) {
        this.unreadCallMissedCount = unreadCallMissedCount;
    }

    public int getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }

    /**
     * Returns only the title, so anything that renders a page as text shows its title. It returns
     * null when no title has been set.
     */
    public String toString() {
        return title;
    }


    /**
     * Derives the hash from key alone, consistent with equals, and a null key hashes to 0.
     * Changing key while the page sits in a HashSet or HashMap leaves it in the wrong bucket, so
     * set the key before inserting.
     */
    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RapoChannelPage) {
            return key != null && key.equals(((RapoChannelPage) obj).getKey());
        } else {
            return false;
        }
    }

    /**
     * Sorts the oldest order timestamp first. It compares the longs and returns -1, 0 or 1 instead
     * of subtracting them, so a large gap cannot overflow the int result. For example, 5 against 9
     * gives -1, which places the 5 first.
     */
    public static Comparator<RapoChannelPage> orderByTimeAsc = new Comparator<RapoChannelPage>() {

        public int compare(RapoChannelPage s1, RapoChannelPage s2) {

            if (s1.getOrderTimeStamp() == s2.getOrderTimeStamp()) {
                return 0;
            } else {
                if (s1.getOrderTimeStamp() > s2.getOrderTimeStamp()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    };

    /**
     * Same test as orderByTimeAsc with the direction reversed. For example, 9 against 5 gives -1,
     * so the newest timestamp comes first, and equal timestamps give 0.
     */
    public static Comparator<RapoChannelPage> orderByTimeDesc = new Comparator<RapoChannelPage>() {

        public int compare(RapoChannelPage s1, RapoChannelPage s2) {

            if (s1.getOrderTimeStamp() == s2.getOrderTimeStamp()) {
                return 0;
            } else {
                if (s1.getOrderTimeStamp() < s2.getOrderTimeStamp()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    };


    /**
     * Orders by title using String.compareTo, which compares UTF-16 code units and is
     * case-sensitive. So "Zeta" sorts before "alpha", because 'Z' (90) is less than 'a' (97). Both
     * pages need a title set, since getTitle() is dereferenced, and the result is reduced to -1, 0
     * or 1.
     */
    public static Comparator<RapoChannelPage> OrderByNameAsc = new Comparator<RapoChannelPage>() {
        public int compare(RapoChannelPage s1, RapoChannelPage s2) {
            if (s1.getTitle().compareTo(s2.getTitle()) == 0) {
                return 0;
            } else {
                if (s1.getTitle().compareTo(s2.getTitle()) > 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    };

    // selected pages first
    public static Comparator<RapoChannelPage> OrderBySelect = new Comparator<RapoChannelPage>() {
        // Larger isSelect values sort earlier. With s1 = 0 and s2 = 1 the result is 1, so s2 goes
        // first. Pages with equal values compare as 0, so a stable sort such as Collections.sort
        // keeps their existing relative order.
        public int compare(RapoChannelPage s1, RapoChannelPage s2) {
            if (s1.getIsSelect() == s2.getIsSelect()) {
                return 0;
            } else {
                if (s2.getIsSelect() > s1.getIsSelect()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    };


}
