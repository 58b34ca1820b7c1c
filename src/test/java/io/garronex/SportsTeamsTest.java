/*
 * Covers creating and editing sports teams from a channel's settings, and opening a page's
 * tournaments in the web console. setUp signs in, creates channel c1 owned by the user and
 * registers one handler each for addChannelTeam and updateChannelTeam. Both handlers copy the
 * request into calls, tagged with the function name under fn. Team dialogs are reached through
 * TrackersTest helpers and found by the fragment tag channel_team. The settings field keeps the
 * screen so that later asserts can read its team rows.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannelPage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Sports teams (channel settings) and a page's tournaments console. */
@RunWith(RobolectricTestRunner.class)
public class SportsTeamsTest {
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private RapoChannelSettingsActivityView settings;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        OwnChannel.channel("c1", "Acme", "acme", "u1", 0);
        for (String fn : new String[]{"addChannelTeam", "updateChannelTeam"}) {
            FirebaseFunctions.registerHandler(fn, data -> {
                // The request is copied into a new map before fn is added, so the handler never
                // changes the payload it was given.
                Map<String, Object> sent = new HashMap<>((Map<String, Object>) data);
                sent.put("fn", fn);
                calls.add(sent);
                HashMap<String, Object> r = new HashMap<>();
                r.put("status", "ok");
                // An edit sends teamkey and gets the same key back. A new team has no key and is
                // answered with t9, which createASportsTeamWithAContact then looks up among the
                // stored members.
                r.put("teamkey", sent.containsKey("teamkey") ? sent.get("teamkey") : "t9");
                return r;
            });
        }
    }

    /**
     * Opens channel settings, taps add sports team and returns the view of the channel_team
     * dialog, leaving settings set for the caller.
     */
    private View newTeam() {
        settings = TrackersTest.openSettings();
        settings.findViewById(R.id.btnAddSportsTeam).performClick();
        TestBackend.idle();
        return settings.getSupportFragmentManager().findFragmentByTag("channel_team").getView();
    }

    @Test
    public void createASportsTeamWithAContact() throws Exception {
        PersonalChatData.contact("u2", "Bob", null, "");
        View dialog = newTeam();
        // A new team is prefilled with a numbered default name.
        assertEquals("Sports team1", ((EditText) dialog.findViewById(R.id.txtChannelTeamName)).getText().toString());
        // Tapping a member not yet in the team adds that contact to it.
        TrackersTest.tapMember(dialog, "Bob");
        dialog.findViewById(R.id.btnUpdateChannelTeam).performClick();
        TestBackend.idle();
        Map<String, Object> sent = calls.get(0);
        assertEquals("addChannelTeam", sent.get("fn"));
        // teamdata arrives as a JSON string rather than a map, so it is parsed before any field is
        // read.
        JSONObject team = new JSONObject((String) sent.get("teamdata"));
        assertEquals("sports", team.getString("service"));
        // With no tournament picked, the team is sent with the single entry ALL.
        assertEquals("[\"ALL\"]", team.getJSONArray("tournaments").toString());
        // The signed-in creator is listed with role 0, and the picked contact with status 0.
        assertEquals(0, team.getJSONObject("members").getJSONObject("u1").getInt("role"));
        assertEquals(0, team.getJSONObject("members").getJSONObject("u2").getInt("status"));
        assertEquals("Team created successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals("Sports team1 (Sports)", TrackersTest.teamRow(settings, 0));
        assertEquals(List.of("Ann", "Bob"), TrackersTest.storedMembers("t9"));
    }

    @Test
    public void aTeamNeedsAName() {
        View dialog = newTeam();
        EditText name = dialog.findViewById(R.id.txtChannelTeamName);
        name.setText("");
        dialog.findViewById(R.id.btnUpdateChannelTeam).performClick();
        // Validation stops the save before any call is made, so calls stays empty without idling
        // the backend.
        assertEquals("Enter team name", name.getError().toString());
        assertTrue(calls.isEmpty());
    }

    /** Re-saving a sports team without Cy keeps Ann and Bob stored and drops Cy only; its tournament stays ticked and is sent again. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void editASportsTeamKeepsTheMembersStillTicked() throws Exception {
        // The team row must exist before the raw SQL below sets its tournaments, which are stored
        // as a JSON array of tournament keys.
        OwnChannel.team("c1", "t1", "Reds", 6);
        // the channel's tournaments
        RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("INSERT INTO rapo_tournament"
                + " (t_key, ch_key, name, color_code) VALUES ('tour1', 'c1', 'City cup', '#C62828'), ('tour2', 'c1', 'Spring league', '#2E7D32')");
        // the team plays in City cup
        RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE rapo_channel_team"
                + " SET tournaments = '[\"tour1\"]' WHERE team_key = 't1'");
        // The signed-in user is added with role 0 and the two others with role 1, all in team t1.
        OwnChannel.member("c1", "u1", "Ann", 0, "t1");
        OwnChannel.member("c1", "m2", "Bob", 1, "t1");
        OwnChannel.member("c1", "m3", "Cy", 1, "t1");
        settings = TrackersTest.openSettings();
        assertEquals("Reds (Sports)", TrackersTest.teamRow(settings, 0));
        View dialog = TrackersTest.editTeam(settings, 0);
        // The tournaments step may open collapsed; tapping its header shows the list before any
        // rows are read.
        if (dialog.findViewById(R.id.panelTeamTournaments).getVisibility() != View.VISIBLE) {
            dialog.findViewById(R.id.panelSelectTeamTournamentsStep).performClick();
        }
        // the team's own tournament shows ticked
        assertEquals(View.VISIBLE, OnScreen.row(dialog.findViewById(R.id.listTeamTournaments), 0).findViewById(R.id.imgTournamentSelect).getVisibility());
        // Spring league is not the team's: it shows on screen, not ticked
        assertEquals(View.GONE, OnScreen.row(dialog.findViewById(R.id.listTeamTournaments), 1).findViewById(R.id.imgTournamentSelect).getVisibility());
        // Screens.shot is given the dialog itself, taken from the DialogFragment, rather than the
        // fragment's view. Native graphics and the fixed qualifiers on this test give it a set
        // size.
        Screens.shot(((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("channel_team")).getDialog(), "sports_team_tournaments");
        // Tapping a member who is already in the team takes that member out, the reverse of the
        // tap in createASportsTeamWithAContact.
        TrackersTest.tapMember(dialog, "Cy");
        dialog.findViewById(R.id.btnUpdateChannelTeam).performClick();
        TestBackend.idle();
        assertEquals("updateChannelTeam", calls.get(0).get("fn"));
        assertEquals("t1", calls.get(0).get("teamkey"));
        assertEquals("[\"tour1\"]", new JSONObject((String) calls.get(0).get("teamdata")).getJSONArray("tournaments").toString());
        assertEquals("Team updated successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ann", "Bob"), TrackersTest.storedMembers("t1"));
    }

    @Test
    public void tournamentsOpenInTheConsoleWithAToken() {
        // The page is built directly. Its sports status of 1 and its tournament key tour7 are what
        // the page row and the console URL are checked against.
        RapoChannelPage page = new RapoChannelPage();
        page.setKey("p1");
        page.setChKey("c1");
        page.setChId(OwnChannel.id("c1"));
        page.setTitle("Sales");
        page.setUniqueName("sales");
        page.setMemberSportsType("Football");
        page.setMemberSportsStatus(1);
        page.setSportsTournamentKey("tour7");
        OwnChannel.dao().addChannelPage(page);
        // serveToken runs before home opens; the console URL checked below carries ukey=tk.
        OwnChannel.serveToken();
        RapoMain main = SignedIn.home();
        View sports = OwnChannel.pageRow(main).findViewById(R.id.panelChannelPageSportsCounts);
        assertEquals(View.VISIBLE, sports.getVisibility());
        sports.performClick();
        TestBackend.idle();
        // The click starts the web view screen, which is then built from that same intent, so it
        // loads the URL the page row chose.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoWebURLWebView.class.getName(), next.getComponent().getClassName());
        RapoWebURLWebView console = Robolectric.buildActivity(RapoWebURLWebView.class, next).setup().get();
        // Only the start of the URL is compared, so any parameters after popup=tournament do not
        // affect the test.
        assertTrue(shadowOf((WebView) console.findViewById(R.id.webviewRapoBoard)).getLastLoadedUrl()
                .startsWith("https://console.portal.example/tour/update?ckey=c1&tkey=tour7&ukey=tk&popup=tournament"));
    }
}
