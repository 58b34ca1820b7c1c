// Stand-in for legacy Play services Places (com.google.android.gms.location.places.PlacesOptions): client options (the app passes null).
package com.google.android.gms.location.places;

public class PlacesOptions {
}
