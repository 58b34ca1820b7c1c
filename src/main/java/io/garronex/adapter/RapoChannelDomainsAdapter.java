/*
 * Shows a list of domains in a RecyclerView, one row each with a radio button for the default
 * domain, a name label, and buttons for adding DNS, verifying, unassigning and deleting. Each tap
 * on a row control is passed to the DomainCallback along with that row's Domain; the adapter never
 * changes the list itself. The inner holder reads the adapter's channel and domainList. Its
 * constructor hides controls once for a channel of cType 1, and setData works out the label and
 * button visibility again on every bind. A null channel selects a separate layout of label and
 * buttons.
 */
package io.garronex.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelDomainsAdapter extends RecyclerView.Adapter<RapoChannelDomainsAdapter.ChannelDomainHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private RapoChannel channel;
    private List<Domain> domainList = new ArrayList<>();
    private DomainCallback domainCallback;

    public RapoChannelDomainsAdapter(Context context, RapoChannel channel,
                                     List<Domain> domainList, DomainCallback domainCallback) {
        mContext = context;
        this.channel = channel;
        // The caller's list is stored as it is, so getItemCount and every click read whatever that
        // list holds at the time.
        this.domainList = domainList;
        this.domainCallback = domainCallback;
        inflater = LayoutInflater.from(mContext);
    }

    @NonNull
    @Override
    public ChannelDomainHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rapo_domain_list_item, parent, false);
        return new ChannelDomainHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelDomainHolder holder, final int position) {
        holder.setData(domainList.get(position));

        holder.btnAddDomainDNS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                domainCallback.addDomainDNS(domainList.get(position));
            }
        });

        holder.btnVerifyDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                domainCallback.verifyDomain(domainList.get(position));
            }
        });

        holder.btnDeleteDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is swapped for a spinner until the row is bound again; setData then
                // hides both spinners, and the buttons get their visibility back from the domain's
                // state.
                holder.btnDeleteDomain.setVisibility(View.GONE);
                holder.progressDeleteDomain.setVisibility(View.VISIBLE);
                domainCallback.deleteDomain(domainList.get(position));
            }
        });

        holder.btnUnAssignDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.btnUnAssignDomain.setVisibility(View.GONE);
                holder.progressUnAssignDomain.setVisibility(View.VISIBLE);
                domainCallback.unAssignDomain(domainList.get(position));
            }
        });

        holder.radioDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                domainCallback.makeItDefaultDomain(domainList.get(position));
            }
        });

        // Row backgrounds alternate by position: positions 0, 2, 4 use domain_list_item1, and 1,
        // 3, 5 use domain_list_item2.
        if(position%2 == 0)
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.domain_list_item1));
        else
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.domain_list_item2));

    }

    @Override
    public int getItemCount() {
        return domainList.size();
    }

    public class ChannelDomainHolder extends RecyclerView.ViewHolder {

        private View row;
        private RadioButton radioDomain;
        private TextView labelDomainName;
        private Button btnAddDomainDNS;
        private Button btnVerifyDomain;
        private ImageView btnUnAssignDomain;
        private ProgressBar progressUnAssignDomain;
        private ImageView btnDeleteDomain;
        private ProgressBar progressDeleteDomain;

        public void setData(Domain domain) {

            progressDeleteDomain.setVisibility(View.GONE);
            progressUnAssignDomain.setVisibility(View.GONE);

            // Both branches are needed because holders are recycled. Only a value of exactly 1
            // checks the radio, and any other value clears a check left over from an earlier row.
            if(domain.getIsDefault() == 1)
                radioDomain.setChecked(true);
            else
                radioDomain.setChecked(false);

            // For type 0, the label is the unique name, a dot, and the domain name. For a unique
            // name "abc" and domain "xy" it shows "abc.xy", with characters 0 to 3 ("abc")
            // coloured clr_domain.
            if(domain.getType() == 0){
                if(channel != null){
                    String channelInDomain = channel.getUniqueName() + "." + domain.getName();
                    SpannableString channelInDomainSpan = new SpannableString(channelInDomain);
                    channelInDomainSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.clr_domain)),
                            0, channel.getUniqueName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    labelDomainName.setText(channelInDomainSpan);
                } else {
                    // With no channel, the prefix comes from the domain's own channel unique name,
                    // and the whole label is dark green instead of only part of it being coloured.
                    labelDomainName.setText(domain.getChUniqueName() + "." + domain.getName());
                    labelDomainName.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_green));
                }

                // A list with exactly one domain hides unassign, so the only domain cannot be
                // unassigned. Type 0 rows never show delete, verify or add DNS.
                if(domainList.size() == 1)
                    btnUnAssignDomain.setVisibility(View.GONE);
                else
                    btnUnAssignDomain.setVisibility(View.VISIBLE);

                btnDeleteDomain.setVisibility(View.GONE);
                btnVerifyDomain.setVisibility(View.GONE);
                btnAddDomainDNS.setVisibility(View.GONE);
            } else {
                labelDomainName.setText(domain.getName());

                btnDeleteDomain.setVisibility(View.GONE);

                // Unassign follows the same one-domain rule when there is a channel. Delete
                // appears only when the channel is null, and in that case unassign is always
                // hidden.
                if(channel != null) {
                    if(domainList.size() == 1)
                        btnUnAssignDomain.setVisibility(View.GONE);
                    else
                        btnUnAssignDomain.setVisibility(View.VISIBLE);
                } else {
                    btnUnAssignDomain.setVisibility(View.GONE);
                    btnDeleteDomain.setVisibility(View.VISIBLE);
                }

                // Status selects a button and a colour. With 0 the row shows verify in red, with 1
                // it shows add DNS in orange, and any other value shows neither, in green.
                if(domain.getStatus() == 0) {
                    btnVerifyDomain.setVisibility(View.VISIBLE);
                    btnAddDomainDNS.setVisibility(View.GONE);
                    labelDomainName.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_red));
                } else if(domain.getStatus() == 1) {
                    btnVerifyDomain.setVisibility(View.GONE);
                    btnAddDomainDNS.setVisibility(View.VISIBLE);
                    labelDomainName.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_orange));
                } else {
                    btnVerifyDomain.setVisibility(View.GONE);
                    btnAddDomainDNS.setVisibility(View.GONE);
                    labelDomainName.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_green));
                }
            }

            // An agent's channel (type 1) keeps the domain actions hidden, as the holder set up.
            if(channel != null && channel.getcType() == 1) {
                // This block runs after both type branches, so it overrides their choices. Delete
                // is not listed because it can only be visible when the channel is null, and that
                // never meets this condition.
                btnUnAssignDomain.setVisibility(View.GONE);
                btnVerifyDomain.setVisibility(View.GONE);
                btnAddDomainDNS.setVisibility(View.GONE);
            }
        }

        public ChannelDomainHolder(View itemView) {
            super(itemView);
            // The whole item view is kept as row, so onBindViewHolder can colour the background of
            // the full row.
            row = itemView;
            radioDomain = (RadioButton) itemView.findViewById(R.id.radioDomain);
            labelDomainName = (TextView) itemView.findViewById(R.id.labelDomainName);
            btnAddDomainDNS = (Button) itemView.findViewById(R.id.btnAddDomainDNS);
            btnVerifyDomain = (Button) itemView.findViewById(R.id.btnVerifyDomain);
            btnDeleteDomain = itemView.findViewById(R.id.btnDeleteDomain);
            progressDeleteDomain = itemView.findViewById(R.id.progressDeleteDomain);
            btnUnAssignDomain = itemView.findViewById(R.id.btnUnAssignDomain);
            progressUnAssignDomain = itemView.findViewById(R.id.progressUnAssignDomain);

            // This runs once per holder, not on every bind. setData sets visibility for the same
            // buttons again and hides them again for type 1; it leaves the radio button alone.
            if(channel != null) {
                if(channel.getcType() == 1) {
                    radioDomain.setVisibility(View.GONE);
                    btnUnAssignDomain.setVisibility(View.GONE);
                    btnDeleteDomain.setVisibility(View.GONE);
                    btnVerifyDomain.setVisibility(View.GONE);
                    btnAddDomainDNS.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Each method receives the Domain of the row whose control was tapped. Any list change and the
     * rebinds that restore hidden buttons are left to the implementer.
     */
    public interface DomainCallback {
        void verifyDomain(Domain domain);
        void addDomainDNS(Domain domain);
        void unAssignDomain(Domain domain);
        void deleteDomain(Domain domain);
        void makeItDefaultDomain(Domain domain);
    }
}
