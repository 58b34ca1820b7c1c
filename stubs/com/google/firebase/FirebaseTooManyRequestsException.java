// Stand-in for Firebase (com.google.firebase.FirebaseTooManyRequestsException): a request quota was exceeded.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
