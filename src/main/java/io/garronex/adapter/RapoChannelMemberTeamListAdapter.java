/*
 * Shows a list of channel teams as rows, each describing how one chosen channel member stands in
 * that team: the team name, a status label, the team's service icon and labels, availability for
 * chat and call teams, and the member's role. The adapter holds that member, the viewer's channel
 * role and the logged-in user id, and the non-static holder reads them through its outer instance.
 * For each row, setData finds the member inside the team with getTeamMember and fills the views
 * from that team entry. It then picks either a fixed role label or a role switch, and enables or
 * dims the controls. Role switches, availability taps and unsubscribe taps change the team's
 * member object in place and pass it to the listener.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelMemberTeamListAdapter extends RecyclerView.Adapter<RapoChannelMemberTeamListAdapter.RapoChannelMemberTeamHolder>{

    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list reference, so the item count
     * and rows follow whatever that list holds when the adapter is notified.
     */
    private List<RapoChannelTeam> memberTeamList = new ArrayList<>();
    private RapoChannelMemberListAdapter.ChannelMemberListListener handler;
    /**
     * Only the values 0, 1 and 2 are tested here: 1 or 2 show a fixed role label, any other value
     * shows the switch rules, and 0 or non-zero also decides which rows get enabled controls.
     */
    private int channelRole;
    private String loggedInUserId;
    /**
     * The one member whose key is looked up in every team; its super-admin status can force the
     * admin label and disable the controls on every row.
     */
    private RapoChannelTeamMember rapoChannelMember;

    public RapoChannelMemberTeamListAdapter(Context context, int channelRole, String loggedInUserId, RapoChannelTeamMember rapoChannelMember, List<RapoChannelTeam> memberTeamList, RapoChannelMemberListAdapter.ChannelMemberListListener handler) {
        this.context= context;
        this.channelRole = channelRole;
        this.loggedInUserId = loggedInUserId;
        this.rapoChannelMember = rapoChannelMember;
        this.memberTeamList = memberTeamList;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public RapoChannelMemberTeamHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.channel_member_team_list_item, parent, false);
        return new RapoChannelMemberTeamHolder(itemView);

    }


    /**
     * Position 0 gets bg_white, 1 gets bg_light_gray2, 2 white again, so rows alternate colours
     * even when setData finds no member and leaves the other views as they were.
     */
    @Override
    public void onBindViewHolder(@NonNull RapoChannelMemberTeamHolder holder, int position) {

        holder.setData(memberTeamList.get(position));

        if((position%2)==0) {
            holder.itemView.setBackgroundResource(R.color.bg_white);
        }else{
            holder.itemView.setBackgroundResource(R.color.bg_light_gray2);
        }

    }

    @Override
    public int getItemCount() {
        return memberTeamList.size();
    }

    /**
     * Linear scan of the team's member list that returns the first entry whose key equals
     * userRefKey, or null for an empty list or no match; the returned object is the team's own
     * entry, so the listeners in setData change it in place.
     */
    public RapoChannelTeamMember getTeamMember(String userRefKey, RapoChannelTeam memberTeam){

        for(RapoChannelTeamMember teamMember : memberTeam.getMemberList()){
            if(teamMember.getKey().equals(userRefKey)){
                return teamMember;
            }
        }

        return null;
    }

    /**
     * Inner (non-static) holder, so it can use the adapter's context, channelRole, loggedInUserId,
     * rapoChannelMember, handler and getTeamMember directly.
     */
    public class RapoChannelMemberTeamHolder extends RecyclerView.ViewHolder{

        private TextView labelMemberTeamName;
        private TextView labelMemberStatus;
        private ImageView imgMemberTeamRole;
        private ImageView imgMemberTeamService;
        private TextView txtMemberTeamService;
        private LinearLayout panelMemberTeamServiceStatus;
        private TextView labelMemberTeamServiceStatus;
        private ImageView imgMemberTeamServiceStatus;
        private LinearLayout btnMemberTeamUnsubscribe;
        private LinearLayout panelOwnerRole;
        private TextView txtMemberTeamRole;
        private LinearLayout panelMemberRole;
        private SwitchCompat switchMemberRole;
        private TextView labelServiceMember;
        private TextView labelServiceAdmin;



        public RapoChannelMemberTeamHolder(@NonNull View itemView) {
            super(itemView);

            labelMemberTeamName = itemView.findViewById(R.id.labelMemberTeamName);
            labelMemberStatus = itemView.findViewById(R.id.labelMemberStatus);
            imgMemberTeamRole = itemView.findViewById(R.id.imgMemberTeamRole);
            txtMemberTeamRole = itemView.findViewById(R.id.txtMemberTeamRole);
            panelOwnerRole = itemView.findViewById(R.id.memberOwnerRole);
            panelMemberRole = itemView.findViewById(R.id.panelMemberRole);
            switchMemberRole = itemView.findViewById(R.id.switchMemberRole);
            imgMemberTeamService = itemView.findViewById(R.id.imgMemberTeamService);
            txtMemberTeamService = itemView.findViewById(R.id.txtMemberTeamService);
            panelMemberTeamServiceStatus = itemView.findViewById(R.id.panelMemberTeamServiceStatus);
            imgMemberTeamServiceStatus = itemView.findViewById(R.id.imgMemberTeamServiceStatus);
            labelMemberTeamServiceStatus = itemView.findViewById(R.id.labelMemberTeamServiceStatus);
            btnMemberTeamUnsubscribe = itemView.findViewById(R.id.btnMemberTeamUnsubscribe);

            labelServiceMember = itemView.findViewById(R.id.labelServiceMember);
            labelServiceAdmin = itemView.findViewById(R.id.labelServiceAdmin);



        }

        /**
         * All the row's views and listeners are set only when the member is found in this team;
         * otherwise only a log line is written.
         */
        public void setData(final RapoChannelTeam rapoChannelTeam){

           // The entry returned here is captured by the click and switch listeners below, so later
           // taps act on the member object found at bind time.
           final RapoChannelTeamMember teamMember = getTeamMember(rapoChannelMember.getKey(),rapoChannelTeam);

           if(teamMember!=null) {

               Log.d("@MemberTeams", "Set services :" + rapoChannelTeam.getService() +"#" + rapoChannelMember.getChatStatus() + "#" + rapoChannelMember.getCallStatus());

               labelMemberTeamName.setText(rapoChannelTeam.getName());

               // A member status of 0 shows the status label; any other value hides it completely
               // (GONE).
               if(teamMember.getStatus()==0) {
                   labelMemberStatus.setVisibility(View.VISIBLE);
               }else{
                   labelMemberStatus.setVisibility(View.GONE);
               }

               // Service types: 1 chat, 2 call, 3 board, 4 room, 5 tracker, 6 sports
               if (rapoChannelTeam.getService() == 1) {

                   // Only chat (1) and call (2) teams show the availability panel; availability 1
                   // shows the tick and "Available", and any other value shows "Muted".
                   panelMemberTeamServiceStatus.setVisibility(View.VISIBLE);

                   imgMemberTeamService.setImageResource(R.drawable.ic_chat_service);
                   txtMemberTeamService.setText("CHAT");
                   labelServiceMember.setText("CHAT\nMANAGER");
                   labelServiceAdmin.setText("CHAT\nADMIN");

                   if(teamMember.getAvailability() == 1) {
                       imgMemberTeamServiceStatus.setImageResource(R.drawable.ic_tick);
                       imgMemberTeamServiceStatus.setBackgroundResource(R.drawable.bg_circle_available);
                       labelMemberTeamServiceStatus.setText("Available");
                       labelMemberTeamServiceStatus.setTextColor(ContextCompat.getColor(context, R.color.clr_available));
                   }else{
                       imgMemberTeamServiceStatus.setImageResource(R.drawable.ic_close_white);
                       imgMemberTeamServiceStatus.setBackgroundResource(R.drawable.bg_circle_muted);
                       labelMemberTeamServiceStatus.setText("Muted");
                       labelMemberTeamServiceStatus.setTextColor(ContextCompat.getColor(context, R.color.clr_muted));
                   }

               } else if (rapoChannelTeam.getService() == 2) {

                   panelMemberTeamServiceStatus.setVisibility(View.VISIBLE);
                   imgMemberTeamService.setImageResource(R.drawable.ic_call_service);
                   txtMemberTeamService.setText("CALL");

                   labelServiceMember.setText("CALL\nMANAGER");
                   labelServiceAdmin.setText("CALL\nADMIN");

                   if(teamMember.getAvailability() == 1) {
                       imgMemberTeamServiceStatus.setImageResource(R.drawable.ic_tick);
                       imgMemberTeamServiceStatus.setBackgroundResource(R.drawable.bg_circle_available);
                       labelMemberTeamServiceStatus.setText("Available");
                       labelMemberTeamServiceStatus.setTextColor(ContextCompat.getColor(context, R.color.clr_available));
                   }else{
                       imgMemberTeamServiceStatus.setImageResource(R.drawable.ic_close_white);
                       imgMemberTeamServiceStatus.setBackgroundResource(R.drawable.bg_circle_muted);
                       labelMemberTeamServiceStatus.setText("Muted");
                       labelMemberTeamServiceStatus.setTextColor(ContextCompat.getColor(context, R.color.clr_muted));
                   }


               } else if (rapoChannelTeam.getService() == 3) {

                   imgMemberTeamService.setImageResource(R.drawable.ic_board);
                   txtMemberTeamService.setText("BOARD");
                   labelServiceMember.setText("Board\nPUBLISHER");
                   labelServiceAdmin.setText("Board\nADMIN");

                   // INVISIBLE rather than GONE keeps the panel's space in the layout, so board,
                   // room, tracker and sports rows line up with chat and call rows. For a service
                   // value outside 1 to 6, none of the service views is set in this chain.
                   panelMemberTeamServiceStatus.setVisibility(View.INVISIBLE);

               } else if (rapoChannelTeam.getService() == 4) {

                   imgMemberTeamService.setImageResource(R.drawable.ic_circle);
                   txtMemberTeamService.setText("ROOM");
                   labelServiceMember.setText("ROOM\nMANAGER");
                   labelServiceAdmin.setText("ROOM\nADMIN");

                   panelMemberTeamServiceStatus.setVisibility(View.INVISIBLE);

               }else if (rapoChannelTeam.getService() == 5) {

                   imgMemberTeamService.setImageResource(R.drawable.ic_tracking);
                   txtMemberTeamService.setText("TRACKER");
                   labelServiceMember.setText("TRACK\nPUBLISHER");
                   labelServiceAdmin.setText("TRACK\nADMIN");

                   panelMemberTeamServiceStatus.setVisibility(View.INVISIBLE);

               } else if (rapoChannelTeam.getService() == 6) {

                   imgMemberTeamService.setImageResource(R.drawable.ic_sports);
                   txtMemberTeamService.setText("SPORTS");
                   labelServiceMember.setText("SPORTS\nMANAGER");
                   labelServiceAdmin.setText("SPORTS\nADMIN");

                   panelMemberTeamServiceStatus.setVisibility(View.INVISIBLE);

               }

               // Channel roles 1 and 2 get a fixed role label; others get the member/admin switch
               if (channelRole == 1 || channelRole == 2) {
                   panelOwnerRole.setVisibility(View.VISIBLE);
                   panelMemberRole.setVisibility(View.GONE);

                   // For these channel roles only member role 2 counts as admin; every other role,
                   // including 0, gets the people icon and the MANAGER label.
                   if (teamMember.getRole() == 2) {
                       imgMemberTeamRole.setImageResource(R.drawable.ic_admin);

                       if (rapoChannelTeam.getService() == 1) {

                           txtMemberTeamRole.setText("CHAT\nADMIN");

                       } else if (rapoChannelTeam.getService() == 2) {

                           txtMemberTeamRole.setText("CALL\nADMIN");

                       } else if (rapoChannelTeam.getService() == 3) {

                           txtMemberTeamRole.setText("BOARD\nADMIN");

                       } else if (rapoChannelTeam.getService() == 4) {

                           txtMemberTeamRole.setText("ROOM\nADMIN");

                       }else if (rapoChannelTeam.getService() == 5) {

                           txtMemberTeamRole.setText("TRACK\nADMIN");

                       }else if (rapoChannelTeam.getService() == 6) {

                           txtMemberTeamRole.setText("SPORTS\nADMIN");

                       }


                   } else {
                       imgMemberTeamRole.setImageResource(R.drawable.ic_people_on_rapo);

                       if (rapoChannelTeam.getService() == 1) {

                           txtMemberTeamRole.setText("CHAT\nMANAGER");

                       } else if (rapoChannelTeam.getService() == 2) {

                           txtMemberTeamRole.setText("CALL\nMANAGER");

                       } else if (rapoChannelTeam.getService() == 3) {

                           txtMemberTeamRole.setText("BOARD\nMANAGER");

                       } else if (rapoChannelTeam.getService() == 4) {

                           txtMemberTeamRole.setText("ROOM\nMANAGER");

                       }else if (rapoChannelTeam.getService() == 5) {

                           txtMemberTeamRole.setText("TRACK\nMANAGER");

                       }else if (rapoChannelTeam.getService() == 6) {

                           txtMemberTeamRole.setText("SPORTS\nMANAGER");

                       }



                   }


               } else {
                   // The super-admin check is ORed in, so a member with super-admin status 2 or
                   // more gets the fixed admin label even when their team role is 1 or 2. A role
                   // other than 0, 1 or 2 with a lower super-admin status matches no branch and
                   // leaves both panels as they were.
                   if (teamMember.getRole() == 0 || rapoChannelMember.getSuperAdminStatus()>=2) {
                       panelOwnerRole.setVisibility(View.VISIBLE);
                       panelMemberRole.setVisibility(View.GONE);
                       imgMemberTeamRole.setImageResource(R.drawable.ic_admin);

                       if (rapoChannelTeam.getService() == 1) {

                           txtMemberTeamRole.setText("CHAT\nADMIN");

                       } else if (rapoChannelTeam.getService() == 2) {

                           txtMemberTeamRole.setText("CALL\nADMIN");

                       } else if (rapoChannelTeam.getService() == 3) {

                           txtMemberTeamRole.setText("BOARD\nADMIN");

                       } else if (rapoChannelTeam.getService() == 4) {

                           txtMemberTeamRole.setText("ROOM\nADMIN");

                       }else if (rapoChannelTeam.getService() == 5) {

                           txtMemberTeamRole.setText("TRACK\nADMIN");

                       }else if (rapoChannelTeam.getService() == 6) {

                           txtMemberTeamRole.setText("SPORTS\nADMIN");

                       }

                       Log.d("@TeamMemberDebug", rapoChannelTeam.getName() + "#Came here "+ teamMember.getRole() + "~" + teamMember.getName());

                   } else if (teamMember.getRole() == 1) {
                       panelOwnerRole.setVisibility(View.GONE);
                       panelMemberRole.setVisibility(View.VISIBLE);
                       // The switch shows the role: unchecked for role 1 (manager) and checked for
                       // role 2 (admin). These calls happen while an earlier bind's change
                       // listener may still be attached, which is why that listener checks the
                       // team's roleChanged flag.
                       switchMemberRole.setChecked(false);
                       Log.d("@TeamMemberDebug", rapoChannelTeam.getName() + "#Came here 1"+ teamMember.getName());

                   } else if (teamMember.getRole() == 2) {
                       panelOwnerRole.setVisibility(View.GONE);
                       panelMemberRole.setVisibility(View.VISIBLE);
                       switchMemberRole.setChecked(true);
                       Log.d("@TeamMemberDebug", rapoChannelTeam.getName() + "#Came here 2"+ teamMember.getName());
                   }
               }


               // A touch marks the change as user-made, so programmatic setChecked calls are ignored
               switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View v, MotionEvent event) {
                       // The flag is kept on the team object, not the holder, and returning false
                       // lets the switch handle the touch and toggle as usual.
                       rapoChannelTeam.setRoleChanged(true);
                       return false;
                   }
               });

               // The listener is replaced on every bind, so it always refers to the current row's
               // team and member.
               switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                   @Override
                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                       // Example: a role-1 row shows the switch unchecked; a touch sets
                       // roleChanged, the toggle brings isChecked true, the member's role becomes
                       // 2, the listener is notified once, and the flag is cleared so a later
                       // programmatic setChecked is ignored.
                       if (rapoChannelTeam.isRoleChanged()) {

                           // Stores the team key on the member before the listener call, so the
                           // passed object carries which team it belongs to.
                           teamMember.setTeamKey(rapoChannelTeam.getKey());

                           if (isChecked) {
                               teamMember.setRole(2);

                           } else {
                               teamMember.setRole(1);

                           }

                           handler.updateChannelTeamMemberRole(teamMember);
                           rapoChannelTeam.setRoleChanged(false);

                       }
                   }
               });


               // && binds tighter than ||, so controls are disabled when the viewer has channel
               // role 0 and the member is the logged-in user, when the member has super-admin
               // status 2 or more, or when the channel role is non-zero and the member is someone
               // else. Example: channel role 1 viewing their own row with super-admin status 0
               // gives false, false, false, so the controls are enabled.
               if (channelRole == 0 && teamMember.getKey().equals(loggedInUserId) || (rapoChannelMember.getSuperAdminStatus()>=2) ||
                       (channelRole != 0 && !teamMember.getKey().equals(loggedInUserId))) {

                   // A disabled view does not fire its click listener, and alpha 0.5 shows that
                   // state; both are set again on every bind because holders are reused.
                   panelMemberTeamServiceStatus.setEnabled(false);
                   panelMemberTeamServiceStatus.setAlpha(0.5f);

                   btnMemberTeamUnsubscribe.setEnabled(false);
                   btnMemberTeamUnsubscribe.setAlpha(0.5f);

               } else {
                   panelMemberTeamServiceStatus.setEnabled(true);
                   panelMemberTeamServiceStatus.setAlpha(1f);

                   btnMemberTeamUnsubscribe.setEnabled(true);
                   btnMemberTeamUnsubscribe.setAlpha(1f);
               }

               panelMemberTeamServiceStatus.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {

                       // Disabling at once, with a dimmer 0.3 alpha, blocks repeat taps while the
                       // change is handled; nothing here turns it back on until the row is bound
                       // again.
                       panelMemberTeamServiceStatus.setEnabled(false);
                       panelMemberTeamServiceStatus.setAlpha(0.3f);

                       teamMember.setTeamKey(rapoChannelTeam.getKey());

                       // Availability toggles only between the two values: 0 becomes 1, and any
                       // other value, not only 1, becomes 0.
                       if (teamMember.getAvailability() == 0) {
                           teamMember.setAvailability(1);
                       } else {
                           teamMember.setAvailability(0);
                       }


                       handler.updateChannelTeamMemberStatus(teamMember);
                   }
               });

               btnMemberTeamUnsubscribe.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {

                       // Same guard against repeat taps as the availability panel: the button
                       // stays disabled and dimmed until the next bind sets it again.
                       btnMemberTeamUnsubscribe.setEnabled(false);
                       btnMemberTeamUnsubscribe.setAlpha(0.3f);

                       // The team key is set here as well, so the unsubscribe call knows which
                       // team the member leaves.
                       teamMember.setTeamKey(rapoChannelTeam.getKey());

                       handler.unSubscribeMemberTeam(teamMember);
                   }
               });
           }else{
               // Logs the team's member count to show that the member's key was not found among
               // those entries.
               Log.d("@MemberTeams", "Member not found in team "+ rapoChannelTeam.getMemberList().size());
           }
        }
    }
}
