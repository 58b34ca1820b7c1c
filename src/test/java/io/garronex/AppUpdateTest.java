/*
 * Drives the home screen's update check against an in-memory backend. setUp signs an account in
 * and reports installed version 41. Each test writes a published version record, and prompt opens
 * home and waits for the alert it raises. Tests then press a dialog button, idle the backend and
 * read the session preferences or the started intents to see which path was taken. The third test
 * points the app's HTTP host at a MockWebServer through a system property, which tearDown clears.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.database.FirebaseDatabase;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Home checks the published app version (RTDB android_version) and prompts an optional or forced update. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Only aLargerGapAsksTheServerWhatToDo creates it; JUnit makes a fresh instance per test, so
     * elsewhere it stays null and tearDown skips the shutdown.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        installedVersion(41);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared after every test so no following test reaches a server that has been shut down.
        System.clearProperty("garronex.http.host");
        if (server != null) server.shutdown();
    }

    /** The installed app's version, as the package manager reports it. */
    private static void installedVersion(int code) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // For code 41 this gives name 1.41 and versionCode 41, the same form publish writes into
        // appversion.
        info.versionName = "1." + code;
        info.versionCode = code;
    }

    /**
     * Writes the whole android_version record in one setValue; appversion becomes 1.<version>, so
     * publish(42, ...) announces 1.42 alongside version 42.
     */
    private static void publish(int version, int action, int wdays, long wts) {
        Map<String, Object> v = new HashMap<>();
        v.put("appversion", "1." + version);
        v.put("version", version);
        v.put("action", action);
        v.put("wdays", wdays);
        v.put("wts", wts);
        FirebaseDatabase.getInstance().getReference().child("android_version").setValue(v, null);
    }

    /** Home is shown; two seconds later it checks the version (on a background task). */
    private static AlertDialog prompt() throws Exception {
        RapoMain home = SignedIn.home();
        SignedIn.later(2000);
        // Waits for an AlertDialog to appear rather than for a fixed time, since the check runs on
        // a background task.
        SignedIn.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void nextVersionCanBeSkippedForADay() throws Exception {
        // wts is seven days ahead (86,400,000 ms × 7 = 604,800,000 ms) with action 1, which this
        // test expects to be a prompt that can be skipped.
        publish(42, 1, 1, System.currentTimeMillis() + 86400000L * 7);
        AlertDialog update = prompt();
        assertTrue(message(update).startsWith("A new version of Rapo is available:1.42. Would you like"));
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.idle();
        long next = SignedIn.session().getLong("next_version_check", 0);
        // 86,000,000 ms is just under one day (86,400,000 ms), leaving 400 seconds of slack for
        // the time the test itself takes.
        assertTrue(next > System.currentTimeMillis() + 86000000L);
    }

    @Test
    public void forcedUpdateOpensTheStoreAndLogsOutOnceUpdated() throws Exception {
        publish(42, 2, 0, 0);
        AlertDialog update = prompt();
        assertTrue(message(update).endsWith("Please update and continue..."));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        // The store intent is read from the application's start queue, not the activity's; its
        // data must point at this package's store page.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=io.garronex", store.getDataString());
        assertTrue(SignedIn.session().getBoolean("is_version_update_logout", false));

        // Reporting 42 makes the installed version equal to the published one; with the logout
        // flag still in the session, a freshly opened home is expected to finish and start
        // MainActivity.
        installedVersion(42);
        RapoMain home = SignedIn.home();
        SignedIn.later(2000);
        SignedIn.until(() -> home.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLargerGapAsksTheServerWhatToDo() throws Exception {
        server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"action\":1,\"wdays\":0,\"wts\":0}"));
        server.start();
        System.setProperty("garronex.http.host", server.url("/").toString());
        // Published 44 against installed 41 is a gap of three, unlike the gap of one in the other
        // tests; here the app is expected to post the installed code to the mock server and show
        // the prompt from its answer.
        publish(44, 1, 1, 0);
        AlertDialog update = prompt();
        RecordedRequest asked = server.takeRequest();
        assertEquals("/androidapp/getStatus", asked.getPath());
        assertEquals("version=41", asked.getBody().readUtf8());
        assertTrue(message(update).endsWith("Please update and continue..."));
        // No button has been pressed, so no logout flag may be written yet even though the dialog
        // asks for an update.
        assertFalse(SignedIn.session().getBoolean("is_version_update_logout", false));
        assertNotNull(update.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
