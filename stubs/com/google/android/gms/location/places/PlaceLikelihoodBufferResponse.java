// Stand-in for legacy Play services Places (com.google.android.gms.location.places.PlaceLikelihoodBufferResponse): a list of likely places.
package com.google.android.gms.location.places;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.List;

public class PlaceLikelihoodBufferResponse implements Iterable<PlaceLikelihood> {
    private final List<PlaceLikelihood> likelihoods;

    PlaceLikelihoodBufferResponse(List<PlaceLikelihood> likelihoods) {
        this.likelihoods = likelihoods;
    }

    public int getCount() {
        return likelihoods.size();
    }

    /**
     * Does nothing here; in Play services it frees the buffer's data.
     */
    public void release() {
    }

    @NonNull
    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }
}
