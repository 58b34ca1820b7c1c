package io.garronex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.adapter.WifiZonePeerAdapter;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Advertises this user's Wi-Fi channel list as a Wi-Fi Direct DNS-SD service and lists nearby
 * peers found by searching.
 */
public class SubscribeChannelThroughWifi extends AppCompatActivity {

    private Context mContext;
    private SharedPreferences mSession;

    private RecyclerView listAvailPeers;
    private Button btnSearchPeers;

    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private IntentFilter mIntentFilter;
    private WifiP2pDnsSdServiceRequest serviceRequest;
    private String loggedUserId;
    private WifiZonePeerAdapter wifiZonePeerAdapter;

    /**
     * peerObj maps a device address to its advertised name, peerObjMap to its whole TXT record;
     * the first record per address is kept.
     */
    final HashMap<String, String> peerObj = new HashMap<>();
    final HashMap<String, Map> peerObjMap = new HashMap<>();
    /**
     * Shared with the adapter and changed in place, so additions need notifyDataSetChanged to
     * appear.
     */
    private List<WifiP2pDevice> wifiZonePeerList = new ArrayList<>();
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private String myWifiChannelListStr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        mContext = this;

        mSession = new SessionManager(mContext).getSharedPreferences();
        // Defaults to an empty string when no account key is stored.
        loggedUserId = mSession.getString("rapoAccountKey", "");

        setContentView(R.layout.subscribe_channel_through_wifi);

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        channelDAO = ChannelDAO.getInstance(dbHelper);
        // Read once at creation; startRegistration advertises this value, so later channel changes
        // are not advertised until the activity is created again.
        myWifiChannelListStr = channelDAO.getMyWifiChannelList();

        btnSearchPeers = (Button) findViewById(R.id.btnSearchDevices);
        listAvailPeers = (RecyclerView) findViewById(R.id.listAvailPeers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listAvailPeers.setLayoutManager(layoutManager);

        // Indicates a change in the Wi-Fi P2P status
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates this device's details have changed
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // No ChannelListener is passed, so channel loss is not signaled to this activity.
        mChannel = mManager.initialize(this, getMainLooper(), null);

        // The adapter must exist before discoverService runs, because the service response
        // listener calls notifyDataSetChanged on it.
        updatePeerList();

        // Registered at once, so other devices can find this one even if it never searches.
        startRegistration();

        btnSearchPeers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discoverService();
            }
        });
    }

    @TargetApi(16)
    @Override
    protected void onDestroy() {
        mManager.clearLocalServices(mChannel, null);
        if (Build.VERSION.SDK_INT >= 27) {
            mChannel.close();
        }
        super.onDestroy();
    }

    @TargetApi(16)
    public void startRegistration() {
        //  Create a string map containing information about your service.
        Map record = new HashMap();
        // TXT record values are strings, hence the port is converted; this code only announces it
        // and opens no socket.
        record.put("listenport", String.valueOf(4998));
        record.put("name", "Rapo _" +loggedUserId);
        record.put("available", "visible");
        record.put("ch_list", myWifiChannelListStr);

        // Service information.  Pass it an instance name, service type
        // _protocol._transportlayer , and the map containing
        // information other devices will want once they connect to this one.
        WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("_rapo_", "_presence._tcp", record);

        // Add the local service, sending the service info, network channel,
        // and listener that will be used to indicate success or failure of
        // the request.
        mManager.addLocalService(mChannel, serviceInfo, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("@Wifi", "##Register to local service done!!!");
            }

            @Override
            public void onFailure(int arg0) {
                Log.d("@Wifi", "##Register to local service failed!!!");
            }
        });
    }

    @TargetApi(16)
    public void discoverService() {

        /*
         * Register listeners for DNS-SD services. These are callbacks invoked
         * by the system when a service is actually discovered.
         */

        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            /* Callback includes:
             * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
             * record: TXT record dta as a map of key/value pairs.
             * device: The device running the advertised service.
             */

            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
                Log.d("@Wifi", "DnsSdTxtRecord available -" + record.toString());
                // The same device can report its TXT record more than once; later copies are
                // ignored.
                if (!peerObj.containsKey(device.deviceAddress)) {
                    peerObj.put(device.deviceAddress, record.get("name"));
                    peerObjMap.put(device.deviceAddress, record);
                    if (record.containsKey("ch_list")) {
                        Log.d("@Wifi", "#Channel List:" + record.get("ch_list"));
                    }
                }
            }
        };

        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {

                // Update the device name with the human-friendly version from
                // the DnsTxtRecord, assuming one arrived.
                device.deviceName = peerObj.containsKey(device.deviceAddress) ? peerObj.get(device.deviceAddress)
                        : device.deviceName;
                // WifiP2pDevice.equals compares device addresses, so a repeated response for one
                // device adds no second row.
                if (!wifiZonePeerList.contains(device)) {
                    wifiZonePeerList.add(device);
                    wifiZonePeerAdapter.notifyDataSetChanged();
                }
                Log.d("@Wifi", "onBonjourServiceAvailable " + instanceName);
            }
        };

        // Set before the request and discovery start, so no response arrives without a listener;
        // each tap sets them again.
        mManager.setDnsSdResponseListeners(mChannel, servListener, txtListener);

        // With no type given, the request matches every DNS-SD service type; each tap adds one
        // more request.
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        mManager.addServiceRequest(mChannel, serviceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(int code) {

                    }
                });

        // The ActionListener only reports whether discovery started; results come through the
        // listeners above.
        mManager.discoverServices(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    /**
     * Asks the framework to connect to a listed peer (the adapter's connect button); the result
     * of the connection itself comes later from the system.
     */
    public void connectToPeer(final WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("@Wifi", "Connecting to " + device.deviceName);
            }

            @Override
            public void onFailure(int reason) {
                Toast.makeText(mContext, "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Leaves the current Wi-Fi Direct group (the adapter's disconnect button).
     */
    public void disconnect() {
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                for (WifiP2pDevice peer : wifiZonePeerList) {
                    if (peer.status == WifiP2pDevice.CONNECTED) peer.status = WifiP2pDevice.AVAILABLE;
                }
                wifiZonePeerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int reason) {
                Log.d("@Wifi", "Disconnect failed: " + reason);
            }
        });
    }

    /**
     * Binds wifiZonePeerList itself rather than a copy, so peers added later show after
     * notifyDataSetChanged.
     */
    public void updatePeerList() {
        try {
            wifiZonePeerAdapter = new WifiZonePeerAdapter(mContext, wifiZonePeerList);
            listAvailPeers.setAdapter(wifiZonePeerAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
