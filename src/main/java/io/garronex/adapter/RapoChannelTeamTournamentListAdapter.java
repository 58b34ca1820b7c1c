/*
 * Shows tournaments as selectable rows, each with a colored logo label and a name. Tapping a row
 * flips the tournament's isSelect between 0 and 1 on the model object, redraws all rows and then
 * calls the listener. clearSelection sets every tournament back to 0 and redraws without calling
 * the listener. Selection state lives in the tournament objects, which the adapter reaches through
 * the caller's list.
 */
package io.garronex.adapter;

import android.content.Context;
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
import io.garronex.model.RapoTournament;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamTournamentListAdapter extends RecyclerView.Adapter<RapoChannelTeamTournamentListAdapter.RapoChannelTeamTournamentHolder> {
    private List<RapoTournament> tournamentList = new ArrayList<>();
    private RapoChannelTeamTournamentSelectListener listener;
    private LayoutInflater inflater;
    private Context context;

    public RapoChannelTeamTournamentListAdapter(Context context, List<RapoTournament> tournamentList, RapoChannelTeamTournamentSelectListener listener) {
        this.context = context;
        // Only a reference is kept, so selection changes here are visible to whoever holds the
        // list.
        this.tournamentList = tournamentList;
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public RapoChannelTeamTournamentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.service_tournament_list_item, parent, false);
        return new RapoChannelTeamTournamentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoChannelTeamTournamentHolder viewHolder, int position) {
        RapoTournament tournament = this.tournamentList.get(position);
        viewHolder.setData(tournament);
    }

    @Override
    public int getItemCount() {
        return this.tournamentList.size();
    }

    /**
     * Sets each entry's isSelect to 0, then redraws once for the whole list.
     */
    public void clearSelection() {
        for (RapoTournament rapoTournament : tournamentList)
            rapoTournament.setIsSelect(0);
        notifyDataSetChanged();
    }

    public class RapoChannelTeamTournamentHolder extends RecyclerView.ViewHolder {
        private ImageView imgTournamentSelect;
        private RelativeLayout panelTournamentLogo;
        private TextView labelTournamentLogo, labelTournamentTitle;

        public RapoChannelTeamTournamentHolder(View itemView) {
            super(itemView);
            this.imgTournamentSelect = itemView.findViewById(R.id.imgTournamentSelect);
            this.panelTournamentLogo = itemView.findViewById(R.id.panelTournamentLogo);
            this.labelTournamentLogo = itemView.findViewById(R.id.labelTournamentLogo);
            this.labelTournamentTitle = itemView.findViewById(R.id.labelTournamentTitle);
        }

        public void setData(RapoTournament tournament) {
            if (tournament.getIsSelect() == 1)
                imgTournamentSelect.setVisibility(View.VISIBLE);
            else
                imgTournamentSelect.setVisibility(View.GONE);
            // Only codes of at least 7 characters are parsed, and SRC mode fills the label's
            // background drawable with that color. Shorter or null codes leave the background as
            // the holder last had it.
            if (tournament.getColorCode() != null && tournament.getColorCode().length() >= 7)
                labelTournamentLogo.getBackground().setColorFilter(Color.parseColor(tournament.getColorCode()), PorterDuff.Mode.SRC);
            labelTournamentTitle.setText(tournament.getName());
            // The listener is replaced on every bind and captures the tournament bound this time.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any isSelect other than 0 becomes 0, and the listener runs after the redraw,
                    // so it sees the new value.
                    if (tournament.getIsSelect() == 0)
                        tournament.setIsSelect(1);
                    else
                        tournament.setIsSelect(0);
                    notifyDataSetChanged();
                    listener.onTournamentClickHandler(tournament);
                }
            });
        }
    }

    /**
     * Called on each row tap with the tournament whose isSelect has just been toggled.
     */
    public interface RapoChannelTeamTournamentSelectListener {
        void onTournamentClickHandler(RapoTournament tournament);
    }
}
