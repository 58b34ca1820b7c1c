package io.garronex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer like JavaScript's setInterval. Ticks run on the main thread, the first one
 * interval milliseconds after the call, until the handle is invalidated.
 */
public class BasicTimers {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static TaskHandle setInterval(final Runnable task, final long interval) {
        final TaskHandle handle = new TaskHandle();
        handle.tick = new Runnable() {
            @Override
            public void run() {
                if (handle.valid) {
                    task.run();
                    // The task may have invalidated its own handle.
                    if (handle.valid) {
                        MAIN_HANDLER.postDelayed(this, interval);
                    }
                }
            }
        };
        MAIN_HANDLER.postDelayed(handle.tick, interval);
        return handle;
    }

    public static class TaskHandle {
        private volatile boolean valid = true;
        private Runnable tick;

        public void invalidate() {
            valid = false;
            MAIN_HANDLER.removeCallbacks(tick);
        }
    }
}
