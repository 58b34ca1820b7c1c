// Stand-in for Cloud Firestore (in-memory, for running the app here): the server time is the time of the write.
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        // Unlike the real SDK, a local read never sees null for this field while a write is
        // pending, since it is filled in at once.
        return SERVER_TIMESTAMP;
    }
}
