/*
 * Creates a channel and its first page from the BUSINESS tab's dialog, with the checkChannelUnique
 * and createChannel functions answered per test. setUp signs in, opens home, starts
 * RapoMainService from the intent home started, runs its jobs, waits, and then opens the
 * new-channel dialog that every test uses. typeTitleAndWaitForCheck registers the unique-name
 * answer, types the title and waits until the check has run, then clears created so it can collect
 * the createChannel payload. The creation test then checks the exact payload and that the tab
 * picks up the documents the handler wrote without a restart.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.service.RapoMainService;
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

/** Create a channel with its first page from the BUSINESS tab's new-channel dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class CreateChannelTest {
    /**
     * Shared by both handlers: "checked" marks that checkChannelUnique ran, and it is cleared
     * before createChannel copies its payload in.
     */
    private final Map<String, Object> created = new HashMap<>();
    private RapoMain main;
    private Dialog dialog;

    /** Home with the user's background service, which follows the user's channel list. */
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        main = SignedIn.home();
        // The service is built from the exact intent home started, so it gets home's extras, and
        // startCommand delivers that intent with flags 0 and start id 1.
        Robolectric.buildService(RapoMainService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        TestJobs.run();
        // Waits so the service is following the channel list before the dialog opens.
        SignedIn.later(2000);
        main.findViewById(R.id.btnAddNewChannel).performClick();
        dialog = ShadowDialog.getLatestDialog();
    }

    private void typeTitleAndWaitForCheck(Map<String, Object> answer) throws InterruptedException {
        FirebaseFunctions.registerHandler("checkChannelUnique", data -> {
            // Records the name the app sent, which also signals that the check has run.
            created.put("checked", ((Map<?, ?>) data).get("chname"));
            // Each call returns a fresh copy of answer.
            return new HashMap<>(answer);
        });
        ((EditText) dialog.findViewById(R.id.txtChannelTitle)).setText("Acme Shop");
        // The check runs after the typed text changes, not within setText, so this polls until the
        // handler has recorded it.
        SignedIn.until(() -> created.containsKey("checked"));
        // Delivers the answer to the dialog, and clearing drops "checked" so the later equality
        // check sees only the createChannel payload.
        TestBackend.idle();
        created.clear();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void typedChannelIsCreatedWithItsFirstPage() throws Exception {
        typeTitleAndWaitForCheck(SignedIn.map("status", "ok", "chname", "acme-shop"));
        // An ok answer carrying chname shows the complete tick next to the name.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgChannelUniqueNameComplete).getVisibility());
        Screens.shot(dialog, "new-channel-dialog");
        // The server writes the channel, its first page and the user's entries for both.
        FirebaseFunctions.registerHandler("createChannel", data -> {
            created.putAll((Map<String, Object>) data);
            Timestamp now = Timestamp.now();
            // The handler writes every document the app listens to: channel c2 with its details,
            // page p5 and the user's entries for both.
            BusinessTabTest.doc("channels/c2", "title", created.get("ctitle"), "desc", "", "cr_by", "u1", "cr_name", "Ann",
                    "unique_name", created.get("cuname"), "cr_date", now, "color_code", "#112233", "logo", "", "change_timestamp", now,
                    "domains", SignedIn.map("links.example", SignedIn.map("type", 0L, "status", 1L)));
            BusinessTabTest.doc("channels/c2/details/details", "unique_name", created.get("cuname"));
            BusinessTabTest.doc("pages/p5", "chkey", "c2", "unique_name", created.get("puname"), "unique_id", "x5", "title", created.get("ptitle"),
                    "desc", "", "logo_url", "", "color_code", "#445566");
            BusinessTabTest.doc("user_details/u1/pages/p5", "visibility", 2L, "status", 1L, "chat", 1L, "call", 1L, "order_timestamp", now);
            BusinessTabTest.doc("user_details/u1/channels/c2", "role", "o", "lts", now, "dts", now, "order_timestamp", now);
            return new HashMap<>(SignedIn.map("status", "ok"));
        });
        dialog.findViewById(R.id.btnSaveChannel).performClick();
        TestBackend.idle();
        // Save sends the typed title, the checked unique name, a default first page titled Page1
        // and named page1, and an empty description; the exact map equality fails on any extra
        // key.
        assertEquals(SignedIn.map("ctitle", "Acme Shop", "cuname", "acme-shop", "ptitle", "Page1", "puname", "page1", "cdesc", ""), created);
        assertFalse(dialog.isShowing());
        assertEquals("Channel created successfully!!!", ShadowToast.getTextOfLatestToast());

        // Without a restart the BUSINESS tab shows the new channel open with its page.
        TestJobs.run();
        // Runs the jobs that the Firestore writes queued, then waits over a second for the list to
        // refresh.
        SignedIn.later(1100);
        RecyclerView channels = main.findViewById(R.id.listRapoChannels);
        assertEquals(View.GONE, main.findViewById(R.id.labelNoChannels).getVisibility());
        assertEquals("Acme Shop", SignedIn.text(OnScreen.row(channels, 0), R.id.labelChannelTitle));
        RecyclerView pages = OnScreen.row(channels, 0).findViewById(R.id.listChannelPages);
        assertEquals(View.VISIBLE, pages.getVisibility());
        // The page line shows a slash followed by the page's unique name.
        assertEquals("/page1", SignedIn.text(OnScreen.row(pages, 0), R.id.txtChannelPageURL));
        Screens.shot(main, "new-channel");
    }

    @Test
    public void takenNameKeepsSaveOff() throws Exception {
        typeTitleAndWaitForCheck(SignedIn.map("status", "taken"));
        // The taken answer has no chname, yet the toast names acme-shop, so that name comes from
        // the typed title.
        assertEquals("Channel page acme-shop has been taken. Please try with another name!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.findViewById(R.id.btnSaveChannel).isEnabled());
    }

    @Test
    public void emptyTitleIsRefused() {
        // No title has been typed and no check handler is registered; save is refused with a
        // toast, and the dialog stays open.
        dialog.findViewById(R.id.btnSaveChannel).performClick();
        TestBackend.idle();
        assertEquals("Please enter channel title!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
