// Stand-in for Cloud Firestore (in-memory, for running the app here).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
