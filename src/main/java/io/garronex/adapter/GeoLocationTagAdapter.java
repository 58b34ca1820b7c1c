/*
 * Shows each GeoTag as a text row in a RecyclerView. On tap, it asks the hosting ChannelGeoSearch
 * screen to load the channels for that tag string. The list is fixed at construction, and a null
 * list yields zero rows.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelGeoSearch;
import io.garronex.R;
import io.garronex.model.GeoTag;

import java.util.List;

public class GeoLocationTagAdapter extends RecyclerView.Adapter<GeoLocationTagAdapter.GeoLocationTagHolder> {
    private Context mContext;
    private List<GeoTag> geoTagList;

    public GeoLocationTagAdapter(Context mContext, List<GeoTag> geoTagList) {
        this.mContext = mContext;
        this.geoTagList = geoTagList;
    }

    @NonNull
    @Override
    public GeoLocationTagHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // infalte the item Layout
        LayoutInflater li = LayoutInflater.from(mContext);
        View v = li.inflate(R.layout.geo_tag_item, parent, false);
        return new GeoLocationTagHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GeoLocationTagHolder holder, int position) {
        // A null entry skips binding for that row entirely.
        GeoTag geoTag = geoTagList.get(position);
        if (geoTag != null) {
            holder.txtGeoTag.setText(geoTag.getTag());

            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter must be built with a ChannelGeoSearch context. There is no
                    // instanceof check here, so with any other host this cast throws
                    // ClassCastException on tap.
                    ChannelGeoSearch channelGeoSearch = (ChannelGeoSearch) mContext;
                    channelGeoSearch.getTagChannelsList(geoTag.getTag());

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives a count of 0, so onBindViewHolder is never reached with it.
        return geoTagList == null ? 0 : geoTagList.size();
    }

    class GeoLocationTagHolder extends RecyclerView.ViewHolder {
        View row;
        TextView txtGeoTag;

        public GeoLocationTagHolder(@NonNull View v) {
            super(v);
            this.row = v;
            this.txtGeoTag = v.findViewById(R.id.txtGeoTag);
        }
    }
}
