// Stand-in for legacy Play services Places (com.google.android.gms.location.places.PlaceDetectionClient): the likely places come from the server, so none are known here.
package com.google.android.gms.location.places;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class PlaceDetectionClient {
    PlaceDetectionClient() {
    }

    public Task<PlaceLikelihoodBufferResponse> getCurrentPlace(PlaceFilter filter) {
        // The filter is ignored and the task is already complete.
        return Tasks.forResult(new PlaceLikelihoodBufferResponse(Collections.<PlaceLikelihood>emptyList()));
    }
}
