/*
 * Exercises the app's Firebase messaging service the way the host would: setUp resets the backend,
 * signs an account in and builds the service through Robolectric, then each test drives one
 * callback. A new token is expected to reach the saveDeviceToken function with a device field. An
 * incoming message is expected to start MainActivity as a new task, and MainActivity in turn
 * forwards to RapoMain.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.messaging.RemoteMessage;
import io.garronex.service.RapoFirebaseCloudMessageService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's push token reaches the backend, and a push brings the app up where it routes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private RapoFirebaseCloudMessageService fcm;

    @Before
    public void setUp() throws Exception {
        // The backend is reset before the account is signed in, so the sign-in is part of this
        // test's fresh state and is not cleared afterwards.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // The host (FCM) creates the manifest's messaging service and calls it.
        fcm = Robolectric.buildService(RapoFirebaseCloudMessageService.class).create().get();
    }

    @Test
    public void newTokenIsSavedForThisAndroidDevice() {
        // Collects every payload the handler receives, so the assertion checks both that exactly
        // one call was made and what it carried.
        List<Object> saved = new ArrayList<>();
        FirebaseFunctions.registerHandler("saveDeviceToken", data -> {
            saved.add(data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
        fcm.onNewToken("fcm-token-1");
        // The saved list is only read after TestBackend.idle, which the test relies on to deliver
        // the queued function call to the handler.
        TestBackend.idle();
        // List equality fails on a second call, a missing field or an extra key; the device field
        // must equal "a" exactly.
        assertEquals(List.of(Map.of("token", "fcm-token-1", "device", "a")), saved);
    }

    @Test
    public void pushOpensTheAppWhichRoutesHome() {
        Bundle push = new Bundle();
        push.putString("from", "sender-1");
        push.putString("type", "chat");
        fcm.onMessageReceived(new RemoteMessage(push));
        // The activity is looked for on the application, not an activity, because the service
        // starts it from a context with no task of its own.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The mask keeps only the NEW_TASK bit, so other flags the intent carries do not affect
        // the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The very intent the service started is fed to MainActivity, to show that a push-started
        // launch still routes on to RapoMain.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(RapoMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
