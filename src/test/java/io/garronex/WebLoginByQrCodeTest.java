/*
 * Takes the signed-in user from the home screen's web menu item into the QR code scanner and feeds
 * it barcode detections, while a registered loginByQRCode handler supplies the server's reply.
 * openScanner checks that the scanner starts with the user's id. detect hands one decoded value to
 * the scanner detector's processor and then idles TestBackend. answer sets the status that later
 * calls get and records each key sent. setUp runs first, so each test starts from a reset backend
 * with u1 signed in.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.SparseArray;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.functions.FirebaseFunctions;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in to the web app by scanning its QR code. Reading frames from the camera is the device's part; the
 * test hands the scanner's detector processor what the barcode detector reports for a code in view.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginByQrCodeTest {
    /**
     * Keys sent to loginByQRCode, in call order; the handlers from both answer calls add to this
     * one list.
     */
    private final List<Object> keys = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
    }

    private RapoQRCodeScanner openScanner() {
        RapoMain home = SignedIn.home();
        // Used only after camera permission is granted; without it this same click asks for
        // permission instead.
        shadowOf(home).clickMenuItem(R.id.action_rapo_web);
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals("u1", scan.getStringExtra("loggedInUserId"));
        return Robolectric.buildActivity(RapoQRCodeScanner.class, scan).setup().get();
    }

    /** The barcode detector reports one code in view, as it does for each camera frame. */
    @SuppressWarnings("unchecked")
    private static void detect(RapoQRCodeScanner scanner, String rawValue) throws Exception {
        // The processor sits in a field of Detector, so every field of type Detector.Processor is
        // matched by type rather than by name and given the same one-code detection.
        Field detectorField = RapoQRCodeScanner.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        Object detector = detectorField.get(scanner);
        for (Field f : Detector.class.getDeclaredFields()) {
            if (f.getType() != Detector.Processor.class) continue;
            f.setAccessible(true);
            Barcode code = new Barcode();
            code.rawValue = rawValue;
            SparseArray<Barcode> found = new SparseArray<>();
            found.put(0, code);
            ((Detector.Processor<Barcode>) f.get(detector)).receiveDetections(new Detector.Detections<>(found, new Frame.Metadata(), true));
        }
        // Idles the backend so the toast and finishing state asserted next reflect this scan.
        TestBackend.idle();
    }

    private void answer(String status) {
        // A later call takes over from an earlier one, which the switch from fail to ok below
        // relies on.
        FirebaseFunctions.registerHandler("loginByQRCode", data -> {
            keys.add(((Map<?, ?>) data).get("key"));
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", status);
            return r;
        });
    }

    @Test
    public void withoutCameraPermissionTheScannerIsNotOpened() {
        RapoMain home = SignedIn.home();
        shadowOf(home).clickMenuItem(R.id.action_rapo_web);
        // The click asks for permission under request code 8888, and what starts is the system
        // permission request, not the scanner.
        assertEquals(8888, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void scannedCodeLogsTheWebAppInAndARefusedOneCanBeScannedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RapoQRCodeScanner scanner = openScanner();
        OnScreen.frames();
        Screens.shot(scanner, "web-login-scanner");
        answer("fail");
        detect(scanner, "web-session-1");
        assertEquals("Login failed!!!", ShadowToast.getTextOfLatestToast());
        // A refused login leaves the scanner open, so the next code can still be scanned.
        assertFalse(scanner.isFinishing());

        answer("ok");
        detect(scanner, "web-session-2");
        // Scanning the same code again after a success sends nothing: three detections in all give
        // only two keys.
        detect(scanner, "web-session-2");
        assertEquals(List.of("web-session-1", "web-session-2"), keys);
        assertEquals("Login success!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
    }
}
