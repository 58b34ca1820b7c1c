/*
 * Represents one page's entry for a given service type inside a channel, with the page's display
 * data copied in, and passes it between Android components as a Parcelable. Identity combines
 * pageKey and serviceType, so the same page listed under two service types counts as two entries.
 * Parcel reading and writing share one field order, clone gives shallow copies, and two
 * comparators sort entries by title or by selection.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RapoChannelServicePage implements Cloneable, Parcelable {

    private long id;
    private long channelId;
    private String channelKey;
    private long pageId;
    private String pageKey;
    private int serviceType;
    private int isSelect;

    private String uniqueName;
    /**
     * Written into the parcel along with the other fields, and shared rather than duplicated by
     * clone.
     */
    private Bitmap pageLogo;
    private String pageLogoUrl;
    private String pageTitle;
    private String pageColorCode;
    private int pageStatus;

    public RapoChannelServicePage() {
    }

    /**
     * Uses Object.clone, which makes a shallow copy. Primitive fields are duplicated, while the
     * Strings and the pageLogo bitmap stay as the same references in both objects, so changing or
     * recycling the bitmap through the copy affects the original. The exception cannot occur here,
     * because the class implements Cloneable.
     */
    @Override
    public Object clone()
            throws CloneNotSupportedException {
        return super.clone();
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, which here matches the field
     * declarations. A new field must be added at the same place in both methods.
     */
    protected RapoChannelServicePage(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        channelKey = in.readString();
        pageId = in.readLong();
        pageKey = in.readString();
        serviceType = in.readInt();
        isSelect = in.readInt();
        uniqueName = in.readString();
        pageLogo = in.readParcelable(Bitmap.class.getClassLoader());
        pageLogoUrl = in.readString();
        pageTitle = in.readString();
        pageColorCode = in.readString();
        pageStatus = in.readInt();
    }

    public static final Creator<RapoChannelServicePage> CREATOR = new Creator<RapoChannelServicePage>() {
        @Override
        public RapoChannelServicePage createFromParcel(Parcel in) {
            return new RapoChannelServicePage(in);
        }

        @Override
        public RapoChannelServicePage[] newArray(int size) {
            return new RapoChannelServicePage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(channelId);
        parcel.writeString(channelKey);
        parcel.writeLong(pageId);
        parcel.writeString(pageKey);
        parcel.writeInt(serviceType);
        parcel.writeInt(isSelect);
        parcel.writeString(uniqueName);
        parcel.writeParcelable(pageLogo, i);
        parcel.writeString(pageLogoUrl);
        parcel.writeString(pageTitle);
        parcel.writeString(pageColorCode);
        parcel.writeInt(pageStatus);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public int getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public Bitmap getPageLogo() {
        return pageLogo;
    }

    public void setPageLogo(Bitmap pageLogo) {
        this.pageLogo = pageLogo;
    }

    public String getPageLogoUrl() {
        return pageLogoUrl;
    }

    public void setPageLogoUrl(String pageLogoUrl) {
        this.pageLogoUrl = pageLogoUrl;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageColorCode() {
        return pageColorCode;
    }

    public void setPageColorCode(String pageColorCode) {
        this.pageColorCode = pageColorCode;
    }

    public int getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(int pageStatus) {
        this.pageStatus = pageStatus;
    }


    // identity is the page key combined with the service type
    @Override
    public int hashCode() {
        // Builds a string of pageKey followed by the decimal serviceType. For example, key "p7"
        // with type 2 gives "p72". A null pageKey becomes the text "null", so hashing still works
        // when the key is unset.
        String uniqueId = this.pageKey + this.serviceType;
        return uniqueId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RapoChannelServicePage) {
            // Compares the same concatenated string that hashCode hashes, which keeps equal
            // objects hashing alike. An object of any other type is never equal.
            String uniqueId = this.pageKey + this.serviceType;
            RapoChannelServicePage that = (RapoChannelServicePage) obj;
            return uniqueId.equals(that.getPageKey() + that.getServiceType());
        } else {
            return false;
        }
    }

    public static Comparator<RapoChannelServicePage> OrderByNameAsc = new Comparator<RapoChannelServicePage>() {
        // Case-sensitive title order via String.compareTo, reduced to -1, 0 or 1. Both pageTitle
        // values must be non-null, since they are dereferenced.
        public int compare(RapoChannelServicePage s1, RapoChannelServicePage s2) {
            if (s1.getPageTitle().compareTo(s2.getPageTitle()) == 0) {
                return 0;
            } else {
                if (s1.getPageTitle().compareTo(s2.getPageTitle()) > 0) {
                    return 1;
                } else {
                    return -1;

                }
            }
        }
    };

    // selected pages first
    public static Comparator<RapoChannelServicePage> OrderBySelect = new Comparator<RapoChannelServicePage>() {
        // Higher isSelect values sort first. For example, s1 = 1 and s2 = 0 gives -1, so s1 leads,
        // and equal values give 0, leaving their relative order to the sort.
        public int compare(RapoChannelServicePage s1, RapoChannelServicePage s2) {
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
