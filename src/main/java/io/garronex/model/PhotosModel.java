/*
 * Describes one gallery image or one folder (bucket), with its path, name, optional caption,
 * selection flag and an optional Bitmap, and passes it through Parcels. The public constructor
 * sets only the bucket id, bucket name, path, name and count; ext, size, caption, isChecked and
 * bitmap keep their defaults until set. Equality and hashing rest on bucketId alone.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotosModel implements Parcelable {
    private String bucketId;
    private String imageBucket;
    private String imagePath;
    private String imageName;
    private String ext;
    private String size;
    private int bucketCount;
    private int isChecked;
    private String caption;
    private Bitmap bitmap;

    /**
     * imageName may be null, which is what PhotosData passes when it builds a folder entry.
     * bucketCount is taken as given, with no check.
     */
    public PhotosModel(String bucketId, String imageBucket, String imagePath, String imageName, int bucketCount) {
        this.bucketId = bucketId;
        this.imageBucket = imageBucket;
        this.imageName = imageName;
        this.imagePath = imagePath;
        this.bucketCount = bucketCount;
    }

    /**
     * Field order mirrors writeToParcel: six strings, two ints, the caption string, then the
     * bitmap as a Parcelable loaded with Bitmap's class loader.
     */
    protected PhotosModel(Parcel in) {
        bucketId = in.readString();
        imageBucket = in.readString();
        imagePath = in.readString();
        imageName = in.readString();
        ext = in.readString();
        size = in.readString();
        bucketCount = in.readInt();
        isChecked = in.readInt();
        caption = in.readString();
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<PhotosModel> CREATOR = new Creator<PhotosModel>() {
        @Override
        public PhotosModel createFromParcel(Parcel in) {
            return new PhotosModel(in);
        }

        @Override
        public PhotosModel[] newArray(int size) {
            return new PhotosModel[size];
        }
    };

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getImageBucket() {
        return imageBucket;
    }

    public void setImageBucket(String imageBucket) {
        this.imageBucket = imageBucket;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getBucketCount() {
        return bucketCount;
    }

    public void setBucketCount(int bucketCount) {
        this.bucketCount = bucketCount;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bucketId);
        dest.writeString(imageBucket);
        dest.writeString(imagePath);
        dest.writeString(imageName);
        dest.writeString(ext);
        dest.writeString(size);
        dest.writeInt(bucketCount);
        dest.writeInt(isChecked);
        dest.writeString(caption);
        // When a bitmap is set, it is written as a whole Parcelable, so its pixel data goes into
        // the Parcel along with the other fields. A null bitmap is written as null and read back
        // as null.
        dest.writeParcelable(bitmap, flags);
    }

    @Override
    public int hashCode() {
        // Without a bucketId it falls back to identity hashing. In that case equals below never
        // reports a match.
        return bucketId != null ? bucketId.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Compares bucketId only. Two images from the same folder, say both in bucket "b1" with
        // different paths, are therefore equal. An item whose own bucketId is null equals nothing.
        if (o instanceof PhotosModel && bucketId != null) {
            PhotosModel model = (PhotosModel) o;
            return bucketId.equals(model.getBucketId());
        }
        return false;
    }
}
