/*
 * Shows one row per team for a single contact, where the user can select teams and switch each
 * selected team between two roles. onBindViewHolder passes each list entry to the holder's
 * setData. setData draws the service icon, role labels and selection state, then wires listeners
 * that change the RapoChannelTeam objects in the list directly, call notifyDataSetChanged, and
 * report to MemberTeamRoleHandler. isReadOnly and isFor are fixed at construction: isReadOnly
 * decides what can be edited, and isFor picks the icon shown for unselected teams. A role change
 * reaches the handler only after a touch on the switch has set the team's role-changed flag, so
 * calling setChecked while binding reports nothing.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.RapoChannelTeam;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelMemberTeamWithRoleAdapter extends RecyclerView.Adapter<RapoChannelMemberTeamWithRoleAdapter.TeamWithRoleHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list reference, so the selection
     * and role changes made in the click listeners are visible to whoever owns that list.
     */
    private List<RapoChannelTeam> list = new ArrayList<>();
    private MemberTeamRoleHandler handler;
    private Contact contact;
    /**
     * Only "add_member" and "super_admin" are checked against this value. With any other value, an
     * unselected row keeps whatever icon imgSelectedTeam showed before.
     */
    private String isFor;
    /**
     * When true, the checkbox and role switch are disabled, the role panel is dimmed, and role
     * changes are neither written to the model nor reported.
     */
    private boolean isReadOnly;

    public RapoChannelMemberTeamWithRoleAdapter(Context context, Contact contact, List<RapoChannelTeam> list, MemberTeamRoleHandler handler, String isFor, boolean isReadOnly) {
        this.context = context;
        this.contact = contact;
        this.list = list;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        this.isFor = isFor;
        this.isReadOnly = isReadOnly;
    }


    @NonNull
    @Override
    public TeamWithRoleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View teamRoleItemView = inflater.inflate(R.layout.member_team_role_item, parent, false);
        return new TeamWithRoleHolder(teamRoleItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamWithRoleHolder holder, int position) {

        // The adapter position indexes the list directly, so the list order is the row order.
        RapoChannelTeam memberTeamRole = list.get(position);
        holder.setData(memberTeamRole, position);
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    public class TeamWithRoleHolder extends RecyclerView.ViewHolder {

        private RelativeLayout panelTeamLogo;
        private TextView txtTeamInitLetter;
        private ImageView imgTeamService;
        private ImageView imgSelectedTeam;
        private TextView labelMemberTeamName;
        private CheckBox chkMemberTeam;
        private LinearLayout panelMemberRole;
        private SwitchCompat switchMemberRole;
        private TextView labelTeamRoleManager;
        private TextView labelTeamRoleAdmin;

        public TeamWithRoleHolder(@NonNull View itemView) {
            super(itemView);

            panelTeamLogo = (RelativeLayout) itemView.findViewById(R.id.panelTrackLogo);
            txtTeamInitLetter = (TextView) itemView.findViewById(R.id.txtTrackInitLetter);
            imgTeamService = (ImageView) itemView.findViewById(R.id.imgTeamService);
            imgSelectedTeam = (ImageView) itemView.findViewById(R.id.imgSelectedTrack);
            labelMemberTeamName = (TextView) itemView.findViewById(R.id.labelMemberTeamName);
            chkMemberTeam = (CheckBox) itemView.findViewById(R.id.chkMemberTeam);
            panelMemberRole = (LinearLayout) itemView.findViewById(R.id.panelMemberRole);
            switchMemberRole = (SwitchCompat) itemView.findViewById(R.id.switchMemberRole);
            labelTeamRoleManager = (TextView) itemView.findViewById(R.id.labelTeamRoleManager);
            labelTeamRoleAdmin = (TextView) itemView.findViewById(R.id.labelTeamRoleAdmin);
        }

        public void setData(final RapoChannelTeam memberTeamRole, int position) {

            Log.d("@MemberTeamRole", "#" + memberTeamRole.getName() + ">>" + memberTeamRole.getIsSelected());
            labelMemberTeamName.setText(memberTeamRole.getName());
            // Only colour codes of seven or more characters, such as "#RRGGBB", are parsed.
            // Otherwise the initial-letter background keeps whatever colour filter it already had.
            if(memberTeamRole.getColorCode() != null && memberTeamRole.getColorCode().length() >= 7)
                txtTeamInitLetter.getBackground().setColorFilter(Color.parseColor(memberTeamRole.getColorCode()), PorterDuff.Mode.SRC);

            // Service types: 1 chat, 2 call, 3 board, 4 room, 5 track, 6 sports
            if (memberTeamRole.getService() == 1) {
                // A service value outside 1 to 6 matches none of these branches, so the icon and
                // both role labels keep what this view showed before.
                imgTeamService.setImageResource(R.drawable.ic_chat_service);
                labelTeamRoleManager.setText("Chat\nManager");
                labelTeamRoleAdmin.setText("Chat\nAdmin");
            } else if (memberTeamRole.getService() == 2) {
                imgTeamService.setImageResource(R.drawable.ic_call_service);
                labelTeamRoleManager.setText("Call\nManager");
                labelTeamRoleAdmin.setText("Call\nAdmin");
            } else if (memberTeamRole.getService() == 3) {
                imgTeamService.setImageResource(R.drawable.ic_board);
                labelTeamRoleManager.setText("Board\nPublisher");
                labelTeamRoleAdmin.setText("Board\nAdmin");
            } else if (memberTeamRole.getService() == 4) {
                imgTeamService.setImageResource(R.drawable.ic_circle);
                labelTeamRoleManager.setText("Room\nPublisher");
                labelTeamRoleAdmin.setText("Room\nAdmin");
            } else if (memberTeamRole.getService() == 5) {
                imgTeamService.setImageResource(R.drawable.ic_tracking);
                labelTeamRoleManager.setText("Track\nPublisher");
                labelTeamRoleAdmin.setText("Track\nAdmin");
            } else if (memberTeamRole.getService() == 6) {
                imgTeamService.setImageResource(R.drawable.ic_sports);
                labelTeamRoleManager.setText("Sports\nManager");
                labelTeamRoleAdmin.setText("Sports\nAdmin");
            }

            // Example: a selected team shows the ok icon and a checked box. Its role panel is at
            // full opacity and enabled when editable, and dimmed to 0.5 and disabled when
            // read-only.
            if (memberTeamRole.getIsSelected() == 1) {
                imgSelectedTeam.setImageResource(R.drawable.ic_ok);
                chkMemberTeam.setChecked(true);
                if (!isReadOnly) {
                    panelMemberRole.setAlpha(1.0f);
                    panelMemberRole.setEnabled(true);
                    switchMemberRole.setEnabled(true);
                } else {
                    panelMemberRole.setAlpha(0.5f);
                    panelMemberRole.setEnabled(false);
                    switchMemberRole.setEnabled(false);
                }

            } else {
                if (isFor.equals("add_member"))
                    imgSelectedTeam.setImageResource(R.drawable.ic_ok_gray);
                else if (isFor.equals("super_admin"))
                    imgSelectedTeam.setImageResource(R.drawable.ic_delete_red);

                // An unselected team always has its role panel dimmed and its switch disabled,
                // whether or not the adapter is read-only.
                panelMemberRole.setAlpha(0.5f);
                panelMemberRole.setEnabled(false);
                switchMemberRole.setEnabled(false);
                chkMemberTeam.setChecked(false);
            }

            // Role 2 is admin, role 1 is manager/publisher
            switchMemberRole.setOnCheckedChangeListener(null);
            // The listener was cleared just above, so this setChecked cannot fire a listener left
            // over from an earlier binding and write a role onto the wrong team. Role 2 checks the
            // switch; any other role leaves it unchecked.
            if (memberTeamRole.getRole() == 2) {
                switchMemberRole.setChecked(true);
            } else {
                switchMemberRole.setChecked(false);
            }

            // isChecked already holds the state after the click. It is stored as 1 or 0, every row
            // is rebound so the role panel follows the new selection, and then the handler is
            // told.
            chkMemberTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (chkMemberTeam.isChecked())
                        memberTeamRole.setIsSelected(1);
                    else
                        memberTeamRole.setIsSelected(0);

                    notifyDataSetChanged();
                    handler.onSelect(memberTeamRole, contact);
                }
            });

            // Tapping the logo toggles the same flag without touching the checkbox; the rebind
            // brings the checkbox in line. Only 0 becomes 1, and any other value, such as 1 or 2,
            // becomes 0.
            panelTeamLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (memberTeamRole.getIsSelected() == 0)
                        memberTeamRole.setIsSelected(1);
                    else
                        memberTeamRole.setIsSelected(0);

                    notifyDataSetChanged();
                    handler.onSelect(memberTeamRole, contact);
                }
            });

            // Every touch event on an editable switch marks the team as role-changed. Returning
            // false lets the switch still handle the touch and toggle. This code never clears the
            // flag.
            switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (!isReadOnly)
                        memberTeamRole.setRoleChanged(true);

                    return false;
                }
            });

            // A checked switch stores role 2 and an unchecked one stores role 1. The handler hears
            // about it only when the flag from the touch listener is set, so the setChecked call
            // during binding does not report.
            switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (!isReadOnly) {
                        if (isChecked) {
                            memberTeamRole.setRole(2);
                        } else {
                            memberTeamRole.setRole(1);
                        }

                        // The flag stays set on the model once a touch has happened, so every
                        // later checked change for this team is reported too.
                        if (memberTeamRole.isRoleChanged())
                            handler.onRoleChange(memberTeamRole, contact);
                    }


                }
            });


            // This last pass settles which controls are enabled. Read-only disables both.
            // Otherwise the checkbox is always enabled, and the switch is enabled only for
            // selected teams; unselected teams keep it disabled from the branch above.
            if (isReadOnly) {
                switchMemberRole.setEnabled(false);
                chkMemberTeam.setEnabled(false);
            } else {
                if (memberTeamRole.getIsSelected() == 1)
                    switchMemberRole.setEnabled(true);

                chkMemberTeam.setEnabled(true);
            }

        }
    }

    /**
     * onSelect runs after a team's selection flag is toggled. onRoleChange runs after a
     * user-driven role change. Both receive the team and the contact given to this adapter.
     */
    public interface MemberTeamRoleHandler {
        public void onSelect(RapoChannelTeam memberTeamRole, Contact contact);

        public void onRoleChange(RapoChannelTeam memberTeamRole, Contact contact);

    }
}
