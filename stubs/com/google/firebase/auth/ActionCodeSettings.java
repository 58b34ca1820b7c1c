// Stand-in for Firebase Auth (com.google.firebase.auth.ActionCodeSettings): the URL a sign-in link leads to.
package com.google.firebase.auth;

public class ActionCodeSettings {
    final String url;

    private ActionCodeSettings(String url) {
        this.url = url;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String url;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Handle-in-app and the Android package settings are dropped here; Firebase sends them
         * along with the link.
         */
        public Builder setHandleCodeInApp(boolean status) {
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            return this;
        }

        public ActionCodeSettings build() {
            if (url == null) throw new IllegalArgumentException("setUrl() is required");
            return new ActionCodeSettings(url);
        }
    }
}
