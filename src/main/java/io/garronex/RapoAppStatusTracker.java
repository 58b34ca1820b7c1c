/*
 * Counts started and resumed activities in static fields fed by lifecycle callbacks, and mirrors
 * the started count into RapoAppObserver's status. init registers at most one instance. The query
 * methods call ensureRegistered, which falls back to MainApp's stored Context when init was never
 * called. In that case counting starts only then, and activities already started are not counted.
 */
package io.garronex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tracks whether any of the app's activities is visible (started) or in the foreground
 * (resumed), by counting activity lifecycle events. It registers itself with the application on
 * first use; calling init from Application.onCreate makes the counts complete from the start.
 */
public class RapoAppStatusTracker implements Application.ActivityLifecycleCallbacks {
    private static RapoAppStatusTracker instance;
    private static int startedCount;
    private static int resumedCount;

    /**
     * synchronized together with the null check means repeated or concurrent init calls register
     * the callbacks only once.
     */
    public static synchronized void init(Application application) {
        if (instance == null && application != null) {
            instance = new RapoAppStatusTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    private static void ensureRegistered() {
        Context context = MainApp.getContext();
        // Nothing is registered while MainApp has no Context yet; both queries then report false.
        if (instance == null && context != null && context.getApplicationContext() instanceof Application) {
            init((Application) context.getApplicationContext());
        }
    }

    public static boolean isApplicationInForeground() {
        ensureRegistered();
        return resumedCount > 0;
    }

    public static boolean isApplicationVisible() {
        ensureRegistered();
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The status turns foreground only on the 0 to 1 step. When one activity opens another,
        // the new one starts (count 2) before the old one stops (back to 1), so switching screens
        // never reads as background.
        if (++startedCount == 1) {
            RapoAppObserver.setStatus(RapoAppObserver.STATUS_FOREGROUND);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clamped at 0 so a pause seen without its resume, as after late registration, cannot
        // drive the count negative.
        resumedCount = Math.max(0, resumedCount - 1);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Same clamp; the background status is set each time the count reaches 0.
        startedCount = Math.max(0, startedCount - 1);
        if (startedCount == 0) {
            RapoAppObserver.setStatus(RapoAppObserver.STATUS_BACKGROUND);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
