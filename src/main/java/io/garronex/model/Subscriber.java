/*
 * Holds one subscriber for display: name, rapoId, an int subscription type, approval and online
 * status, and a logo as either a loaded Bitmap or its URL. id and isApproved are set but never
 * read back here.
 */
package io.garronex.model;

import android.graphics.Bitmap;

public class Subscriber {

    private int id;
    private String name;
    private String rapoId;
    private int subType;
    private int isApproved;
    private int onlineStatus;
    /**
     * The Bitmap is held by reference, so each subscriber keeps its image in memory for as long as
     * the object lives.
     */
    private Bitmap logo;
    private String logoUrl;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRapoId() {
        return rapoId;
    }

    public void setRapoId(String rapoId) {
        this.rapoId = rapoId;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setIsApproved(int isApproved) {
        this.isApproved = isApproved;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
