// Stand-in for Firebase Auth (com.google.firebase.auth.AuthCredential): a provider id and the token or address the app gave.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    String key() throws FirebaseAuthException {
        if (token == null || token.isEmpty())
            throw new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed.");
        return token;
    }

    String email(String key) {
        return "password".equals(provider) ? key : null;
    }

    String phone(String key) {
        return "phone".equals(provider) ? key : null;
    }
}
