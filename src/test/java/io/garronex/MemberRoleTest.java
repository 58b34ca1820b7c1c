/*
 * Robolectric tests drive the settings screen's dialog that takes a super admin (role 3) back to a
 * member (role 1). setUp seeds a signed-in owner and a channel with two teams and two members,
 * with Bob in both teams. It registers a fake updateChannelMemberRole function that records each
 * payload in calls, then opens the settings activity for channel c1. The helpers openBob, untick
 * and save click through the dialog tagged "super_admin_roleback" and idle the backend so that
 * replies are handled before the asserts. The tests check the payload sent, the DAO copy of Bob
 * and his row label across these cases: a normal save, the route from home, dropping every team,
 * closing the dialog mid-call and a failed call.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.model.RapoChannelTeamMember;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner takes a super admin back to a member, keeping the teams ticked. */
@RunWith(RobolectricTestRunner.class)
public class MemberRoleTest {
    /**
     * Every payload the fake function receives, in order; tests read its size to prove whether a
     * call was made at all.
     */
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private RapoChannelSettingsActivityView settings;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        OwnChannel.channel("c1", "Acme", "acme", "u1", 0);
        OwnChannel.team("c1", "t1", "Sales", 1);
        OwnChannel.team("c1", "t2", "Support", 2);
        OwnChannel.member("c1", "u1", "Ann", 0);
        // Bob (m2) starts at role 3 in teams t1 and t2; openBob checks that his row shows this as
        // "Super admin".
        OwnChannel.member("c1", "m2", "Bob", 3, "t1", "t2");
        // Answers "ok" by default; tests that need a different answer register their own handler
        // under the same name after setUp.
        FirebaseFunctions.registerHandler("updateChannelMemberRole", data -> {
            calls.add((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
        // The channel key travels in the channelFBId extra, the same extra the home screen's
        // intent carries in ownerReachesTheDialogFromHome.
        settings = Robolectric.buildActivity(RapoChannelSettingsActivityView.class, new Intent(RuntimeEnvironment.getApplication(),
                RapoChannelSettingsActivityView.class).putExtra("channelFBId", "c1")).setup().get();
    }

    /**
     * Member rows are the panel's direct children in seeding order: 0 is Ann the owner and 1 is
     * Bob.
     */
    private TextView memberRow(int i) {
        return (TextView) ((LinearLayout) settings.findViewById(R.id.panelChannelMembers)).getChildAt(i);
    }

    /** Opens Bob's dialog and returns its team rows (Sales, Support). */
    private RecyclerView openBob() {
        // Precondition: Bob must still be shown as super admin, because his row opens this dialog
        // only in that role.
        assertEquals("Bob : Super admin", memberRow(1).getText().toString());
        memberRow(1).performClick();
        // Idling lets the dialog fragment commit before it is looked up by its tag.
        TestBackend.idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("super_admin_roleback");
        return dialog.getView().findViewById(R.id.listMemberTeams);
    }

    /** Taps the tick box of team row i as the dialog lays it out. */
    private static void untick(RecyclerView teams, int i) {
        // Both teams start ticked, so one click on a row's box drops that team from what is kept.
        OnScreen.row(teams, i).findViewById(R.id.chkMemberTeam).performClick();
    }

    /**
     * Looks the dialog up by tag each time instead of holding a reference, then idles so the call
     * and its reply handling finish before the asserts.
     */
    private void save() {
        settings.getSupportFragmentManager().findFragmentByTag("super_admin_roleback").getView()
                .findViewById(R.id.btnRollbackSuperAdmin).performClick();
        TestBackend.idle();
    }

    @Test
    public void superAdminBecomesMemberOfTheTeamsKept() throws Exception {
        RecyclerView teams = openBob();
        // Row 1 is Support (t2); Sales (t1) stays ticked.
        untick(teams, 1);
        save();
        // Worked payload: role 1 (member), teams {"t1":2} for the kept team and del_teams {"t2":2}
        // for the dropped one, both as JSON strings.
        assertEquals(1, calls.size());
        assertEquals("m2", calls.get(0).get("memberkey"));
        assertEquals(1, calls.get(0).get("role"));
        assertEquals("{\"t1\":2}", calls.get(0).get("teams"));
        assertEquals("{\"t2\":2}", calls.get(0).get("del_teams"));
        assertEquals("Member channel role get updated successfully!!!", ShadowToast.getTextOfLatestToast());
        // The local DAO copy is updated as well: role 1 and only t1 left.
        RapoChannelTeamMember bob = OwnChannel.dao().getChannelMember("c1", "m2");
        assertEquals(1, bob.getChannelRole());
        assertEquals(1, bob.getMemberTeams().size());
        assertEquals("t1", bob.getMemberTeams().get(0).getKey());
        // The row label is refreshed in place, without reopening the screen.
        assertEquals("Bob : Member", memberRow(1).getText().toString());
    }

    /** From home: the owner opens the channel, its settings, and Bob's row there opens the dialog. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void ownerReachesTheDialogFromHome() throws Exception {
        RapoMain main = SignedIn.home();
        RecyclerView channels = main.findViewById(R.id.listRapoChannels);
        // The title tap selects the channel's row, and the edit button then starts settings for a
        // result; the captured intent proves home passes the right channel key.
        OnScreen.row(channels, 0).findViewById(R.id.panelChannelTitle).performClick();
        OnScreen.row(channels, 0).findViewById(R.id.btnEditChannel).performClick();
        TestBackend.idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(RapoChannelSettingsActivityView.class, started.intent).setup().get();
        RecyclerView teams = openBob();
        assertEquals("Sales", ((TextView) OnScreen.row(teams, 0).findViewById(R.id.labelMemberTeamName)).getText().toString());
        assertEquals("Bob", ((TextView) teams.getRootView().findViewById(R.id.labelMemberName)).getText().toString());
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("super_admin_roleback");
        // The method's GraphicsMode and Config set native rendering and a 360x640 xxhdpi screen
        // for this shot.
        Screens.shot(dialog.getDialog(), "super_admin_roleback");
    }

    @Test
    public void droppingEveryTeamAsksFirst() {
        RecyclerView teams = openBob();
        untick(teams, 0);
        untick(teams, 1);
        // Saving with no team ticked raises a confirmation alert instead of calling the function.
        save();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, calls.size());
        // Cancelling the alert leaves the call unmade.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.idle();
        assertEquals(0, calls.size());
        save();
        // Confirming on the second save sends an empty teams map and leaves Bob in no team
        // locally.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        assertEquals("{}", calls.get(0).get("teams"));
        assertTrue(OwnChannel.dao().getChannelMember("c1", "m2").getMemberTeams().isEmpty());
    }

    /** The dialog is closed while the call runs: the answer still takes Bob back to a member. */
    @Test
    public void closingTheDialogBeforeTheAnswerKeepsTheUpdate() {
        // The returned team list is not needed; only the dialog's view is kept, for its close
        // button.
        openBob();
        View view = settings.getSupportFragmentManager().findFragmentByTag("super_admin_roleback").getView();
        // This handler closes the dialog inside the call, before the screen gets the reply, and
        // idles so the dismissal is processed first.
        FirebaseFunctions.registerHandler("updateChannelMemberRole", data -> {
            calls.add((Map<String, Object>) data);
            // The user closes the dialog before the server answers.
            view.findViewById(R.id.btnCloseTeamInvite).performClick();
            TestBackend.idle();
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
        save();
        // With the dialog gone, the reply is still applied: one call, role 1 and a "Member" label.
        assertEquals(null, settings.getSupportFragmentManager().findFragmentByTag("super_admin_roleback"));
        assertEquals(1, calls.size());
        assertEquals(1, OwnChannel.dao().getChannelMember("c1", "m2").getChannelRole());
        assertEquals("Bob : Member", memberRow(1).getText().toString());
    }

    @Test
    public void aFailedCallKeepsTheSuperAdmin() {
        // A throwing handler stands for a failed call; its message shows up after "Error :" in the
        // toast.
        FirebaseFunctions.registerHandler("updateChannelMemberRole", data -> {
            throw new Exception("offline");
        });
        openBob();
        save();
        assertEquals("Error :offline", ShadowToast.getTextOfLatestToast());
        // The save button is enabled again so the user can retry, and Bob keeps role 3 locally.
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("super_admin_roleback").getView()
                .findViewById(R.id.btnRollbackSuperAdmin).isEnabled());
        assertEquals(3, OwnChannel.dao().getChannelMember("c1", "m2").getChannelRole());
    }
}
