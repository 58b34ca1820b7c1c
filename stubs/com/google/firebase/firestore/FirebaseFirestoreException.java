// Stand-in for Cloud Firestore (in-memory, for running the app here).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * Takes only a message; the real exception also needs a Code.
     */
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
