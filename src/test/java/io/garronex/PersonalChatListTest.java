/*
 * Checks, under Robolectric, the home screen's personal chat list. Each test signs in as u1, seeds
 * chats, messages or function handlers through the PersonalChatData helpers, then opens home and
 * reads the list, its badges and its panels. The first test also switches tabs for screenshots and
 * filters to group chats. The last test checks that a user found without a chat opens the chat
 * screen with an empty conversation key.
 */
package io.garronex;

import static io.garronex.SignedIn.text;
import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The PERSONAL tab lists my synced chats (all / individual / group) with their unread counts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalChatListTest {
    /**
     * Set by openHomeAndSync and null before it, so tests can reach views outside the list.
     */
    private RapoMain main;

    @Before
    public void setUp() throws Exception {
        signInAs("u1", "Ann");
    }

    /**
     * Tests seed their data before calling this, so the list already reflects it when first read.
     */
    private RecyclerView openHomeAndSync() throws Exception {
        main = openHome();
        return main.findViewById(R.id.myRaposListView);
    }

    @Test
    public void syncedChatsAreListedNewestFirstWithUnreadCountsAndTabs() throws Exception {
        // The third argument sets the order: c2 at 9000 is newer than c1 at 5000, so Team is row 0
        // and Bob is row 1.
        conversation("c1", null, 5000, "u2:Bob", "u1:Ann");
        conversation("c2", "Team", 9000, "u1:Ann", "u2:Bob", "u3:Cy");
        // c9 does not include u1, so it is not one of Ann's chats, and the list holds 2 rows, not
        // 3.
        conversation("c9", null, 7000, "u8:Zed", "u9:Ike");
        message("c1", "m1", "u2", "Hi Ann", 4000, "u1", "u2");
        // Only c1 gets an unread count, of 2, so Bob's row shows 2 and Team's badge stays hidden.
        FirebaseFirestore.getInstance().collection("user_details").document("u1").collection("personal_counts").document("c1")
                .set(Collections.singletonMap("c1", 2), null);

        RecyclerView list = openHomeAndSync();

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Team", text(OnScreen.row(list, 0), R.id.txt_contact_name));
        View bob = OnScreen.row(list, 1);
        assertEquals("Bob", text(bob, R.id.txt_contact_name));
        assertEquals("2", text(bob, R.id.txt_unread_msg_count));
        assertEquals("Hi Ann", text(bob, R.id.txt_contact_last_msg));
        assertEquals(View.GONE, OnScreen.row(list, 0).findViewById(R.id.txt_unread_msg_count).getVisibility());
        // The individual badge shows because c1 has unread messages; the group badge stays hidden
        // because c2 has none.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtIndividualCount).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txtGroupCount).getVisibility());
        OnScreen.frames();
        Screens.shot(main, "home-business-tab");
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.mainTabLayout)).getTabAt(1).select();
        // After tab index 1 is selected a row is fetched again, so the list is laid out before the
        // shot.
        OnScreen.row(list, 0);
        OnScreen.frames();
        Screens.shot(main, "home-personal-chats");

        // The group filter leaves only c2, the one chat with a title and three members.
        main.findViewById(R.id.btnGroupChat).performClick();
        list = main.findViewById(R.id.myRaposListView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Team", text(OnScreen.row(list, 0), R.id.txt_contact_name));
    }

    @Test
    public void withoutChatsTheNewChatPanelShows() throws Exception {
        // The only chat lacks u1, so Ann has no chats and the new-chat panel is expected.
        conversation("c9", null, 7000, "u8:Zed", "u9:Ike");
        RecyclerView list = openHomeAndSync();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelNewPersonalChat).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.panelPersonalChats).getVisibility());
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.mainTabLayout)).getTabAt(1).select();
        OnScreen.frames();
        Screens.shot(main, "home-personal-new-chat");
    }

    @Test
    public void chatNowWithAUserWithoutAChatOpensANewOne() throws Exception {
        // The lookup answers a key and a name but no conkey, so there is no existing chat to open.
        com.google.firebase.functions.FirebaseFunctions.registerHandler("getUserByEmailOrPhone", data -> {
            java.util.HashMap<String, Object> r = new java.util.HashMap<>();
            r.put("status", "ok");
            r.put("key", "u4");
            r.put("name", "Dee");
            return r;
        });
        openHomeAndSync();
        ((android.widget.EditText) main.findViewById(R.id.txtSearchPagePermissionContact)).setText("dee@mail.example");
        TestBackend.idle();
        main.findViewById(R.id.btnChatNow).performClick();
        TestBackend.idle();
        // An empty conv_key extra means the chat screen was opened for a chat that does not exist
        // yet.
        assertEquals("", started(main, RapoChatActivity.class).getStringExtra("conv_key"));
    }
}
