/*
 * Checks, under Robolectric, the personal invite dialog opened from the home menu: switching the
 * link on and off, showing its URL and QR code, copying, sharing and choosing services. setUp
 * stubs updateUserInvite so that each request is recorded in calls and written onto the user's
 * Firestore document. It then starts RapoMainService from the intent the home screen started and
 * opens the dialog. Tests drive the switch through tap, then read the dialog's views, the toolbar
 * icon and the recorded calls in order.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.service.RapoMainService;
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

/** Home menu "connect me via link" turns on my personal invite link and shows it with its QR code. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInviteLinkTest {
    /**
     * Each updateUserInvite request, in arrival order; tests index into it to check action,
     * duration and service.
     */
    private final List<Map<?, ?>> calls = new ArrayList<>();
    private RapoMain main;
    /**
     * Root view of the fragment tagged personal_invite; it is replaced whenever a test reopens the
     * dialog.
     */
    private View dialog;

    /** The server keeps the link on the user's document (RapoMainService follows it); switched off it answers no key. */
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // Action 1 switches the link on: it writes key k9 and an expiry 30 minutes ahead (30 * 60
        // * 1000 = 1,800,000 ms). Any other action writes an empty key and expiry 0, and the reply
        // then has no key.
        FirebaseFunctions.registerHandler("updateUserInvite", data -> {
            Map<?, ?> asked = (Map<?, ?>) data;
            calls.add(asked);
            boolean on = asked.get("action").equals(1);
            // SetOptions.merge updates only these fields and leaves the account data already on
            // user_details/u1 in place.
            FirebaseFirestore.getInstance().document("user_details/u1").set(SignedIn.map("invite_key", on ? "k9" : "",
                    "duration", asked.get("duration"), "service", asked.get("service"), "msg", asked.get("msg"),
                    "expires", on ? System.currentTimeMillis() + 30 * 60 * 1000L : 0L), SetOptions.merge());
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            if (on) r.put("key", "k9");
            return r;
        });
        main = SignedIn.home();
        // Must follow SignedIn.home, because the service is built from the next intent that the
        // home screen started.
        Robolectric.buildService(RapoMainService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        dialog = open();
    }

    private View open() {
        shadowOf(main).clickMenuItem(R.id.action_connect_me_via_link);
        // Idle before the lookup so the fragment is added and has a view; requireView throws if
        // the view is still null.
        TestBackend.idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("personal_invite")).requireView();
    }

    private void shot(String name) throws Exception {
        OnScreen.frames();
        Screens.shot(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("personal_invite")).getDialog(), name);
    }

    private int menuIcon() {
        MenuItem item = ((Toolbar) main.findViewById(R.id.rapoMainToolbar)).getMenu().findItem(R.id.action_connect_me_via_link);
        // Compares drawable resource ids, so the check is about which icon was set, not how it
        // looks.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** A tap on a view whose change the screen sends only when touched (the switch). */
    private void tap(View view) {
        // Down followed by cancel marks the switch as touched without completing a click gesture,
        // so performClick makes the only toggle.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        view.performClick();
        TestBackend.idle();
    }

    @Test
    public void switchingTheLinkOnShowsTheLinkAndItsQrCodeAndCopiesIt() {
        // The link starts off before any tap.
        assertEquals(View.GONE, dialog.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        tap(dialog.findViewById(R.id.switchInviteViaLinkStatus));

        // Exactly one call shows the tap toggled once; MI30 is the duration sent when none was
        // chosen.
        assertEquals(1, calls.size());
        assertEquals(1, calls.get(0).get("action"));
        assertEquals("MI30", calls.get(0).get("duration"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        // The shown URL ends in k9, the key the stub returned.
        assertEquals("https://invite.example/join/k9", ((TextView) dialog.findViewById(R.id.labelPersonalnviteViaLinkURL)).getText().toString());
        assertEquals("https://console.invite.example/joinqrcode/k9.96",
                shadowOf((WebView) dialog.findViewById(R.id.webviewPersonalLinkQRCode)).getLastLoadedUrl());

        dialog.findViewById(R.id.btnPersonalInviteViaCopy).performClick();
        // The clipboard's first item is read back to check what the copy button put there.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.invite.example/join/k9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theLinkQrCodeGoesOutAsAReadableContentUri() throws Exception {
        tap(dialog.findViewById(R.id.switchInviteViaLinkStatus));
        // The link is switched on first so the share button has a QR code to send.
        CircleShareTest.sharedQrCodes(main, dialog);
    }

    /** The storage permission request is interrupted, so it answers no results: the dialog stays open. */
    @Test
    public void anInterruptedPermissionRequestLeavesTheDialogOpen() {
        tap(dialog.findViewById(R.id.switchInviteViaLinkStatus));
        dialog.findViewById(R.id.btnShareQRCode).performClick();
        // Empty permission and result arrays stand for a request the system interrupted before the
        // user answered.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        TestBackend.idle();
        // isAdded is still true, so the fragment was not dismissed.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("personal_invite").isAdded());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void linkSwitchedOnStaysOnWhenReopenedAndTheMenuFollowsThenOffHidesIt() throws Exception {
        // The icon starts off and turns on after one tap, so the menu follows the link state.
        assertEquals(R.drawable.ic_link_qrcode_off, menuIcon());
        shot("personal-invite-off");
        tap(dialog.findViewById(R.id.switchInviteViaLinkStatus));
        assertEquals(R.drawable.ic_link_qrcode_on, menuIcon());
        dialog.findViewById(R.id.btnClosePersonalInvite).performClick();
        TestBackend.idle();

        // Reopening builds a new view, so the checked switch and the URL must come from stored
        // state, not from the old view.
        dialog = open();
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.switchInviteViaLinkStatus)).isChecked());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        assertEquals("https://invite.example/join/k9", ((TextView) dialog.findViewById(R.id.labelPersonalnviteViaLinkURL)).getText().toString());
        shot("personal-invite-on");

        tap(dialog.findViewById(R.id.switchInviteViaLinkStatus));
        // The second call carries action 0, the stub's off path, which clears the key and the
        // expiry.
        assertEquals(0, calls.get(1).get("action"));
        assertEquals(View.GONE, dialog.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.labelPersonalInviteOff).getVisibility());
        shot("personal-invite-off-again");
        assertEquals(R.drawable.ic_link_qrcode_off, menuIcon());
    }

    @Test
    public void theLinkKeepsAtLeastOneServiceAndSendsEachServiceChange() {
        tap(dialog.findViewById(R.id.switchInviteViaLinkStatus));
        // This tap changes the chosen services and sends the new choice as service 1, in a second
        // call.
        dialog.findViewById(R.id.panelPersonalChatService).performClick();
        TestBackend.idle();
        assertEquals(2, calls.size());
        assertEquals(1, calls.get(1).get("service"));

        // This tap would leave no service selected, so it is refused: no third call, a toast, and
        // the chat checkbox stays unchecked.
        dialog.findViewById(R.id.panelPersonalChatService).performClick();
        TestBackend.idle();
        assertEquals(2, calls.size());
        assertEquals("At least one service has to select!!", ShadowToast.getTextOfLatestToast());
        assertFalse(((android.widget.CheckBox) dialog.findViewById(R.id.chkPersonalInviteChatType)).isChecked());
    }
}
