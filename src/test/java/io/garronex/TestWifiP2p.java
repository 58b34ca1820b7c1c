/*
 * Emulates Wi-Fi Direct DNS-SD. addLocalService and clearLocalServices maintain the advertised
 * list, and nearby() registers peers with their TXT records. discoverServices reports each peer,
 * in insertion order, to the listeners saved by setDnsSdResponseListeners, so those listeners must
 * be set before discovery runs with any peer nearby. Both static collections outlive a test, and
 * clear() empties them.
 */
package io.garronex;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Binder;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Test support: the radio's side of Wi-Fi Direct service discovery (DNS-SD), which Robolectric's
 * Wi-Fi P2P lacks. With @Config(shadows = TestWifiP2p.class) the local service is kept as advertised
 * and discoverServices answers with the peers a test puts nearby, through the listeners the app set.
 */
@Implements(WifiP2pManager.class)
public class TestWifiP2p extends ShadowWifiP2pManager {
    /**
     * A LinkedHashMap keeps peers in the order tests add them, which is the order discovery
     * reports them in.
     */
    private static final Map<WifiP2pDevice, Map<String, String>> nearby = new LinkedHashMap<>();
    static final List<WifiP2pServiceInfo> advertised = new ArrayList<>();
    private WifiP2pManager.DnsSdServiceResponseListener serviceListener;
    private WifiP2pManager.DnsSdTxtRecordListener txtListener;

    static void clear() {
        nearby.clear();
        advertised.clear();
    }

    /** A peer in range advertising the app's service with this TXT record. */
    static void nearby(String address, Map<String, String> record) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        // The device name is built from the address, so address 02:aa gives "Android_02:aa".
        device.deviceName = "Android_" + address;
        nearby.put(device, record);
    }

    /** A framework channel the app can close (Robolectric's own has no connection to release). */
    @Implementation
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        super.initialize(context, looper, listener);
        // Calls super so the shadow still records the channel listener, then returns a framework
        // Channel backed by a new Binder.
        return new WifiP2pManager.Channel(context, looper, listener, new Binder(), null);
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        advertised.add(info);
        // Success is reported synchronously, before the call returns.
        listener.onSuccess();
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        advertised.clear();
        // A null listener is accepted here; the service list is cleared either way.
        if (listener != null) listener.onSuccess();
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener servListener,
                                             WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        this.serviceListener = servListener;
        this.txtListener = txtListener;
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest req, WifiP2pManager.ActionListener listener) {
        // The request itself is ignored, and discovery reports every nearby peer regardless of it.
        listener.onSuccess();
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
        for (Map.Entry<WifiP2pDevice, Map<String, String>> peer : nearby.entrySet()) {
            // For each peer the TXT record is reported first and the service second. Each callback
            // gets a fresh copy of the device, so listeners never hold the map's key objects.
            txtListener.onDnsSdTxtRecordAvailable("_rapo_._presence._tcp.local.", peer.getValue(), new WifiP2pDevice(peer.getKey()));
            serviceListener.onDnsSdServiceAvailable("_rapo_", "_presence._tcp.local.", new WifiP2pDevice(peer.getKey()));
        }
    }
}
