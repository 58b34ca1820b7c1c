/*
 * Binds each AssignedChannelDomain to a rapo_assigned_domain_list_item row, whose own RecyclerView
 * lists that channel's domains. On every bind it builds a RapoChannel holding only the unique
 * name. It then passes that channel, the domain list and the shared DomainCallback to a
 * RapoChannelDomainsAdapter, so taps inside any nested list reach the same callback.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.AssignedChannelDomain;
import io.garronex.model.RapoChannel;

import java.util.List;

/**
 * One row per channel with the domains assigned to it, listed by a nested RapoChannelDomainsAdapter
 * that reports row actions to the same DomainCallback.
 */
public class RapoChannelAssignedDomainsAdapter extends RecyclerView.Adapter<RapoChannelAssignedDomainsAdapter.AssignedDomainHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<AssignedChannelDomain> assignedChannelDomainList;
    private RapoChannelDomainsAdapter.DomainCallback domainCallback;

    public RapoChannelAssignedDomainsAdapter(Context context, List<AssignedChannelDomain> assignedChannelDomainList,
                                             RapoChannelDomainsAdapter.DomainCallback domainCallback) {
        mContext = context;
        this.assignedChannelDomainList = assignedChannelDomainList;
        this.domainCallback = domainCallback;
        // Created once from the context and reused for every row.
        inflater = LayoutInflater.from(mContext);
    }

    @NonNull
    @Override
    public AssignedDomainHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rapo_assigned_domain_list_item, parent, false);
        return new AssignedDomainHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssignedDomainHolder holder, int position) {
        AssignedChannelDomain assigned = assignedChannelDomainList.get(position);
        // The nested adapter needs a channel for the "unique.domain" label and the unassign
        // buttons; every domain of the row carries its channel's name and unique name.
        RapoChannel channel = new RapoChannel();
        // With an empty domain list, the channel gets no unique name and the name label is not
        // updated.
        if (assigned.getDomainList().size() > 0) {
            holder.labelChannelName.setText(assigned.getDomainList().get(0).getChName());
            channel.setUniqueName(assigned.getDomainList().get(0).getChUniqueName());
        }
        // A new nested adapter on every bind, so the parent's notifyDataSetChanged refreshes it.
        holder.listChannelDomains.setAdapter(new RapoChannelDomainsAdapter(mContext, channel, assigned.getDomainList(), domainCallback));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return assignedChannelDomainList == null ? 0 : assignedChannelDomainList.size();
    }

    public class AssignedDomainHolder extends RecyclerView.ViewHolder {
        private TextView labelChannelName;
        private RecyclerView listChannelDomains;

        public AssignedDomainHolder(View itemView) {
            super(itemView);
            labelChannelName = itemView.findViewById(R.id.labelChannelName);
            listChannelDomains = itemView.findViewById(R.id.listChannelDomains);
            // The layout manager is set once per holder here, so rebinding only swaps the nested
            // adapter.
            listChannelDomains.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        }
    }
}
