/*
 * Holds one form field of a channel together with its selectable options and a separate list of
 * options marked for deletion, and carries it between Android components as a Parcel. The no-arg
 * constructor starts both option lists empty. The Parcel constructor rebuilds every value in the
 * exact order writeToParcel emits them, so the two must always be changed together. Equality and
 * hashing use only id, and sortByChangedSeqNo orders fields by changedSeqNo.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ChannelFormField implements Parcelable {
    private long id;
    private String fbId;
    private long channelId;
    private long formId;
    private String title;
    private String channelRuleId;
    private int type;
    private int isRequired;
    private int seqNo;
    private int changedSeqNo;
    /**
     * The live options of this field; setFieldOptionList stores the caller's list itself rather
     * than a copy, so later edits through either reference are shared.
     */
    private List<ChannelFormFieldOption> fieldOptionList;
    private int isEdited;
    /**
     * Options removed from the field, kept apart from fieldOptionList; it is parcelled after
     * isEdited, in the same position it is read back.
     */
    private List<ChannelFormFieldOption> delFieldOptionList;


    public ChannelFormField() {
        fieldOptionList = new ArrayList<ChannelFormFieldOption>();
        delFieldOptionList = new ArrayList<ChannelFormFieldOption>();
    }


    /**
     * Reads values in the same sequence writeToParcel writes them; a mismatch in order or type
     * would shift every later value read from the Parcel.
     */
    protected ChannelFormField(Parcel in) {
        id = in.readLong();
        fbId = in.readString();
        channelId = in.readLong();
        formId = in.readLong();
        title = in.readString();
        channelRuleId = in.readString();
        type = in.readInt();
        isRequired = in.readInt();
        seqNo = in.readInt();
        changedSeqNo = in.readInt();
        // createTypedArrayList returns null when writeTypedList was given null, so after
        // unparceling either list can be null even though the default constructor creates empty
        // ones.
        fieldOptionList = in.createTypedArrayList(ChannelFormFieldOption.CREATOR);
        isEdited = in.readInt();
        delFieldOptionList = in.createTypedArrayList(ChannelFormFieldOption.CREATOR);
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

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getFormId() {
        return formId;
    }

    public void setFormId(long formId) {
        this.formId = formId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannelRuleId() {
        return channelRuleId;
    }

    public void setChannelRuleId(String channelRuleId) {
        this.channelRuleId = channelRuleId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(int isRequired) {
        this.isRequired = isRequired;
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


    public List<ChannelFormFieldOption> getFieldOptionList() {
        return fieldOptionList;
    }

    public void setFieldOptionList(List<ChannelFormFieldOption> fieldOptionList) {
        this.fieldOptionList = fieldOptionList;
    }

    public int getIsEdited() {
        return isEdited;
    }

    public void setIsEdited(int isEdited) {
        this.isEdited = isEdited;
    }

    public List<ChannelFormFieldOption> getDelFieldOptionList() {
        return delFieldOptionList;
    }

    public void setDelFieldOptionList(List<ChannelFormFieldOption> delFieldOptionList) {
        this.delFieldOptionList = delFieldOptionList;
    }

    /**
     * Writes values in the fixed order the Parcel constructor expects; a new field has to be added
     * at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fbId);
        dest.writeLong(channelId);
        dest.writeLong(formId);
        dest.writeString(title);
        dest.writeString(channelRuleId);
        dest.writeInt(type);
        dest.writeInt(isRequired);
        dest.writeInt(seqNo);
        dest.writeInt(changedSeqNo);
        dest.writeTypedList(fieldOptionList);
        dest.writeInt(isEdited);
        dest.writeTypedList(delFieldOptionList);
    }

    /**
     * 0 signals that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<ChannelFormField> CREATOR = new Creator<ChannelFormField>() {
        @Override
        public ChannelFormField createFromParcel(Parcel in) {
            return new ChannelFormField(in);
        }

        @Override
        public ChannelFormField[] newArray(int size) {
            return new ChannelFormField[size];
        }
    };

    /**
     * Orders fields ascending by changedSeqNo: a field with 3 sorts before one with 7 because
     * compareTo returns a negative value, and equal numbers compare as 0.
     */
    public static Comparator<ChannelFormField> sortByChangedSeqNo = new Comparator<ChannelFormField>() {
        @Override
        public int compare(ChannelFormField o1, ChannelFormField o2) {
            return (new Integer(o1.getChangedSeqNo())).compareTo(new Integer(o2.getChangedSeqNo()));
        }
    };

    /**
     * Two fields are equal when their ids match, regardless of title, type or options; instances
     * still at the default id 0 all match each other.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelFormField)) {
            return false;
        }
        return ((ChannelFormField) obj).getId() == id;
    }

    /**
     * Derived from id alone so it agrees with equals; Long.hashCode folds the high and low 32 bits
     * together, so id 5 hashes to 5.
     */
    @Override
    public int hashCode() {
        return (new Long(id)).hashCode();
    }

    /**
     * Returns the bare title, which is null until one is set.
     */
    public String toString() {
        return title;
    }
}
