/*
 * Lists channel teams, each with a name, an optional tinted badge and a selected state shown both
 * as a tick image and a checkbox. The selection lives on each RapoChannelTeam as an int flag, 1
 * for selected and 0 otherwise. Both the logo panel and the checkbox change that flag, redraw the
 * list and pass the changed team to the callbacks. clearSelections resets every flag to 0 without
 * calling the callbacks.
 */
package io.garronex.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeam;

import java.util.ArrayList;
import java.util.List;

public class TrackerTeamSelectionAdapter extends RecyclerView.Adapter<TrackerTeamSelectionAdapter.TrackerTeamSelectionHolder>{

    /**
     * Implemented by the host to react each time a tap flips one team's selection flag.
     */
    public interface TrackerTeamSelectionCallbacks {
        void onTeamSelectionChange(RapoChannelTeam rapoChannelTeam);
    }

    private TrackerTeamSelectionCallbacks callbacks;
    private List<RapoChannelTeam> teamList = new ArrayList<>();
    /**
     * The given list replaces the default empty list and is used by reference, so flags changed
     * here show on the caller's team objects. The callbacks must be non-null, since both click
     * handlers call them without checking.
     */
    public TrackerTeamSelectionAdapter(List<RapoChannelTeam> channelTeams, TrackerTeamSelectionCallbacks callbacks){
        this.teamList = channelTeams;
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public TrackerTeamSelectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracker_team_selection_item, parent, false);
        return new TrackerTeamSelectionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackerTeamSelectionHolder holder, int position) {
        holder.setData(teamList.get(position));
    }

    @Override
    public int getItemCount() {
        return teamList.size();
    }

    public class TrackerTeamSelectionHolder extends RecyclerView.ViewHolder{

        private RelativeLayout panelTeamLogo;
        private TextView txtTeamInitLetter;
        private ImageView imgSelectedTeam;
        private TextView labelTrackerTeamName;
        private CheckBox chkTrackerTeam;

        public TrackerTeamSelectionHolder(@NonNull View itemView) {
            super(itemView);
            panelTeamLogo = itemView.findViewById(R.id.panelTrackLogo);
            txtTeamInitLetter = itemView.findViewById(R.id.txtTrackInitLetter);
            imgSelectedTeam = itemView.findViewById(R.id.imgSelectedTrack);
            labelTrackerTeamName = itemView.findViewById(R.id.labelTrackerName);
            chkTrackerTeam = itemView.findViewById(R.id.chkTrackerTeam);
        }

        public void setData(RapoChannelTeam rapoChannelTeam) {
            labelTrackerTeamName.setText(rapoChannelTeam.getName());

            // A colour code is applied only if it has at least 7 characters, e.g. "#" followed by
            // six hex digits. A shorter or null code leaves the badge's current filter unchanged.
            if(rapoChannelTeam.getColorCode() != null && rapoChannelTeam.getColorCode().length() >= 7) {
                txtTeamInitLetter.getBackground().setColorFilter(Color.parseColor(rapoChannelTeam.getColorCode()), PorterDuff.Mode.SRC);
            }

            // 1 = selected, 0 = not selected
            if(rapoChannelTeam.getIsSelected() == 1) {
                imgSelectedTeam.setImageResource(R.drawable.ic_ok);
                chkTrackerTeam.setChecked(true);
            }
            else {
                imgSelectedTeam.setImageResource(R.drawable.ic_ok_gray);
                chkTrackerTeam.setChecked(false);
            }

            panelTeamLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A logo tap toggles the flag: 0 becomes 1, and any other value becomes 0.
                    if(rapoChannelTeam.getIsSelected() == 0) {
                        rapoChannelTeam.setIsSelected(1);
                    }
                    else {
                        rapoChannelTeam.setIsSelected(0);
                    }
                    // Redrawing the whole list rebinds this row, which sets both the tick image
                    // and the checkbox from the new flag.
                    notifyDataSetChanged();

                    callbacks.onTeamSelectionChange(rapoChannelTeam);
                }
            });


            chkTrackerTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The CheckBox has already toggled its checked state when this click handler
                    // runs, so the flag follows the box's new state.
                    if(chkTrackerTeam.isChecked()) {
                        rapoChannelTeam.setIsSelected(1);
                        imgSelectedTeam.setImageResource(R.drawable.ic_ok);
                    }
                    else {
                        rapoChannelTeam.setIsSelected(0);
                        imgSelectedTeam.setImageResource(R.drawable.ic_ok_gray);
                    }
                    notifyDataSetChanged();

                    callbacks.onTeamSelectionChange(rapoChannelTeam);
                }
            });
        }
    }

    public void clearSelections() {
        for(RapoChannelTeam rapoChannelTeam : teamList) {
            rapoChannelTeam.setIsSelected(0);
        }
        notifyDataSetChanged();
    }
}
