/*
 * Represents a channel a user can subscribe to, with a title, description, logo URL, optional logo
 * Bitmap and geo text, parcelled field by field in one fixed order. Identity rests on channelId
 * compared without regard to case. hashCode folds case the same way, so channels that are equal
 * under equals hash alike. toString returns the title.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class SubscribeChannel implements Parcelable {

    private String channelId;

    private String channelTitle;

    private String channelDesc;

    private String channelLogoUrl;

    private Bitmap channelLogo;

    private String channelGeo;

    public SubscribeChannel() {

    }

    protected SubscribeChannel(Parcel in) {
        channelId = in.readString();
        channelTitle = in.readString();
        channelDesc = in.readString();
        channelLogoUrl = in.readString();
        // Reads the nested Bitmap written by writeParcelable; it must stay between the logo URL
        // and the geo string to match the write order.
        channelLogo = in.readParcelable(Bitmap.class.getClassLoader());
        channelGeo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeString(channelTitle);
        dest.writeString(channelDesc);
        dest.writeString(channelLogoUrl);
        dest.writeParcelable(channelLogo, flags);
        dest.writeString(channelGeo);
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getChannelDesc() {
        return channelDesc;
    }

    public void setChannelDesc(String channelDesc) {
        this.channelDesc = channelDesc;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }

    public void setChannelLogoUrl(String channelLogoUrl) {
        this.channelLogoUrl = channelLogoUrl;
    }

    public Bitmap getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(Bitmap channelLogo) {
        this.channelLogo = channelLogo;
    }

    public String getChannelGeo() {
        return channelGeo;
    }

    public void setChannelGeo(String channelGeo) {
        this.channelGeo = channelGeo;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares channelId without regard to case, so "News" and "NEWS" are equal. The other
        // object's channelId must be non-null, while a null channelId here just returns false.
        return obj instanceof SubscribeChannel && ((SubscribeChannel) obj).channelId.equalsIgnoreCase(channelId);
    }

    @Override
    public int hashCode() {
        // channelId must be set before the object is hashed. The hash folds case to match equals.
        int h = 0;
        // Applies the same upper-then-lower folding per character that equalsIgnoreCase uses, with
        // the usual 31 multiplier. "Ab" and "aB" both give 97 after the first character, then
        // 31*97+98 = 3105.
        for (int i = 0; i < channelId.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(channelId.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        // Returns channelTitle unchanged, which may be null.
        return channelTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscribeChannel> CREATOR = new Creator<SubscribeChannel>() {
        @Override
        public SubscribeChannel createFromParcel(Parcel in) {
            return new SubscribeChannel(in);
        }

        @Override
        public SubscribeChannel[] newArray(int size) {
            return new SubscribeChannel[size];
        }
    };
}
