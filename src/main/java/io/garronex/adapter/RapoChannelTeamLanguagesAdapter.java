/*
 * Shows a team's language rules as a nested tree. Each row shows a language name, a restriction
 * icon and an optional delete button. A row whose language has exclusions hosts a child
 * RecyclerView backed by a new instance of this same adapter over that exclude list. The same team
 * and handler are passed down to every level, so every level follows the team's isLanguageExpand
 * flag, and delete buttons at any depth call the one RapoChannelTeamHandler.
 */
package io.garronex.adapter;

import android.content.Context;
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
import io.garronex.model.TeamLanguage;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamLanguagesAdapter extends RecyclerView.Adapter<RapoChannelTeamLanguagesAdapter.RapoTeamLanguageHolder> {

    private List<TeamLanguage> groupLanguageList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    private RapoChannelTeam rapoChannelTeam;
    private RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler;

    public RapoChannelTeamLanguagesAdapter(Context mContext, RapoChannelTeam rapoChannelTeam, List<TeamLanguage> groupLanguageList, RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler) {
        this.mContext = mContext;
        this.rapoChannelTeam = rapoChannelTeam;
        this.groupLanguageList = groupLanguageList;
        this.inflater = LayoutInflater.from(mContext);
        this.handler = handler;
    }

    @Override
    public RapoTeamLanguageHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View groupLanguageView = inflater.inflate(R.layout.group_language_list_item, viewGroup, false);
        return new RapoTeamLanguageHolder(groupLanguageView);
    }

    @Override
    public void onBindViewHolder(RapoTeamLanguageHolder rapoTeamLanguageHolder, int position) {

        final TeamLanguage teamLanguage = this.groupLanguageList.get(position);
        // The wildcard "*" is shown as "Any Language"; any other value is shown as given.
        rapoTeamLanguageHolder.labelGroupLanguage.setText(teamLanguage.getLanguage().equals("*") ? "Any Language" : teamLanguage.getLanguage());
        rapoTeamLanguageHolder.labelGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));

        // The delete button appears only when the team's isLanguageExpand is 1, and this holds at
        // every nesting level.
        if (rapoChannelTeam.getIsLanguageExpand() == 1)
            rapoTeamLanguageHolder.btnDeleteLanguage.setVisibility(View.VISIBLE);
        else
            rapoTeamLanguageHolder.btnDeleteLanguage.setVisibility(View.GONE);

        // Restriction types 0 and 2 show a tick; type 1 shows a cross with the tree node
        if (teamLanguage.getRestrictionType() != 0 && teamLanguage.getRestrictionType() != 2) {
            // A restriction type other than 0, 1 or 2 matches neither branch, so the icon and tree
            // node keep what this view showed before.
            if (teamLanguage.getRestrictionType() == 1) {
                rapoTeamLanguageHolder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
                rapoTeamLanguageHolder.imgTreeNode.setVisibility(View.VISIBLE);
            }
        } else {
            rapoTeamLanguageHolder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
            rapoTeamLanguageHolder.imgTreeNode.setVisibility(View.GONE);
        }


        // A new child adapter is built on every bind. The nesting stops at languages whose exclude
        // list is empty; for those the child adapter is set to null so a recycled row does not
        // keep another language's exclusions.
        if (teamLanguage.getExcludeList().size() > 0) {
            final RapoChannelTeamLanguagesAdapter teamLanguagesAdapter = new RapoChannelTeamLanguagesAdapter(mContext, rapoChannelTeam, teamLanguage.getExcludeList(), handler);
            rapoTeamLanguageHolder.listLanguageExclude.setAdapter(teamLanguagesAdapter);
        } else {
            rapoTeamLanguageHolder.listLanguageExclude.setAdapter(null);
        }

        // Passes the language from this row's own level, which may be a nested exclusion, to the
        // team's handler.
        rapoTeamLanguageHolder.btnDeleteLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.deleteTeamLanguage(teamLanguage);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.groupLanguageList.size();
    }


    public class RapoTeamLanguageHolder extends RecyclerView.ViewHolder {

        private TextView labelGroupLanguage;
        private ImageView btnDeleteLanguage;
        private ImageView imgRestrictionType;
        private ImageView imgTreeNode;
        private RecyclerView listLanguageExclude;

        public RapoTeamLanguageHolder(View view) {
            super(view);

            labelGroupLanguage = (TextView) view.findViewById(R.id.labelGroupLanguage);
            btnDeleteLanguage = (ImageView) view.findViewById(R.id.btnDeleteLanguage);
            imgRestrictionType = (ImageView) view.findViewById(R.id.imgRestrictionType);
            imgTreeNode = (ImageView) view.findViewById(R.id.imgTreeNode);
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            //Recycler View
            listLanguageExclude = (RecyclerView) view.findViewById(R.id.listLanguageExclude);
            // Each holder's nested list gets its own vertical LinearLayoutManager, because a
            // RecyclerView needs a layout manager to show rows and a single instance cannot be
            // attached to more than one RecyclerView.
            listLanguageExclude.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }


}
