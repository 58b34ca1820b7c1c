// Stand-in for legacy Play services Places (com.google.android.gms.location.places.PlaceFilter): a place filter (the app passes null).
package com.google.android.gms.location.places;

public class PlaceFilter {
}
