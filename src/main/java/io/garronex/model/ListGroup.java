/*
 * A Parcelable list group made of an id, a type, a title and a count. The Parcel constructor and
 * writeToParcel keep one field order, and toString joins the title and count for display.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListGroup implements Parcelable {

    private long id;
    private int type;
    private String groupTitle;
    private long count;

    public ListGroup() {
    }

    /**
     * Stores the title argument in groupTitle.
     */
    public ListGroup(long id, int type, String title, long count) {

        this.id = id;
        this.type = type;
        this.groupTitle = title;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads every later field.
     */
    protected ListGroup(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        groupTitle = in.readString();
        count = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(groupTitle);
        dest.writeLong(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ListGroup> CREATOR = new Creator<ListGroup>() {
        @Override
        public ListGroup createFromParcel(Parcel in) {
            return new ListGroup(in);
        }

        @Override
        public ListGroup[] newArray(int size) {
            return new ListGroup[size];
        }
    };

    @Override
    public String toString() {
        // Joins the title and count with "#". For example, title "A" with count 12 gives "A#12",
        // and a null title gives "null#12".
        return this.groupTitle + "#" + this.count;
    }
}
