/*
 * Exercises each attachment path of a personal chat from picker to stored message. setUp signs in
 * and seeds conversation c1, and openChat opens it from home. pick presses the attach menu entry
 * and brings up the picker, and answer feeds the picker's result back to the chat. Device data
 * comes from real files under emulated external storage or from DeviceContent providers. Each test
 * reads the newest Firestore message to check its type code and text. A picker must set its result
 * before answer runs, because answer reads it from the picker's shadow.
 */
package io.garronex;

import static io.garronex.PersonalChatData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import java.io.File;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A chat attaches a photo, a document, a contact card or a location picked on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestJobs.class, FileImageDecoder.class})
public class AttachmentsTest {
    // Set by openChat; tests that seed device content do so before opening the chat, so the chat
    // and its pickers see that content.
    private RapoChatActivity chat;

    @Before
    public void setUp() throws Exception {
        signInAs("u1", "Ann");
        conversation("c1", null, 5000, "u2:Bob", "u1:Ann");
    }

    private void openChat() throws Exception {
        chat = PersonalChatData.openChat(openHome(), 0);
    }

    /** Taps the attachment, lets the picker run and hands its answer back to the chat. */
    private <T extends Activity> T pick(int button, Class<T> picker) {
        chat.findViewById(R.id.btnChatAttach).performClick();
        chat.findViewById(button).performClick();
        return open(picker, chat);
    }

    private void answer(Activity picker) {
        // getNextStartedActivityForResult takes the chat's pending request off the queue, so each
        // pick is answered once; receiveResult uses this intent to find the request code the chat
        // asked with.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Idling lets the chat finish the work the result starts before lastMessage reads the
        // collection.
        TestBackend.idle();
    }

    private DocumentSnapshot lastMessage() {
        List<DocumentSnapshot> all = FirebaseFirestore.getInstance().collection("personal_conversations/c1/messages")
                .orderBy("time", Query.Direction.ASCENDING).get().getResult().getDocuments();
        // Ordered by time ascending, the last document is the newest; an empty collection would
        // make the index -1 and throw.
        return all.get(all.size() - 1);
    }

    private static File file(String dir, String name) throws Exception {
        // Every file is a 4×4 PNG whatever its name says, so beach.jpg, plan.pdf and song.mp3 all
        // hold the same kind of image data.
        File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        // ImageIO cannot open an output file in a folder that does not exist, so the parent is
        // created first.
        f.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void aGalleryPhotoIsUploadedAndSentWithItsCaption() throws Exception {
        DeviceContent.cameraPhoto(file("DCIM/Camera", "beach.jpg"));
        openChat();

        PhotoGalleryActivity gallery = pick(R.id.btnAttachGallery, PhotoGalleryActivity.class);
        RecyclerView buckets = gallery.findViewById(R.id.gridGallery);
        // Polls up to 500 times at 10 ms, about five seconds, and stops as soon as the first
        // folder is listed.
        for (int i = 0; i < 500 && buckets.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10); // the gallery's loader reads the media on a background thread
            TestBackend.idle();
        }
        OnScreen.row(buckets, 0).performClick();
        OnScreen.row(gallery.findViewById(R.id.gridGalleryBucketItems), 0).findViewById(R.id.imgGalleryThumb).performClick();
        gallery.findViewById(R.id.btnGoWithSelectedGalleryImages).performClick();
        ((EditText) gallery.findViewById(R.id.txtPhotoCaption)).setText("Beach");
        gallery.findViewById(R.id.btnPostPhoto).performClick();
        answer(gallery);

        // 2 is the type code this test expects for a photo message; the text begins with the
        // caption line, and what follows the newline is not checked.
        assertEquals(2L, lastMessage().get("tp"));
        assertTrue(((String) lastMessage().get("msg")).startsWith("Beach\n"));
    }

    @Test
    public void aDocumentIsConfirmedUploadedAndSent() throws Exception {
        file("Download", "plan.pdf");
        file("Download", "song.mp3");
        openChat();
        FileGalleryActivity files = pick(R.id.btnAttachFile, FileGalleryActivity.class);
        RecyclerView list = files.findViewById(R.id.listDocumentGallery);
        // Both files sit in Download but only one is listed: plan.pdf, which the message below
        // names, while song.mp3 is left out.
        assertEquals(1, list.getAdapter().getItemCount());
        OnScreen.row(list, 0).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        answer(files);

        assertEquals(3L, lastMessage().get("tp"));
        assertTrue(((String) lastMessage().get("msg")).startsWith("plan.pdf\n"));
    }

    @Test
    public void aContactCardIsSentWithItsNumbers() throws Exception {
        DeviceContent contacts = DeviceContent.register(ContactsContract.AUTHORITY);
        ContentValues eve = new ContentValues();
        // The contact and its phone row share ID 7, which ties the number to that contact.
        eve.put(ContactsContract.Contacts._ID, 7);
        eve.put(ContactsContract.Contacts.DISPLAY_NAME, "Eve");
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, eve);
        ContentValues number = new ContentValues();
        number.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 7);
        number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+4915100000001");
        number.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, number);
        openChat();

        ContactPickerActivity picker = pick(R.id.btnAttachContact, ContactPickerActivity.class);
        picker.findViewById(R.id.btnSendContact).performClick();
        // Sending with nothing selected only shows this toast, and the picker stays open for the
        // selection below.
        assertEquals("Please select contact to send!!!", ShadowToast.getTextOfLatestToast());
        ListView list = picker.findViewById(R.id.listContacts);
        // getView builds the first row outside any layout so it can be clicked; that click selects
        // the contact for the send that follows.
        list.getAdapter().getView(0, null, list).performClick();
        picker.findViewById(R.id.btnSendContact).performClick();
        picker.findViewById(R.id.btnMessageContacts).performClick();
        answer(picker);

        assertEquals(4L, lastMessage().get("tp"));
        // The text is the name, a newline, then the number followed by its type label, TYPE_MOBILE
        // giving (Mobile).
        assertEquals("Eve\n+4915100000001 (Mobile)", lastMessage().get("msg"));
    }

    @Test
    public void aPickedLocationIsSent() throws Exception {
        openChat();
        chat.findViewById(R.id.btnChatAttach).performClick();
        chat.findViewById(R.id.btnAttachLocation).performClick();
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(LocationMapActivity.class.getName(), request.getComponent().getClassName());
        // The map, places and location are device parts: the picker's answer, as sendCurrentLocation builds it.
        JSONObject place = new JSONObject().put("name", "Cafe").put("address", "Main St 1")
                .put("latlng", new JSONObject().put("lat", 52.5).put("lng", 13.4)).put("file_path", "/x.jpg");
        // The place JSON travels as a string extra next to status ok, and the result code is
        // passed as it stands.
        shadowOf(chat).receiveResult(request, 56460, new Intent().putExtra("status", "ok").putExtra("data", place.toString()));
        TestBackend.idle();

        assertEquals(5L, lastMessage().get("tp"));
        // Name, address and lat,lng are joined by newlines: Cafe, Main St 1 and 52.5,13.4;
        // file_path does not appear in the text.
        assertEquals("Cafe\nMain St 1\n52.5,13.4", lastMessage().get("msg"));
    }
}
