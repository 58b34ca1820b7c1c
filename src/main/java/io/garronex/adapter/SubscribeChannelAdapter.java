/*
 * Binds channels to recycler rows that show a coloured two-character badge, the title and the
 * description. The host context decides what the subscribe button does: a SubscribeChannelInGeo
 * host subscribes to the channel, a ChannelGeoSearch host runs its chat-now validation, and any
 * other host does nothing. Tapping the row parses the channel's geo JSON and asks the host to move
 * to that point.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import io.garronex.ChannelGeoSearch;
import io.garronex.R;
import io.garronex.SubscribeChannelInGeo;
import io.garronex.model.SubscribeChannel;
import io.garronex.util.Helper;

import java.util.List;

import org.json.JSONObject;

public class SubscribeChannelAdapter extends RecyclerView.Adapter<SubscribeChannelAdapter.SubscribeChannelHolder> {
    private Context mContext;
    private List<SubscribeChannel> subscribeChannelList;
    /**
     * Colour strings from the colors resource array, picked by row position for the badge
     * background.
     */
    private String[] colors;

    public SubscribeChannelAdapter(Context context, List<SubscribeChannel> channelList){
        mContext = context;
        subscribeChannelList = channelList;
        colors = mContext.getResources().getStringArray(R.array.colors);

    }

    @Override
    public SubscribeChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(mContext).inflate(R.layout.subscribe_chaneel_item,parent,false);
    return new SubscribeChannelHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(SubscribeChannelHolder holder, int position) {
        final SubscribeChannel subscribeChannel = subscribeChannelList.get(position);

        //wrap around the colour list when the position exceeds it
        if(position >= colors.length){
            // Only the badge colour uses the wrapped position; e.g. with 8 colours, row 10 gets
            // colours[2]. The channel itself was already fetched with the real position.
            position = position % colors.length;
        }

        //do nothing if the subscribeChannel is null
        if(subscribeChannel == null){
            // A null entry leaves the recycled holder showing whatever it was last bound to.
            return;
        }else {
            holder.txtChannelInitDefault.setText(Helper.getFirstTwoChars(subscribeChannel.getChannelTitle()));
            // Color.parseColor accepts strings such as "#RRGGBB" and throws
            // IllegalArgumentException for any string it cannot parse.
            holder.txtChannelInitDefault.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
            holder.txtChannelTitle.setText(subscribeChannel.getChannelTitle());
            holder.txtChannelDesc.setText(subscribeChannel.getChannelDesc());

            //listen to the subscribe button
            holder.btnSubscribeChannel.setOnClickListener(new View.OnClickListener() {
                // Both listeners are replaced on every bind, so each click refers to the channel
                // currently bound to the holder.
                @Override
                public void onClick(View view) {

                    //check which page it is called from
                    if (mContext instanceof SubscribeChannelInGeo) {
                        ((SubscribeChannelInGeo) mContext).subscribeChannel(subscribeChannel);
                    } else if (mContext instanceof ChannelGeoSearch) {
                        ((ChannelGeoSearch) mContext).doChatNowValidation(subscribeChannel);
                    }
                }
            });

            //zoom to the location when click on a row
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                                  try {
                                      // The channel's geo field must be a JSON object with numeric
                                      // "lat" and "long" keys.
                                      JSONObject channelGeoJson = new JSONObject(subscribeChannel.getChannelGeo());
                                      LatLng position = new LatLng(channelGeoJson.getDouble("lat"), channelGeoJson.getDouble("long"));
                                      //move to the position
                                      ((SubscribeChannelInGeo) mContext).moveToPosition(position);
                                  } catch (Exception e){
                                      // Any exception from parsing, or from casting the host to
                                      // SubscribeChannelInGeo, is printed, and the tap has no
                                      // other effect.
                                      e.printStackTrace();
                                  }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return subscribeChannelList == null ? 0 : subscribeChannelList.size();
    }

    class SubscribeChannelHolder extends RecyclerView.ViewHolder{
        TextView txtChannelInitDefault,txtChannelTitle,txtChannelDesc;
        Button btnSubscribeChannel;
        View row;
        ImageView imgChannelLogo;
        /**
         * Each child view is looked up once per holder, so every later bind reuses the same
         * references.
         */
        public SubscribeChannelHolder(View itemView) {
            super(itemView);
            row = itemView;
            txtChannelInitDefault = itemView.findViewById(R.id.txtChannelDefault);
            imgChannelLogo = itemView.findViewById(R.id.imgChannelPageLogo);
            txtChannelTitle = itemView.findViewById(R.id.txt_channel_name);
            txtChannelDesc = itemView.findViewById(R.id.txt_channel_desc);
            btnSubscribeChannel = itemView.findViewById(R.id.btnSubscribeChannel);
        }
    }
}
