/*
 * Covers personal voice calls started from a person's invite card. setUp signs in u1 and grants
 * the audio and storage permissions. It registers fake callables for the invite data (user u2) and
 * for call updates, whose action values go into callUpdates. It then opens home and starts the
 * main service from the intent home asked for. queueCall writes queue entry q1 into the caller's
 * Firestore document, which is what the fake addPersonalcall backend does. Both ends run as
 * RapoCallService instances in one process, the callee's built from a hand-made intent.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.service.RapoCallService;
import io.garronex.service.RapoMainService;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Call on a person's invite card places a personal voice call; the call's signalling connects both sides. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCallTest {
    /**
     * Kept so the shadow application can grant permissions and list recorded service starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each updateCall request adds its action value, in order. Tests only check that a given value
     * was sent.
     */
    private final List<Object> callUpdates = new ArrayList<>();
    private RapoMain main;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // All are granted before home opens, so no permission prompt stands in the way of the
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        HashMap<String, Object> invite = new HashMap<>();
        invite.put("status", "ok");
        invite.put("type", "user");
        invite.put("name", "Bob");
        invite.put("color_code", "#123456");
        invite.put("service", 2);
        invite.put("userkey", "u2");
        invite.put("exp_ts", 0);
        // Every invite lookup returns the same card: user u2, of type user, with no expiry (exp_ts
        // 0).
        FirebaseFunctions.registerHandler("getInviteData", data -> invite);
        FirebaseFunctions.registerHandler("updateCall", data -> {
            callUpdates.add(((Map<?, ?>) data).get("action"));
            return status("ok");
        });
        // Stored in the session before home opens.
        SignedIn.session().edit().putString("app_link_url", "https://acme.links.example/join/k1").commit();
        main = SignedIn.home();
        // Home asks the system to start the main service, but Robolectric only records that start.
        // The service is therefore built and started here from the recorded intent, with start id
        // 1.
        Intent mainService = started(RapoMainService.class);
        Robolectric.buildService(RapoMainService.class, mainService).create().startCommand(0, 1);
        TestBackend.idle();
    }

    /**
     * A callable reply that carries only a status.
     */
    private static HashMap<String, Object> status(String status) {
        HashMap<String, Object> r = new HashMap<>();
        r.put("status", status);
        return r;
    }

    /**
     * A call participant with a fixed colour and type 0.
     */
    private static Map<String, Object> user(String name) {
        Map<String, Object> u = new HashMap<>();
        u.put("name", name);
        u.put("color_code", "#123456");
        u.put("type", 0);
        return u;
    }

    /** The next start of the given service that the app asked the system for. */
    private Intent started(Class<?> service) {
        // Drains recorded service starts in order and skips other services. Each start it reads is
        // consumed, so a second lookup needs a new start. If none matches, it fails with
        // AssertionError.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) return next;
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    /** The backend's call queue of the caller: one personal call with Bob, active on this device. */
    private static void queueCall() {
        Map<String, Object> users = new HashMap<>();
        users.put("u1", user("Ann"));
        users.put("u2", user("Bob"));
        Map<String, Object> call = new HashMap<>();
        // Channel and page fields are present but empty for a personal call.
        for (String field : new String[]{"channel_id", "chname", "pagekey", "pagetitle", "user_thumb", "conversation_id"}) {
            call.put(field, "");
        }
        call.put("user_id", "u1");
        call.put("user_name", "Ann");
        call.put("user_color", "#336699");
        call.put("call_cat", "p");
        call.put("call_type", 0);
        // A current timestamp as the entry's creation date.
        call.put("cr_date", Timestamp.now());
        call.put("status", "active");
        call.put("users", users);
        Map<String, Object> queue = new HashMap<>();
        queue.put("q1", call);
        // Written with merge, so entry q1 is added without replacing other fields of the queue
        // document.
        FirebaseFirestore.getInstance().collection("user_details").document("u1").collection("queues").document("call").set(queue, SetOptions.merge());
    }

    private void pressCall() {
        // The invite card is the newest dialog. Idling after the click lets the call callable and
        // its queue write complete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPersonalInviteCall).performClick();
        TestBackend.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void callingConnectsBothSidesAndHomeShowsTheCallTime() throws Exception {
        // The backend queues the call for the caller, active on this device with the callee.
        FirebaseFunctions.registerHandler("addPersonalcall", data -> {
            // The callee key comes from the invite's userkey.
            assertEquals("u2", ((Map<?, ?>) data).get("cuserkey"));
            queueCall();
            return status("ok");
        });
        pressCall();

        // The caller's service start names the callee and the display name shown for the call.
        Intent callerStart = started(RapoCallService.class);
        assertEquals("u2", callerStart.getStringExtra("callieId"));
        assertEquals("Bob", callerStart.getStringExtra("callerName"));
        // Built from the recorded intent, since Robolectric does not start services, with start id
        // 1.
        RapoCallService caller = Robolectric.buildService(RapoCallService.class, callerStart).create().startCommand(0, 1).get();
        // Bob's device starts its side for the same queue entry.
        Intent calleeStart = new Intent(app, RapoCallService.class).putExtra("loggedInUserId", "u2").putExtra("callerId", "u1")
                .putExtra("callieId", "u2").putExtra("isCaller", false).putExtra("callerQueueKey", "q1").putExtra("callerName", "Ann");
        // The callee's start id 2 keeps it apart from the caller's instance in the same process.
        RapoCallService callee = Robolectric.buildService(RapoCallService.class, calleeStart).create().startCommand(0, 2).get();
        SignedIn.settleCalls(25);

        // Both sides report status 2, the session records q1 as the active queue, and an update
        // with action 6 was sent.
        assertEquals(2, caller.getCallStatus());
        assertEquals(2, callee.getCallStatus());
        assertEquals("q1", SignedIn.session().getString("call_active_queue", null));
        assertTrue(callUpdates.contains(6));
        // After 3000 ms more, the home timer reads under ten seconds: the pattern allows 00:00 to
        // 00:09.
        SignedIn.later(3000);
        TextView timer = main.findViewById(R.id.labelCallTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertTrue(timer.getText().toString().matches("00:0\\d"));
        shotCallScreen(caller, "personal_call_screen");

        // The backend ends the call: its queue entry goes, and this device hangs up.
        FirebaseFirestore.getInstance().collection("user_details").document("u1").collection("queues").document("call").delete();
        SignedIn.settleCalls(25);
        assertNull(SignedIn.session().getString("call_active_queue", null));
        assertTrue(shadowOf(caller).isStoppedBySelf());
        assertNull(SignedIn.rtdb("user_status/u1/rtc"));
    }

    /** The app's process died mid-call; the system restarts the sticky call service without its intent, and it stops. */
    @Test
    public void aCallServiceRestartedWithoutItsIntentStops() {
        RapoCallService restarted = Robolectric.buildService(RapoCallService.class).create().get();
        // The start intent is null, as when the system restarts a sticky service.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void withAPersonalCallAlreadyQueuedTheQueueOpensInstead() {
        // Entry q1 is queued before the press, so the invite's call button opens the call queue
        // screen. The handler throws, so any second call attempt fails the test.
        queueCall();
        TestBackend.idle();
        FirebaseFunctions.registerHandler("addPersonalcall", data -> {
            throw new AssertionError("a second personal call");
        });
        pressCall();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("call_queue") != null);
    }

    @Test
    public void callingSomeoneOfflineSaysSo() {
        // A fail status from addPersonalcall is reported as the callee being offline.
        FirebaseFunctions.registerHandler("addPersonalcall", data -> status("fail"));
        pressCall();
        assertEquals("User is not online!!!", ShadowToast.getTextOfLatestToast());
    }

    /** The call screen, opened from the connected call's notification, shows the call's time and hangs it up. */
    @Test
    public void theCallScreenShowsTheCallTimeAndEndsTheCall() throws Exception {
        FirebaseFunctions.registerHandler("addPersonalcall", data -> {
            queueCall();
            return status("ok");
        });
        pressCall();
        // Same setup as the first call test, without its checks: the caller service from its
        // recorded start, then the callee from a hand-made intent.
        RapoCallService caller = Robolectric.buildService(RapoCallService.class, started(RapoCallService.class)).create().startCommand(0, 1).get();
        Intent calleeStart = new Intent(app, RapoCallService.class).putExtra("loggedInUserId", "u2").putExtra("callerId", "u1")
                .putExtra("callieId", "u2").putExtra("isCaller", false).putExtra("callerQueueKey", "q1").putExtra("callerName", "Ann");
        Robolectric.buildService(RapoCallService.class, calleeStart).create().startCommand(0, 2);
        SignedIn.settleCalls(25);

        RapoAudioCallActivity screen = openCallScreen(caller).get();
        SignedIn.later(3000);
        // The screen's status text becomes the call time, under ten seconds after 3000 ms.
        assertTrue(SignedIn.text(screen.findViewById(android.R.id.content), R.id.txtCallStatus).matches("00:0\\d"));
        screen.findViewById(R.id.btnCallEnd).performClick();
        TestBackend.idle();
        // Ending from the screen sends update action 0 and closes the screen.
        assertTrue(callUpdates.contains(0));
        assertTrue(screen.isFinishing());
    }

    /** The call screen as the call service's notification opens it, bound to the running service as the system binds it. */
    static ActivityController<RapoAudioCallActivity> openCallScreen(android.app.Service callService) {
        // The call details come from the intent saved in the foreground notification's
        // PendingIntent, the one a tap on it would send.
        Intent details = shadowOf(shadowOf(callService).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Registers the running service's binder as the answer to bindService for RapoCallService.
        // The screen then binds to this instance rather than a new one.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RapoCallService.class), callService.onBind(details));
        // The screen's intent copies the notification's extras.
        return Robolectric.buildActivity(RapoAudioCallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RapoAudioCallActivity.class).putExtras(details)).setup();
    }

    /** A PNG of the call screen, opened with the call's details as the call service's notification carries them. */
    static void shotCallScreen(android.app.Service callService, String name) throws Exception {
        ActivityController<RapoAudioCallActivity> screen = openCallScreen(callService);
        OnScreen.frames();
        Screens.shot(screen.get(), name);
        // Destroyed after the shot, so the screen does not stay bound to the service for the rest
        // of the test.
        screen.destroy();
    }
}
