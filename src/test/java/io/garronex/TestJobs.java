/*
 * Captures JobIntentService work as the scheduler receives it and replays it on demand. enqueue
 * records each work item's intent in a static list shared by every scheduler instance. run()
 * drains that list first-in first-out, building and creating the named service for each intent and
 * calling its onHandleWork by reflection. The list is static, so items left by one test remain
 * until run() or clear() empties it.
 */
package io.garronex;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.app.Service;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Test support: the host's job scheduler. Robolectric's keeps no work items, so JobIntentService work
 * (enqueueWork) would never run; with @Config(shadows = TestJobs.class) the work is kept and run() hands
 * each item to a new instance of its service, as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class TestJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        // Only the work item's intent is kept here. super.enqueue still passes the job on to
        // Robolectric's scheduler.
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }

    /** Runs the work enqueued so far (and what that enqueues), idling the main looper after each item. */
    public static void run() throws Exception {
        // Emptiness is checked on every pass, so work enqueued while an item is handled also runs
        // within this call.
        while (!work.isEmpty()) {
            Intent intent = work.remove(0);
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().get();
            // getDeclaredMethod finds onHandleWork only when the service class declares it itself;
            // an inherited method is not found.
            Method handle = cls.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            TestBackend.idle();
        }
    }

    public static void clear() {
        work.clear();
    }
}
