// Stand-in for Firebase Auth (com.google.firebase.auth.UserInfo): one sign-in provider entry of a user.
package com.google.firebase.auth;

/**
 * Lacks getUid, getDisplayName and getPhotoUrl, unlike Firebase's.
 */
public interface UserInfo {
    String getProviderId();

    String getEmail();

    String getPhoneNumber();
}
