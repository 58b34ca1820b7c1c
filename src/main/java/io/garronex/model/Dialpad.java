/*
 * A Parcelable model for one dialpad. It holds the dialpad's numeric and string ids, its title and
 * its int flags, an owned list of DialpadDigit entries, and its recording and playback state. The
 * Parcel constructor and writeToParcel must handle the fields in the same order. The digit list
 * goes through DialpadDigit's own parceling, and a digit can carry a nested Dialpad, so parceling
 * can recurse. Identity rests on id alone.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Dialpad implements Parcelable {

    private long id;
    private String fbID;
    private long chId;
    private long pageId;
    private String pageFBID;
    private String title;
    private int status;
    private int isExpand;
    private int isDefault;

    /**
     * Starts empty, so a freshly built Dialpad returns a non-null list, but the setter and
     * unparceling can both leave it null.
     */
    private List<DialpadDigit> dialpadDigitList = new ArrayList<>();

    private String recordFilePath;
    private int isPlaying;
    private int isRecording;

    public Dialpad() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsExpand() {
        return isExpand;
    }

    public void setIsExpand(int isExpand) {
        this.isExpand = isExpand;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public List<DialpadDigit> getDialpadDigitList() {
        return dialpadDigitList;
    }

    public void setDialpadDigitList(List<DialpadDigit> dialpadDigitList) {
        this.dialpadDigitList = dialpadDigitList;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }

    public int getIsPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(int isPlaying) {
        this.isPlaying = isPlaying;
    }

    public int getIsRecording() {
        return isRecording;
    }

    public void setIsRecording(int isRecording) {
        this.isRecording = isRecording;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. If a field is added or moved on
     * only one side, every later field is read from the wrong position.
     */
    protected Dialpad(Parcel in) {
        id = in.readLong();
        fbID = in.readString();
        chId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        title = in.readString();
        status = in.readInt();
        isExpand = in.readInt();
        isDefault = in.readInt();
        // Rebuilds each digit through DialpadDigit.CREATOR into a new ArrayList. It yields null
        // when a null list was written.
        dialpadDigitList = in.createTypedArrayList(DialpadDigit.CREATOR);
        recordFilePath = in.readString();
        isPlaying = in.readInt();
        isRecording = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fbID);
        dest.writeLong(chId);
        dest.writeLong(pageId);
        dest.writeString(pageFBID);
        dest.writeString(title);
        dest.writeInt(status);
        dest.writeInt(isExpand);
        dest.writeInt(isDefault);
        // Each DialpadDigit writes itself, including any nested Dialpad it holds, so a long chain
        // of nested dialpads produces a deep parcel.
        dest.writeTypedList(dialpadDigitList);
        dest.writeString(recordFilePath);
        dest.writeInt(isPlaying);
        dest.writeInt(isRecording);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild a Dialpad from a Parcel, both here and when
     * a DialpadDigit unparcels its nested dialpad.
     */
    public static final Creator<Dialpad> CREATOR = new Creator<Dialpad>() {
        @Override
        public Dialpad createFromParcel(Parcel in) {
            return new Dialpad(in);
        }

        @Override
        public Dialpad[] newArray(int size) {
            return new Dialpad[size];
        }
    };

    @Override
    public int hashCode() {
        // Hashes only id, which keeps it consistent with equals. For example, two dialpads with id
        // 5 and different titles hash the same and a HashSet keeps just one.
        return new Long(id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        // Null and non-Dialpad objects fall to false; a subclass instance with the same id counts
        // as equal.
        if(obj instanceof Dialpad) {
            Dialpad c = (Dialpad) obj;
            return c.getId() == this.id;
        } else
            return false;
    }

    @Override
    public String toString() {
        // Returns the title as is, so it is null while no title is set.
        return this.title;
    }
}
