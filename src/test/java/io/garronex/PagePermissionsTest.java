/*
 * Checks the page permissions screen for page p1 of channel ch1. setUp stores the channel and two
 * pages, signs in u1 and points the app's HTTP host at a MockWebServer. It then opens
 * ChannelPagePermissions with the extras the edit screen uses. Each test changes access in the UI,
 * presses done and reads the form the app posted. pdataOf checks that form's fixed prefix and
 * parses its pdata JSON. A response has to be enqueued before the action that sends the request,
 * because takeRequest waits for the next request to arrive.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.util.SessionManager;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Who can reach a page (ChannelPagePermissions with its two PagePermissionsFragment panes). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PagePermissionsTest {
    private MockWebServer server;
    private ChannelDAO dao;
    private ChannelPagePermissions screen;

    @Before
    public void setUp() throws Exception {
        // The account key "u1" written to the session is the ekey that pdataOf expects at the
        // start of every posted form.
        TestBackend.reset();
        TestBackend.signIn("u1");
        new SessionManager(RuntimeEnvironment.getApplication()).getSharedPreferences().edit().putString("rapoAccountKey", "u1").commit();
        dao = ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        Channel channel = new Channel();
        channel.setFbId("ch1");
        channel.setTitle("Acme");
        long chId = dao.addChannel(channel);
        ChannelPage first = new ChannelPage();
        first.setFbID("p0");
        first.setChannelId(chId);
        dao.addChannelPage(first);
        ChannelPage page = new ChannelPage();
        page.setFbID("p1");
        page.setChannelId(chId);
        page.setChannelFBID("ch1");
        page.setUniqueName("sales");
        page.setUniqueID("x7k2");
        // The stored link sharing starts at type 0. The refused-save test relies on this value
        // surviving a failed save.
        page.setLinkSharingData("{\"type\":0,\"status\":1}");
        dao.addChannelPage(page);
        server = new MockWebServer();
        server.start();
        // The property is set before the screen is built, so its first requests already go to the
        // mock server.
        System.setProperty("garronex.http.host", server.url("/").toString());
        // ChannelPageEdit's "edit permissions" button opens the screen with these extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelPagePermissions.class)
                .putExtra("chFBID", "ch1").putExtra("chPageFBID", "p1");
        screen = Robolectric.buildActivity(ChannelPagePermissions.class, intent).setup().get();
        TestBackend.idle();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that a later test never sends requests to a server that has been shut down.
        System.clearProperty("garronex.http.host");
        server.shutdown();
    }

    /**
     * Reads the title of the third item (index 2) in the nav bar. The tests expect it to read
     * "Public" or "Private" to match the chosen access.
     */
    private String navText() {
        View item = ((android.view.ViewGroup) screen.findViewById(R.id.panelNavBar)).getChildAt(2);
        return ((android.widget.TextView) item.findViewById(R.id.txtNavItemTitle)).getText().toString();
    }

    /**
     * The whole body is URL-decoded first so the JSON's braces and quotes come back. Everything
     * after "pdata=" (6 characters) is then parsed as JSON, so pdata must be the last field in the
     * form. For example, "pagekey=p1&ekey=u1&pdata={...}" yields the {...} object.
     */
    private JSONObject pdataOf(RecordedRequest request) throws Exception {
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.startsWith("pagekey=p1&ekey=u1&"));
        return new JSONObject(body.substring(body.indexOf("pdata=") + 6));
    }

    @Test
    public void privatePageWithALoginDomainIsSavedAndStored() throws Exception {
        // The answer to the save request that the done button sends at the end of this test.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        assertEquals("Public", navText());
        screen.findViewById(R.id.radioPageAccessPrivate).performClick();
        assertEquals("Private", navText());
        // Changing the access marks the screen as changed, so the done button appears.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDonePagePermissions).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(screen, "page_permissions");

        // The second fragment is the restrictions pane. Its view is kept because its lists are
        // searched below.
        View restrictions = screen.getSupportFragmentManager().getFragments().get(1).getView();
        // Row 0 of the login domain list holds the input and the add button.
        View header = ((RecyclerView) restrictions.findViewById(R.id.listCustomLoginDomains)).getChildAt(0);
        ((EditText) header.findViewById(R.id.txtCustomLoginDomainName)).setText("example.org");
        header.findViewById(R.id.btnAddCustomLoginDomain).performClick();
        ((TabLayout) restrictions.findViewById(R.id.tabPageAccessRestrictions)).getTabAt(1).select();
        // Idling after the tab switch lets the locations list lay out its first row before it is
        // read.
        TestBackend.idle();
        // Posted to the tab view so the top-level tab changes only after pending layout work; the
        // looper idle below runs it.
        screen.findViewById(R.id.tabPagePermissions).post(() -> ((TabLayout) screen.findViewById(R.id.tabPagePermissions)).getTabAt(1).select());
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(screen, "page_permissions_restrictions");
        View entry = ((RecyclerView) restrictions.findViewById(R.id.listPagePermissionLocations)).getChildAt(0);
        // Adding while the spinner still shows "Select Country" adds nothing.
        entry.findViewById(R.id.btnAddPagePermissionLocation).performClick();
        ((Spinner) entry.findViewById(R.id.listPagePermissionLocations)).setSelection(1);
        // Idling lets the spinner's selection reach the entry before the second add, which then
        // adds "Any country".
        TestBackend.idle();
        entry.findViewById(R.id.btnAddPagePermissionLocation).performClick();
        screen.findViewById(R.id.btnDonePagePermissions).performClick();

        // The save must go to the updatePermissions path and carry the fields asserted below.
        RecordedRequest request = server.takeRequest();
        assertEquals("/page/updatePermissions", request.getPath());
        JSONObject pdata = pdataOf(request);
        // Private access is sent as access type 2 and link sharing type 2, with one domain and
        // only one location, because the first add did nothing.
        assertEquals(2, pdata.getInt("page_access_type"));
        assertEquals(2, pdata.getJSONObject("link_sharing").getInt("type"));
        assertEquals(1, pdata.getJSONArray("login_domains").length());
        assertEquals("example.org", pdata.getJSONArray("login_domains").getJSONObject(0).getString("domain"));
        assertEquals(1, pdata.getJSONArray("locations").length());
        assertEquals("Any country", pdata.getJSONArray("locations").getJSONObject(0).getString("country"));
        // The save answer is handled asynchronously, so the test waits for the screen to close
        // before checking the toast and the stored row.
        SignedIn.await(screen::isFinishing);
        assertEquals("Page permissions updated successfully!", ShadowToast.getTextOfLatestToast());
        // The local row for p1 now holds the saved link type, login domain and location.
        ChannelPage stored = dao.getChannelPageByFBID("p1");
        assertEquals(2, stored.getPagePermissionLinkSharingList().get(0).getLinkSharingType());
        assertEquals("example.org", stored.getPagePermissionLoginDomainList().get(0).getDomain_name());
        assertEquals("Any country", stored.getPagePermissionLocationList().get(0).getCountry());
    }

    @Test
    public void privatePageIsSharedWithAUserFoundByEmail() throws Exception {
        // The first response answers the email lookup with user key u9. The second answers the
        // save.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"data\":[{\"key\":\"u9\",\"type\":\"1\"}]}"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        Map<String, Object> status = new HashMap<>();
        status.put("name", "Ann");
        status.put("color_code", "#112233");
        // A status record for u9 supplies the name "Ann" that the shared entry is expected to
        // carry.
        FirebaseDatabase.getInstance().getReference().child("user_status/u9").setValue(status, null);
        screen.findViewById(R.id.radioPageAccessPrivate).performClick();
        screen.findViewById(R.id.btnAddOrRemovePrivateUsers).performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        ((EditText) users.findViewById(R.id.txtSearchPagePermissionContact)).setText("ann@example.org");
        // The add-by-email button is pressed only once the dialog has shown it for the typed
        // address.
        SignedIn.await(() -> users.findViewById(R.id.btnAddEmailContactToPrivateAccess).getVisibility() == View.VISIBLE);
        users.findViewById(R.id.btnAddEmailContactToPrivateAccess).performClick();
        RecordedRequest lookup = server.takeRequest();
        assertEquals("/user/createEmailUser", lookup.getPath());
        // The lookup body is decoded before searching for the email, because it is sent
        // URL-encoded.
        assertTrue(URLDecoder.decode(lookup.getBody().readUtf8(), "UTF-8").contains("\"email\":\"ann@example.org\""));
        // The button reading "Update" is the signal that the found user was added to the dialog's
        // selection.
        SignedIn.await(() -> ((Button) users.findViewById(R.id.btnAddPrivateUsers)).getText().toString().equals("Update"));
        users.findViewById(R.id.btnAddPrivateUsers).performClick();
        screen.findViewById(R.id.btnDonePagePermissions).performClick();

        // The saved form lists the found user under custom_sharing with the key from the lookup
        // and the name from the status record.
        JSONObject shared = pdataOf(server.takeRequest()).getJSONArray("custom_sharing").getJSONObject(0);
        assertEquals("u9", shared.getString("ukey"));
        assertEquals("Ann", shared.getString("name"));
        SignedIn.await(screen::isFinishing);
        assertEquals("u9", dao.getChannelPageByFBID("p1").getPagePermissionCustomSharingList().get(0).getRapo_user_id());
    }

    @Test
    public void refusedSaveKeepsTheStoredAccess() throws Exception {
        // The backend refuses the save with a non-ok status.
        server.enqueue(new MockResponse().setBody("{\"status\":\"error\"}"));
        screen.findViewById(R.id.radioLinkSharingAnyOne).performClick();
        screen.findViewById(R.id.btnDonePagePermissions).performClick();
        // "Anyone" link sharing is sent as access type 1.
        assertEquals(1, pdataOf(server.takeRequest()).getInt("page_access_type"));
        okhttp3.OkHttpClient client = io.garronex.util.OKHttpSingleTon.getInstance(screen).getOkHttpClient();
        // Waits until the HTTP client has no running calls, so the refusal has been received. The
        // extra second gives the app time to act on it.
        SignedIn.await(() -> client.dispatcher().runningCallsCount() == 0);
        SignedIn.later(1000);
        assertFalse(screen.isFinishing());
        // The stored link type is still the 0 written in setUp, so the refusal left the row
        // untouched.
        assertEquals(0, dao.getChannelPageByFBID("p1").getPagePermissionLinkSharingList().get(0).getLinkSharingType());
    }

    @Test
    public void leavingWithUnsavedChangesCanDiscardThem() {
        screen.findViewById(R.id.radioLinkSharingAnyOne).performClick();
        // Going back with a changed setting asks whether to save before leaving.
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Changes have not been saved. Do you want to save changes?",
                ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.idle();
        // The negative answer closes the screen without sending anything to the server.
        assertTrue(screen.isFinishing());
        assertEquals(0, server.getRequestCount());
    }

    /** A user found by email who has no status record yet is still shared by their key. */
    @Test
    public void privatePageIsSharedWithAnEmailUserWithoutStatus() throws Exception {
        // Unlike the test above, no user_status/u9 record is written before this one.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"data\":[{\"key\":\"u9\",\"type\":\"1\"}]}"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        screen.findViewById(R.id.radioPageAccessPrivate).performClick();
        screen.findViewById(R.id.btnAddOrRemovePrivateUsers).performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        ((EditText) users.findViewById(R.id.txtSearchPagePermissionContact)).setText("bo@example.org");
        SignedIn.await(() -> users.findViewById(R.id.btnAddEmailContactToPrivateAccess).getVisibility() == View.VISIBLE);
        users.findViewById(R.id.btnAddEmailContactToPrivateAccess).performClick();
        server.takeRequest();
        SignedIn.await(() -> ((Button) users.findViewById(R.id.btnAddPrivateUsers)).getText().toString().equals("Update"));
        users.findViewById(R.id.btnAddPrivateUsers).performClick();
        screen.findViewById(R.id.btnDonePagePermissions).performClick();
        // Even without a status record, the posted custom_sharing entry still carries the
        // looked-up key u9.
        assertEquals("u9", pdataOf(server.takeRequest()).getJSONArray("custom_sharing").getJSONObject(0).getString("ukey"));
    }
}
