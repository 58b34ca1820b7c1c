/*
 * RecyclerView adapter that shows chat entries as selectable trackers. Each row shows the entry's
 * title, a coloured badge, a tick that is green-style when isSelect is 1 and grey otherwise, and
 * the first chat user as a thumbnail or as two initials. A tap on the logo panel flips the flag on
 * the model object, redraws every row and then reports the entry through
 * TeamTrackerSelectionCallbacks. Selection lives only in the shared RapoChat objects, so
 * clearSelection and taps change the caller's list in place.
 */
package io.garronex.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class TeamTrackerSelectionAdapter extends RecyclerView.Adapter<TeamTrackerSelectionAdapter.TrackerTeamSelectionHolder> {

    /**
     * Replaced by the constructor's list, which is kept as is and not copied; counts and rows are
     * read straight from it.
     */
    private List<RapoChat> trackList = new ArrayList<>();
    private TeamTrackerSelectionCallbacks callbacks;

    public TeamTrackerSelectionAdapter(List<RapoChat> trackList, TeamTrackerSelectionCallbacks callbacks) {
        this.trackList = trackList;
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public TrackerTeamSelectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_tracker_selection_item,parent,false);
        return new TrackerTeamSelectionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackerTeamSelectionHolder holder, int position) {
        RapoChat track = trackList.get(position);
        holder.setData(track);
    }

    @Override
    public int getItemCount() {
        return trackList.size();
    }

    /**
     * Sets every entry's isSelect to 0 and redraws all rows; unlike a tap, it does not call the
     * callbacks.
     */
    public void clearSelection(){
        for(RapoChat track: trackList){
            track.setIsSelect(0);
        }
        notifyDataSetChanged();
    }

    public class TrackerTeamSelectionHolder extends RecyclerView.ViewHolder{

        private RelativeLayout panelTrackLogo;
        private TextView txtTeamInitLetter;
        private ImageView imgSelectedTrack;
        private TextView labelTrackerName;
        private ImageView imgSelTracker;
        private TextView txtTrackerInit;
        private TextView labelSelTrackerName;
        public TrackerTeamSelectionHolder(@NonNull View itemView) {
            super(itemView);
            panelTrackLogo = itemView.findViewById(R.id.panelTrackLogo);
            txtTeamInitLetter = itemView.findViewById(R.id.txtTrackInitLetter);
            imgSelectedTrack = itemView.findViewById(R.id.imgSelectedTrack);
            labelTrackerName = itemView.findViewById(R.id.labelTrackerName);
            imgSelTracker = itemView.findViewById(R.id.imgSelTracker);
            txtTrackerInit = itemView.findViewById(R.id.txtTrackerInit);
            labelSelTrackerName = itemView.findViewById(R.id.labelSelTrackerName);
        }

        public void setData(RapoChat track){


            labelTrackerName.setText(track.getTitle());

            // Tints the badge with the entry's colour; a string shorter than 7 characters, the
            // length of "#RRGGBB", is skipped before Color.parseColor sees it.
            if(track.getColorCode()!=null && track.getColorCode().length()>=7) {
                txtTeamInitLetter.getBackground().setColorFilter(Color.parseColor(track.getColorCode()), PorterDuff.Mode.SRC);
            }
            if(track.getIsSelect()==1) {
                imgSelectedTrack.setImageResource(R.drawable.ic_ok);
            }else{
                imgSelectedTrack.setImageResource(R.drawable.ic_ok_gray);
            }

            // Flips isSelect on the model object: 0 becomes 1 and any other value becomes 0. The
            // full refresh redraws the tick before the callback hears of the change.
            panelTrackLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(track.getIsSelect()==0) {
                        track.setIsSelect(1);
                    }else{
                        track.setIsSelect(0);
                    }
                    notifyDataSetChanged();
                    callbacks.onTrackerSelectionChange(track);
                }
            });

            // Only the first user of the chat is shown; an empty user list skips this block.
            if(track.getRapoChatUserList().size()>0) {
                RapoChatUser user = track.getRapoChatUserList().get(0);
                if(user !=null){

                    // A thumbnail bitmap takes priority over initials. Otherwise the user's colour
                    // and the first two characters from Helper.getFirstTwoChars fill the label,
                    // and the paired visibility changes keep only one of the two views on screen.
                    if (user.getThumbnail() != null) {
                        imgSelTracker.setImageBitmap(user.getThumbnail());
                        txtTrackerInit.setVisibility(View.GONE);
                        imgSelTracker.setVisibility(View.VISIBLE);
                    }else{
                        if(user.getColorCode()!=null && user.getColorCode().length()>=7) {
                            txtTrackerInit.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                        }
                        txtTrackerInit.setText(Helper.getFirstTwoChars(user.getUserName()));
                        txtTrackerInit.setVisibility(View.VISIBLE);
                        imgSelTracker.setVisibility(View.GONE);
                    }
                    labelSelTrackerName.setText(user.getUserName());
                }
            }

        }
    }

    /**
     * Called once per tap, after the flag has changed, with the entry that changed.
     */
    public interface TeamTrackerSelectionCallbacks{
        public void onTrackerSelectionChange(RapoChat track);
    }
}
