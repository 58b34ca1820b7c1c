/*
 * Drives the agent's chat queue end to end under Robolectric. setUp opens the signed-in home
 * screen and then runs the background service that the screen starts, so the service is listening
 * before any test writes the queue document. queue() writes that document on the test backend, and
 * openQueue() taps the home panel that opens the queue dialog. answerUpdateQ records in asked what
 * the accept button sends to the updateQ function, so it must be registered before the accept
 * click.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.service.RapoMainService;
import java.util.HashMap;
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

/** An agent takes chats from the chat queue (RapoMainService → RapoMain → RapoChatQueueDialogFragment). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ChatQueueTest {
    /**
     * Arguments of the updateQ call, merged in by the handler; it stays empty if the function is
     * never called, which the refusal test relies on.
     */
    private final Map<String, Object> asked = new HashMap<>();
    private RapoMain main;

    @Before
    public void setUp() throws Exception {
        OwnChannel.store();
        main = SignedIn.home();
        // The home screen starts the user's background service, which follows the queues.
        Application app = RuntimeEnvironment.getApplication();
        // Takes the service start that the home screen queued; if no service was started this is
        // null and the next line throws.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RapoMainService.class.getName(), start.getComponent().getClassName());
        // Creates the service and runs its start command with start id 1, so its queue listeners
        // exist before queue() writes.
        Robolectric.buildService(RapoMainService.class, start).create().startCommand(0, 1);
        TestBackend.idle();
    }

    /**
     * Builds one queue entry in the shape the server writes; a null action leaves the key out
     * instead of storing null.
     */
    private static Map<String, Object> queued(String visitor, String conv, long seconds, String action) {
        Map<String, Object> q = map("channel_id", "c1", "chname", "Acme", "pagekey", "p1", "pagetitle", "Sales", "conversation_id", conv,
                "user_id", "v-" + visitor, "cr_name", visitor, "user_name", visitor, "user_thumb", "", "user_color", "#224466", "cr_date", new Timestamp(seconds, 0),
                "last_msg", "hi, " + visitor);
        if (action != null) q.put("action", action);
        return q;
    }

    /** The server puts two waiting chats in the agent's queue document. */
    private static void queue() {
        // Replaces the whole queue document with two entries, q1 being 100 seconds older than q2.
        FirebaseFirestore.getInstance().document("user_details/u1/queues/chat").set(map(
                "q1", queued("Vic", "cv1", 1_700_000_000L, "p"), "q2", queued("Olga", "cv2", 1_700_000_100L, null)), null);
        TestBackend.idle();
    }

    private void answerUpdateQ(String status) {
        // Each call's data is merged into asked, so after a single accept asked holds exactly that
        // call's arguments.
        FirebaseFunctions.registerHandler("updateQ", data -> {
            asked.putAll((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", status);
            return r;
        });
    }

    private RapoChatQueueDialogFragment openQueue() {
        // Guards that the queue reached the home screen before the tap; the panel is expected to
        // hide again once the queue is empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelChannelPageChatCounts).getVisibility());
        main.findViewById(R.id.panelChannelPageChatCounts).performClick();
        TestBackend.idle();
        // Null here means the tap did not show the dialog under the chat_queue tag.
        return (RapoChatQueueDialogFragment) main.getSupportFragmentManager().findFragmentByTag("chat_queue");
    }

    @Test
    public void agentAcceptsTheOldestChatAndItOpens() throws Exception {
        queue();
        answerUpdateQ("ok");
        RapoChatQueueDialogFragment dialog = openQueue();
        View view = dialog.getView();
        // q1 carries action p and q2 carries none, and the header is expected to count them as one
        // of each kind.
        assertEquals("1 Peak chat,1 Normal chat in Queue", ((TextView) view.findViewById(R.id.labelChatQueuesInfo)).getText().toString());
        RecyclerView list = view.findViewById(R.id.listNotifications);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        Screens.shot(dialog.getDialog(), "chat_queue");
        assertEquals("Vic", ((TextView) first.findViewById(R.id.txt_contact_name)).getText().toString());
        // q1 has the earlier cr_date (1_700_000_000 against 1_700_000_100), so it is listed first
        // with position #1.
        assertEquals("#1", ((TextView) first.findViewById(R.id.txtQueuePosition)).getText().toString());

        first.findViewById(R.id.btnAcceptChatQueue).performClick();
        TestBackend.idle();
        // Map equality compares every entry, so any extra or missing key in the request fails:
        // q1's channel, page, conversation and queue keys with action 1.
        assertEquals(map("chkey", "c1", "pkey", "p1", "ckey", "cv1", "qkey", "q1", "action", 1), asked);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("cv1", chat.getStringExtra("conv_key"));
        assertEquals("business", chat.getStringExtra("from"));
        // The accepted entry leaves the open list without the server rewriting the queue document.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void queueChangesReachTheOpenListAndAnEmptyQueueClosesIt() {
        queue();
        RapoChatQueueDialogFragment dialog = openQueue();
        // Another agent took Vic's chat: the server drops it from this agent's queue.
        FirebaseFirestore.getInstance().document("user_details/u1/queues/chat").set(map("q2", queued("Olga", "cv2", 1_700_000_100L, null)), null);
        TestBackend.idle();
        RecyclerView list = dialog.getView().findViewById(R.id.listNotifications);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Olga", ((TextView) row(list, 0).findViewById(R.id.txt_contact_name)).getText().toString());

        // An empty map empties the queue; the dialog must then close and the home panel must hide.
        FirebaseFirestore.getInstance().document("user_details/u1/queues/chat").set(new HashMap<String, Object>(), null);
        TestBackend.idle();
        // Passes whether the dialog is gone entirely or only no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.panelChannelPageChatCounts).getVisibility());
    }

    @Test
    public void refusedAcceptKeepsTheChatQueued() {
        queue();
        // With status taken instead of ok, the accept must fail.
        answerUpdateQ("taken");
        RapoChatQueueDialogFragment dialog = openQueue();
        RecyclerView list = dialog.getView().findViewById(R.id.listNotifications);
        row(list, 0).findViewById(R.id.btnAcceptChatQueue).performClick();
        TestBackend.idle();
        assertEquals("Request failed!!!", ShadowToast.getTextOfLatestToast());
        // The refused chat stays listed and no chat screen opens, yet the request was still sent.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(asked.containsKey("qkey"));
    }
}
