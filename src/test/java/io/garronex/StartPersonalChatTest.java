/*
 * Checks, under Robolectric, starting a personal chat from the new-chat screen, either by picking
 * a contact that has no chat or by searching by phone or email through getUserByEmailOrPhone.
 * setUp signs in as u1, seeds chat c1 with Bob and a contact Cy, opens home, and builds
 * NewChatActivity from the intent the new-chat button started. Each test registers the handlers it
 * needs, types into the search field, and follows the chat screen started, or the toasts and the
 * invite button.
 */
package io.garronex;

import static io.garronex.SignedIn.text;
import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** From the PERSONAL tab's new-chat button, start a one-to-one chat with a contact, or find a user by email or phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class StartPersonalChatTest {
    /**
     * Built in setUp; every test acts on this screen.
     */
    private NewChatActivity newChat;

    @Before
    public void setUp() throws Exception {
        signInAs("u1", "Ann");
        conversation("c1", null, 5000, "u2:Bob", "u1:Ann");
        contact("u3", "Cy", "cy@mail.example", "");
        serveChats();
        RapoMain main = openHome();
        main.findViewById(R.id.btnAddNewChat).performClick();
        // Robolectric does not launch started activities itself, so the intent is taken and its
        // activity is built and set up here.
        newChat = Robolectric.buildActivity(NewChatActivity.class, started(main, NewChatActivity.class)).setup().get();
        TestBackend.idle();
    }

    /**
     * Builds the chat screen from the intent newChat last started, then idles before the caller
     * reads it.
     */
    private RapoChatActivity openedChat() {
        RapoChatActivity chat = Robolectric.buildActivity(RapoChatActivity.class, started(newChat, RapoChatActivity.class)).setup().get();
        TestBackend.idle();
        return chat;
    }

    private void search(String text) {
        ((EditText) newChat.findViewById(R.id.txtSearchPagePermissionContact)).setText(text);
        TestBackend.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aContactWithoutChatGetsOneWithTheFirstMessage() throws Exception {
        StickyListHeadersListView contacts = newChat.findViewById(R.id.listRapoContacts);
        OnScreen.frames();
        Screens.shot(newChat, "new-chat");
        // The sticky-header list wraps each row, so getItem unwraps the first one, which is Cy's.
        View cy = ((se.emilsjolander.stickylistheaders.WrapperView) contacts.getListChildAt(0)).getItem();
        assertEquals("Cy", text(cy, R.id.txt_contact_name));
        cy.findViewById(R.id.contactRow).performClick();
        // The conversation document is checked only after the first message is sent.
        TestBackend.idle();
        RapoChatActivity chat = openedChat();
        assertEquals("Cy", text(chat.getWindow().getDecorView(), R.id.labelChatTitle));

        ((EditText) chat.findViewById(R.id.txtChatMessage)).setText("Hi Cy");
        chat.findViewById(R.id.btnSendChatMessage).performClick();
        TestBackend.idle();

        // The conversation exists only after the send. Cy's entry under users_e is 0 and there is
        // no title, as for a chat with no group name.
        DocumentSnapshot made = FirebaseFirestore.getInstance().document("personal_conversations/new2").get().getResult();
        assertEquals(0L, made.get("users_e.u3"));
        assertNull(made.get("title"));
        RecyclerView messages = chat.findViewById(R.id.listChatMessages);
        // One row: the message just sent.
        assertEquals(1, messages.getAdapter().getItemCount());
        assertEquals("Hi Cy", text(OnScreen.row(messages, 0), R.id.txtMessage));
    }

    @Test
    public void aPhoneNumberOfAUserWithAChatOpensThatChat() {
        FirebaseFunctions.registerHandler("getUserByEmailOrPhone", data -> {
            // The handler itself asserts that this search was sent as a phone lookup.
            assertEquals("phone", ((Map<?, ?>) data).get("type"));
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            // conkey c1 is Bob's existing chat, so Chat now opens c1 instead of a new chat.
            r.put("conkey", "c1");
            r.put("key", "u2");
            r.put("name", "Bob");
            r.put("color_code", "#446688");
            return r;
        });
        search("+4915112345678");
        // The button shows only once the lookup has answered with a user.
        assertEquals(View.VISIBLE, newChat.findViewById(R.id.btnChatNow).getVisibility());
        newChat.findViewById(R.id.btnChatNow).performClick();
        TestBackend.idle();
        RapoChatActivity chat = openedChat();
        assertEquals("c1", chat.getIntent().getStringExtra("conv_key"));
        assertEquals("Bob", text(chat.getWindow().getDecorView(), R.id.labelChatTitle));
    }

    @Test
    public void aUserFoundWithoutAChatOpensANewOne() {
        FirebaseFunctions.registerHandler("getUserByEmailOrPhone", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("key", "u4");
            r.put("name", "Dee");
            return r;
        });
        search("dee@mail.example");
        newChat.findViewById(R.id.btnChatNow).performClick();
        TestBackend.idle();
        // The reply has no conkey, so the chat screen gets an empty conv_key.
        assertEquals("", started(newChat, RapoChatActivity.class).getStringExtra("conv_key"));
    }

    @Test
    public void anUnknownEmailIsInvitedAndMyOwnEmailRefused() {
        final List<Object> invited = new java.util.ArrayList<>();
        FirebaseFunctions.registerHandler("getUserByEmailOrPhone", data -> {
            HashMap<String, Object> r = new HashMap<>();
            // Status fail means no user matched, which later brings up the invite button.
            r.put("status", "fail");
            return r;
        });
        FirebaseFunctions.registerHandler("sendEmailInvite", data -> {
            invited.add(((Map<?, ?>) data).get("email"));
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
        // The signed-in user's own address is refused with a toast before any invite can be
        // offered.
        search("u1@mail.example");
        newChat.findViewById(R.id.btnChatNow).performClick();
        TestBackend.idle();
        assertEquals("Sorry, You can not do self chat!!!", ShadowToast.getTextOfLatestToast());

        search("dee@mail.example");
        newChat.findViewById(R.id.btnChatNow).performClick();
        TestBackend.idle();
        // The failed lookup shows the invite button for the typed address.
        assertEquals(View.VISIBLE, newChat.findViewById(R.id.btnPersonalInvite).getVisibility());
        newChat.findViewById(R.id.btnPersonalInvite).performClick();
        TestBackend.idle();
        // Exactly one invite is sent, for the typed address; the search field is then cleared.
        assertEquals(java.util.Collections.singletonList("dee@mail.example"), invited);
        assertEquals("Invite email has been sent to dee@mail.example successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(newChat.getWindow().getDecorView(), R.id.txtSearchPagePermissionContact));
    }
}
