/*
 * Saves the application Context in a static field when the process starts. It then registers
 * RapoAppStatusTracker, so activity counting begins before any activity runs.
 */
package io.garronex;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the app-wide Context for code that has no other
 * (MediaCardViewModel opens the database through it).
 */
public class MainApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        RapoAppStatusTracker.init(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
