/*
 * Robolectric tests that drive the team invite dialog opened from the channel settings screen for
 * a channel the signed-in user owns. Setup registers handlers for two backend functions; each
 * handler records the payload it receives and replies with a status and a key. openInvite starts
 * the settings activity, taps the first team row and picks the first item of the resulting list
 * dialog, so the fragment tagged team_invite is shown. The tests then use the link switch, the
 * share button, an expired stored link and the message field, and check the recorded payloads, the
 * views and the team as read back from the DAO.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.model.RapoChannelTeam;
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
import org.robolectric.shadows.ShadowDialog;

/** The channel owner turns on a team's join link and shares it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TeamInviteTest {
    /**
     * Payloads from both functions, in arrival order, so index 0 is the first call in a test.
     * JUnit creates a new instance for each test, so the list starts empty every time.
     */
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private RapoChannelSettingsActivityView settings;
    private View dialog;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the account and channel are created, because it wipes backend state
        // and DAO singletons.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        OwnChannel.channel("c1", "Acme", "acme", "u1", 0);
        // One handler serves both function names, so calls interleaves link updates and message
        // updates.
        for (String fn : new String[]{"updateAgentInvite", "updateInviteMsg"}) {
            FirebaseFunctions.registerHandler(fn, data -> {
                Map<String, Object> sent = (Map<String, Object>) data;
                calls.add(sent);
                HashMap<String, Object> r = new HashMap<>();
                r.put("status", "ok");
                // Only an Integer action of 1 gets the key k9. Any other action, such as 0 when an
                // expired link is turned off, gets an empty key, which the expired-link test
                // expects to find stored.
                r.put("key", Integer.valueOf(1).equals(sent.get("action")) ? "k9" : "");
                return r;
            });
        }
    }

    static void touch(View v) {
        // DOWN followed by CANCEL delivers a touch to the view's listeners without the UP that
        // would count as a click, so each test performs the click separately.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
    }

    /** Settings, the team row, "Invite via link". */
    private void openInvite() {
        settings = Robolectric.buildActivity(RapoChannelSettingsActivityView.class, new Intent(RuntimeEnvironment.getApplication(),
                RapoChannelSettingsActivityView.class).putExtra("channelFBId", "c1")).setup().get();
        View row = ((LinearLayout) settings.findViewById(R.id.panelChannelTeams)).getChildAt(0);
        assertEquals("Sales (Chat)", ((TextView) row).getText().toString());
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Runs the main-looper work posted by the list item click, so the invite fragment is
        // attached before it is looked up by tag.
        TestBackend.idle();
        dialog = settings.getSupportFragmentManager().findFragmentByTag("team_invite").getView();
    }

    /** The invite dialog as the user sees it, written to target/screens/name.png. */
    private void shot(String name) throws Exception {
        OnScreen.frames();
        // The shot is taken of the fragment's Dialog window, not of the content view held in the
        // dialog field.
        Screens.shot(((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("team_invite")).getDialog(), name);
    }

    private String label(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void turningTheLinkOnStoresAndSharesIt() throws Exception {
        OwnChannel.team("c1", "t1", "Sales", 1);
        openInvite();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.labelTeamInviteOff).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.panelTeamInviteOn).getVisibility());
        shot("team-invite-off");
        View link = dialog.findViewById(R.id.switchTeamInviteViaLinkStatus);
        // The touch comes before performClick, so any touch-gated handling on the switch behaves
        // as it does for a real tap.
        touch(link);
        link.performClick();
        // Runs the callback from updateAgentInvite so the returned key reaches the views and the
        // DAO.
        TestBackend.idle();
        assertEquals("t1", calls.get(0).get("teamkey"));
        assertEquals("MI30", calls.get(0).get("duration"));
        assertEquals(1, calls.get(0).get("action"));
        assertEquals("https://links.example/join/k9", label(R.id.labelTeamInviteViaLinkURL));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.panelTeamInviteOn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.labelTeamInviteOff).getVisibility());
        shot("team-invite-on");
        // Reading the team back from the DAO proves the key and schedule were persisted, not only
        // displayed.
        RapoChannelTeam stored = OwnChannel.dao().getRapoChannelTeamByKey("t1");
        assertEquals("k9", stored.getInviteKey());
        assertEquals("MI30", stored.getInviteSchedule());
        dialog.findViewById(R.id.btnTeamInviteViaShare).performClick();
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.links.example/join/k9", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLinkQrCodeGoesOutAsAReadableContentUri() throws Exception {
        OwnChannel.team("c1", "t1", "Sales", 1);
        // The QR code needs an active link, so the switch is turned on and the looper idled before
        // the shared check runs.
        openInvite();
        View link = dialog.findViewById(R.id.switchTeamInviteViaLinkStatus);
        touch(link);
        link.performClick();
        TestBackend.idle();
        CircleShareTest.sharedQrCodes(settings, dialog);
    }

    @Test
    public void anExpiredLinkIsSwitchedOff() {
        RapoChannelTeam team = OwnChannel.team("c1", "t1", "Sales", 1);
        team.setInviteKey("old");
        team.setInviteSchedule("HO1");
        // The expiry is one minute (60,000 ms) in the past, so the dialog treats the link as
        // expired as soon as it opens.
        team.setInviteExpires(System.currentTimeMillis() - 60_000);
        OwnChannel.dao().updateChannelTeamJoinInvite(team);
        openInvite();
        // The label is checked before idling, so the expired state must appear when the dialog is
        // built; the turn-off call is only recorded after the idle that follows.
        assertEquals("Link Expired", label(R.id.labelLinkDurationLeft));
        TestBackend.idle();
        assertEquals(0, calls.get(0).get("action"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.labelTeamInviteOff).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.panelTeamInviteOn).getVisibility());
        assertEquals("", OwnChannel.dao().getRapoChannelTeamByKey("t1").getInviteKey());
    }

    @Test
    public void theInviteMessageIsSentAfterTypingStops() throws Exception {
        RapoChannelTeam team = OwnChannel.team("c1", "t1", "Sales", 1);
        team.setInviteKey("k1");
        team.setInviteSchedule("YE1");
        // 86,400,000 ms is one day ahead, so this link stays active and the message field applies
        // to it.
        team.setInviteExpires(System.currentTimeMillis() + 86_400_000L);
        OwnChannel.dao().updateChannelTeamJoinInvite(team);
        openInvite();
        EditText message = dialog.findViewById(R.id.txtTeamInviteMessage);
        touch(message);
        message.setText("Join our sales team");
        // The message is sent only after a pause in typing, so the test polls up to 100 times at
        // 100 ms (about ten seconds), idling the looper each round and stopping at the first
        // recorded call.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(100);
            TestBackend.idle();
        }
        assertEquals("k1", calls.get(0).get("ikey"));
        assertEquals("Join our sales team", calls.get(0).get("msg"));
        // Typing on in the focused field after that send sends the new text too.
        message.setText("Join our sales team today");
        // Waits the same way until a second payload arrives, so the assertions cannot read a
        // missing entry.
        for (int i = 0; i < 100 && calls.size() == 1; i++) {
            Thread.sleep(100);
            TestBackend.idle();
        }
        assertEquals(2, calls.size());
        assertEquals("Join our sales team today", calls.get(1).get("msg"));
    }
}
