// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthEmailException).
package com.google.firebase.auth;

/**
 * Takes no error code, unlike Firebase's.
 */
public class FirebaseAuthEmailException extends FirebaseAuthException {
    public FirebaseAuthEmailException(String message) {
        super(message);
    }
}
