/*
 * Robolectric tests drive the app's debug screens in a 360x640dp xxhdpi configuration: the
 * call-log panel opened from home's menu, the shapes demo, the camera render demo with and without
 * a camera, the Bluetooth test screen, and a voice call between two screens. Every test starts
 * from setUp, which resets TestBackend and signs in account u1 named Ann. The voice-call tests
 * build two RapoVoiceCallActivity instances in one process through party, one per user, and then
 * run TestBackend.idle before checking both status labels. Screens.shot takes screenshots, after
 * OnScreen.frames where a drawn frame matters.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The developer and debug screens: call log, shapes demo, camera render demo, early voice call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DebugToolsTest {
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
    }

    @Test
    public void callLogShowsTheFileAndCopiesIt() throws Exception {
        // The log file is written before home opens, so the panel has text to read when the menu
        // item is clicked. The text ends in a newline because the check below needs the panel to
        // start with exactly these two lines.
        Files.write(new File(Environment.getExternalStorageDirectory(), "call_log.txt").toPath(), "10:01 call started\n10:02 call ended\n".getBytes());
        RapoMain main = SignedIn.home();
        shadowOf(main).clickMenuItem(R.id.action_log);
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelCallLog).getVisibility());
        String shown = ((TextView) main.findViewById(R.id.txtCallLog)).getText().toString();
        assertTrue(shown, shown.startsWith("10:01 call started\n10:02 call ended\n"));
        // After the file's text the panel adds a service status line; no call service is started
        // here, so it reads false.
        assertTrue(shown, shown.contains("IS Call Service is Running :false#"));
        main.findViewById(R.id.panelCopyLog).performClick();
        assertEquals("Call Log Copied!!!", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the whole shown text, both the file lines and the status line.
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        main.findViewById(R.id.panelCloseLog).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.panelCallLog).getVisibility());
    }

    /**
     * Measures and lays out the view at a fixed 100x100 pixels, draws it into a bitmap and returns
     * the pixel at x=20, y=50. Colour checks therefore do not depend on screen density or on the
     * activity's own layout pass.
     */
    private static int centre(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(20, 50);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shapesDemoRepaintsAfterThreeSeconds() throws Exception {
        DrawShapeDemo demo = Robolectric.buildActivity(DrawShapeDemo.class).setup().get();
        View page = demo.findViewById(R.id.pageView);
        // Before any wait the sampled pixel has one colour, and after 3000 ms another, which shows
        // the repaint ran.
        assertEquals(0xFFCC0000, centre(page));
        SignedIn.later(3000);
        assertEquals(0xFFFF0000, centre(page));
        // centre's manual 100x100 layout is replaced by a real layout pass before the screenshot.
        page.requestLayout();
        OnScreen.frames();
        Screens.shot(demo, "debug_shapes");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraDemoAndBluetoothTestOpen() throws Exception {
        // A front-facing camera is registered as id 0 so the demo finds a camera;
        // cameraDemoOpensWithoutACamera registers none.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        WebRTCDemo demo = Robolectric.buildActivity(WebRTCDemo.class).setup().get();
        assertEquals(View.VISIBLE, demo.findViewById(R.id.webrtcSurface).getVisibility());
        assertFalse(demo.isFinishing());
        Screens.shot(demo, "debug_camera");
        // The Bluetooth test screen only has to get through setup without finishing.
        assertFalse(Robolectric.buildActivity(BluetoothTest.class).setup().get().isFinishing());
    }

    /** A phone or emulator without a camera: the demo still opens, with nothing to capture. */
    @Test
    public void cameraDemoOpensWithoutACamera() {
        WebRTCDemo demo = Robolectric.buildActivity(WebRTCDemo.class).setup().get();
        assertFalse(demo.isFinishing());
    }

    /**
     * Builds one side of a voice call. me is that side's signed-in user id, other is the peer's
     * id, and name is the peer label. Both sides share the queue key q1.
     */
    private static RapoVoiceCallActivity party(String me, String other, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RapoVoiceCallActivity.class).putExtra("loggedInUserId", me)
                .putExtra("callerId", other).putExtra("callerName", name).putExtra("callerQueueKey", "q1");
        return Robolectric.buildActivity(RapoVoiceCallActivity.class, intent).setup().get();
    }

    private static String status(RapoVoiceCallActivity call) {
        return ((TextView) call.findViewById(R.id.voiceCallStatus)).getText().toString();
    }

    /** Two devices: Ann calls Bob; offer, answer and candidates go through user_status/<uid>/rtc. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void voiceCallConnectsBothSidesOverTheDatabase() throws Exception {
        // Bob's screen is set up before Ann's and before the click, so it already exists when Ann
        // places the call.
        RapoVoiceCallActivity bob = party("u2", "u1", "Ann");
        RapoVoiceCallActivity ann = party("u1", "u2", "Bob");
        assertEquals("Bob", ((TextView) ann.findViewById(R.id.labelCallWithName)).getText().toString());
        ann.findViewById(R.id.btnCall).performClick();
        // Both CONNECTED checks hold only after TestBackend.idle has run the backend work the
        // click started.
        TestBackend.idle();
        assertEquals("CONNECTED", status(bob));
        assertEquals("CONNECTED", status(ann));
        OnScreen.frames();
        Screens.shot(ann, "debug_voice_call");
    }

    /** Ann steps out to the home screen and back before calling: the call still connects. */
    @Test
    public void voiceCallConnectsAfterLeavingTheScreenForAMoment() {
        RapoVoiceCallActivity bob = party("u2", "u1", "Ann");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RapoVoiceCallActivity.class).putExtra("loggedInUserId", "u1")
                .putExtra("callerId", "u2").putExtra("callerName", "Bob").putExtra("callerQueueKey", "q1");
        ActivityController<RapoVoiceCallActivity> ann = Robolectric.buildActivity(RapoVoiceCallActivity.class, intent).setup();
        // Ann's screen goes through a full pause, stop, restart, start and resume before the
        // click, so the call must work from a screen that has been in the background once.
        ann.pause().stop().restart().start().resume();
        ann.get().findViewById(R.id.btnCall).performClick();
        TestBackend.idle();
        assertEquals("CONNECTED", status(bob));
        assertEquals("CONNECTED", status(ann.get()));
    }
}
