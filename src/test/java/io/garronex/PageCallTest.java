/*
 * Robolectric tests of a voice call to a business page from the home hub. SubscribedPage.store
 * seeds the page, and openHome opens home and runs the RapoMainService it starts, which follows
 * u1's call queue document. answerCalls fakes the addvoicecall function: it counts each request
 * and, on "ok", writes queue entry q1 with status "new", as the server would. Rewriting the entry
 * as "active" with an agent makes the app start RapoCallService and post an offer under the
 * agent's signalling node. Further tests cover a second tap, the progress bar and a "fail" reply.
 */
package io.garronex;

import static io.garronex.SignedIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.service.RapoCallService;
import io.garronex.service.RapoMainService;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Voice call a business page from the BUSINESS tab: the call queue, then the call when an agent takes it. */
@RunWith(RobolectricTestRunner.class)
public class PageCallTest {
    /**
     * Granted in this order, matching the five-entry results array passed to
     * onRequestPermissionsResult.
     */
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Number of addvoicecall requests; tests expect exactly one, so a repeated request shows up.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        SubscribedPage.store();
    }

    /** The server's call queue of u1 (user_details/u1/queues/call), as RapoMainService follows it. */
    private static void serverQueue(String status, boolean withAgent) {
        // Builds queue entry q1: the caller u1 is type 0, and with withAgent the agent a1 is type
        // 1, which the app later reports as the callee and shows by name.
        Map<String, Object> users = new HashMap<>(), me = new HashMap<>(), agent = new HashMap<>(), call = new HashMap<>(), queue = new HashMap<>();
        me.put("type", 0);
        me.put("name", "Bob");
        users.put("u1", me);
        if (withAgent) {
            agent.put("type", 1);
            agent.put("name", "Ann");
            agent.put("color_code", "#445566");
            users.put("a1", agent);
        }
        call.put("channel_id", "ch1");
        call.put("chname", "Acme");
        call.put("pagekey", "p1");
        call.put("pagetitle", "Sales");
        call.put("conversation_id", "");
        call.put("user_id", "u1");
        call.put("cr_name", "Bob");
        call.put("user_name", "Bob");
        call.put("user_thumb", "");
        call.put("user_color", "#336699");
        call.put("cr_date", 1000L);
        call.put("call_cat", "c");
        call.put("call_type", 1);
        call.put("status", status);
        // qcount is the queue position the dialog shows, "2" here.
        call.put("qcount", 2);
        call.put("users", users);
        queue.put("q1", call);
        // Writes the whole map, so each call replaces the entry with its new status.
        FirebaseFirestore.getInstance().document("user_details/u1/queues/call").set(queue, null);
    }

    /** Opens the home hub and runs the main service it asks for, as the host would. */
    private RapoMain openHome() {
        RapoMain main = SignedIn.home();
        Intent service;
        // Drains every service intent home started and runs only RapoMainService; afterwards
        // getNextStartedService returns just the services started later, such as RapoCallService.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(RapoMainService.class.getName())) {
                Robolectric.buildService(RapoMainService.class, service).create().startCommand(0, 1);
            }
        }
        // Idling lets the service attach its listeners and deliver the current queue.
        TestBackend.idle();
        return main;
    }

    private static void tapCallNow(RapoMain main) {
        SubscribedPage.tap(main, R.id.panelChannelPageCallCounts);
    }

    private void answerCalls(String status) {
        FirebaseFunctions.registerHandler("addvoicecall", data -> {
            calls++;
            Map<?, ?> asked = (Map<?, ?>) data;
            // Only an "ok" answer checks the request and queues q1; a "fail" answer writes
            // nothing, so no queue exists.
            if ("ok".equals(status)) {
                assertEquals("p1", asked.get("pagekey"));
                assertEquals("Acme", asked.get("chname"));
                serverQueue("new", false);
            }
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", status);
            return r;
        });
    }

    @Test
    public void callWaitsInTheQueueThenRunsWhenAnAgentTakesIt() throws Exception {
        answerCalls("ok");
        RapoMain main = openHome();
        tapCallNow(main);
        // The call needs the microphone: the user grants what is asked.
        assertEquals(11111, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        // Zero is PERMISSION_GRANTED, one entry for each permission.
        int[] granted = {0, 0, 0, 0, 0};
        main.onRequestPermissionsResult(11111, CALL_PERMISSIONS, granted);
        TestBackend.idle();

        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("call_queue");
        // The queue dialog shows the waiting text, the position taken from qcount and the page
        // title.
        assertEquals("Your call is in Q", text(dialog.getView(), R.id.labelActiveCallStatus));
        assertEquals("2", text(dialog.getView(), R.id.labelNotificationIndex));
        assertEquals("Sales", text(dialog.getView(), R.id.labelCallPageName));

        // Status "active" with an agent present makes the caller start the call service with queue
        // key q1, callee a1 and isCaller true.
        serverQueue("active", true);
        TestBackend.idle();
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(RapoCallService.class.getName(), call.getComponent().getClassName());
        assertEquals("q1", call.getStringExtra("callerQueueKey"));
        assertEquals("a1", call.getStringExtra("callieId"));
        assertTrue(call.getBooleanExtra("isCaller", false));
        assertEquals("Ann", text(dialog.getView(), R.id.labelCallOtherUserName));

        ServiceController<RapoCallService> service = Robolectric.buildService(RapoCallService.class, call).create().startCommand(0, 1);
        Notification live = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's title joins the channel name and the page title from the
        // queue entry.
        assertEquals("Acme/Sales", live.extras.getString(Notification.EXTRA_TITLE));
        SignedIn.settleCalls(3);
        // The caller's offer waits for the agent under the agent's signalling node.
        String[] signal = new String[1];
        // A single read of the agent's rtc node; its text must hold an SDP offer tagged with the
        // queue key q1.
        FirebaseDatabase.getInstance().getReference().child("user_status/a1/rtc").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                signal[0] = String.valueOf(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestBackend.idle();
        assertTrue(signal[0], signal[0].contains("sdp-") && signal[0].contains("offer") && signal[0].contains("q1"));
        // Ending the service ends the call, and the count still shows that addvoicecall was asked
        // only once.
        service.destroy();
        SignedIn.settleCalls(3);
        assertEquals(1, calls);
    }

    @Test
    public void secondTapWhileCallingOpensTheQueueWithoutCallingAgain() {
        answerCalls("ok");
        // Granting before the tap skips the permission request, so the tap goes straight to
        // addvoicecall.
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        RapoMain main = openHome();
        tapCallNow(main);
        // commitNow removes the queue dialog at once, so the second tap finds none and has to show
        // it again.
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentByTag("call_queue")).commitNow();
        tapCallNow(main);
        // The second tap reopens the queue without sending a second addvoicecall.
        assertEquals(1, calls);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("call_queue") != null);
    }

    @Test
    public void theProgressBarGoesOnceTheCallIsQueued() {
        answerCalls("ok");
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        RapoMain main = openHome();
        tapCallNow(main);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("call_queue") != null);
        // The progress bar may end up GONE or INVISIBLE; the test only checks that it is not
        // visible.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.progressBarMain).getVisibility());
    }

    @Test
    public void noAgentOnlineIsToldAndNoQueueOpens() {
        // A "fail" reply is reported as no agent online, and no queue dialog opens.
        answerCalls("fail");
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        RapoMain main = openHome();
        tapCallNow(main);
        assertEquals("No Agent is online!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("call_queue"));
    }
}
