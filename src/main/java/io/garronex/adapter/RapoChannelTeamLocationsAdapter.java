/*
 * Binds team location entries into rows, each showing the location text, a restriction icon, an
 * optional delete button and a nested list of that entry's exclude entries. The nested list is
 * filled by a new instance of this same adapter, built from the entry's exclude list and sharing
 * the team, context and handler, so the tree nests as deep as the data does. Whether a delete
 * button shows depends on the team's locations-expand flag and on hasAllExcludes, which checks
 * only the list this instance holds. Deletion goes to the handler, and the adapter never edits its
 * own list.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.TeamLocation;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamLocationsAdapter extends RecyclerView.Adapter<RapoChannelTeamLocationsAdapter.RapoTeamLocationHolder> {
    /**
     * The empty list is replaced in the constructor, which keeps a reference to the caller's list,
     * so the caller's later changes show here after a notify call.
     */
    private List<TeamLocation> teamLocationList = new ArrayList<>();
    private RapoChannelTeam rapoChannelTeam;
    private LayoutInflater inflater;
    private Context mContext;
    private RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler;

    public RapoChannelTeamLocationsAdapter(Context context, RapoChannelTeam rapoChannelTeam, List<TeamLocation> teamLocationList, RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler) {
        this.mContext = context;
        this.rapoChannelTeam = rapoChannelTeam;
        this.teamLocationList = teamLocationList;
        this.inflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    @Override
    public RapoTeamLocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.group_locations_list_item, parent, false);
        return new RapoTeamLocationHolder(view);
    }

    @Override
    public void onBindViewHolder(RapoTeamLocationHolder viewHolder, int position) {
        TeamLocation teamLocation = this.teamLocationList.get(position);
        // A location of "*" is shown as "Any Country"; getLocation() must not be null, because
        // equals is called on it.
        viewHolder.labelGroupLocation.setText(!teamLocation.getLocation().equals("*") ? teamLocation.getLocation() : "Any Country");
        viewHolder.labelGroupLocation.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        // When the team's flag is 1, the "*" entry loses its button if it is the only entry or if
        // hasAllExcludes is true. For example, a list of "*" plus one entry of restriction type 1
        // gives true, so "*" shows no button. When the flag is not 1, no row shows the button.
        if (rapoChannelTeam.getIsLocationsExpand() == 1) {
            Log.d("@TeamDebug", this.teamLocationList.size() + "##" + teamLocation.getIsoCode().equals("*") + "##" + hasAllExcludes());
            if (this.teamLocationList.size() == 1 && teamLocation.getIsoCode().equals("*"))
                viewHolder.btnDeleteLocation.setVisibility(View.GONE);
            else if (teamLocation.getIsoCode().equals("*") && hasAllExcludes())
                viewHolder.btnDeleteLocation.setVisibility(View.GONE);
            else
                viewHolder.btnDeleteLocation.setVisibility(View.VISIBLE);
        }
        else
            viewHolder.btnDeleteLocation.setVisibility(View.GONE);
        // Types 0 and 2 get the green tick and hide the tree node, and type 1 gets the red cross
        // and shows it; any other value leaves both views as a recycled holder last set them.
        if (teamLocation.getRestrictionType() == 0 || teamLocation.getRestrictionType() == 2) {
            viewHolder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
            viewHolder.imgTreeNode.setVisibility(View.GONE);
        } else if (teamLocation.getRestrictionType() == 1) {
            viewHolder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
            viewHolder.imgTreeNode.setVisibility(View.VISIBLE);
        }
        // A new nested adapter is built on every bind, and setting null for an empty exclude list
        // clears rows left over from a recycled holder.
        if (teamLocation.getExcludeList().size() > 0) {
            RapoChannelTeamLocationsAdapter adapter = new RapoChannelTeamLocationsAdapter(this.mContext, this.rapoChannelTeam, teamLocation.getExcludeList(), handler);
            viewHolder.listLocationExclude.setAdapter(adapter);
        } else {
            viewHolder.listLocationExclude.setAdapter(null);
        }
        // Each bind replaces the listener with one that captures this bind's entry, so a recycled
        // row deletes its current item.
        viewHolder.btnDeleteLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handler.deleteTeamLocation(teamLocation);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.teamLocationList.size();
    }

    /**
     * Returns false at the first entry other than "*" that has restriction type 0, and true
     * otherwise, including for an empty list.
     */
    public boolean hasAllExcludes() {
        for (TeamLocation teamLocation : teamLocationList) {
            if (!teamLocation.getIsoCode().equals("*") && teamLocation.getRestrictionType() == 0)
                return false;
        }
        return true;
    }

    public class RapoTeamLocationHolder extends RecyclerView.ViewHolder {
        private ImageView imgTreeNode, btnDeleteLocation, imgRestrictionType;
        private TextView labelGroupLocation;
        private RecyclerView listLocationExclude;

        public RapoTeamLocationHolder(View itemView) {
            super(itemView);
            imgTreeNode = itemView.findViewById(R.id.imgTreeNode);
            labelGroupLocation = itemView.findViewById(R.id.labelGroupLocation);
            btnDeleteLocation = itemView.findViewById(R.id.btnDeleteLocation);
            imgRestrictionType = itemView.findViewById(R.id.imgRestrictionType);
            // The tree-node image is drawn with a software layer rather than a hardware one.
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            listLocationExclude = itemView.findViewById(R.id.listLocationExclude);
            // Each holder gives its nested list a vertical LinearLayoutManager once, before
            // onBindViewHolder sets any adapter on it.
            listLocationExclude.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        }
    }
}
