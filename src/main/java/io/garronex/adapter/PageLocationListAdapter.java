/*
 * Lists the locations a page permission allows, one per row with separators between rows; binding
 * reads each entry's country text and rewrites wildcard values into a readable message.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.PagePermissionLocation;

import java.util.List;

public class PageLocationListAdapter extends RecyclerView.Adapter<PageLocationListAdapter.PageCustomLoginDomainHolder> {
    private Context mContext;
    private List<PagePermissionLocation> pagePermissionLocationList;

    public PageLocationListAdapter(Context mContext, List<PagePermissionLocation> pagePermissionLocationList) {
        this.mContext = mContext;
        this.pagePermissionLocationList = pagePermissionLocationList;

    }

    @Override
    public PageCustomLoginDomainHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.page_permission_locations_list_item, parent, false);
        return new PageCustomLoginDomainHolder(view);
    }

    @Override
    public void onBindViewHolder(final PageCustomLoginDomainHolder holder, int position) {
        String countryName = pagePermissionLocationList.get(position).getCountry();
        // Either wildcard value is shown as a single no-restriction message instead of a country
        // name; the comparison is exact and case-sensitive.
        if (countryName.equals("Any where") || countryName.equals("Any country")) {
            countryName = "Any Country can access (No Restriction)";
        }
        holder.txtPageLocationName.setText(countryName);
        // Hides the separator under the last row; the else branch is needed because a recycled
        // holder may arrive with it hidden.
        if(position == pagePermissionLocationList.size()-1){
            holder.sepRow.setVisibility(View.GONE);
        }else{
            holder.sepRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (pagePermissionLocationList == null) ? 0 : pagePermissionLocationList.size();
    }

    /**
     * Holds the location label and separator view, found once per row.
     */
    class PageCustomLoginDomainHolder extends RecyclerView.ViewHolder {
        private TextView txtPageLocationName;
        private View sepRow;
        public PageCustomLoginDomainHolder(View itemView) {
            super(itemView);
            txtPageLocationName = itemView.findViewById(R.id.txtPageLocationName);
            sepRow = itemView.findViewById(R.id.sepRow);
        }
    }
}
