/*
 * Exercises the channel discovery screens ChannelGeoSearch and SubscribeChannelInGeo against a
 * MockWebServer and seeded realtime database data. setUp signs in u1 and starts a dispatcher that
 * records each request body by path in asked. The dispatcher answers searchTags and getRule and
 * gives 404 for anything else. setUp also points the app at it through garronex.http.host and
 * writes channel chC owned by o1, and tearDown clears the property and stops the server. Tests
 * type, tap or call screen methods directly, then idle the backend or poll with SignedIn.until.
 * They read the results back through value, toasts, started activities and the local DAOs.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.database.FirebaseDatabase;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.SubscribeChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Discover channels by tag or place, subscribe, "chat now" (ChannelGeoSearch, SubscribeChannelInGeo).
 * The map is Play services' renderer, a placeholder here: it never becomes ready, so the searches that
 * start from the map's place do not run; the tag search, the result list and subscribing do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GeoDiscoveryTest {
    /**
     * A fresh server per test, since JUnit creates a new instance for each test method.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because the dispatcher writes from the server's threads while the test reads; a
     * later request to the same path overwrites the earlier body.
     */
    private final Map<String, String> asked = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Bob");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body can be read once, so it is stored as a string under the request path as
                // sent.
                asked.put(request.getPath(), request.getBody().readUtf8());
                if (request.getPath().equals("/channel/searchTags")) {
                    return new MockResponse().setBody("{\"status\":\"ok\",\"tags\":[\"cafe\"]}");
                }
                if (request.getPath().equals("/rules/getRule")) {
                    // Rule r1 whose data is a JSON string holding an empty array.
                    return new MockResponse().setBody("{\"status\":\"ok\",\"key\":\"r1\",\"data\":\"[]\"}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("garronex.http.host", server.url("/").toString());
        Map<String, Object> data = new HashMap<>();
        // chC is owned by o1 with access type 1 and default group g1, and rule r1 has an empty
        // action list.
        data.put("channel_details/chC", map("cr_by", "o1", "user_access_type", 1));
        data.put("rapo_channels/o1/chC", map("cr_by", "o1", "cr_date", 5L, "def_group_id", "g1", "desc", "Coffee", "title", "Cafe Rio", "status", 1));
        data.put("channel_rules/chC/r1", map("rule_action_json", "[]"));
        // updateChildren writes all three paths in one call.
        FirebaseDatabase.getInstance().getReference().updateChildren(data, null);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("garronex.http.host");
        server.shutdown();
    }

    @Test
    public void typingAKeywordSuggestsTheServersTags() throws Exception {
        ChannelGeoSearch screen = Robolectric.buildActivity(ChannelGeoSearch.class).setup().get();
        screen.findViewById(R.id.panelSearchType).performClick();
        ((EditText) screen.findViewById(R.id.txtSearchLocation)).setText("caf");
        SignedIn.later(1000);
        RecyclerView tags = screen.findViewById(R.id.listGeoSearchTags);
        SignedIn.until(() -> tags.getAdapter().getItemCount() > 0);
        // The keyword reaches the server form-encoded as ss=caf.
        assertEquals("ss=caf", asked.get("/channel/searchTags"));
        assertEquals("cafe", ((TextView) row(tags, 0).findViewById(R.id.txtAddress)).getText().toString());
        Screens.shot(screen, "geo_search_tags");
    }

    @Test
    public void chatNowSubscribesThenOpensAWaitingChat() throws Exception {
        ChannelGeoSearch screen = Robolectric.buildActivity(ChannelGeoSearch.class).setup().get();
        // The channels listByLocation found, as the search hands them to the list.
        screen.updateSubscribeChannelList(new JSONObject("{\"status\":\"ok\",\"data\":[{\"channel_id\":\"chC\",\"name\":\"Cafe Rio\"}]}"));
        View found = row(screen.findViewById(R.id.listGeoChannels), 0);
        assertEquals("Cafe Rio", ((TextView) found.findViewById(R.id.txt_channel_name)).getText().toString());
        OnScreen.frames();
        Screens.shot(screen, "geo_search");
        // Subscribing runs through the backend; the test then waits until a new activity has been
        // started.
        found.findViewById(R.id.btnSubscribeChannel).performClick();
        TestBackend.idle();
        SignedIn.until(() -> shadowOf(screen).peekNextStartedActivity() != null);

        // Chat now stores the subscription with status 0, an accept entry carrying the user's
        // name, cType 3 for the local channel and a getRule request for chC on android.
        assertEquals("0", value("user_channels/u1/chC/status"));
        assertEquals("Bob", value("channel_subscribers/chC/accept/u1/name"));
        assertEquals(3, RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).getRapoChannelByKey("chC").getcType());
        assertEquals("chkey=chC&env=android", asked.get("/rules/getRule"));
        // The started activity is the channel chat, and its conversation id keys the waiting chat
        // rows written for u1.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelChatConversation.class.getName(), chat.getComponent().getClassName());
        String conv = chat.getStringExtra("channel_conv_fbid");
        assertEquals("Waiting for Agent", value("c_conversations/chC/" + conv + "/title"));
        assertEquals("Bob", value("c_conversation_users/" + conv + "/u1/user_name"));
        assertEquals("chC", value("c_user_conversations/u1/status:0/" + conv + "/channel_id"));

        // The form a channel's rule can ask for before the chat starts.
        FirebaseDatabase.getInstance().getReference().child("channel_forms/chC/f1").setValue(map("title", "contact details", "cr_by", "o1", "cr_date", 5L,
                "fields", map("fl1", map("title", "Name", "type", 2, "seq_no", 1, "isRequired", 1), "fl2", map("title", "Email", "type", 3, "seq_no", 2, "isRequired", 0))), null);
        // Loads form f1 of chC for rule r1 and shows it in a dialog, captured after idle and
        // frames.
        screen.getAndShowChannelForm("chC", "f1", "r1");
        TestBackend.idle();
        OnScreen.frames();
        Screens.shot(ShadowDialog.getLatestDialog(), "geo_chat_form");
    }

    @Test
    public void declinedVisitorIsToldAndNotSubscribed() throws Exception {
        // A decline entry for u1 under chC, written before the screen opens.
        FirebaseDatabase.getInstance().getReference().child("channel_subscribers/chC/decline/u1").setValue(map("by", "o1"), null);
        ChannelGeoSearch screen = Robolectric.buildActivity(ChannelGeoSearch.class).setup().get();
        screen.updateSubscribeChannelList(new JSONObject("{\"data\":[{\"channel_id\":\"chC\",\"name\":\"Cafe Rio\"}]}"));
        row(screen.findViewById(R.id.listGeoChannels), 0).findViewById(R.id.btnSubscribeChannel).performClick();
        TestBackend.idle();
        assertEquals("Sorry,Channel Owner declined your request!!!", ShadowToast.getTextOfLatestToast());
        // value gives the string null when nothing is stored, so no user_channels entry was
        // written.
        assertEquals("null", value("user_channels/u1/chC"));
    }

    @Test
    public void clearingTheRadiusKeepsTheSearchOpen() {
        ChannelGeoSearch screen = Robolectric.buildActivity(ChannelGeoSearch.class).setup().get();
        EditText radius = screen.findViewById(R.id.txtSearchRadius);
        // An empty radius is kept as typed, and the screen is still open after later(2000).
        radius.setText("");
        SignedIn.later(2000);
        assertEquals("", radius.getText().toString());
        assertEquals(false, screen.isFinishing());
    }

    @Test
    public void subscribeInGeoTellsADeclinedVisitorAndStopsWaiting() throws Exception {
        FirebaseDatabase.getInstance().getReference().child("channel_subscribers/chC/decline/u1").setValue(map("by", "o1"), null);
        SubscribeChannelInGeo screen = Robolectric.buildActivity(SubscribeChannelInGeo.class).setup().get();
        SubscribeChannel found = new SubscribeChannel();
        found.setChannelId("chC");
        screen.subscribeChannel(found);
        TestBackend.idle();
        assertEquals("Sorry,Channel Owner declined your request!!!", ShadowToast.getTextOfLatestToast());
        // The waiting dialog is no longer showing after the refusal.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        assertEquals("null", value("user_channels/u1/chC"));
    }

    @Test
    public void subscribeInGeoStoresTheChannelAndCloses() throws Exception {
        SubscribeChannelInGeo screen = Robolectric.buildActivity(SubscribeChannelInGeo.class).setup().get();
        OnScreen.frames();
        Screens.shot(screen, "subscribe_in_geo");
        SubscribeChannel found = new SubscribeChannel();
        found.setChannelId("chC");
        found.setChannelTitle("Cafe Rio");
        screen.subscribeChannel(found);
        TestBackend.idle();
        assertEquals("Channel Subscribed successfully!!!", ShadowToast.getTextOfLatestToast());
        // A plain subscribe stores status 1, against 0 for chat now, and keeps the title in the
        // local ChannelDAO.
        assertEquals("1", value("user_channels/u1/chC/status"));
        assertEquals("Cafe Rio", ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).getChannelByFBId("chC").getTitle());
        SignedIn.later(2000);
        assertEquals(true, screen.isFinishing());
        // Subscribing again is refused.
        screen.subscribeChannel(found);
        TestBackend.idle();
        assertEquals("Channel already subscribed!!!", ShadowToast.getTextOfLatestToast());
    }

    /** The phone's geocoder (a Google server): a place name finds one address on that road. */
    @Implements(Geocoder.class)
    public static class RoadGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Any name gives one US address at 40.1, -89.6, whatever maxResults is.
            Address road = new Address(Locale.US);
            road.setAddressLine(0, name + " Road, Springfield");
            road.setLatitude(40.1);
            road.setLongitude(-89.6);
            return Collections.singletonList(road);
        }
    }

    @Test
    @Config(shadows = RoadGeocoder.class)
    public void subscribeInGeoListsTheAddressesFoundForTheTypedPlace() throws Exception {
        SubscribeChannelInGeo screen = Robolectric.buildActivity(SubscribeChannelInGeo.class).setup().get();
        // The map's first place, as the map gives it: it turns the address search on.
        screen.getLocationGeo(null, "Elm", 1);
        ((EditText) screen.findViewById(R.id.txtSearchLocation)).setText("Oak");
        // The typed Oak replaces the first name, and the shadow geocoder turns it into Oak Road,
        // Springfield.
        SignedIn.later(2000);
        RecyclerView found = screen.findViewById(R.id.listGeoSearchResults);
        // The adapter may still be null until the first results come back, hence the null check.
        SignedIn.until(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        assertEquals("Oak Road, Springfield", ((TextView) row(found, 0).findViewById(R.id.txtAddress)).getText().toString());
    }

    @Test
    @Config(shadows = RoadGeocoder.class)
    public void subscribeInGeoSearchKeySearchesChannelsAroundTheTypedPlace() throws Exception {
        SubscribeChannelInGeo screen = Robolectric.buildActivity(SubscribeChannelInGeo.class).setup().get();
        EditText place = screen.findViewById(R.id.txtSearchLocation);
        place.setText("Oak");
        // The search key starts a channel search around the typed place.
        place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SignedIn.until(() -> asked.containsKey("/channel/listByLocation"));
        // The geocoded coordinates lead the form body, and the other parameters follow after the
        // ampersand.
        assertEquals(true, asked.get("/channel/listByLocation").startsWith("search_lat=40.1&search_lng=-89.6&"));
    }

    private static String value(String path) {
        // String.valueOf turns a missing value into the string null, which the decline tests
        // compare against.
        return String.valueOf(SignedIn.rtdb(path));
    }
}
