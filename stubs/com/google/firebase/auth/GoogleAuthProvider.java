// Stand-in for Firebase Auth (com.google.firebase.auth.GoogleAuthProvider): a credential keyed by the Google ID token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
