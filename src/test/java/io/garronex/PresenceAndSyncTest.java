/*
 * Checks the status the app publishes on user_details/u1 while screens are shown or left. It also
 * checks that a shown screen starts RapoMainService only for a signed-in user, and that the
 * service copies chat queues into the session, where the home screen shows them. Each status read
 * follows SignedIn.later with a delay in milliseconds, and published() reads the status field
 * back. The last test then drops the network and expects the no-internet label on every tab that
 * has a view.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import io.garronex.service.RapoMainService;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Presence (online while a screen is shown), the background sync service, and the offline banner. */
@RunWith(RobolectricTestRunner.class)
public class PresenceAndSyncTest {
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
    }

    /**
     * Reads status from user_details/u1. The tests expect 2 while a screen is shown and 1 once the
     * app is left.
     */
    private static Object published() {
        return FirebaseFirestore.getInstance().collection("user_details").document("u1").get().getResult().get("status");
    }

    @Test
    public void aShownScreenStartsTheSyncAndKeepsTheUserOnlineAcrossScreens() {
        SignedIn.account("u1", "Ann");
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RapoMainService.class.getName(), sync.getComponent().getClassName());
        assertEquals("u1", sync.getStringExtra("loggedInUserId"));
        // After 200 ms the shown screen has published 2.
        SignedIn.later(200);
        assertEquals(2L, ((Number) published()).longValue());

        // Pausing one screen while another is set up keeps the status at 2, even after 3000 ms.
        first.pause();
        Robolectric.buildActivity(RapoQRCodeScanner.class).setup();
        SignedIn.later(3000);
        assertEquals(2L, ((Number) published()).longValue());
        first.stop();
    }

    @Test
    public void leavingTheAppPublishesAwayAndSignedOutScreensPublishNothing() throws Exception {
        SignedIn.account("u1", "Ann");
        ActivityController<RapoQRCodeScanner> screen = Robolectric.buildActivity(RapoQRCodeScanner.class).setup();
        // Pausing the only screen, with nothing shown after it, gives 1 once 3000 ms pass.
        screen.pause();
        SignedIn.later(3000);
        assertEquals(1L, ((Number) published()).longValue());

        TestBackend.reset();
        // Clearing the session leaves no signed-in user. Started services are cleared too, so the
        // null check below sees only what the new screen starts.
        SignedIn.session().edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildActivity(RapoQRCodeScanner.class).setup();
        SignedIn.later(3000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void queuesSyncedByTheServiceShowOnHomeAndLosingTheNetworkShowsTheBanner() throws Exception {
        SignedIn.account("u1", "Ann");
        RapoMain home = SignedIn.home();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(RapoMainService.class, sync).create().startCommand(0, 1);
        // There are no queued chats yet, so the count panel is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.panelChannelPageChatCounts).getVisibility());

        Map<String, Object> chat = new HashMap<>();
        // One queue entry, q1 for Bob, merged into the chat queue document under
        // user_details/u1/queues.
        chat.put("q1", new HashMap<>(Map.of("channel_id", "ch1", "chname", "acme", "pagekey", "p1", "pagetitle", "Sales",
                "conversation_id", "cv1", "user_id", "u2", "user_name", "Bob", "user_thumb", "", "user_color", "#112233")));
        FirebaseFirestore.getInstance().collection("user_details").document("u1").collection("queues").document("chat").set(chat, SetOptions.merge());
        TestBackend.idle();
        // The service copied the queue into the session as has_chat_queues and the JSON
        // chat_queue_list, and home shows a count of 1.
        assertTrue(SignedIn.session().getBoolean("has_chat_queues", false));
        assertEquals("Bob", new JSONObject(SignedIn.session().getString("chat_queue_list", null)).getJSONObject("q1").getString("user_name"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.panelChannelPageChatCounts).getVisibility());
        assertEquals("1", ((android.widget.TextView) home.findViewById(R.id.labelChatNewCount)).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network and sends the connectivity broadcast, then idles so the change
        // reaches the screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        TestBackend.idle();
        // Only tabs whose views exist are checked.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab.getView() != null) assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.labelNoInternet).getVisibility());
        }
    }
}
