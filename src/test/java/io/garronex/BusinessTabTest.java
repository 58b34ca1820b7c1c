/*
 * Tests the channel and page syncing behind the home hub's BUSINESS tab. Server documents are
 * seeded in the test backend, jobs queued under the TestJobs shadow are run by hand, and results
 * are read from the channel list on screen or from RapoChannelDAO's local database. syncedHome
 * sets the order the sync needs: run the jobs, wait 2000 ms, run the jobs again for the page sync
 * the first pass started, then wait 1100 ms. Other tests call the DAO directly, or start the page
 * download service or RapoMainService themselves, and check what each one stores.
 */
package io.garronex;

import static io.garronex.OnScreen.row;

import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.receiver.RapoDownloadChannelPagesReceiver;
import io.garronex.service.RapoDownloadChannelPagesService;
import io.garronex.service.RapoMainService;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The BUSINESS tab syncs the user's channels and, when one is opened, its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestJobs.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusinessTabTest {
    /**
     * One server time serves for lts, dts, order_timestamp, change_timestamp and cr_date. The sync
     * test expects the channel's list-change time to equal it in milliseconds.
     */
    private static final Timestamp LTS = new Timestamp(1_600_000_000L, 0);

    @Before
    public void setUp() throws Exception {
        // Both the backend and the queued jobs are cleared, so nothing from an earlier test gets
        // synced.
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account("u1", "Ann");
    }

    /**
     * kv holds alternating keys and values, as every call here passes them.
     */
    static void doc(String path, Object... kv) {
        FirebaseFirestore.getInstance().document(path).set(map(kv), null);
    }

    /** The server's copy of channel c1 ("Acme", one default domain, a chat team, owner u1) and its page p1 ("sales"). */
    static void serverChannel() {
        // Role o and the three timestamps under user_details link u1 to c1; the channel's own
        // documents follow.
        doc("user_details/u1/channels/c1", "role", "o", "lts", LTS, "dts", LTS, "order_timestamp", LTS);
        doc("channels/c1", "title", "Acme", "desc", "Shop", "cr_by", "u1", "cr_name", "Ann", "unique_name", "acme",
                "cr_date", LTS, "color_code", "#112233", "logo", "", "change_timestamp", LTS,
                "domains", map("links.example", map("type", 0L, "status", 1L)));
        doc("channels/c1/details/details", "unique_name", "acme");
        doc("channels/c1/details/services", "services", Arrays.asList("chat", "call"));
        doc("channels/c1/teams/t1", "name", "Sales team", "color_code", "#111111", "service", "chat", "is_default", 1L, "cr_by", "u1",
                "cr_date", LTS, "members", map("u1", map("name", "Ann", "color_code", "#222222", "logo_url", "", "role", 0L)));
        doc("channels/c1/members/u1", "role", 0L, "name", "Ann", "color_code", "#222222", "logo_url", "");
        // Page p1, with visibility 2, status 1 and chat and call on, is the page the sync keeps.
        // Its content lives in pages/p1 with chkey c1.
        doc("user_details/u1/pages/p1", "visibility", 2L, "status", 1L, "chat", 1L, "call", 1L, "order_timestamp", LTS);
        doc("pages/p1", "chkey", "c1", "unique_name", "sales", "unique_id", "x1", "title", "Sales", "desc", "",
                "logo_url", "", "color_code", "#445566");
    }

    /** Opens the home hub and lets the channel sync, and the page sync it starts, run. */
    static RapoMain syncedHome() throws Exception {
        RapoMain main = SignedIn.home();
        // The first run syncs the channels. The second run, after the 2000 ms wait, handles the
        // page sync that the channel sync queued.
        TestJobs.run();
        SignedIn.later(2000);
        TestJobs.run();
        SignedIn.later(1100);
        return main;
    }

    @Test
    public void syncShowsChannelOpenWithItsPages() throws Exception {
        serverChannel();
        // p2 has visibility 0 and p0 belongs to the unknown channel cX, so neither should be
        // listed.
        doc("user_details/u1/pages/p2", "visibility", 0L, "chat", 1L, "call", 1L);
        doc("pages/p2", "chkey", "c1", "unique_name", "hidden", "unique_id", "x2", "title", "H", "desc", "", "logo_url", "", "color_code", "");
        doc("user_details/u1/pages/p0", "visibility", 2L, "chat", 1L, "call", 1L);
        doc("pages/p0", "chkey", "cX", "unique_name", "other", "unique_id", "x3", "title", "O", "desc", "", "logo_url", "", "color_code", "");
        // A synced channel opens by itself and asks for its pages: only visible pages of known channels are kept.
        RapoMain main = syncedHome();
        RecyclerView channels = main.findViewById(R.id.listRapoChannels);
        assertEquals("Acme", ((TextView) row(channels, 0).findViewById(R.id.labelChannelTitle)).getText().toString());
        RapoChannelDAO dao = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(main));
        // The stored list-change timestamp is LTS in milliseconds.
        assertEquals(LTS.toDate().getTime(), dao.getRapoChannelByKey("c1").getListChangeTimestamp());
        // Opening it also synced its details: services, the team and the owner's channel role.
        RapoChannel synced = dao.getRapoChannelByKey("c1");
        // Call status 1 matches the services document, which lists call.
        assertEquals(1, synced.getCallStatus());
        assertEquals("Sales team", synced.getChatTeamList().get(0).getName());
        // Role 0 comes from u1's entry under the channel's members.
        assertEquals(0, dao.getChannelMember("c1", "u1").getChannelRole());
        RecyclerView pages = row(channels, 0).findViewById(R.id.listChannelPages);
        assertEquals(View.VISIBLE, pages.getVisibility());
        // The page row shows the page's unique_name after a slash.
        assertEquals("/sales", ((TextView) row(pages, 0).findViewById(R.id.txtChannelPageURL)).getText().toString());
        assertEquals(1, pages.getAdapter().getItemCount());
        // p0, whose channel cX is unknown, is not stored at all.
        assertNull(dao.getRapoChannelPageByKey("p0"));

        // Tapping the title again collapses the opened channel.
        row(channels, 0).findViewById(R.id.panelChannelTitle).performClick();
        assertEquals(View.GONE, row(channels, 0).findViewById(R.id.listChannelPages).getVisibility());
    }

    /** The titles of the page rows the channel row shows, opening it first. */
    private static List<String> openedPages(RecyclerView channels, int i) {
        // Scrolling first lays out row i. The title is tapped only while the pages list is hidden,
        // because a tap toggles it, as the sync test shows.
        channels.scrollToPosition(i);
        if (row(channels, i).findViewById(R.id.listChannelPages).getVisibility() != View.VISIBLE) {
            row(channels, i).findViewById(R.id.panelChannelTitle).performClick();
        }
        RecyclerView pages = row(channels, i).findViewById(R.id.listChannelPages);
        List<String> shown = new java.util.ArrayList<>();
        for (int p = 0; p < pages.getAdapter().getItemCount(); p++) {
            // Reads each page row's URL text in adapter order.
            shown.add(((TextView) row(pages, p).findViewById(R.id.txtChannelPageURL)).getText().toString());
        }
        return shown;
    }

    /** Two channels of two pages each: after the full sync each channel lists its own pages, read from the screen. */
    @Test
    public void fullSyncListsEveryChannelsOwnPages() throws Exception {
        serverChannel();
        // p2's order_timestamp is older than LTS, and it is listed after p1: /sales before
        // /support.
        doc("user_details/u1/pages/p2", "visibility", 2L, "chat", 1L, "call", 1L, "order_timestamp", new Timestamp(1_500_000_000L, 0));
        doc("pages/p2", "chkey", "c1", "unique_name", "support", "unique_id", "x2", "title", "Support", "desc", "", "logo_url", "", "color_code", "#665544");
        // c2's order time is also older than c1's, so Bistro follows Acme.
        doc("user_details/u1/channels/c2", "role", "o", "lts", LTS, "dts", LTS, "order_timestamp", new Timestamp(1_500_000_000L, 0));
        doc("channels/c2", "title", "Bistro", "desc", "Food", "cr_by", "u1", "cr_name", "Ann", "unique_name", "bistro",
                "cr_date", LTS, "color_code", "#2E7D32", "logo", "", "change_timestamp", LTS,
                "domains", map("links.example", map("type", 0L, "status", 1L)));
        doc("channels/c2/details/details", "unique_name", "bistro");
        // p3 and p4 both belong to c2 with LTS as their order time; they are expected as menu then
        // tables.
        for (String[] p : new String[][]{{"p3", "menu"}, {"p4", "tables"}}) {
            doc("user_details/u1/pages/" + p[0], "visibility", 2L, "chat", 1L, "call", 1L, "order_timestamp", LTS);
            doc("pages/" + p[0], "chkey", "c2", "unique_name", p[1], "unique_id", "x" + p[0], "title", p[1], "desc", "",
                    "logo_url", "", "color_code", "#1565C0");
        }
        RapoMain main = syncedHome();
        RecyclerView channels = main.findViewById(R.id.listRapoChannels);
        assertEquals("Acme", ((TextView) row(channels, 0).findViewById(R.id.labelChannelTitle)).getText().toString());
        assertEquals("Bistro", ((TextView) row(channels, 1).findViewById(R.id.labelChannelTitle)).getText().toString());
        assertEquals(Arrays.asList("/sales", "/support"), openedPages(channels, 0));
        assertEquals(Arrays.asList("/menu", "/tables"), openedPages(channels, 1));
        // Returns to the top of the list before the screenshot.
        channels.scrollToPosition(0);
        TestBackend.idle();
        Screens.shot(main, "business_tab");
    }

    @Test
    public void emptySyncShowsNoChannelsLabel() throws Exception {
        RapoMain main = SignedIn.home();
        // The loading panel shows before any job runs.
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelRapoBusinessLoading).getVisibility());
        TestJobs.run();
        // With nothing on the server, one job run and a 2000 ms wait end with the no-channels
        // label shown and the loading panel hidden.
        SignedIn.later(2000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.labelNoChannels).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.panelRapoBusinessLoading).getVisibility());
    }

    private static RapoChannel channel(String key, int type, long order) {
        // Builds a local channel whose title is its key and whose order time is order.
        RapoChannel c = new RapoChannel();
        c.setKey(key);
        c.setcType(type);
        c.setTitle(key);
        c.setOrderTimestamp(order);
        return c;
    }

    private static RapoChannelPage page(String key, long order) {
        RapoChannelPage p = new RapoChannelPage();
        p.setKey(key);
        // Every page built here belongs to channel a.
        p.setChKey("a");
        p.setUniqueName(key);
        p.setOrderTimeStamp(order);
        return p;
    }

    @Test
    public void daoListsByTypeNewestFirstAndUpdatesKeepServiceAndQrData() {
        RapoChannelDAO dao = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        // a is type 0, order 1, with chat on; b is type 3, order 3; c is type 1, order 2. p1 has
        // order 1, and p2 has order 5 with a QR URL.
        RapoChannel a = channel("a", 0, 1);
        a.setChatStatus(1);
        dao.addChannel(a);
        dao.addChannel(channel("b", 3, 3));
        dao.addChannel(channel("c", 1, 2));
        dao.addChannelPage(page("p1", 1));
        RapoChannelPage p2 = page("p2", 5);
        p2.setQrCodeURL("qr");
        dao.addChannelPage(p2);

        // Types 0 and 1 select a and c but not b. c's order of 2 beats a's 1, so c comes first,
        // and a's pages list p2 (order 5) ahead of p1 (order 1).
        List<RapoChannel> list = dao.getChannelListByTypes(new String[]{"0", "1"}, true);
        assertEquals(2, list.size());
        assertEquals("c", list.get(0).getKey());
        assertEquals("p2", list.get(1).getPageList().get(0).getKey());

        // A sync of a known channel updates its row, not the service status it has; a page refresh keeps its QR.
        RapoChannel again = channel("a", 0, 9);
        again.setTitle("A2");
        // Adding a known key returns the existing row's id rather than a new one.
        assertEquals(dao.getRapoChannelByKey("a").getId(), dao.addChannel(again));
        assertEquals("A2", dao.getRapoChannelByKey("a").getTitle());
        // again never set a chat status, yet a keeps 1, so the update leaves the service status
        // alone.
        assertEquals(1, dao.getRapoChannelByKey("a").getChatStatus());
        dao.addChannelPage(page("p2", 6));
        // p2 is added again at order 6 without a QR URL and keeps its stored qr.
        assertEquals("qr", dao.getRapoChannelPageByKey("p2").getQrCodeURL());
    }

    /** A page whose details keep its QR code field empty (null): the page editor's refresh of the page's data stores it. */
    @Test
    public void pageDataWithAnEmptyQrCodeIsStored() throws Exception {
        OwnChannel.channel("c1", "Acme", "acme", "u1", 0);
        OwnChannel.page("c1", "p1", "Sales");
        // qr_code_url is given as null, the case under test.
        doc("pages/p1/details/info", "qr_code_url", null);
        Bundle refresh = new Bundle();
        refresh.putString("loggedInUserId", "u1");
        refresh.putString("pageKey", "p1");
        refresh.putString("action", "page_data_only");
        // Enqueued with action page_data_only for p1, with its receiver on the main looper.
        RapoDownloadChannelPagesService.enqueue(RuntimeEnvironment.getApplication(), refresh, new RapoDownloadChannelPagesReceiver(new Handler(Looper.getMainLooper())));
        TestJobs.run();
        // The session flag is_channel_data_updated is the sign that the update was stored.
        assertTrue(SignedIn.session().getBoolean("is_channel_data_updated", false));
    }

    /** A page fetched on its own, with no status data of the user's: it is stored and announced. */
    @Test
    public void aPageFetchedWithoutStatusDataIsStored() throws Exception {
        OwnChannel.channel("c1", "Acme", "acme", "u1", 0);
        // Only pages/p1 exists; no user_details page entry is seeded.
        doc("pages/p1", "chkey", "c1", "unique_name", "sales", "unique_id", "x1", "title", "Sales", "desc", "", "logo_url", "", "color_code", "#445566");
        Bundle fetch = new Bundle();
        fetch.putString("loggedInUserId", "u1");
        fetch.putString("pageKey", "p1");
        fetch.putString("action", "page_only");
        RapoDownloadChannelPagesService.enqueue(RuntimeEnvironment.getApplication(), fetch, new RapoDownloadChannelPagesReceiver(new Handler(Looper.getMainLooper())));
        TestJobs.run();
        assertEquals("Sales", OwnChannel.dao().getRapoChannelPageByKey("p1").getTitle());
        assertTrue(SignedIn.session().getBoolean("is_channel_data_updated", false));
    }

    /** One run of the service fetches two pages, only the first with the user's status data (chat off). */
    @Test
    public void aPageFetchedWithoutStatusDataTakesNoneOfTheLastPages() throws Exception {
        OwnChannel.channel("c1", "Acme", "acme", "u1", 0);
        for (String p : new String[]{"p1", "p2"}) {
            doc("pages/" + p, "chkey", "c1", "unique_name", p, "unique_id", p, "title", p, "desc", "", "logo_url", "", "color_code", "#445566");
        }
        // A single service instance handles both intents, so anything it keeps between runs
        // carries over from p1 to p2.
        RapoDownloadChannelPagesService service = Robolectric.buildService(RapoDownloadChannelPagesService.class).create().get();
        // onHandleWork is called through reflection, so both runs happen in order on this one
        // instance.
        Method handle = RapoDownloadChannelPagesService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // Only the p1 intent carries userPageData, with chat 0; these intents pass the key as
        // page_key.
        handle.invoke(service, new Intent("page_only").putExtra("loggedInUserId", "u1").putExtra("page_key", "p1").putExtra("userPageData", map("chat", 0L)));
        handle.invoke(service, new Intent("page_only").putExtra("loggedInUserId", "u1").putExtra("page_key", "p2"));
        TestBackend.idle();
        // p1 takes chat 0 from its data, while p2, fetched without any, gets 1 rather than p1's 0.
        assertEquals(0, OwnChannel.dao().getRapoChannelPageByKey("p1").getMemberChatStatus());
        assertEquals(1, OwnChannel.dao().getRapoChannelPageByKey("p2").getMemberChatStatus());
    }

    @Test
    public void theServiceLeavesTheListItStartsWithToTheFullSync() throws Exception {
        serverChannel();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RapoMainService.class).putExtra("loggedInUserId", "u1");
        // The service is started for u1 with start id 1, after the server channel is seeded.
        Robolectric.buildService(RapoMainService.class, start).create().startCommand(0, 1);
        TestBackend.idle();
        TestJobs.run();
        // c1 is still missing from the DAO after the service and the queued jobs have run, so this
        // start does not store the channel list.
        assertNull(RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).getRapoChannelByKey("c1"));
    }
}
