// Stand-in for Firebase Auth (com.google.firebase.auth.UserProfileChangeRequest): the name and photo to set.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Has no getters, unlike Firebase's getDisplayName and getPhotoUri.
 */
public class UserProfileChangeRequest {
    String displayName;
    Uri photoUri;
    boolean nameSet, photoSet;

    public static class Builder {
        private final UserProfileChangeRequest request = new UserProfileChangeRequest();

        public Builder setDisplayName(String displayName) {
            request.displayName = displayName;
            request.nameSet = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            request.photoUri = photoUri;
            request.photoSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return request;
        }
    }
}
