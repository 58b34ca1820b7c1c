/*
 * Shows a list of channel group members, each with a photo or a two-letter placeholder, a name and
 * a checkbox. Each pick is stored in the member's own isChecked flag, where 1 means selected and 0
 * means not. Both the checkbox and the whole row change that flag, and getSelectedAgents reads the
 * flags back rather than the view state. The adapter keeps the list reference it was given, so
 * selections stay on those member objects.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.ChannelGroupMember;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class ConversationAgentAddAdapter extends RecyclerView.Adapter<ConversationAgentAddAdapter.ChannelAgentAddHolder> {
    private Context mContext;
    private long channelId;
    private String searchStr;
    /**
     * Held by reference, not copied; rows read and write isChecked on these objects, and the row
     * count and positions come from this list.
     */
    private List<ChannelGroupMember> channelAgentList;

    public ConversationAgentAddAdapter(Context mContext, long channelId, List<ChannelGroupMember> channelAgentList, String searchStr) {
        this.mContext = mContext;
        this.channelId  = channelId;
        this.searchStr = searchStr;
        this.channelAgentList = channelAgentList;
        // size() is called here, so a null list fails at construction.
        Log.d("@ChannelAgents", "Channel Agents size:" + channelAgentList.size());
    }

    @Override
    public ConversationAgentAddAdapter.ChannelAgentAddHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_agent_add_item, parent, false);
        return new ChannelAgentAddHolder(view);
    }

    @Override
    public void onBindViewHolder(final ConversationAgentAddAdapter.ChannelAgentAddHolder holder, int position) {
        final ChannelGroupMember channelAgent = channelAgentList.get(position);
        // A null entry still takes a row, but that row keeps whatever the recycled holder showed
        // last.
        if (channelAgent != null) {
            // The photo is used only when a logo URL is set and the bitmap is wider than 1 pixel;
            // otherwise the first two characters of the name stand in. Both views have their
            // visibility set each time because holders are reused.
            if (channelAgent.getLogoUrl() != null && channelAgent.getLogo().getWidth() > 1) {
                holder.imgChannelAgentPhoto.setImageBitmap(channelAgent.getLogo());
                holder.txtChannelAgentDefault.setVisibility(View.GONE);
                holder.imgChannelAgentPhoto.setVisibility(View.VISIBLE);
            }
            else {
                holder.txtChannelAgentDefault.setText(Helper.getFirstTwoChars(channelAgent.getName()));
                holder.txtChannelAgentDefault.setVisibility(View.VISIBLE);
                holder.imgChannelAgentPhoto.setVisibility(View.GONE);
            }
            holder.txtChannelAgentName.setText(channelAgent.getName());
            // Set on every bind because a recycled holder keeps the previous row's check state.
            if (channelAgent.getIsChecked() == 1) {
                holder.chkChannelAgent.setChecked(true);
            }
            else {
                holder.chkChannelAgent.setChecked(false);
            }
            holder.chkChannelAgent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The CheckBox has already toggled itself before onClick runs, so this reads
                    // the new state.
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked) {
                        // With the role switch on, a newly checked box still stores 0, so
                        // getSelectedAgents does not return that member.
                        if (holder.switchMemberRole.isChecked()) {
                            channelAgent.setIsChecked(0);
                        }
                        else {
                            channelAgent.setIsChecked(1);
                        }
                    }
                    else {
                        channelAgent.setIsChecked(0);
                    }
                }
            });

            // Tapping the row flips both the box and the flag; setChecked does not fire the
            // checkbox's click listener, so the flag is written directly here.
            holder.agentRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the row itself, which the holder casts to RelativeLayout, so the
                    // checkbox is looked up inside it.
                    CheckBox chkboxMember = (CheckBox)v.findViewById(R.id.chkboxChannelAgent);
                    if (chkboxMember.isChecked()) {
                        chkboxMember.setChecked(false);
                        channelAgent.setIsChecked(0);
                    }
                    else {
                        chkboxMember.setChecked(true);
                        channelAgent.setIsChecked(1);
                    }
                }
            });
        }
    }

    class ChannelAgentAddHolder extends RecyclerView.ViewHolder {
        RelativeLayout agentRow;
        ImageView imgChannelAgentPhoto;
        TextView txtChannelAgentDefault;
        TextView txtChannelAgentName;
        CheckBox chkChannelAgent;
        LinearLayout panelMemberRoles;
        SwitchCompat switchMemberRole;

        public ChannelAgentAddHolder(View itemView) {
            super(itemView);
            // The item layout's root must be a RelativeLayout or this cast fails.
            agentRow = (RelativeLayout)itemView;
            imgChannelAgentPhoto = itemView.findViewById(R.id.imgChannelAgentPhoto);
            txtChannelAgentDefault = itemView.findViewById(R.id.txtChannelAgentDefault);
            txtChannelAgentName = itemView.findViewById(R.id.labelChannelAgentName);
            chkChannelAgent = itemView.findViewById(R.id.chkboxChannelAgent);
            panelMemberRoles = itemView.findViewById(R.id.panelMemberRoles);
            switchMemberRole = itemView.findViewById(R.id.switchMemberRole);
        }
    }

    /**
     * Builds a new list of the members whose flag is exactly 1, in list order; the list is empty
     * when none are picked.
     */
    public List<ChannelGroupMember> getSelectedAgents() {
        List<ChannelGroupMember> list = new ArrayList<>();
        for (ChannelGroupMember cgMember : channelAgentList) {
            if (cgMember.getIsChecked() == 1) {
                list.add(cgMember);
            }
        }

        return list;
    }

    @Override
    public int getItemCount() {
        return channelAgentList.size();
    }
}
