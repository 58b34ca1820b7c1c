/*
 * Shows a channel's team members in a RecyclerView, one row per entry of the list given to the
 * constructor. onCreateViewHolder inflates a row, and the holder looks up its views once.
 * onBindViewHolder passes the member at that position to setData, which fills the avatar, name and
 * role. The list is kept by reference, so getItemCount and binding follow whatever the caller's
 * list holds at the time.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class RapoTeamServingMemberAdapter extends  RecyclerView.Adapter<RapoTeamServingMemberAdapter.RapoTeamServingMemberHolder>{
    private List<RapoChannelTeamMember> teamMemberList = new ArrayList<>() ;
    private LayoutInflater inflater;
    private Context context;
    private String loggedInUserId;
    /**
     * Lookup table for the role label. A member's role number is used directly as the index, so 0
     * shows OWNER, 1 MEMBER, 2 ADMIN and 3 SUPER ADMIN; no other number has an entry.
     */
    private String roles[] = { "OWNER" , "MEMBER", "ADMIN" ,  "SUPER ADMIN"};

    public RapoTeamServingMemberAdapter(Context context,String loggedInUserId, List<RapoChannelTeamMember> teamMemberList) {
        this.context= context;
        this.loggedInUserId=loggedInUserId;
        this.teamMemberList = teamMemberList;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RapoTeamServingMemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rapo_serving_team_member_item,parent,false);
        return new RapoTeamServingMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoTeamServingMemberHolder holder, int position) {
        RapoChannelTeamMember member = teamMemberList.get(position);
        holder.setData(member);
    }

    @Override
    public int getItemCount() {
        return teamMemberList.size();
    }

    public class RapoTeamServingMemberHolder extends RecyclerView.ViewHolder{
        //Member Thumbnail Panel
        private RelativeLayout panelMemberThumbnail;
        private ImageView imgMember;
        private TextView labelMemberInit;
        private ImageView imgMemberInit;
        //Team Member Name
        private TextView labelMemberName;
        //Team Member Role
        private TextView labelMemberRole;

        public RapoTeamServingMemberHolder(@NonNull View itemView) {
            super(itemView);
            panelMemberThumbnail = (RelativeLayout) itemView.findViewById(R.id.panelMemberThumbnail);
            imgMember = (ImageView) itemView.findViewById(R.id.imgMember);
            labelMemberInit = (TextView) itemView.findViewById(R.id.labelMemberInit);
            imgMemberInit = (ImageView) itemView.findViewById(R.id.imgMemberInit);
            labelMemberName = (TextView) itemView.findViewById(R.id.labelMemberName);
            labelMemberRole = (TextView) itemView.findViewById(R.id.labelMemberRole);
        }

        /**
         * Fills one row. With no logo bitmap, the initials label and its companion image are shown
         * and the photo is hidden; with a logo it is the reverse. Visibility is set on both
         * branches because holders are recycled and may still show the other state from a previous
         * member.
         */
        public void setData(RapoChannelTeamMember member){
            if(member.getLogo()==null){
                // Only a non-empty colour code tints the initials background, and Color.parseColor
                // throws for text it cannot read.
                if(member.getColorCode()!=null && !member.getColorCode().equals("")){
                    labelMemberInit.getBackground().setColorFilter(Color.parseColor(member.getColorCode()), PorterDuff.Mode.SRC);
                }
                imgMember.setVisibility(View.GONE);
                labelMemberInit.setVisibility(View.VISIBLE);
                imgMemberInit.setVisibility(View.VISIBLE);
            }else {
                imgMember.setImageBitmap(member.getLogo());
                imgMember.setVisibility(View.VISIBLE);
                labelMemberInit.setVisibility(View.GONE);
                imgMemberInit.setVisibility(View.GONE);
            }
            // Initials come from Helper.getFirstTwoChars and are set on both branches; the label
            // is only hidden when a logo exists.
            labelMemberInit.setText(Helper.getFirstTwoChars(member.getName()));

            // The logged-in user's own row gets (You) appended with no space: when the key equals
            // loggedInUserId and the name is Sam, the row shows Sam(You).
            labelMemberName.setText(member.getName() +(member.getKey().equals(loggedInUserId)?"(You)":""));

            labelMemberRole.setText(roles[member.getRole()]);

            // Resource id 0 removes any background from the thumbnail panel.
            panelMemberThumbnail.setBackgroundResource(0);
        }
    }
}
