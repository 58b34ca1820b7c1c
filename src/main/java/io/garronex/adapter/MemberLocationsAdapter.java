/*
 * Lists a member's location rules, one row per TeamLocation. Each row's exclusions appear in a
 * child RecyclerView run by a new instance of this same adapter, and that recursion follows the
 * exclude lists to any depth. All levels share one TeamMember, whose locations-expand flag decides
 * whether delete buttons appear. The restriction type picks the tick or cross icon and the
 * tree-node image, and the type marks rows inherited from a team. Deletes are sent to the host,
 * which must be a ChannelPageEdit because the context is cast to it.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;

import java.util.ArrayList;
import java.util.List;

public class MemberLocationsAdapter extends RecyclerView.Adapter<MemberLocationsAdapter.GroupLocationHolder>
{
    private List<TeamLocation> teamLocationList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Passed down unchanged to nested adapters and read on each bind, so one expand flag governs
     * delete buttons at every level.
     */
    private TeamMember pageMember;

    public MemberLocationsAdapter(Context mContext,TeamMember pageMember, List<TeamLocation> teamLocationList) {
        this.mContext = mContext;
        this.pageMember=pageMember;
        this.teamLocationList = teamLocationList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public MemberLocationsAdapter.GroupLocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.group_locations_list_item, parent, false);
            return new MemberLocationsAdapter.GroupLocationHolder(view);

    }

    @Override
    public void onBindViewHolder(MemberLocationsAdapter.GroupLocationHolder holder, int position) {

        final TeamLocation memberLocation = teamLocationList.get(position);

        // The location text is shown as stored; unlike the language list, no wildcard value is
        // renamed.
        holder.labelGroupLocation.setText(memberLocation.getLocation());

        // Requires both the section expanded (flag 1) and a row owned by the member (type not 0);
        // inherited rows never offer delete.
        if(pageMember.getIsLocationsExpand()==1 && memberLocation.getType()!=0){
            holder.btnDeleteLocation.setVisibility(View.VISIBLE);
        }else{
            holder.btnDeleteLocation.setVisibility(View.GONE);

        }

        // restriction types 0 and 2 allow, 1 denies
        if(memberLocation.getRestrictionType()==0 || memberLocation.getRestrictionType()==2){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
            holder.imgTreeNode.setVisibility(View.GONE);
        }else if(memberLocation.getRestrictionType()==1){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
            holder.imgTreeNode.setVisibility(View.VISIBLE);
        }


        // type 0 is inherited from the team
        if(memberLocation.getType()==0) {
            holder.labelInherits.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setText(memberLocation.getTeamTitle());
            // Style and color are set in both branches, since a recycled row would otherwise keep
            // the previous row's italic gray look.
            holder.labelGroupLocation.setTypeface(holder.labelGroupLocation.getTypeface(), Typeface.ITALIC);
            holder.labelGroupLocation.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
        }
        else
        {
            holder.labelInherits.setVisibility(View.GONE);
            holder.labelInheritsTeam.setVisibility(View.GONE);
            holder.labelGroupLocation.setTypeface(holder.labelGroupLocation.getTypeface(),Typeface.NORMAL);
            holder.labelGroupLocation.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        }

        // A new child adapter is built on every bind; for example, a location with three excluded
        // entries shows a child list of three rows.
        if(memberLocation.getExcludeList().size()>0){
            MemberLocationsAdapter excludeListAdapter=new MemberLocationsAdapter(mContext,pageMember,memberLocation.getExcludeList());
            holder.listLocationExclude.setAdapter(excludeListAdapter);
        }else{
            // Needed for recycled holders, which would otherwise still show the previous row's
            // exclusions.
            holder.listLocationExclude.setAdapter(null);
        }

        holder.btnDeleteLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends "team" for an inherited row and "member" for the member's own row, so the
                // host can tell whose rule to remove.
                if(memberLocation.getType()==0) {
                    ((ChannelPageEdit) mContext).deleteTeamLocation(memberLocation,"team");
                }else{
                    ((ChannelPageEdit) mContext).deleteTeamLocation(memberLocation,"member");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return teamLocationList.size();
    }

    /**
     * Looks up the row's views once. As an inner class it reuses the adapter's context for the
     * child list's layout manager.
     */
    public class GroupLocationHolder extends RecyclerView.ViewHolder
    {
        private TextView labelGroupLocation;
        private ImageView btnDeleteLocation;
        private ImageView imgRestrictionType;
        private TextView labelInherits;
        private TextView labelInheritsTeam;
        private RecyclerView  listLocationExclude;
        private ImageView imgTreeNode;

        public GroupLocationHolder(View view)
        {
            super(view);

            labelGroupLocation=(TextView) view.findViewById(R.id.labelGroupLocation);
            btnDeleteLocation=(ImageView) view.findViewById(R.id.btnDeleteLocation);
            imgRestrictionType=(ImageView) view.findViewById(R.id.imgRestrictionType);
            labelInherits=(TextView) view.findViewById(R.id.labelInherits);
            labelInheritsTeam=(TextView) view.findViewById(R.id.labelInheritsTeam);
            listLocationExclude= (RecyclerView) view.findViewById(R.id.listLocationExclude);
            // Set once per holder; binding only swaps the adapter.
            listLocationExclude.setLayoutManager(new LinearLayoutManager(mContext, OrientationHelper.VERTICAL, false));

            imgTreeNode=(ImageView) view.findViewById(R.id.imgTreeNode);
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        }
    }
}
