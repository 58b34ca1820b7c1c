// Stand-in for Firebase Auth (com.google.firebase.auth.TwitterAuthProvider): a credential keyed by the Twitter token.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static AuthCredential getCredential(String token, String secret) {
        // The secret is ignored, whereas Firebase's credential carries both.
        return new AuthCredential("twitter.com", token);
    }
}
