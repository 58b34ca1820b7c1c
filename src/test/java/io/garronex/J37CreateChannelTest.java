package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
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

/** J37: create a channel with its first page from the BUSINESS tab's new-channel dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class)
public class J37CreateChannelTest {
    private final Map<String, Object> created = new HashMap<>();
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        RapoMain main = SignedIn.home();
        TestJobs.run();
        SignedIn.later(2000);
        main.findViewById(R.id.btnAddNewChannel).performClick();
        dialog = ShadowDialog.getLatestDialog();
    }

    private void typeTitleAndWaitForCheck(Map<String, Object> answer) throws InterruptedException {
        FirebaseFunctions.registerHandler("checkChannelUnique", data -> {
            created.put("checked", ((Map<?, ?>) data).get("chname"));
            return new HashMap<>(answer);
        });
        ((EditText) dialog.findViewById(R.id.txtChannelTitle)).setText("Acme Shop");
        SignedIn.until(() -> created.containsKey("checked"));
        TestBackend.idle();
        created.clear();
    }

    @Test
    public void typedChannelIsCreatedWithItsFirstPage() throws Exception {
        typeTitleAndWaitForCheck(SignedIn.map("status", "ok", "chname", "acme-shop"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgChannelUniqueNameComplete).getVisibility());
        FirebaseFunctions.registerHandler("createChannel", data -> {
            created.putAll((Map<String, Object>) data);
            return new HashMap<>(SignedIn.map("status", "ok"));
        });
        dialog.findViewById(R.id.btnSaveChannel).performClick();
        TestBackend.idle();
        assertEquals(SignedIn.map("ctitle", "Acme Shop", "cuname", "acme-shop", "ptitle", "Page1", "puname", "page1", "cdesc", ""), created);
        assertFalse(dialog.isShowing());
        assertEquals("Channel created successfully!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takenNameKeepsSaveOff() throws Exception {
        typeTitleAndWaitForCheck(SignedIn.map("status", "taken"));
        assertEquals("Channel page acme-shop has been taken. Please try with another name!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.findViewById(R.id.btnSaveChannel).isEnabled());
    }

    @Test
    public void emptyTitleIsRefused() {
        dialog.findViewById(R.id.btnSaveChannel).performClick();
        TestBackend.idle();
        assertEquals("Please enter channel title!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
