/*
 * Describes one video item: an id, and its path, name, size and extension as strings, with a
 * caption, a thumbnail Bitmap and an int checked flag. All fields come through setters. id alone
 * has no getter and is read only by equals and hashCode.
 */
package io.garronex.model;

import android.graphics.Bitmap;

public class VideoModel {

    private String id;
    private String videoPath;
    private String videoName;
    private String size;
    private String ext;
    private String caption;
    /**
     * Held by reference with the model, so the image stays in memory as long as the item does.
     */
    private Bitmap bitmap;
    private int isChecked;

    public void setId(String id) {
        this.id = id;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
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

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    // Identity is id alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Path, name and checked state are ignored, so a new model with the same id matches an
        // entry already in a list. A null id matches only the same instance.
        return o == this || o instanceof VideoModel && id != null && id.equals(((VideoModel) o).id);
    }
}
