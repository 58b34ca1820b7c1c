/*
 * Drives the serving-location screens through Robolectric, with a MockWebServer receiving the
 * app's HTTP calls. setUp points the garronex.http.host property at the server, opens the list for
 * business 7 and taps Add; the editor this opens is where the tests change the default hours. Each
 * test reads its result either from the hours summary rows or from the form-encoded request the
 * editor posts to /business/update. tearDown clears the property and stops the server, so the next
 * test starts its own.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import io.garronex.model.ServingLocation;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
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

/** A business's serving locations: a new location with its opening hours, sent to the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ServingLocationsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, started once and
     * shut down once.
     */
    private final MockWebServer server = new MockWebServer();
    private ServingLocationListActivity list;
    private ServingLocationActivity location;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        server.start();
        // The property is set before any activity is built, so the editor's requests go to this
        // server; server.url("/") gives its base address.
        System.setProperty("garronex.http.host", server.url("/").toString());
        // The bskey extra reappears in the request body as bk=bk1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServingLocationListActivity.class).putExtra("bid", 7L).putExtra("bskey", "bk1");
        list = Robolectric.buildActivity(ServingLocationListActivity.class, intent).setup().get();
        list.findViewById(R.id.addServLocation).performClick();
        // The editor is built from the intent the Add button actually started, so it gets whatever
        // extras the list passes on.
        location = Robolectric.buildActivity(ServingLocationActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("garronex.http.host");
        server.shutdown();
    }

    /** The opening-hours summary, one "days: hours" line per row. */
    private List<String> summary() {
        // Each child row holds a days label and an hours label; joining them as "days: hours" lets
        // a whole summary be compared to one list.
        LinearLayout rows = location.findViewById(R.id.panelExistSevLocHours);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            lines.add(((TextView) rows.getChildAt(i).findViewById(R.id.labelServDays)).getText() + ": "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.labelServDayHours)).getText());
        }
        return lines;
    }

    @Test
    public void aNewLocationIsSentWithTheHoursSet() throws Exception {
        // One response is queued for the single POST that Done sends.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"key\":\"sl9\"}"));
        // Before any edit the editor shows three default rows: weekdays, Saturday and Sunday.
        assertEquals(List.of("Mon - Fri: 08:00 AM - 05:00 PM", "Sat: 10:00 AM - 09:00 PM", "Sun: 10:00 AM - 03:30 PM"), summary());
        // The list as the app shows it: it never loads the business's locations, so it stays empty.
        Screens.shot(list, "serving_location_list");
        Screens.shot(location, "serving_location");

        // Opens the hours editor, whose rows line up in order with the three summary rows.
        location.findViewById(R.id.imgHoursLoad).performClick();
        LinearLayout editor = location.findViewById(R.id.panelServLocList);
        // Tapping Friday on the first row takes it out, narrowing Mon - Fri to Mon - Thu, as the
        // final summary shows.
        editor.getChildAt(0).findViewById(R.id.friDay).performClick();
        OnScreen.frames();
        Screens.shot(location, "serving_hours_editor");
        // The third row is Sunday. The 11:00 and 16:05 set below come back as "11:00 AM - 04:05
        // PM".
        editor.getChildAt(2).findViewById(R.id.labelOpensCloses).performClick();
        Dialog hours = ShadowDialog.getLatestDialog();
        OnScreen.frames();
        Screens.shot(hours, "serving_hours_pick");
        ((TimePicker) hours.findViewById(R.id.timerOpensAt)).setCurrentHour(11);
        ((TimePicker) hours.findViewById(R.id.timerOpensAt)).setCurrentMinute(0);
        ((TimePicker) hours.findViewById(R.id.timerClosesAt)).setCurrentHour(16);
        ((TimePicker) hours.findViewById(R.id.timerClosesAt)).setCurrentMinute(5);
        hours.findViewById(R.id.btnSaveHours).performClick();
        // Removing the second row drops Saturday, so only two rows remain in the summary and in
        // the request.
        editor.getChildAt(1).findViewById(R.id.btnRemoveHours).performClick();
        assertEquals("Removed", ShadowToast.getTextOfLatestToast());
        // Saving the editor is what copies its rows back into the summary read below.
        location.findViewById(R.id.btnServLocHoursSave).performClick();
        assertEquals(List.of("Mon - Thu: 08:00 AM - 05:00 PM", "Sun: 11:00 AM - 04:05 PM"), summary());

        ((EditText) location.findViewById(R.id.txtSearchLocation)).setText("1 Main St");
        // Done refuses to send without an address (see doneNeedsAnAddress), so one is typed first.
        location.findViewById(R.id.btnServLocDone).performClick();
        // The POST is made off the test thread, so takeRequest waits up to 10 seconds. On timeout
        // it returns null, and the next line then fails.
        RecordedRequest sent = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("/business/update", sent.getPath());
        // The body is URL-encoded, so it is decoded before the JSON after a= can be parsed.
        String body = URLDecoder.decode(sent.getBody().readUtf8(), "UTF-8");
        // act=n with an a= payload marks a new location, as against act=u with a u= payload in the
        // update test.
        assertEquals(true, body.startsWith("bk=bk1&ut=sl&act=n&a="));
        // The payload is everything after the first "&a="; adding 3 skips those three characters.
        JSONObject sl = new JSONObject(body.substring(body.indexOf("&a=") + 3));
        // A new location carries an empty slkey.
        assertEquals("", sl.getString("slkey"));
        // tim is a JSON array stored as a string inside the object, hence the second parse. Each
        // entry's d joins its days with commas.
        JSONArray tim = new JSONArray(sl.getString("tim"));
        assertEquals("Mon,Tue,Wed,Thu", tim.getJSONObject(0).getString("d"));
        assertEquals("Sun", tim.getJSONObject(1).getString("d"));
        assertEquals("11:00 AM - 04:05 PM", tim.getJSONObject(1).getString("h"));
    }

    @Test
    public void anEditedLocationIsSentAsAnUpdate() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"key\":\"sl3\"}"));
        // The editor is opened with a stored location whose slKey, sl3, must come back in the
        // update payload.
        ServingLocation saved = new ServingLocation();
        saved.setId(3);
        saved.setBid(7);
        saved.setSlKey("sl3");
        // As the list's edit menu starts the editor for a stored location.
        Intent intent = new Intent(list, ServingLocationActivity.class).putExtra("serv_location", saved).putExtra("bid", 7L).putExtra("bskey", "bk1");
        ServingLocationActivity edit = Robolectric.buildActivity(ServingLocationActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.txtSearchLocation)).setText("2 High St");
        edit.findViewById(R.id.btnServLocDone).performClick();
        RecordedRequest sent = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        String body = URLDecoder.decode(sent.getBody().readUtf8(), "UTF-8");
        // act=u and a u= parameter mark an update of the stored location rather than a new one.
        assertEquals(true, body.startsWith("bk=bk1&ut=sl&act=u&u="));
        assertEquals("sl3", new JSONObject(body.substring(body.indexOf("&u=") + 3)).getString("slkey"));
        // The update leaves a progress dialog showing. The test waits until it closes, so the
        // response is handled before the test ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        SignedIn.until(() -> !progress.isShowing());
    }

    /**
     * Hour 12 must format as 12:00 PM, not AM. Reopening the picker must read it back as 12.
     */
    @Test
    public void noonIsTwelvePm() {
        location.findViewById(R.id.imgHoursLoad).performClick();
        TextView hours = ((LinearLayout) location.findViewById(R.id.panelServLocList)).getChildAt(0).findViewById(R.id.labelOpensCloses);
        hours.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TimePicker) picker.findViewById(R.id.timerOpensAt)).setCurrentHour(12);
        ((TimePicker) picker.findViewById(R.id.timerOpensAt)).setCurrentMinute(0);
        picker.findViewById(R.id.btnSaveHours).performClick();
        // The closing time keeps the row's default of 05:00 PM, because only the opening time was
        // changed.
        assertEquals("12:00 PM - 05:00 PM", hours.getText().toString());
        hours.performClick();
        assertEquals(12, (int) ((TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timerOpensAt)).getCurrentHour());
    }

    @Test
    public void doneNeedsAnAddress() {
        location.findViewById(R.id.btnServLocDone).performClick();
        assertEquals("Address is required!!!", ShadowToast.getTextOfLatestToast());
        // A refused Done sends nothing, so the server has counted no requests.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void theLastHoursRowStays() {
        location.findViewById(R.id.imgHoursLoad).performClick();
        LinearLayout editor = location.findViewById(R.id.panelServLocList);
        // The editor starts with three rows. Two removals bring it to one, and the third is
        // refused, so at least one row always stays.
        for (int i = 0; i < 3; i++) editor.getChildAt(0).findViewById(R.id.btnRemoveHours).performClick();
        assertEquals(1, editor.getChildCount());
    }
}
