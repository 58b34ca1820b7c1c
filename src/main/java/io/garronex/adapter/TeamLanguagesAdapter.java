/*
 * Binds team languages to recycler rows, each with a tick or cross by restriction type and a
 * delete button shown only while the team's language section is expanded. A row whose language has
 * exclusions nests another TeamLanguagesAdapter over that exclude list inside its own inner list,
 * sharing the same team, so exclusions render as a tree. Deleting asks the host, which must be a
 * ChannelPageEdit, to remove the language.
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

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamLanguage;

import java.util.ArrayList;
import java.util.List;

public class TeamLanguagesAdapter extends RecyclerView.Adapter<TeamLanguagesAdapter.GroupLanguageHolder> {

    /**
     * Shared with every nested adapter, so all levels read the same expand flag.
     */
    private PageTeam pageTeam;
    private List<TeamLanguage> groupLanguageList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    public class GroupLanguageHolder extends RecyclerView.ViewHolder{

        private TextView labelGroupLanguage;
        private ImageView btnDeleteLanguage;
        private ImageView imgRestrictionType;
        private ImageView imgTreeNode;
        private RecyclerView listLanguageExclude;
        public GroupLanguageHolder(View itemView) {
            super(itemView);

            labelGroupLanguage = itemView.findViewById(R.id.labelGroupLanguage);
            btnDeleteLanguage = itemView.findViewById(R.id.btnDeleteLanguage);
            imgRestrictionType = itemView.findViewById(R.id.imgRestrictionType);
            imgTreeNode = itemView.findViewById(R.id.imgTreeNode);
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            listLanguageExclude = itemView.findViewById(R.id.listLanguageExclude);
            // Each holder's inner list gets its own vertical layout manager once, when the holder
            // is made, so rebinding only swaps the adapter.
            listLanguageExclude.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }

    public TeamLanguagesAdapter(Context context, PageTeam team, List<TeamLanguage> languageList){
        mContext = context;
        pageTeam = team;
        groupLanguageList = languageList;
       inflater = LayoutInflater.from(mContext);
    }

    @Override
    public GroupLanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.group_language_list_item,parent,false);
        return new GroupLanguageHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GroupLanguageHolder holder, int position) {
        final TeamLanguage teamLanguage = groupLanguageList.get(position);

        // The wildcard language "*" is shown as "Any Language"; any other value is shown as
        // stored.
        holder.labelGroupLanguage.setText(teamLanguage.getLanguage().equals("*") ? "Any Language" : teamLanguage.getLanguage());
        holder.labelGroupLanguage.setTextColor(ContextCompat.getColor(mContext,R.color.primaryColorDark));

        if(pageTeam.getIsLanguageExpand() == 1){
            holder.btnDeleteLanguage.setVisibility(View.VISIBLE);
        }else {
            holder.btnDeleteLanguage.setVisibility(View.GONE);
        }

        // Types 0 and 2 show a tick and hide the tree node, and type 1 shows a cross with the tree
        // node; any other value leaves the icon and node as the recycled holder last had them.
        if(teamLanguage.getRestrictionType() == 0 || teamLanguage.getRestrictionType() == 2){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
            holder.imgTreeNode.setVisibility(View.GONE);
        }else if(teamLanguage.getRestrictionType() == 1){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
            holder.imgTreeNode.setVisibility(View.VISIBLE);
        }

        // The exclude list must be non-null. An empty list clears the inner adapter so a recycled
        // holder drops the previous language's exclusions; a non-empty one gets a fresh adapter on
        // every bind.
        if(teamLanguage.getExcludeList().size() > 0){
            TeamLanguagesAdapter excludeAdapter = new TeamLanguagesAdapter(mContext,pageTeam,teamLanguage.getExcludeList());
            holder.listLanguageExclude.setAdapter(excludeAdapter);
        }else {
            holder.listLanguageExclude.setAdapter(null);
        }

        //delete language
        holder.btnDeleteLanguage.setOnClickListener(new View.OnClickListener() {
            // Captures this bind's language and passes it with the string "team" to the host's
            // deleteTeamLanguage; the cast throws if the host is not a ChannelPageEdit.
            @Override
            public void onClick(View view) {
                ((ChannelPageEdit)mContext).deleteTeamLanguage(teamLanguage,"team");
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupLanguageList.size();
    }
}
