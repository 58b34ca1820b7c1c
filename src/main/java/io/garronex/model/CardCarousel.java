/*
 * Carries one carousel card (id, title, description, photo and media URLs, int type and new flag,
 * and an optional Bitmap). It flattens the card into a Parcel so Android can pass it between
 * components, and CREATOR rebuilds it by reading the same fixed byte order.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class CardCarousel implements Parcelable {

    private int id;
    private String title;
    private String desc;
    private String photoURL;
    private String mediaURL;
    private int type;
    private int isNew;
    /**
     * Set only through setPhoto and read back only when a parcel is rebuilt; the class has no
     * getter for it, nor for id.
     */
    private Bitmap photo;

    public CardCarousel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side only shifts every later read and fills the wrong fields.
     */
    protected CardCarousel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        desc = in.readString();
        photoURL = in.readString();
        mediaURL = in.readString();
        type = in.readInt();
        isNew = in.readInt();
        // readParcelable returns null when null was written, so a card with no photo comes through
        // the round trip unchanged.
        photo = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<CardCarousel> CREATOR = new Creator<CardCarousel>() {
        @Override
        public CardCarousel createFromParcel(Parcel in) {
            return new CardCarousel(in);
        }

        @Override
        public CardCarousel[] newArray(int size) {
            return new CardCarousel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(photoURL);
        dest.writeString(mediaURL);
        dest.writeInt(type);
        dest.writeInt(isNew);
        // The Bitmap's pixels travel inside the parcel, so a large photo makes the parcel large.
        dest.writeParcelable(photo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
