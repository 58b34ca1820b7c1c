/*
 * Lists routing teams for a dialpad digit so the user can choose which teams the digit routes to.
 * Each row shows a team's members, locations, web pages, time slots and languages. Selection lives
 * in a separate working list seeded from the teams already assigned to the digit. Row taps add or
 * remove teams there and reveal the Done button the caller passed in, and
 * getSelPageRoutingGroupList hands the result back. The open or closed state of each detail panel
 * is stored on the team as isExpand, and after a toggle at most one team stays expanded.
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

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamTimeSlot;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class DialpadDigitSelectTeamListAdapter extends RecyclerView.Adapter<DialpadDigitSelectTeamListAdapter.PageGroupSelectHolder> {
    private Context mContext;
    /**
     * All teams shown; the row count and positions come from this list.
     */
    private List<RapoChannelTeam> pageRoutingGroupList = new ArrayList<>();
    private List<RapoChannelTeam> digitPageRoutingGroupList = new ArrayList<>();
    /**
     * Working selection; it starts as a copy, so toggling rows does not change the digit's list
     * that was passed in.
     */
    private List<RapoChannelTeam> selPageRoutingGroupList = new ArrayList<>();
    private LayoutInflater inflater;
    private String[] colors;
    /**
     * Owned by the caller; made visible on any selection change.
     */
    private ImageView btnDoneDialpadDigitEdit;

    public DialpadDigitSelectTeamListAdapter(Context mContext, List<RapoChannelTeam> pageRoutingGroupList, List<RapoChannelTeam> digitPageRoutingGroupList,
                                             ImageView btnDoneDialpadDigitEdit) {
        this.mContext = mContext;
        this.pageRoutingGroupList = pageRoutingGroupList;
        this.digitPageRoutingGroupList = digitPageRoutingGroupList;
        this.selPageRoutingGroupList = new ArrayList<>(digitPageRoutingGroupList);
        this.btnDoneDialpadDigitEdit = btnDoneDialpadDigitEdit;
        inflater = LayoutInflater.from(mContext);
        // Palette of color strings for the initials badge, cycled by position.
        colors = mContext.getResources().getStringArray(R.array.colors);
    }

    @Override
    public PageGroupSelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.page_group_select_list_item, parent, false);
        return new PageGroupSelectHolder(row);
    }

    @Override
    public void onBindViewHolder(final PageGroupSelectHolder holder, int position) {
        final RapoChannelTeam pageTeam = pageRoutingGroupList.get(position);
        holder.labelGroupName.setText(pageTeam.getName());
        holder.txtGroupInitLetter.setText(Helper.getFirstTwoChars(pageTeam.getName()));
        int colorsPosi = position;
        // Wraps the position into the palette: with 8 colors, position 10 uses index 2.
        if (position >= colors.length) colorsPosi = position % colors.length;
        // parseColor throws on any palette entry that is not a valid color string.
        holder.txtGroupInitLetter.getBackground().setColorFilter(Color.parseColor(colors[colorsPosi]), PorterDuff.Mode.SRC);

        holder.labelGroupChatMembers.setText(getGroupMembersStr(pageTeam));

        holder.labelGroupServingCountries.setText(getGroupCountries(pageTeam));
        holder.labelGroupAccessibility.setText(getGroupAccessWebPages(pageTeam));
        holder.labelGroupTimeSlots.setText(getGroupTimeSlots(pageTeam));
        holder.labelGroupLanguages.setText(getGroupLanguages(pageTeam));

        // Made visible on every bind; only the icon tells a selected team (ic_ok) from an
        // unselected one (ic_ok_gray).
        holder.imgSelectedGroup.setVisibility(View.VISIBLE);

        // Membership uses RapoChannelTeam.equals.
        if (selPageRoutingGroupList.contains(pageTeam)) {
            holder.imgSelectedGroup.setImageResource(R.drawable.ic_ok);
        }
        else {
            holder.imgSelectedGroup.setImageResource(R.drawable.ic_ok_gray);
        }

        // Expansion state comes from the model, not the holder, so it survives recycling.
        if (pageTeam.getIsExpand() == 1) {
            holder.panelTeamMoreDetails.setVisibility(View.VISIBLE);
            holder.btnShowTeamDetails.setImageResource(R.drawable.ic_rule_up);
        }
        else {
            holder.panelTeamMoreDetails.setVisibility(View.GONE);
            holder.btnShowTeamDetails.setImageResource(R.drawable.ic_rule_down);
        }

        holder.btnShowTeamDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageTeam.getIsExpand() == 1) {
                    pageTeam.setIsExpand(0);
                }
                else {
                    pageTeam.setIsExpand(1);
                }
                // Collapses every other team, so opening one closes the others;
                // notifyDataSetChanged then rebinds all rows to show the new states.
                for (RapoChannelTeam pt : pageRoutingGroupList) {
                    if (!pt.equals(pageTeam)) {
                        pt.setIsExpand(0);
                    }
                }

                notifyDataSetChanged();
            }
        });

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates only this row's icon in place without notifying; the contains check in
                // binding gives the same icon when the row is redrawn.
                if (!selPageRoutingGroupList.contains(pageTeam)) {
                    selPageRoutingGroupList.add(pageTeam);
                    holder.imgSelectedGroup.setImageResource(R.drawable.ic_ok);
                }
                else {
                    selPageRoutingGroupList.remove(pageTeam);
                    holder.imgSelectedGroup.setImageResource(R.drawable.ic_ok_gray);
                }
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Returns the live working list, not a copy, so later row taps still change what the caller
     * holds.
     */
    public List<RapoChannelTeam> getSelPageRoutingGroupList() {
        return selPageRoutingGroupList;
    }

    /**
     * Replaces the working list by reference; later taps change the given list, and rows show it
     * after the next rebind.
     */
    public void setSelPageRoutingGroupList(List<RapoChannelTeam> selGroupList) {
        this.selPageRoutingGroupList = selGroupList;
    }

    @Override
    public int getItemCount() {
        return pageRoutingGroupList.size();
    }

    /**
     * Joins member names with commas, adds "(Pending)" after each member whose isPending is 1,
     * then tints every "(Pending)" with a pink span.
     */
    public Spannable getGroupMembersStr(RapoChannelTeam team) {
        Log.d("@ChannelGroupAgents", "Agents Size:" + team.getMemberList().size());
        String str = "";
        for (RapoChannelTeamMember member : team.getMemberList()) {
            str += member.getName() + ((member.getIsPending() == 1) ? "(Pending)" : "") + ",";
        }
        // Drops the trailing comma; an empty member list leaves an empty string, and the search
        // loop below ends at once.
        if (!str.equals("")) str = str.substring(0, str.length() - 1);

        Spannable spannableStr = new SpannableString(str);
        // Starts at -1 so the first search begins at index 0, and each later search starts one
        // past the last hit. For "Ann(Pending),Bo(Pending)" it finds 3 and 15, spanning 3–12 and
        // 15–24, then gets -1 and stops.
        int posi = -1;
        while (true) {
            posi = str.indexOf("(Pending)", posi + 1);
            if (posi == -1) break;
            Log.d("@ChannelGroupAgents", "Posi:" + posi + "#" + str.substring(posi, posi+9));
            // 9 is the length of "(Pending)".
            spannableStr.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), posi, posi + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        return spannableStr;
    }

    /**
     * Joins location names with commas; returns an empty string when there are no locations,
     * otherwise drops the trailing comma.
     */
    public String getGroupCountries(RapoChannelTeam team) {
        StringBuilder strCountries = new StringBuilder();
        for (TeamLocation location : team.getTeamLocationList()) {
            strCountries.append(location.getLocation() + ",");
        }
        if (strCountries.length() == 0) return "";

        return strCountries.toString().substring(0, strCountries.toString().length() - 1);
    }

    /**
     * Writes one "URL : " line per page, each ending in a newline, the last one included; the
     * result is empty when there are no pages.
     */
    public String getGroupAccessWebPages(RapoChannelTeam team) {
        StringBuilder strAWP = new StringBuilder();
        for (TeamAccessWebPage awp : team.getTeamAccessWebPageList()) {
            strAWP.append("URL : " + awp.getUrl() + "\n");
        }

        return strAWP.toString();
    }

    public String getGroupTimeSlots(RapoChannelTeam team) {
        StringBuilder strTSs = new StringBuilder();
        for (TeamTimeSlot timeSlot : team.getTeamTimeSlotList()) {
            // Each slot becomes "dayFrom - dayTo  startHour+startAT - endHour+endAT timeZone" on
            // its own line, with two spaces after the day range and no space between an hour and
            // its AT suffix.
            strTSs.append(timeSlot.getDayFrom() + " - " + timeSlot.getDayTo() + "  " +
                    timeSlot.getStartHour() + timeSlot.getStartAT() + " - " + timeSlot.getEndHour() +
                    timeSlot.getEndAT() + " " + timeSlot.getTimeZone() + "\n");
        }
        return strTSs.toString();
    }

    /**
     * Uses the same comma joining as getGroupCountries, applied to language names.
     */
    public String getGroupLanguages(RapoChannelTeam team) {
        StringBuilder strLangs = new StringBuilder();
        for (TeamLanguage lang : team.getTeamLanguageList()) {
            strLangs.append(lang.getLanguage() + ",");
        }
        if (strLangs.length() == 0) return "";
        return strLangs.toString().substring(0, strLangs.toString().length() - 1);
    }

    public class PageGroupSelectHolder extends RecyclerView.ViewHolder {
        private View row;
        private ImageView imgSelectedGroup;
        private TextView labelGroupName;
        private TextView labelGroupChatMembers;
        private TextView labelGroupServingCountries;
        private TextView labelGroupAccessibility;
        private TextView labelGroupTimeSlots;
        private TextView labelGroupLanguages;
        private TextView txtGroupInitLetter;
        private ImageView btnShowTeamDetails;
        private LinearLayout panelTeamMoreDetails;

        public PageGroupSelectHolder(View itemView) {
            super(itemView);
            row = itemView;
            // In this layout the initials badge has the txtTrackInitLetter id.
            txtGroupInitLetter = (TextView) itemView.findViewById(R.id.txtTrackInitLetter);
            imgSelectedGroup = (ImageView) itemView.findViewById(R.id.imgSelectedGroup);
            labelGroupName = (TextView) itemView.findViewById(R.id.labelGroupName);
            labelGroupChatMembers = (TextView) itemView.findViewById(R.id.labelGroupChatMembers);
            labelGroupServingCountries = (TextView) itemView.findViewById(R.id.labelGroupServingCountries);
            labelGroupAccessibility = (TextView) itemView.findViewById(R.id.labelGroupAccessibility);
            labelGroupTimeSlots = (TextView) itemView.findViewById(R.id.labelGroupTimeSlots);
            labelGroupLanguages = (TextView) itemView.findViewById(R.id.labelGroupLanguages);
            btnShowTeamDetails = (ImageView) itemView.findViewById(R.id.btnShowTeamDetails);
            panelTeamMoreDetails = (LinearLayout) itemView.findViewById(R.id.panelTeamMoreDetails);
            // Shown for every row here; binding only changes its icon.
            btnShowTeamDetails.setVisibility(View.VISIBLE);
        }
    }
}
