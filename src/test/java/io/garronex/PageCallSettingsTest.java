/*
 * Robolectric tests of the page call settings screen against a MockWebServer. setUp stores channel
 * ch1 with page p1 (unique name support) and its call row, points the app's HTTP host at the
 * server through a system property, and opens the screen for ch1 and p1. Each test queues the
 * server's replies and drives a control. It then uses sent() to take the next recorded request,
 * compares its path and decoded form body, and waits for the toast the reply produces. The dialpad
 * tests open the routing section and work with the nested digit list and its edit dialog.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Call;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.util.SessionManager;
import java.net.URLDecoder;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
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

/** A page's call service settings (RapoPageCallSettings, opened by ChannelPageEdit's "cs" card). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h3000dp")
public class PageCallSettingsTest {
    /**
     * Replies are served in the order they were enqueued, and each request is recorded for
     * takeRequest.
     */
    private MockWebServer server;
    private RapoPageCallSettings screen;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestBackend.signIn("u1");
        // The account key is written directly into the session preferences under rapoAccountKey.
        new SessionManager(RuntimeEnvironment.getApplication()).getSharedPreferences().edit().putString("rapoAccountKey", "u1").commit();
        ChannelDAO dao = ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        Channel channel = new Channel();
        channel.setFbId("ch1");
        channel.setTitle("Acme");
        // addChannel returns the new row id, which ties the page and call rows to this channel.
        long chId = dao.addChannel(channel);
        ChannelPage page = new ChannelPage();
        page.setFbID("p1");
        page.setChannelId(chId);
        page.setUniqueName("support");
        page.setUniqueID("s9");
        long pageId = dao.addChannelPage(page);
        Call call = new Call();
        call.setChannelId(chId);
        call.setPageId(pageId);
        // The call row carries both the local page id and the page's FB id p1.
        call.setPageFBID("p1");
        dao.addPageCall(call);
        server = new MockWebServer();
        server.start();
        // This is set before the screen is built, so the screen's requests go to the mock server.
        System.setProperty("garronex.http.host", server.url("/").toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RapoPageCallSettings.class)
                .putExtra("chFBID", "ch1").putExtra("chPageFBID", "p1");
        screen = Robolectric.buildActivity(RapoPageCallSettings.class, intent).setup().get();
        SignedIn.later(100);
    }

    @After
    public void tearDown() throws Exception {
        // The property is cleared before shutdown, so no later test reaches this server's address.
        System.clearProperty("garronex.http.host");
        server.shutdown();
    }

    /** A finger tap: the switches only report changes that follow a touch. */
    private void tap(int id) {
        View v = screen.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Down and up both hit point (2,2) inside the view, with the up 50 ms after the down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        SignedIn.later(100);
    }

    private String sent(String path) throws Exception {
        // takeRequest without a timeout blocks until a request arrives, so a control that sends
        // nothing makes the test hang rather than fail.
        RecordedRequest request = server.takeRequest();
        assertEquals(path, request.getPath());
        // The body is form encoded; decoding it lets expectations be written plainly, as
        // chkey=ch1&pagekey=p1 and so on.
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    private void awaitToast(String text) throws InterruptedException {
        // The toast comes only after the server's reply is handled, so its text is awaited instead
        // of read once.
        SignedIn.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void callFeaturesUrlsAndAccessAreSent() throws Exception {
        // Three ok replies, one for each of the three requests this test makes, in the order they
        // are sent.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        // The call URL label is /call/ followed by the page's unique name support.
        assertEquals("/call/support", ((TextView) screen.findViewById(R.id.txtCallUrlUniqueName)).getText().toString());
        OnScreen.frames();
        Screens.shot(screen, "page_call_settings");
        tap(R.id.switchCallType);
        // Every request names the channel and page by the FB ids ch1 and p1 given in setUp.
        assertEquals("chkey=ch1&pagekey=p1&type=call_type&status=1", sent("/page/updateCallFeatures"));
        awaitToast("Call Features updated successfully!!!");
        screen.findViewById(R.id.chkClick2CallURL1).performClick();
        assertEquals("chkey=ch1&pagekey=p1&type=c2u1_status&status=1", sent("/page/updateCUStatus"));
        awaitToast("Call URL status updated successfully!!!");
        screen.findViewById(R.id.radioCallUserAccessVerified).performClick();
        // Once the verified-users access is answered, the supported logins panel is shown.
        assertEquals("chkey=ch1&pagekey=p1&type=1&status=1", sent("/page/updateServiceAccess"));
        awaitToast("Call Access updated successfully!!!");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelSupportedLogins).getVisibility());
    }

    @Test
    public void refusedMissedCallFeatureShowsTheFailure() throws Exception {
        // A 500 reply makes the screen show its failure toast instead of the success text.
        server.enqueue(new MockResponse().setResponseCode(500));
        tap(R.id.switchCallLeaveVoiceMessage);
        assertEquals("chkey=ch1&pagekey=p1&type=lvm&status=1", sent("/page/updateMissedCallFeature"));
        awaitToast("Updating call features got failed!!!");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void ivrDigitGetsATitleAndARecordedPrompt() throws Exception {
        // Recording and storage permissions are granted up front, so the record presses don't stop
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The dialpads sit in the routing section, which opens from its arrow.
        screen.findViewById(R.id.imgCallRoutingStepArrow).performClick();
        screen.findViewById(R.id.btnAddDialpad).performClick();
        SignedIn.later(100);
        // The outer list of dialpads and each dialpad's own digit list share the id
        // listCallDialpadDigits, so the outer one is found from the screen and the inner one from
        // the dialpad row.
        View dialpad = ((RecyclerView) screen.findViewById(R.id.listCallDialpadDigits)).getChildAt(0);
        RecyclerView digits = dialpad.findViewById(R.id.listCallDialpadDigits);
        // A new dialpad has 12 digit rows.
        assertEquals(12, digits.getAdapter().getItemCount());
        digits.getChildAt(0).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) editor.findViewById(R.id.labelEditDialpadDigit)).getText().toString());
        // Done with an empty title is refused with a toast, and the same editor stays in use for
        // the next steps.
        editor.findViewById(R.id.btnDoneDialpadDigitEdit).performClick();
        assertEquals("Please enter digit title!", ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.txtDigitTitle)).setText("Sales");
        // The first press starts recording and the second stops it, which produces the Voice
        // recorded toast.
        editor.findViewById(R.id.btnRecordDialpadDigitMsg).performClick();
        editor.findViewById(R.id.btnRecordDialpadDigitMsg).performClick();
        assertEquals("Voice recorded!!!", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.btnDoneDialpadDigitEdit).performClick();
        SignedIn.later(100);

        assertEquals("Sales", ((TextView) digits.getChildAt(0).findViewById(R.id.labelDialpadDigitInfo)).getText().toString());
        // The dialpad is scrolled fully into view before the screenshot, because this test runs at
        // 640 dp height instead of the class's 3000 dp.
        dialpad.requestRectangleOnScreen(new Rect(0, 0, dialpad.getWidth(), dialpad.getHeight()), true);
        OnScreen.frames();
        Screens.shot(screen, "call_dialpad_list_item");
        // Opened again, the digit keeps its title and offers to drop its own recording.
        digits.getChildAt(0).performClick();
        // The reopened editor is the latest dialog, filled from the saved digit.
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Sales", ((EditText) again.findViewById(R.id.txtDigitTitle)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnResetToDefaultDialpadDigitMsgRec).getVisibility());
        OnScreen.frames();
        Screens.shot(again, "dialpad_digit_edit_view");
    }

    /** Renaming a dialpad starts from its title, so what the user types is added to it. */
    @Test
    public void dialpadRenameStartsFromItsTitle() {
        screen.findViewById(R.id.imgCallRoutingStepArrow).performClick();
        screen.findViewById(R.id.btnAddDialpad).performClick();
        SignedIn.later(100);
        View dialpad = ((RecyclerView) screen.findViewById(R.id.listCallDialpadDigits)).getChildAt(0);
        // Edit shows the title field already filled with the dialpad's current title.
        dialpad.findViewById(R.id.btnEditDialpadTitle).performClick();
        EditText title = dialpad.findViewById(R.id.txtDialpadTitle);
        assertEquals("Dailpad 1", title.getText().toString());
        // append keeps the text already there, so the saved title becomes the old title plus "
        // Sales".
        title.append(" Sales");
        dialpad.findViewById(R.id.btnCloseEditDialpadTitle).performClick();
        assertEquals("Dailpad 1 Sales", ((TextView) dialpad.findViewById(R.id.labelDialpadTitle)).getText().toString());
    }
}
