/*
 * Opens a page's editor from its row on the BUSINESS tab and checks each action against the faked
 * functions and the local DAO. openPage syncs home and reads the first page of the first channel,
 * so it must run after any role change a test makes. The editor is started for a result. Handing
 * that result back with receiveResult is what makes home drop the page row. Here answer merges
 * payloads into asked without clearing it.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Manage a page from its row on the BUSINESS tab: on/off, share its URL, delete it or leave it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestJobs.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class ManagePageTest {
    /**
     * Merged payloads of every call since the test began. A later call overwrites keys of the same
     * name.
     */
    private final Map<String, Object> asked = new HashMap<>();
    private RapoMain main;
    /**
     * Kept so the editor's result can be delivered back to main for the same request.
     */
    private ShadowActivity.IntentForResult started;
    private RapoChannelPageEdit page;
    private RapoChannelDAO dao;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        BusinessTabTest.serverChannel();
    }

    /** Opens the page editor from the page row's logo, as the user does. */
    private void openPage() throws Exception {
        main = BusinessTabTest.syncedHome();
        dao = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(main));
        View channelRow = row((RecyclerView) main.findViewById(R.id.listRapoChannels), 0);
        row((RecyclerView) channelRow.findViewById(R.id.listChannelPages), 0).findViewById(R.id.panelPageLog).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        // The test pins the request code the page row starts the editor with.
        assertEquals(2123, started.requestCode);
        page = Robolectric.buildActivity(RapoChannelPageEdit.class, started.intent).setup().get();
    }

    private void answer(String function) {
        FirebaseFunctions.registerHandler(function, data -> {
            asked.putAll((Map<String, Object>) data);
            return new HashMap<>(map("status", "ok"));
        });
    }

    @Test
    public void ownerTurnsPageOffSharesItAndDeletesIt() throws Exception {
        openPage();
        assertEquals("https://acme.pages.example/sales", ((TextView) page.findViewById(R.id.labelPageUniqueUrl)).getText().toString());
        SwitchCompat live = page.findViewById(R.id.switchChannelPageLive);
        assertTrue(live.isShown() && live.isChecked());
        Screens.shot(page, "page_edit");

        // No handler is registered yet, so this first toggle fails. After the failure the toast
        // shows and the stored status reads 2.
        live.performClick();
        TestBackend.idle();
        assertEquals("Page status update failed!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao.getRapoChannelPageByKey("p1").getPageStatus());
        answer("updatePageStatus");
        // Two taps with the handler in place. The merged payload shows status 0, and the stored
        // status ends at 1.
        live.performClick();
        live.performClick();
        TestBackend.idle();
        assertEquals(map("page_key", "p1", "status", 0), asked);
        assertEquals(1, dao.getRapoChannelPageByKey("p1").getPageStatus());

        page.findViewById(R.id.btnShareChannelPageUrl).performClick();
        // Sharing starts an activity whose EXTRA_TEXT is the same page URL shown on screen.
        assertEquals("https://acme.pages.example/sales", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        answer("deletePage");
        page.findViewById(R.id.btnPageMenu).performClick();
        // Delete goes through the page menu's popup item and then a confirm dialog. Both the sent
        // pagekey and the removal of the local row are checked after the confirm.
        ChannelSettingsTest.pickPopupItem(page, R.id.action_page_delete);
        ChannelSettingsTest.confirm();
        assertEquals("p1", asked.get("pagekey"));
        assertNull(dao.getRapoChannelPageByKey("p1"));
        // Delivers the editor's result to main, so the tab's page list for the channel ends empty.
        shadowOf(main).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        View channelRow = row((RecyclerView) main.findViewById(R.id.listRapoChannels), 0);
        assertEquals(0, ((RecyclerView) channelRow.findViewById(R.id.listChannelPages)).getAdapter().getItemCount());
    }

    @Test
    public void agentLeavesPage() throws Exception {
        // Overwrites the user's channel doc with role a before home syncs, which is why openPage
        // comes after it. The page menu then offers unsubscribe.
        BusinessTabTest.doc("user_details/u1/channels/c1", "role", "a");
        openPage();
        answer("agentPageUnsubscribe");
        page.findViewById(R.id.btnPageMenu).performClick();
        ChannelSettingsTest.pickPopupItem(page, R.id.action_page_unsubscribe);
        ChannelSettingsTest.confirm();
        // The payload names the user both as ekey and as userkey, together with the channel and
        // page keys.
        assertEquals(map("ekey", "u1", "userkey", "u1", "chkey", "c1", "pagekey", "p1"), asked);
        assertNull(dao.getRapoChannelPageByKey("p1"));
        // Leaving also finishes the editor.
        assertTrue(page.isFinishing());
        // The left page is gone from the tab too.
        shadowOf(main).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        View channelRow = row((RecyclerView) main.findViewById(R.id.listRapoChannels), 0);
        assertEquals(0, ((RecyclerView) channelRow.findViewById(R.id.listChannelPages)).getAdapter().getItemCount());
    }
}
