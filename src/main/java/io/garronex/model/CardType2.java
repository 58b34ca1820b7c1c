/*
 * Describes one card with a single photo URL, media URL and int type instead of a slider list,
 * plus a tag, a title, a description and a new flag.
 */
package io.garronex.model;

public class CardType2 {

    private String tagTitle;
    private String cardTitle;
    private String cardDesc;
    private String photoURL;
    private String mediaURL;
    private int type;
    /**
     * isNew can be set but has no getter here, so nothing in this class reads it back; every other
     * field has both accessors.
     */
    private int isNew;

    public String getTagTitle() {
        return tagTitle;
    }

    public void setTagTitle(String tagTitle) {
        this.tagTitle = tagTitle;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getCardDesc() {
        return cardDesc;
    }

    public void setCardDesc(String cardDesc) {
        this.cardDesc = cardDesc;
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

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }
}
