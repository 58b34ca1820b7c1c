/*
 * Sharing entry that gives one user an int permission on a channel page. It carries channel_id,
 * channel_page_id, rapo_user_id, a display name and a colorCode string, and implements Parcelable
 * so it can be written into an Android Parcel and rebuilt from it through CREATOR. The Parcel
 * constructor and writeToParcel must move the fields in the same order.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PagePermissionCustomSharing implements Parcelable {

    private long channel_id;
    private long channel_page_id;
    private String rapo_user_id;
    private String name;
    private String colorCode;
    private int permission;

    public PagePermissionCustomSharing() {
    }

    /**
     * Order is long, long, String, String, String, int, mirroring writeToParcel. The three strings
     * are matched by position alone, so swapping name and colorCode on one side would silently
     * exchange their values rather than fail.
     */
    protected PagePermissionCustomSharing(Parcel in) {
        channel_id = in.readLong();
        channel_page_id = in.readLong();
        rapo_user_id = in.readString();
        name = in.readString();
        colorCode = in.readString();
        permission = in.readInt();
    }

    public static final Creator<PagePermissionCustomSharing> CREATOR = new Creator<PagePermissionCustomSharing>() {
        @Override
        public PagePermissionCustomSharing createFromParcel(Parcel in) {
            return new PagePermissionCustomSharing(in);
        }

        @Override
        public PagePermissionCustomSharing[] newArray(int size) {
            return new PagePermissionCustomSharing[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(channel_id);
        dest.writeLong(channel_page_id);
        dest.writeString(rapo_user_id);
        dest.writeString(name);
        dest.writeString(colorCode);
        dest.writeInt(permission);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setChannel_id(long channel_id) {
        this.channel_id = channel_id;
    }

    public void setChannel_page_id(long channel_page_id) {
        this.channel_page_id = channel_page_id;
    }

    public String getRapo_user_id() {
        return rapo_user_id;
    }

    public void setRapo_user_id(String rapo_user_id) {
        this.rapo_user_id = rapo_user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    // Identity is rapo_user_id alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        // A null rapo_user_id gives 0, which agrees with equals, where such an entry matches only
        // itself.
        return rapo_user_id == null ? 0 : rapo_user_id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A copy with another permission, name or colorCode still equals the original. indexOf
        // with an edited copy therefore finds the stored entry, which lets it be replaced at that
        // position.
        return o == this || o instanceof PagePermissionCustomSharing && rapo_user_id != null && rapo_user_id.equals(((PagePermissionCustomSharing) o).rapo_user_id);
    }
}
