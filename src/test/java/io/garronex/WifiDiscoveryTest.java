/*
 * Checks that the Wi-Fi Direct screen advertises the user's own channels, lists a nearby peer
 * found by a search, and reports a failed connect. Before the activity starts, setUp clears the
 * TestWifiP2p shadow, stores chA as u1's own channel and registers peer aa:bb with a TXT record.
 * The advertisement and the peer are therefore in place when the screen first runs. peerRow lays
 * the peer list out by hand so its rows can be read.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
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
import org.robolectric.util.ReflectionHelpers;

/** Discover nearby users' channels over Wi-Fi Direct (DNS-SD) and connect to one (SubscribeChannelThroughWifi). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestWifiP2p.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class WifiDiscoveryTest {
    private SubscribeChannelThroughWifi screen;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        TestWifiP2p.clear();
        SignedIn.account("u1", "Bob");
        Channel own = new Channel();
        own.setFbId("chA");
        own.setTitle("Bob's shop");
        own.setcType(0);
        // This stored channel is what appears as ch_list=chA in the advertised record.
        ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).addChannel(own);
        Map<String, String> record = new HashMap<>();
        record.put("name", "Rapo _u2");
        record.put("ch_list", "chB");
        // Peer aa:bb with this record is what a search finds; its row shows the record's name.
        TestWifiP2p.nearby("aa:bb", record);
        screen = Robolectric.buildActivity(SubscribeChannelThroughWifi.class).setup().get();
    }

    private View peerRow(int i) {
        RecyclerView list = screen.findViewById(R.id.listAvailPeers);
        // Measuring and laying out by hand gives the list child rows to read; 1080 px is 360dp at
        // xxhdpi's 3x density, the configured width.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        // Each byte of s in the default charset becomes two lowercase hex digits, so "ab" gives
        // "6162".
        for (byte c : s.getBytes()) b.append(String.format("%02x", c));
        return b.toString();
    }

    @Test
    public void myChannelsAreAdvertisedAndASearchListsEachPeerOnceByName() throws Exception {
        // The first advertised service keeps its TXT entries hex-encoded in mQueryList, hence the
        // hex lookups; the name is "Rapo _" plus the user id u1, not the display name Bob.
        List<String> txt = ReflectionHelpers.getField(TestWifiP2p.advertised.get(0), "mQueryList");
        assertTrue(String.valueOf(txt).contains(hex("ch_list=chA")) && String.valueOf(txt).contains(hex("name=Rapo _u1")));
        screen.findViewById(R.id.btnSearchDevices).performClick();
        // A second search must not add the same peer twice; the count below stays 1.
        screen.findViewById(R.id.btnSearchDevices).performClick();
        TestBackend.idle();
        OnScreen.frames();
        Screens.shot(screen, "wifi_peers");
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.listAvailPeers)).getAdapter().getItemCount());
        assertEquals("Rapo _u2", ((TextView) peerRow(0).findViewById(R.id.txtPeerName)).getText().toString());
        assertEquals(View.VISIBLE, peerRow(0).findViewById(R.id.btnConnectPeer).getVisibility());
    }

    @Test
    public void failedConnectAsksToRetry() {
        screen.findViewById(R.id.btnSearchDevices).performClick();
        TestBackend.idle();
        WifiP2pManager manager = (WifiP2pManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_P2P_SERVICE);
        // The next action on the manager, the connect below, reports BUSY instead of succeeding.
        shadowOf(manager).setNextActionFailure(WifiP2pManager.BUSY);
        peerRow(0).findViewById(R.id.btnConnectPeer).performClick();
        TestBackend.idle();
        assertEquals("Connect failed. Retry.", ShadowToast.getTextOfLatestToast());
    }
}
