/*
 * Shows PagePermissionLoginDomain entries as RecyclerView rows, each giving the domain name, a
 * permission icon and a separator. The RecyclerView calls onCreateViewHolder to inflate a row and
 * cache its views, then onBindViewHolder to fill it for a position. The list is kept by reference,
 * so its size at bind time decides which row is last.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.PagePermissionLoginDomain;

import java.util.List;

public class PageCustomLoginDomainsListAdapter extends RecyclerView.Adapter<PageCustomLoginDomainsListAdapter.PageCustomLoginDomainHolder> {
    private Context mContext;
    private List<PagePermissionLoginDomain> pagePermissionLoginDomainList;

    public PageCustomLoginDomainsListAdapter(Context mContext, List<PagePermissionLoginDomain> pagePermissionLoginDomainList) {
        this.mContext = mContext;
        this.pagePermissionLoginDomainList = pagePermissionLoginDomainList;
    }

    @NonNull
    @Override
    public PageCustomLoginDomainHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching to the RecyclerView.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.page_permission_custom_login_domains_list_item, parent, false);
        return new PageCustomLoginDomainHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PageCustomLoginDomainHolder holder, int position) {
        PagePermissionLoginDomain pagePermissionLoginDomain = pagePermissionLoginDomainList.get(position);
        holder.txtPageCustomLoginDomainName.setText(pagePermissionLoginDomain.getDomain_name());

        // Permission 0 shows the eye icon. Any other value, such as 1, shows the edit icon.
        if (pagePermissionLoginDomain.getPermission() == 0) {
            holder.imgPageCustomDomainPermission.setImageResource(R.drawable.ic_eye_black);
        } else {
            holder.imgPageCustomDomainPermission.setImageResource(R.drawable.ic_edit_black);
        }

        // Both branches set visibility because holders are reused, and a row once bound as last
        // would otherwise keep its separator hidden. With 3 items, positions 0 and 1 show it and
        // position 2 hides it.
        if (position == pagePermissionLoginDomainList.size() - 1) {
            holder.sepRow.setVisibility(View.GONE);
        } else {
            holder.sepRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are created or bound.
        return pagePermissionLoginDomainList == null ? 0 : pagePermissionLoginDomainList.size();
    }

    class PageCustomLoginDomainHolder extends RecyclerView.ViewHolder {
        private TextView txtPageCustomLoginDomainName;
        private ImageView imgPageCustomDomainPermission;
        private View sepRow;

        public PageCustomLoginDomainHolder(@NonNull View itemView) {
            super(itemView);
            txtPageCustomLoginDomainName = itemView.findViewById(R.id.txtPageCustomLoginDomainName);
            imgPageCustomDomainPermission = itemView.findViewById(R.id.imgPageCustomDomainPermission);
            sepRow = itemView.findViewById(R.id.sepRow);
        }
    }
}
