// Stand-in for legacy Play services Places (com.google.android.gms.location.places.Places): the clients of a Google server that is not here.
package com.google.android.gms.location.places;

import android.app.Activity;

import androidx.annotation.NonNull;

public class Places {
    /**
     * The activity and options are unused here.
     */
    public static GeoDataClient getGeoDataClient(@NonNull Activity activity, PlacesOptions options) {
        return new GeoDataClient();
    }

    public static PlaceDetectionClient getPlaceDetectionClient(@NonNull Activity activity, PlacesOptions options) {
        return new PlaceDetectionClient();
    }
}
