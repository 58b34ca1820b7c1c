/*
 * Drives a circle link through MainActivity under Robolectric and checks both outcomes that the
 * getChannelCircleDetails answer selects. setUp stores the circle's Firestore document. Each test
 * then registers its callable handlers before opening the link, because MainActivity asks the
 * server while it is being set up. A member is sent straight to RapoChatActivity. A non-member is
 * handed to RapoMain, whose join dialog calls subscribeCircle, and the msg in that answer decides
 * whether the chat opens or only a toast appears.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.model.RapoChat;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Open a circle link https://acme.links.example/circle/k1: a member enters the circle, others join it first. */
@RunWith(RobolectricTestRunner.class)
public class JoinCircleLinkTest {
    /**
     * Serves twice: as the data of the VIEW intent, and as the text the join dialog must display.
     */
    private static final String LINK = "https://acme.links.example/circle/k1";
    /**
     * Collects the payload the app sends to subscribeCircle, so a test can check which circle it
     * asked to join.
     */
    private final Map<String, Object> joinAsked = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        SubscribedPage.store();
        Map<String, Object> ann = new HashMap<>(), users = new HashMap<>(), circle = new HashMap<>();
        ann.put("color_code", "#112233");
        ann.put("user_type", 1);
        ann.put("user_name", "Ann");
        users.put("o1", ann);
        circle.put("name", "Runners");
        circle.put("chkey", "ch1");
        circle.put("cr_date", new Timestamp(1_600_000_000L, 0));
        circle.put("cr_name", "Ann");
        circle.put("ctype", 1);
        circle.put("users", users);
        // The users map holds a single entry, and its user_name is what the joined chat later
        // receives as chat_user_names.
        FirebaseFirestore.getInstance().document("circle_conversations/k1").set(circle, null);
    }

    /** The server's answer about circle k1 for this user. */
    private static void circleDetails(boolean member) {
        // isCircleUser chooses the path: true sends MainActivity straight to the chat, false sends
        // it to RapoMain's dialog.
        FirebaseFunctions.registerHandler("getChannelCircleDetails", data -> {
            HashMap<String, Object> meta = new HashMap<>(), r = new HashMap<>();
            meta.put("name", "Runners");
            meta.put("cr_name", "Ann");
            meta.put("ucount", 4);
            meta.put("chkey", "ch1");
            r.put("status", "ok");
            r.put("cirkey", "k1");
            r.put("isCircleUser", member);
            r.put("ctype", 1);
            r.put("meta_data", meta);
            return r;
        });
    }

    private void joinAnswer(String msg) {
        // The app branches on the returned msg: the added-user text opens the chat, while the
        // request text is only shown as a toast.
        FirebaseFunctions.registerHandler("subscribeCircle", data -> {
            joinAsked.putAll((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("msg", msg);
            return r;
        });
    }

    private static Intent openLink() {
        // setup() runs the full create/start/resume cycle, and idle lets the details call answer
        // before the started activity is read.
        Activity start = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
        TestBackend.idle();
        return shadowOf(start).getNextStartedActivity();
    }

    /** The join dialog RapoMain shows for the link MainActivity handed on. */
    private static AlertDialog joinDialog(RapoMain[] main) {
        // The main array carries the RapoMain instance out, because the dialog is the return value
        // and the caller later reads what that activity started.
        Intent home = openLink();
        assertEquals("circle_url", home.getStringExtra("from"));
        main[0] = Robolectric.buildActivity(RapoMain.class, home).setup().get();
        TestBackend.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void memberEntersTheCircleChat() {
        circleDetails(true);
        Intent chat = openLink();
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("circle", chat.getStringExtra("from"));
        assertEquals("k1", chat.getStringExtra("conv_key"));
        // Entering the circle also stores it locally. The stored type is 5, not the ctype of 1
        // from the server answer.
        RapoChat stored = OwnChannel.dao().getPageConversationByKey("k1");
        assertEquals("Runners", stored.getTitle());
        assertEquals(5, stored.getType());
    }

    @Test
    public void nonMemberJoinsFromTheDialogAndEntersTheCircle() {
        circleDetails(false);
        joinAnswer("user added");
        RapoMain[] main = new RapoMain[1];
        AlertDialog dialog = joinDialog(main);
        assertEquals("Runners", ((TextView) dialog.findViewById(R.id.labelJoinCircleName)).getText().toString());
        assertEquals(LINK, ((TextView) dialog.findViewById(R.id.labelJoinCircleLink)).getText().toString());
        // The count line joins cr_name with ucount 4 from meta_data.
        assertEquals("Ann and 4 more users available in this circle.",
                ((TextView) dialog.findViewById(R.id.labelJoinCircleUsers)).getText().toString());
        // Clicking join calls subscribeCircle. The chat intent is then read from RapoMain, not
        // from MainActivity.
        dialog.findViewById(R.id.btnJoinCircle).performClick();
        TestBackend.idle();
        assertEquals("k1", joinAsked.get("cirkey"));
        Intent chat = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("k1", chat.getStringExtra("conv_key"));
        assertEquals("Ann", chat.getStringExtra("chat_user_names"));
    }

    @Test
    public void circleNeedingApprovalOnlyTellsTheRequestIsSent() {
        circleDetails(false);
        joinAnswer("circle add user request added");
        RapoMain[] main = new RapoMain[1];
        AlertDialog dialog = joinDialog(main);
        dialog.findViewById(R.id.btnJoinCircle).performClick();
        TestBackend.idle();
        assertEquals("circle add user request added", ShadowToast.getTextOfLatestToast());
        // After a request-only answer the dialog is closed, nothing is started and no local
        // conversation is stored.
        assertEquals(false, dialog.isShowing());
        assertNull(shadowOf(main[0]).getNextStartedActivity());
        assertNull(OwnChannel.dao().getPageConversationByKey("k1"));
    }
}
