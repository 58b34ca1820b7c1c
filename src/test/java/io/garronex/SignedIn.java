/*
 * Sets up a signed-in user for Robolectric tests and drives screens as that user. account writes
 * the session preferences, runs Helper.initRapoApp over them and stores a matching local
 * UserAccount row, so it must run before home or settings build any screen. rtdb, until, await and
 * settleCalls each wait for asynchronous results in a different way. map and text shorten
 * assertions, and the other test classes share all of these helpers.
 */
package io.garronex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.service.RapoCallService;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: a user signed in as LoginMainActivity leaves one (session keys and the local account row). */
final class SignedIn {
    private SignedIn() {
    }

    static SharedPreferences session() {
        return new SessionManager(RuntimeEnvironment.getApplication()).getSharedPreferences();
    }

    static UserAccountDAO accounts() {
        return UserAccountDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Signs the uid in through TestBackend first, then builds the same session and account row as
     * the FirebaseUser overload.
     */
    static UserAccount account(String uid, String name) {
        return account(TestBackend.signIn(uid), name);
    }

    /** The account for a user already signed in (e.g. by email link, as the stand-in's sign-in gives). */
    static UserAccount account(FirebaseUser user, String name) {
        String uid = user.getUid();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        // commit writes synchronously, so Helper.initRapoApp on the next line already reads these
        // keys; isProfileUpdated is true only when a name is given.
        session().edit().putString("rapoAccountKey", uid).putString("userName", name).putString("loginProvider", "firebase")
                .putString("user_fb_token", "t-" + uid).putBoolean("isInstalled", true).putBoolean("isProfileUpdated", name != null).commit();
        Helper.initRapoApp(session());
        UserAccount a = new UserAccount();
        a.setRapoId(uid);
        a.setUserName(name);
        a.setUserLoginProvider("firebase");
        a.setColorCode("#336699");
        // addUserAccount returns a long row id, narrowed to int for the model, so the returned
        // account carries the id the local database gave it.
        a.setId((int) accounts().addUserAccount(a));
        return a;
    }

    /** Home (RapoMain) as the signed-in user sees it. */
    static RapoMain home() {
        RapoMain main = Robolectric.buildActivity(RapoMain.class).setup().get();
        TestBackend.idle();
        return main;
    }

    /** SettingsActivity, opened from home's menu. */
    static SettingsActivity settings() {
        RapoMain main = home();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent that home actually started on the menu
        // click, so it gets whatever extras home put in it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        return settings;
    }

    /** The Realtime Database value at path, as a listener reads it. */
    static Object rtdb(String path) {
        // A one-slot array lets the anonymous listener hand back the result. It stays null if
        // onCancelled fires or if no data arrives before idle returns.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestBackend.idle();
        return value[0];
    }

    /** Idles the main looper until done holds, for work on other threads (OkHttp calls, java.util.Timer debounces). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms real sleep come to about 10 seconds, matching the failure
        // message. done is tested before each sleep, so a condition that already holds returns at
        // once.
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            TestBackend.idle();
        }
        throw new AssertionError("not reached in 10 s");
    }

    /** Advances the main looper's clock 100 ms at a time until done holds (debounced and delayed work). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 steps of 100 ms looper time, about 50 seconds of simulated time. The
        // short real sleep lets other threads run between steps, and the final assert fails if
        // done never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            later(100);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets RapoCallService's worker and the main looper take turns, rounds times. */
    static void settleCalls(int rounds) throws Exception {
        // The field is read with a null target, so it is a static field of RapoCallService. Its
        // name must match exactly, or getDeclaredField throws NoSuchFieldException.
        Field worker = RapoCallService.class.getDeclaredField("executor");
        worker.setAccessible(true);
        for (int i = 0; i < rounds; i++) {
            ((ExecutorService) worker.get(null)).submit(() -> { }).get();
            TestBackend.idle();
        }
    }

    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        // Arguments alternate key and value, so map("p", "w") gives {p=w}. An odd count throws
        // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
