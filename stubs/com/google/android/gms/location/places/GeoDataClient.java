// Stand-in for legacy Play services Places (com.google.android.gms.location.places.GeoDataClient): kept by the app, never asked.
package com.google.android.gms.location.places;

public class GeoDataClient {
    GeoDataClient() {
    }
}
