/*
 * Describes one serving location, with an address, search text, geo data and string coordinates,
 * plus its list of serving hours, packaged as a Parcelable. writeToParcel and the Parcel
 * constructor must process the fields in the same order, ending with the typed list of ServingHour
 * entries. No equals or hashCode is defined, so two instances compare by identity.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ServingLocation implements Parcelable {

    private long id;

    private long bid;

    private int slType;

    private String slKey;

    private String addr;

    private String searchStr;

    private String  geoData;

    private String lat;

    /**
     * Latitude and longitude are kept as strings, so nothing here parses or range-checks them.
     */
    private String lng;

    /**
     * Starts as an empty list so a new instance can be added to without a null check. The getter
     * hands out this same list, so changes made through it affect this object.
     */
    private List<ServingHour> servingHours = new ArrayList<ServingHour>();

    public ServingLocation() {
    }

    protected ServingLocation(Parcel in) {
        id = in.readLong();
        bid = in.readLong();
        slType = in.readInt();
        slKey = in.readString();
        addr = in.readString();
        searchStr = in.readString();
        geoData = in.readString();
        lat = in.readString();
        lng = in.readString();
        // createTypedArrayList rebuilds each entry through ServingHour.CREATOR. If a null list was
        // written, it returns null and replaces the initial empty list.
        servingHours = in.createTypedArrayList(ServingHour.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(bid);
        dest.writeInt(slType);
        dest.writeString(slKey);
        dest.writeString(addr);
        dest.writeString(searchStr);
        dest.writeString(geoData);
        dest.writeString(lat);
        dest.writeString(lng);
        // Writes a count followed by each ServingHour, or a null marker when servingHours was set
        // to null.
        dest.writeTypedList(servingHours);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServingLocation> CREATOR = new Creator<ServingLocation>() {
        @Override
        public ServingLocation createFromParcel(Parcel in) {
            return new ServingLocation(in);
        }

        @Override
        public ServingLocation[] newArray(int size) {
            return new ServingLocation[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBid() {
        return bid;
    }

    public void setBid(long bid) {
        this.bid = bid;
    }

    public int getSlType() {
        return slType;
    }

    public void setSlType(int slType) {
        this.slType = slType;
    }

    public String getSlKey() {
        return slKey;
    }

    public void setSlKey(String slKey) {
        this.slKey = slKey;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getSearchStr() {
        return searchStr;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public String getGeoData() {
        return geoData;
    }

    public void setGeoData(String geoData) {
        this.geoData = geoData;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public List<ServingHour> getServingHours() {
        return servingHours;
    }

    public void setServingHours(List<ServingHour> servingHours) {
        this.servingHours = servingHours;
    }
}
