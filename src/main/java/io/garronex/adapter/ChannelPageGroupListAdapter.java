/*
 * Shows a selectable list of channel groups. Each row has a coloured two-character badge, the
 * group title, and the member names, with pending members highlighted. Tapping a row flips the
 * group's isChecked flag in place on the shared ChannelGroup objects. It also keeps a separate
 * list of groups that were unchecked, redraws every row and reveals the external done button.
 * Callers read the result afterwards through getSelectedPageGroupList and getChannelDelGroupList.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Channel;
import io.garronex.model.ChannelGroup;
import io.garronex.model.ChannelGroupMember;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class ChannelPageGroupListAdapter extends RecyclerView.Adapter<ChannelPageGroupListAdapter.ChannelGroupHolder> {

    /**
     * Button owned by the hosting screen; it is only made visible here, after the first row tap.
     */
    private final ImageView btnDonePageLocationGroupRouting;
    private Context mContext;
    private Channel channel;
    private List<ChannelGroup> channelGroupList;
    private ChannelPageGroupListAdapter channelPageGroupListAdapter;
    /**
     * Groups the user unchecked during this session, held without duplicates and shrunk again when
     * a group is rechecked.
     */
    private List<ChannelGroup> channelDelGroupList = new ArrayList<>();
    /**
     * Colour strings from the colors resource array, each passed to Color.parseColor, so each
     * entry must be a parseable colour.
     */
    private String[] colors;

    public ChannelPageGroupListAdapter(Context mContext, Channel channel, List<ChannelGroup> channelGroupList, ImageView btnDonePageLocationGroupRouting){
        this.mContext = mContext;
        this.channel = channel;
        this.channelGroupList = channelGroupList;
        colors = mContext.getResources().getStringArray(R.array.colors);
        channelPageGroupListAdapter = this;
        this.btnDonePageLocationGroupRouting = btnDonePageLocationGroupRouting;
    }

    @NonNull
    @Override
    public ChannelGroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.channel_page_group_list_item, parent, false);
        return new ChannelPageGroupListAdapter.ChannelGroupHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelPageGroupListAdapter.ChannelGroupHolder holder, int position) {
        final ChannelGroup channelGroup = channelGroupList.get(position);
        holder.txtGroupInit.setText(Helper.getFirstTwoChars(channelGroup.getTitle()));

        // Both branches give position modulo the palette size, so with 5 colours row 7 uses index
        // 2 and rows cycle through the palette.
        int colorIndex = colors.length > position ? position : position % colors.length;

        // SRC mode replaces the badge background's own colour with the palette colour.
        holder.txtGroupInit.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);
        holder.txtGroupTitle.setText(channelGroup.getTitle());

        holder.txtGroupAgents.setText(getGroupAgentsStr(channelGroup));

        // The check mark follows isChecked, so it reflects the toggles made by the row click
        // handler below.
        if (channelGroup.getIsChecked() == 1){
            holder.imgSelectedContact.setVisibility(View.VISIBLE);
        } else {
            holder.imgSelectedContact.setVisibility(View.GONE);
        }

        holder.btnEditChannelPageGroupRouting.setVisibility(View.VISIBLE);

        holder.btnEditChannelPageGroupRouting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the flag on the model object itself. That is why
                // getSelectedPageGroupList can rebuild the selection straight from
                // channelGroupList.
                if (channelGroup.getIsChecked() == 1) {
                    channelGroup.setIsChecked(0);
                    // The contains check keeps a group listed once even after repeated uncheck and
                    // recheck cycles.
                    if (!channelDelGroupList.contains(channelGroup))
                        channelDelGroupList.add(channelGroup);

                } else {
                    channelGroup.setIsChecked(1);

                    if (channelDelGroupList.contains(channelGroup))
                        channelDelGroupList.remove(channelGroup);
                }

                // Rebinds every row so the check mark reflects the changed flag.
                notifyDataSetChanged();

                btnDonePageLocationGroupRouting.setVisibility(View.VISIBLE);
            }
        });



    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return channelGroupList == null ? 0 : channelGroupList.size();
    }

    class ChannelGroupHolder extends RecyclerView.ViewHolder{

        View row;
        TextView txtGroupInit;
        TextView txtGroupTitle;
        TextView txtGroupAgents;
        ImageView imgSelectedContact;
        ImageView btnDeleteChannelPageGroupRouting;
        LinearLayout btnEditChannelPageGroupRouting;

        public ChannelGroupHolder(View itemView) {
            super(itemView);

            this.row = itemView;

            txtGroupInit = (TextView) row.findViewById(R.id.txtTrackInitLetter);
            txtGroupTitle = (TextView) row.findViewById(R.id.txtGroupTitle);
            txtGroupAgents = (TextView) row.findViewById(R.id.txtGroupMembers);
            imgSelectedContact = (ImageView) row.findViewById(R.id.imgSelectedContact);
            btnDeleteChannelPageGroupRouting = (ImageView) row.findViewById(R.id.btnDeleteChannelPageGroupRouting);
            btnEditChannelPageGroupRouting = (LinearLayout) row.findViewById(R.id.btnEditChannelPageGroupRouting);
        }
    }

    /**
     * Joins member names with commas, adding "(Pending)" after each pending member. For members
     * Ann (pending) and Bob this gives "Ann(Pending),Bob". Each marker is then coloured; here that
     * covers characters 3 to 12.
     */
    public Spannable getGroupAgentsStr(ChannelGroup channelGroup){

        String agents = "";

        Log.d("@ChannelGroupAgents", "Agents Size:"+channelGroup.getMembersList().size());

        for (ChannelGroupMember channelGroupMember : channelGroup.getMembersList()){
            agents = agents + channelGroupMember.getName() + (channelGroupMember.getIsPending() == 1 ? "(Pending)" : "") + ",";
        }

        // Drops the trailing comma; an empty member list leaves an empty string and no spans.
        if (!agents.equals(""))
            agents = agents.substring(0, agents.length() - 1);

        Spannable groupAgentsSpannable = new SpannableString(agents);

        int lastIndex = -1;
        int currentIndex = -1;

        // Highlight every "(Pending)" marker
        do{
            // Searching from one past the previous hit finds each marker once. The loop ends when
            // indexOf returns -1.
            currentIndex = agents.indexOf("(Pending)", (lastIndex + 1));

            if (currentIndex == -1)
                break;

            Log.d("@ChannelGroupAgents", "Posi:"+currentIndex+"#"+agents.substring(currentIndex, (currentIndex + 9)));
            // 9 is the length of "(Pending)", so the span covers exactly the marker text.
            groupAgentsSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), currentIndex, (currentIndex + 9), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            lastIndex = currentIndex;



        } while (true);

        return groupAgentsSpannable;
    }

    /**
     * Builds a new list of every group whose isChecked is 1, in adapter order.
     */
    public List<ChannelGroup> getSelectedPageGroupList(){
        List<ChannelGroup> selectedPageGroupList = new ArrayList<>();
        for (ChannelGroup channelGroup : channelGroupList){
            if (channelGroup.getIsChecked() == 1){
                selectedPageGroupList.add(channelGroup);
            }
        }

        return  selectedPageGroupList;
    }

    /**
     * Returns the live list itself, so later taps keep changing what the caller holds.
     */
    public List<ChannelGroup> getChannelDelGroupList(){
        return channelDelGroupList;
    }
}
