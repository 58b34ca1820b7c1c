/*
 * Robolectric tests drive the settings screen and the screens it opens against a fake backend.
 * Before each test, the backend is reset and account "u1" named "Ann" is signed in. A handler is
 * registered for the "updateUserName" cloud function; it records each name it receives and answers
 * with status "ok". Tests click views, hand back activity results as other screens would, and
 * flush backend work with TestBackend.idle or poll with SignedIn.until. They then compare the auth
 * user, the local account store, database paths and on-screen text. Tests marked with native
 * graphics and a fixed phone size also save screenshots through Screens.shot.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.util.SessionManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Edit my name, photo and status message in SettingsActivity (opened from home's menu). */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    /**
     * The screen under test, built in setUp. One test replaces it with a settings screen started
     * from home, so that text() reads that screen.
     */
    private SettingsActivity settings;
    /**
     * Every name the fake function received, in call order. This lets a test prove that a save
     * reached the backend exactly once, and with which value.
     */
    private final List<Object> nameCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset comes first, so the account created next and the handler registered after it start
        // from fresh backend state.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // Registered before the screen is built. The cast assumes the screen sends a map, and a
        // missing "name" key is recorded as null.
        FirebaseFunctions.registerHandler("updateUserName", data -> {
            nameCalls.add(((Map<?, ?>) data).get("name"));
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
        settings = SignedIn.settings();
    }

    /**
     * The generic findViewById lets the result be returned as TextView. A wrong id returns null
     * rather than failing here.
     */
    private TextView text(int id) {
        return settings.findViewById(id);
    }

    @Test
    public void nameIsSavedOnceTypingStopsAndAShortNameIsNot() throws Exception {
        assertEquals("Ann", text(R.id.txt_settings_profile_name).getText().toString());
        settings.findViewById(R.id.btnEditProfileName).performClick();
        EditText name = settings.findViewById(R.id.txtProfileUserName);
        assertEquals("Ann", name.getText().toString());
        // The field is touched before any text is set, as a user would, and the home test does the
        // same before typing.
        name.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        name.setText("Ann Lee");
        // Two edits come in quick succession, so only the last one, "Al", is still pending when
        // the delay runs out.
        name.setText("Al");
        // The extra 300 ms is margin over the 3 s delay, so the pending save has fired before the
        // backend is flushed.
        Thread.sleep(3300); // the name is saved 3 s after the last edit (java.util.Timer)
        TestBackend.idle();
        // The display name is still "Ann", so the two-letter name was refused. The later check of
        // nameCalls shows that it never reached the function either.
        assertEquals("Ann", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

        name.setText("Ann Lee");
        // Polls until the label changes instead of sleeping a fixed time. The label only updates
        // once the save has gone through.
        SignedIn.until(() -> "Ann Lee".equals(text(R.id.txt_settings_profile_name).getText().toString()));
        assertEquals("Ann Lee", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Ann Lee", SignedIn.accounts().getUserAccount("u1").getUserName());
        // Exactly one call, carrying "Ann Lee". Neither the overwritten first "Ann Lee" nor "Al"
        // reached the function.
        assertEquals(Arrays.asList("Ann Lee"), nameCalls);
        // A successful save closes the name editor.
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void cameraPhotoBecomesTheProfilePhoto() throws Exception {
        settings.findViewById(R.id.btnEditProfilePhoto).performClick();
        // Permissions are granted after the photo options open but before the camera button, which
        // starts the capture screen for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.btnEditProfileFromCamera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CaptureCameraActivity2.class.getName(), capture.intent.getComponent().getClassName());
        // CaptureCameraActivity2's answer (FirstProfileTest runs that screen itself).
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera/IMG_1.jpg");
        // A 40×40 JPEG at quality 90 is enough to give the screen a decodable image file.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Mimics the capture screen's reply: RESULT_OK with "status" set to "ok" and the file's
        // path under "filepath".
        shadowOf(settings).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("status", "ok").putExtra("filepath", photo.getPath()));
        TestBackend.idle();
        assertEquals("Profile updated!!!", ShadowToast.getTextOfLatestToast());
        String url = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString();
        // The same URL must appear in three places: the auth user, the "thumb" field of Firestore
        // document user_details/u1, and the local account.
        assertEquals(url, FirebaseFirestore.getInstance().collection("user_details").document("u1").get().getResult().get("thumb"));
        assertEquals(url, SignedIn.accounts().getUserAccount("u1").getPhoto_url());
        // Besides the URL, the local account also keeps the picture itself.
        assertNotNull(SignedIn.accounts().getUserAccount("u1").getPhoto());
    }

    /** The rows of the status list as the screen lays them out. */
    private List<TextView> statusRows() {
        // Fails at once if the list is not shown, because every row check below depends on it.
        RecyclerView list = settings.findViewById(R.id.listUserStatus);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Waits before reading view holders. findViewHolderForAdapterPosition returns null for a
        // position that has not been laid out, which would end this loop with a
        // NullPointerException.
        SignedIn.later(50);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtItemName);
            // Each row must actually be on screen with a nonzero height, not merely bound to data.
            assertTrue(row.isShown() && row.getHeight() > 0);
            rows.add(row);
        }
        return rows;
    }

    private static boolean highlighted(TextView row) {
        // Only a ColorDrawable background of exactly this color counts. No background, or any
        // other drawable or color, reads as not highlighted.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Color.parseColor("#25673AB7");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void statusMessagePickedFromTheListIsPublished() throws Exception {
        // The default message, before any status is picked.
        assertEquals("Hey there! I am using Rapo.", text(R.id.txt_settings_profile_msg).getText().toString());
        SignedIn.later(50);
        Screens.shot(settings, "settings");
        settings.findViewById(R.id.txt_settings_profile_msg).performClick();
        List<TextView> rows = statusRows();
        List<String> names = new ArrayList<>();
        for (TextView row : rows) names.add(row.getText().toString());
        // Five statuses in this fixed order, so index 4 below is "At work".
        assertEquals(Arrays.asList("Available", "Busy", "At school", "At the movies", "At work"), names);
        // Nothing is marked while the message is still the default, which is not one of the five.
        for (TextView row : rows) assertFalse(highlighted(row));
        Screens.shot(settings, "status-list");

        rows.get(4).performClick();
        TestBackend.idle();
        // The pick is written to the realtime database under user_status/u1/status_message, then
        // shown on screen and kept in the local account.
        assertEquals("At work", SignedIn.rtdb("user_status/u1/status_message"));
        assertEquals("At work", text(R.id.txt_settings_profile_msg).getText().toString());
        assertEquals("At work", SignedIn.accounts().getUserAccount("u1").getProfileMsg());

        // Closed and opened again, the list marks the status now set.
        settings.findViewById(R.id.txt_settings_profile_msg).performClick();
        // A second click on the message hides the list again.
        assertEquals(View.GONE, settings.findViewById(R.id.listUserStatus).getVisibility());
        // A third click reopens it, so the rows are rebuilt from the status now set.
        settings.findViewById(R.id.txt_settings_profile_msg).performClick();
        rows = statusRows();
        // Only the chosen row is marked. Row 0 is checked too, so a list that marks every row
        // would fail.
        assertTrue(highlighted(rows.get(4)));
        assertFalse(highlighted(rows.get(0)));
        Screens.shot(settings, "status-set");
    }

    /** The profile editor's status screen keeps a typed status as the profile message. */
    @Test
    public void aStatusTypedOnTheStatusScreenIsKept() throws Exception {
        // The profile editor is built on its own, not through settings.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.img_profile_status).performClick();
        // The status screen gets the very intent the editor started, so it opens as if it had been
        // launched from the editor.
        ProfileStatusChangeActivity status = Robolectric.buildActivity(ProfileStatusChangeActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        status.findViewById(R.id.imgEditProfileStatus).performClick();
        ((EditText) status.findViewById(R.id.txtEditProfileStatusMsgInput)).setText("On leave");
        status.findViewById(R.id.imgEditProfileStatusSave).performClick();
        // Checked without TestBackend.idle, so the local account must hold the message as soon as
        // save is clicked.
        assertEquals("On leave", SignedIn.accounts().getUserAccount("u1").getProfileMsg());
    }

    @Test
    public void aNameSavedOnSettingsShowsOnHomeWhenTheUserGoesBack() throws Exception {
        // Built through a controller so the test can later stop and restart home like a device
        // would.
        ActivityController<RapoMain> home = Robolectric.buildActivity(RapoMain.class).setup();
        RapoMain main = home.get();
        TestBackend.idle();
        TextView initial = main.findViewById(R.id.labelRapoUserDefaultName);
        // "A" is the first letter of "Ann", derived from the signed-in name.
        assertEquals("A", initial.getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        home.pause().stop(); // Settings in front: home no longer listens for broadcasts, as on a device
        // Settings is built from the intent that the menu click started.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        settings.findViewById(R.id.btnEditProfileName).performClick();
        EditText name = settings.findViewById(R.id.txtProfileUserName);
        name.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        name.setText("Bob Lee");
        SignedIn.until(() -> "Bob Lee".equals(text(R.id.txt_settings_profile_name).getText().toString()));
        // Going back must finish settings, which the next assertion checks after the backend is
        // flushed.
        settings.findViewById(R.id.imgGoBack).performClick();
        TestBackend.idle();
        assertTrue(settings.isFinishing());
        // Home comes back through restart, start and resume. Since it was stopped while the name
        // changed, "B" can only come from refreshing on return.
        home.restart().start().resume();
        assertEquals("B", initial.getText().toString());
    }

    /** Call settings (Settings' phone control) keep the chosen transport and signalling time; a blank time is refused. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void callSettingsKeepTheTransportAndTheSignallingTime() throws Exception {
        settings.findViewById(R.id.btnShowCallSettings).performClick();
        WebrtcCallSettings call = Robolectric.buildActivity(WebrtcCallSettings.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText time = call.findViewById(R.id.txtCallSignalingDelTime);
        // The signalling time field starts at "5".
        assertEquals("5", time.getText().toString());
        Screens.shot(call, "call-settings");
        time.setText("");
        call.findViewById(R.id.btnSaveCallSettings).performClick();
        // A blank time is refused: save leaves the screen open.
        assertFalse(call.isFinishing());
        ((android.widget.Spinner) call.findViewById(R.id.listCallTransportType)).setSelection(3);
        time.setText("10");
        call.findViewById(R.id.btnSaveCallSettings).performClick();
        assertTrue(call.isFinishing());
        // Both values land in the session store. The time typed as text "10" is kept as the int
        // 10.
        assertEquals("RELAY", SignedIn.session().getString(SessionManager.CALL_TRANSPORT_TYPE, null));
        assertEquals(10, SignedIn.session().getInt(SessionManager.CALL_SIGNALING_DEL_TIME, 0));
    }
}
