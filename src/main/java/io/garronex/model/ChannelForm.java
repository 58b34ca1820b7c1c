/*
 * Describes a form attached to a channel, with its fields held in channelFormFieldList, a separate
 * delChannelFormFieldList, and one selChannelFormField. It is Parcelable, and its nested
 * ChannelFormField lists and single field are written and read through ChannelFormField's own
 * CREATOR and class loader. Equality and hashing use fbId only.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChannelForm implements Parcelable {

    private long id;

    private String fbId;

    private long channelId;

    private String formTitle;

    private String crBy;

    private long crDate;

    private int type;

    /**
     * Both field lists start empty, so a newly created form can be iterated and parcelled without
     * null checks unless a setter later stores null.
     */
    private List<ChannelFormField> channelFormFieldList = new ArrayList<ChannelFormField>();

    private int isEdited;

    private List<ChannelFormField> delChannelFormFieldList = new ArrayList<ChannelFormField>();

    private ChannelFormField selChannelFormField;

    public ChannelForm(){}

    /**
     * Sets only the form type; all other fields keep their defaults, including the empty lists.
     */
    public ChannelForm(int formType){
        this.type = formType;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, including both typed lists
     * and the nested selected field.
     */
    protected ChannelForm(Parcel in) {
        id = in.readLong();
        fbId = in.readString();
        channelId = in.readLong();
        formTitle = in.readString();
        crBy = in.readString();
        crDate = in.readLong();
        type = in.readInt();
        channelFormFieldList = in.createTypedArrayList(ChannelFormField.CREATOR);
        isEdited = in.readInt();
        delChannelFormFieldList = in.createTypedArrayList(ChannelFormField.CREATOR);
        // The selected field may be null; writeParcelable records that, and it is restored as null
        // here.
        selChannelFormField = in.readParcelable(ChannelFormField.class.getClassLoader());
    }

    public static final Creator<ChannelForm> CREATOR = new Creator<ChannelForm>() {
        @Override
        public ChannelForm createFromParcel(Parcel in) {
            return new ChannelForm(in);
        }

        @Override
        public ChannelForm[] newArray(int size) {
            return new ChannelForm[size];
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

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public void setFormTitle(String formTitle) {
        this.formTitle = formTitle;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<ChannelFormField> getChannelFormFieldList() {
        return channelFormFieldList;
    }

    public void setChannelFormFieldList(List<ChannelFormField> channelFormFieldList) {
        this.channelFormFieldList = channelFormFieldList;
    }

    public int getIsEdited() {
        return isEdited;
    }

    public void setIsEdited(int isEdited) {
        this.isEdited = isEdited;
    }

    public List<ChannelFormField> getDelChannelFormFieldList() {
        return delChannelFormFieldList;
    }

    public void setDelChannelFormFieldList(List<ChannelFormField> delChannelFormFieldList) {
        this.delChannelFormFieldList = delChannelFormFieldList;
    }

    public ChannelFormField getSelChannelFormField() {
        return selChannelFormField;
    }

    public void setSelChannelFormField(ChannelFormField selChannelFormField) {
        this.selChannelFormField = selChannelFormField;
    }

    /**
     * Returns true only when the other form's fbId is non-null and equal to this one's, so two
     * forms whose fbIds are both null are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ChannelForm){
            ChannelForm channelForm = (ChannelForm)obj;
            if(channelForm.getFbId() != null && channelForm.getFbId().equals(fbId))
                return true;
        }
        return false;
    }
    /**
     * Uses fbId to stay consistent with equals; calling it while fbId is null throws
     * NullPointerException, for example when an unsaved form is put in a HashSet.
     */
    @Override
    public int hashCode(){
        return fbId.hashCode();
    }

    /**
     * Returns the form title, so adapters that display items through toString show formTitle.
     */
    public String toString(){
        return formTitle;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads; the nested selected field receives the
     * caller's flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fbId);
        dest.writeLong(channelId);
        dest.writeString(formTitle);
        dest.writeString(crBy);
        dest.writeLong(crDate);
        dest.writeInt(type);
        dest.writeTypedList(channelFormFieldList);
        dest.writeInt(isEdited);
        dest.writeTypedList(delChannelFormFieldList);
        dest.writeParcelable(selChannelFormField,flags);
    }
}
