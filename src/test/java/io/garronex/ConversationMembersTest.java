/*
 * Checks what tapping a chat's title opens. A group opens GroupUserDetails, which lists its
 * members, and tapping a stored contact there opens the one-to-one chat that already exists. A
 * one-to-one chat opens ConversationUserDetails, which shows the other user's stored email and
 * phone. setUp signs in u1, stores u2 as a contact and serves conversations through
 * PersonalChatData's statically imported helpers. Each test then creates its conversations and
 * opens home row 0 through openChat.
 */
package io.garronex;

import static io.garronex.SignedIn.text;
import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A chat's title opens its members (group) or the other user's details; a member opens a one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class ConversationMembersTest {
    @Before
    public void setUp() throws Exception {
        signInAs("u1", "Ann");
        contact("u2", "Bob", "bob@mail.example", "+4915112345678");
        serveChats();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aGroupMemberOpensTheOneToOneChat() throws Exception {
        conversation("c1", null, 3000, "u2:Bob", "u1:Ann");
        conversation("g1", "Team", 9000, "u1:Ann", "u2:Bob", "u4:Dee");
        // Row 0 is the group g1 here, as the title check below confirms.
        RapoChatActivity chat = openChat(openHome(), 0);
        chat.findViewById(R.id.labelChatTitle).performClick();
        GroupUserDetails members = open(GroupUserDetails.class, chat);
        assertEquals("Team", text(members.getWindow().getDecorView(), R.id.labelGroupTitle));
        // The count includes the signed-in user, so three for u1, u2 and u4.
        assertEquals("3", text(members.getWindow().getDecorView(), R.id.txtGroupMemberCount));
        RecyclerView list = members.findViewById(R.id.listGroupMembers);
        // Row 2 is u4, who is not a stored contact; tapping it starts nothing.
        View dee = OnScreen.row(list, 2);
        OnScreen.frames();
        Screens.shot(members, "group-details");
        assertEquals("Dee", text(dee, R.id.txtReadReceiptUserName));
        dee.performClick();
        TestBackend.idle();
        assertNull(shadowOf(members).getNextStartedActivity());

        // Row 1 is u2, whose tap opens the existing chat c1 instead of a new one, and the stored
        // contact keeps c1 as its conversation id.
        OnScreen.row(list, 1).performClick();
        TestBackend.idle();
        RapoChatActivity bob = open(RapoChatActivity.class, members);
        assertEquals("c1", bob.getIntent().getStringExtra("conv_key"));
        assertEquals("Bob", text(bob.getWindow().getDecorView(), R.id.labelChatTitle));
        assertEquals("c1", ContactDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()))
                .getContactByRuId("u2").getConversationId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aOneToOneChatShowsTheOtherUsersDetails() throws Exception {
        conversation("c1", null, 3000, "u2:Bob", "u1:Ann");
        RapoChatActivity chat = openChat(openHome(), 0);
        chat.findViewById(R.id.labelChatTitle).performClick();
        ConversationUserDetails details = open(ConversationUserDetails.class, chat);
        View screen = details.getWindow().getDecorView();
        assertEquals(View.VISIBLE, details.findViewById(R.id.panelPersonalChannelUserDetails).getVisibility());
        assertEquals("Bob", text(screen, R.id.txtPersonalUserDetailsName));
        assertEquals("bob@mail.example", text(screen, R.id.txtPersonalUserDetailsEmail));
        assertEquals("+4915112345678", text(screen, R.id.txtPersonalUserDetailsPhone));
        // No presence data is written for u2 in this test, and the status reads Offline.
        assertEquals("Offline", text(screen, R.id.txtPersonalUserDetailsUserStatus));
        OnScreen.frames();
        Screens.shot(details, "chat-user-details");
    }
}
