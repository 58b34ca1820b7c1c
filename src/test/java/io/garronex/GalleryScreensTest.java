/*
 * Opens the attachment screens under native graphics at a fixed 360x640dp xxhdpi size, drives each
 * the way a user would, checks texts and visibilities and saves screenshots through Screens.shot.
 * Pictures are real PNG files that photo draws with java.awt onto the emulated external storage,
 * while DeviceContent supplies media and contact provider rows. Every test resets the backend
 * first. Loading done on other threads is waited for by bounded polling with short sleeps between
 * TestBackend.idle or OnScreen.frames.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The attachment pickers as a user sees them (no decoder shadow, for real pictures): the photo gallery's bucket grid, a bucket's
 * photos and the caption panel; the document list; the contact list and the numbers to send; the location picker; the
 * crop editor and the photo editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GalleryScreensTest {

    @Test
    public void theGalleryShowsBucketsPhotosAndTheCaptionPanel() throws Exception {
        TestBackend.reset();
        // The photo sits in DCIM/Camera and is registered as a camera photo, so the gallery is
        // expected to show one bucket titled Camera.
        File f = photo("DCIM/Camera/beach.png");
        DeviceContent.cameraPhoto(f);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class).putExtra("title", "Bob");
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
        RecyclerView buckets = gallery.findViewById(R.id.gridGallery);
        // Polls at most 500 times at 10 ms, about 5 s, stopping as soon as the bucket adapter has
        // an item.
        for (int i = 0; i < 500 && buckets.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10); // the gallery's loader reads the media on a background thread
            TestBackend.idle();
        }
        View bucket = OnScreen.row(buckets, 0);
        // Same wait for the bucket thumbnail, at most 300 tries or about 3 s, running frames
        // between tries so a decoded picture reaches the view.
        for (int i = 0; i < 300 && ((android.widget.ImageView) bucket.findViewById(R.id.gv_image)).getDrawable() == null; i++) {
            Thread.sleep(10); // the bucket's picture is decoded on a background thread
            OnScreen.frames();
        }
        assertEquals("Camera", ((TextView) bucket.findViewById(R.id.gv_title)).getText().toString());
        Screens.shot(gallery, "photo_gallery_buckets");

        // Opening the bucket and tapping its only thumbnail selects one photo, so the label reads
        // 1 selected.
        bucket.performClick();
        OnScreen.row(gallery.findViewById(R.id.gridGalleryBucketItems), 0).findViewById(R.id.imgGalleryThumb).performClick();
        assertEquals("1 selected", ((TextView) gallery.findViewById(R.id.labelSelectImages)).getText().toString());
        OnScreen.frames();
        Screens.shot(gallery, "photo_gallery_bucket_photos");

        // The go button opens the caption panel inside the same activity.
        gallery.findViewById(R.id.btnGoWithSelectedGalleryImages).performClick();
        OnScreen.frames();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.panelImageEditor).getVisibility());
        Screens.shot(gallery, "photo_gallery_editor");

        gallery.findViewById(R.id.btnCropImage).performClick();
        OnScreen.frames();
        Screens.shot(gallery, "photo_gallery_crop");
    }

    /** An orange 320x200 picture at dir/name under the phone's storage. */
    private static File photo(String path) throws Exception {
        // The path is relative to external storage; parent folders are made first so ImageIO has a
        // folder to write into.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xFB8C00));
        g.fillRect(0, 0, 320, 200);
        g.dispose();
        // Always PNG data whatever the extension, which is how the document test gets its .pdf and
        // .txt files.
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras are read as key, value pairs, so their count must be even: an odd count makes
        // extras[k + 1] run past the end.
        for (int k = 0; k < extras.length; k += 2) intent.putExtra(extras[k], extras[k + 1]);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // One frame pass after setup so the first layout is drawn before the caller reads views.
        OnScreen.frames();
        return activity;
    }

    @Test
    public void theDocumentListShowsEachFileAndTheSelection() throws Exception {
        TestBackend.reset();
        photo("Download/plan.pdf");
        photo("Download/notes.txt");
        FileGalleryActivity files = open(FileGalleryActivity.class, "title", "Bob", "type", "doc");
        RecyclerView list = files.findViewById(R.id.listDocumentGallery);
        // The list is expected to show notes.txt before plan.pdf.
        assertEquals("notes.txt", ((TextView) OnScreen.row(list, 0).findViewById(R.id.txtFileName)).getText().toString());
        assertEquals("plan.pdf", ((TextView) OnScreen.row(list, 1).findViewById(R.id.txtFileName)).getText().toString());
        Screens.shot(files, "file_gallery");

        // A long press on plan.pdf selects it, and the bar title then counts the selection.
        OnScreen.row(list, 1).performLongClick();
        OnScreen.frames();
        assertEquals("1 selected", ((TextView) files.findViewById(R.id.actionBarGalleryTitle)).getText().toString());
        Screens.shot(files, "file_gallery_selected");
    }

    @Test
    public void theContactPickerShowsContactsAndTheirNumbers() throws Exception {
        TestBackend.reset();
        // Registers a provider under the contacts authority and fills it with two people, ids 7
        // and 8, each linked by CONTACT_ID to one mobile number.
        DeviceContent contacts = DeviceContent.register(ContactsContract.AUTHORITY);
        for (Object[] c : new Object[][]{{7, "Eve", "+4915100000001"}, {8, "Frank", "+4915100000002"}}) {
            ContentValues person = new ContentValues();
            person.put(ContactsContract.Contacts._ID, (Integer) c[0]);
            person.put(ContactsContract.Contacts.DISPLAY_NAME, (String) c[1]);
            contacts.insert(ContactsContract.Contacts.CONTENT_URI, person);
            ContentValues number = new ContentValues();
            number.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, (Integer) c[0]);
            number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, (String) c[2]);
            number.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, number);
        }
        ContactPickerActivity picker = open(ContactPickerActivity.class);
        ListView list = picker.findViewById(R.id.listContacts);
        // Tapping the first laid-out row marks it with the select image.
        list.getChildAt(0).performClick();
        OnScreen.frames();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgContactSelect).getVisibility());
        Screens.shot(picker, "contact_picker");

        // Send lists the chosen contacts; the first contact's first number row must show that
        // contact's stored number.
        picker.findViewById(R.id.btnSendContact).performClick();
        OnScreen.frames();
        View eve = OnScreen.row(picker.findViewById(R.id.listMessageContacts), 0);
        assertEquals("+4915100000001", ((TextView) OnScreen.row(eve.findViewById(R.id.listContactNumbers), 0)
                .findViewById(R.id.txtContactNumber)).getText().toString());
        Screens.shot(picker, "contact_picker_numbers");
    }

    @Test
    public void theLocationPickerShowsItsBarTheMapAndAnEmptyNearbyList() throws Exception {
        TestBackend.reset();
        LocationMapActivity map = open(LocationMapActivity.class);
        // The map and the nearby places are device parts: without Play services the map never gets ready, so the app
        // asks for no place and its nearby list stays empty (a place row can't be seen through the app here).
        assertEquals("Send location", ((TextView) map.findViewById(R.id.actionBarLocationMapTitle)).getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.btnSearchLocationMap).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.txtLocationMapSearch).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.imgMyLocation).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.imgCurrentLocation).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.panelSendThisLocation).getVisibility());
        RecyclerView list = map.findViewById(R.id.listNearbyPlaces);
        // The nearby list is visible but has no child rows.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(0, list.getChildCount());
        Screens.shot(map, "location_map");

        // The search button swaps the title for the search field and its close button.
        map.findViewById(R.id.btnSearchLocationMap).performClick();
        OnScreen.frames();
        assertEquals(View.VISIBLE, map.findViewById(R.id.txtLocationMapSearch).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.btnCloseLocationMapSearch).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.actionBarLocationMapTitle).getVisibility());
        Screens.shot(map, "location_map_search");
    }

    @Test
    public void theCropEditorShowsThePhotoAndItsShapes() throws Exception {
        TestBackend.reset();
        File f = photo("DCIM/Camera/cam.png");
        // file_name chat_abc123 is the name the crop is saved under.
        ImageCropEditor crop = open(ImageCropEditor.class, "image_url", f.getAbsolutePath(), "file_name", "chat_abc123");
        OnScreen.frames(); // the crop view loads the picture in a later frame
        Screens.shot(crop, "image_crop");
    }

    @Test
    public void aCropThatCannotBeSavedSaysSo() throws Exception {
        TestBackend.reset();
        File f = photo("DCIM/Camera/cam.png");
        ImageCropEditor crop = open(ImageCropEditor.class, "image_url", f.getAbsolutePath(), "file_name", "chat_abc123");
        new File(Environment.getExternalStorageDirectory(), "Rapo_chat_abc123.png/old.png").mkdirs(); // a folder holds the crop's name
        crop.findViewById(R.id.btnCropImage).performClick();
        OnScreen.frames();
        // Saving fails because that name is taken by a non-empty folder, and the editor reports it
        // in a toast.
        assertEquals("Failed to save cropped image!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePhotoEditorShowsThePhotoAndItsCropPanel() throws Exception {
        TestBackend.reset();
        File f = photo("DCIM/Camera/cam.png");
        PhotoEditor editor = open(PhotoEditor.class, "filePath", f.getAbsolutePath());
        Screens.shot(editor, "photo_editor");

        editor.findViewById(R.id.btnCropImage).performClick();
        OnScreen.frames();
        // The crop button opens the crop panel inside the same editor.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.panelCropImage).getVisibility());
        Screens.shot(editor, "photo_editor_crop");
    }
}
