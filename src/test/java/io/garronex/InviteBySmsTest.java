/*
 * Checks the Invite button on a phone contact in the contacts screen, which asks for the SMS
 * permission before it opens the messaging app. The setup stores the contact, grants read access
 * to contacts, builds the screen and taps Invite on the first row. Each test then answers the
 * permission request and searches the activities that were started for the messaging app.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** On the contacts screen, Invite on a phone contact opens the messaging app with the invite text. */
@RunWith(RobolectricTestRunner.class)
public class InviteBySmsTest {
    private ContactsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // The first row of the list is the contact stored here, which is why setup can tap Invite
        // on position 0.
        ContactsTest.storeCarl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        TestBackend.idle();
        ListAdapter adapter = ((StickyListHeadersListView) activity.findViewById(R.id.listRapoContacts)).getAdapter();
        // A throwaway FrameLayout serves as the parent view for the row.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        row.findViewById(R.id.btn_invite_contact).performClick();
    }

    private void answer(int result) {
        // The invite must have asked for SEND_SMS before an answer is fed back; request code 0 is
        // what the answer passes back.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS}, new int[]{result});
    }

    /** The messaging app's start among the activities started (the permission dialog is one too). */
    private Intent smsApp() {
        // Drains the started activities in order, so any intent skipped on the way is consumed;
        // null means nothing with ACTION_VIEW was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next;
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void allowingSmsOpensTheMessagingAppPrefilled() throws Exception {
        OnScreen.frames();
        Screens.shot(activity, "contacts_invite_by_sms");
        answer(PackageManager.PERMISSION_GRANTED);
        Intent sms = smsApp();
        // The messaging app is reached by MIME type, with the contact's number in address and the
        // invite text in sms_body.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+15550000003", sms.getStringExtra("address"));
        assertEquals("Check out Rapo.io Messenger for your smartphone.", sms.getStringExtra("sms_body"));
    }

    @Test
    public void refusingSmsOpensNothing() {
        answer(PackageManager.PERMISSION_DENIED);
        // With the permission denied, no activity with ACTION_VIEW may be started at all.
        assertNull(smsApp());
    }
}
