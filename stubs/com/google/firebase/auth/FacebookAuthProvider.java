// Stand-in for Firebase Auth (com.google.firebase.auth.FacebookAuthProvider): a credential keyed by the Facebook access token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
