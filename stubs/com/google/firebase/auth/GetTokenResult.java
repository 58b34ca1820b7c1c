// Stand-in for Firebase Auth (com.google.firebase.auth.GetTokenResult): an ID token and its claims, made from the user's fields.
package com.google.firebase.auth;

import java.util.Map;

/**
 * Has no expiration or sign-in provider getters, unlike Firebase's.
 */
public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
