/*
 * Covers how a subscribed business page's chat is opened from the BUSINESS tab of home and from a
 * chat deep link. New chats come from the getPageConversation callable, whose reply supplies the
 * conversation key and agent names for the RapoChatActivity intent. A conversation that already
 * exists in Firestore for the signed-in user is opened directly and kept in the local store, so a
 * later tap still finds it after the server copy is gone. A refused request starts nothing and
 * shows the server's failure toast.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Chat with a business page from the BUSINESS tab, a new chat or one already open. */
@RunWith(RobolectricTestRunner.class)
public class PageChatTest {
    @Before
    public void setUp() throws Exception {
        // Stores the subscribed page that every test taps on the BUSINESS tab.
        SubscribedPage.store();
    }

    /** Taps the page's CHAT NOW panel on the BUSINESS tab. */
    private static Intent tapChatNow(RapoMain main) {
        // Returns the next activity the tap started. It is null when nothing started, which the
        // refused-chat test relies on.
        SubscribedPage.tap(main, R.id.panelChannelPageChatCounts);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void newChatIsAskedForAndOpens() {
        // A one-element array lets the handler lambda hand the received payload back to the test,
        // since a local captured by a lambda cannot be reassigned.
        java.util.Map<?, ?>[] asked = new java.util.Map<?, ?>[1];
        // The reply names a single user, a1 ("Ann"), with user_cat "agent". That name is what
        // appears in the intent's chat_user_names extra.
        FirebaseFunctions.registerHandler("getPageConversation", data -> {
            HashMap<String, Object> agent = new HashMap<>();
            agent.put("color_code", "#112233");
            agent.put("logo", "");
            agent.put("user_cat", "agent");
            agent.put("user_name", "Ann");
            agent.put("user_type", 1);
            HashMap<String, Object> users = new HashMap<>();
            users.put("a1", agent);
            HashMap<String, Object> condata = new HashMap<>();
            condata.put("users", users);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("conkey", "c1");
            r.put("condata", condata);
            asked[0] = (java.util.Map<?, ?>) data;
            return r;
        });
        Intent chat = tapChatNow(SignedIn.home());
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c1", chat.getStringExtra("conv_key"));
        assertEquals("Ann", chat.getStringExtra("chat_user_names"));
        // The request sent for a new chat carries the page's full public URL, built from the
        // channel and the page's unique name "sales".
        assertEquals("https://acme.portal.example/sales", asked[0].get("pageurl"));
        RapoChatActivity screen = Robolectric.buildActivity(RapoChatActivity.class, chat).setup().get();
        ((EditText) screen.findViewById(R.id.txtChatMessage)).setText("hello");
        screen.findViewById(R.id.btnSendChatMessage).performClick();
        TestBackend.idle();
        // Sending writes the message into the messages subcollection of conversation c1. The read
        // is a second task, so the backend is idled again before its result is read.
        Task<QuerySnapshot> sent = FirebaseFirestore.getInstance().collection("page_conversations/c1/messages").get();
        TestBackend.idle();
        assertEquals("hello", sent.getResult().getDocuments().get(0).get("msg"));
    }

    @Test
    public void openChatOnTheServerIsStoredAndOpenedOnceThenFromTheDevice() {
        HashMap<String, Object> me = new HashMap<>(), agent = new HashMap<>(), users = new HashMap<>(), usersE = new HashMap<>();
        // Both users share the same colour, category and type. Only their names differ, and only
        // the signed-in user u1 is listed in users_e.
        for (HashMap<String, Object> u : java.util.Arrays.asList(me, agent)) {
            u.put("color_code", "#112233");
            u.put("user_cat", "R");
            u.put("user_type", 1);
        }
        me.put("user_name", "Bob");
        agent.put("user_name", "Ann");
        users.put("u1", me);
        users.put("a1", agent);
        usersE.put("u1", 1);
        HashMap<String, Object> conv = new HashMap<>();
        // Every other string field the stored conversation may hold is set to empty, so parsing it
        // meets no missing field.
        for (String f : new String[]{"access_type", "browser", "browser_version", "color_code", "country", "cr_by", "cr_name",
                "from", "last_msg_id", "os", "os_version", "refferal_url", "region", "title"}) {
            conv.put(f, "");
        }
        conv.put("channel_id", "ch1");
        conv.put("page_title", "Sales");
        conv.put("pagekey", "p1");
        conv.put("status", 1);
        conv.put("cr_date", 5L);
        conv.put("last_update_date", new Timestamp(1_600_000_000L, 0));
        conv.put("users", users);
        conv.put("users_e", usersE);
        // The conversation is written straight into Firestore with pagekey p1 and status 1. Home
        // then finds it as an open chat of u1 and needs no callable.
        FirebaseFirestore.getInstance().collection("page_conversations").document("c9").set(conv, null);

        RapoMain main = SignedIn.home();
        Intent chat = tapChatNow(main);
        assertEquals("c9", chat.getStringExtra("conv_key"));
        // A second started activity would mean the chat was opened twice, once from the server
        // copy and once from the local one.
        assertNull("the chat opens once", shadowOf(main).getNextStartedActivity());
        // The Firestore Timestamp holds seconds, and the local store keeps milliseconds:
        // 1_600_000_000 s × 1000 = 1_600_000_000_000 ms.
        assertEquals(1_600_000_000_000L, OwnChannel.dao().getPageActiveChat("p1").getLastUpdateDate());

        // With the server document deleted, the same tap still opens c9, so the second open must
        // come from the chat kept on the device.
        FirebaseFirestore.getInstance().collection("page_conversations").document("c9").delete();
        assertEquals("c9", tapChatNow(main).getStringExtra("conv_key"));
    }

    @Test
    public void refusedChatShowsTheServersAnswer() {
        FirebaseFunctions.registerHandler("getPageConversation", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "fail");
            return r;
        });
        // A "fail" status starts no activity, so tapChatNow returns null.
        assertNull(tapChatNow(SignedIn.home()));
        assertEquals("New chat request failed!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatLinkOfAnUnknownPageAsksTheServerAndOpensTheChat() {
        // The link's page is not stored on the device. getPageDetails resolves it to page p7 of
        // channel ch7 with chat set to 1, and getPageConversation then gives conversation c7.
        FirebaseFunctions.registerHandler("getPageDetails", data -> {
            HashMap<String, Object> d = new HashMap<>(), r = new HashMap<>();
            d.put("pkey", "p7");
            d.put("chkey", "ch7");
            d.put("chat", 1);
            r.put("status", "ok");
            r.put("data", d);
            return r;
        });
        FirebaseFunctions.registerHandler("getPageConversation", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("conkey", "c7");
            return r;
        });
        // MainActivity receives the chat link as an ACTION_VIEW intent. The chat activity starts
        // only after both callables have answered, hence the idle before reading the started
        // intent.
        MainActivity start = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.links.example/chat/help"))).setup().get();
        TestBackend.idle();
        Intent chat = shadowOf(start).getNextStartedActivity();
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c7", chat.getStringExtra("conv_key"));
        assertEquals("p7", chat.getStringExtra("page_key"));
    }
}
