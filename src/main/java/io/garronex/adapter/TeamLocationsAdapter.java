/*
 * Binds team locations to recycler rows, nesting another TeamLocationsAdapter over each location's
 * exclude list so exclusions render as a tree, with every level sharing one team. Restriction type
 * picks a tick or a cross. The delete button shows only while the team's locations section is
 * expanded, and not on a wildcard that must stay: the wildcard stays when it is its list's only
 * entry, or when hasAllExcludes finds no other include in the same list. Deleting asks the host,
 * which must be a ChannelPageEdit, to remove the location.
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

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamLocation;

import java.util.ArrayList;
import java.util.List;

public class TeamLocationsAdapter extends RecyclerView.Adapter<TeamLocationsAdapter.GroupLocationHolder> {
    private PageTeam pageTeam;
    private List<TeamLocation> teamLocationList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    public class GroupLocationHolder extends RecyclerView.ViewHolder{

        private ImageView imgTreeNode;
        private TextView labelGroupLocation;
        private ImageView btnDeleteLocation;
        private ImageView imgRestrictionType;
        private RecyclerView listLocationExclude;
        public GroupLocationHolder(View itemView) {
            super(itemView);

            imgTreeNode = itemView.findViewById(R.id.imgTreeNode);
            labelGroupLocation = itemView.findViewById(R.id.labelGroupLocation);
            btnDeleteLocation = itemView.findViewById(R.id.btnDeleteLocation);
            imgRestrictionType = itemView.findViewById(R.id.imgRestrictionType);
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            listLocationExclude = itemView.findViewById(R.id.listLocationExclude);
            listLocationExclude.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }

    public TeamLocationsAdapter(Context context, PageTeam team, List<TeamLocation> allowedLocations) {
        mContext = context;
        pageTeam = team;
        teamLocationList = allowedLocations;
        inflater = LayoutInflater.from(mContext);

    }


    @Override
    public GroupLocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.group_locations_list_item,parent,false);
        return new GroupLocationHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GroupLocationHolder holder, int position) {
        final TeamLocation teamLocation = teamLocationList.get(position);

        // The label tests getLocation for the wildcard, while the delete rules below test
        // getIsoCode.
        holder.labelGroupLocation.setText(teamLocation.getLocation().equals("*") ? "Any Country" : teamLocation.getLocation());
        holder.labelGroupLocation.setTextColor(ContextCompat.getColor(mContext,R.color.primaryColorDark));

        if(pageTeam.getIsLocationsExpand() == 1){
            // Logs the list size, the wildcard test and the hasAllExcludes result on every bind
            // while the section is expanded.
            Log.d("@TeamDebug",teamLocationList.size()+"##"+ teamLocation.getIsoCode().equals("*")+"##"+hasAllExcludes());
           // A list holding only the wildcard "*" keeps that entry undeletable.
           if(teamLocationList.size() == 1 && teamLocation.getIsoCode().equals("*")){
               holder.btnDeleteLocation.setVisibility(View.GONE);
           }else if(teamLocation.getIsoCode().equals("*") && hasAllExcludes()){
               holder.btnDeleteLocation.setVisibility(View.GONE);
           }else{
               holder.btnDeleteLocation.setVisibility(View.VISIBLE);
           }
        }else {
            holder.btnDeleteLocation.setVisibility(View.GONE);
        }

        // Types 0 and 2 show a tick, and type 1 shows a cross with the tree node; other values
        // leave the recycled state.
        if(teamLocation.getRestrictionType() == 0 || teamLocation.getRestrictionType() == 2){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
            holder.imgTreeNode.setVisibility(View.GONE);
        }else if(teamLocation.getRestrictionType() == 1){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
            holder.imgTreeNode.setVisibility(View.VISIBLE);
        }

        // Nested adapters see only their own exclude list, so their single-entry and
        // hasAllExcludes checks apply per level.
        if(teamLocation.getExcludeList().size() > 0){
            TeamLocationsAdapter excludeAdapter = new TeamLocationsAdapter(mContext,pageTeam,teamLocation.getExcludeList());
            holder.listLocationExclude.setAdapter(excludeAdapter);
        }else{
            holder.listLocationExclude.setAdapter(null);
        }

        //delete location
        holder.btnDeleteLocation.setOnClickListener(new View.OnClickListener() {
            // Captures this bind's location and passes it with "team" to the host's
            // deleteTeamLocation.
            @Override
            public void onClick(View view) {
                ((ChannelPageEdit)mContext).deleteTeamLocation(teamLocation,"team");
            }
        });

    }

    @Override
    public int getItemCount() {
        return teamLocationList.size();
    }

    /**
     * Returns true when no entry other than "*" has restriction type 0, and stops at the first
     * such include. Type 2 entries do not count as includes, and an empty list or one with only
     * "*" gives true.
     */
    public boolean hasAllExcludes(){
        boolean hasNoOtherIncludes = true;

        for(TeamLocation location : teamLocationList){
            if(!location.getIsoCode().equals("*") && (location.getRestrictionType() == 0)){
                hasNoOtherIncludes = false;
                break;
            }
        }

        return hasNoOtherIncludes;
    }

}
