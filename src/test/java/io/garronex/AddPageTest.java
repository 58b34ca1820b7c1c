package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

/** Add a page to an own channel from its row on the BUSINESS tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class AddPageTest {
    private final Map<String, Object> asked = new HashMap<>();
    private RapoMain main;
    private Dialog dialog;

    /**
     * The synced channel "acme" holds one page, "page2"; its add-page button opens the dialog. The user's background
     * service follows the channel list.
     */
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        BusinessTabTest.serverChannel();
        BusinessTabTest.doc("pages/p1", "chkey", "c1", "unique_name", "page2", "unique_id", "x1", "title", "Sales", "desc", "",
                "logo_url", "", "color_code", "#445566");
        main = BusinessTabTest.syncedHome();
        Robolectric.buildService(RapoMainService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        TestBackend.idle();
        OnScreen.row((RecyclerView) main.findViewById(R.id.listRapoChannels), 0).findViewById(R.id.btnAddChannelPage).performClick();
        dialog = ShadowDialog.getLatestDialog();
        SignedIn.until(() -> dialog.findViewById(R.id.progressChannelPageUnique).getVisibility() == View.GONE);
    }

    private String uniqueName() {
        return ((EditText) dialog.findViewById(R.id.txtChannelPageUniqueName)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void defaultPageIsCreatedUnderItsChannel() throws Exception {
        assertEquals("page2-1", uniqueName());
        Screens.shot(dialog, "new-page-dialog");
        // The server writes the page, the user's entry for it and moves the channel's list stamp.
        FirebaseFunctions.registerHandler("createPage", data -> {
            asked.putAll((Map<String, Object>) data);
            Timestamp now = Timestamp.now();
            BusinessTabTest.doc("pages/p3", "chkey", "c1", "unique_name", asked.get("unique_key"), "unique_id", "x3", "title", asked.get("title"),
                    "desc", "", "logo_url", "", "color_code", "#445566");
            BusinessTabTest.doc("user_details/u1/pages/p3", "visibility", 2L, "status", 1L, "chat", 1L, "call", 1L, "order_timestamp", now);
            BusinessTabTest.doc("user_details/u1/channels/c1", "role", "o", "lts", now, "dts", new Timestamp(1_600_000_000L, 0),
                    "order_timestamp", new Timestamp(1_600_000_000L, 0));
            return new HashMap<>(SignedIn.map("status", "ok"));
        });
        dialog.findViewById(R.id.btnCreateChannelPage).performClick();
        TestBackend.idle();
        assertEquals(SignedIn.map("chkey", "c1", "unique_key", "page2-1", "title", "Page2-1", "desc", "", "logo_url", ""), asked);
        assertEquals("Page created successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // Without a restart the channel lists the new page, newest first.
        TestJobs.run();
        SignedIn.later(1100);
        RecyclerView pages = OnScreen.row((RecyclerView) main.findViewById(R.id.listRapoChannels), 0).findViewById(R.id.listChannelPages);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals("/page2-1", SignedIn.text(OnScreen.row(pages, 0), R.id.txtChannelPageURL));
    }

    /** A write to the channel list that moves none of the stored stamps syncs nothing again. */
    @Test
    public void listWriteWithTheStoredStampsSyncsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Timestamp stored = new Timestamp(1_600_000_000L, 0);
        BusinessTabTest.doc("user_details/u1/channels/c1", "role", "o", "lts", stored, "dts", stored, "order_timestamp", stored, "muted", 1L);
        TestBackend.idle();
        TestJobs.run();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.getStringExtra("receiver"), sent.getStringExtra("receiver").startsWith("channel_"));
        }
    }

    @Test
    public void nameOfAnExistingPageIsRefused() throws Exception {
        ((EditText) dialog.findViewById(R.id.txtChannelPageUniqueName)).setText("PAGE2");
        SignedIn.until(() -> "Page name already exist for this channel".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.findViewById(R.id.btnCreateChannelPage).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgPageUniqueNameComplete).getVisibility());
    }
}
