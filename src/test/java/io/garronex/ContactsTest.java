/*
 * Robolectric tests of ContactsActivity, the screen that reads the phone's contacts, syncs them
 * with the server and lists who uses the app. setUp signs in with an own number and installs
 * PhoneBook under the contacts authority. It also answers updateContacts: each request is recorded
 * in sentNumbers, and a request containing Bob's number makes the handler write user u2, whose
 * iamin lists u1, to Firestore. Tests open the screen from the home menu and run the queued jobs
 * that do the sync. They then read the contacts back through listed, which checks every adapter
 * item against a laid-out row.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.service.RapoMainService;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The contacts screen lists the phone's contacts, syncs them with the server and shows who uses the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class ContactsTest {
    /**
     * The udata of each updateContacts call as a string, one entry per call.
     */
    private final List<String> sentNumbers = new ArrayList<>();
    /**
     * The provider instance Robolectric registered, kept so tests can read the rows inserted into
     * it.
     */
    private PhoneBook phoneBook;

    /** The phone's address book (the system contacts provider): id, name, number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each row is contact id, name and number. The numbers are written in mixed formats, and
         * Me has the digits of the own number stored in setUp.
         */
        static final String[][] ROWS = {{"1", "Bob", "+1 555-000-0002"}, {"2", "Carl", "0(555) 000-0003"}, {"3", "Me", "555 000 0001"}};
        /**
         * Values of each insert call, in order.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers by the URI path's ending. phones gives every row and emails gives no rows.
            // raw_contacts gives the raw id for the contact id in args[0], and any other path
            // gives a contact row for that id.
            String path = uri.getPath();
            if (path.endsWith("/phones")) {
                MatrixCursor c = new MatrixCursor(new String[]{"contact_id", "display_name", "data1"});
                for (String[] row : ROWS) c.addRow(row);
                return c;
            }
            if (path.endsWith("/emails")) {
                return new MatrixCursor(new String[]{"data1"});
            }
            if (path.endsWith("/raw_contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id"});
                // The raw id is "1" followed by the contact id, so Carl's id 2 gives 12, the value
                // a later test expects in the inserted row.
                for (String[] row : ROWS) if (row[0].equals(args[0])) c.addRow(new Object[]{"1" + row[0]});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "photo_thumb_uri"});
            // With no selection arguments the cursor is empty; otherwise it holds the row for id
            // args[0], with lookup key "l" plus the id and no photo.
            for (String[] row : ROWS) if (args != null && row[0].equals(args[0])) c.addRow(new Object[]{row[0], "l" + row[0], row[1], null});
            return c;
        }

        /**
         * The other operations do nothing beyond recording inserts, and insert returns no Uri.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { inserted.add(values); return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        // The own number and isoCode 1 go into the session; the first test checks the sync leaves
        // that number out.
        SignedIn.session().edit().putInt("isoCode", 1).putString("rapoMobileNo", "+15550000001").commit();
        // Registering under ContactsContract.AUTHORITY makes the app's contact queries reach
        // PhoneBook.
        phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // The server: Bob's number belongs to user u2, so u2's "iamin" gets the caller.
        FirebaseFunctions.registerHandler("updateContacts", data -> {
            // The check is a substring test on the whole udata text, so Bob's number in its +1
            // form anywhere in the request writes u2.
            String numbers = ((Map<?, ?>) data).get("udata").toString();
            sentNumbers.add(numbers);
            if (numbers.contains("+15550000002")) {
                Map<String, Object> u2 = new HashMap<>();
                u2.put("name", "Bob R");
                u2.put("phoneNumber", "+15550000002");
                u2.put("color_code", "#123456");
                u2.put("iamin", Arrays.asList("u1"));
                // The merge writes u2 into the server store, from which the app then marks Bob as
                // a user.
                FirebaseFirestore.getInstance().collection("user_details").document("u2").set(u2, SetOptions.merge());
            }
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
    }

    private static ContactDAO contacts() {
        return ContactDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Opens home first and clears the jobs queued so far, so only jobs started from the contacts
     * screen remain. It then builds the screen from the intent the menu item started.
     */
    private ContactsActivity openFromHomeMenu() throws Exception {
        RapoMain main = SignedIn.home();
        TestJobs.clear();
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        return activity;
    }

    /**
     * Stores Carl locally as type 3, the type the synced list gives a contact not on the app.
     */
    static void storeCarl() {
        Contact carl = new Contact();
        carl.setDispName("Carl");
        carl.setMobileNo("+15550000003");
        carl.setType(3);
        contacts().addContact(carl);
    }

    /** The contacts of the rows that the screen lays out, each row showing its contact's name. */
    private static List<Contact> listed(ContactsActivity activity) {
        // Waits for layout, then walks the laid-out children. Rows without a shown name view are
        // skipped, and child i is matched to adapter position firstVisible + i, whose name it must
        // show. The final count check fails if any adapter item is not laid out.
        SignedIn.later(50);
        StickyListHeadersListView sticky = activity.findViewById(R.id.listRapoContacts);
        ListView list = sticky.getWrappedList();
        List<Contact> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_contact_name);
            if (name == null || !name.isShown()) continue;
            Contact contact = (Contact) sticky.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            assertEquals(contact.getDispName(), name.getText().toString());
            shown.add(contact);
        }
        assertEquals(sticky.getAdapter().getCount(), shown.size());
        return shown;
    }

    private static Contact named(List<Contact> list, String name) {
        for (Contact c : list) if (c.getDispName().equals(name)) return c;
        throw new AssertionError("not listed: " + name);
    }

    @Test
    public void theFirstVisitReadsThePhoneBookMatchesItOnTheServerAndListsWhoUsesTheApp() throws Exception {
        ContactsActivity activity = openFromHomeMenu();
        // Runs the queued sync jobs the screen started.
        TestJobs.run();

        assertEquals(1, sentNumbers.size());
        assertTrue(sentNumbers.get(0).contains("+15550000003"));
        // Me has the session's own number, so it is neither sent nor listed; Bob and Carl make the
        // two rows.
        assertTrue("own number is not sent", !sentNumbers.get(0).contains("+15550000001"));
        List<Contact> shown = listed(activity);
        assertEquals(2, shown.size());
        // Bob appears under the name the server gave u2, with type 2 and user id u2.
        Contact bob = named(shown, "Bob R");
        assertEquals(2, bob.getType());
        assertEquals("u2", bob.getRapoUserId());
        assertEquals(3, named(shown, "Carl").getType());
        assertEquals("+15550000003", named(shown, "Carl").getMobileNo());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void withoutThePermissionsTheAllowCardAsksForThemAndTheSyncedListFollows() throws Exception {
        // Both permissions are denied so the screen shows the allow card, and the main service is
        // created before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Robolectric.buildService(RapoMainService.class).create();
        ContactsActivity activity = openFromHomeMenu();
        SignedIn.later(50);
        View card = activity.findViewById(R.id.cardAllowContacts);
        assertTrue(card.isShown());
        assertTrue(activity.findViewById(R.id.btnAllowContacts).isShown());
        assertTrue(activity.findViewById(R.id.labelNoThanks).isShown());
        assertTrue(sentNumbers.isEmpty());
        Screens.shot(activity, "contacts-allow");

        activity.findViewById(R.id.btnAllowContacts).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS), Arrays.asList(request.requestedPermissions));
        // The grant is applied before the result is delivered, so permission checks made while
        // handling it see it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Robolectric does not answer the permission request, so the result is passed to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Idles, runs the sync jobs, then idles again, so the list update the jobs queue runs
        // before the list is read.
        TestBackend.idle();
        TestJobs.run();
        TestBackend.idle();

        assertEquals(View.GONE, card.getVisibility());
        assertEquals(1, sentNumbers.size());
        List<Contact> shown = listed(activity);
        assertEquals(2, named(shown, "Bob R").getType());
        assertEquals(3, named(shown, "Carl").getType());
        Screens.shot(activity, "contacts-list");
    }

    @Test
    public void loadContactsAsksTheMainServiceWhichSyncsAndTheListFollows() throws Exception {
        // Carl is stored locally and has_more_imei is set before the service and screen start; the
        // load button is then visible.
        storeCarl();
        SignedIn.session().edit().putBoolean("has_more_imei", true).commit();
        Robolectric.buildService(RapoMainService.class).create();
        ContactsActivity activity = openFromHomeMenu();
        View load = activity.findViewById(R.id.btnLoadContacts);
        assertEquals(View.VISIBLE, load.getVisibility());

        // Loading goes through the main service, and the jobs it queues run the sync.
        load.performClick();
        TestBackend.idle();
        TestJobs.run();

        assertEquals(View.GONE, load.getVisibility());
        // After the sync, Bob's user id u2 is stored with type 2.
        assertEquals(2, contacts().getContactByRuId("u2").getType());
        assertEquals(2, listed(activity).size());
    }

    @Test
    public void aRowTappedWhileItsChatFailsCanBeTappedOnceScrolledToAnotherContact() throws Exception {
        // Thirty extra contacts, u10 to u39, make the list longer than the screen, so it can
        // scroll and reuse row views.
        for (int i = 10; i < 40; i++) PersonalChatData.contact("u" + i, "P" + i, null, "+15550000" + i);
        ContactsActivity activity = openFromHomeMenu();
        SignedIn.later(50);
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.listRapoContacts)).getWrappedList();
        View row = list.getChildAt(0).findViewById(R.id.contactRow);
        String first = text(row);
        // The chat creation this tap starts fails in this setup, and the tapped row stays
        // disabled.
        row.performClick();
        TestBackend.idle();
        assertEquals("Creating personal chat failed!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(!row.isEnabled());

        // Scrolling by one list height makes the list bind the same row view to another contact,
        // which must then be enabled again with its progress hidden.
        list.scrollListBy(list.getHeight());
        SignedIn.later(50);
        assertTrue("the row view is reused", row.isShown() && !first.equals(text(row)));
        assertTrue(row.isEnabled());
        assertEquals(View.GONE, row.findViewById(R.id.progressContact).getVisibility());
    }

    @Test
    public void tappingAContactNotOnTheAppAddsTheNumberToItsRawContact() throws Exception {
        ContactsActivity activity = openFromHomeMenu();
        TestJobs.run();
        SignedIn.later(50);
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.listRapoContacts)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.contactRow);
            // Only the laid-out row showing Carl, who is not on the app, is tapped.
            if (row != null && text(row).equals("Carl")) row.performClick();
        }
        assertEquals(1, phoneBook.inserted.size());
        // The inserted number goes to raw contact 12, which PhoneBook returns for Carl's contact
        // id 2.
        assertEquals("12", phoneBook.inserted.get(0).getAsString(ContactsContract.Data.RAW_CONTACT_ID));
        assertEquals("+15550000003", phoneBook.inserted.get(0).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.txt_contact_name)).getText().toString();
    }

    @Test
    public void chatNowWithAnAddressNobodyUsesSaysSo() throws Exception {
        storeCarl();
        // The lookup reports that no user has the address.
        FirebaseFunctions.registerHandler("getUserByEmailOrPhone", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "fail");
            return r;
        });
        ContactsActivity activity = openFromHomeMenu();
        EditText search = activity.findViewById(R.id.txtContactSearch);
        View chatNow = activity.findViewById(R.id.btnChatWithEmailAccount);
        search.setText("zed@mail");
        assertEquals(View.GONE, chatNow.getVisibility());
        search.setText("zed@mail.com");
        assertEquals(View.VISIBLE, chatNow.getVisibility());

        chatNow.performClick();
        TestBackend.idle();
        assertEquals("User does not exist with this zed@mail.com!!!", ShadowToast.getTextOfLatestToast());
        // After the failure toast, the button is enabled again.
        assertTrue(chatNow.isEnabled());
    }
}
