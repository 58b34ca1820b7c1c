// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterAuthConfig): the consumer key and secret (not used here).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
