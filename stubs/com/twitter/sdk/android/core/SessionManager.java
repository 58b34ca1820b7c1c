// Stand-in for Twitter Kit (com.twitter.sdk.android.core.SessionManager): the signed-in session, if any.
package com.twitter.sdk.android.core;

/**
 * Holds the active session in memory only, while Twitter Kit's session manager also persists
 * sessions so that they survive an app restart.
 */
public class SessionManager<T> {
    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }
}
