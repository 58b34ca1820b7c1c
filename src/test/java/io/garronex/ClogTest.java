/*
 * Drives the page editor through to its team chat's member manager and checks what that screen
 * lists and what it sends when saved. setUp seeds state that every test shares: the local database
 * gets channel c1, its page p1 with clog conversation clog1, and the signed-in user u1 as a page
 * member. It also stores contact u2, makes Firestore's page_conversations/clog1 list u1 as its
 * only user, and records every addMember and updateMemberService call into calls. Each test
 * reaches the manager through openMembers, taps rows or buttons, runs TestBackend.idle so
 * callbacks land, then inspects calls or the screen. Each screen is built from the intent the
 * previous one started, so the path must be followed in order.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.TeamMember;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** A page's team chat ("CLOG") opened from the page editor, and its member manager. */
@RunWith(RobolectricTestRunner.class)
public class ClogTest {
    /**
     * Payloads the two registered cloud functions received, in arrival order, each with an added
     * "fn" key naming the function that got it; the tests read this only after TestBackend.idle
     * has let the save finish.
     */
    private final List<Map<String, Object>> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // reset runs first so backend data and function handlers from an earlier test cannot leak
        // into the state seeded below.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        ChannelDAO dao = ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        Channel channel = new Channel();
        channel.setFbId("c1");
        channel.setTitle("Acme");
        channel.setDomainUniqueId("acme");
        // addChannel returns the local row id that setChannelId links the page to, so the channel
        // must be stored before the page.
        long chId = dao.addChannel(channel);
        ChannelPage page = new ChannelPage();
        page.setFbID("p1");
        page.setChannelId(chId);
        page.setChannelFBID("c1");
        page.setUniqueName("sales");
        // This conversation id ties the local page to the Firestore document
        // page_conversations/clog1 written further down.
        page.setClogConversationFBID("clog1");
        dao.addChannelPage(page);
        TeamMember me = new TeamMember();
        me.setRapoId("u1");
        me.setPageFBID("p1");
        me.setName("Ann");
        me.setChatStatus(1);
        me.setChatRole(2);
        dao.addPageMember(me);
        // u2 is only a local contact, not in clog1's users, so the manager offers it as a
        // candidate; with u1 that makes the two rows openMembers waits for by default.
        PersonalChatData.contact("u2", "Bob", null, "");
        Map<String, Object> ann = new HashMap<>();
        ann.put("user_name", "Ann");
        ann.put("color_code", "#336699");
        ann.put("user_type", 0L);
        ann.put("status", 1L);
        // Firestore's Timestamp takes seconds and then nanoseconds.
        ann.put("join_date", new Timestamp(1_600_000_000L, 0));
        Map<String, Object> users = new HashMap<>();
        users.put("u1", ann);
        Map<String, Object> clog = new HashMap<>();
        clog.put("chkey", "c1");
        clog.put("pagekey", "p1");
        clog.put("users", users);
        // Only u1 is in the users map; the test that adds further users merges into this document
        // so u1 stays.
        FirebaseFirestore.getInstance().collection("page_conversations").document("clog1").set(clog, null);
        // One handler body serves both function names: it copies the request before adding "fn"
        // and always answers status ok, so no test here covers a failing save.
        for (String fn : new String[]{"addMember", "updateMemberService"}) {
            FirebaseFunctions.registerHandler(fn, data -> {
                Map<String, Object> sent = new HashMap<>((Map<String, Object>) data);
                sent.put("fn", fn);
                calls.add(sent);
                HashMap<String, Object> r = new HashMap<>();
                r.put("status", "ok");
                return r;
            });
        }
    }

    /** Page editor, its CLOG card, the team chat, its title: the member manager. */
    private ManageCLOGMembers openMembers() throws Exception {
        // The default count is two: u1, who is already a member, and the contact u2.
        return openMembers(2);
    }

    /** The member manager once its list shows the given number of rows. */
    private ManageCLOGMembers openMembers(int rows) throws Exception {
        // Opens the page editor with the Firestore ids from setUp, then builds each next screen
        // from the intent the previous one started, so a change to any of the three screens'
        // intents breaks every test here.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ChannelPageEdit.class).putExtra("channel_id", "c1").putExtra("page_id", "p1");
        ChannelPageEdit editor = Robolectric.buildActivity(ChannelPageEdit.class, edit).setup().get();
        // Runs pending backend work so the editor's loads have completed before its CLOG card is
        // clicked.
        TestBackend.idle();
        editor.findViewById(R.id.stepPageClog).performClick();
        Intent chatIntent = shadowOf(editor).getNextStartedActivity();
        // The chat screen learns through the "from" extra that the clog card opened it.
        assertEquals("clog", chatIntent.getStringExtra("from"));
        RapoChatActivity chat = Robolectric.buildActivity(RapoChatActivity.class, chatIntent).setup().get();
        TestBackend.idle();
        chat.findViewById(R.id.labelChatTitle).performClick();
        ManageCLOGMembers members = Robolectric.buildActivity(ManageCLOGMembers.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        StickyListHeadersListView list = members.findViewById(R.id.listRapoContacts);
        // The list fills asynchronously, so this waits on the adapter count, and the condition
        // holds only when exactly rows entries are present; one extra or missing row keeps it
        // false.
        SignedIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return members;
    }

    /** The contact's row, as the list's adapter builds it. */
    private static View row(ManageCLOGMembers members, String name) {
        StickyListHeadersListView list = members.findViewById(R.id.listRapoContacts);
        ListAdapter adapter = list.getAdapter();
        // Each row is built fresh through getView with no view to reuse, so it can be found
        // whether or not the list has laid it out; the first row whose name text matches wins when
        // names repeat.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.txt_contact_name)).getText().toString())) {
                return row;
            }
        }
        // Because a missing name throws, a bare row(...) call works as the assertion that the name
        // is listed.
        throw new AssertionError(name + " has no row");
    }

    /** Taps the contact's row. */
    private static void tap(ManageCLOGMembers members, String name) {
        // The click goes to contactRow inside a row that is not attached to the list, so it fires
        // that view's own click listener, not the list's item click.
        row(members, name).findViewById(R.id.contactRow).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void addAContactToThePageTeamChat() throws Exception {
        ManageCLOGMembers members = openMembers();
        // The card shows the channel's unique id "acme", not its title "Acme".
        assertEquals("acme", ((TextView) members.findViewById(R.id.labelCardChannelTitle)).getText().toString());
        tap(members, "Bob");
        // Selecting a non-member shows the update button; theCreatorCannotBeTakenOut checks that
        // it stays GONE when the selection is refused.
        assertEquals(View.VISIBLE, members.findViewById(R.id.btnUpdateCLOGMembers).getVisibility());
        // Lets frames draw so the screenshot shows the laid-out screen.
        OnScreen.frames();
        Screens.shot(members, "clog_members");
        members.findViewById(R.id.btnUpdateCLOGMembers).performClick();
        TestBackend.idle();
        // The two function calls may arrive in either order, so they are told apart by "fn"; this
        // expects calls to hold exactly those two entries.
        Map<String, Object> add = calls.get(0).get("fn").equals("addMember") ? calls.get(0) : calls.get(1);
        Map<String, Object> update = calls.get(0) == add ? calls.get(1) : calls.get(0);
        assertEquals("p1", add.get("pagekey"));
        // memberdata is a JSON string keyed by user id; the new member's first service is expected
        // to have type 3.
        JSONObject bob = new JSONObject((String) add.get("memberdata")).getJSONObject("u2");
        assertEquals("Bob", bob.getString("name"));
        assertEquals(3, bob.getJSONArray("services").getJSONObject(0).getInt("type"));
        // updateMemberService targets u1, and its mdata JSON array is expected to list type 1
        // first and then type 3.
        assertEquals("u1", update.get("memberkey"));
        JSONArray services = new JSONArray((String) update.get("mdata"));
        assertEquals(1, services.getJSONObject(0).getInt("type"));
        assertEquals(3, services.getJSONObject(1).getInt("type"));
        // After the save the session holds chat_members_updated as true.
        assertTrue(SignedIn.session().getBoolean("chat_members_updated", false));
    }

    @Test
    public void addSomeoneByEmailAddress() throws Exception {
        // The email lookup is an HTTP request: the garronex.http.host property points it at this
        // local server, whose one queued reply maps the address to user u3 with type E.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"data\":[{\"key\":\"u3\",\"type\":\"E\"}]}"));
        server.start();
        System.setProperty("garronex.http.host", server.url("/").toString());
        try {
            Map<String, Object> carol = new HashMap<>();
            carol.put("name", "Carol");
            carol.put("color_code", "#778899");
            // u3's name and colour are written under user_status/u3 in the Realtime Database, and
            // the saved memberdata is expected to carry that name.
            FirebaseDatabase.getInstance().getReference().child("user_status/u3").setValue(carol, null);
            ManageCLOGMembers members = openMembers();
            ((EditText) members.findViewById(R.id.txtSearchForManageMember)).setText("carol@mail.example");
            View add = members.findViewById(R.id.btnAddToCLOG);
            // The add button appears only once the typed text is accepted as an email, so the test
            // waits for it.
            SignedIn.await(() -> add.getVisibility() == View.VISIBLE);
            add.performClick();
            // The search field is cleared once the lookup has been handled, which marks when the
            // request can be checked.
            SignedIn.await(() -> ((EditText) members.findViewById(R.id.txtSearchForManageMember)).length() == 0);
            // The body is form-encoded: "data=" followed by a URL-encoded JSON array holding the
            // email and an empty thumb.
            assertEquals("data=" + URLEncoder.encode("[{\"email\":\"carol@mail.example\",\"thumb\":\"\"}]", "UTF-8"),
                    server.takeRequest().getBody().readUtf8());
            members.findViewById(R.id.btnUpdateCLOGMembers).performClick();
            TestBackend.idle();
            // u3 arrives in the same update as u2 would, separated again by the "fn" key.
            Map<String, Object> add3 = calls.get(0).get("fn").equals("addMember") ? calls.get(0) : calls.get(1);
            assertEquals("Carol", new JSONObject((String) add3.get("memberdata")).getJSONObject("u3").getString("name"));
        } finally {
            System.clearProperty("garronex.http.host");
            server.shutdown();
        }
    }

    /** A contact who signs in with Facebook shows that account's email on the Facebook line. */
    @Test
    public void aFacebookContactShowsItsEmailOnTheFacebookLine() throws Exception {
        // Contact u2 is changed in the local database before the manager opens, because rows are
        // built from stored contacts.
        ContactDAO contacts = ContactDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        Contact bob = contacts.getContactByRuId("u2");
        bob.setEmail("bob@mail.example");
        // The flag is an int; with 1 the row is expected to show the Facebook panel with the
        // stored email.
        bob.setHasFacebookLoggedIn(1);
        contacts.updateContactInfo(bob);
        View row = row(openMembers(), "Bob");
        assertEquals(View.VISIBLE, row.findViewById(R.id.panelHasFacebook).getVisibility());
        assertEquals("bob@mail.example", ((TextView) row.findViewById(R.id.txtFacebookEmailId)).getText().toString());
    }

    @Test
    public void membersWhoAreNotContactsAreListedUnderTheirOwnNames() throws Exception {
        Map<String, Object> dan = new HashMap<>();
        dan.put("user_name", "Dan");
        dan.put("color_code", "#996633");
        dan.put("user_type", 1L);
        dan.put("status", 1L);
        // merge keeps u1 and adds u5, who has no local contact, so that row's name can come only
        // from the conversation document.
        FirebaseFirestore.getInstance().collection("page_conversations").document("clog1")
                .set(Collections.singletonMap("users", Collections.singletonMap("u5", dan)), SetOptions.merge());
        TeamMember eve = new TeamMember();
        eve.setRapoId("u6");
        eve.setPageFBID("p1");
        eve.setName("Eve");
        // u6 is only a local page member, absent from the Firestore users map and from contacts.
        ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).addPageMember(eve);
        // Four rows are expected: u1, the contact u2, u5 from Firestore and u6 from the local
        // members.
        ManageCLOGMembers members = openMembers(4);
        row(members, "Ann");
        row(members, "Dan");
        row(members, "Eve");
    }

    @Test
    public void theCreatorCannotBeTakenOut() throws Exception {
        ManageCLOGMembers members = openMembers();
        // Tapping the signed-in creator's row is refused with a toast, and the selection stays
        // unchanged.
        tap(members, "Ann");
        assertEquals("Creator can not be removed!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, members.findViewById(R.id.btnUpdateCLOGMembers).getVisibility());
    }
}
