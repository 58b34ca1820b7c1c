/*
 * Holds one tracker tag and moves it between Android components as a Parcelable, through CREATOR
 * and the protected Parcel constructor. The tag is an int id, its name and an int selection flag.
 * It overrides neither equals nor hashCode, so list lookups match by reference.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RapoTrackerTag implements Parcelable {

    private int id;
    private String tagName;
    private int isSelected;

    public RapoTrackerTag() {
    }

    /**
     * Reads follow writeToParcel's order of int, string, int. Reordering only one side would
     * misplace the values.
     */
    protected RapoTrackerTag(Parcel in) {
        id = in.readInt();
        tagName = in.readString();
        isSelected = in.readInt();
    }

    public static final Creator<RapoTrackerTag> CREATOR = new Creator<RapoTrackerTag>() {
        @Override
        public RapoTrackerTag createFromParcel(Parcel in) {
            return new RapoTrackerTag(in);
        }

        @Override
        public RapoTrackerTag[] newArray(int size) {
            return new RapoTrackerTag[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(tagName);
        dest.writeInt(isSelected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }
}
