/*
 * Exercises trackers and tracker teams from channel settings, the tracker route map and the
 * track-me service. setUp stores the owner's channel data and routes five cloud functions to one
 * handler. The handler copies each request, tags it with the function name under fn, records it in
 * calls and answers status ok. Its answer also carries a ckey and a teamkey, echoed from the
 * request or defaulting to tr9 and t9. Static helpers open settings for channel c1, read team rows
 * and drive the team dialog.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.service.TrackMeService;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Trackers and tracker teams (channel settings), the route map and "track me". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TrackersTest.PlayServices.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class TrackersTest {
    /**
     * One entry per cloud-function request, in order, each tagged with fn; calls.get(n) is the
     * n-th request.
     */
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private RapoChannelSettingsActivityView settings;

    /** The host: a device with Google Play services (Robolectric has no Play services app). */
    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, so code that checks for Play services treats them as
            // present.
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        OwnChannel.store();
        for (String fn : new String[]{"createTracker", "updateTraker", "deleteTracker", "addChannelTeam", "updateChannelTeam"}) {
            FirebaseFunctions.registerHandler(fn, data -> {
                // A copy is made so that adding fn leaves the map the app passed in unchanged.
                Map<String, Object> sent = new HashMap<>((Map<String, Object>) data);
                sent.put("fn", fn);
                calls.add(sent);
                HashMap<String, Object> r = new HashMap<>();
                r.put("status", "ok");
                // ckey echoes trakey when the request names a tracker, and is tr9 otherwise. A
                // createTracker request carries no trakey and gets tr9, which the later
                // updateTraker request then sends back as trakey. The same rule gives teamkey or
                // t9.
                r.put("ckey", sent.containsKey("trakey") ? sent.get("trakey") : "tr9");
                r.put("teamkey", sent.containsKey("teamkey") ? sent.get("teamkey") : "t9");
                return r;
            });
        }
    }

    static RapoChannelSettingsActivityView openSettings() {
        return Robolectric.buildActivity(RapoChannelSettingsActivityView.class, new Intent(RuntimeEnvironment.getApplication(),
                RapoChannelSettingsActivityView.class).putExtra("channelFBId", "c1")).setup().get();
    }

    static String teamRow(RapoChannelSettingsActivityView settings, int i) {
        return ((TextView) ((LinearLayout) settings.findViewById(R.id.panelChannelTeams)).getChildAt(i)).getText().toString();
    }

    /** Taps the team row and picks "Edit team" from its menu; returns the team dialog's view. */
    static View editTeam(RapoChannelSettingsActivityView settings, int row) {
        ((LinearLayout) settings.findViewById(R.id.panelChannelTeams)).getChildAt(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TestBackend.idle();
        return settings.getSupportFragmentManager().findFragmentByTag("channel_team").getView();
    }

    /** Taps the member row (of the team dialog's list) showing name. */
    static void tapMember(View dialog, String name) {
        StickyListHeadersListView rows = dialog.findViewById(R.id.listAvailTeamMembers);
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView, getView builds a fresh row for each position. Every row
            // whose name matches is clicked.
            View row = adapter.getView(i, null, rows);
            if (name.equals(((TextView) row.findViewById(R.id.txtMemberName)).getText().toString())) row.performClick();
        }
    }

    static List<String> storedMembers(String teamKey) {
        List<String> names = new ArrayList<>();
        // Names come back in the order the DAO returns the team's member list.
        for (RapoChannelTeamMember m : OwnChannel.dao().getRapoChannelTeamByKey(teamKey).getMemberList()) names.add(m.getName());
        return names;
    }

    private View trackerDialog() {
        return settings.getSupportFragmentManager().findFragmentByTag("channel_tracker").getView();
    }

    /** Adds a tracker from the settings screen, keeping the dialog's defaults. */
    private void addTracker() {
        settings = openSettings();
        settings.findViewById(R.id.btnAddTracker).performClick();
        TestBackend.idle();
        // The dialog opens with track1 as its default name, and saving keeps it.
        assertEquals("track1", ((TextView) trackerDialog().findViewById(R.id.txtChannelTrackerName)).getText().toString());
        shot("channel_tracker", "tracker_dialog");
        trackerDialog().findViewById(R.id.btnUpdateChannelTracker).performClick();
        TestBackend.idle();
    }

    private void shot(String tag, String name) {
        // The idle lets pending layout run first. Checked exceptions are wrapped so callers such
        // as editThenDeleteATracker need no throws clause.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Screens.shot(((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private View trackerRow() {
        return OnScreen.row(settings.findViewById(R.id.listChannelTrackers), 0);
    }

    @Test
    public void createATrackerForAllTeams() throws Exception {
        addTracker();
        // The new tracker is sent with groups ["ALL"] and a publishers JSON keyed by uid u1. The
        // returned ckey tr9 becomes the key of the local conversation.
        Map<String, Object> sent = calls.get(0);
        assertEquals("createTracker", sent.get("fn"));
        assertEquals("track1", sent.get("name"));
        assertEquals("[\"ALL\"]", sent.get("groups").toString());
        assertEquals("Ann", new JSONObject((String) sent.get("publishers")).getJSONObject("u1").getString("user_name"));
        assertEquals("Track Created Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("track1", OwnChannel.dao().getPageConversationByKey("tr9").getTitle());
        RecyclerView trackers = settings.findViewById(R.id.listChannelTrackers);
        assertEquals(1, trackers.getAdapter().getItemCount());
        OnScreen.frames();
        Screens.shot(settings, "channel_trackers");
    }

    @Test
    public void editThenDeleteATracker() {
        addTracker();
        assertEquals("track1", ((TextView) trackerRow().findViewById(R.id.labelCircleName)).getText().toString());
        trackerRow().performClick();
        TestBackend.idle();
        // Toggling the chat switch before saving makes the update send has_chat 1 and store
        // tracker chat status 1 locally.
        trackerDialog().findViewById(R.id.switchTrackChatStatus).performClick();
        trackerDialog().findViewById(R.id.btnUpdateChannelTracker).performClick();
        TestBackend.idle();
        assertEquals("updateTraker", calls.get(1).get("fn"));
        assertEquals("tr9", calls.get(1).get("trakey"));
        assertEquals(1, calls.get(1).get("has_chat"));
        assertEquals("Track Updated Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, OwnChannel.dao().getPageConversationByKey("tr9").getTrackerChatStatus());

        trackerRow().performClick();
        TestBackend.idle();
        // Deleting removes the local conversation with key tr9 and empties the tracker list.
        trackerDialog().findViewById(R.id.btnDeleteChannelTracker).performClick();
        TestBackend.idle();
        assertEquals("deleteTracker", calls.get(2).get("fn"));
        assertEquals("Tracker deleted successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, OwnChannel.dao().getPageConversationByKey("tr9"));
        assertEquals(0, ((RecyclerView) settings.findViewById(R.id.listChannelTrackers)).getAdapter().getItemCount());
    }

    @Test
    public void emailDomainTrackerNeedsADomain() {
        settings = openSettings();
        settings.findViewById(R.id.btnAddTracker).performClick();
        TestBackend.idle();
        // Choosing email-domain users with no domain entered stops the save with a toast, before
        // any function is called.
        trackerDialog().findViewById(R.id.radioTrackerEmailDomainUsers).performClick();
        trackerDialog().findViewById(R.id.btnUpdateChannelTracker).performClick();
        TestBackend.idle();
        assertEquals("Please add email domain(s)", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
    }

    /** Re-saving a tracker team without Cy keeps Ann and Bob stored and drops Cy only. */
    @Test
    public void editATrackerTeamKeepsTheMembersStillTicked() throws Exception {
        // A team stored with type 5 is listed as "(Tracker)". It has three members: u1 with role
        // 0, and m2 and m3 with role 1.
        OwnChannel.team("c1", "t1", "Runners", 5);
        OwnChannel.member("c1", "u1", "Ann", 0, "t1");
        OwnChannel.member("c1", "m2", "Bob", 1, "t1");
        OwnChannel.member("c1", "m3", "Cy", 1, "t1");
        settings = openSettings();
        assertEquals("Runners (Tracker)", teamRow(settings, 0));
        View dialog = editTeam(settings, 0);
        shot("channel_team", "tracker_team_dialog");
        // Tapping a member who is ticked unticks them, so m3 is left out of the save.
        tapMember(dialog, "Cy");
        dialog.findViewById(R.id.btnUpdateChannelTeam).performClick();
        TestBackend.idle();
        Map<String, Object> sent = calls.get(0);
        assertEquals("updateChannelTeam", sent.get("fn"));
        assertEquals("t1", sent.get("teamkey"));
        // teamdata is sent as a JSON string; its members object is keyed by uid, and only u1 and
        // m2 remain.
        JSONObject members = new JSONObject((String) sent.get("teamdata")).getJSONObject("members");
        assertTrue(members.has("u1") && members.has("m2") && !members.has("m3"));
        assertEquals("Team updated successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ann", "Bob"), storedMembers("t1"));
    }

    @Test
    public void routeMapOpensWithATokenAndSharesLocationOnceAllowed() throws Exception {
        OwnChannel.serveToken();
        RapoMain main = SignedIn.home();
        OwnChannel.pageRow(main).findViewById(R.id.panelChannelPageTrackCounts).performClick();
        TestBackend.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoTrackerWebView.class.getName(), next.getComponent().getClassName());
        // Only the prefix is checked: the route-map link carrying channel key c1, token tk as
        // ukey, and the tracker popup flag.
        assertTrue(next.getStringExtra("url").startsWith("https://console.portal.example/tracker-routemap?ckey=c1&ukey=tk&popup=tracker"));

        RapoTrackerWebView map = Robolectric.buildActivity(RapoTrackerWebView.class, next).setup().get();
        OnScreen.frames();
        Screens.shot(map, "tracker_web");
        WebView web = map.findViewById(R.id.webviewRapoTracker);
        assertEquals(next.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // An array, so the lambda can record the allow value.
        boolean[] allowed = new boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        // The page's location prompt is not answered at once. The activity first asks for fine
        // location, and only when the permission result grants it is the callback told allow is
        // true.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://console.portal.example", callback);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        map.onRequestPermissionsResult(shadowOf(map).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
        ((RapoTrackerWebView.TrackerJavascriptInterface) shadowOf(web).getJavascriptInterface("Android")).closeScreen();
        assertTrue(map.isFinishing());
    }

    private static Intent trackMe(RapoMain main) {
        // Started services are taken in order until the TrackMeService one. Others are discarded,
        // and null means it was never started.
        for (Intent i; (i = shadowOf(main).getNextStartedService()) != null; ) {
            if (TrackMeService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void trackMeStoresEachFixOnceLocationIsAllowed() throws Exception {
        RapoMain main = SignedIn.home();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the menu click; the last test disables it to reach the toast
        // instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).clickMenuItem(R.id.action_trackme);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(4325, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Both requested permissions are reported as granted, and the start intent is expected
        // right after.
        main.onRequestPermissionsResult(4325, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent start = trackMe(main);
        assertEquals("START_TRACK", start.getAction());
        // The test builds and starts the service with the START_TRACK intent, passing flags 0 and
        // start id 1.
        Robolectric.buildService(TrackMeService.class, start).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(1_700_000_000_000L);
        // One simulated GPS fix. After the idle, exactly one document exists under
        // user_details/u1/geo_data, holding the fix's latitude as lat and its time as geo_time.
        shadowOf(lm).simulateLocation(fix);
        TestBackend.idle();
        List<DocumentSnapshot> points = new ArrayList<>(FirebaseFirestore.getInstance().collection("user_details").document("u1")
                .collection("geo_data").get().getResult().getDocuments());
        assertEquals(1, points.size());
        assertEquals(48.85, (Double) points.get(0).get("lat"), 1e-9);
        assertEquals(1_700_000_000_000L, points.get(0).get("geo_time"));
    }

    @Test
    public void trackMeAsksForGpsWhenItIsOff() {
        RapoMain main = SignedIn.home();
        // Permissions are granted up front, so the menu click goes straight to the GPS check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(main).clickMenuItem(R.id.action_trackme);
        assertEquals("Turn on GPS", ShadowToast.getTextOfLatestToast());
        // With GPS off, no TrackMeService start was requested.
        assertEquals(null, trackMe(main));
    }
}
