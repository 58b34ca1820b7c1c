/*
 * Shows a list of page teams as selectable rows and tracks which ones the user picks. The
 * selection starts as a copy of the list passed as digitPageRoutingGroupList, so those teams
 * appear checked on first bind. Tapping a row adds or removes its team and reveals the done button
 * handed in by the caller. Each row shows the team title, a two-character badge tinted from the
 * colors resource array, and text summaries that the helper methods at the end build from the
 * team's members, locations, web pages, time slots and languages. Callers read the outcome through
 * getSelPageRoutingGroupList.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class PageGroupSelectListAdapter extends RecyclerView.Adapter<PageGroupSelectListAdapter.PageGroupSelectHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<PageTeam> pageRoutingGroupList = new ArrayList<PageTeam>();
    private List<PageTeam> digitPageRoutingGroupList = new ArrayList<PageTeam>();
    /**
     * Live selection, tested with List.contains, so membership follows PageTeam's equals;
     * setSelPageRoutingGroupList replaces it and getSelPageRoutingGroupList returns it as-is.
     */
    private List<PageTeam> selPageRoutingGroupList = new ArrayList<PageTeam>();
    private ImageView btnDoneDialpadDigitEdit;
    /**
     * Palette of color strings from the colors array resource; each entry is passed to
     * Color.parseColor when a row's badge is tinted.
     */
    private String[] colors;

    public PageGroupSelectListAdapter(Context mContext, List<PageTeam> pageRoutingGroupList,List<PageTeam> digitPageRoutingGroupList, ImageView btnDoneDialpadDigitEdit) {
        this.mContext = mContext;
        this.pageRoutingGroupList = pageRoutingGroupList;
        this.digitPageRoutingGroupList = digitPageRoutingGroupList;
        // Copies the initial selection into a new list, so toggling rows changes this copy and not
        // the caller's digitPageRoutingGroupList.
        this.selPageRoutingGroupList = new ArrayList<PageTeam>(digitPageRoutingGroupList);
        this.btnDoneDialpadDigitEdit = btnDoneDialpadDigitEdit;
        inflater = LayoutInflater.from(mContext);
        colors = mContext.getResources().getStringArray(R.array.colors);
    }

    @Override
    public PageGroupSelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.page_group_select_list_item, parent, false);
        return new PageGroupSelectHolder(view);
    }

    @Override
    public void onBindViewHolder(final PageGroupSelectHolder holder, int position) {
        final PageTeam pageRoutingGroup = pageRoutingGroupList.get(position);
        holder.labelGroupName.setText(pageRoutingGroup.getTeamTitle());
        holder.txtGroupInitLetter.setText(Helper.getFirstTwoChars(pageRoutingGroup.getTeamTitle()));
        // Wraps the position around the palette so any row index maps to a valid entry; with an
        // 8-entry palette, position 10 uses entry 2.
        int pos = position;
        if(position >= colors.length){
            pos = (position % (colors.length));
        }
        holder.txtGroupInitLetter.getBackground().setColorFilter(Color.parseColor(colors[pos]), PorterDuff.Mode.SRC);
        holder.labelGroupChatMembers.setText(getGroupMembersStr(pageRoutingGroup));
        holder.labelGroupServingCountries.setText(getGroupCountries(pageRoutingGroup));
        holder.labelGroupAccessibility.setText(getGroupAccessWebPages(pageRoutingGroup));
        holder.labelGroupTimeSlots.setText(getGroupTimeSlots(pageRoutingGroup));
        holder.labelGroupLanguages.setText(getGroupLanguages(pageRoutingGroup));

        // Sets the checkmark on every bind, because a recycled holder keeps the visibility it had
        // for the team it showed before.
        if (selPageRoutingGroupList.contains(pageRoutingGroup)) {
            holder.imgSelectedGroup.setVisibility(View.VISIBLE);
        } else {
            holder.imgSelectedGroup.setVisibility(View.GONE);
        }

        // The listener captures this row's team and holder, so a tap toggles that team's
        // membership and flips only this row's checkmark without a rebind.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selPageRoutingGroupList.contains(pageRoutingGroup)) {
                    selPageRoutingGroupList.add(pageRoutingGroup);
                    holder.imgSelectedGroup.setVisibility(View.VISIBLE);
                } else {
                    selPageRoutingGroupList.remove(pageRoutingGroup);
                    holder.imgSelectedGroup.setVisibility(View.GONE);
                }
                // The done button is shown after any tap, including one that returns the selection
                // to how it started.
                btnDoneDialpadDigitEdit.setVisibility(View.VISIBLE);
            }
        });
    }

    public List<PageTeam> getSelPageRoutingGroupList() {
        return selPageRoutingGroupList;
    }

    /**
     * Swaps in a new selection list without notifying the adapter, so rows already on screen keep
     * their checkmarks until they are bound again.
     */
    public void setSelPageRoutingGroupList(List<PageTeam> selPageRoutingGroupList) {
        this.selPageRoutingGroupList = selPageRoutingGroupList;
    }

    @Override
    public int getItemCount() {
        return pageRoutingGroupList.size();
    }

    public class PageGroupSelectHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView txtGroupInitLetter;
        private ImageView imgSelectedGroup;
        private TextView labelGroupName;
        private TextView labelGroupChatMembers;
        private TextView labelGroupServingCountries;
        private TextView labelGroupAccessibility;
        private TextView labelGroupTimeSlots;
        private TextView labelGroupLanguages;

        /**
         * Looks up each row view once so binds only set contents; the badge is the view with id
         * txtTrackInitLetter.
         */
        public PageGroupSelectHolder(final View row) {
            super(row);
            this.row = row;
            txtGroupInitLetter = (TextView) row.findViewById(R.id.txtTrackInitLetter);
            imgSelectedGroup = (ImageView) row.findViewById(R.id.imgSelectedGroup);

            labelGroupName = (TextView) row.findViewById(R.id.labelGroupName);
            labelGroupChatMembers = (TextView) row.findViewById(R.id.labelGroupChatMembers);
            labelGroupServingCountries = (TextView) row.findViewById(R.id.labelGroupServingCountries);
            labelGroupAccessibility = (TextView) row.findViewById(R.id.labelGroupAccessibility);
            labelGroupTimeSlots = (TextView) row.findViewById(R.id.labelGroupTimeSlots);
            labelGroupLanguages = (TextView) row.findViewById(R.id.labelGroupLanguages);
        }
    }

    /**
     * Builds a comma-joined member list, appending "(Pending)" to members whose getIsPending() is
     * 1, then colors each marker. For members A (pending) and B the text is "A(Pending),B" and one
     * span covers indices 1 to 10.
     */
    public Spannable getGroupMembersStr(PageTeam pageTeam){
        Log.d("@ChannelGroupAgents", "Agents Size:" + pageTeam.getTeamMemberList().size());
        String agents = "";
        for(TeamMember agent : pageTeam.getTeamMemberList()){
            agents = agents + (agent.getName() + ((agent.getIsPending() == 1) ? "(Pending)" : "") + ",");
        }
        // Drops the trailing comma; an empty member list stays an empty string and gets no spans.
        if(!agents.equals(""))
            agents = agents.substring(0, agents.length() - 1);
        String PENDING_STRING = "(Pending)";

        // Highlight every "(Pending)" marker in the member list
        Spannable spannableStr = new SpannableString(agents);
        int index = -1;
        while (true) {
            // Each search starts one past the last hit, so every occurrence gets a span, including
            // a "(Pending)" that is part of a member's own name.
            index = agents.indexOf(PENDING_STRING, index + 1);
            if (index == -1)
                break;
            Log.d("@ChannelGroupAgents", "Posi:"+index+"#"+agents.substring(index, index + PENDING_STRING.length()));

            spannableStr.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#e65880")),
                    index, index + PENDING_STRING.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStr;
    }

    /**
     * Joins location names with commas; locations X and Y give "X,Y", and no locations give an
     * empty string.
     */
    public String getGroupCountries(PageTeam pageTeam){

        StringBuilder countries = new StringBuilder();

        for(TeamLocation location : pageTeam.getTeamLocationList()){
            countries.append(location.getLocation()+",");
        }
        if (countries.length() == 0)
            return "";
        return countries.toString().substring(0, countries.toString().length() - 1);

    }

    /**
     * Puts each URL on its own line after "URL : "; the last newline is kept, and an empty list
     * gives an empty string.
     */
    public String getGroupAccessWebPages(PageTeam pageTeam){

        StringBuilder accessWebPages = new StringBuilder();

        for(TeamAccessWebPage webPage : pageTeam.getTeamAccessWebPageList()){
            accessWebPages.append("URL : "+webPage.getUrl()+"\n");
        }
        return accessWebPages.toString();

    }

    /**
     * Writes one line per slot: day range, two spaces, start hour with its suffix, end hour with
     * its suffix, then time zone; every line, the last included, ends with a newline.
     */
    public String getGroupTimeSlots(PageTeam pageTeam){

        StringBuilder timeSlots = new StringBuilder();

        for(TeamTimeSlot timeSlot : pageTeam.getTeamTimeSlotList()){
            timeSlots.append(timeSlot.getDayFrom()+" - "+timeSlot.getDayTo()+"  "+timeSlot.getStartHour()+
                    timeSlot.getStartAT()+" - "+timeSlot.getEndHour()+timeSlot.getEndAT()+" "+timeSlot.getTimeZone() + "\n");
        }
        return timeSlots.toString();

    }

    /**
     * Joins language names with commas the same way getGroupCountries joins locations, returning
     * an empty string when there are none.
     */
    public String getGroupLanguages(PageTeam pageTeam){

        StringBuilder languages = new StringBuilder();

        for(TeamLanguage language : pageTeam.getTeamLanguageList()){
            languages.append(language.getLanguage()+",");
        }
        if (languages.length() == 0)
            return "";
        return languages.toString().substring(0, languages.toString().length() - 1);

    }

}
