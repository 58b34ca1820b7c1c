/*
 * Shows a circle's email domains, one text row each, and passes a tapped delete to the event
 * handler. The handler owns the change, and the list the adapter shows is the one the caller
 * passed in. After the handler returns the adapter redraws every row, so a removal the handler
 * makes on that same list appears at once.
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
import io.garronex.model.RapoCircleEmailDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows circle email domains, each with a delete button that is passed back to the event handler.
 */
public class RapoCircleEmailDomainsAdapter extends RecyclerView.Adapter<RapoCircleEmailDomainsAdapter.RapoCircleEmailDomainHolder> {
    /**
     * The constructor replaces this empty list with the caller's list, held by reference and not
     * copied; getItemCount needs it non-null.
     */
    private List<RapoCircleEmailDomain> rapoCircleEmailDomainList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    private CircleEmailDomainEventHandler eventHandler;

    public RapoCircleEmailDomainsAdapter(Context mContext, List<RapoCircleEmailDomain> rapoCircleEmailDomainList, CircleEmailDomainEventHandler eventHandler) {
        this.mContext = mContext;
        this.rapoCircleEmailDomainList = rapoCircleEmailDomainList;
        // Built once from the constructor's context and reused for every row inflation.
        inflater = LayoutInflater.from(mContext);
        this.eventHandler = eventHandler;
    }

    @NonNull
    @Override
    public RapoCircleEmailDomainHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.rapo_circle_email_domain_item, parent, false);
        return new RapoCircleEmailDomainHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoCircleEmailDomainHolder holder, int position) {
        final RapoCircleEmailDomain emailDomain = rapoCircleEmailDomainList.get(position);
        holder.labelCircleEmailDomain.setText(emailDomain.getEmailDomain());
        holder.btnDeleteCircleEmailDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured domain is the one bound to this row, so a recycled holder reports
                // the domain it currently shows.
                eventHandler.onCircleDomainRemove(emailDomain);
                // A full refresh means the row's position does not have to be known after the
                // handler changes the list.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list each time, so it reflects removals the handler made.
        return rapoCircleEmailDomainList.size();
    }

    public class RapoCircleEmailDomainHolder extends RecyclerView.ViewHolder {
        private TextView labelCircleEmailDomain;
        private ImageView btnDeleteCircleEmailDomain;
        public RapoCircleEmailDomainHolder(@NonNull View itemView) {
            super(itemView);
            labelCircleEmailDomain = itemView.findViewById(R.id.labelCircleEmailDomain);
            btnDeleteCircleEmailDomain = itemView.findViewById(R.id.btnDeleteCircleEmailDomain);
        }
    }
    public interface CircleEmailDomainEventHandler{
        public void onCircleDomainRemove(RapoCircleEmailDomain domain);
    }
}
