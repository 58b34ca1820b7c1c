// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterSession): a signed-in Twitter user.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;

    /**
     * Drops userId and userName here, while Twitter Kit's session keeps both and returns them from
     * getUserId and getUserName.
     */
    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
