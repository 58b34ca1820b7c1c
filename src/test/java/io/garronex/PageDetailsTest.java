/*
 * Drives the page-details screen for subscribed page p1 under Robolectric. setUp gives the stored
 * page a QR bitmap, a details-update flag and unique id x1, and each test then opens the screen
 * through details(). The first two tests read the shown links, the clipboard and the started share
 * intents, and follow the QR share through the storage permission grant. The leave tests register
 * a fake unsubscribe callable with answer() before opening the screen and press leave through
 * leave(). They then check what the callable received, whether the page is still stored and
 * whether the screen finishes.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.model.RapoChannelPage;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** View a page I am on (its links and QR code), share it, and leave it (UserChannelPageEdit). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PageDetailsTest {
    /**
     * Filled by the handler that answer() registers. JUnit makes a new instance per test, so
     * entries never carry over between tests.
     */
    private final Map<String, Object> asked = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        SubscribedPage.store();
        // The page written by SubscribedPage.store() is read back here, changed, and added again
        // below, so the stored row holds the QR code and unique id the tests assert on.
        RapoChannelPage page = OwnChannel.dao().getRapoChannelPageByKey("p1");
        // An 8x8 ARGB bitmap is enough to give the screen a QR image to open and share.
        page.setQrCode(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        page.setDetailsUpdate(true);
        page.setUniqueID("x1");
        // Writing the page back is the last step, after all three setters, so one add stores every
        // change.
        OwnChannel.dao().addChannelPage(page);
    }

    /** The page's details, opened from its row's logo on home's BUSINESS tab. */
    private static UserChannelPageEdit details() {
        // details() taps the row's logo on home and builds the details activity from the intent
        // home started. Robolectric only records started activities and does not launch them. The
        // idle afterwards lets work posted during setup finish before any test reads a view.
        RapoMain main = SignedIn.home();
        SubscribedPage.tap(main, R.id.panelPageLog);
        UserChannelPageEdit screen = Robolectric.buildActivity(UserChannelPageEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        return screen;
    }

    /**
     * Must run before leave() calls the backend. The handler copies the payload into asked and
     * replies with the given status, which decides whether the page is removed.
     */
    private void answer(String status) {
        FirebaseFunctions.registerHandler("userPageUnsubscribe", data -> {
            asked.putAll((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", status);
            return r;
        });
    }

    /**
     * leave() clicks leave, then confirms through the positive button of the newest dialog. The
     * idle lets the callable's reply be handled before the caller asserts.
     */
    private static void leave(UserChannelPageEdit screen) {
        screen.findViewById(R.id.btnUnSubscribePage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
    }

    @Test
    public void linksAndQrCodeAreShownCopiedAndShared() throws Exception {
        UserChannelPageEdit screen = details();
        OnScreen.frames();
        Screens.shot(screen, "page-details");
        ((ScrollView) screen.findViewById(R.id.btnUnSubscribePage).getParent().getParent()).fullScroll(View.FOCUS_DOWN);
        OnScreen.frames();
        Screens.shot(screen, "page-details-bottom");
        assertEquals("Acme", ((TextView) screen.findViewById(R.id.labelCallChannelTitle)).getText().toString());
        // The labels show only the path after the host. The copy button below puts the full URL,
        // host included, on the clipboard.
        assertEquals("/sales", ((TextView) screen.findViewById(R.id.txtChannelPageUrlUniqueName)).getText().toString());
        assertEquals("sales@share-two.example", ((TextView) screen.findViewById(R.id.txtChannelPageUniqueNameEmailName)).getText().toString());
        // The stored page keeps its unique id, so its short links carry it.
        assertEquals("/x1", ((TextView) screen.findViewById(R.id.txtChannelPageUrlUniqueID)).getText().toString());

        screen.findViewById(R.id.btnCopyChannelPageUrl).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://share-one.example/sales", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The email button starts an activity whose EXTRA_TEXT is the page's email address.
        screen.findViewById(R.id.btnShareChannelPageUniqueNameEmail).performClick();
        assertEquals("sales@share-two.example", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The QR code is shared as a PNG, once storage may be written.
        screen.findViewById(R.id.imgQRCode).performClick();
        // Sharing first requests the write-storage permission with request code 6775. Robolectric
        // does not answer the request, so the test grants the permission in the shadow application
        // and replays the callback itself. It passes the same code and a result of 0, which is
        // PERMISSION_GRANTED.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShareQRCode).performClick();
        assertEquals(6775, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(6775, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // The started activity wraps the real share intent in EXTRA_INTENT, as a chooser does, so
        // the stream Uri is read from the inner intent.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name includes the page key, p1 here.
        assertEquals("Rapo_p1_QRCode.png", png.getLastPathSegment());
        // Decoding through the content resolver proves the Uri can be opened and holds an image.
        Bitmap shared = android.graphics.BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(png));
        assertEquals(Color.WHITE, shared.getPixel(0, 0));
    }

    /** The page's QR code goes out by share and by email as a content Uri the receiving app may read. */
    @Test
    public void theQrCodeGoesOutAsAReadableContentUri() throws Exception {
        UserChannelPageEdit screen = details();
        screen.findViewById(R.id.imgQRCode).performClick();
        // Shared helper: it is given the QR dialog's root view and both button ids, and checks the
        // share and email paths.
        CircleShareTest.sharedQrCodes(screen, ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnShareQRCode, R.id.btnEmailQRCode);
    }

    @Test
    public void leavingThePageRemovesItAndCloses() {
        answer("ok");
        UserChannelPageEdit screen = details();
        leave(screen);
        // The callable receives the channel key and the page key.
        assertEquals("ch1", asked.get("chkey"));
        assertEquals("p1", asked.get("pagekey"));
        // On an "ok" reply the page leaves the local store and the screen closes.
        assertNull(OwnChannel.dao().getRapoChannelPageByKey("p1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedLeaveKeepsThePage() {
        // Any status other than "ok" is answered with a toast. The page stays stored and the
        // screen stays open.
        answer("fail");
        UserChannelPageEdit screen = details();
        leave(screen);
        assertEquals("Page unsubscribe failed!!!", ShadowToast.getTextOfLatestToast());
        assertNotNull(OwnChannel.dao().getRapoChannelPageByKey("p1"));
        assertFalse(screen.isFinishing());
    }
}
