/*
 * Lists the web pages in a page team's access rules, each with a label, an allow or deny icon, and
 * a delete button. The delete button shows only while the team's web page section is expanded.
 * Pressing it passes the page and the string "team" to the hosting ChannelPageEdit's
 * deleteTeamWebPage. The context is cast to ChannelPageEdit on click, so this adapter must be
 * created with that activity as its context.
 */
package io.garronex.adapter;

import android.content.Context;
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
import io.garronex.model.TeamAccessWebPage;

import java.util.ArrayList;
import java.util.List;

public class TeamSubWebPagesAdapter extends RecyclerView.Adapter<TeamSubWebPagesAdapter.GroupAccessWebPageHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The empty initial list is replaced by the constructor's argument, kept by reference.
     */
    private List<TeamAccessWebPage> groupAccessWebPageList = new ArrayList<TeamAccessWebPage>();
    private PageTeam pageTeam;

    public TeamSubWebPagesAdapter(Context myContext, PageTeam pageTeam, List<TeamAccessWebPage> groupAccessWebPageList) {
        this.mContext = myContext;
        this.pageTeam = pageTeam;
        this.groupAccessWebPageList = groupAccessWebPageList;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public TeamSubWebPagesAdapter.GroupAccessWebPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.team_webpage_list_sub_item, parent, false);
        return new TeamSubWebPagesAdapter.GroupAccessWebPageHolder(view);
    }

    @Override
    public void onBindViewHolder(TeamSubWebPagesAdapter.GroupAccessWebPageHolder holder, int position) {
        final TeamAccessWebPage teamWebPage = groupAccessWebPageList.get(position);
        // The wildcard URL "*" is shown as "Any WebPage"; any other URL is shown as is.
        holder.labelGroupAccessWebPage.setText(teamWebPage.getUrl().equals("*")?"Any WebPage":teamWebPage.getUrl());
        holder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));

        // The expand flag is read only at bind time, so toggling it shows or hides buttons only
        // after the list is rebound.
        if(pageTeam.getIsAccessWebPageExpand()==1){
            holder.btnDeleteWebPage.setVisibility(View.VISIBLE);
        }else {
            holder.btnDeleteWebPage.setVisibility(View.GONE);
        }

        // Restriction types 0 and 2 show a tick and 1 a cross. Any other value sets no icon, so a
        // recycled holder keeps its previous one.
        if(teamWebPage.getRestrictionType()==0 || teamWebPage.getRestrictionType()==2){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        }else if(teamWebPage.getRestrictionType()==1){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        }

        // The listener captures this binding's page, so a rebind replaces it with the new row's
        // page.
        holder.btnDeleteWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChannelPageEdit)mContext).deleteTeamWebPage(teamWebPage, "team");
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupAccessWebPageList.size();
    }

    public class GroupAccessWebPageHolder extends RecyclerView.ViewHolder{
        private TextView labelGroupAccessWebPage;
        private ImageView btnDeleteWebPage;
        private ImageView imgRestrictionType;
        private ImageView imgTreeNode;

        public GroupAccessWebPageHolder(View itemView) {
            super(itemView);
            labelGroupAccessWebPage = (TextView) itemView.findViewById(R.id.labelGroupAccessWebPage);
            btnDeleteWebPage = (ImageView) itemView.findViewById(R.id.btnDeleteWebPage);
            imgRestrictionType = (ImageView) itemView.findViewById(R.id.imgRestrictionType);
            imgTreeNode = (ImageView) itemView.findViewById(R.id.imgTreeNode);
            // Draws this view with a software layer instead of a hardware one.
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
