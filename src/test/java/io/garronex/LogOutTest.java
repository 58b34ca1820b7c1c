/*
 * Checks that logging out from the home menu undoes the signed-in state everywhere it is kept. It
 * stamps last_logout in Firestore, zeroes the realtime status flags, cancels posted notifications,
 * signs out, and deletes the local Rapo.db file and the session key. Setup writes nonzero values
 * and posts notifications first, so each zero or absence seen afterwards can only come from the
 * logout path. The restarted MainActivity is then built from the very intent home started, to show
 * that it forwards to sign-in.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log out from home's menu (RapoMain.logoutHandler), and land on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
    @Before
    public void setUp() throws Exception {
        // Resets the test backend before every test so data written by an earlier test cannot
        // satisfy these asserts.
        TestBackend.reset();
    }

    @Test
    public void logOutRecordsItClearsTheDeviceAndOpensSignIn() {
        SignedIn.account("u1", "Ann");
        Map<String, Object> status = new HashMap<>();
        // Starting values of 1 and 2 let the later asserts tell a real reset to 0 apart from a
        // write that never happened.
        status.put("agent_status", 1);
        status.put("device", new HashMap<>(Map.of("android_status", 2)));
        FirebaseDatabase.getInstance().getReference().child("user_status/u1").setValue(status, null);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications built with a channel id need that channel to exist. The two posted under
        // ids 7689 and 7690 are what the size-0 check after logout expects to be gone.
        nm.createNotificationChannel(new NotificationChannel("logins", "Logins", NotificationManager.IMPORTANCE_DEFAULT));
        Notification login = new Notification.Builder(RuntimeEnvironment.getApplication(), "logins").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        nm.notify(7689, login);
        nm.notify(7690, login);
        // Taken before the click so the stored stamp can be compared. The one-second slack at the
        // assert allows small clock differences: with before at 10_000 ms, any stamp from 9_000 ms
        // on passes.
        long before = System.currentTimeMillis();

        RapoMain home = SignedIn.home();
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // Run after the click and before any read, so the asserts see the results of the logout's
        // backend calls.
        TestBackend.idle();

        Timestamp lastLogout = FirebaseFirestore.getInstance().collection("user_details").document("u1").collection("settings")
                .document("android").get().getResult().getTimestamp("last_logout");
        assertTrue(lastLogout.toDate().getTime() >= before - 1000);
        assertEquals(0L, ((Number) SignedIn.rtdb("user_status/u1/agent_status")).longValue());
        assertEquals(0L, ((Number) SignedIn.rtdb("user_status/u1/device/android_status")).longValue());
        assertEquals(0, shadowOf(nm).size());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("Rapo.db").exists());
        assertNull(SignedIn.session().getString("rapoAccountKey", null));
        assertTrue(home.isFinishing());

        // Home's next started activity must be MainActivity. Building it with that same intent and
        // running setup shows that the restart ends on LoginMainActivity.
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(LoginMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
