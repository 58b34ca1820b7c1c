// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity.TwitterAuthClient): no Twitter here; authorize fails unless a test set the session a sign-in gives.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static TwitterSession signInSession;

    // The session the next authorize gives (null: authorize fails); also clears the active session.
    public static synchronized void setSignInForTests(TwitterSession session) {
        signInSession = session;
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final TwitterSession session;
        synchronized (TwitterAuthClient.class) {
            session = signInSession;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    callback.failure(new TwitterException("Authorization failed: Twitter is not reachable."));
                } else {
                    TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                    callback.success(new Result<>(session));
                }
            }
        });
    }

    public void cancelAuthorize() {
    }

    /**
     * Does nothing here, because authorize completes on its own; in Twitter Kit the activity's
     * result must be passed to this method to finish the sign-in that authorize started.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
