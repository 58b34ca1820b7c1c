/*
 * Robolectric tests of the circle list's share and invite dialogs. setUp stores an own channel,
 * seeds one server circle, cirA named vip, and opens the list. open runs a circle action on row 0
 * and returns the view of the dialog fragment with the given tag: action 1 opens "circle_share"
 * and action 2 opens "circle_invite". Results are read back from what the shadows recorded:
 * started intents, the clipboard, the WebView's last URL and toasts. The static sharedQrCodes
 * helpers tap QR buttons and check the image each chooser carries.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import java.io.InputStream;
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

/** Share a circle's link and QR code, or invite to it by a join link. */
@RunWith(RobolectricTestRunner.class)
public class CircleShareTest {
    /**
     * Holds each updateCircleInvite request in call order.
     */
    private final List<Map<String, Object>> calls = new ArrayList<>();
    /**
     * The circle list under test; one test replaces it with a list for another channel.
     */
    private RapoCircleList list;

    @Before
    public void setUp() throws Exception {
        // The own channel is stored before the circle is seeded and the list opened.
        OwnChannel.store();
        CirclesTest.serverCircle("cirA", "vip", "p1");
        list = CirclesTest.openList();
    }

    private View open(int action, String tag) {
        CirclesTest.circleAction(list, 0, action);
        // The fragment is looked up by tag right after the action, so the action must have added
        // it by then.
        return list.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private void shot(String tag, String name) throws Exception {
        // Frames run first so the dialog is laid out; the screenshot is of the fragment's dialog
        // window, not the activity.
        OnScreen.frames();
        Screens.shot(((DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void shareTheCircleLinkAndQrCode() throws Exception {
        View share = open(1, "circle_share");
        String url = "https://acme.circlehost.example/circle/vip";
        assertEquals(url, ((TextView) share.findViewById(R.id.labelCircleURL)).getText().toString());
        // The QR code is an image loaded into the WebView from a URL built on the circle key cirA.
        assertEquals("https://console.circlehost.example/circleqrcode/cirA.96",
                shadowOf((WebView) share.findViewById(R.id.webviewCircleQRCode)).getLastLoadedUrl());
        shot("circle_share", "circle-share");
        share.findViewById(R.id.btnShareCircleViaCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the same link on the clipboard as the first item of the primary clip.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        share.findViewById(R.id.btnShareCircleViaShare).performClick();
        assertEquals(url, shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With the storage permission granted, the QR share goes ahead; the next test shows that
        // without it the tap asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The dialog is measured at an exact 720 px width with unbounded height before the QR
        // share is tapped, so its views have measured sizes.
        share.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        share.findViewById(R.id.btnShareQRCode).performClick();
        // The QR image is sent through a chooser started for a result, and the intent for the
        // target app sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rapo: Scan to open Circle 'vip'", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", sent.getType());
    }

    @Test
    public void qrCodeSharingWaitsForStoragePermission() {
        open(1, "circle_share").findViewById(R.id.btnShareQRCode).performClick();
        // Without the grant, the tap asks for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        Fragment share = list.getSupportFragmentManager().findFragmentByTag("circle_share");
        // Robolectric leaves the request unanswered, so the denial is delivered straight to the
        // fragment, which answers with a toast.
        share.onRequestPermissionsResult(6775, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void turnOnTheCircleJoinLinkAndShareIt() throws Exception {
        FirebaseFunctions.registerHandler("updateCircleInvite", data -> {
            calls.add((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("key", "ik1");
            return r;
        });
        View invite = open(2, "circle_invite");
        // The invite link starts off: the off label shows and the on panel is gone.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.labelPersonalInviteOff).getVisibility());
        assertEquals(View.GONE, invite.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        shot("circle_invite", "circle-invite-off");
        View link = invite.findViewById(R.id.switchInviteViaLinkStatus);
        // The switch is touched before it is clicked, as a user's tap would be.
        TeamInviteTest.touch(link);
        link.performClick();
        TestBackend.idle();
        // The request names the circle, the channel c1 and action 1 for turning the link on.
        assertEquals("cirA", calls.get(0).get("cirkey"));
        assertEquals("c1", calls.get(0).get("chkey"));
        assertEquals(1, calls.get(0).get("action"));
        assertEquals("Invite Circle updated successfully!!", ShadowToast.getTextOfLatestToast());
        // The link shown is built from the key ik1 the server returned, and the on panel appears.
        assertEquals("https://invite.example/join/ik1", ((TextView) invite.findViewById(R.id.labelPersonalnviteViaLinkURL)).getText().toString());
        assertEquals(View.VISIBLE, invite.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        shot("circle_invite", "circle-invite-on");
        invite.findViewById(R.id.btnPersonalInviteViaShare).performClick();
        // Share sends a link ending with the same key ik1.
        assertEquals("https://www.invite.example/join/ik1", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The circle's QR code goes out by share and by email as a content Uri the receiving app may read. */
    @Test
    public void theCircleQrCodeGoesOutAsAReadableContentUri() throws Exception {
        sharedQrCodes(list, open(1, "circle_share"));
    }

    /** The join link's QR code goes out by share and by email as a content Uri the receiving app may read. */
    @Test
    public void theJoinLinkQrCodeGoesOutAsAReadableContentUri() throws Exception {
        // This handler only replies; unlike the one in the previous test, it does not record
        // requests.
        FirebaseFunctions.registerHandler("updateCircleInvite", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("key", "ik1");
            return r;
        });
        View invite = open(2, "circle_invite");
        View link = invite.findViewById(R.id.switchInviteViaLinkStatus);
        TeamInviteTest.touch(link);
        link.performClick();
        TestBackend.idle();
        sharedQrCodes(list, invite);
    }

    /** Taps the QR code's share and email buttons (storage permission granted); each chooser's image is readable by its grant. */
    static void sharedQrCodes(Activity host, View dialog) throws Exception {
        sharedQrCodes(host, dialog, R.id.btnShareQRCode, R.id.btnSendQRCode);
    }

    /**
     * For each button, taps it and takes the intent inside the started chooser. It checks that its
     * EXTRA_STREAM is a content Uri, that the read grant flag is set and that the resolver can
     * read at least one byte from it. The storage permission is granted and frames run first, so
     * the QR code is drawn before sharing.
     */
    static void sharedQrCodes(Activity host, View dialog, int... buttons) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnScreen.frames();
        for (int button : buttons) {
            dialog.findViewById(button).performClick();
            Intent sent = shadowOf(host).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", image.getScheme());
            // Masking keeps only the read grant bit, so other flags on the intent do not affect
            // the check.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // try-with-resources closes the stream even when the assertion fails.
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image)) {
                assertTrue(in.read() != -1);
            }
        }
    }

    /** A circle of a channel whose details are not on the phone yet: copy and share give the link the dialog shows. */
    @Test
    public void aCircleOfAChannelNotStoredHereSharesTheLinkItShows() throws Exception {
        // cirB copies cirA's stored document but belongs to channel c2, which is not in the local
        // store.
        Map<String, Object> doc = new HashMap<>(FirebaseFirestore.getInstance().collection("circle_conversations").document("cirA").get().getResult().getData());
        doc.put("chkey", "c2");
        FirebaseFirestore.getInstance().collection("circle_conversations").document("cirB").set(doc, null);
        // The list is opened for c2, with its title beta taken from the intent extras.
        list = Robolectric.buildActivity(RapoCircleList.class, new Intent(RuntimeEnvironment.getApplication(), RapoCircleList.class)
                .putExtra("channel_fbid", "c2").putExtra("channel_title", "beta")).setup().get();
        TestBackend.idle();
        View share = open(1, "circle_share");
        String shown = ((TextView) share.findViewById(R.id.labelCircleURL)).getText().toString();
        // The shown link is built from the title beta passed in the intent, and copy and share
        // must give exactly that text.
        assertEquals("https://beta.circlehost.example/circle/vip", shown);
        share.findViewById(R.id.btnShareCircleViaCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        share.findViewById(R.id.btnShareCircleViaShare).performClick();
        assertEquals(shown, shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
