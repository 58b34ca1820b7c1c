/*
 * Checks the notifications panel on home. The service home starts reads the user's notifications
 * from Firestore, the panel shows a count and opens a dialog listing them newest first. Each
 * button calls a cloud function chosen by the notification type and by who made the request. Every
 * test goes through openPanel, which starts the service from the intent home queued, writes all
 * notifications as fields of one document named latest, and opens the dialog. The handlers record
 * each payload with the function's name under fn, so the order of calls can be checked. A status
 * of ok removes the row; any other status keeps it and puts the server's msg in the toast.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static io.garronex.SignedIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The notifications panel of RapoMain; accept, decline or withdraw a request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NotificationsTest {
    /**
     * Every function call in order, each payload tagged with its function name under fn.
     */
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private RapoMain main;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
    }

    /**
     * Builds one notification: its type and cr_date at the top, and the channel, requester and
     * team inside notification_data. The by argument sets whether the signed-in user u1 made it.
     */
    private static Map<String, Object> request(String type, String by, long date) {
        Map<String, Object> data = new HashMap<>();
        data.put("chkey", "ch1");
        data.put("chname", "Acme");
        data.put("cr_by", by);
        data.put("cr_name", "Bob");
        data.put("teamkey", "t1");
        Map<String, Object> n = new HashMap<>();
        n.put("type", type);
        n.put("cr_date", date);
        n.put("notification_data", data);
        return n;
    }

    private void answer(String name, String status) {
        FirebaseFunctions.registerHandler(name, data -> {
            Map<String, Object> sent = new HashMap<>((Map<String, Object>) data);
            sent.put("fn", name);
            calls.add(sent);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", status);
            // msg goes out with every reply and surfaces in the failure toast as "Failed :" plus
            // msg.
            r.put("msg", "not allowed");
            return r;
        });
    }

    /** Opens RapoMain, starts the service it asks for, lets it read the notifications and opens the panel. */
    private RecyclerView openPanel(Map<String, Object> notifications) {
        main = SignedIn.home();
        // Home must have asked for RapoMainService. The test builds and starts the service from
        // that same intent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RapoMainService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RapoMainService.class, service).create().startCommand(0, 1);
        FirebaseFirestore.getInstance().collection("user_details").document("u1").collection("notifications")
                .document("latest").set(notifications, null);
        TestBackend.idle();
        View panel = main.findViewById(R.id.panelNotifications);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(String.valueOf(notifications.size()), ((TextView) main.findViewById(R.id.labelNotificationCount)).getText().toString());
        panel.performClick();
        TestBackend.idle();
        // The dialog is found by its fragment tag; a null lookup later means it was dismissed.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notifications");
        return dialog.getView().findViewById(R.id.listNotifications);
    }

    @Test
    public void acceptingAnAgentRequestSendsItAndEmptiesThePanel() {
        answer("acceptAgentRequest", "ok");
        Map<String, Object> notifications = new HashMap<>();
        notifications.put("n1", request("agentrequest", "u2", 1000L));
        RecyclerView list = openPanel(notifications);
        View row = row(list, 0);
        assertEquals("Bob wants to join Acme as an agent", text(row, R.id.txtNotificationMsg));
        row.findViewById(R.id.btnNotificationAccept).performClick();
        TestBackend.idle();
        assertEquals(1, calls.size());
        assertEquals("n1", calls.get(0).get("nkey"));
        // Action 1 goes with an accept, as against the 0 sent when declining the team invitation
        // below.
        assertEquals(1, calls.get(0).get("action"));
        assertEquals("Request accepted successfully!!!", ShadowToast.getTextOfLatestToast());
        // The accepted row leaves the list and the dialog closes.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("notifications"));
    }

    @Test
    public void ownRequestIsWithdrawnAndTeamInvitationDeclinedNewestFirst() throws Exception {
        answer("deleteAgentRequest", "ok");
        answer("acceptChannelTeam", "ok");
        Map<String, Object> notifications = new HashMap<>();
        notifications.put("mine", request("agentrequest", "u1", 1000L));
        notifications.put("team", request("ChannelTeamInvitation", "u2", 2000L));
        RecyclerView list = openPanel(notifications);
        // The invitation, stamped 2000, comes first and the user's own request, at 1000, second,
        // even though HashMap order is not defined.
        assertEquals("You are invited to join a team of Acme", text(row(list, 0), R.id.txtNotificationMsg));
        // Because u1 made this request, its accept button reads Withdraw and calls
        // deleteAgentRequest.
        assertEquals("Withdraw", text(row(list, 1), R.id.btnNotificationAccept));
        Screens.shot(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notifications")).getDialog(), "notifications");
        row(list, 1).findViewById(R.id.btnNotificationAccept).performClick();
        TestBackend.idle();
        assertEquals("Request withdraw successfully!!!", ShadowToast.getTextOfLatestToast());
        // Row 0 is still the invitation after the withdraw. Declining it calls acceptChannelTeam
        // with action 0 and the team key.
        row(list, 0).findViewById(R.id.btnNotificationDecline).performClick();
        TestBackend.idle();
        assertEquals("deleteAgentRequest", calls.get(0).get("fn"));
        assertEquals("mine", calls.get(0).get("nkey"));
        assertEquals("acceptChannelTeam", calls.get(1).get("fn"));
        assertEquals("t1", calls.get(1).get("teamkey"));
        assertEquals(0, calls.get(1).get("action"));
        assertEquals("Request declined successfully!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedRequestStaysListedWithTheServerReason() {
        // Only this function is answered, and with fail, so the toast carries the server's msg.
        answer("acceptCircleRequest", "fail");
        Map<String, Object> notifications = new HashMap<>();
        notifications.put("c1", request("circlerequest", "u2", 1000L));
        RecyclerView list = openPanel(notifications);
        row(list, 0).findViewById(R.id.btnNotificationAccept).performClick();
        TestBackend.idle();
        assertEquals("acceptCircleRequest", calls.get(0).get("fn"));
        assertEquals("Failed :not allowed", ShadowToast.getTextOfLatestToast());
        // After a refusal both the row and the dialog stay.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notifications")).getDialog().isShowing());
    }
}
