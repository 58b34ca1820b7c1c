/*
 * Holds one place result: an id, a display name and address, a map point, a LatLngBounds viewport
 * and a list of integer type codes, all filled through setters. id has no getter here, so equals
 * and hashCode are its only readers.
 */
package io.garronex.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class PlaceItem {

    private String id;
    private String locationName;
    private String address;
    private LatLng latLng;
    private LatLngBounds viewBounds;
    private List<Integer> types;

    public void setId(String id) {
        this.id = id;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLngBounds getViewBounds() {
        return viewBounds;
    }

    public void setViewBounds(LatLngBounds viewBounds) {
        this.viewBounds = viewBounds;
    }

    public List<Integer> getTypes() {
        return types;
    }

    public void setTypes(List<Integer> types) {
        this.types = types;
    }

    // Identity is id alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // An item with a null id equals only itself, yet it hashes to 0 like every other null-id
        // item. Two items with the same id but different names or positions compare equal.
        return o == this || o instanceof PlaceItem && id != null && id.equals(((PlaceItem) o).id);
    }
}
