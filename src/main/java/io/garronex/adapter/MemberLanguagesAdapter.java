/*
 * Lists a member's language rules, one row per TeamLanguage. Each row's exclusions appear in a
 * child RecyclerView run by a new instance of this same adapter, so nesting goes as deep as the
 * exclude lists do. Every level shares one TeamMember, whose language-expand flag decides whether
 * delete buttons show. The restriction type picks the tick or cross icon and the tree-node image,
 * and the type marks rows inherited from a team. Delete clicks go to the host, which must be a
 * ChannelPageEdit because the context is cast to it.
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
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamMember;

import java.util.ArrayList;
import java.util.List;

public class MemberLanguagesAdapter  extends RecyclerView.Adapter<MemberLanguagesAdapter.GroupLanguageHolder> {

    private List<TeamLanguage> teamLanguageList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Passed down unchanged to every nested adapter and read on each bind, so one flag controls
     * delete buttons at all levels.
     */
    private TeamMember pageMember;

    public MemberLanguagesAdapter(Context mContext,TeamMember pageMember, List<TeamLanguage> teamLanguageList) {
        this.mContext = mContext;
        this.pageMember=pageMember;
        this.teamLanguageList = teamLanguageList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public MemberLanguagesAdapter.GroupLanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.group_language_list_item, parent, false);
            return new MemberLanguagesAdapter.GroupLanguageHolder(view);

    }

    @Override
    public void onBindViewHolder(MemberLanguagesAdapter.GroupLanguageHolder holder, int position) {

        final TeamLanguage memberLanguage = teamLanguageList.get(position);

        // "*" is the wildcard entry and is shown as "Any Language"; any other value is shown as
        // stored.
        holder.labelGroupLanguage.setText(memberLanguage.getLanguage().equals("*")?"Any Language":memberLanguage.getLanguage());

        // Needs both the section expanded (flag 1) and a row owned by the member (type not 0), so
        // inherited rows never offer delete.
        if(pageMember.getIsLanguageExpand()==1 && memberLanguage.getType()!=0){
            holder.btnDeleteLanguage.setVisibility(View.VISIBLE);
        }else{
            holder.btnDeleteLanguage.setVisibility(View.GONE);

        }

        // restriction types 0 and 2 allow, 1 denies
        if(memberLanguage.getRestrictionType()==0 || memberLanguage.getRestrictionType()==2){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
            holder.imgTreeNode.setVisibility(View.GONE);
        }else if(memberLanguage.getRestrictionType()==1){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
            holder.imgTreeNode.setVisibility(View.VISIBLE);
        }


        // type 0 is inherited from the team
        if(memberLanguage.getType()==0)
        {
            holder.labelInherits.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setText(memberLanguage.getTeamTitle());
            // Both branches set style and color explicitly, because a recycled row would otherwise
            // keep the previous row's italic gray look.
            holder.labelGroupLanguage.setTypeface(holder.labelGroupLanguage.getTypeface(),Typeface.ITALIC);
            holder.labelGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
        }
        else
        {
            holder.labelInherits.setVisibility(View.GONE);
            holder.labelInheritsTeam.setVisibility(View.GONE);
            holder.labelGroupLanguage.setTypeface(holder.labelGroupLanguage.getTypeface(),Typeface.NORMAL);
            holder.labelGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        }


        // A fresh child adapter is built on each bind; for example, a row with two excluded
        // languages gives a child list of two rows.
        if(memberLanguage.getExcludeList().size()>0){
            MemberLanguagesAdapter excludeListAdapter=new MemberLanguagesAdapter(mContext,pageMember,memberLanguage.getExcludeList());
            holder.listLanguageExclude.setAdapter(excludeListAdapter);
        }else{
            // Clearing matters for recycled holders, which would otherwise still show the
            // exclusions of the row they held before.
            holder.listLanguageExclude.setAdapter(null);
        }


        holder.btnDeleteLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends "team" for an inherited row and "member" for the member's own row, so the
                // host knows whose rule to delete.
                if(memberLanguage.getType()==0) {
                    ((ChannelPageEdit) mContext).deleteTeamLanguage(memberLanguage,"team");
                }else{
                    ((ChannelPageEdit) mContext).deleteTeamLanguage(memberLanguage,"member");
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return teamLanguageList.size();
    }

    /**
     * Looks up the row's views once. As an inner class it uses the adapter's context to build the
     * child list's layout manager.
     */
    public class GroupLanguageHolder extends RecyclerView.ViewHolder
    {
        private TextView labelGroupLanguage;
        private ImageView btnDeleteLanguage;
        private ImageView imgRestrictionType;
        private TextView labelInherits;
        private TextView labelInheritsTeam;
        private RecyclerView listLanguageExclude;
        private ImageView imgTreeNode;

        public GroupLanguageHolder(View view)
        {
            super(view);

            labelGroupLanguage=(TextView) view.findViewById(R.id.labelGroupLanguage);
            btnDeleteLanguage=(ImageView) view.findViewById(R.id.btnDeleteLanguage);
            imgRestrictionType=(ImageView) view.findViewById(R.id.imgRestrictionType);
            labelInherits=(TextView) view.findViewById(R.id.labelInherits);
            labelInheritsTeam=(TextView) view.findViewById(R.id.labelInheritsTeam);
            imgTreeNode=(ImageView) view.findViewById(R.id.imgTreeNode);
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            listLanguageExclude= (RecyclerView) view.findViewById(R.id.listLanguageExclude);
            // Set once per holder; on each bind only the adapter changes.
            listLanguageExclude.setLayoutManager(new LinearLayoutManager(mContext, OrientationHelper.VERTICAL, false));

        }
    }
}
