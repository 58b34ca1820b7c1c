/*
 * Turns each time slot in a caller-owned list into one row: its day and hour range with a time
 * zone abbreviation, a restriction icon, and inherit labels for type 0 slots. onCreateViewHolder
 * inflates the row and the holder finds its views once. onBindViewHolder then sets each of those
 * views for the position, because RecyclerView reuses holders. The page member's time-slot expand
 * flag decides whether delete buttons appear. A tap on one hands the slot to the ChannelPageEdit
 * that must be the adapter's context.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;

import java.util.ArrayList;
import java.util.List;

public class MemberTimeSlotsAdapter extends RecyclerView.Adapter<MemberTimeSlotsAdapter.GroupTimeSlotHolder>{
    private Context mContext;
    /**
     * Page member whose isTimeSlotExpand flag is read on every bind. The adapter keeps the
     * reference, so rebinding picks up later changes to the flag.
     */
    private TeamMember pageMember;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with its argument, so this is the caller's own
     * list. Positions index it directly.
     */
    private List<TeamTimeSlot> memberTimeSlotList = new ArrayList<>();
    /**
     * Searched by value on each bind to turn a slot's time zone into its abbreviation.
     */
    private List<TimeZone> timeZoneList = new ArrayList<>();

    public MemberTimeSlotsAdapter(Context mContext, TeamMember pageMember, List<TeamTimeSlot> memberTimeSlotList, List<TimeZone> timeZoneList) {
        this.mContext = mContext;
        this.pageMember = pageMember;
        this.memberTimeSlotList = memberTimeSlotList;
        // Built once from the context and reused by every onCreateViewHolder call.
        this.inflater = LayoutInflater.from(mContext);
        this.timeZoneList = timeZoneList;
    }

    @Override
    public MemberTimeSlotsAdapter.GroupTimeSlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView, not the inflater, adds the row. The parent is
        // still passed so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.group_time_slots_list_item, parent, false);
        return new MemberTimeSlotsAdapter.GroupTimeSlotHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberTimeSlotsAdapter.GroupTimeSlotHolder holder, int position) {
        final TeamTimeSlot memberTimeSlot = memberTimeSlotList.get(position);

        // A probe holding only the slot's zone. contains and indexOf match it to list entries
        // through TimeZone.equals.
        TimeZone timeZone = new TimeZone(); // select timeZone Abbreviation
        timeZone.setTimeZone(memberTimeSlot.getTimeZone());
        // Stays empty when no entry matches, so the label then ends in a space with no
        // abbreviation.
        String timeZoneAbbr="";
        if(timeZoneList.contains(timeZone)) {
            timeZoneAbbr = timeZoneList.get(timeZoneList.indexOf(timeZone)).getTimeZoneAbbr();
        }
        // A slot whose toString equals this literal, ignoring case, is labelled 24/7. Any other
        // slot is labelled with the day, hour and AM/PM of each end.
        if(memberTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT")){
            holder.labelGroupTimeSlot.setText("24/7");
        } else {
            holder.labelGroupTimeSlot.setText(memberTimeSlot.getDayFrom() + " "
                    + memberTimeSlot.getStartHour() + " " + memberTimeSlot.getStartAT() + " - "
                    + memberTimeSlot.getDayTo() + " " + memberTimeSlot.getEndHour() + memberTimeSlot.getEndAT()
                    + " " + timeZoneAbbr);
        }
        //set Delete button Visibility
        if (pageMember.getIsTimeSlotExpand() == 1 && memberTimeSlot.getType() != 0) {
            // Shown only when the member's expand flag is 1 and the slot is not type 0. The else
            // branch must set GONE because a reused row may still show the button.
            holder.btnDeleteTimeSlot.setVisibility(View.VISIBLE);
        } else {
            holder.btnDeleteTimeSlot.setVisibility(View.GONE);
        }
        //set restriction image
        if (memberTimeSlot.getRestrictionType() == 0 || memberTimeSlot.getRestrictionType() == 2) {
            // Restriction types 0 and 2 both get the green tick and type 1 the red cross. No other
            // value sets the icon.
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        } else if (memberTimeSlot.getRestrictionType() == 1) {
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        }
        // Set Inherit fields
        if (memberTimeSlot.getType() == 0) {
            // Type 0 rows show the inherits labels with the slot's team title and draw the range
            // italic in dark gray. Other rows hide the labels and use the primary dark color. Both
            // branches set the same views, so each bind overwrites what the previous slot left on
            // a reused row.
            holder.labelInherits.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setText(memberTimeSlot.getTeamTitle());
            holder.labelGroupTimeSlot.setTypeface(holder.labelGroupTimeSlot.getTypeface(), Typeface.ITALIC);
            holder.labelGroupTimeSlot.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
        } else {
            holder.labelInherits.setVisibility(View.GONE);
            holder.labelInheritsTeam.setVisibility(View.GONE);
            holder.labelGroupTimeSlot.setTypeface(holder.labelGroupTimeSlot.getTypeface(), Typeface.NORMAL);
            holder.labelGroupTimeSlot.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        }

        // A new listener on each bind replaces the old one and captures this position's slot, so a
        // reused row acts on the slot it now shows.
        holder.btnDeleteTimeSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a ChannelPageEdit or this cast throws ClassCastException on
                // tap. The scope string is team for type 0 slots and member otherwise.
                if (memberTimeSlot.getType() == 0) {
                    ((ChannelPageEdit)mContext).deleteTeamTimeSlot(memberTimeSlot,"team");
                } else {
                    ((ChannelPageEdit)mContext).deleteTeamTimeSlot(memberTimeSlot,"member");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read from the caller's list each time, so entries added or removed there appear once
        // RecyclerView is told of the change.
        return memberTimeSlotList.size();
    }

    /**
     * Looks up each row view once in its constructor, so binding does no view lookups.
     */
    public class GroupTimeSlotHolder extends RecyclerView.ViewHolder {
        private TextView labelGroupTimeSlot, labelInherits, labelInheritsTeam;
        private ImageView btnDeleteTimeSlot, imgRestrictionType;

        public GroupTimeSlotHolder(View itemView) {
            super(itemView);
            this.labelGroupTimeSlot = (TextView)itemView.findViewById(R.id.labelGroupTimeSlot);
            this.btnDeleteTimeSlot = (ImageView)itemView.findViewById(R.id.btnDeleteTimeSlot);
            this.labelInherits = (TextView)itemView.findViewById(R.id.labelInherits);
            this.labelInheritsTeam = (TextView)itemView.findViewById(R.id.labelInheritsTeam);
            this.imgRestrictionType = (ImageView)itemView.findViewById(R.id.imgRestrictionType);
        }
    }
}
