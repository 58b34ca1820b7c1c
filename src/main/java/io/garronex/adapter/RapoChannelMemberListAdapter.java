/*
 * Drives a RecyclerView of channel members, where each row shows the member's name, avatar, pages,
 * teams, services and edit permission, and expands into an action area. onBindViewHolder fills
 * each row from a RapoChannelTeamMember and sets which controls show. That choice depends on the
 * viewer's channel role (owner 0, admin 2 or above, otherwise plain member), the row member's own
 * role, and whether the row is expanded. Each member's isChecked flag holds the expanded state,
 * and a click on a row collapses every other row, so at most one row stays open. Delete, add-team
 * and role-change requests go to the ChannelMemberListListener, which is also handed to a nested
 * team adapter in every row.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Role numbers on members and on the viewer share one scale: 0 is owner, 2 and 3 grant edit
 * rights, and 2 also shows as pending.
 */
public class RapoChannelMemberListAdapter extends RecyclerView.Adapter<RapoChannelMemberListAdapter.ChannelMemberHolder> {
    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's list, so both share the same
     * member objects and their isChecked flags.
     */
    private List<RapoChannelTeamMember> channelMemberList = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Colour strings from the colors array resource, used as initials backgrounds when a member
     * has neither a logo nor a colour code of its own.
     */
    private String[] colors;
    /**
     * The logged-in viewer's role in this channel, fixed for the adapter's lifetime; it decides
     * which actions an expanded row offers.
     */
    private int channelRole;
    private ChannelMemberListListener listener;
    /**
     * Compared with each member's key to tag the viewer's own row with "(You)" and to hide the
     * delete button on the owner's own row.
     */
    private String loggedInUserId;
    /**
     * Indexed directly by a member's channel role in updateOnCollapseData, so roles must stay
     * within 0 to 3.
     */
    private String[] roles = {"Owner", "Member", "Admin", "Super Admin"};

    /**
     * The palette is loaded once here rather than on every bind; the viewer's role and user id
     * cannot change after construction.
     */
    public RapoChannelMemberListAdapter(Context mContext, int channelRole, String loggedInUserId, List<RapoChannelTeamMember> channelTeamMemberList, ChannelMemberListListener listener) {
        this.mContext = mContext;
        this.channelRole = channelRole;
        this.loggedInUserId = loggedInUserId;
        this.channelMemberList = channelTeamMemberList;
        inflater = LayoutInflater.from(mContext);
        colors = mContext.getResources().getStringArray(R.array.colors);
        this.listener = listener;
    }

