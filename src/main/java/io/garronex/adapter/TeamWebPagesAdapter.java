/*
 * RecyclerView adapter that lists a page team's web page access rules. Each row shows the rule's
 * URL, with "*" shown as "Any WebPage", and an icon for the restriction type. It also holds a
 * nested list of the rule's exclusions, drawn by a fresh TeamSubWebPagesAdapter, and a delete
 * button. Delete is handed to the hosting ChannelPageEdit. Whether the button shows depends on the
 * PageTeam's expand flag and on whether the rule is the last wildcard.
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
import io.garronex.model.TeamAccessWebPage;

import java.util.ArrayList;
import java.util.List;

public class TeamWebPagesAdapter extends RecyclerView.Adapter<TeamWebPagesAdapter.GroupAccessWebPageHolder> {

    private List<TeamAccessWebPage> groupAccessWebPageList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;
    private PageTeam pageTeam;

    /**
     * Shares the page team's web page list rather than copying it; the same PageTeam also supplies
     * the expand flag read on every bind.
     */
    public TeamWebPagesAdapter(Context context, PageTeam pageTeam) {
        mContext = context;
        this.pageTeam = pageTeam;
        this.groupAccessWebPageList = pageTeam.getTeamAccessWebPageList();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public GroupAccessWebPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.group_access_web_pages_list_item, parent, false);
        return new GroupAccessWebPageHolder(view);
    }

    @Override
    public void onBindViewHolder(final GroupAccessWebPageHolder holder, int position) {
        final TeamAccessWebPage teamWebPage = groupAccessWebPageList.get(position);
        // A URL of "*" is the wildcard rule; getUrl must not return null, because equals is called
        // on it.
        holder.labelGroupAccessWebPage.setText(teamWebPage.getUrl().equals("*") ? "Any WebPage":teamWebPage.getUrl());
        holder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));

        // Delete is offered only while the team's web page section is expanded (flag 1). Even then
        // a lone "*" rule with zero exclusions is kept. For example, a list holding only that one
        // wildcard entry hides the button.
        if(pageTeam.getIsAccessWebPageExpand() == 1){
            if (groupAccessWebPageList.size() == 1 && teamWebPage.getUrl().equals("*") && teamWebPage.getExcludeList().size() == 0) {
                holder.btnDeleteWebPage.setVisibility(View.GONE);
            } else {
                holder.btnDeleteWebPage.setVisibility(View.VISIBLE);
            }
        }else{
            holder.btnDeleteWebPage.setVisibility(View.GONE);
        }

        // Types 0 and 2 both show the green tick and type 1 shows the red cross; any other value
        // sets no image.
        if (teamWebPage.getRestrictionType() == 0 || teamWebPage.getRestrictionType() == 2) {
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        } else if (teamWebPage.getRestrictionType() == 1) {
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        }

        Log.d("@WebPageDebug","##"+teamWebPage.getExcludeList().size());

        // Each bind builds a new nested adapter for the exclusions; setting the adapter to null
        // when there are none stops a recycled row from showing another rule's exclusions.
        if (teamWebPage.getExcludeList().size() > 0) {
            TeamSubWebPagesAdapter teamSubWebPagesAdapter = new TeamSubWebPagesAdapter(mContext, pageTeam, teamWebPage.getExcludeList());
            holder.listWebPageExclude.setAdapter(teamSubWebPagesAdapter);
        } else {
            holder.listWebPageExclude.setAdapter(null);
        }

        // Passes deletion to the hosting screen with the scope "team"; the constructor's context
        // has to be a ChannelPageEdit or the cast fails.
        holder.btnDeleteWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChannelPageEdit) mContext).deleteTeamWebPage(teamWebPage, "team");

            }
        });
    }

    @Override
    public int getItemCount() {
        return groupAccessWebPageList.size();
    }

    public class GroupAccessWebPageHolder extends RecyclerView.ViewHolder {

        private TextView labelGroupAccessWebPage;
        private ImageView btnDeleteWebPage;
        private ImageView imgRestrictionType;
        private RecyclerView listWebPageExclude;

        public GroupAccessWebPageHolder(View itemView) {
            super(itemView);
            labelGroupAccessWebPage = itemView.findViewById(R.id.labelGroupAccessWebPage);
            btnDeleteWebPage = itemView.findViewById(R.id.btnDeleteWebPage);
            imgRestrictionType = itemView.findViewById(R.id.imgRestrictionType);
            listWebPageExclude = itemView.findViewById(R.id.listWebPageExclude);
            // The layout manager is set once per holder, so each bind only needs to swap the
            // nested adapter.
            listWebPageExclude.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }
}
