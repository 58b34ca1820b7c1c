/*
 * Shows a team's time slots as rows of day, hour, AM/PM and time-zone abbreviation, each with a
 * restriction icon and a delete button. The slot list comes from the team object in the
 * constructor, while the time-zone list serves only as a lookup. A slot whose toString is
 * "Sun12AMSun12AMGMT" is shown as "24/7" and, in some cases, kept from deletion. A delete tap
 * casts the context to ChannelPageEdit and calls it there, so the adapter must be built with that
 * activity as its context.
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
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamTimeSlotsAdapter extends RecyclerView.Adapter<RapoChannelTeamTimeSlotsAdapter.RapoTeamTimeSlotHolder> {
    private List<TeamTimeSlot> teamTimeSlotList = new ArrayList<>();
    private List<TimeZone> timeZoneList = new ArrayList<>();
    private RapoChannelTeam rapoChannelTeam;
    private LayoutInflater inflater;
    private Context mContext;

    public RapoChannelTeamTimeSlotsAdapter(Context context, RapoChannelTeam rapoChannelTeam, List<TimeZone> timeZoneList) {
        this.mContext = context;
        this.rapoChannelTeam = rapoChannelTeam;
        // The team's own list is kept by reference, so the rows show changes to it once the owner
        // notifies.
        this.teamTimeSlotList = rapoChannelTeam.getTeamTimeSlotList();
        this.timeZoneList = timeZoneList;
        this.inflater = LayoutInflater.from(mContext);
    }

    public RapoTeamTimeSlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.group_time_slots_list_item, parent, false);
        return new RapoTeamTimeSlotHolder(view);
    }

    @Override
    public void onBindViewHolder(RapoTeamTimeSlotHolder viewHolder, int position) {
        TeamTimeSlot teamTimeSlot = this.teamTimeSlotList.get(position);
        // A TimeZone with only its zone set is matched through contains and indexOf, which rely on
        // TimeZone's equals; with no match the abbreviation stays empty.
        TimeZone timeZone = new TimeZone();
        timeZone.setTimeZone(teamTimeSlot.getTimeZone());
        String timeZoneShortText = "";
        if (timeZoneList.contains(timeZone))
            timeZoneShortText = timeZoneList.get(timeZoneList.indexOf(timeZone)).getTimeZoneAbbr();
        // The all-week slot is matched ignoring case, so differences in capitalization in toString
        // still match.
        if (teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT"))
            viewHolder.labelGroupTimeSlot.setText("24/7");
        else
            viewHolder.labelGroupTimeSlot.setText(teamTimeSlot.getDayFrom() + " " + teamTimeSlot.getStartHour() + " " + teamTimeSlot.getStartAT() + " - " + teamTimeSlot.getDayTo() + " " + teamTimeSlot.getEndHour() + teamTimeSlot.getEndAT() + " " + timeZoneShortText);
        viewHolder.labelGroupTimeSlot.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        Log.d("@TimeSlotDebug", "#" + teamTimeSlot.toString() + "##" + teamTimeSlot.getType());
        // The button needs the team's time-slot flag to be 1 and the slot type not to be 0. The
        // all-week slot then hides it if it is the only slot or if hasAllExcludes is true. For
        // example, [all-week, one slot of restriction type 1] gives true, so it is hidden.
        if (rapoChannelTeam.getIsTimeSlotExpand() == 1 && teamTimeSlot.getType() != 0) {
            if (teamTimeSlotList.size() == 1 && teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT"))
                viewHolder.btnDeleteTimeSlot.setVisibility(View.GONE);
            else if (teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT") && hasAllExcludes())
                viewHolder.btnDeleteTimeSlot.setVisibility(View.GONE);
            else
                viewHolder.btnDeleteTimeSlot.setVisibility(View.VISIBLE);
        }
        else
            viewHolder.btnDeleteTimeSlot.setVisibility(View.GONE);
        // Types 0 and 2 get the green tick and type 1 the red cross; any other value keeps the
        // recycled image.
        if (teamTimeSlot.getRestrictionType() == 0 || teamTimeSlot.getRestrictionType() == 2)
            viewHolder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        else if (teamTimeSlot.getRestrictionType() == 1)
            viewHolder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        // The listener captures this bind's slot; the context passed to the constructor must be a
        // ChannelPageEdit for the cast.
        viewHolder.btnDeleteTimeSlot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ChannelPageEdit) mContext).deleteTeamTimeSlot(teamTimeSlot, "team");
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.teamTimeSlotList.size();
    }

    /**
     * Returns false at the first slot, other than the all-week one, that has restriction type 0,
     * and true otherwise, including for an empty list. Unlike bind, it compares case-sensitively.
     */
    public boolean hasAllExcludes() {
        for (TeamTimeSlot teamTimeSlot : teamTimeSlotList) {
            if (!teamTimeSlot.toString().equals("Sun12AMSun12AMGMT") && teamTimeSlot.getRestrictionType() == 0)
                return false;
        }
        return true;
    }

    public class RapoTeamTimeSlotHolder extends RecyclerView.ViewHolder {
        private TextView labelGroupTimeSlot;
        private ImageView btnDeleteTimeSlot, imgRestrictionType;

        public RapoTeamTimeSlotHolder(View itemView) {
            super(itemView);
            labelGroupTimeSlot = itemView.findViewById(R.id.labelGroupTimeSlot);
            btnDeleteTimeSlot = itemView.findViewById(R.id.btnDeleteTimeSlot);
            imgRestrictionType = itemView.findViewById(R.id.imgRestrictionType);
        }
    }
}
