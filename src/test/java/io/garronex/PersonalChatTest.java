/*
 * Opens the one-to-one chat c1 between Ann (u1) and Bob from the PERSONAL list and checks what the
 * chat screen reads and writes. That covers rendered messages, the read marker and unread count,
 * sent text messages, quoted replies, and the copy that Bob's own sync keeps. setUp seeds one HTML
 * message from Bob and an unread count of 1, and each test opens the chat through
 * openChatFromList. messages() reads the stored messages back in time order, so index 0 is the
 * seeded m1 and index 1 is whatever the test sent.
 */
package io.garronex;

import static io.garronex.SignedIn.text;
import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChatMessage;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A personal chat opened from the list shows its messages (rich text) and sends text and replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class PersonalChatTest {
    private RapoChatActivity chat;

    @Before
    public void setUp() throws Exception {
        signInAs("u1", "Ann");
        conversation("c1", null, 5000, "u2:Bob", "u1:Ann");
        message("c1", "m1", "u2", "<b>Hi</b> Ann", 4000, "u1", "u2");
        FirebaseFirestore.getInstance().document("user_details/u1/personal_counts/c1").set(java.util.Collections.singletonMap("c1", 1), null);
    }

    /**
     * Local database access, used to check what the app stored after opening or syncing.
     */
    private static RapoChannelDAO chats() {
        return RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
    }

    private void openChatFromList() throws Exception {
        chat = openChat(openHome(), 0);
    }

    private List<DocumentSnapshot> messages() {
        return FirebaseFirestore.getInstance().collection("personal_conversations").document("c1").collection("messages")
                .orderBy("time", Query.Direction.ASCENDING).get().getResult().getDocuments();
    }

    /**
     * Types into the message box, taps send and idles the backend so the written message can be
     * read through messages().
     */
    private void send(String text) {
        ((EditText) chat.findViewById(R.id.txtChatMessage)).setText(text);
        chat.findViewById(R.id.btnSendChatMessage).performClick();
        TestBackend.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void readsTheChatAndSendsAMessage() throws Exception {
        openChatFromList();
        RecyclerView list = chat.findViewById(R.id.listChatMessages);
        assertEquals("Bob", text(chat.getWindow().getDecorView(), R.id.labelChatTitle));
        // The stored text has <b> tags, but the row shows it rendered, so its plain text is "Hi
        // Ann".
        assertEquals("Hi Ann", text(OnScreen.row(list, 0), R.id.txtMessage));
        // Opening the chat writes a read time for u1 into the conversation and clears the local
        // unread count of 1 set in setUp.
        assertTrue(FirebaseFirestore.getInstance().document("personal_conversations/c1").get().getResult()
                .get("users.u1.rt") instanceof Timestamp);
        assertEquals(0, chats().getPageConversationByKey("c1").getUnreadCount());

        // Whitespace-only text is not sent, so the count stays at the one seeded message.
        send("   ");
        assertEquals(1, messages().size());
        send("Hello Bob");

        DocumentSnapshot sent = messages().get(1);
        assertEquals("u1", sent.get("crBy"));
        assertEquals("Hello Bob", sent.get("msg"));
        // The new message is addressed to both members, and the conversation's own msg field
        // follows the last sent text.
        assertTrue(((List<?>) sent.get("users_e")).containsAll(java.util.Arrays.asList("u1", "u2")));
        assertEquals("Hello Bob", FirebaseFirestore.getInstance().document("personal_conversations/c1").get().getResult().get("msg"));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hello Bob", text(OnScreen.row(list, 1), R.id.txtMessage));
        OnScreen.frames();
        Screens.shot(chat, "personal-chat");
        chat.findViewById(R.id.btnChatAttach).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.panelChatAttachments).getVisibility());
        OnScreen.frames();
        Screens.shot(chat, "personal-chat-attach");
        // The input box is empty again after the message was sent.
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.txtChatMessage));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void repliesQuoteTheSelectedMessage() throws Exception {
        openChatFromList();
        RecyclerView list = chat.findViewById(R.id.listChatMessages);
        // A long press selects the message and shows the selection panel.
        OnScreen.row(list, 0).performLongClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.panelMessageSelection).getVisibility());
        OnScreen.frames();
        Screens.shot(chat, "personal-chat-selection");
        chat.findViewById(R.id.btnReplyMessage).performClick();
        // Reply opens EditReplyMsgActivity for a result. The test builds the editor from that
        // intent and hands its result back to the chat by hand with receiveResult.
        Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
        EditReplyMsgActivity editor = Robolectric.buildActivity(EditReplyMsgActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.txtEditReplyMsg)).setText("Hi yourself");
        Screens.shot(editor, "personal-chat-reply");
        editor.findViewById(R.id.btnSaveReplyMsg).performClick();
        shadowOf(chat).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestBackend.idle();

        // The reply carries fmkey, a map quoting the selected message's key and its raw stored
        // text, tags included.
        Map<?, ?> quote = (Map<?, ?>) messages().get(1).get("fmkey");
        assertEquals("m1", quote.get("key"));
        assertEquals("<b>Hi</b> Ann", quote.get("msg"));
        assertEquals(View.GONE, chat.findViewById(R.id.panelMessageSelection).getVisibility());
        View reply = OnScreen.row(list, 1);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.panelReceiverReplyFrame).getVisibility());
        reply.findViewById(R.id.panelReceiverReplyFrame).performClick();
        // Tapping the quoted frame of the reply must show no toast.
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherSideSyncsASentMessageWithItsTime() throws Exception {
        openChatFromList();
        send("Hello Bob");
        DocumentSnapshot sent = messages().get(1);
        // Bob's device: his sync reads what Ann's chat screen wrote.
        SignedIn.account("u2", "Bob");
        io.garronex.service.RapoDownloadPersonalConversations.enqueueWork(RuntimeEnvironment.getApplication(), "u2");
        TestJobs.run();
        RapoChatMessage synced = chats().getConversationMessageList(new String[]{sent.getId()}).get(0);
        // The synced local copy keeps the stored time in milliseconds and message type 1.
        assertEquals(sent.getTimestamp("time").toDate().getTime(), synced.getTime());
        assertEquals("Hello Bob", synced.getMsg());
        assertEquals(1, synced.getMsgType());
    }
}
