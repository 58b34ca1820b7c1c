/*
 * Lists tracker email domains, with a delete button on each row. Binding writes the domain text
 * and attaches a click listener. The listener hands that row's domain object to the
 * TrackerEmailDomainEventHandler given to the constructor, then redraws the whole list. The
 * adapter never edits its list itself; it holds the caller's list by reference, so a removal shows
 * only if the handler takes the domain out of that same list.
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
import io.garronex.model.RapoTrackerEmailDomain;

import java.util.ArrayList;
import java.util.List;

public class RapoTrackerEmailDomainsAdapter extends RecyclerView.Adapter<RapoTrackerEmailDomainsAdapter.RapoTrackerEmailDomainHolder> {
    private List<RapoTrackerEmailDomain> rapoTrackerEmailDomainList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    private TrackerEmailDomainEventHandler eventHandler;

    public RapoTrackerEmailDomainsAdapter(Context mContext, List<RapoTrackerEmailDomain> rapoTrackerEmailDomainList, TrackerEmailDomainEventHandler eventHandler) {
        this.mContext = mContext;
        this.rapoTrackerEmailDomainList = rapoTrackerEmailDomainList;
        inflater = LayoutInflater.from(mContext);
        this.eventHandler=eventHandler;
    }

    @NonNull
    @Override
    public RapoTrackerEmailDomainHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.rapo_circle_email_domain_item, parent, false);
        return new RapoTrackerEmailDomainHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoTrackerEmailDomainHolder holder, int position) {
        // Final so the click listener below can capture this position's domain. A recycled holder
        // gets a fresh listener on each bind, so a click refers to the domain currently shown.
        final RapoTrackerEmailDomain emailDomain = rapoTrackerEmailDomainList.get(position);
        holder.labelCircleEmailDomain.setText(emailDomain.getEmailDomain());
        holder.btnDeleteCircleEmailDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventHandler.onTrackerDomainRemove(emailDomain);
                // Runs after the handler returns, so getItemCount and binding see the list as the
                // handler left it. It refreshes every row rather than signalling the removal of a
                // single item.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return rapoTrackerEmailDomainList.size();
    }

    public class RapoTrackerEmailDomainHolder extends RecyclerView.ViewHolder {
        private TextView labelCircleEmailDomain;
        private ImageView btnDeleteCircleEmailDomain;
        public RapoTrackerEmailDomainHolder(@NonNull View itemView) {
            super(itemView);
            labelCircleEmailDomain = itemView.findViewById(R.id.labelCircleEmailDomain);
            btnDeleteCircleEmailDomain = itemView.findViewById(R.id.btnDeleteCircleEmailDomain);
        }
    }
    /**
     * Callback for the delete button; the implementer decides how the domain is removed.
     */
    public interface TrackerEmailDomainEventHandler{
        public void onTrackerDomainRemove(RapoTrackerEmailDomain domain);
    }
}
