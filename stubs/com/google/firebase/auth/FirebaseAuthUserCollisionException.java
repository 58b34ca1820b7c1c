// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthUserCollisionException).
package com.google.firebase.auth;

/**
 * Takes no error code, unlike Firebase's.
 */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
