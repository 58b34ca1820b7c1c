/*
 * Binds a list of Wi-Fi Direct peer devices into RecyclerView rows. Each row shows the device's
 * first letter on a tinted badge, its full name, and either a connect or a disconnect button,
 * depending on whether the peer is connected. The adapter keeps the list reference it was given
 * and reads it at bind time, so changes to that list show only after the owner notifies the
 * adapter. Button clicks go to the hosting screen through the stored context.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.SubscribeChannelThroughWifi;

import java.util.List;

public class WifiZonePeerAdapter extends RecyclerView.Adapter<WifiZonePeerAdapter.WifiZonePeerHolder> {

    private Context context;
    private List<WifiP2pDevice> wifiZonePeerList;
    /**
     * Color strings loaded once from the colors array resource; rows cycle through them by
     * position.
     */
    private String[] colors;


    public WifiZonePeerAdapter(Context context, List<WifiP2pDevice> peerList) {
        this.context = context;
        this.wifiZonePeerList = peerList;
        colors = this.context.getResources().getStringArray(R.array.colors);
    }

    @NonNull
    @Override
    public WifiZonePeerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.wifi_zone_item, parent, false);
        return new WifiZonePeerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiZonePeerHolder holder, int position) {
        final WifiP2pDevice wifiP2pDevice = wifiZonePeerList.get(position);

        // Positions past the end of the array wrap around: with five colors, position 7 gives 7 %
        // 5 = 2, so that row's badge takes the third color.
        int index = position;
        if (index >= colors.length) {
            index = index % colors.length;
        }
        // Takes the first character of deviceName, so the name must be non-empty here.
        holder.txtPeerInitCap.setText(wifiP2pDevice.deviceName.substring(0, 1));
        // SRC mode replaces the badge background's pixels with the parsed row color.
        holder.txtPeerInitCap.getBackground().setColorFilter(Color.parseColor(colors[index]), PorterDuff.Mode.SRC);
        holder.txtPeerDeviceName.setText(wifiP2pDevice.deviceName);

        // Only the CONNECTED status shows the disconnect button; every other status shows the
        // connect button instead.
        if (wifiP2pDevice.status == WifiP2pDevice.CONNECTED) {
            holder.btnDisConnectPeer.setVisibility(View.VISIBLE);
            holder.btnConnectPeer.setVisibility(View.GONE);
        } else {
            holder.btnDisConnectPeer.setVisibility(View.GONE);
            holder.btnConnectPeer.setVisibility(View.VISIBLE);
        }

        // Both click handlers cast context to SubscribeChannelThroughWifi, so the adapter must be
        // built with that context. Any other context throws ClassCastException on click.
        holder.btnConnectPeer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SubscribeChannelThroughWifi) context).connectToPeer(wifiP2pDevice);
            }
        });

        holder.btnDisConnectPeer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SubscribeChannelThroughWifi) context).disconnect();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return wifiZonePeerList == null ? 0 : wifiZonePeerList.size();
    }

    class WifiZonePeerHolder extends RecyclerView.ViewHolder {

        TextView txtPeerInitCap, txtPeerDeviceName;
        Button btnConnectPeer, btnDisConnectPeer;

        public WifiZonePeerHolder(@NonNull View itemView) {
            super(itemView);

            txtPeerInitCap = itemView.findViewById(R.id.txtChannelPageInit);
            txtPeerDeviceName = itemView.findViewById(R.id.txtPeerName);
            btnConnectPeer = itemView.findViewById(R.id.btnConnectPeer);
            btnDisConnectPeer = itemView.findViewById(R.id.btnDisConnectPeer);
        }
    }
}
