/*
 * Plain holder for one slider entry: an int id, a photo path, a media URL and an int type. Nothing
 * is validated, and equality is not overridden, so lists compare entries by instance.
 */
package io.garronex.model;

public class CardSliderItem {

    private int id;
    private String photoPath;
    private String mediaUrl;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
