// Stand-in for Twitter Kit (com.twitter.sdk.android.core.Twitter): nothing to set up here.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
    }
}
