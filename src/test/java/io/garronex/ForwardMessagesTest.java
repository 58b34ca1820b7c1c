/*
 * Drives MessageForwardActivity under Robolectric from a source chat c1 holding two messages by
 * u3, whose local ids go in as the msgIds extra. Each test adds one recipient: a group chat, a
 * contact on the app, an SMS-only contact or a typed email address. It then taps that recipient's
 * row and the Forward button, and checks what arrived. Chat sends are read back from the Firestore
 * messages collection of the target chat through posted, and SMS sends from the SmsManager shadow.
 * Server chats are seeded by serverChat and by callable-function handlers each test registers, and
 * TestBackend.idle lets queued backend work run before the asserts.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Select messages in a chat, pick recipients on MessageForwardActivity and forward them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSms.class)
public class ForwardMessagesTest {
    private RapoChannelDAO chats;
    private ContactDAO contacts;
    /**
     * Ids of the messages to forward, as strings; a test may replace them before calling open so
     * that only its own messages are passed.
     */
    private String[] msgIds;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        RapoDBHelper db = RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication());
        chats = RapoChannelDAO.getInstance(db);
        contacts = ContactDAO.getInstance(db);
        // Type 1 chat with an empty title between u1 and u3: the source chat, which the group test
        // finds again in the forward.ckey field of each sent copy.
        chat("c1", 1, "", "u1", "u3");
        // Two text messages at times 1000 and 2000; each entry is the value addOrUpdateMessage
        // returns, turned into a string.
        msgIds = new String[]{message("m1", "Hello", 1000), message("m2", "See you", 2000)};
    }

    /**
     * Stores the chat first and then one member row per user key, using the key itself as the
     * member's name.
     */
    private void chat(String key, int type, String title, String... users) {
        RapoChat chat = new RapoChat();
        chat.setChatKey(key);
        chat.setType(type);
        chat.setTitle(title);
        chats.addOrUpdatePageConversation(chat);
        for (String user : users) {
            RapoChatUser chatUser = new RapoChatUser();
            chatUser.setUserKey(user);
            chatUser.setChatKey(key);
            chatUser.setUserName(user);
            chats.addOrUpdateConversationUser(chatUser);
        }
    }

    /**
     * Every message made here belongs to chat c1, has type 1 and is created by u3; only key, text
     * and time vary.
     */
    private String message(String key, String text, long time) {
        RapoChatMessage message = new RapoChatMessage();
        message.setMsgKey(key);
        message.setChatKey("c1");
        message.setMsg(text);
        message.setTp(1);
        message.setCrBy("u3");
        message.setTime(time);
        return String.valueOf(chats.addOrUpdateMessage(message));
    }

    /**
     * Stores a local contact; in these tests type 3 with a null user id is the SMS-only recipient,
     * and types 1 and 2 carry a user id.
     */
    private Contact contact(String user, String name, int type, String mobile) {
        Contact contact = new Contact();
        contact.setRapoUserId(user);
        contact.setDispName(name);
        contact.setType(type);
        contact.setMobileNo(mobile);
        contacts.addContact(contact);
        return contact;
    }

    private MessageForwardActivity open() {
        // Reads msgIds at call time, so a test that swapped the array beforehand forwards only its
        // own messages.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageForwardActivity.class).putExtra("msgIds", msgIds);
        MessageForwardActivity activity = Robolectric.buildActivity(MessageForwardActivity.class, intent).setup().get();
        // Idled once after setup, so work the activity queued while being created has run before
        // its views are read.
        TestBackend.idle();
        return activity;
    }

    /** Taps the row of the laid-out list that shows the given name; the Forward button then shows. */
    private void tapRow(MessageForwardActivity activity, String name) {
        SignedIn.later(50);
        // getWrappedList gives the inner ListView, whose children are only the rows laid out on
        // screen, so a name beyond the visible rows is not found.
        ListView rows = ((StickyListHeadersListView) activity.findViewById(R.id.listConversations)).getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.txt_contact_name);
            // Hidden labels are skipped, and the match is on the exact displayed text.
            if (label != null && label.isShown() && name.equals(label.getText().toString())) {
                // Nothing is selected yet, so the Forward button must still be gone before the
                // tap.
                assertEquals(View.GONE, activity.findViewById(R.id.btnForwardMessage).getVisibility());
                // The click goes to the myRapoItem view inside the row, not to the row view
                // itself.
                rows.getChildAt(i).findViewById(R.id.myRapoItem).performClick();
                SignedIn.later(50);
                assertTrue(activity.findViewById(R.id.btnForwardMessage).isShown());
                return;
            }
        }
        // Reached only when no laid-out row shows the name.
        throw new AssertionError("no row " + name);
    }

    private List<Map<String, Object>> posted(String chatKey) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        // The query result arrives in a success listener, so the list is filled only once idle has
        // run and stays empty if the query fails.
        FirebaseFirestore.getInstance().collection("personal_conversations").document(chatKey).collection("messages").get()
                .addOnSuccessListener(result -> {
                    for (QueryDocumentSnapshot doc : result) out.add(doc.getData());
                });
        TestBackend.idle();
        return out;
    }

    /** The personal chat document the server keeps for u1 and another user. */
    private static void serverChat(String key, String creator, String other) {
        Map<String, Object> user = new HashMap<>();
        user.put("color_code", "#336699");
        user.put("user_type", 0);
        user.put("join_date", Timestamp.now());
        Map<String, Object> users = new HashMap<>();
        users.put("u1", user);
        // The second member gets its own copy of the same fields, so the two entries are separate
        // maps.
        users.put(other, new HashMap<>(user));
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", "");
        doc.put("cr_date", Timestamp.now());
        doc.put("last_update_date", Timestamp.now());
        doc.put("cr_name", creator);
        doc.put("last_msg_id", "x");
        doc.put("users", users);
        // Merged, so writing the same key again adds to the stored document instead of replacing
        // it.
        FirebaseFirestore.getInstance().collection("personal_conversations").document(key).set(doc, SetOptions.merge());
    }

    @Test
    public void forwardsTheSelectedMessagesToAGroupChatAndReturnsToIt() throws Exception {
        // A type 2 chat titled Team between u1 and u2; tapRow finds it by that title.
        chat("g1", 2, "Team", "u1", "u2");
        MessageForwardActivity activity = open();
        tapRow(activity, "Team");
        activity.findViewById(R.id.btnForwardMessage).performClick();
        TestBackend.idle();

        List<Map<String, Object>> sent = posted("g1");
        assertEquals(2, sent.size());
        // The order of the two fetched documents isn't fixed, so the copy whose msg is Hello is
        // picked out.
        Map<String, Object> first = sent.get(0).get("msg").equals("Hello") ? sent.get(0) : sent.get(1);
        // The copy is credited to the signed-in u1, not to u3 who wrote the original.
        assertEquals("u1", first.get("crBy"));
        assertEquals("c1", ((Map<?, ?>) first.get("forward")).get("ckey"));
        assertTrue(first.get("time") instanceof Timestamp);
        // After a group forward the activity finishes with result code 7687 and a reload intent
        // naming the groups list and target chat g1.
        assertTrue(activity.isFinishing());
        assertEquals(7687, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("reload", result.getStringExtra("action"));
        assertEquals("groups", result.getStringExtra("from"));
        assertEquals("g1", result.getStringExtra("channel_conv_fbid"));
    }

    @Test
    public void aContactWhoseChatIsOnlyOnTheServerGetsEveryMessageInIt() throws Exception {
        // Contact u2 has no local conversation id; the getPersonalConv handler answers with p1,
        // the chat serverChat writes on the server.
        contact("u2", "Bob", 1, "+15550002");
        FirebaseFunctions.registerHandler("getPersonalConv", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("conkey", "p1");
            return r;
        });
        serverChat("p1", "Bob", "u2");
        // Lets the server chat be written before the activity opens.
        TestBackend.idle();

        MessageForwardActivity activity = open();
        tapRow(activity, "Bob");
        activity.findViewById(R.id.btnForwardMessage).performClick();
        TestBackend.idle();

        // Both messages land in p1; the contact is then linked to p1 locally, and p1 is stored
        // locally with the two members of the server document.
        assertEquals(2, posted("p1").size());
        assertEquals("p1", contacts.getContactByRuId("u2").getConversationId());
        assertEquals(2, chats.getPageConversationByKey("p1").getRapoChatUserList().size());
    }

    /** A contact on the app with whom a chat was started, not yet among the personal chats, gets the messages in it. */
    @Test
    public void aContactOnTheAppWithAStartedChatGetsEveryMessageInIt() throws Exception {
        // Built by hand so the contact already carries conversation id p1 when it is stored.
        Contact dan = new Contact();
        dan.setRapoUserId("u4");
        dan.setDispName("Dan");
        dan.setType(2);
        dan.setMobileNo("+15550004");
        dan.setConversationId("p1");
        contacts.addContact(dan);
        FirebaseFunctions.registerHandler("getPersonalConv", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("conkey", "p1");
            return r;
        });
        serverChat("p1", "Ann", "u4");
        MessageForwardActivity activity = open();
        tapRow(activity, "Dan");
        activity.findViewById(R.id.btnForwardMessage).performClick();
        TestBackend.idle();

        assertEquals(2, posted("p1").size());
    }

    /**
     * Native graphics and a fixed screen size are needed for the screenshot taken after the tap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aContactOnTheAppWithNoChatGetsANewChatWithThatContactAlone() throws Exception {
        contact("u2", "Bob", 1, "+15550002");
        contact("u4", "Dan", 2, "+15550004");
        // Collects the payload of each AddPersonalChat call.
        List<Map<?, ?>> asked = new ArrayList<>();
        // The server makes the chat of the caller and the given users, with the first message.
        FirebaseFunctions.registerHandler("AddPersonalChat", data -> {
            asked.add((Map<?, ?>) data);
            // The handler writes p2 on the server before replying with its key.
            serverChat("p2", "Ann", "u4");
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("conkey", "p2");
            return r;
        });
        MessageForwardActivity activity = open();
        tapRow(activity, "Dan");
        Screens.shot(activity, "forward-recipient-chosen");
        activity.findViewById(R.id.btnForwardMessage).performClick();
        TestBackend.idle();

        // One create call whose users JSON holds u4 alone, neither the other contact nor the
        // caller, with an empty gname.
        assertEquals(1, asked.size());
        JSONObject users = new JSONObject(asked.get(0).get("users").toString());
        assertEquals(1, users.length());
        assertTrue(users.has("u4"));
        assertEquals("", asked.get(0).get("gname"));
        // The first message travels with the create call; the other is posted into the new chat.
        assertEquals(1, posted("p2").size());
        // p2 is stored locally with the two members of the server document.
        assertEquals(2, chats.getPageConversationByKey("p2").getRapoChatUserList().size());
    }

    @Test
    public void anSmsContactGetsTheTextsAfterTheChargesAreAcceptedAndSmsIsAllowed() {
        // No user id and type 3: this recipient is reached by SMS.
        contact(null, "Carl", 3, "+15550003");
        MessageForwardActivity activity = open();
        tapRow(activity, "Carl");
        activity.findViewById(R.id.btnForwardMessage).performClick();
        // Forward first shows a dialog; its positive button accepts the charges, after which
        // SEND_SMS is requested.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric does not answer a permission request by itself, so the grant is set on the
        // shadow and the result callback is called by hand with request code 7686.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(7686, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The shadow keeps only the last send, so only the second message is checked.
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550003", sms.getDestinationAddress());
        assertEquals("See you", sms.getText());
        // The result intent then asks the chat to clear its selections.
        assertEquals("clear_selections", shadowOf(activity).getResultIntent().getStringExtra("action"));
    }

    @Test
    public void aTextLongerThanOneSmsReachesTheSmsContactWhole() {
        // 40 copies of a 23-character sentence joined by 39 spaces gives 40*23+39 = 959
        // characters, far beyond the 160 of one SMS.
        String text = String.join(" ", java.util.Collections.nCopies(40, "See you at the station."));
        // Replaces the setUp ids, so only this message is forwarded.
        msgIds = new String[]{message("m3", text, 3000)};
        contact(null, "Carl", 3, "+15550003");
        MessageForwardActivity activity = open();
        tapRow(activity, "Carl");
        activity.findViewById(R.id.btnForwardMessage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(7686, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Sent as a multipart message; joining the parts must give the text back unchanged.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550003", sms.getDestinationAddress());
        assertEquals(text, String.join("", sms.getParts()));
    }

    @Test
    public void theAddByEmailButtonShowsOnlyForAFullEmailAddressThatMatchesNoOne() {
        MessageForwardActivity activity = open();
        EditText search = activity.findViewById(R.id.txtForwardSearch);
        // Without a top-level domain the address is not full and the add button stays gone; with
        // .com it shows, since no contact matches.
        search.setText("bob@mail");
        assertEquals(View.GONE, activity.findViewById(R.id.btnAddToForward).getVisibility());
        search.setText("bob@mail.com");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAddToForward).getVisibility());
    }

    @Test
    public void theAddByEmailButtonCanBeTappedAgainAfterTheLookupFails() throws Exception {
        MockWebServer server = new MockWebServer();
        // A single 500 answer for the email lookup.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        // garronex.http.host points the app's HTTP calls at the mock server; finally clears it so
        // later tests don't use it.
        System.setProperty("garronex.http.host", server.url("/").toString());
        try {
            MessageForwardActivity activity = open();
            ((EditText) activity.findViewById(R.id.txtForwardSearch)).setText("bob@mail.com");
            View add = activity.findViewById(R.id.btnAddToForward);
            add.performClick();
            // Disabled while the lookup runs, so a second tap can't start another.
            assertFalse(add.isClickable());
            // Blocks until the lookup reaches the server.
            server.takeRequest();
            // Then waits until the failed lookup makes the button clickable again.
            SignedIn.await(add::isClickable);
        } finally {
            System.clearProperty("garronex.http.host");
            server.shutdown();
        }
    }

    /** An email address added as a recipient gets a new chat with that address, and the messages in it. */
    @Test
    public void anEmailAddressAddedAsARecipientGetsANewChatWithTheMessages() throws Exception {
        MockWebServer server = new MockWebServer();
        // The lookup answers that the address belongs to user u5 with type E.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"data\":[{\"key\":\"u5\",\"type\":\"E\"}]}"));
        server.start();
        System.setProperty("garronex.http.host", server.url("/").toString());
        Map<String, Object> status = new HashMap<>();
        status.put("name", "Eve");
        // u5's name is seeded under user_status in the realtime database.
        FirebaseDatabase.getInstance().getReference().child("user_status/u5").setValue(status, null);
        List<Map<?, ?>> asked = new ArrayList<>();
        FirebaseFunctions.registerHandler("AddPersonalChat", data -> {
            asked.add((Map<?, ?>) data);
            serverChat("p3", "Ann", "u5");
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("conkey", "p3");
            return r;
        });
        try {
            MessageForwardActivity activity = open();
            ((EditText) activity.findViewById(R.id.txtForwardSearch)).setText("eve@mail.com");
            activity.findViewById(R.id.btnAddToForward).performClick();
            server.takeRequest();
            // The Forward button shows once the lookup has added the address as a recipient.
            SignedIn.await(() -> activity.findViewById(R.id.btnForwardMessage).isShown());
            activity.findViewById(R.id.btnForwardMessage).performClick();
            TestBackend.idle();

            assertEquals(1, asked.size());
            // The create call names the recipient by the typed address, not by u5.
            assertTrue(new JSONObject(asked.get(0).get("users").toString()).has("eve@mail.com"));
            // One document in p3: the same split as a new chat with a contact on the app.
            assertEquals(1, posted("p3").size());
        } finally {
            System.clearProperty("garronex.http.host");
            server.shutdown();
        }
    }
}
