// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUserMetadata): when the user was made.
package com.google.firebase.auth;

/**
 * Lacks getLastSignInTimestamp, which Firebase's has.
 */
public interface FirebaseUserMetadata {
    long getCreationTimestamp();
}
