/*
 * Robolectric tests of a page's chat settings screen, rendered natively on a fixed 360x640 xxhdpi
 * screen. setUp signs in u1 in the test backend and in the session preferences, then stores
 * channel ch1 and page p1 ("sales") in the local database. It also starts a MockWebServer, points
 * the garronex.http.host property at it and opens the screen with the chFBID and chPageFBID
 * extras. Access changes go through the updateServiceAccess function, whose payloads answerAccess
 * records. Form saves and deletes go over HTTP to the mock server; each test queues the reply and
 * reads back the request it received. The tests cover guest and verified access, refused or
 * failing access changes, form building and preview, a refused delete, new forms in both lists and
 * the scroll that shows a new field.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.util.SessionManager;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A page's chat service settings (RapoPageChatSettings, opened by ChannelPageEdit's "c" card). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PageChatSettingsTest {
    /**
     * Each updateServiceAccess payload, in the order received.
     */
    private final List<Map<String, Object>> accessCalls = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private RapoPageChatSettings screen;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestBackend.signIn("u1");
        // The account key is also stored in the session preferences, separately from the backend
        // sign-in.
        new SessionManager(RuntimeEnvironment.getApplication()).getSharedPreferences().edit().putString("rapoAccountKey", "u1").commit();
        RapoChannelDAO dao = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        RapoChannel channel = new RapoChannel();
        channel.setKey("ch1");
        channel.setTitle("Acme");
        channel.setUniqueName("acme");
        // addChannel returns the local row id; the page needs both this id and the channel key.
        long chId = dao.addChannel(channel);
        RapoChannelPage page = new RapoChannelPage();
        page.setKey("p1");
        page.setChId(chId);
        page.setChKey("ch1");
        page.setUniqueName("sales");
        page.setTitle("Sales");
        page.setMemberChatStatus(1);
        dao.addChannelPage(page);
        server = new MockWebServer();
        server.start();
        // Set before the screen is built so its HTTP calls reach the mock server; tearDown clears
        // it so that later tests do not inherit it.
        System.setProperty("garronex.http.host", server.url("/").toString());
        // ChannelPageEdit opens the screen with the channel and page keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RapoPageChatSettings.class)
                .putExtra("chFBID", "ch1").putExtra("chPageFBID", "p1");
        // These two extras are the keys the screen looks up to load the channel and page.
        screen = Robolectric.buildActivity(RapoPageChatSettings.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("garronex.http.host");
        server.shutdown();
    }

    private void answerAccess() {
        FirebaseFunctions.registerHandler("updateServiceAccess", data -> {
            accessCalls.add((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
    }

    @Test
    public void guestAccessIsSentAndHidesTheLogins() throws Exception {
        answerAccess();
        // The chat URL label is the page's unique name "sales" followed by "#chat".
        assertEquals("/sales#chat", ((TextView) screen.findViewById(R.id.txtChatUrlUniqueName)).getText().toString());
        OnScreen.frames();
        Screens.shot(screen, "page_chat_settings");
        // Verified access sends status 1 and shows the supported-logins panel; guest access then
        // sends status 0 and hides it, making two calls in all.
        screen.findViewById(R.id.radioChatUserAccessVerified).performClick();
        TestBackend.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelSupportedLogins).getVisibility());
        screen.findViewById(R.id.radioChatUserAccessGuest).performClick();
        TestBackend.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.panelSupportedLogins).getVisibility());
        assertEquals(2, accessCalls.size());
        assertEquals("ch1", accessCalls.get(1).get("chkey"));
        assertEquals("p1", accessCalls.get(1).get("pagekey"));
        assertEquals(1, accessCalls.get(0).get("status"));
        assertEquals(0, accessCalls.get(1).get("status"));
        assertEquals("Chat Access updated successfully!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessChangeWithoutTheBackendShowsTheError() {
        ((RadioButton) screen.findViewById(R.id.radioChatUserAccessGuest)).performClick();
        TestBackend.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error :"));
    }

    /** The server refuses an access change: the user is told and the progress dialog goes. */
    @Test
    public void aRefusedAccessChangeSaysSo() {
        FirebaseFunctions.registerHandler("updateServiceAccess", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "fail");
            return r;
        });
        screen.findViewById(R.id.radioChatUserAccessGuest).performClick();
        // The progress dialog is taken right after the click, while it is the latest dialog; once
        // idled, it must be hidden.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestBackend.idle();
        assertFalse(progress.isShowing());
        assertEquals("Chat Access update failed!!!", ShadowToast.getTextOfLatestToast());
    }

    /** Previewing a form with a dropdown shows its "Select" prompt but saves only the dropdown's own option. */
    @Test
    public void previewedDropdownIsSavedWithItsOwnOptions() throws Exception {
        // One queued reply, consumed by the form save at the end.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        screen.findViewById(R.id.btnAddPageChatPreForm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txtFormTitle)).setText("size");
        form.findViewById(R.id.btnAddFormField).performClick();
        OnScreen.frames();
        // Picker entry field5 is the dropdown, saved below as type 7.
        ShadowDialog.getLatestDialog().findViewById(R.id.panelFormFields).findViewWithTag("field5").performClick();
        OnScreen.frames();
        form.findViewById(R.id.btnPreviewForm).performClick();
        OnScreen.frames();
        // The preview is a separate dialog and is dismissed before the form is saved.
        ShadowDialog.getLatestDialog().dismiss();
        form.findViewById(R.id.btnSaveForm).performClick();

        // The body is URL-encoded; after decoding, the JSON follows "fdata=" (6 characters) and
        // runs to the end, so fdata must be the last parameter sent.
        String body = java.net.URLDecoder.decode(server.takeRequest().getBody().readUtf8(), "UTF-8");
        JSONObject field = new JSONObject(body.substring(body.indexOf("fdata=") + 6)).getJSONArray("fields").getJSONObject(0);
        assertEquals(7, field.getInt("type"));
        // The preview's "Select" prompt is not saved; only the one default option is stored.
        assertEquals(1, field.getJSONArray("options").length());
        assertEquals("Option - 1", field.getJSONArray("options").getJSONObject(0).getString("title"));
    }

    /** The server refuses to delete a channel form: the user is told and the progress dialog goes. */
    @Test
    public void aRefusedFormDeleteSaysSo() throws Exception {
        // The channel's own form, as a sync stores it; the screen opens with it in the lists.
        RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO channel_form (fb_id, channel_id, title, cr_by, cr_date, type) SELECT 'f1', id, 'feedback', 'u1', 1, 0 FROM rapo_channel WHERE ch_key = 'ch1'");
        // The screen is rebuilt with the same intent so that it reads the inserted form.
        screen = Robolectric.buildActivity(RapoPageChatSettings.class, screen.getIntent()).setup().get();
        server.enqueue(new MockResponse().setBody("{\"status\":\"fail\"}"));
        ((Spinner) screen.findViewById(R.id.listPageChatPreForms)).setSelection(1);
        screen.findViewById(R.id.btnEditPreForm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteForm).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        // After idling, the latest dialog is the progress dialog shown during the delete.
        Dialog progress = ShadowDialog.getLatestDialog();
        // takeRequest blocks until the screen's request reaches the mock server.
        assertEquals("/channel/deleteForm", server.takeRequest().getPath());
        // The progress dialog must close on the refusal, before the toast is checked.
        SignedIn.until(() -> !progress.isShowing());
        assertEquals("Delete form failed!!!", ShadowToast.getTextOfLatestToast());
    }

    /** A new form that the server saves can be chosen at once as the pre-chat or the post-chat form. */
    @Test
    public void aSavedNewFormJoinsBothFormLists() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        screen.findViewById(R.id.btnAddPageChatPostForm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txtFormTitle)).setText("rating");
        form.findViewById(R.id.btnAddFormField).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.panelFormFields).findViewWithTag("field1").performClick();
        form.findViewById(R.id.btnSaveForm).performClick();
        // The form dialog closes only after the server's "ok" is handled, so the lists are ready
        // after this wait.
        SignedIn.await(() -> !form.isShowing());
        Spinner pre = screen.findViewById(R.id.listPageChatPreForms), post = screen.findViewById(R.id.listPageChatPostForms);
        // The new title is added at the end of both the pre-chat and the post-chat spinners.
        assertEquals("rating", pre.getAdapter().getItem(pre.getCount() - 1).toString());
        assertEquals("rating", post.getAdapter().getItem(post.getCount() - 1).toString());
    }

    @Test
    public void newPreChatFormNeedsFieldsThenIsSaved() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        screen.findViewById(R.id.btnAddPageChatPreForm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txtFormTitle)).setText("feedback");
        // A form with no fields is rejected locally, and its queued reply stays unused.
        form.findViewById(R.id.btnSaveForm).performClick();
        assertEquals("Please add form fields!!!", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.btnAddFormField).performClick();
        OnScreen.frames();
        Screens.shot(ShadowDialog.getLatestDialog(), "channel_form_fields_picker");
        ShadowDialog.getLatestDialog().findViewById(R.id.panelFormFields).findViewWithTag("field4").performClick();
        OnScreen.frames();
        Screens.shot(form, "channel_form");
        form.findViewById(R.id.btnPreviewForm).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        OnScreen.frames();
        Screens.shot(preview, "channel_form_preview");
        preview.dismiss();
        form.findViewById(R.id.btnSaveForm).performClick();

        // The first request recorded comes from the second save, which shows that the empty save
        // sent nothing.
        RecordedRequest request = server.takeRequest();
        assertEquals("/channel/addForm", request.getPath());
        String body = java.net.URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        JSONObject fdata = new JSONObject(body.substring(body.indexOf("fdata=") + 6));
        assertEquals("feedback", fdata.getString("title"));
        // Picker entry 4 (radio buttons) is stored as type 6 with one default option.
        assertEquals(6, fdata.getJSONArray("fields").getJSONObject(0).getInt("type"));
        assertEquals("Option - 1", fdata.getJSONArray("fields").getJSONObject(0).getJSONArray("options").getJSONObject(0).getString("title"));
        // The page key goes with the form as its own parameter, outside fdata.
        assertTrue(body.contains("pagekey=p1"));
        SignedIn.await(() -> !form.isShowing());
        assertEquals("Form saved successfully!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());
    }

    /** A field added to a long form slides into view over some frames, as on a short form, not in one. */
    @Test
    public void aNewFieldOfALongFormScrollsInGently() {
        screen.findViewById(R.id.btnAddPageChatPreForm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        RecyclerView fields = form.findViewById(R.id.listChannelFormFields);
        // Adds twelve fields, waiting 400 ms after each pick for the screen's delayed scroll to
        // start.
        for (int i = 0; i < 12; i++) {
            // The last scroll is watched frame by frame.
            ShadowChoreographer.setPaused(i == 11);
            form.findViewById(R.id.btnAddFormField).performClick();
            OnScreen.frames();
            ShadowDialog.getLatestDialog().findViewById(R.id.panelFormFields).findViewWithTag("field1").performClick();
            // The screen starts the scroll 400 ms after the pick; 60 ms on, the last one still moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        // Six 10 ms steps, 60 ms in all after the last scroll starts.
        for (int ms = 0; ms < 60; ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The scroll is still running at this point, so it spans several frames rather than
        // jumping.
        assertEquals(RecyclerView.SCROLL_STATE_SETTLING, fields.getScrollState());
        ShadowChoreographer.setPaused(false);
        OnScreen.frames();
        // With frames running again, the twelfth field (position 11) ends up fully visible.
        assertEquals(11, ((LinearLayoutManager) fields.getLayoutManager()).findLastCompletelyVisibleItemPosition());
    }
}
