/*
 * Fills a RecyclerView with web-page access entries from a caller-owned list, one row each. A row
 * shows the URL (Any WebPage for an asterisk), a restriction icon, and inherit labels for type 0
 * entries. Each row holds a nested vertical RecyclerView, and every bind gives it a new
 * MemberSubWebPagesAdapter over the entry's exclude list. The member's access-web-page expand flag
 * decides whether delete buttons appear. A tap passes the entry to the ChannelPageEdit that must
 * be the adapter's context.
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
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamMember;

import java.util.ArrayList;
import java.util.List;

public class MemberWebPagesAdapter extends RecyclerView.Adapter<MemberWebPagesAdapter.GroupAccessWebPageHolder>{

    private Context mContext;
    private TeamMember pageMember;
    /**
     * The constructor replaces this list with its argument, so the adapter reads the caller's list
     * and its size is the item count.
     */
    private List<TeamAccessWebPage> teamAccessWebPageList = new ArrayList<>();
    /**
     * Created once in the constructor and shared by every onCreateViewHolder call.
     */
    private LayoutInflater inflater;

    public MemberWebPagesAdapter(Context context, TeamMember pageMember, List<TeamAccessWebPage> teamAccessWebPageList) {
        this.mContext = context;
        this.pageMember = pageMember;
        this.teamAccessWebPageList = teamAccessWebPageList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public MemberWebPagesAdapter.GroupAccessWebPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: RecyclerView attaches the row itself, while parent still supplies
        // its layout params.
        View view = inflater.inflate(R.layout.group_access_web_pages_list_item, parent, false);
        return new MemberWebPagesAdapter.GroupAccessWebPageHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberWebPagesAdapter.GroupAccessWebPageHolder holder, int position) {
        final TeamAccessWebPage memberAccessWebPage = teamAccessWebPageList.get(position);
        // getUrl must not be null here. Only an exact asterisk becomes Any WebPage; every other
        // URL is shown as stored.
        holder.labelGroupAccessWebPage.setText(memberAccessWebPage.getUrl().equals("*")?"Any WebPage":memberAccessWebPage.getUrl());
        if (pageMember.getIsAccessWebPageExpand() == 1 && memberAccessWebPage.getType() != 0) {
            // Visible only when the member's expand flag is 1 and the entry is not type 0. The
            // else branch resets GONE for reused rows.
            holder.btnDeleteWebPage.setVisibility(View.VISIBLE);
        } else {
            holder.btnDeleteWebPage.setVisibility(View.GONE);
        }
        // Set access image
        if (memberAccessWebPage.getRestrictionType() == 0 || memberAccessWebPage.getRestrictionType() == 2) {
            // Types 0 and 2 share the green tick and type 1 gets the red cross. Other values leave
            // the icon as it was.
            holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
        } else if (memberAccessWebPage.getRestrictionType() == 1) {
            holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
        }
        // getExcludeList must not be null here. An empty list clears the nested list's adapter,
        // so the nested list shows nothing.
        if (memberAccessWebPage.getExcludeList().size() > 0) {
            // Each bind discards the nested adapter a reused row had and builds one over this
            // entry's exclude list with the same page member.
            io.garronex.adapter.MemberSubWebPagesAdapter adapter = new MemberSubWebPagesAdapter(mContext, this.pageMember, memberAccessWebPage.getExcludeList());
            holder.listWebPageExclude.setAdapter(adapter);
        } else {
            holder.listWebPageExclude.setAdapter(null);
        }
        // Set Inherit fields
        if (memberAccessWebPage.getType() == 0) {
            // Type 0 entries show the inherits labels with the team title and italic dark-gray URL
            // text. Other entries hide the labels and use the primary dark color. Both branches
            // set the same views so recycled rows are overwritten.
            holder.labelInherits.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setVisibility(View.VISIBLE);
            holder.labelInheritsTeam.setText(memberAccessWebPage.getTeamTitle());

            holder.labelGroupAccessWebPage.setTypeface(holder.labelGroupAccessWebPage.getTypeface(), Typeface.ITALIC);
            holder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
        } else {
            holder.labelInherits.setVisibility(View.GONE);
            holder.labelInheritsTeam.setVisibility(View.GONE);

            holder.labelGroupAccessWebPage.setTypeface(holder.labelGroupAccessWebPage.getTypeface(), Typeface.NORMAL);
            holder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
        }
        // A new listener per bind captures this position's entry, replacing the one a reused row
        // carried.
        holder.btnDeleteWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fails with ClassCastException if the context is not a ChannelPageEdit. The scope
                // string is team for type 0 entries and member otherwise.
                if (memberAccessWebPage.getType() == 0) {
                    ((ChannelPageEdit)mContext).deleteTeamWebPage(memberAccessWebPage,"team");
                } else {
                    ((ChannelPageEdit)mContext).deleteTeamWebPage(memberAccessWebPage,"member");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return teamAccessWebPageList.size();
    }

    /**
     * A non-static inner class, so its constructor can read the outer adapter's mContext for the
     * nested layout manager.
     */
    public class GroupAccessWebPageHolder extends RecyclerView.ViewHolder {
        private TextView labelGroupAccessWebPage, labelInherits, labelInheritsTeam;
        private ImageView btnDeleteWebPage, imgRestrictionType;
        private RecyclerView listWebPageExclude;

        public GroupAccessWebPageHolder(View itemView) {
            super(itemView);
            this.labelGroupAccessWebPage = (TextView)itemView.findViewById(R.id.labelGroupAccessWebPage);
            this.btnDeleteWebPage = (ImageView)itemView.findViewById(R.id.btnDeleteWebPage);
            this.imgRestrictionType = (ImageView)itemView.findViewById(R.id.imgRestrictionType);
            this.labelInherits = (TextView)itemView.findViewById(R.id.labelInherits);
            this.labelInheritsTeam = (TextView)itemView.findViewById(R.id.labelInheritsTeam);

            this.listWebPageExclude = (RecyclerView)itemView.findViewById(R.id.listWebPageExclude);
            // Set once per holder. Between binds only the nested list's adapter changes.
            this.listWebPageExclude.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        }
    }
}
