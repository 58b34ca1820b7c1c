/*
 * Exercises the legacy page editor against a local store and two fake backends. FirebaseFunctions
 * handlers are registered inside each test. An OkHttp MockWebServer stands for the HTTP side; its
 * base URL reaches the app through a system property that tearDown clears. setUp seeds channel c1
 * and page p1 with its chat, two teams, one team member, one page member and several conditions,
 * then opens the editor on that page. Tests open cards by their arrows, act on rows as
 * OnScreen.row lays them out, and wait for toasts, because saves finish asynchronously.
 */
package io.garronex;

import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Chat;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The full page editor (legacy data): title, expiration and teams, saved by a callable or over HTTP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PageEditorTest {
    /**
     * One server per test instance: started in setUp and shut down in tearDown. Its request count
     * covers everything since start, including the editor's opening.
     */
    private final MockWebServer server = new MockWebServer();
    private ChannelDAO dao;
    /**
     * Built in setUp. The QR test replaces it with an editor built after the stored page gains a
     * QR code.
     */
    private ChannelPageEdit editor;

    /** The legacy store holds channel c1 with page p1 ("sales"), its chat settings, teams A and B, and one page member. */
    @Before
    public void setUp() throws Exception {
        // The backend is reset before any fixture is stored or any handler registered.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        server.start();
        // Set before this method builds the editor, so that editor sees this test's server from
        // its first moment.
        System.setProperty("garronex.http.host", server.url("/").toString());
        // A spinner selection then notifies once, from layout, as on a device (not also from Robolectric's shadow).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        dao = ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        Channel channel = new Channel();
        channel.setFbId("c1");
        channel.setTitle("Acme");
        dao.addChannel(channel);
        ChannelPage page = new ChannelPage();
        page.setFbID("p1");
        page.setChannelFBID("c1");
        page.setUniqueName("sales");
        page.setTitle("Sales");
        page.setColorCode("#445566");
        dao.addChannelPage(page);
        Chat chat = new Chat();
        chat.setPageFBID("p1");
        dao.addPageChat(chat);
        // Team B is stored before team A, so the DAO test shows the list comes back sorted by
        // title and not in insertion order.
        dao.addPageTeam(team("tB", "B"));
        dao.addPageTeam(team("tA", "A"));
        // u2 belongs to team A, so page p1 gets a team member who must not appear among its page
        // members.
        dao.addPageTeamMember(member("tA", "u2", "Zed"));
        // A null team makes u3 a page member. Her role starts at 1; the admin test expects the
        // role switch to send 2.
        TeamMember bea = member(null, "u3", "Bea");
        bea.setRole(1);
        dao.addPageMember(bea);
        // Team A and Bea serve under a few conditions, which the editor lists in rows.
        dao.addPageTeamLocation(location("tA", null, "*", "*", 0));
        dao.addPageTeamLocation(location("tA", null, "France", "FR", 1));
        dao.addPageTeamAccessWebPage(webPage("tA", "https://acme.example/shop/*", null, 0));
        // This row names the wildcard shop page above it as its parent URL.
        dao.addPageTeamAccessWebPage(webPage("tA", "https://acme.example/shop/admin", "https://acme.example/shop/*", 1));
        dao.addPageTeamTimeSlot(timeSlot("tA"));
        dao.addPageTeamLanguage(language("tA", null, "English", "en", 0));
        // Member conditions are keyed by rapoId u3 with no team, unlike team A's rows.
        dao.addPageMemberLocationCondition(location(null, "u3", "Germany", "DE", 0));
        dao.addPageMemberLanguageCondition(language(null, "u3", "German", "de", 1));
        // The editor's intent carries the channel and page keys. The idle lets its posted loading
        // finish before any test touches a view.
        editor = Robolectric.buildActivity(ChannelPageEdit.class, new Intent().putExtra("channel_id", "c1").putExtra("page_id", "p1")).setup().get();
        TestBackend.idle();
    }

    @After
    public void tearDown() throws Exception {
        // Both properties are cleared so later test classes see neither this server's address nor
        // the spinner setting.
        System.clearProperty("garronex.http.host");
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.shutdown();
    }

    /**
     * Every fixture team belongs to page p1. Only the key and the title vary.
     */
    private static PageTeam team(String key, String title) {
        PageTeam team = new PageTeam();
        team.setTeamFBID(key);
        team.setPageFBID("p1");
        team.setTeamTitle(title);
        return team;
    }

    /**
     * A null team gives a page member rather than a team member.
     */
    private static TeamMember member(String team, String id, String name) {
        TeamMember member = new TeamMember();
        member.setTeamFBID(team);
        member.setPageFBID("p1");
        member.setRapoId(id);
        member.setName(name);
        return member;
    }

    /** A location condition of team (or, with rapoId, of that page member) on page p1. */
    private static TeamLocation location(String team, String rapoId, String name, String iso, int restriction) {
        TeamLocation location = new TeamLocation();
        location.setType(1);
        location.setPageFBID("p1");
        location.setTeamFBID(team);
        location.setMemberRapoId(rapoId);
        location.setLocation(name);
        location.setIsoCode(iso);
        location.setRestrictionType(restriction);
        return location;
    }

    private static TeamLanguage language(String team, String rapoId, String name, String iso, int restriction) {
        TeamLanguage language = new TeamLanguage();
        language.setType(1);
        language.setPageFBID("p1");
        language.setTeamFBID(team);
        language.setMemberRapoId(rapoId);
        language.setLanguage(name);
        language.setIsoCode(iso);
        language.setRestrictionType(restriction);
        return language;
    }

    private static TeamAccessWebPage webPage(String team, String url, String parentUrl, int restriction) {
        TeamAccessWebPage page = new TeamAccessWebPage();
        page.setType(1);
        page.setPageFBID("p1");
        page.setTeamFBID(team);
        page.setUrl(url);
        page.setParentURL(parentUrl);
        page.setRestrictionType(restriction);
        return page;
    }

    /**
     * A fixed weekday slot, Mon to Fri, 9 AM to 5 PM. Its zone, GMT, is what
     * timeSlotWithoutAKnownZoneAsksForOne relies on.
     */
    private static TeamTimeSlot timeSlot(String team) {
        TeamTimeSlot slot = new TeamTimeSlot();
        slot.setType(1);
        slot.setPageFBID("p1");
        slot.setTeamFBID(team);
        slot.setDayFrom("Mon");
        slot.setStartHour("9");
        slot.setStartAT("AM");
        slot.setDayTo("Fri");
        slot.setEndHour("5");
        slot.setEndAT("PM");
        slot.setTimeZone("GMT");
        return slot;
    }

    /**
     * Scrolls the editor's page so that the view stands at the top of the screen, once its rows have settled. A smooth
     * scroll, finished at once, replaces any scroll the page still has pending (one that would otherwise land on draw).
     */
    private void scrollTo(View view) {
        // The first idle lets rows settle, so the rectangle measured below is the final one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NestedScrollView page = editor.findViewById(R.id.panelChannelPage);
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        // The drawing rect is converted into the scroll view's coordinates. Its top is then the
        // view's offset from the start of the scrolled content.
        page.offsetDescendantRectToMyCoords(view, rect);
        page.smoothScrollTo(0, rect.top);
        // The second idle runs the smooth scroll to its end. computeScroll then applies the final
        // position at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.computeScroll();
    }

    /** The HTTP side: every request gets this reply and is kept as the last one seen. */
    private volatile String lastRequest;

    /**
     * Each call replaces the dispatcher, so a test can switch the reply mid-test, as the
     * expiration test does. lastRequest joins the path and the body with "?" so one string shows
     * both. It is volatile because the dispatcher runs on the server's thread while the test reads
     * the field on its own.
     */
    private void serve(MockResponse reply) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                lastRequest = request.getPath() + "?" + request.getBody().readUtf8();
                return reply;
            }
        });
    }

    /** Opens a card of the editor by its arrow, as the user does, and gives its list's row at position i as laid out. */
    private View openRow(int arrow, int list, int i) {
        // The arrow opens the card. The row is taken as laid out, so its child views can be
        // clicked.
        editor.findViewById(arrow).performClick();
        return OnScreen.row(editor.findViewById(list), i);
    }

    private static void waitForToast(String toast) throws InterruptedException {
        // Polls through SignedIn.until until the newest toast has exactly this text.
        SignedIn.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pageLoadsAndItsTitleIsSaved() throws Exception {
        EditText title = editor.findViewById(R.id.txtChannelPageTitle);
        assertEquals("Sales", title.getText().toString());
        assertEquals("https://callpage-one.example/sales", ((TextView) editor.findViewById(R.id.labelPageUniqueUrl)).getText().toString());
        // Seeded teams exist, so the no-teams label stays hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.labelNoTeams).getVisibility());
        editor.findViewById(R.id.imgChannelPageInfoStepArrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(editor, "page_edit_legacy");

        Map<String, Object> asked = new HashMap<>();
        // Registered before the edit, so the save it triggers reaches this handler.
        FirebaseFunctions.registerHandler("updatePageDetails", data -> {
            asked.putAll((Map<String, Object>) data);
            return new HashMap<>(map("status", "ok"));
        });
        // A touch-down comes before the text change, as with a real edit. No save button is
        // pressed; the change alone leads to the save awaited below.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        title.setText("Sales desk");
        waitForToast("Page info updated successfully!!!");
        assertEquals("Sales desk", asked.get("title"));
        assertEquals("p1", asked.get("pagekey"));
        // A successful reply also updates the stored title.
        assertEquals("Sales desk", dao.getChannelPageByFBID("p1").getTitle());
    }

    /** The page's QR code goes out by share and by email as a content Uri the receiving app may read. */
    @Test
    public void theQrCodeGoesOutAsAReadableContentUri() throws Exception {
        // The page is read, given a bitmap and added again. A fresh editor is then built, because
        // the one from setUp opened before the page had a QR code.
        ChannelPage page = dao.getChannelPageByFBID("p1");
        page.setQrCode(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        dao.addChannelPage(page);
        editor = Robolectric.buildActivity(ChannelPageEdit.class, new Intent().putExtra("channel_id", "c1").putExtra("page_id", "p1")).setup().get();
        TestBackend.idle();
        editor.findViewById(R.id.imgQRCode).performClick();
        CircleShareTest.sharedQrCodes(editor, ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnShareQRCode, R.id.btnEmailQRCode);
    }

    @Test
    public void queueExpirationIsPostedAndKeptOnlyWhenAccepted() throws Exception {
        editor.findViewById(R.id.imgPageSettingsExpirationStepArrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner queue = editor.findViewById(R.id.listPageSettingExpirationForQueue);
        // A 500 reply first: the error toast shows, and the stored queue expiration stays at 0, so
        // a failed post leaves the store unchanged.
        serve(new MockResponse().setResponseCode(500));
        // The touch comes first, as in the title test, before the selection that posts.
        queue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        queue.setSelection(2);
        TestBackend.idle();
        waitForToast("Update page error!!!");
        assertEquals(0, dao.getChannelPageByFBID("p1").getQueueExpirationIn());

        serve(new MockResponse().setBody("{\"status\":\"ok\"}"));
        // With an ok reply, selection 3 is posted as qexp=3. The other three expirations go as 0
        // and the account key u1 as ekey.
        queue.setSelection(3);
        TestBackend.idle();
        waitForToast("Page settings updated!!!");
        assertEquals("/page/exptimeupdate?pagekey=p1&chkey=c1&qexp=3&actexp=0&inactexp=0&cloexp=0&ekey=u1", lastRequest);
        assertEquals(3, dao.getChannelPageByFBID("p1").getQueueExpirationIn());
        // Exactly two requests, one per selection, so opening the editor sent none over HTTP.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void teamIsDeletedOverHttp() throws Exception {
        // Row 0 is team A, because teams are listed by title.
        View teamA = openRow(R.id.imgPageTeamsStepArrow, R.id.listPageTeams, 0);
        teamA.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(editor, "page_edit_legacy_teams");
        // Opens team A's web-page conditions before scrolling, so the second shot shows those
        // rows.
        teamA.findViewById(R.id.panelGroupAccessWebpage).performClick();
        scrollTo(teamA.findViewById(R.id.panelTeamContent));
        Screens.shot(editor, "page_edit_legacy_team_conditions");
        serve(new MockResponse().setBody("{\"status\":\"ok\"}"));
        teamA.findViewById(R.id.btnDeleteGroup).performClick();
        // The delete waits for a confirmation dialog, which this helper accepts.
        ChannelSettingsTest.confirm();
        waitForToast("Team deleted successfully!!!");
        // The delete goes over HTTP, with the channel, page and team keys in the body.
        assertEquals("/page/deleteTeam?chkey=c1&pagekey=p1&teamkey=tA", lastRequest);
    }

    /** Team A's slot keeps its zone (GMT), which the zone list does not hold: adding a slot asks for a zone. */
    @Test
    public void timeSlotWithoutAKnownZoneAsksForOne() throws Exception {
        View teamA = openRow(R.id.imgPageTeamsStepArrow, R.id.listPageTeams, 0);
        teamA.performClick();
        teamA.findViewById(R.id.panelGroupTimeSlots).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No request is sent and a toast asks for a zone, so the check happens before anything is
        // posted.
        teamA.findViewById(R.id.btnAddTimeSlots).performClick();
        assertEquals("Please select a time zone", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void memberIsMadeAPageAdmin() throws Exception {
        Map<String, Object> asked = new HashMap<>();
        FirebaseFunctions.registerHandler("updatePageMemberRole", data -> {
            asked.putAll((Map<String, Object>) data);
            return new HashMap<>(map("status", "ok"));
        });
        // Row 0 is u3, the only page member, since team members are kept out of this list.
        View bea = openRow(R.id.imgPageMembersStepArrow, R.id.listPageMembers, 0);
        bea.findViewById(R.id.panelPageMemberInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(editor, "page_edit_legacy_members");
        // Opens the member's location card and condition row so the shot after the scroll shows
        // her conditions.
        bea.findViewById(R.id.cardPageMemberLocations).performClick();
        bea.findViewById(R.id.panelPageMemberConditionsRow).performClick();
        scrollTo(bea.findViewById(R.id.panelPageMemberRestrictions));
        Screens.shot(editor, "page_edit_legacy_member_conditions");
        bea.findViewById(R.id.switchMemberRole).performClick();
        TestBackend.idle();
        // Comparing whole maps means the callable got exactly these four keys and nothing more.
        assertEquals(map("chkey", "c1", "pagekey", "p1", "mkey", "u3", "role", 2), asked);
        assertEquals("Member role updated successfully!!!", ShadowToast.getTextOfLatestToast());
    }

    /** Ticking Bea's chat and call services sends both with her availability unchanged (not muted). */
    @Test
    public void memberServicesAreTurnedOnAvailable() throws Exception {
        Map<String, Object> asked = new HashMap<>();
        FirebaseFunctions.registerHandler("updateMemberService", data -> {
            asked.putAll((Map<String, Object>) data);
            return new HashMap<>(map("status", "ok"));
        });
        View bea = openRow(R.id.imgPageMembersStepArrow, R.id.listPageMembers, 0);
        bea.findViewById(R.id.panelPageMemberInfo).performClick();
        bea.findViewById(R.id.chkMemberChatService).performClick();
        bea.findViewById(R.id.chkMemberCallService).performClick();
        TestBackend.idle();
        // mdata arrives as a JSON array in a string, with one entry per ticked service.
        JSONArray services = new JSONArray((String) asked.get("mdata"));
        assertEquals(2, services.length());
        assertEquals(0, services.getJSONObject(0).getInt("mute"));
        assertEquals(0, services.getJSONObject(1).getInt("mute"));
        assertEquals("Available", ((TextView) bea.findViewById(R.id.labelChatServiceMuteStatus)).getText().toString());
    }

    @Test
    public void daoListsPageTeamsByTitleAndKeepsTeamMembersOutOfPageMembers() {
        ChannelPage page = dao.getChannelPageByFBID("p1");
        // Team A comes first although it was stored after team B.
        assertEquals("A", page.getPageTeamList().get(0).getTeamTitle());
        List<TeamMember> members = page.getPageMemberList();
        // u2 is in team A, so u3 is the page's only page member.
        assertEquals(1, members.size());
        assertEquals("Bea", members.get(0).getName());
        // Deleting the first team, A, removes it by key and leaves one team, B.
        dao.deletePageTeam(page.getPageTeamList().get(0));
        assertNull(dao.getPageTeamBYFBID("tA"));
        assertEquals(1, dao.getChannelPageByFBID("p1").getPageTeamList().size());
    }
}
