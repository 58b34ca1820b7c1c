/*
 * Lists a team's access web pages as rows with the URL text, a restriction icon and a delete
 * button. The button shows on every row when the team's web-page-expand flag is 1 and on none
 * otherwise. A tap passes the row's entry to the handler, which carries out the deletion. Unlike
 * the locations list, rows have no nested list, and a "*" entry keeps its delete button.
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

import io.garronex.R;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.TeamAccessWebPage;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamSubWebPagesAdapter extends RecyclerView.Adapter<RapoChannelTeamSubWebPagesAdapter.RapoTeamAccessWebPageHolder> {
    private List<TeamAccessWebPage> groupAccessWebPageList = new ArrayList<>();
    private LayoutInflater inflater;
    private RapoChannelTeam rapoChannelTeam;
    private Context mContext;
    private RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler;

    public RapoChannelTeamSubWebPagesAdapter(Context context, RapoChannelTeam rapoChannelTeam, List<TeamAccessWebPage> groupAccessWebPageList, RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler) {
        this.mContext = context;
        this.rapoChannelTeam = rapoChannelTeam;
        // Only a reference to the caller's list is kept, so changes made by the handler show here
        // once the owner notifies.
        this.groupAccessWebPageList = groupAccessWebPageList;
        this.inflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    @Override
    public RapoTeamAccessWebPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.team_webpage_list_sub_item, parent, false);
        return new RapoTeamAccessWebPageHolder(view);
    }

    @Override
    public void onBindViewHolder(RapoTeamAccessWebPageHolder viewHolder, int position) {
        TeamAccessWebPage teamWebPage = this.groupAccessWebPageList.get(position);
        // A URL of "*" is shown as "Any WebPage"; getUrl() must not be null, because equals is
        // called on it.
        viewHolder.labelGroupAccessWebPage.setText(!teamWebPage.getUrl().equals("*") ? teamWebPage.getUrl() : "Any WebPage");
        viewHolder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        // The flag is read from the shared team object on each bind, so a change only shows once
        // rows are rebound.
        if (rapoChannelTeam.getIsAccessWebPageExpand() == 1)
            viewHolder.btnDeleteWebPage.setVisibility(View.VISIBLE);
        else
            viewHolder.btnDeleteWebPage.setVisibility(View.GONE);
        // Types 0 and 2 get the green tick and type 1 the red cross; any other value leaves the
        // icon a recycled holder last had.
        if (teamWebPage.getRestrictionType() == 0 || teamWebPage.getRestrictionType() == 2)
            viewHolder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        else if (teamWebPage.getRestrictionType() == 1)
            viewHolder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        // Each bind replaces the listener with one that captures this bind's entry, so a recycled
        // row never deletes a stale item.
        viewHolder.btnDeleteWebPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handler.deleteTeamWebsite(teamWebPage);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.groupAccessWebPageList.size();
    }

    public class RapoTeamAccessWebPageHolder extends RecyclerView.ViewHolder {
        private TextView labelGroupAccessWebPage;
        private ImageView btnDeleteWebPage, imgRestrictionType, imgTreeNode;

        /**
         * The tree-node image is looked up only to give it a software layer; no bind step changes
         * it afterwards.
         */
        public RapoTeamAccessWebPageHolder(View itemView) {
            super(itemView);
            labelGroupAccessWebPage = itemView.findViewById(R.id.labelGroupAccessWebPage);
            btnDeleteWebPage = itemView.findViewById(R.id.btnDeleteWebPage);
            imgRestrictionType = itemView.findViewById(R.id.imgRestrictionType);
            imgTreeNode = itemView.findViewById(R.id.imgTreeNode);
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
