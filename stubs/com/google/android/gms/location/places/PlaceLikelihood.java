// Stand-in for legacy Play services Places (com.google.android.gms.location.places.PlaceLikelihood): one likely place.
package com.google.android.gms.location.places;

public interface PlaceLikelihood {
    Place getPlace();
}
