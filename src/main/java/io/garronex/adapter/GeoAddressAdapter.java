/*
 * Binds a list of SearchAddress results into RecyclerView rows. Each row shows an icon chosen by
 * the address type and the name, with the first case-insensitive match of the search string
 * tinted. Tapping a row hands that address back to the hosting ChannelGeoSearch screen, but only
 * when the adapter was created with toWhich set to "Search". The list, search string and mode are
 * fixed at construction and are read again on every bind.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelGeoSearch;
import io.garronex.R;
import io.garronex.model.SearchAddress;

import java.util.List;

public class GeoAddressAdapter extends RecyclerView.Adapter<GeoAddressAdapter.GeoAddressHolder> {
    private Context mContext;
    private String searchStr;
    private List<SearchAddress> addressList;
    /**
     * Mode flag compared with "Search" on click; any other value makes the rows do nothing when
     * tapped.
     */
    private String toWhich;


    public GeoAddressAdapter(Context mContext, String searchStr, List<SearchAddress> addressList, String toWhich) {
        this.mContext = mContext;
        this.searchStr = searchStr;
        this.addressList = addressList;
        this.toWhich=toWhich;
    }

    @NonNull
    @Override
    public GeoAddressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // infalte the item Layout
        LayoutInflater li = LayoutInflater.from(mContext);
        View v = li.inflate(R.layout.geo_address_item, parent, false);
        return new GeoAddressHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GeoAddressHolder holder, int position) {
        if (addressList.size() > 0) {
            SearchAddress address = addressList.get(position);
            if (address != null) {
                // Type 0 gets the tag icon and every other type falls through to the geo icon.
                // Both branches set an image, so a recycled holder never keeps the previous row's
                // icon.
                if(address.getType()==0){
                    holder.imgAddressType.setImageResource(R.drawable.ic_tag);
                }else{
                    holder.imgAddressType.setImageResource(R.drawable.ic_geo);
                }
                String toSpan = address.getName();
                Spannable spanRange = new SpannableString(toSpan);
                int start = 0, end = 0;
                // The match ignores case. For the name "Main Street" and the search "street",
                // indexOf returns 5 and end becomes 11, which tints "Street". Only the first
                // occurrence is tinted.
                if (!searchStr.equals("")) {
                    start = spanRange.toString().toLowerCase().indexOf(searchStr.toLowerCase());
                    end = start + searchStr.length();
                }
                // A miss gives indexOf -1. Resetting to 0..0 produces an empty span, so the name
                // shows untinted instead of setSpan receiving a negative start.
                if (start < 0) {
                    start = 0;
                    end = 0;
                }
                spanRange.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtGeoAddress.setText(spanRange);

                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mContext instanceof ChannelGeoSearch && toWhich.equals("Search")){
                            ((ChannelGeoSearch) mContext).getGeoChannelsByType(address);
                        }

                    }
                });

                // The divider is hidden only under the last row. Both branches are needed because
                // holders are reused.
                if (position == addressList.size() - 1) {
                    holder.sepGeo.setVisibility(View.GONE);
                } else {
                    holder.sepGeo.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        return addressList == null ? 0 : addressList.size();
    }

    class GeoAddressHolder extends RecyclerView.ViewHolder {
        View row;
        ImageView imgAddressType;
        TextView txtGeoAddress;
        View sepGeo;

        public GeoAddressHolder(@NonNull View v) {
            super(v);
            this.row = v;
            this.imgAddressType = v.findViewById(R.id.imgRespType);
            this.txtGeoAddress = v.findViewById(R.id.txtAddress);
            this.sepGeo = v.findViewById(R.id.sepGeo);
        }
    }

}
