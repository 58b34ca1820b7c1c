package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.functions.FirebaseFunctions;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J38: add a page to an own channel from its row on the BUSINESS tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class J38AddPageTest {
    private final Map<String, Object> asked = new HashMap<>();
    private Dialog dialog;

    /** The synced channel "acme" holds one page, "page2"; its add-page button opens the dialog. */
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        J36BusinessTabTest.serverChannel();
        J36BusinessTabTest.doc("pages/p1", "chkey", "c1", "unique_name", "page2", "unique_id", "x1", "title", "Sales", "desc", "",
                "logo_url", "", "color_code", "#445566");
        RapoMain main = J36BusinessTabTest.syncedHome();
        SignedIn.row((RecyclerView) main.findViewById(R.id.listRapoChannels), 0).findViewById(R.id.btnAddChannelPage).performClick();
        dialog = ShadowDialog.getLatestDialog();
        SignedIn.until(() -> dialog.findViewById(R.id.progressChannelPageUnique).getVisibility() == View.GONE);
    }

    private String uniqueName() {
        return ((EditText) dialog.findViewById(R.id.txtChannelPageUniqueName)).getText().toString();
    }

    @Test
    public void defaultPageIsCreatedUnderItsChannel() {
        assertEquals("page2-1", uniqueName());
        FirebaseFunctions.registerHandler("createPage", data -> {
            asked.putAll((Map<String, Object>) data);
            return new HashMap<>(SignedIn.map("status", "ok"));
        });
        dialog.findViewById(R.id.btnCreateChannelPage).performClick();
        TestBackend.idle();
        assertEquals(SignedIn.map("chkey", "c1", "unique_key", "page2-1", "title", "Page2-1", "desc", "", "logo_url", ""), asked);
        assertEquals("Page created successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nameOfAnExistingPageIsRefused() throws Exception {
        ((EditText) dialog.findViewById(R.id.txtChannelPageUniqueName)).setText("PAGE2");
        SignedIn.until(() -> "Page name already exist for this channel".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.findViewById(R.id.btnCreateChannelPage).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgPageUniqueNameComplete).getVisibility());
    }
}
