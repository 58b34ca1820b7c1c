package io.garronex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.lang.reflect.Modifier;

/** Test support: a fresh backend (every stand-in's state) and fresh app singletons for each test. */
public final class TestBackend {
    // App classes whose static singletons outlive one test's Application in Robolectric's sandbox.
    private static final String[] SINGLETONS = {"io.garronex.dao.RapoDBHelper", "io.garronex.dao.ChannelDAO",
            "io.garronex.dao.RapoChannelDAO", "io.garronex.dao.ContactDAO", "io.garronex.dao.UserAccountDAO",
            "io.garronex.dao.ChannelConversationDAO", "io.garronex.dao.ChannelConversationMessageDAO",
            "io.garronex.util.OKHttpSingleTon", "io.garronex.RapoAppStatusTracker"};

    private TestBackend() {
    }

    public static void reset() throws Exception {
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
        FirebaseFirestore.resetForTests();
        FirebaseStorage.resetForTests();
        FirebaseFunctions.resetForTests();
        // AsyncTasks run on the calling thread, so no background work outlives its test or races it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : SINGLETONS) {
            for (Field f : Class.forName(name, false, TestBackend.class.getClassLoader()).getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? (f.getType() == boolean.class ? (Object) false : (Object) 0) : null);
                }
            }
        }
        // JobIntentService keeps each service's enqueuer (holding an earlier test's JobScheduler) in a static map.
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        // FileProvider keeps each authority's roots (an earlier test's files folder) in a static map.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Signs a user in with the given uid, as the backend's custom token would. */
    public static FirebaseUser signIn(String uid) {
        FirebaseAuth.getInstance().signInWithCustomToken(uid);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
