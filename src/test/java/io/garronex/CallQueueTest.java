/*
 * Tests of taking and running a queued call, from the call queue dialog on the home hub to
 * RapoCallService and back. setUp stands in for the backend functions. updateCall records each
 * request and rewrites the queue document, marking the call active when taken and emptying the
 * queue when it ends; updateMute records mute requests. Tests seed the queue with serverQueue,
 * open the dialog through openQueue, press the dialog's buttons, and feed the started service the
 * intents and signalling message a visitor would cause. Most assertions check the recorded updates
 * and mutes lists.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static io.garronex.SignedIn.map;
import static io.garronex.SignedIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.DialogFragment;
import com.google.firebase.Timestamp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.service.RapoCallService;
import io.garronex.service.RapoMainService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** An agent takes a call from the call queue and controls it (RapoCallQueueDialogFragment ↔ RapoCallService). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CallQueueTest {
    /**
     * The five permissions the accept flow needs. Both the grants and the permission results below
     * use this array, so its length must match the five results passed to
     * onRequestPermissionsResult.
     */
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every payload sent to updateCall, in order; tests read the first one for the take and the
     * last one for the end.
     */
    private final List<Map<String, Object>> updates = new ArrayList<>();
    private final List<Map<String, Object>> mutes = new ArrayList<>();
    private RapoMain main;

    @Before
    public void setUp() throws Exception {
        OwnChannel.store();
        // The backend: taking the call makes it active for this agent; ending it drops it from the queue.
        FirebaseFunctions.registerHandler("updateCall", data -> {
            Map<String, Object> asked = (Map<String, Object>) data;
            updates.add(asked);
            // The action is matched as an Integer, as the client sends it. Action 1 rewrites the
            // queue with the call active; action 0 replaces the queue document with an empty map,
            // which hides the call counts panel.
            if (Integer.valueOf(1).equals(asked.get("action"))) serverQueue("active");
            if (Integer.valueOf(0).equals(asked.get("action"))) FirebaseFirestore.getInstance().document("user_details/u1/queues/call").set(new HashMap<>(), null);
            return map("status", "ok");
        });
        FirebaseFunctions.registerHandler("updateMute", data -> {
            mutes.add((Map<String, Object>) data);
            return map("status", "ok");
        });
        // Signing in starts RapoMainService. Its start intent is taken from the started services
        // and run, so its listeners see the queue written later.
        main = SignedIn.home();
        Robolectric.buildService(RapoMainService.class, started(RapoMainService.class)).create().startCommand(0, 1);
        TestBackend.idle();
    }

    /** Vic calls page Sales from the web; once taken, this agent is on the call too. */
    private static void serverQueue(String status) {
        Map<String, Object> users = map("v1", map("type", 1, "platform", "w", "name", "Vic"));
        if (status.equals("active")) users.put("u1", map("type", 0, "platform", "a", "name", "Ann"));
        FirebaseFirestore.getInstance().document("user_details/u1/queues/call").set(map("k1", map("channel_id", "c1", "chname", "Acme",
                "pagekey", "p1", "pagetitle", "Sales", "conversation_id", "cv1", "user_id", "v1", "cr_name", "Vic", "user_name", "Vic",
                "user_thumb", "", "user_color", "#224466", "cr_date", new Timestamp(1_700_000_000L, 0), "call_cat", "c", "call_type", 0,
                "status", status, "users", users)), null);
    }

    private Intent started(Class<?> service) {
        // getNextStartedService consumes each intent, so started services of other classes met on
        // the way are dropped. If none matches, the test fails with an AssertionError naming the
        // service.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) return next;
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private View openQueue() {
        // The queue is written before the tap so the call counts panel has a call to open; the
        // dialog is then found by its "call_queue" tag.
        serverQueue("new");
        TestBackend.idle();
        main.findViewById(R.id.panelChannelPageCallCounts).performClick();
        TestBackend.idle();
        return main.getSupportFragmentManager().findFragmentByTag("call_queue").getView();
    }

    private void shot(String name) throws Exception {
        Screens.shot(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("call_queue")).getDialog(), name);
    }

    /** The visitor's browser sends its offer to this agent's signalling node. */
    private static void visitorOffer() throws Exception {
        // An audio offer from the visitor, wrapped as an sdp object in a JSON string under k1 with
        // sender v1, and added under a child key of the agent's rtc node.
        JSONObject sdp = new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:vic-stream vic-audio\r\n");
        Map<String, Object> message = map("k1", map("sender", "v1", "message", new JSONObject().put("sdp", sdp).toString()));
        FirebaseDatabase.getInstance().getReference().child("user_status/u1/rtc").updateChildren(map("sdp-abcde", message), null);
    }

    @Test
    public void agentTakesTheCallAndControlsItTillTheEnd() throws Exception {
        // Permissions are granted up front so accepting goes straight to the backend;
        // takingACallAsksForTheMicrophoneFirst covers the other path.
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        View dialog = openQueue();
        assertEquals("1 Call in Queue", text(dialog, R.id.labelCallQueuesInfo));
        View waiting = row(dialog.findViewById(R.id.listCallQueue), 0);
        assertEquals("Vic", text(waiting, R.id.txtCallUserName));
        assertEquals("Waiting", text(waiting, R.id.txtCallStatus));
        shot("call_queue");
        waiting.findViewById(R.id.btnAcceptCall).performClick();
        TestBackend.idle();
        // The take request carries the channel, page, conversation and queue keys from the queue
        // entry, with action 1 and platform "a".
        assertEquals(map("chkey", "c1", "pkey", "p1", "ckey", "cv1", "qkey", "k1", "pqkey", "", "action", 1, "p", "a"), updates.get(0));

        // Active on this device: the call service starts, and the call heads the dialog.
        Intent start = started(RapoCallService.class);
        // The service is started for an incoming call: the caller is the visitor v1, and isCaller
        // is false.
        assertEquals("v1", start.getStringExtra("callerId"));
        assertFalse(start.getBooleanExtra("isCaller", true));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.panelActiveCallRow).getVisibility());
        assertEquals("Sales", text(dialog, R.id.labelCallPageName));
        // The service is built by hand from the very intent the dialog started.
        ServiceController<RapoCallService> call = Robolectric.buildService(RapoCallService.class, start).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RapoCallService.class);
        // Registered as running, so code that asks ActivityManager for running services finds
        // RapoCallService.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        SignedIn.settleCalls(10);
        // The offer arrives only after the service has settled, and settling again lets it respond
        // before the status is read; 2 is the status the test expects at that point.
        visitorOffer();
        SignedIn.settleCalls(10);
        assertEquals(2, call.get().getCallStatus());
        // After 2000 ms the live timer is still under ten seconds, so only the "00:0" prefix is
        // fixed.
        SignedIn.later(2000);
        assertTrue(text(dialog, R.id.labelActiveCallStatus).startsWith("Live Call : 00:0"));
        shot("call_queue_live");
        PersonalCallTest.shotCallScreen(call.get(), "call_queue_call_screen");

        // Mic off: the service mutes, tells the backend and the dialog shows it.
        dialog.findViewById(R.id.btnCallMic).performClick();
        SignedIn.settleCalls(10);
        // The mute request names queue k1, mute 1 and platform "a".
        assertEquals(map("qkey", "k1", "mute", 1, "p", "a"), mutes.get(0));
        assertEquals(R.drawable.ic_mike_off_red, shadowOf(((ImageView) dialog.findViewById(R.id.imgCallMicStatus)).getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.btnEndCall).performClick();
        SignedIn.settleCalls(10);
        assertEquals(0, updates.get(updates.size() - 1).get("action"));
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
        assertNull(SignedIn.session().getString("call_active_queue", null));
        assertEquals(View.GONE, main.findViewById(R.id.panelChannelPageCallCounts).getVisibility());
    }

    @Test
    public void takingACallAsksForTheMicrophoneFirst() {
        // Permissions are not granted in this test.
        View dialog = openQueue();
        row(dialog.findViewById(R.id.listCallQueue), 0).findViewById(R.id.btnAcceptCall).performClick();
        TestBackend.idle();
        // No backend request goes out while the permissions are missing.
        assertTrue(updates.isEmpty());
        RapoCallQueueDialogFragment fragment = (RapoCallQueueDialogFragment) main.getSupportFragmentManager().findFragmentByTag("call_queue");
        // -1 is PackageManager.PERMISSION_DENIED for each of the five permissions; a denial shows
        // a toast and still sends nothing.
        fragment.onRequestPermissionsResult(11111, CALL_PERMISSIONS, new int[]{-1, -1, -1, -1, -1});
        assertEquals("Permissions are needed!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(updates.isEmpty());
        // Granted, the request that waited goes out.
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        // 0 is PERMISSION_GRANTED; the request held back since the tap is now sent for k1 with
        // action 1.
        fragment.onRequestPermissionsResult(11111, CALL_PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        TestBackend.idle();
        assertEquals("k1", updates.get(0).get("qkey"));
        assertEquals(1, updates.get(0).get("action"));
    }

    /** Two calls wait; taking the later one moves the queue head first, and the call is asked for once. */
    @Test
    public void takingTheLaterOfTwoWaitingCallsAsksForItOnce() {
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        List<Map<String, Object>> heads = new ArrayList<>();
        FirebaseFunctions.registerHandler("updateQhead", data -> {
            heads.add((Map<String, Object>) data);
            return map("status", "ok");
        });
        Map<String, Object> queue = new HashMap<>();
        // Vic's call is at 1,700,000,000 s and Olga's is 100 s later, each with its own
        // conversation and visitor key.
        for (String[] call : new String[][]{{"k1", "Vic", "1700000000"}, {"k2", "Olga", "1700000100"}}) {
            queue.put(call[0], map("channel_id", "c1", "chname", "Acme", "pagekey", "p1", "pagetitle", "Sales", "conversation_id", "cv-" + call[0],
                    "user_id", "v-" + call[1], "cr_name", call[1], "user_name", call[1], "user_thumb", "", "user_color", "#224466",
                    "cr_date", new Timestamp(Long.parseLong(call[2]), 0), "call_cat", "c", "call_type", 0, "status", "new",
                    "users", map("v-" + call[1], map("type", 1, "platform", "w", "name", call[1]))));
        }
        FirebaseFirestore.getInstance().document("user_details/u1/queues/call").set(queue, null);
        TestBackend.idle();
        main.findViewById(R.id.panelChannelPageCallCounts).performClick();
        TestBackend.idle();
        // Olga's later call is expected in row 1, after Vic's.
        View olga = row(main.getSupportFragmentManager().findFragmentByTag("call_queue").getView().findViewById(R.id.listCallQueue), 1);
        assertEquals("Olga", text(olga, R.id.txtCallUserName));
        olga.findViewById(R.id.btnAcceptCall).performClick();
        TestBackend.idle();
        // updateQhead is called first with k1 and action 0, moving the head off Vic's call; then
        // updateCall goes out exactly once, for k2.
        assertEquals(map("qkey", "k1", "action", 0), heads.get(0));
        assertEquals(1, updates.size());
        assertEquals("k2", updates.get(0).get("qkey"));
    }
}
