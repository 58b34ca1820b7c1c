/*
 * Tests the list of a page's conversations that the BUSINESS tab's chat counter opens.
 * Conversations are written straight into Firestore with a page key, a status and an update time.
 * RapoChatList starts on its "New" tab, which lists only the status-1 conversations of the
 * selected page, newest first. The All tab adds the other statuses, and tapping a row opens
 * RapoChatActivity with the keys of that conversation.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Browse a page's conversations (BUSINESS tab page chat counter → RapoChatList → RapoChatActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PageConversationsTest {
    private RapoMain main;

    @Before
    public void setUp() throws Exception {
        // Stores the signed-in user's own channel with page p1, whose row on the BUSINESS tab has
        // the chat counter.
        OwnChannel.store();
    }

    /** A page conversation of visitor name with the signed-in agent. */
    private static void conversation(String key, String page, String name, long status, long seconds) {
        // The users map holds the agent u1 and a visitor keyed "v-" plus the name. The list row
        // shows the visitor's name, which is how the tests tell rows apart.
        FirebaseFirestore.getInstance().collection("page_conversations").document(key).set(map("pagekey", page, "channel_id", "c1",
                "status", status, "msg", "hello from " + name, "last_update_date", new Timestamp(seconds, 0),
                "users", map("u1", map("name", "Ann"), "v-" + name, map("name", name, "color_code", "#224466"))), null);
    }

    private static String name(RecyclerView list, int i) {
        // Reads the contact name of the row at position i as the list laid it out.
        return ((TextView) row(list, i).findViewById(R.id.txt_contact_name)).getText().toString();
    }

    /** BUSINESS tab: open the channel, tap the page's chat counter. */
    private RapoChatList openConversations() {
        main = SignedIn.home();
        // The counter opens the list with the "New" tab selected. The intent is built into a real
        // RapoChatList, and the backend is then idled so the Firestore query has answered before
        // the test returns.
        OwnChannel.pageRow(main).findViewById(R.id.panelChannelPageChatCounts).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("New", next.getStringExtra("sel_tab_type"));
        RapoChatList list = Robolectric.buildActivity(RapoChatList.class, next).setup().get();
        TestBackend.idle();
        return list;
    }

    @Test
    public void openChatsShowFirstThenAllAndOneOpens() throws Exception {
        // Three conversations on p1 and one on p9. The New tab keeps the two status-1
        // conversations on p1 and sorts them by time: Pat (…900) comes before Vic (…000). Olga
        // (status 2) and Else (page p9) are left out.
        conversation("cv1", "p1", "Vic", 1, 1_700_000_000L);
        conversation("cv2", "p1", "Olga", 2, 1_700_000_500L);
        conversation("cv3", "p1", "Pat", 1, 1_700_000_900L);
        conversation("cv9", "p9", "Else", 1, 1_700_000_900L);
        RapoChatList screen = openConversations();
        assertEquals("Sales", ((TextView) screen.findViewById(R.id.labelChatListTitle)).getText().toString());
        RecyclerView chats = screen.findViewById(R.id.listPageChats);
        assertEquals(2, chats.getAdapter().getItemCount());
        assertEquals("Pat", name(chats, 0));
        assertEquals("Vic", name(chats, 1));
        screen.findViewById(R.id.tabChatAll).performClick();
        // The All tab lists all three p1 conversations by time: Pat, then Olga (…500), then Vic.
        // That is why row 2 opens cv1.
        assertEquals(3, chats.getAdapter().getItemCount());
        assertEquals("Olga", name(chats, 1));
        Screens.shot(screen, "page_chat_list");

        row(chats, 2).findViewById(R.id.myRapoItem).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("cv1", chat.getStringExtra("conv_key"));
        assertEquals("p1", chat.getStringExtra("page_key"));
        assertEquals("c1", chat.getStringExtra("channel_key"));
        // The chat activity is told it was opened from the business side, along with the page and
        // channel keys stored in the conversation.
        assertEquals("business", chat.getStringExtra("from"));
    }

    @Test
    public void pageWithoutOpenChatsSaysSo() {
        // The only conversation is closed (status 2), so the New tab is empty. The empty label
        // replaces the list, and the progress bar is hidden once the query has answered.
        conversation("cv2", "p1", "Olga", 2, 1_700_000_500L);
        RapoChatList screen = openConversations();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.listPageChats)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.labelNoChats).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.chatListProgressbar).getVisibility());
    }
}