    /**
     * Every row uses the same layout; the holder looks up all its child views once, so binding
     * avoids repeated findViewById calls.
     */
    @Override
    public ChannelMemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.channel_member_list_item, parent, false);

        return new RapoChannelMemberListAdapter.ChannelMemberHolder(view);
    }

    /**
     * Holders are recycled, so each branch below sets visibility both ways and re-attaches
     * listeners, so that nothing carries over from a member bound earlier.
     */
    @Override
    public void onBindViewHolder(ChannelMemberHolder holder, int position) {

        RapoChannelTeamMember rapoChannelTeamMember = channelMemberList.get(position);

        // Any exception during binding, such as a colour string that Color.parseColor rejects, is
        // caught and printed, which leaves the rest of this row unset.
        try {
            String role = "";

            // An owner (role 0) gets ": OWNER" appended, giving for example "Ana(You): OWNER" when
            // the owner is the viewer.
            if (rapoChannelTeamMember.getChannelRole() == 0) {
                role = ": OWNER";
            }

            // The collapsed and expanded labels show the same text, because only one of the two
            // panels is visible at a time.
            holder.labelMemberNameOnCollapse.setText(rapoChannelTeamMember.getName() + (rapoChannelTeamMember.getKey().equals(loggedInUserId) ? "(You)" : "")+role);
            holder.labelMemberNameOnExpand.setText(rapoChannelTeamMember.getName() + (rapoChannelTeamMember.getKey().equals(loggedInUserId) ? "(You)" : "") + role);

            // Without a logo, the row shows a tinted initials badge in place of the image view.
            if (rapoChannelTeamMember.getLogo() == null) {

                if (position >= colors.length) {

                    int color = position % colors.length;
                }

                // Wraps the position into the palette range, so with 10 colours the row at
                // position 13 uses colors[3]; this changes only the local copy, and the click
                // listeners do not read it.
                if (position >= colors.length) {
                    position = position % colors.length;
                }

                // A member's own colour code takes priority over the palette, so the member keeps
                // the same colour wherever their row is placed.
                if (rapoChannelTeamMember.getColorCode() != null && !rapoChannelTeamMember.getColorCode().equals("")) {
                    holder.labelMemberInit.getBackground().setColorFilter(Color.parseColor(rapoChannelTeamMember.getColorCode()), PorterDuff.Mode.SRC);
                } else {

                    holder.labelMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }

                // Hides the image and shows both initials views so that a recycled holder does not
                // keep the previous member's logo.
                holder.imgMember.setVisibility(View.GONE);
                holder.labelMemberInit.setVisibility(View.VISIBLE);
                holder.imgMemberInit.setVisibility(View.VISIBLE);
            } else {
                // A non-null logo bitmap replaces the initials badge.
                holder.imgMember.setImageBitmap(rapoChannelTeamMember.getLogo());
                holder.imgMember.setVisibility(View.VISIBLE);
                holder.labelMemberInit.setVisibility(View.GONE);
                holder.imgMemberInit.setVisibility(View.GONE);
            }


            // Expanded row: the action buttons and permission controls depend on the viewer's role
            // and on the row member's role.
            if (rapoChannelTeamMember.getIsChecked() == 1) {
                holder.memberIndicator.setVisibility(View.VISIBLE);


                // In a channel with one member, delete and add-team are never offered; only the
                // permission panels follow the viewer's role.
                if (channelMemberList.size() > 1) {

                    // The viewer is the owner.
                    if (channelRole == 0) {


                        // The owner can delete any member but themselves.
                        if (rapoChannelTeamMember.getKey().equals(loggedInUserId)) {
                            // Not visible him self
                            holder.btnDeleteTeamMember.setVisibility(View.GONE);
                        } else {
                            //Visible other then him self
                            holder.btnDeleteTeamMember.setVisibility(View.VISIBLE);
                        }

                        // With non-negative roles this passes only for role 1, so add-team appears
                        // only on plain members, never on owners or admins.
                        if (rapoChannelTeamMember.getChannelRole() != 0 && rapoChannelTeamMember.getChannelRole() < 2)// not owner and not admin
                        {
                            holder.btnAddMemberTeam.setVisibility(View.VISIBLE);

                        } else {

                            holder.btnAddMemberTeam.setVisibility(View.GONE);
                        }


                        // Only an owner viewer gets the editable permission switch; admins and
                        // members see the read-only YES/NO label.
                        holder.panelIsThisUserCanEditPermission.setVisibility(View.VISIBLE);
                        holder.labelHasChannelEditPermission.setVisibility(View.GONE);
                        holder.panelSuperAdmin.setVisibility(View.VISIBLE);

                    } else if (channelRole >= 2) {
                        //Visible other then Owner
                        if (rapoChannelTeamMember.getChannelRole() == 0) {
                            // Owner can not delete
                            holder.btnDeleteTeamMember.setVisibility(View.GONE);
                        } else {
                            // Super admin can delete
                            holder.btnDeleteTeamMember.setVisibility(View.VISIBLE);
                        }


                        // Super Admin Can add team to other than owner & Admin
                        if (rapoChannelTeamMember.getChannelRole() != 0 && rapoChannelTeamMember.getChannelRole() < 2)// not owner and not admin
                        {
                            holder.btnAddMemberTeam.setVisibility(View.VISIBLE);
                        } else {

                            holder.btnAddMemberTeam.setVisibility(View.GONE);


                        }


                        // An admin viewer sees the same delete and add-team rules as the owner,
                        // except that the owner's row cannot be deleted, and gets a read-only
                        // permission label.
                        holder.panelIsThisUserCanEditPermission.setVisibility(View.GONE);
                        holder.labelHasChannelEditPermission.setVisibility(View.VISIBLE);

                        holder.panelSuperAdmin.setVisibility(View.VISIBLE);

                    } else {
                        // A plain member viewer gets no actions and no super-admin panel.
                        holder.btnDeleteTeamMember.setVisibility(View.GONE);
                        holder.btnAddMemberTeam.setVisibility(View.GONE);
                        holder.panelIsThisUserCanEditPermission.setVisibility(View.GONE);
                        holder.labelHasChannelEditPermission.setVisibility(View.VISIBLE);

                        holder.panelSuperAdmin.setVisibility(View.GONE);
                    }


                } else {
                    // Single-member case: both buttons stay hidden whatever the viewer's role.
                    holder.btnDeleteTeamMember.setVisibility(View.GONE);
                    holder.btnAddMemberTeam.setVisibility(View.GONE);
                    if (channelRole == 0) {
                        holder.panelIsThisUserCanEditPermission.setVisibility(View.VISIBLE);
                        holder.labelHasChannelEditPermission.setVisibility(View.GONE);
                        holder.panelSuperAdmin.setVisibility(View.VISIBLE);

                    } else if (channelRole >= 2) {
                        holder.panelIsThisUserCanEditPermission.setVisibility(View.GONE);
                        holder.labelHasChannelEditPermission.setVisibility(View.VISIBLE);

                        holder.panelSuperAdmin.setVisibility(View.VISIBLE);

                    } else {
                        holder.panelIsThisUserCanEditPermission.setVisibility(View.GONE);
                        holder.labelHasChannelEditPermission.setVisibility(View.VISIBLE);

                        holder.panelSuperAdmin.setVisibility(View.GONE);
                    }
                }



            } else {
                // A collapsed row hides all controls; the panel block further down switches its
                // info panels.
                holder.memberIndicator.setVisibility(View.GONE);
                holder.btnAddMemberTeam.setVisibility(View.GONE);
                holder.btnDeleteTeamMember.setVisibility(View.GONE);
                holder.panelIsThisUserCanEditPermission.setVisibility(View.GONE);
                holder.panelSuperAdmin.setVisibility(View.GONE);
                holder.labelHasChannelEditPermission.setVisibility(View.VISIBLE);
            }

            Log.d("@MemberTeams","Size:"+rapoChannelTeamMember.getMemberTeams().size());

            // A new nested adapter is built on every bind, so each row's team list reflects the
            // member's current getMemberTeams().
            RapoChannelMemberTeamListAdapter memberTeamListAdapter = new RapoChannelMemberTeamListAdapter(mContext,channelRole, loggedInUserId,rapoChannelTeamMember, rapoChannelTeamMember.getMemberTeams(), listener);
            holder.listMemberTeams.setAdapter(memberTeamListAdapter);


            Log.d("@RoleDebug", "Page Role:"+channelRole+"@"+ rapoChannelTeamMember.getName() + (rapoChannelTeamMember.getKey().equals(loggedInUserId) ? "(You)" : "") +"#"+rapoChannelTeamMember.getRole());


            // The row member's own role now overrides parts of what was set above: an owner always
            // reads YES, shows no switch panel and gets the owner badge.
            if (rapoChannelTeamMember.getChannelRole() == 0) {

                holder.labelHasChannelEditPermission.setText("YES ");
                holder.labelHasChannelEditPermission.setVisibility(View.VISIBLE);
                holder.panelIsThisUserCanEditPermission.setVisibility(View.GONE);
                holder.imgOwnerRole.setVisibility(View.VISIBLE);
                holder.labelSuperAdminPending.setVisibility(View.GONE);

            } else {
                holder.imgOwnerRole.setVisibility(View.GONE);
                // Roles 2 and above can edit settings; the collapsed label text set here is later
                // replaced by updateOnCollapseData, which runs after this block.
                if (rapoChannelTeamMember.getChannelRole() >= 2) {
                    holder.labelHasChannelEditPermission.setText("YES ");
                    holder.labelCanEditSettingsOnCollapse.setText("YES ");

                    // Role 2 shows the pending label and role 3 does not, matching the "(Pending)"
                    // suffix built in updateOnCollapseData.
                    if (rapoChannelTeamMember.getChannelRole() == 2) {
                        holder.labelSuperAdminPending.setVisibility(View.VISIBLE);
                    } else {
                        holder.labelSuperAdminPending.setVisibility(View.GONE);

                    }


                } else {
                    holder.labelHasChannelEditPermission.setText("NO ");
                    holder.labelCanEditSettingsOnCollapse.setText("NO");
                    holder.labelSuperAdminPending.setVisibility(View.GONE);

                }


                // The switch is set from the stored role on every bind, so whatever it showed
                // before gets reset from the data.
                if (rapoChannelTeamMember.getChannelRole() >= 2) {
                    holder.switchIsThisUserCanEditPermission.setChecked(true);
                } else {
                    holder.switchIsThisUserCanEditPermission.setChecked(false);
                }
            }

            // Expand
            holder.labelMemberPagesOnExpand.setText(getMemberPagesStr(rapoChannelTeamMember));

            // Collapse
            updateOnCollapseData(holder, rapoChannelTeamMember);

            // Shows either the collapsed summary or the expanded info with actions, following the
            // member's isChecked flag.
            if (rapoChannelTeamMember.getIsChecked() == 1) {
                holder.panelPageMemberInfoOnCollapse.setVisibility(View.GONE);
                holder.panelMemberActions.setVisibility(View.VISIBLE);
                holder.panelPageMemberInfoOnExpand.setVisibility(View.VISIBLE);
            } else {
                holder.panelPageMemberInfoOnCollapse.setVisibility(View.VISIBLE);
                holder.panelMemberActions.setVisibility(View.GONE);
                holder.panelPageMemberInfoOnExpand.setVisibility(View.GONE);
            }

            // A click listener is used instead of a checked-change listener, so the setChecked
            // calls during binding do not trigger role updates.
            holder.switchIsThisUserCanEditPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // isChecked here is the state after the click: turned on asks for role 2,
                    // turned off asks for role 1.
                    if(holder.switchIsThisUserCanEditPermission.isChecked()){
                        // Channel Admin
                        listener.updateChannelMemberRole(rapoChannelTeamMember,2);
                    }else{
                        // Channel Member
                        holder.switchIsThisUserCanEditPermission.setChecked(true);
                        // The switch is set back on before the request; its final state comes from
                        // the next bind, which reads the member's role.
                        listener.updateChannelMemberRole(rapoChannelTeamMember,1);
                    }

                }
            });
            // Toggles this row's expanded state and updates its panels at once, then clears the
            // flag on every other member.
            holder.panelPageMemberInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (rapoChannelTeamMember.getIsChecked() == 1) {
                        rapoChannelTeamMember.setIsChecked(0);
                        holder.panelPageMemberInfoOnCollapse.setVisibility(View.VISIBLE);
                        holder.panelMemberActions.setVisibility(View.GONE);
                        holder.panelPageMemberInfoOnExpand.setVisibility(View.GONE);
                    } else {
                        rapoChannelTeamMember.setIsChecked(1);
                        holder.panelPageMemberInfoOnCollapse.setVisibility(View.GONE);
                        holder.panelMemberActions.setVisibility(View.VISIBLE);
                        holder.panelPageMemberInfoOnExpand.setVisibility(View.VISIBLE);
                    }

                    // Members are matched by key, so every other row ends up collapsed.
                    for (RapoChannelTeamMember pageMember : channelMemberList) {
                        if (!pageMember.getKey().equals(rapoChannelTeamMember.getKey())) {
                            pageMember.setIsChecked(0);
                        }
                    }


                    // A full rebind is needed because other rows may have collapsed, and their
                    // visibility comes from onBindViewHolder.
                    notifyDataSetChanged();

                }
            });

            // Turned back on at every bind, because the click below disables the button until the
            // row is bound again.
            holder.btnDeleteTeamMember.setEnabled(true);
            holder.btnDeleteTeamMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button first stops repeated taps from sending more than one
                    // delete for the same member.
                    holder.btnDeleteTeamMember.setEnabled(false);
                    listener.deletePageMember(rapoChannelTeamMember);
                }
            });

            holder.btnAddMemberTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.addMemberTeam(rapoChannelTeamMember);

                }
            });

            // This panel only shows an explanatory toast; it changes no role.
            holder.panelChannelSupportAdmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, "Channel super admin can manage channel services and has privileges similar to this channel owner", Toast.LENGTH_LONG).show();

                }
            });

        } catch (Exception e) {
            // Binding errors are only printed, and the row stays partly filled.
            e.printStackTrace();
        }
    }


    /**
     * Joins page titles with commas, for example pages "Home" and "Shop" give "Home,Shop,", which
     * is trimmed to "Home,Shop". A member with no pages gets "ALL".
     */
    public String getMemberPagesStr(RapoChannelTeamMember rapoChannelTeamMember) {
        StringBuilder stringBuilder = new StringBuilder();
        for (RapoChannelPage rapoChannelPage : rapoChannelTeamMember.getMemberPages()) {
            stringBuilder.append(rapoChannelPage.getTitle() + ",");
        }
        if (rapoChannelTeamMember.getMemberPages().size() == 0) {
            stringBuilder.append("ALL");
        }

        // The trailing character is cut only when a comma exists, so "ALL" is returned unchanged.
        return stringBuilder.toString().length() > 0 && stringBuilder.toString().contains(",") ? stringBuilder.substring(0, stringBuilder.length() - 1) : stringBuilder.toString();
    }


    /**
     * Counts the entries of type 1 across the member's location, web page, time slot and language
     * lists; a member with none returns 0.
     */
    private int getOnlyCount(TeamMember teamMember) {

        int count = 0;
        for (TeamLocation teamLocation : teamMember.getLocationList()) {
            if (teamLocation.getType() == 1) {
                count++;
            }
        }

        for (TeamAccessWebPage teamAccessWebPage : teamMember.getWebPageList()) {
            if (teamAccessWebPage.getType() == 1) {
                count++;
            }
        }

        for (TeamTimeSlot teamTimeSlot : teamMember.getTimeSlotList()) {
            if (teamTimeSlot.getType() == 1) {
                count++;
            }
        }

        for (TeamLanguage teamLanguage : teamMember.getLanguageList()) {
            if (teamLanguage.getType() == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Fills the collapsed summary: pages, teams, edit permission and services.
     */
    private void updateOnCollapseData(ChannelMemberHolder holder, RapoChannelTeamMember rapoChannelTeamMember) {

        holder.labelMemberPagesOnCollapse.setText(getMemberPagesStr(rapoChannelTeamMember));
        holder.labelMemberGroupsOnCollapse.setText(getMemberTeamsText(rapoChannelTeamMember));
        // The role number indexes the roles array, so only role 0 maps to "Owner" here.
        if (roles[rapoChannelTeamMember.getChannelRole()].equals("Owner")) {
            holder.labelCanEditSettingsOnCollapse.setText("YES");
        } else {
            if (rapoChannelTeamMember.getChannelRole() >= 2) {
                // Role 2 gives "YES(Pending)", where "Pending" takes indices 4 to 10, so the span
                // 4 to 11 (end exclusive) mutes exactly that word; role 3 gives plain "YES".
                String yesAsText = "YES"+(rapoChannelTeamMember.getChannelRole() == 2?"(Pending)":"");
                Spannable spanYes = new SpannableString(yesAsText);
                // Mute the "Pending" part of "YES(Pending)"
                if (yesAsText.contains("Pending"))
                    spanYes.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), 4, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.labelCanEditSettingsOnCollapse.setText(spanYes);
            } else {
                holder.labelCanEditSettingsOnCollapse.setText("NO");
            }
        }

        // Services are last and come back as a Spannable, so their colours survive setText.
        holder.labelMemberServicesOnCollapse.setText(getMemberServicesText(rapoChannelTeamMember));

    }


    /**
     * Builds a comma list of the member's active services, in a fixed order, and colours each
     * name. Chat and call show muted when their mute flag is 1, otherwise available; board, room,
     * track and sports always show available.
     */
    private Spannable getMemberServicesText(RapoChannelTeamMember rapoChannelTeamMember) {

        StringBuilder stringBuilder = new StringBuilder();
        if(rapoChannelTeamMember.getChatStatus()==1){
            stringBuilder.append("CHAT,");
        }

        if(rapoChannelTeamMember.getCallStatus()==1){
            stringBuilder.append("CALL,");
        }

        if(rapoChannelTeamMember.getBoardStatus()==1){
            stringBuilder.append("BOARD,");
        }

        if(rapoChannelTeamMember.getCircleStatus()==1){
            stringBuilder.append("ROOM,");
        }

        if(rapoChannelTeamMember.getTrackStatus()==1){
            stringBuilder.append("TRACK,");
        }

        if(rapoChannelTeamMember.getSportsStatus()==1){
            stringBuilder.append("SPORTS,");
        }
        // Drops the trailing comma; with no service active, the text is empty and no span is
        // added.
        String  userServicesStr =  stringBuilder.toString().length()>0? stringBuilder.toString().substring(0,stringBuilder.toString().length()-1):"";

        // Span offsets are taken from the builder, which still has the trailing comma, but every
        // word's start index matches the trimmed text.
        Spannable beWordtoSpan = new SpannableString(userServicesStr);

        if(rapoChannelTeamMember.getChatStatus()==1){
            if(rapoChannelTeamMember.getChatMuteStatus()==1) {
                // For example, with chat muted and board active the text is "CHAT,BOARD": CHAT
                // covers 0 to 4 and gets the muted colour, BOARD covers 5 to 10 and gets the
                // available colour.
                int startIndexOfLink = stringBuilder.indexOf("CHAT");
                beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), startIndexOfLink, startIndexOfLink+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                int startIndexOfLink = stringBuilder.indexOf("CHAT");
                beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndexOfLink, startIndexOfLink+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }

        if(rapoChannelTeamMember.getCallStatus()==1){

            if(rapoChannelTeamMember.getCallMuteStatus()==1) {
                int startIndexOfLink = stringBuilder.indexOf("CALL");
                beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), startIndexOfLink , startIndexOfLink+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                int startIndexOfLink = stringBuilder.indexOf("CALL");
                beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndexOfLink, startIndexOfLink+4 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }

        // Word lengths are fixed in the end offsets (5 for BOARD, 4 for ROOM, 5 for TRACK, 6 for
        // SPORTS), so each service label must keep its spelling.
        if(rapoChannelTeamMember.getBoardStatus()==1){
            int startIndexOfLink = stringBuilder.indexOf("BOARD");
            beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndexOfLink , startIndexOfLink+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(rapoChannelTeamMember.getCircleStatus()==1){
            int startIndexOfLink = stringBuilder.indexOf("ROOM");
            beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndexOfLink , startIndexOfLink+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(rapoChannelTeamMember.getTrackStatus()==1){
            int startIndexOfLink = stringBuilder.indexOf("TRACK");
            beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndexOfLink , startIndexOfLink+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(rapoChannelTeamMember.getSportsStatus()==1){
            int startIndexOfLink = stringBuilder.indexOf("SPORTS");
            beWordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndexOfLink , startIndexOfLink+6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return beWordtoSpan;
    }

    /**
     * A linear scan of the team's members by key; it returns the first match, or null when the
     * member is not in that team.
     */
    public RapoChannelTeamMember getTeamMember(String memberId, RapoChannelTeam rapoChannelTeam) {

        for (RapoChannelTeamMember teamMember : rapoChannelTeam.getMemberList()) {
            if (teamMember.getKey().equals(memberId)) {
                return teamMember;
            }
        }
        return null;
    }



    /**
     * Lists the member's team names with commas, and colours pink the teams where this member's
     * own entry has status 0.
     */
    private Spannable getMemberTeamsText(RapoChannelTeamMember rapoChannelTeamMember) {
        List<String> pendingTeams = new ArrayList<>();


        StringBuilder channelTeamStr = new StringBuilder();
        for (RapoChannelTeam channelTeam : rapoChannelTeamMember.getMemberTeams()) {

            RapoChannelTeamMember channelTeamMember = getTeamMember(rapoChannelTeamMember.getKey(),channelTeam);
            // A team with no entry for this member is listed but not coloured.
            if(channelTeamMember!=null && channelTeamMember.getStatus() == 0){

                pendingTeams.add(channelTeam.getName());
            }
            channelTeamStr.append(channelTeam.getName()+",");
        }

        // Team names are joined the same way as page names, trailing comma cut.
        String userTeamStr =  channelTeamStr.toString().length()>0?channelTeamStr.substring(0, channelTeamStr.toString().length()-1):"None"+rapoChannelTeamMember.getMemberTeams().size();

        Spannable wordtoSpan = new SpannableString(userTeamStr);
        for(String matchWord:pendingTeams){
            // indexOf finds the first occurrence, so if a pending team's name also appears earlier
            // in the text, for example "Ops" inside "DevOps,Ops", the earlier spot gets the
            // colour.
            int startIndexOfLink = userTeamStr.indexOf(matchWord);
            wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_pink)), startIndexOfLink , startIndexOfLink+matchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return wordtoSpan;
    }


    /**
     * One row per member in the shared list.
     */
    @Override
    public int getItemCount() {
        return channelMemberList.size();
    }


    /**
     * Callbacks to the screen that owns the list. This adapter calls deletePageMember,
     * addMemberTeam and updateChannelMemberRole itself, and the same listener also goes to every
     * nested team adapter.
     */
    public interface ChannelMemberListListener {
        void updateChannelTeamMemberStatus(RapoChannelTeamMember teamMember);

        void updateChannelTeamMemberRole(RapoChannelTeamMember teamMember);

        void unSubscribeMemberTeam(RapoChannelTeamMember teamMember);

        void deletePageMember(RapoChannelTeamMember teamMember);

        void addMemberTeam(RapoChannelTeamMember teamMember);

        /**
         * channelRole is the requested new role: 2 when the switch is turned on, 1 when it is
         * turned off.
         */
        void updateChannelMemberRole(RapoChannelTeamMember teamMember,int channelRole);
    }

    /**
     * An inner, non-static class so the constructor can use the adapter's mContext and
     * channelRole.
     */
    public class ChannelMemberHolder extends RecyclerView.ViewHolder {
        private RelativeLayout panelMemberThumbnail;
        private ImageView imgMember,imgOwnerRole;
        private TextView labelMemberInit;
        private ImageView imgMemberInit;
        private View memberIndicator;
        private ImageView imgSelectedMember;
        private LinearLayout panelPageMemberInfo,panelPageMemberInfoOnCollapse;
        private TextView labelMemberNameOnCollapse;
        private ImageView imgPageMemberArrow;
        private TextView labelMemberPagesOnExpand;
        private TextView labelMemberPagesOnCollapse;
        private TextView labelMemberGroupsOnCollapse;
        private TextView labelMemberServicesOnCollapse;
        private LinearLayout panelPageMemberInfoOnExpand;
        private TextView labelMemberNameOnExpand;
        private TextView labelCanEditSettingsOnCollapse;
        private LinearLayout panelMemberActions;
        private LinearLayout btnDeleteTeamMember;

        private LinearLayout btnAddMemberTeam;
        private RecyclerView listMemberTeams;
        private TextView labelHasChannelEditPermission,labelSuperAdminPending;
        private LinearLayout panelSuperAdmin;

        private LinearLayout panelIsThisUserCanEditPermission;
        private SwitchCompat switchIsThisUserCanEditPermission;
        private RelativeLayout panelChannelSupportAdmin;

        /**
         * Looks up every child view once per holder; binding then only sets text, visibility and
         * listeners.
         */
        public ChannelMemberHolder(View itemView) {
            super(itemView);
            panelMemberThumbnail = itemView.findViewById(R.id.panelMemberThumbnail);
            imgMember = itemView.findViewById(R.id.imgMember);
            imgOwnerRole = itemView.findViewById(R.id.imgOwnerRole);
            labelMemberInit = itemView.findViewById(R.id.labelMemberInit);
            imgMemberInit = itemView.findViewById(R.id.imgMemberInit);
            imgSelectedMember = itemView.findViewById(R.id.imgSelectedMember);
            panelPageMemberInfo = itemView.findViewById(R.id.panelPageMemberInfo);
            panelPageMemberInfoOnCollapse = itemView.findViewById(R.id.panelPageMemberInfoOnCollapse);
            labelMemberNameOnCollapse = itemView.findViewById(R.id.labelMemberNameOnCollapse);
            imgPageMemberArrow = itemView.findViewById(R.id.imgPageMemberArrowOnCollapse);
            labelMemberPagesOnExpand = itemView.findViewById(R.id.labelMemberPagesOnExpand);
            labelMemberPagesOnCollapse = itemView.findViewById(R.id.labelMemberPagesOnCollapse);
            labelMemberGroupsOnCollapse = itemView.findViewById(R.id.labelMemberGroupsOnCollapse);
            labelMemberServicesOnCollapse = itemView.findViewById(R.id.labelMemberServicesOnCollapse);
            panelPageMemberInfoOnExpand = itemView.findViewById(R.id.panelPageMemberInfoOnExpand);
            labelMemberNameOnExpand = itemView.findViewById(R.id.labelMemberNameOnExpand);
            labelCanEditSettingsOnCollapse = itemView.findViewById(R.id.labelCanEditSettingsOnCollapse);
            panelMemberActions = itemView.findViewById(R.id.panelMemberActions);

            btnDeleteTeamMember = itemView.findViewById(R.id.btnDeleteTeamMember);
            btnAddMemberTeam= itemView.findViewById(R.id.btnAddMemberTeam);
            listMemberTeams = itemView.findViewById(R.id.listMemberTeams);
            // The nested team list needs its own vertical layout manager, set once here, because a
            // new adapter is attached to it at every bind.
            listMemberTeams.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

            labelHasChannelEditPermission = itemView.findViewById(R.id.labelHasChannelEditPermission);
            panelSuperAdmin = itemView.findViewById(R.id.panelSuperAdmin);
            panelIsThisUserCanEditPermission = itemView.findViewById(R.id.panelIsThisUserCanEditPermission);
            switchIsThisUserCanEditPermission = itemView.findViewById(R.id.switchIsThisUserCanEditPermission);
            panelChannelSupportAdmin = itemView.findViewById(R.id.panelChannelSupportAdmin);

            memberIndicator = itemView.findViewById(R.id.memberIndicator);
            labelSuperAdminPending = itemView.findViewById(R.id.labelSuperAdminPending);
            switch (channelRole) {
                case 0:
                    break;
                case 1:
                    break;
            }
        }
    }
}
