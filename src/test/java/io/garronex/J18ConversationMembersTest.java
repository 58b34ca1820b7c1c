package io.garronex;

import static io.garronex.SignedIn.text;
import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import io.garronex.adapter.TeamAddMemberStickyListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoTeamMemberSearchItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J18: a chat's title opens its members (group) or the other user's details; a member opens a one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class J18ConversationMembersTest {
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
        RapoChatActivity chat = openChat(openHome(), 0);
        chat.findViewById(R.id.labelChatTitle).performClick();
        GroupUserDetails members = open(GroupUserDetails.class, chat);
        assertEquals("Team", text(members.getWindow().getDecorView(), R.id.labelGroupTitle));
        assertEquals("3", text(members.getWindow().getDecorView(), R.id.txtGroupMemberCount));
        RecyclerView list = members.findViewById(R.id.listGroupMembers);
        View dee = OnScreen.row(list, 2);
        OnScreen.frames();
        Screens.shot(members, "group-details");
        assertEquals("Dee", text(dee, R.id.txtReadReceiptUserName));
        dee.performClick();
        TestBackend.idle();
        assertNull(shadowOf(members).getNextStartedActivity());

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
        assertEquals("Offline", text(screen, R.id.txtPersonalUserDetailsUserStatus));
        OnScreen.frames();
        Screens.shot(details, "chat-user-details");
    }

    private static RapoTeamMemberSearchItem teamMember(String uid, String name, int role, int status) {
        RapoChannelTeamMember m = new RapoChannelTeamMember();
        m.setKey(uid);
        m.setName(name);
        m.setColorCode("#446688");
        m.setStatus(status);
        RapoTeamMemberSearchItem item = new RapoTeamMemberSearchItem();
        item.setuId(uid);
        item.setItemType(1);
        item.setType(0);
        item.setRole(role);
        item.setTeamMember(m);
        return item;
    }

    /** The rows of a team's member picker (channel_group_add_member_list_item2, here TeamAddMemberStickyListAdapter's). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void teamMemberPickerRowsShowRolesAndContacts() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RapoTeamMemberSearchItem owner = teamMember("u4", "Dee", 0, 0);
        RapoTeamMemberSearchItem admin = teamMember("u5", "Eve", 2, 1);
        Contact bob = ContactDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).getContactByRuId("u2");
        bob.setHasMobileLoggedIn(1);
        bob.setHasEmailChat(1);
        bob.setUpdateStatus(1);
        RapoTeamMemberSearchItem contact = new RapoTeamMemberSearchItem();
        contact.setuId("u2");
        contact.setItemType(2);
        contact.setType(1);
        contact.setRole(1);
        contact.setContact(bob);
        List<RapoTeamMemberSearchItem> selected = new ArrayList<>(Arrays.asList(owner, admin));
        View dialog = host.getLayoutInflater().inflate(R.layout.rapo_channel_tracker_team, null);
        StickyListHeadersListView rows = new StickyListHeadersListView(host);
        rows.setAdapter(new TeamAddMemberStickyListAdapter(host, 5, Arrays.asList(owner, admin, contact),
                Arrays.asList(new ListGroup(0, 0, "Team members", 2), new ListGroup(1, 1, "Contacts", 1)), "", selected, "u1",
                ContactDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())), dialog,
                (ImageView) dialog.findViewById(R.id.btnUpdateChannelTeam)));
        host.setContentView(rows);
        OnScreen.frames();
        assertEquals("Dee : OWNER", text(rows.getListChildAt(0), R.id.txtMemberName));
        Screens.shot(host, "team-member-picker-rows");
    }
}
