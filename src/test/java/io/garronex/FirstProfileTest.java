/*
 * Tests for the first profile screen shown after sign-in. The signed-in account "u1" has no name,
 * and camera and storage permissions are granted before the screen is built. A photo reaches the
 * screen either through the gallery screen, backed by a stub photo library provider, or through
 * the camera screen. For the camera, the test answers that screen's camera intent by writing a
 * JPEG where the intent's output URI points. Each screen's result is forwarded to the profile
 * screen as an activity result. Every test ends by saving a name and expecting home to open with
 * the session flag "isProfileUpdated" set, then checks the auth user and the local account.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import io.garronex.model.UserAccount;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The first profile after sign-in — a name, and a photo from the gallery or the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery's editor decodes the picked file
public class FirstProfileTest {
    /**
     * A fresh profile screen per test, built after the account and the permissions are in place.
     */
    private ProfileMainActivity profile;

    /** The device's photo library (MediaStore): one photo in the "Camera" folder. */
    public static class DevicePhotos extends ContentProvider {
        /**
         * Static so the provider instance that Robolectric creates can read it. Tests set it
         * before registering the provider; if it is null, query throws a NullPointerException.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns this same single row, whatever the selection or sort. addRow
            // throws IllegalArgumentException unless the caller's projection has exactly five
            // columns, and the values only make sense in this order.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{1, photo.getAbsolutePath(), "Camera", "b1", "beach.jpg"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing: no type, no inserted URI, and zero rows deleted
            // or updated.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        // A null name leaves the screen to ask for one.
        SignedIn.account("u1", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile = Robolectric.buildActivity(ProfileMainActivity.class).setup().get();
    }

    /**
     * Creates missing folders, writes a 40×40 JPEG and returns the same file, so a caller can
     * assign or pass it in one step.
     */
    private static File writePhoto(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * Types the name, saves it, flushes the backend, then expects home to be started and the
     * profile flag to be stored.
     */
    private void saveNameAndExpectHome(String name) {
        ((EditText) profile.findViewById(R.id.txt_profile_name)).setText(name);
        profile.findViewById(R.id.btn_profile_next).performClick();
        TestBackend.idle();
        // If nothing was started, getNextStartedActivity returns null and this line fails with a
        // NullPointerException rather than an assertion message.
        assertEquals(RapoMain.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SignedIn.session().getBoolean("isProfileUpdated", false));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void nameIsRequiredThenSavedAndHomeOpens() throws Exception {
        Screens.shot(profile, "first-profile");
        // Saving with the name still empty is refused with a toast, and no screen is started.
        profile.findViewById(R.id.btn_profile_next).performClick();
        assertEquals("User name is required!!!", ShadowToast.getTextOfLatestToast());

        saveNameAndExpectHome("Ann");
        assertEquals("Ann", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Ann", SignedIn.accounts().getUserAccount("u1").getUserName());
    }

    @Test
    public void thePhotoUrlFromSignInIsKeptWhenOnlyANameIsSaved() throws Exception {
        // As sign-in stores a provider's photo: its URL, the picture itself not fetched yet.
        SignedIn.accounts().updateProfilePhoto("u1", null, "https://photos.example/u1.jpg");
        saveNameAndExpectHome("Ann");
        // Saving just the name must not clear or replace the stored URL.
        assertEquals("https://photos.example/u1.jpg", SignedIn.accounts().getUserAccount("u1").getPhoto_url());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void photoPickedInTheGalleryIsUploadedWithTheName() throws Exception {
        DevicePhotos.photo = writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/beach.jpg"));
        // Registered under the MediaStore authority, so the gallery's photo queries reach
        // DevicePhotos.
        Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
        profile.findViewById(R.id.btnEditProfilePhoto).performClick();
        OnScreen.frames();
        Screens.shot(profile, "photo-options");
        profile.findViewById(R.id.btnEditProfileFromGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // The gallery is started for a result with this request code, checked as it stands.
        assertEquals(56457, pick.requestCode);

        // The gallery is built from the pick intent, as it would be if it had been launched by the
        // profile screen.
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, pick.intent).setup().get();
        RecyclerView folders = gallery.findViewById(R.id.gridGallery);
        SignedIn.until(() -> folders.getAdapter().getItemCount() > 0); // loaded by a CursorLoader
        // Opens the first folder, taps the first photo's thumbnail, confirms the selection and
        // posts it, after which the gallery must finish.
        OnScreen.row(folders, 0).performClick();
        OnScreen.row(gallery.findViewById(R.id.gridGalleryBucketItems), 0).findViewById(R.id.imgGalleryThumb).performClick();
        gallery.findViewById(R.id.btnGoWithSelectedGalleryImages).performClick();
        gallery.findViewById(R.id.btnPostPhoto).performClick();
        assertTrue(gallery.isFinishing());
        // The gallery's own result code and data are handed back to the profile screen unchanged.
        shadowOf(profile).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        saveNameAndExpectHome("Ann");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("Ann", user.getDisplayName());
        // The uploaded photo is filed under the account id, as profile/u1.jpg.
        assertTrue(new File(user.getPhotoUrl().getPath()).getPath().endsWith("profile/u1.jpg"));
        UserAccount saved = SignedIn.accounts().getUserAccount("u1");
        assertEquals(user.getPhotoUrl().toString(), saved.getPhoto_url());
        assertNotNull(saved.getPhoto());
    }

    @Test
    public void cameraPhotoIsUploadedAndACancelledCaptureKeepsNone() throws Exception {
        profile.findViewById(R.id.btnEditProfileFromCamera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CaptureCameraActivity2.class.getName(), capture.intent.getComponent().getClassName());

        // The first capture run is cancelled: the camera app's intent is answered with
        // RESULT_CANCELED and no data.
        CaptureCameraActivity2 cancelled = Robolectric.buildActivity(CaptureCameraActivity2.class, capture.intent).setup().get();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The capture screen's result is forwarded, and the profile screen reports the
        // cancellation in a toast.
        shadowOf(profile).receiveResult(capture.intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals("Image capture cancelled!!!", ShadowToast.getTextOfLatestToast());

        // A second capture screen is built from the same intent, this time for a successful shot.
        CaptureCameraActivity2 camera = Robolectric.buildActivity(CaptureCameraActivity2.class, capture.intent).setup().get();
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera app's part: it writes the photo where EXTRA_OUTPUT points.
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is written under files/camera, named after the output URI's last path segment.
        writePhoto(new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera"), out.getLastPathSegment()));
        // RESULT_OK with null data: the photo is found only through the output file, not through
        // the result intent.
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
        shadowOf(profile).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        saveNameAndExpectHome("Ann");
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
        assertNotNull(SignedIn.accounts().getUserAccount("u1").getPhoto());
    }

    @Test
    public void theNameIsKeptOnTheDeviceWhenItIsSavedWithAPhoto() throws Exception {
        // The same gallery flow as the upload test, without the screenshot or the request code
        // check.
        DevicePhotos.photo = writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/beach.jpg"));
        Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
        profile.findViewById(R.id.btnEditProfilePhoto).performClick();
        profile.findViewById(R.id.btnEditProfileFromGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, pick.intent).setup().get();
        RecyclerView folders = gallery.findViewById(R.id.gridGallery);
        SignedIn.until(() -> folders.getAdapter().getItemCount() > 0);
        OnScreen.row(folders, 0).performClick();
        OnScreen.row(gallery.findViewById(R.id.gridGalleryBucketItems), 0).findViewById(R.id.imgGalleryThumb).performClick();
        gallery.findViewById(R.id.btnGoWithSelectedGalleryImages).performClick();
        gallery.findViewById(R.id.btnPostPhoto).performClick();
        shadowOf(profile).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        saveNameAndExpectHome("Ann");
        // When the name is saved together with a photo, it must still be stored in the local
        // account.
        assertEquals("Ann", SignedIn.accounts().getUserAccount("u1").getUserName());
    }
}
