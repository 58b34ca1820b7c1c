/*
 * Robolectric tests that drive group chat creation from the new-chat screen and from the home
 * screen's group controls, then edit a group's members from its open chat. Each test taps contact
 * rows through tapContact, sets a title and presses the create button. Depending on the path, it
 * then checks the Firestore group document, the extras of the started RapoChatActivity intent, the
 * latest toast, or the edit screen's result code. Tests that call updateChatUsers register their
 * own handler, which decides the call's reply.
 */
package io.garronex;

import static io.garronex.SignedIn.text;
import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Create a group chat (new-chat screen or the empty PERSONAL tab) and change a group's members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class GroupChatTest {
    /**
     * Runs before every test, so each one starts signed in as u1 "Ann" with Bob (u2) and Cy (u3)
     * as contacts, and serveChats is set up after the contacts are seeded.
     */
    @Before
    public void setUp() throws Exception {
        signInAs("u1", "Ann");
        contact("u2", "Bob", "bob@mail.example", "");
        contact("u3", "Cy", "cy@mail.example", "");
        serveChats();
    }

    /**
     * Builds each row fresh from the adapter (no convertView), so it works without a laid-out
     * list, and clicks the contactRow of every row whose name matches; no match clicks nothing and
     * does not fail. The backend is idled afterwards so the click's effects settle before the
     * caller asserts.
     */
    private static void tapContact(StickyListHeadersListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.txt_contact_name))) row.findViewById(R.id.contactRow).performClick();
        }
        TestBackend.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aNewGroupIsMadeWithItsTitleAndFirstMessage() throws Exception {
        // A conversation with Bob is seeded here, while theEmptyPersonalTabPicksAGroup seeds none
        // and finds the group controls on the home screen itself.
        conversation("c1", null, 5000, "u2:Bob", "u1:Ann");
        RapoMain main = openHome();
        main.findViewById(R.id.btnAddNewChat).performClick();
        NewChatActivity newChat = open(NewChatActivity.class, main);
        // Group mode must be chosen before the contacts are tapped; picking Bob and Cy is what
        // makes the create button visible, as the next assertion checks.
        newChat.findViewById(R.id.labelGroupChat).performClick();
        StickyListHeadersListView contacts = newChat.findViewById(R.id.listRapoContacts);
        tapContact(contacts, "Bob");
        tapContact(contacts, "Cy");
        assertEquals(View.VISIBLE, newChat.findViewById(R.id.btnCreateGroupChat).getVisibility());
        OnScreen.frames();
        Screens.shot(newChat, "new-group-chat");
        // The first press has no title yet, so it is refused with a toast and no chat opens; the
        // title is filled in before the second press.
        newChat.findViewById(R.id.btnCreateGroupChat).performClick();
        assertEquals("Please enter group title!!!", ShadowToast.getTextOfLatestToast());

        ((EditText) newChat.findViewById(R.id.txtGroupChatTitle)).setText("Team");
        newChat.findViewById(R.id.btnCreateGroupChat).performClick();
        RapoChatActivity chat = open(RapoChatActivity.class, newChat);
        assertEquals("Team", text(chat.getWindow().getDecorView(), R.id.labelChatTitle));
        ((EditText) chat.findViewById(R.id.txtChatMessage)).setText("Welcome");
        chat.findViewById(R.id.btnSendChatMessage).performClick();
        TestBackend.idle();

        // The group is read back under the key new2: the title is Team, and users_e has three
        // entries, Ann plus Bob and Cy.
        DocumentSnapshot group = FirebaseFirestore.getInstance().document("personal_conversations/new2").get().getResult();
        assertEquals("Team", group.get("title"));
        assertEquals(3, ((Map<?, ?>) group.get("users_e")).size());
        assertEquals("Welcome", text(OnScreen.row(chat.findViewById(R.id.listChatMessages), 0), R.id.txtMessage));
        // The invite button only matters in group chats; GroupInviteLinkTest exercises it.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnChatGroupInvite).getVisibility());
        OnScreen.frames();
        Screens.shot(chat, "group-chat");
    }

    @Test
    public void theEmptyPersonalTabPicksAGroup() throws Exception {
        RapoMain main = openHome();
        main.findViewById(R.id.labelGroupChat).performClick();
        StickyListHeadersListView contacts = main.findViewById(R.id.listRapoContacts);
        tapContact(contacts, "Cy");
        ((EditText) main.findViewById(R.id.txtGroupChatTitle)).setText("Pair");
        main.findViewById(R.id.btnCreateGroupChat).performClick();
        // From the home screen the create button does not write a document; it only starts
        // RapoChatActivity with "from" set to group, the title, and new_conv_users as a JSON array
        // of the picked contacts.
        Intent group = started(main, RapoChatActivity.class);
        assertEquals("group", group.getStringExtra("from"));
        assertEquals("Pair", group.getStringExtra("group_title"));
        JSONArray users = new JSONArray(group.getStringExtra("new_conv_users"));
        // Only Cy was picked, so the array holds one entry, u3; the signed-in user is not in it.
        assertEquals(1, users.length());
        assertEquals("u3", users.getJSONObject(0).getString("id"));
    }

    @Test
    public void aRowReusedForAnotherMemberLeavesTheAdminPickedOnItsFormerMember() throws Exception {
        RapoMain main = openHome();
        main.findViewById(R.id.labelGroupChat).performClick();
        StickyListHeadersListView contacts = main.findViewById(R.id.listRapoContacts);
        tapContact(contacts, "Bob");
        tapContact(contacts, "Cy");
        // A new row is built for Bob, and its role switch is pressed; the next steps reuse this
        // same View for Cy.
        View row = contacts.getAdapter().getView(position(contacts, "Bob"), null, contacts);
        row.findViewById(R.id.switchMemberRole).performClick();
        // The list scrolls: Bob's row view is bound to Cy.
        contacts.getAdapter().getView(position(contacts, "Cy"), row, contacts);
        assertEquals("Cy", text(row, R.id.txt_contact_name));

        ((EditText) main.findViewById(R.id.txtGroupChatTitle)).setText("Pair");
        // The users array must still credit the pick to Bob, since the reused row now shows Cy.
        main.findViewById(R.id.btnCreateGroupChat).performClick();
        JSONArray users = new JSONArray(started(main, RapoChatActivity.class).getStringExtra("new_conv_users"));
        assertEquals(2, users.length());
        for (int i = 0; i < users.length(); i++) {
            String name = users.getJSONObject(i).getString("name");
            // Bob must have role 1 and every other member role 0; the member's name is the
            // assertion message, so a failure names the wrong row.
            assertEquals(name, name.equals("Bob") ? 1 : 0, users.getJSONObject(i).getInt("role"));
        }
    }

    /**
     * Searches the adapter linearly for a Contact whose display name matches and returns its
     * position; a missing name throws an AssertionError naming it, so the test fails with a clear
     * message.
     */
    private static int position(StickyListHeadersListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((io.garronex.model.Contact) list.getAdapter().getItem(i)).getDispName())) return i;
        }
        throw new AssertionError("not listed: " + name);
    }

    @Test
    public void aGroupsMembersAreChangedFromItsChat() throws Exception {
        // Group g1, titled Team, starts with Ann and Bob, so only Cy is new in the edit below.
        conversation("g1", "Team", 5000, "u1:Ann", "u2:Bob");
        // The handler behaves as the backend would: it parses the users JSON string, whose keys
        // are uids and whose arrays start with the user type, and adds each new member to the
        // group document in a single update, then replies with status ok.
        FirebaseFunctions.registerHandler("updateChatUsers", data -> {
            JSONObject users = new JSONObject((String) ((Map<?, ?>) data).get("users"));
            DocumentReference doc = FirebaseFirestore.getInstance().document("personal_conversations/" + ((Map<?, ?>) data).get("conkey"));
            Map<String, Object> change = new HashMap<>();
            for (Iterator<String> it = users.keys(); it.hasNext(); ) {
                String uid = it.next();
                // Uids already under users are skipped, so Ann and Bob stay untouched and only Cy
                // gets a users entry and a users_e entry of 0.
                if (doc.get().getResult().get("users." + uid) != null) continue;
                Map<String, Object> user = new HashMap<>();
                user.put("user_name", NAMES.get(uid));
                user.put("color_code", "#446688");
                user.put("user_type", users.getJSONArray(uid).getInt(0));
                change.put("users." + uid, user);
                change.put("users_e." + uid, 0);
            }
            doc.update(change);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
        RapoMain main = openHome();
        // Opens the first row of the chat list, which is g1, the only conversation.
        RapoChatActivity chat = openChat(main, 0);
        // A long press on the title is what opens NewChatActivity in edit mode for the group.
        chat.findViewById(R.id.labelChatTitle).performLongClick();
        NewChatActivity edit = open(NewChatActivity.class, chat);
        StickyListHeadersListView contacts = edit.findViewById(R.id.listRapoContacts);
        tapContact(contacts, "Cy");
        edit.findViewById(R.id.btnCreateGroupChat).performClick();
        TestBackend.idle();
        SignedIn.later(1000);

        // The edit screen finishes with result code 4433, and the chat's member list grows to
        // three, Ann, Bob and Cy.
        assertEquals(4433, shadowOf(edit).getResultCode());
        RecyclerView members = chat.findViewById(R.id.listChatMembers);
        assertEquals(3, members.getAdapter().getItemCount());
    }

    @Test
    public void aRefusedMemberChangeCanBeTriedAgain() throws Exception {
        conversation("g1", "Team", 5000, "u1:Ann", "u2:Bob");
        // Every call gets status fail, so the update is refused.
        FirebaseFunctions.registerHandler("updateChatUsers", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "fail");
            return r;
        });
        RapoChatActivity chat = openChat(openHome(), 0);
        chat.findViewById(R.id.labelChatTitle).performLongClick();
        NewChatActivity edit = open(NewChatActivity.class, chat);
        tapContact(edit.findViewById(R.id.listRapoContacts), "Cy");
        edit.findViewById(R.id.btnCreateGroupChat).performClick();
        TestBackend.idle();

        assertEquals("Update group chat failed!!!", ShadowToast.getTextOfLatestToast());
        // After the failure toast, the create button is enabled again, so the same change can be
        // sent once more.
        assertTrue(edit.findViewById(R.id.btnCreateGroupChat).isEnabled());
    }

    @Test
    public void aNewEmailThatCannotBeAddedSaysSo() throws Exception {
        // The server answers the single add request with status error; the system property points
        // the app's HTTP host at it.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"status\":\"error\"}"));
        server.start();
        System.setProperty("garronex.http.host", server.url("/").toString());
        try {
            RapoMain main = openHome();
            main.findViewById(R.id.btnAddNewChat).performClick();
            NewChatActivity newChat = open(NewChatActivity.class, main);
            newChat.findViewById(R.id.labelGroupChat).performClick();
            ((EditText) newChat.findViewById(R.id.txtSearchPagePermissionContact)).setText("dee@mail.example");
            TestBackend.idle();
            View add = newChat.findViewById(R.id.btnAddToPagePermissions);
            add.performClick();
            // Blocks until the app has actually sent the request, so the wait below starts after
            // it.
            server.takeRequest();
            // The add button becomes clickable again once the request has finished, and only then
            // is the failure toast checked.
            SignedIn.await(add::isClickable);
            assertEquals("Add to group failed!!!", ShadowToast.getTextOfLatestToast());
        } finally {
            // Done in finally so that a failed assertion still clears the host property and stops
            // the server, leaving later tests unaffected.
            System.clearProperty("garronex.http.host");
            server.shutdown();
        }
    }
}
