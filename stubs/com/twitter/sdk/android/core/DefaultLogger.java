// Stand-in for Twitter Kit (com.twitter.sdk.android.core.DefaultLogger): a log level.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    public DefaultLogger(int logLevel) {
    }
}
