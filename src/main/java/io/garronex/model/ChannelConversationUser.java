/*
 * Represents one participant of a conversation, linked to it by convId and convFBId, with name,
 * type, status, photo data and several timestamps. It is Parcelable with a fixed field order
 * shared by the Parcel constructor and writeToParcel, and ChannelConversation parcels lists of
 * these through CREATOR. Identity is the userRapoId compared without regard to case, and hashCode
 * folds case in the same way so equal users land in the same hash bucket. Two static comparators
 * order participants by type then name, or by status with the highest first.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ChannelConversationUser implements Parcelable {

    private long id;

    private long convId;

    private String convFBId;

    private String name;

    private String userRapoId;

    private int type;

    private int status;

    private int windowStatus;

    private String photoThumbnailUrl;
    private Bitmap photoThumbnail;

    private String personalChannelFBID;

    private String colorCode;
    private long loadTime;
    private long readTime;
    private long leaveTime;
    private long emailTime;
    private String category;

    public ChannelConversationUser() {}

    /**
     * Field reads mirror writeToParcel one for one; any new field must be added at the same
     * position in both methods, or later values are read from the wrong offsets.
     */
    protected ChannelConversationUser(Parcel in) {
        id = in.readLong();
        convId = in.readLong();
        convFBId = in.readString();
        name = in.readString();
        userRapoId = in.readString();
        type = in.readInt();
        status = in.readInt();
        windowStatus = in.readInt();
        photoThumbnailUrl = in.readString();
        // The photo bitmap is parcelled as a nested Parcelable; null is written as a marker and
        // restored as null.
        photoThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        personalChannelFBID = in.readString();
        colorCode = in.readString();
        loadTime = in.readLong();
        readTime = in.readLong();
        leaveTime = in.readLong();
        emailTime = in.readLong();
        category = in.readString();
    }

    /**
     * Used by the framework and by ChannelConversation's createTypedArrayList to rebuild
     * participants from a Parcel.
     */
    public static final Creator<ChannelConversationUser> CREATOR = new Creator<ChannelConversationUser>() {
        @Override
        public ChannelConversationUser createFromParcel(Parcel in) {
            return new ChannelConversationUser(in);
        }

        @Override
        public ChannelConversationUser[] newArray(int size) {
            return new ChannelConversationUser[size];
        }
    };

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

    public String getConvFBId() {
        return convFBId;
    }

    public void setConvFBId(String convFBId) {
        this.convFBId = convFBId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserRapoId() {
        return userRapoId;
    }

    public void setUserRapoId(String userRapoId) {
        this.userRapoId = userRapoId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWindowStatus() {
        return windowStatus;
    }

    public void setWindowStatus(int windowStatus) {
        this.windowStatus = windowStatus;
    }

    public String getPhotoThumbnailUrl() {
        return photoThumbnailUrl;
    }

    public void setPhotoThumbnailUrl(String photoThumbnailUrl) {
        this.photoThumbnailUrl = photoThumbnailUrl;
    }

    public Bitmap getPhotoThumbnail() {
        return photoThumbnail;
    }

    public void setPhotoThumbnail(Bitmap photoThumbnail) {
        this.photoThumbnail = photoThumbnail;
    }

    public String getPersonalChannelFBID() {
        return personalChannelFBID;
    }

    public void setPersonalChannelFBID(String personalChannelFBID) {
        this.personalChannelFBID = personalChannelFBID;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public long getLeaveTime() {
        return leaveTime;
    }

    public void setLeaveTime(long leaveTime) {
        this.leaveTime = leaveTime;
    }

    public long getEmailTime() {
        return emailTime;
    }

    public void setEmailTime(long emailTime) {
        this.emailTime = emailTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order written here is what the Parcel constructor expects; the bitmap receives the same
     * flags passed in by the caller.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(convId);
        dest.writeString(convFBId);
        dest.writeString(name);
        dest.writeString(userRapoId);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeInt(windowStatus);
        dest.writeString(photoThumbnailUrl);
        dest.writeParcelable(photoThumbnail, flags);
        dest.writeString(personalChannelFBID);
        dest.writeString(colorCode);
        dest.writeLong(loadTime);
        dest.writeLong(readTime);
        dest.writeLong(leaveTime);
        dest.writeLong(emailTime);
        dest.writeString(category);
    }

    /**
     * Users are equal when their userRapoId values match ignoring case, so "ABC" and "abc" count
     * as the same participant; the other object's id must not be null.
     */
    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof ChannelConversationUser) && ((ChannelConversationUser) obj).getUserRapoId().equalsIgnoreCase(userRapoId);
    }

    /**
     * Computes a String-style polynomial hash over the case-folded id, converting each character
     * to upper case and then to lower case in the same way equalsIgnoreCase compares characters,
     * so ids that are equal to it hash alike. For "Ab": 'a' is 97, then 31 * 97 + 98 ('b') = 3105.
     * A null userRapoId throws NullPointerException.
     */
    @Override
    public int hashCode()
    {
        int h = 0;
        for (int i = 0; i < userRapoId.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(userRapoId.charAt(i)));
        }
        return h;
    }

    /**
     * Returns the participant's name for display, which may be null.
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Sorts by type in ascending numeric order, so type 1 comes before type 2, and breaks ties
     * with a case-sensitive String comparison of names; a null name in a tie throws
     * NullPointerException.
     */
    public static Comparator<ChannelConversationUser> SORT_BY_TYPE_NAME_DESC = new Comparator<ChannelConversationUser>() {
        public int compare(ChannelConversationUser chatToUser, ChannelConversationUser chatToUser1) {
            Integer type = new Integer(chatToUser.getType());
            Integer type1 = new Integer(chatToUser1.getType());

            int result = type.compareTo(type1);
            if (result != 0) {
                return result;
            }
            String chatToUserName = chatToUser.getName();
            String chatToUser1Name = chatToUser1.getName();

            return (chatToUserName.compareTo(chatToUser1Name));
        }
    };

    /**
     * The comparison is made with the second argument's status first, which reverses the natural
     * order: status 2 sorts before status 1.
     */
    public static Comparator<ChannelConversationUser> ChatUserStatusComparator = new Comparator<ChannelConversationUser>() {
        public int compare(ChannelConversationUser chatToUser, ChannelConversationUser anotherChatToUser) {
            Integer status = new Integer(chatToUser.getStatus());
            Integer status1 = new Integer(anotherChatToUser.getStatus());

            return (status1.compareTo(status));
        }
    };
}
