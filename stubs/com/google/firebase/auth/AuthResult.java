// Stand-in for Firebase Auth (com.google.firebase.auth.AuthResult): the result of a sign-in or link (no member is read).
package com.google.firebase.auth;

/**
 * Declares no methods, unlike Firebase's AuthResult, which has getUser.
 */
public interface AuthResult {
}
