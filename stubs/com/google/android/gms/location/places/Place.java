// Stand-in for legacy Play services Places (com.google.android.gms.location.places.Place): a place's fields.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    LatLngBounds getViewport();

    List<Integer> getPlaceTypes();
}
