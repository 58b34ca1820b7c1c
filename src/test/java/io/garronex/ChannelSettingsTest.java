/*
 * Robolectric tests of the channel settings flows, run against the in-memory backend that setUp
 * resets before each test. Settings reached from the BUSINESS tab open when the test taps the
 * first channel row. The test then takes the intent main recorded and builds that activity itself,
 * since Robolectric only records started activities. Legacy screens are built from a Channel
 * written to the local database first. Server functions are answered through answer, whose
 * handlers merge each request into asked for later checks. Every tap helper ends with
 * TestBackend.idle, so callbacks queued by the tap have run before the assertions read the screen.
 */
package io.garronex;

import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import java.lang.reflect.Field;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Channel settings. From the BUSINESS tab every channel opens RapoChannelSettingsActivityView (an agent
 * leaves there), an own one also the web console; the legacy ChannelNewActivity edits title, URLs, domains, delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class ChannelSettingsTest {
    /**
     * Request data from every answered call lands here through putAll and is not cleared within a
     * test, so a key sent by an earlier call stays unless a later call overwrites it. JUnit makes
     * a fresh instance, and so a fresh map, for each test.
     */
    private final Map<String, Object> asked = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // The backend and job queue are reset before signing in, so the account and the seeded
        // server channel go into empty stores.
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        BusinessTabTest.serverChannel();
    }

    /**
     * Replies with a new map built from alternating key and value arguments. For example,
     * answer("getToken", "status", "ok", "token", "tk") returns {status=ok, token=tk}. The cast
     * assumes the function is called with a map.
     */
    private void answer(String function, Object... result) {
        FirebaseFunctions.registerHandler(function, data -> {
            asked.putAll((Map<String, Object>) data);
            return new HashMap<>(map(result));
        });
    }

    private static void clickEdit(RapoMain main) {
        clickOnRow(main, R.id.btnEditChannel);
    }

    /** Taps a control of the first channel row as the BUSINESS tab lays it out. */
    private static void clickOnRow(RapoMain main, int id) {
        // Row 0 is taken as the synced channel the tests work on; idle lets the work the click
        // started finish.
        OnScreen.row((RecyclerView) main.findViewById(R.id.listRapoChannels), 0).findViewById(id).performClick();
        TestBackend.idle();
    }

    /** Taps an item of the androidx PopupMenu the screen keeps in its popupMenu field (it has no Robolectric shadow). */
    static void pickPopupItem(Activity activity, int itemId) throws Exception {
        // getDeclaredField looks only at fields declared by the activity's own class, not its
        // superclasses. legacyShortUrlDomainAndDelete taps the menu button before picking, so the
        // field holds a menu by then.
        Field field = activity.getClass().getDeclaredField("popupMenu");
        field.setAccessible(true);
        ((PopupMenu) field.get(activity)).getMenu().performIdentifierAction(itemId, 0);
        TestBackend.idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
    }

    @Test
    public void ownChannelOpensTheWebConsoleWithAToken() throws Exception {
        RapoMain main = BusinessTabTest.syncedHome();
        // The web console button fetches a token through getToken first, and the started URL must
        // carry channel key c1 and that token tk as its ckey and ukey values.
        answer("getToken", "status", "ok", "token", "tk");
        clickOnRow(main, R.id.btnWebEditChannel);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoWebURLWebView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url").startsWith("https://console.channels.example/channel/update?ckey=c1&ukey=tk&popup=channel"));
    }

    /** The owner's settings button opens the settings screen with the synced description and the owner's parts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void ownChannelOpensItsSettingsScreen() throws Exception {
        RapoMain main = BusinessTabTest.syncedHome();
        clickEdit(main);
        // The settings screen is started for a result with request code 2122. The agent test hands
        // that result back to main, after which the tab's list is empty.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2122, started.requestCode);
        // Robolectric records the started intent without launching it, so the screen is built here
        // from that same intent.
        RapoChannelSettingsActivityView settings = Robolectric.buildActivity(RapoChannelSettingsActivityView.class, started.intent).setup().get();
        // Lets the settings screen's own sync finish before its description and member panels are
        // read.
        TestBackend.idle();
        assertEquals("Acme", settings.getTitle().toString());
        assertEquals("Shop", ((TextView) settings.findViewById(R.id.labelChannelDesc)).getText().toString());
        assertTrue(settings.findViewById(R.id.btnAddTracker).isShown());
        assertFalse(settings.findViewById(R.id.channelProgressbar).isShown());
        // The owner's entry comes first in the members panel, as name and role joined by " : ".
        assertEquals("Ann : Owner", ((TextView) ((LinearLayout) settings.findViewById(R.id.panelChannelMembers)).getChildAt(0)).getText().toString());
        // The native graphics mode and the xxhdpi phone qualifiers set above give the screenshot a
        // real rendered size.
        Screens.shot(settings, "channel_settings");
    }

    /** A team nobody has been added to yet is synced and listed on the settings screen beside the channel's other team. */
    @Test
    public void teamWithoutMembersIsListedBesideTheOthers() throws Exception {
        // Adds a second team with an empty members map. Numbers are given as Long, e.g. is_default
        // 0L, which is how Firestore returns integers.
        BusinessTabTest.doc("channels/c1/teams/t0", "name", "Night team", "color_code", "#333333", "service", "call", "is_default", 0L,
                "cr_by", "u1", "members", map());
        RapoMain main = BusinessTabTest.syncedHome();
        clickEdit(main);
        RapoChannelSettingsActivityView settings = Robolectric.buildActivity(RapoChannelSettingsActivityView.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        LinearLayout teams = settings.findViewById(R.id.panelChannelTeams);
        // Both teams are listed, the existing Sales team first and the new one second, each as its
        // name with the capitalised service in brackets.
        assertEquals(2, teams.getChildCount());
        assertEquals("Sales team (Chat)", ((TextView) teams.getChildAt(0)).getText().toString());
        assertEquals("Night team (Call)", ((TextView) teams.getChildAt(1)).getText().toString());
    }

    /** An agent's channel: its settings screen leaves it, and the tab drops it; a refusal keeps the screen. */
    @Test
    public void agentLeavesChannelFromSettings() throws Exception {
        // Writing role "a" into the signed-in user's entry for c1 makes c1 an agent's channel in
        // this test.
        BusinessTabTest.doc("user_details/u1/channels/c1", "role", "a");
        RapoMain main = BusinessTabTest.syncedHome();
        clickEdit(main);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2122, started.requestCode);
        RapoChannelSettingsActivityView settings = Robolectric.buildActivity(RapoChannelSettingsActivityView.class, started.intent).setup().get();
        assertEquals("Acme", settings.getTitle().toString());
        assertEquals("Sales team (Chat)", ((TextView) ((LinearLayout) settings.findViewById(R.id.panelChannelTeams)).getChildAt(0)).getText().toString());

        // The first attempt is refused: the screen shows the failure toast and does not finish.
        answer("agentUnsubscribe", "status", "error");
        shadowOf(settings).clickMenuItem(R.id.action_channel_unsubscribe);
        confirm();
        assertEquals("Request failed!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        // Registering the handler again gives the retry an ok reply through the same menu item and
        // confirmation.
        answer("agentUnsubscribe", "status", "ok");
        shadowOf(settings).clickMenuItem(R.id.action_channel_unsubscribe);
        confirm();
        // asked keeps keys from both calls, so exact equality also shows the refused attempt sent
        // no key the retry did not send.
        assertEquals(map("chkey", "c1", "ekey", "u1", "userkey", "u1"), asked);
        assertTrue(settings.isFinishing());
        // The finished screen's result code and intent are passed to main by hand, which a real
        // activity stack would do itself.
        shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.listRapoChannels)).getAdapter().getItemCount());
    }

    private ChannelNewActivity legacySettings() {
        return legacySettings(0);
    }

    /**
     * Stores channel c1 in the local database with the given type (0 in most tests, 1 for an
     * agent's channel) and opens ChannelNewActivity on it by its channelFBId extra. The static
     * domains go into the session first as a comma-separated list, from which the domain spinner
     * is filled.
     */
    private ChannelNewActivity legacySettings(int type) {
        SignedIn.session().edit().putString("static_domains_data", "links.example,pages.example").commit();
        Channel channel = new Channel();
        channel.setFbId("c1");
        channel.setcType(type);
        channel.setTitle("Acme");
        channel.setCrBy("u1");
        channel.setColorCode("#112233");
        channel.setDomainUniqueId("u123");
        channel.setDomainURI("acme");
        // The channel must be in the local database before the activity is built, because the
        // activity is handed only its id.
        ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).addChannel(channel);
        ChannelNewActivity activity = Robolectric.buildActivity(ChannelNewActivity.class, new Intent().putExtra("channelFBId", "c1")).setup().get();
        TestBackend.idle();
        return activity;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void legacyTitleEditIsSavedHereAndOnTheServer() throws Exception {
        ChannelNewActivity activity = legacySettings();
        EditText title = activity.findViewById(R.id.txtChannelTitle);
        assertEquals("Acme", title.getText().toString());
        Screens.shot(activity, "legacy-channel-settings");
        // A touch down is dispatched before the text changes, as it would be when a user starts
        // editing.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        title.setText("Acme Store");
        // The save completes asynchronously, so the test waits for the success toast before
        // checking both stores.
        SignedIn.until(() -> "Channel title updated successfully!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Acme Store", ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(activity)).getChannelByFBId("c1").getTitle());
        // The new title is written under the owner's id u1 and channel id c1 in the realtime
        // database, as well as in the local one.
        assertEquals("Acme Store", SignedIn.rtdb("rapo_channels/u1/c1/title"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void legacyShortUrlDomainAndDelete() throws Exception {
        ChannelNewActivity activity = legacySettings();
        // Opens the info step; frames lets the expanded layout settle before the screenshot.
        activity.findViewById(R.id.imgChannelPageInfoStepArrow).performClick();
        OnScreen.frames();
        Screens.shot(activity, "legacy-channel-info");
        // Each share button shares the URL shown on its own row, as the copy buttons copy it.
        activity.findViewById(R.id.btnShareChannelURLUniqueID).performClick();
        // This row's URL is built from the channel's domain unique id u123, and the next row's
        // from its domain URI acme.
        assertEquals("https://links-one.example/c/u123", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.btnShareChannelUniqueNameUrl).performClick();
        assertEquals("https://links-one.example/c/acme", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.cardChannelDomains).performClick();
        OnScreen.frames();
        Screens.shot(activity, "legacy-channel-domains");
        Spinner domains = activity.findViewById(R.id.listAssignAvailDomains);
        // links.example, which the server's copy of the channel already has, is not offered.
        assertEquals(1, domains.getAdapter().getCount());
        // After assigning, the request names the one domain that was offered and the channel type
        // 0 set by legacySettings(). The assigned domain then leaves the spinner, which becomes
        // empty.
        answer("assignDomain", "status", "ok");
        activity.findViewById(R.id.btnAssignDomain).performClick();
        TestBackend.idle();
        assertEquals(map("type", 0, "chkey", "c1", "domainkey", "pages.example"), asked);
        assertEquals("Domain assigned successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, domains.getAdapter().getCount());

        answer("deleteChannel", "status", "ok");
        // Tapping the menu button shows the popup, so popupMenu is set before pickPopupItem reads
        // it.
        activity.findViewById(R.id.menuChannel).performClick();
        pickPopupItem(activity, R.id.action_channel_delete);
        confirm();
        assertEquals("c1", asked.get("chkey"));
        assertEquals("Channel deleted successfully!!!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the domain name shown on row pos of the domains list.
     */
    private static String domainRow(RecyclerView domains, int pos) {
        return ((TextView) OnScreen.row(domains, pos).findViewById(R.id.labelDomainName)).getText().toString();
    }

    /** The domains card lists the channel's domains under its id, and under the new id once it is saved. */
    @Test
    public void legacyDomainsFollowTheSavedChannelId() throws Exception {
        // The uniqueness check is answered before the screen opens and returns acme1 as the
        // accepted name.
        answer("checkChannelUnique", "status", "ok", "chname", "acme1");
        ChannelNewActivity activity = legacySettings();
        activity.findViewById(R.id.cardChannelDomains).performClick();
        RecyclerView domains = activity.findViewById(R.id.listChannelDomains);
        // Row 0 joins the unique id u123 with the first static domain, links.example.
        assertEquals("u123.links.example", domainRow(domains, 0));
        EditText id = activity.findViewById(R.id.txtChannelUniqueName);
        id.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        id.setText("acme1");
        // The save icon shows only after the typed id has been checked, so the test waits for it
        // before tapping.
        SignedIn.until(() -> activity.findViewById(R.id.imgChannelUniqueNameSave).isShown());
        activity.findViewById(R.id.imgChannelUniqueNameSave).performClick();
        // After saving, the same row is rebuilt from the new id acme1.
        assertEquals("acme1.links.example", domainRow(domains, 0));
    }

    /** An agent's channel (type 1) lists its domains without the unassign and verify actions. */
    @Test
    public void legacyAgentSeesNoDomainActions() throws Exception {
        // The server copy lists two domains with different type and status values, so both kinds
        // of row are covered.
        BusinessTabTest.doc("channels/c1", "title", "Acme", "cr_by", "u1", "color_code", "#112233", "domains",
                map("links.example", map("type", 0L, "status", 1L), "shop.example", map("type", 1L, "status", 0L, "domiankey", "d1")));
        // legacySettings(1) stores the channel as type 1, an agent's channel.
        ChannelNewActivity activity = legacySettings(1);
        activity.findViewById(R.id.cardChannelDomains).performClick();
        RecyclerView domains = activity.findViewById(R.id.listChannelDomains);
        assertEquals(2, domains.getAdapter().getItemCount());
        // Both rows are checked, so neither domain's type nor status brings the actions back.
        for (int i = 0; i < 2; i++) {
            assertFalse(OnScreen.row(domains, i).findViewById(R.id.btnUnAssignDomain).isShown());
            assertFalse(OnScreen.row(domains, i).findViewById(R.id.btnVerifyDomain).isShown());
        }
    }

    /** The camera is a device part: a camera app is registered and its photo handed back; the app uploads it. */
    @Test
    public void legacyLogoFromCameraIsUploaded() throws Exception {
        ChannelNewActivity activity = legacySettings();
        // Camera permission is granted up front. A camera activity with an ACTION_IMAGE_CAPTURE
        // filter in the default category is then registered, so the capture intent resolves to it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The photo button shows a list dialog; item 0 is the camera entry this test picks.
        activity.findViewById(R.id.btnEditChannelPagePhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // The camera's result is faked as an 8 by 8 bitmap in the "data" extra, where
        // ACTION_IMAGE_CAPTURE returns a thumbnail when no output file is given.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The upload finishes asynchronously, so the test waits for its toast.
        SignedIn.until(() -> "Channel logo updated!!!".equals(ShadowToast.getTextOfLatestToast()));
        String url = (String) SignedIn.rtdb("rapo_channels/u1/c1/logo");
        // The stored logo URL ends with the channel path for c1, and the local copy keeps both
        // that URL and the 8-pixel-wide bitmap.
        assertTrue(url.endsWith("channel/c1"));
        Channel stored = ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(activity)).getChannelByFBId("c1");
        assertEquals(url, stored.getChannelLogoUrl());
        assertEquals(8, stored.getChannelLogo().getWidth());
    }
}
