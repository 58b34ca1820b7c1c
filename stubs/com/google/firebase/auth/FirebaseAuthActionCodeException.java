// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthActionCodeException).
package com.google.firebase.auth;

/**
 * Takes no error code, unlike Firebase's.
 */
public class FirebaseAuthActionCodeException extends FirebaseAuthException {
    public FirebaseAuthActionCodeException(String message) {
        super(message);
    }
}
