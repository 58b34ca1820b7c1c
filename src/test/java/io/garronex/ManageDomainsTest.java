/*
 * Drives the domain management screen opened from the home menu against a faked backend. It checks
 * both the payload each cloud function receives and what the lists show afterwards. Setup builds a
 * channel holding links.example and the custom shop2.com, starts the background service home asked
 * for, and adds an unassigned custom shop.com to the local store. Only then does it open the
 * screen, so the screen reads all three. Each test registers a handler with answer just before the
 * tap it checks, so asked holds exactly the payload of the last call.
 */
package io.garronex;

import static io.garronex.SignedIn.map;
import static io.garronex.OnScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Domain;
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

/** Manage domains from the home menu: assign, unassign, add a custom domain, verify it and add its DNS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageDomainsTest {
    /**
     * Payload of the most recent function call. Answer clears it first, so it never mixes two
     * calls, and it stays empty when no call is made.
     */
    private final Map<String, Object> asked = new HashMap<>();
    private RapoManageDomains screen;

    /**
     * Channel "acme" holds links.example and the custom shop2.com; the user also owns shop.com, not yet assigned. The
     * user's background service follows the channel list.
     */
    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
        // The default domains list. Because links.example is already on the channel, pages.example
        // is the one left to assign, which is the domainkey the first test expects.
        SignedIn.session().edit().putString("static_domains_data", "links.example,pages.example").commit();
        BusinessTabTest.serverChannel();
        BusinessTabTest.doc("channels/c1", "title", "Acme", "cr_by", "u1", "cr_name", "Ann", "unique_name", "acme",
                "cr_date", 1L, "change_timestamp", 1L, "color_code", "#112233", "default_domain", "links.example",
                "domains", map("links.example", map("type", 0L, "status", 1L), "shop2.com", map("type", 1L, "status", 2L, "domainkey", "d3")));
        RapoMain main = BusinessTabTest.syncedHome();
        // Builds and starts the service from the intent home queued rather than a fresh one, then
        // idles before the local domain is added.
        Robolectric.buildService(RapoMainService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        TestBackend.idle();
        Domain custom = new Domain();
        custom.setFbId("d2");
        custom.setName("shop.com");
        custom.setType(1);
        // shop.com is written straight into the local store with type 1 and no channel, so it is
        // listed first among the available custom domains.
        RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(main)).addDomain(custom);
        shadowOf(main).clickMenuItem(R.id.action_manage_domains);
        screen = Robolectric.buildActivity(RapoManageDomains.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Registers a handler that copies the call's data into asked and answers status ok. The screen
     * treats that as success in the toasts checked below.
     */
    private void answer(String function) {
        FirebaseFunctions.registerHandler(function, data -> {
            asked.clear();
            asked.putAll((Map<String, Object>) data);
            return new HashMap<>(map("status", "ok"));
        });
    }

    /**
     * Returns row i of the screen's RecyclerView with the id list, as OnScreen.row lays it out.
     */
    private View domainRow(int list, int i) {
        return row((RecyclerView) screen.findViewById(list), i);
    }

    @Test
    public void defaultDomainIsAssignedAndCustomOneUnassigned() throws Exception {
        answer("assignDomain");
        screen.findViewById(R.id.btnAssignDomain).performClick();
        TestBackend.idle();
        // Type 0 goes with a default domain here, as against the type 1 sent for the custom
        // shop2.com below, matching the types stored on the channel.
        assertEquals(map("type", 0, "chkey", "c1", "domainkey", "pages.example"), asked);
        assertEquals("Domain assigned successfully!!!", ShadowToast.getTextOfLatestToast());

        View channelRow = domainRow(R.id.listAssignedDomains, 0);
        assertEquals("Acme", ((TextView) channelRow.findViewById(R.id.labelChannelName)).getText().toString());
        // shop2.com is the second of the channel's own domains, after links.example.
        View shop2 = row(channelRow.findViewById(R.id.listChannelDomains), 1);
        assertEquals("shop2.com", ((TextView) shop2.findViewById(R.id.labelDomainName)).getText().toString());
        // The server takes shop2.com off the channel and moves its details stamp.
        FirebaseFunctions.registerHandler("unAssignDomain", data -> {
            asked.clear();
            asked.putAll((Map<String, Object>) data);
            BusinessTabTest.doc("channels/c1", "title", "Acme", "cr_by", "u1", "cr_name", "Ann", "unique_name", "acme",
                    "cr_date", 1L, "change_timestamp", 2L, "color_code", "#112233", "default_domain", "links.example",
                    "domains", map("links.example", map("type", 0L, "status", 1L)));
            BusinessTabTest.doc("user_details/u1/channels/c1", "role", "o", "lts", new Timestamp(1_600_000_000L, 0), "dts", Timestamp.now(),
                    "order_timestamp", new Timestamp(1_600_000_000L, 0));
            return new HashMap<>(map("status", "ok"));
        });
        shop2.findViewById(R.id.btnUnAssignDomain).performClick();
        TestBackend.idle();
        // The custom domain is unassigned by its domainkey d3, not by its name.
        assertEquals(map("type", 1, "chkey", "c1", "domainkey", "d3"), asked);
        // Runs the queued jobs. Only after this are the lists expected to show shop2.com moved off
        // the channel.
        TestJobs.run();
        assertEquals(1, ((RecyclerView) domainRow(R.id.listAssignedDomains, 0).findViewById(R.id.listChannelDomains)).getAdapter().getItemCount());
        // shop2.com now follows shop.com in the available custom list, at index 1.
        assertEquals("shop2.com", SignedIn.text(domainRow(R.id.listAvailableCustomDomains, 1), R.id.labelDomainName));
        Screens.shot(screen, "manage-domains");
    }

    @Test
    public void customDomainIsVerifiedThenGetsItsDns() {
        // Row 0 is shop.com, the custom domain added in setup, still unverified so its verify
        // button shows.
        View shop = domainRow(R.id.listAvailableCustomDomains, 0);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.btnVerifyDomain).getVisibility());
        answer("updateDomainStatus");
        shop.findViewById(R.id.btnVerifyDomain).performClick();
        TestBackend.idle();
        // Verification sends the domain key d2 given in setup, with status 1.
        assertEquals(map("domainkey", "d2", "status", 1), asked);
        // The row is fetched again so the checks read the view as shown after the update.
        shop = domainRow(R.id.listAvailableCustomDomains, 0);
        assertEquals(View.GONE, shop.findViewById(R.id.btnVerifyDomain).getVisibility());
        // After verification the DNS button is tapped. Success is read from the toast and from the
        // button going away.
        shop.findViewById(R.id.btnAddDomainDNS).performClick();
        TestBackend.idle();
        assertEquals("Domain DNS updated!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, domainRow(R.id.listAvailableCustomDomains, 0).findViewById(R.id.btnAddDomainDNS).getVisibility());
    }

    @Test
    public void customDomainNeedsItsNameThenIsAdded() throws Exception {
        screen.findViewById(R.id.btnAddCustomDomain).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the name left empty the tap stops at a toast, before any handler is set up.
        dialog.findViewById(R.id.btnVerifyCustomDomain).performClick();
        assertEquals("Please enter Domain name", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.txtCustomDomainName)).setText("mine.com");
        ((EditText) dialog.findViewById(R.id.txtDomainHostingServer)).setText("host");
        ((EditText) dialog.findViewById(R.id.txtCNAMELabel)).setText("www");
        ((EditText) dialog.findViewById(R.id.txtCNAMETarget)).setText("t.example");
        OnScreen.frames();
        Screens.shot(dialog, "add-custom-domain");
        answer("addCustomDomain");
        dialog.findViewById(R.id.btnVerifyCustomDomain).performClick();
        TestBackend.idle();
        // vmethod goes out as the string "1", while the other fields carry the typed text
        // unchanged.
        assertEquals(map("dname", "mine.com", "hServer", "host", "vmethod", "1", "cnameLabel", "www", "cnameTarget", "t.example"), asked);
        // A successful add dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Once the channel holds every default domain nothing is left to assign: the tap says so and sends nothing. */
    @Test
    public void assignWithNoDomainLeftSendsNothing() {
        // Narrows the defaults to the one domain the channel already holds, then builds a fresh
        // screen so it reads the new list.
        SignedIn.session().edit().putString("static_domains_data", "links.example").commit();
        screen = Robolectric.buildActivity(RapoManageDomains.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.labelNoDomains).getVisibility());
        answer("assignDomain");
        screen.findViewById(R.id.btnAssignDomain).performClick();
        assertEquals("No domain available to assign", ShadowToast.getTextOfLatestToast());
        // asked stays empty because the handler was registered yet never called.
        assertTrue(asked.isEmpty());
    }
}
