/*
 * Lists the web-page access rules of one member as flat rows of TeamAccessWebPage, with no nested
 * exclude lists. Each bind turns the entry's URL, restriction type and type into the row's label,
 * icon and inherited-team caption. Delete buttons depend on the shared TeamMember's web-page
 * expand flag. A delete click is handed to the host, which must be a ChannelPageEdit because the
 * context is cast to it.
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
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamMember;

import java.util.ArrayList;
import java.util.List;

public class MemberSubWebPagesAdapter extends RecyclerView.Adapter<MemberSubWebPagesAdapter.GroupAccessWebPageHolder>
{

    private List<TeamAccessWebPage> memberAccessWebPageList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Read on every bind, so a change to its expand flag appears once the rows are rebound.
     */
    private TeamMember pageMember;

    public MemberSubWebPagesAdapter(Context mContext,TeamMember pageMember, List<TeamAccessWebPage> memberAccessWebPageList) {
        this.mContext = mContext;
        this.pageMember=pageMember;
        this.memberAccessWebPageList = memberAccessWebPageList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public MemberSubWebPagesAdapter.GroupAccessWebPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.team_webpage_list_sub_item, parent, false);
            return new MemberSubWebPagesAdapter.GroupAccessWebPageHolder(view);

    }

    @Override
    public void onBindViewHolder(MemberSubWebPagesAdapter.GroupAccessWebPageHolder holder, int position) {

        final TeamAccessWebPage memberWebPage = memberAccessWebPageList.get(position);

        // "*" is the wildcard entry and is shown as "Any WebPage"; any other URL is shown as
        // stored.
        holder.labelGroupAccessWebPage.setText(memberWebPage.getUrl().equals("*")?"Any WebPage":memberWebPage.getUrl());

        // Requires both the section expanded (flag 1) and a row owned by the member (type not 0),
        // so inherited rows never offer delete.
        if(pageMember.getIsAccessWebPageExpand()==1 && memberWebPage.getType()!=0){
            holder.btnDeleteWebPage.setVisibility(View.VISIBLE);
        }else{
            holder.btnDeleteWebPage.setVisibility(View.GONE);
        }

        // restriction types 0 and 2 allow, 1 denies
        if(memberWebPage.getRestrictionType()==0 || memberWebPage.getRestrictionType()==2){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        }else if(memberWebPage.getRestrictionType()==1){
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        }


        // type 0 is inherited from the team
        if(memberWebPage.getType()==0) {
            holder.labelInherits.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setText(memberWebPage.getTeamTitle());
            // Both branches set style and color explicitly, because a recycled row would otherwise
            // keep the previous row's italic gray look.
            holder.labelGroupAccessWebPage.setTypeface(holder.labelGroupAccessWebPage.getTypeface(), Typeface.ITALIC);
            holder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
        }
        else
        {
            holder.labelInherits.setVisibility(View.GONE);
            holder.labelInheritsTeam.setVisibility(View.GONE);
            holder.labelGroupAccessWebPage.setTypeface(holder.labelGroupAccessWebPage.getTypeface(),Typeface.NORMAL);
            holder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        }

        // Unlike the other member lists, this always sends "member" whatever the row's type.
        holder.btnDeleteWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChannelPageEdit) mContext).deleteTeamWebPage(memberWebPage,"member");
            }
        });

    }

    @Override
    public int getItemCount() {
        return memberAccessWebPageList.size();
    }

    /**
     * Looks up each row's views once, when the holder is created, so binds only update them.
     */
    public class GroupAccessWebPageHolder extends RecyclerView.ViewHolder
    {
        private TextView labelGroupAccessWebPage;
        private ImageView btnDeleteWebPage;
        private ImageView imgRestrictionType;
        private TextView labelInherits;
        private TextView labelInheritsTeam;
        private ImageView imgTreeNode;

        public GroupAccessWebPageHolder(View view)
        {
            super(view);

            labelGroupAccessWebPage=(TextView) view.findViewById(R.id.labelGroupAccessWebPage);
            btnDeleteWebPage=(ImageView) view.findViewById(R.id.btnDeleteWebPage);
            imgRestrictionType=(ImageView) view.findViewById(R.id.imgRestrictionType);
            labelInherits=(TextView) view.findViewById(R.id.labelInherits);
            labelInheritsTeam=(TextView) view.findViewById(R.id.labelInheritsTeam);
            imgTreeNode=(ImageView) view.findViewById(R.id.imgTreeNode);
            imgTreeNode.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        }
    }
}
