/*
 * Checks the info screen of a sent group message, reached by long-pressing the message in the chat
 * and tapping the info button. Setup gives the five-member conversation per-member receipts. u2
 * has rt and u3 has lt, both stamped 8000, which is after the message's 5000; u4 has none; u5 has
 * user_cat E. Each of the four lists therefore holds exactly one name. m1 also quotes m0 through
 * fmkey, which the second test reads back.
 */
package io.garronex;

import static io.garronex.SignedIn.text;
import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A sent group message's info lists who read it, who got it, who did not, and the email members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class MessageInfoTest {
    private ChatMessageDetails info;

    @Before
    public void setUp() throws Exception {
        signInAs("u1", "Ann");
        conversation("g1", "Team", 9000, "u1:Ann", "u2:Bob", "u3:Cy", "u4:Dee", "u5:Eve");
        Map<String, Object> receipts = new HashMap<>();
        // Dotted keys update single fields inside the users map of the conversation document
        // rather than replacing the whole map.
        receipts.put("users.u2.rt", at(8000));
        receipts.put("users.u3.lt", at(8000));
        receipts.put("users.u5.user_cat", "E");
        FirebaseFirestore.getInstance().document("personal_conversations/g1").update(receipts);
        message("g1", "m0", "u2", "Lunch?", 4000, "u1", "u2", "u3", "u4", "u5");
        message("g1", "m1", "u1", "Yes at noon", 5000, "u1", "u2", "u3", "u4", "u5");
        Map<String, Object> quote = new HashMap<>();
        quote.put("key", "m0");
        quote.put("msg", "Lunch?");
        FirebaseFirestore.getInstance().document("personal_conversations/g1/messages/m1").update(Map.of("fmkey", quote));

        RapoChatActivity chat = openChat(openHome(), 0);
        // Row 1 is m1, the later of the two messages and the one Ann sent.
        OnScreen.row(chat.findViewById(R.id.listChatMessages), 1).performLongClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnMessageInfo).getVisibility());
        chat.findViewById(R.id.btnMessageInfo).performClick();
        info = open(ChatMessageDetails.class, chat);
    }

    /**
     * Asserts that the list holds exactly one member and returns that row's name.
     */
    private String only(int list) {
        RecyclerView members = info.findViewById(list);
        assertEquals(1, members.getAdapter().getItemCount());
        return text(OnScreen.row(members, 0), R.id.txtReadReceiptUserName);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void membersAreSortedByReceipt() throws Exception {
        assertEquals("Yes at noon", text(info.getWindow().getDecorView(), R.id.txt_message));
        assertEquals("Bob", only(R.id.listMessageReadBy));
        assertEquals("Cy", only(R.id.listMessageDeliveredTo));
        assertEquals("Dee", only(R.id.listMessageUnDeliveredTo));
        assertEquals("Eve", only(R.id.listEmailUnDeliveredTo));
        // The email delivered card stays hidden, since Eve, the only email member, is in the
        // undelivered list.
        assertEquals(View.GONE, info.findViewById(R.id.cardEmailDeliveredTo).getVisibility());
        Screens.shot(info, "message-info");
    }

    @Test
    public void theQuoteOfTheMessageShowsAndATapOnItKeepsTheScreen() {
        View frame = info.findViewById(R.id.panelReceiverReplyFrame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals("Lunch?", text(frame, R.id.txtReplyFirstMessage));
        frame.performClick();
        assertEquals(false, info.isFinishing());
    }
}
