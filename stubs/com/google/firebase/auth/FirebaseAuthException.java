// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthException).
package com.google.firebase.auth;

public class FirebaseAuthException extends com.google.firebase.FirebaseException {
    /**
     * Takes only a message; Firebase's also takes an error code, read by getErrorCode.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
