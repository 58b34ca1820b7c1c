/*
 * Lists a page team's time slots with a text label, an allow or deny icon, and a delete button
 * that forwards to ChannelPageEdit's deleteTeamTimeSlot with "team". A slot whose toString is
 * "Sun12AMSun12AMGMT" is labelled "24/7". Delete buttons appear only while the time slot section
 * is expanded and only on slots of nonzero type. The 24/7 slot also hides its button when it is
 * the only slot, or when hasAllExcludes finds no other slot with restriction type 0.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;

import java.util.ArrayList;
import java.util.List;

public class TeamTimeSlotsAdapter extends RecyclerView.Adapter<TeamTimeSlotsAdapter.GroupTimeSlotHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<TeamTimeSlot> teamTimeSlotList = new ArrayList<TeamTimeSlot>();
    private List<TimeZone> timeZoneList = new ArrayList<TimeZone>();
    private PageTeam pageTeam;

    public TeamTimeSlotsAdapter(Context myContext, PageTeam pageTeam, List<TimeZone> timeZoneList) {
        this.mContext = myContext;
        this.pageTeam = pageTeam;
        // The slot list comes from pageTeam once, at construction.
        this.teamTimeSlotList = pageTeam.getTeamTimeSlotList();
        this.timeZoneList = timeZoneList;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public TeamTimeSlotsAdapter.GroupTimeSlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.group_time_slots_list_item, parent, false);
        return new TeamTimeSlotsAdapter.GroupTimeSlotHolder(view);
    }

    @Override
    public void onBindViewHolder(TeamTimeSlotsAdapter.GroupTimeSlotHolder holder, int position) {
        final TeamTimeSlot teamTimeSlot = teamTimeSlotList.get(position);
        // A probe holding only the zone name. contains and indexOf then depend on TimeZone.equals;
        // if there is no match, the abbreviation stays empty.
        TimeZone timeZone = new TimeZone();
        timeZone.setTimeZone(teamTimeSlot.getTimeZone());

        String tzAbbreviation = "";
        if(timeZoneList.contains(timeZone)) {
            tzAbbreviation = timeZoneList.get(timeZoneList.indexOf(timeZone)).getTimeZoneAbbr();
        }

        // a slot covering the whole week is shown as 24/7
        if(teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT")){
            holder.labelGroupTimeSlot.setText("24/7");
        }else{
            // The end hour and its AM/PM suffix have no space between them, unlike the start. For
            // example, day "Mon", hour 9, "AM", then "Fri", 5, "PM" and abbreviation "XYZ" gives
            // "Mon 9 AM - Fri 5PM XYZ".
            holder.labelGroupTimeSlot.setText(teamTimeSlot.getDayFrom() + " " + teamTimeSlot.getStartHour() + " "
                    + teamTimeSlot.getStartAT() + " - " + teamTimeSlot.getDayTo() + " " + teamTimeSlot.getEndHour()
                    +  teamTimeSlot.getEndAT() + " " + tzAbbreviation);
        }


        holder.labelGroupTimeSlot.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));

        Log.d("@TimeSlotDebug", "#"+teamTimeSlot.toString()+"##"+teamTimeSlot.getType());

        // Slots of type 0 never show a delete button, even when the section is expanded.
        if(pageTeam.getIsTimeSlotExpand()==1 && teamTimeSlot.getType()!= 0){
            // A lone 24/7 slot can't be deleted.
            if(teamTimeSlotList.size()==1 && teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT")){
                holder.btnDeleteTimeSlot.setVisibility(View.GONE);
            }else if(teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT") && hasAllExcludes()){
                holder.btnDeleteTimeSlot.setVisibility(View.GONE);
            }else {
                holder.btnDeleteTimeSlot.setVisibility(View.VISIBLE);
            }
        }else{
            holder.btnDeleteTimeSlot.setVisibility(View.GONE);
        }

        // Types 0 and 2 show a tick and 1 a cross; any other value leaves the recycled holder's
        // icon.
        if(teamTimeSlot.getRestrictionType()==0 || teamTimeSlot.getRestrictionType()==2){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        }else if(teamTimeSlot.getRestrictionType()==1){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        }

        // Captures this binding's slot; the cast requires the context to be a ChannelPageEdit.
        holder.btnDeleteTimeSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChannelPageEdit)mContext).deleteTeamTimeSlot(teamTimeSlot, "team");
            }
        });
    }

    @Override
    public int getItemCount() {
        return teamTimeSlotList.size();
    }

    /**
     * Returns false as soon as any slot other than the 24/7 one has restriction type 0, and true
     * otherwise, including for an empty list. For example, [24/7, a slot of type 1] gives true,
     * and adding a slot of type 0 gives false. The match here is case-sensitive, unlike the
     * case-insensitive checks in onBindViewHolder.
     */
    public boolean hasAllExcludes(){
        boolean hasAllExcludes = true;

        for(TeamTimeSlot teamTimeSlot: teamTimeSlotList){
            if(!teamTimeSlot.toString().equals("Sun12AMSun12AMGMT")){
                if(teamTimeSlot.getRestrictionType()==0){
                    hasAllExcludes = false;
                    break;
                }
            }
        }

        return hasAllExcludes;
    }

    /**
     * Caches the label, delete button and restriction icon views for each inflated row.
     */
    public class GroupTimeSlotHolder extends RecyclerView.ViewHolder{
        private TextView labelGroupTimeSlot;
        private ImageView btnDeleteTimeSlot;
        private ImageView imgRestrictionType;

        public GroupTimeSlotHolder(View itemView) {
            super(itemView);
            labelGroupTimeSlot = (TextView) itemView.findViewById(R.id.labelGroupTimeSlot);
            btnDeleteTimeSlot = (ImageView) itemView.findViewById(R.id.btnDeleteTimeSlot);
            imgRestrictionType = (ImageView) itemView.findViewById(R.id.imgRestrictionType);
        }
    }
}
