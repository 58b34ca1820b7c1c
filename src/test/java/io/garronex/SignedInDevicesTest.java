/*
 * Checks the Settings screen's list of signed-in devices and its multi-device switch against
 * Firestore settings documents seeded for one user. setUp writes one document per device plus the
 * multi_login option. Each test registers a callable handler through answer, which records the
 * request into calls and returns a fixed result. The test then opens Settings and asserts on
 * labels, toasts and the recorded request. JUnit builds a new instance for each test, so calls
 * starts empty every time.
 */
package io.garronex;

import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My signed-in devices in Settings, logging one out remotely, and the multi-device switch. */
@RunWith(RobolectricTestRunner.class)
public class SignedInDevicesTest {
    /**
     * Request payloads, in the order the registered handlers received them.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // Firestore Timestamp takes seconds, hence the division of milliseconds by 1000, so both
        // devices last signed in one hour ago.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        device("android", map("device", "Pixel", "version", "14", "country", "GB", "last_login", new Timestamp(hourAgo, 0), "status", 2));
        device("web", map("device", "desktop", "version", "", "country", "IN", "last_login", new Timestamp(hourAgo, 0), "status", 1));
        // No iOS document is written, so the iOS panel is expected to be hidden; option 0 is the
        // state the switch starts in, unchecked.
        device("multi_login", map("option", 0, "device", "a"));
    }

    private static void device(String id, Map<String, Object> data) {
        // merge keeps any fields already in the document and adds or overwrites only these.
        FirebaseFirestore.getInstance().collection("user_details").document("u1").collection("settings").document(id).set(data, SetOptions.merge());
    }

    private void answer(String callable, Map<String, Object> result) {
        FirebaseFunctions.registerHandler(callable, data -> {
            calls.add(data);
            return result;
        });
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void devicesAreListedAndTheWebSessionIsLoggedOutRemotely() {
        answer("deviceForceLogout", map("status", "ok"));
        SettingsActivity settings = SignedIn.settings();
        // The Android label joins device and version with a comma; the web entry has an empty
        // version and shows the device name alone.
        assertEquals("Pixel,14", text(settings, R.id.labelAndroidLoginDevice));
        assertEquals("desktop", text(settings, R.id.labelWebLoginDevice));
        assertEquals("IN", text(settings, R.id.labelWebLastLoginCountry));
        assertEquals(View.GONE, settings.findViewById(R.id.panelIOSDevice).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnWebLogout).getVisibility());

        settings.findViewById(R.id.btnWebLogout).performClick();
        TestBackend.idle();
        // The web logout sends only {p=w} to deviceForceLogout.
        assertEquals(map("p", "w"), calls.get(0));
        assertEquals("Logout successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.findViewById(R.id.btnWebLogout).getVisibility());
    }

    @Test
    public void aFailedRemoteLogoutKeepsTheButton() {
        // No deviceForceLogout handler is registered in this test, so the remote logout is
        // expected to fail, and the button must stay visible and enabled.
        SettingsActivity settings = SignedIn.settings();
        settings.findViewById(R.id.btnAndroidLogout).performClick();
        TestBackend.idle();
        assertEquals("Logout failed!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnAndroidLogout).getVisibility());
        assertTrue(settings.findViewById(R.id.btnAndroidLogout).isEnabled());
    }

    @Test
    public void multiDeviceSwitchIsSavedAndFollowsAChangeMadeElsewhere() {
        answer("updateMultiLogin", map("status", "ok", "ts", 1700000000000L));
        SettingsActivity settings = SignedIn.settings();
        SwitchCompat multi = settings.findViewById(R.id.switchMultipleDeviceLoginStatus);
        assertFalse(multi.isChecked());
        // The touch-down before performClick makes the toggle arrive as a press on the switch
        // rather than as a bare programmatic change.
        multi.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        multi.performClick();
        TestBackend.idle();
        assertEquals(map("option", 1, "p", "a"), calls.get(0));
        assertEquals("Status updated successfully!!!", ShadowToast.getTextOfLatestToast());
        // The ts value from the reply is stored on the local account as its last Android login.
        assertEquals(1700000000000L, SignedIn.accounts().getUserAccount("u1").getLastAndroidLogin());

        Bundle status = new Bundle();
        status.putInt("status", 0);
        // A multi_login_updated broadcast with status 0 carries a change made on another device.
        // The switch follows it while calls stays at one, so the change is not sent back to
        // updateMultiLogin.
        settings.sendBroadcast(new Intent("io.garronex.settings").putExtra("receiver", "multi_login_updated").putExtra("data", status));
        TestBackend.idle();
        assertFalse(multi.isChecked());
        assertEquals(1, calls.size());
    }
}
