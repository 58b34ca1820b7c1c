/*
 * Describes one option of a form field, with its title, value, type and the ids linking it to a
 * channel, form and field, and moves it through Android Parcels. Its Parcel constructor reads the
 * fifteen values in the order writeToParcel writes them, so the two methods must stay in step.
 * ChannelFormField rebuilds its option lists through this class's CREATOR. Identity rests on id
 * only, and sortByChangedSeq orders options by changedSeqNo.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ChannelFormFieldOption implements Parcelable {
    private long id;
    private String fbId;
    private long fieldId;
    private String title;
    private int value;
    private int type;
    /**
     * showFormId and routeToGroupId are strings, unlike the long ids, and may be null; Parcel
     * writeString and readString carry a null through unchanged.
     */
    private String showFormId;
    private String routeToGroupId;
    private int seqNo;
    private int changedSeqNo;
    private int isEdited;
    private int isDeleted;
    private long channelId;
    private long channelFormId;
    private long channelFormFieldId;

    /**
     * Leaves every field at its Java default: longs and ints 0, strings null.
     */
    public ChannelFormFieldOption() {
    }

    /**
     * Order here must match writeToParcel exactly; the three longs channelId, channelFormId and
     * channelFormFieldId come last in both.
     */
    protected ChannelFormFieldOption(Parcel in) {
        id = in.readLong();
        fbId = in.readString();
        fieldId = in.readLong();
        title = in.readString();
        value = in.readInt();
        type = in.readInt();
        showFormId = in.readString();
        routeToGroupId = in.readString();
        seqNo = in.readInt();
        changedSeqNo = in.readInt();
        isEdited = in.readInt();
        isDeleted = in.readInt();
        channelId = in.readLong();
        channelFormId = in.readLong();
        channelFormFieldId = in.readLong();
    }

    /**
     * Each write pairs with a read at the same position in the Parcel constructor; inserting a
     * value here alone would misalign everything after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fbId);
        dest.writeLong(fieldId);
        dest.writeString(title);
        dest.writeInt(value);
        dest.writeInt(type);
        dest.writeString(showFormId);
        dest.writeString(routeToGroupId);
        dest.writeInt(seqNo);
        dest.writeInt(changedSeqNo);
        dest.writeInt(isEdited);
        dest.writeInt(isDeleted);
        dest.writeLong(channelId);
        dest.writeLong(channelFormId);
        dest.writeLong(channelFormFieldId);
    }

    /**
     * No file descriptors are written, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ChannelFormField's Parcel constructor passes this creator to createTypedArrayList to rebuild
     * fieldOptionList and delFieldOptionList.
     */
    public static final Creator<ChannelFormFieldOption> CREATOR = new Creator<ChannelFormFieldOption>() {
        @Override
        public ChannelFormFieldOption createFromParcel(Parcel in) {
            return new ChannelFormFieldOption(in);
        }

        @Override
        public ChannelFormFieldOption[] newArray(int size) {
            return new ChannelFormFieldOption[size];
        }
    };

    /**
     * Ascending by changedSeqNo; comparing options holding 2 and 1 gives a positive result, so the
     * option with 1 comes first.
     */
    public static Comparator<ChannelFormFieldOption> sortByChangedSeq = new Comparator<ChannelFormFieldOption>() {
        @Override
        public int compare(ChannelFormFieldOption lhs, ChannelFormFieldOption rhs) {
            return (new Integer(lhs.getChangedSeqNo())).compareTo(new Integer(rhs.getChangedSeqNo()));
        }
    };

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

    public long getFieldId() {
        return fieldId;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getShowFormId() {
        return showFormId;
    }

    public void setShowFormId(String showFormId) {
        this.showFormId = showFormId;
    }

    public String getRouteToGroupId() {
        return routeToGroupId;
    }

    public void setRouteToGroupId(String routeToGroupId) {
        this.routeToGroupId = routeToGroupId;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public int getChangedSeqNo() {
        return changedSeqNo;
    }

    public void setChangedSeqNo(int changedSeqNo) {
        this.changedSeqNo = changedSeqNo;
    }

    public int getIsEdited() {
        return isEdited;
    }

    public void setIsEdited(int isEdited) {
        this.isEdited = isEdited;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelFormId() {
        return channelFormId;
    }

    public void setChannelFormId(long channelFormId) {
        this.channelFormId = channelFormId;
    }

    public long getChannelFormFieldId() {
        return channelFormFieldId;
    }

    public void setChannelFormFieldId(long channelFormFieldId) {
        this.channelFormFieldId = channelFormFieldId;
    }

    /**
     * Equal when ids match, ignoring title, value, isEdited and isDeleted; List lookups such as
     * contains or indexOf therefore find an option by id even after its other values change.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelFormFieldOption)) {
            return false;
        }
        return ((ChannelFormFieldOption) obj).getId() == id;
    }

    /**
     * Consistent with equals because it hashes only id.
     */
    @Override
    public int hashCode() {
        return (new Long(id)).hashCode();
    }

    /**
     * Shows the option by its title; returns null when none is set.
     */
    public String toString() {
        return title;
    }

}
