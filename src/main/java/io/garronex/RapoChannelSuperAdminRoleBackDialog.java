/*
 * Shows a full-screen dialog that loads one channel member from the local database, using the
 * channel and member keys in its arguments. It lists that member's teams by name in a horizontal
 * list and sends the chosen teams to the Firebase callable function updateChannelMemberRole.
 * onCreateView builds the views first and then loads the data, because the loading step fills
 * those views. The rollback button splits the teams by their selected flag into kept and removed
 * sets, and asks for confirmation when no team is kept. updateMember turns both sets into JSON
 * strings for the call. On an ok status the member object is changed in place and passed to the
 * registered SuperAdminEventHandler before the dialog closes.
 */
package io.garronex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoChannelMemberTeamWithRoleAdapter;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RapoChannelSuperAdminRoleBackDialog extends DialogFragment {
    /**
     * Log tag for the payload and team JSON that updateMember writes before each call.
     */
    private static final String TAG = "@SuperAdminRole";

    /**
     * Read from the "channel_key" argument in initData and sent as "chkey" in the update payload.
     */
    private String channelKey;
    private String memberKey;
    private RapoDBHelper rapoDBHelper;
    private RapoChannelDAO rapoChannelDAO;
    /**
     * Loaded once in initData and stays null when the arguments are missing or the DAO finds no
     * member. The click handler, updateMember and the success path all read it without a null
     * check.
     */
    private RapoChannelTeamMember rapoChannelTeamMember;
    private RapoChannelMemberTeamWithRoleAdapter rapoChannelMemberTeamWithRoleAdapter;

    /**
     * Called from the success path only after the server answers with status "ok".
     */
    private SuperAdminEventHandler superAdminEventHandler;

    private ImageView btnCloseTeamInvite;
    private ImageView imgMember;
    private TextView labelMemberInit;
    private TextView labelMemberName;
    private Button btnRollbackSuperAdmin;
    private RecyclerView listMemberTeams;
    private ProgressBar progressbarSuperAdminRoleback;

    private FirebaseFunctions mFunctions;

    /**
     * Given to the adapter so it has a handler, but both callbacks do nothing; selection and role
     * choices are read back from the team objects themselves.
     */
    private RapoChannelMemberTeamWithRoleAdapter.MemberTeamRoleHandler memberTeamRoleHandler = new RapoChannelMemberTeamWithRoleAdapter.MemberTeamRoleHandler() {
        @Override
        public void onSelect(RapoChannelTeam rapoChannelTeam, Contact member) {

        }

        @Override
        public void onRoleChange(RapoChannelTeam rapoChannelTeam, Contact member) {

        }
    };


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // DialogFragment places the view returned by onCreateView into this dialog, so this empty
        // layout only holds the content slot until then.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        final Dialog dialog = new Dialog(getActivity());
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        // The transparent background and full-screen size let the inflated layout draw its own
        // frame across the whole window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Must be set before a successful update completes, because the success path calls the handler
     * without checking it for null.
     */
    public void setSuperAdminEventHandler(SuperAdminEventHandler superAdminEventHandler) {
        this.superAdminEventHandler = superAdminEventHandler;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initUI runs before initData because initData's UI runnable writes to the views that
        // initUI looks up.
        View view = inflater.inflate(R.layout.rapo_super_admin_roleback_fragment, container, false);
        this.initUI(view);
        this.initData();
        return view;
    }

    @UiThread
    private void initUI(View view) {
        imgMember = (ImageView) view.findViewById(R.id.imgMember);
        labelMemberInit = (TextView) view.findViewById(R.id.labelMemberInit);
        labelMemberName = (TextView) view.findViewById(R.id.labelMemberName);

        listMemberTeams = (RecyclerView) view.findViewById(R.id.listMemberTeams);
        // The teams scroll sideways, not down.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        listMemberTeams.setLayoutManager(linearLayoutManager);

        btnCloseTeamInvite = (ImageView) view.findViewById(R.id.btnCloseTeamInvite);
        progressbarSuperAdminRoleback = (ProgressBar) view.findViewById(R.id.progressbarSuperAdminRoleback);

        btnRollbackSuperAdmin = (Button) view.findViewById(R.id.btnRollbackSuperAdmin);

        btnCloseTeamInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending anything, so no team or role change reaches
                // the server.
                RapoChannelSuperAdminRoleBackDialog.this.getDialog().dismiss();
            }
        });
        btnRollbackSuperAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Teams with isSelected 1 go to the kept set and all others go to the removed set.
                // For example, three teams with two still selected give 2 kept and 1 removed.
                List<RapoChannelTeam> selTeams = new ArrayList<>();
                List<RapoChannelTeam> delTeams = new ArrayList<>();
                for (RapoChannelTeam rapoChannelTeam : rapoChannelTeamMember.getMemberTeams()) {
                    // Any team whose role reads 0 at click time is given role 2 before it is
                    // sorted into a set.
                    if (rapoChannelTeam.getRole() == 0) rapoChannelTeam.setRole(2);
                    if (rapoChannelTeam.getIsSelected() == 1) selTeams.add(rapoChannelTeam);
                    else delTeams.add(rapoChannelTeam);
                }
                // With no team kept, the member leaves every team, so the user must confirm before
                // the call. Choosing No only closes the alert, and the main dialog stays open.
                if (selTeams.size() == 0) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Remove Super Admin")
                            .setMessage(rapoChannelTeamMember.getName() + " will be deleted. Do you want to save?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Shows the two set sizes, for example "#0#3" when all three
                                    // teams are removed.
                                    Toast.makeText(RapoChannelSuperAdminRoleBackDialog.this.getContext(), "#" + selTeams.size() + "#" + delTeams.size(), Toast.LENGTH_SHORT).show();
                                    updateMember(selTeams, delTeams);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // At least one team is kept, so the update is sent without asking.
                    updateMember(selTeams, delTeams);
                }
            }
        });
    }

    @WorkerThread
    private void initData() {
        // Both the helper and the DAO come from shared getInstance-style factories rather than
        // being created for each dialog.
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getContext());
        rapoChannelDAO = RapoChannelDAO.getInstance(rapoDBHelper);

        mFunctions = FirebaseFunctions.getInstance();

        // Without arguments, or when no member matches the two keys, nothing is filled in and the
        // list stays empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            memberKey = bundle.getString("member_key");
            channelKey = bundle.getString("channel_key");

            rapoChannelTeamMember = rapoChannelDAO.getChannelMember(channelKey, memberKey);
            if (rapoChannelTeamMember != null) {
                for (RapoChannelTeam rapoChannelTeam : rapoChannelTeamMember.getMemberTeams()) {
                    // Every team starts selected, so a user who changes nothing sends all teams as
                    // kept and none for removal.
                    rapoChannelTeam.setIsSelected(1);
                    // teams without a role default to role 2
                    if (rapoChannelTeam.getRole() == 0) rapoChannelTeam.setRole(2);
                }

                // All view writes go through runOnUiThread, since views may only be touched on the
                // main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no logo, the initials label is shown instead. Its background is
                        // tinted with the member's color code through PorterDuff SRC, which
                        // replaces the drawable's color. A null or empty code leaves the default
                        // background.
                        if (rapoChannelTeamMember.getLogo() == null) {
                            if (rapoChannelTeamMember.getColorCode()!=null && !rapoChannelTeamMember.getColorCode().equals(""))
                                labelMemberInit.getBackground().setColorFilter(Color.parseColor(rapoChannelTeamMember.getColorCode()), PorterDuff.Mode.SRC);
                            imgMember.setVisibility(View.GONE);
                            labelMemberInit.setVisibility(View.VISIBLE);
                        } else {
                            imgMember.setImageBitmap(rapoChannelTeamMember.getLogo());
                            imgMember.setVisibility(View.VISIBLE);
                            labelMemberInit.setVisibility(View.GONE);
                        }
                        labelMemberName.setText(rapoChannelTeamMember.getName());

                        // Sorts the member's own team list in place, so the adapter and the later
                        // lookups in the success path all see the teams in name order.
                        Collections.sort(rapoChannelTeamMember.getMemberTeams(), RapoChannelTeam.OrderByNameAsc);
                        // The adapter gets the member's team list itself, together with the member
                        // key, the "super_admin" mode string and a false flag. Selection changes
                        // made in the list are read back from these same team objects when the
                        // button is pressed.
                        rapoChannelMemberTeamWithRoleAdapter = new RapoChannelMemberTeamWithRoleAdapter(getContext(),
                                new Contact(memberKey),
                                rapoChannelTeamMember.getMemberTeams(),
                                memberTeamRoleHandler,
                                "super_admin",
                                false
                        );
                        listMemberTeams.setAdapter(rapoChannelMemberTeamWithRoleAdapter);
                    }
                });
            }
        }
    }

    @WorkerThread
    private void updateMember(List<RapoChannelTeam> selTeams, List<RapoChannelTeam> delTeams) {
        try {
            // The payload asks the server to set the member's channel role to 1, the same value
            // that setChannelRole(1) stores after success.
            Map<String, Object> data = new HashMap<>();
            data.put("chkey", channelKey);
            data.put("memberkey", rapoChannelTeamMember.getKey());
            data.put("role", 1);
            // Maps each kept team key to its role number. A team "A" with role 2 gives {"A":2}.
            // The object is sent as a JSON string, not as a nested map.
            JSONObject teams = new JSONObject();
            for (RapoChannelTeam rapoChannelTeam : selTeams) {
                teams.put(rapoChannelTeam.getKey(), rapoChannelTeam.getRole() == 0 ? 1 : rapoChannelTeam.getRole());
            }
            data.put("teams", teams.toString());
            Log.d(TAG, teams.toString());

            // Built the same way as the kept teams and sent as "del_teams", so the server receives
            // the teams the member should leave.
            JSONObject delTeamsJson = new JSONObject();
            for (RapoChannelTeam rapoChannelTeam : delTeams) {
                delTeamsJson.put(rapoChannelTeam.getKey(), rapoChannelTeam.getRole() == 0 ? 1 : rapoChannelTeam.getRole());
            }
            data.put("del_teams", delTeamsJson.toString());
            Log.d(TAG, delTeamsJson.toString());

            Log.d(TAG, "#" + data);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Disables the button and shows progress while the call runs. Each completion
                    // branch below switches them back, so the button can be pressed again after
                    // any outcome.
                    btnRollbackSuperAdmin.setBackgroundResource(R.drawable.bg_btn6);
                    btnRollbackSuperAdmin.setEnabled(false);
                    progressbarSuperAdminRoleback.setVisibility(View.VISIBLE);
                }
            });

            // Completion may arrive after the dialog has gone, when getActivity(), getContext()
            // and getDialog() are null, so the branches use the activity taken here.
            final Activity activity = getActivity();
            mFunctions.getHttpsCallable("updateChannelMemberRole")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                // A successful task only means the call returned. The member is
                                // changed only when the returned map has status "ok"; any other
                                // status just restores the button.
                                if (task.isSuccessful()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnRollbackSuperAdmin.setBackgroundResource(R.drawable.bg_btn4);
                                            btnRollbackSuperAdmin.setEnabled(true);
                                            progressbarSuperAdminRoleback.setVisibility(View.GONE);

                                            //noinspection unchecked
                                            Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                            if (result != null && result.get("status").toString().equals("ok")) {
                                                // Updates the local member object to match what was
                                                // sent: channel role 1, kept teams keep their roles,
                                                // and removed teams leave the list.
                                                rapoChannelTeamMember.setChannelRole(1);
                                                for (RapoChannelTeam rapoChannelTeam : selTeams) {
                                                    // Each kept team is looked up by indexOf in the
                                                    // member's team list, which is the same sorted list
                                                    // the click handler walked to build the kept set.
                                                    rapoChannelTeamMember.getMemberTeams().get(rapoChannelTeamMember.getMemberTeams().indexOf(rapoChannelTeam)).setRole(rapoChannelTeam.getRole() == 0 ? 1 : rapoChannelTeam.getRole());
                                                }
                                                for (RapoChannelTeam rapoChannelTeam : delTeams) {
                                                    rapoChannelTeamMember.getMemberTeams().remove(rapoChannelTeam);
                                                }
                                                // The handler receives the updated member object,
                                                // whose team list now holds only the kept teams.
                                                superAdminEventHandler.onSuperAdminUpdated(rapoChannelTeamMember);
                                                Toast.makeText(activity, "Member channel role get updated successfully!!!", Toast.LENGTH_SHORT).show();
                                                // The dialog may already have been closed while the
                                                // call was running, so it is dismissed only if it
                                                // still exists.
                                                if (getDialog() != null) {
                                                    getDialog().dismiss();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // The call failed, so the button is restored and the task's
                                    // exception message is shown. Nothing local changes.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnRollbackSuperAdmin.setBackgroundResource(R.drawable.bg_btn4);
                                            btnRollbackSuperAdmin.setEnabled(true);
                                            progressbarSuperAdminRoleback.setVisibility(View.GONE);
                                            Toast.makeText(activity, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // Catches exceptions thrown while handling the completion itself.
                                // It restores the button and shows the message in the same way as
                                // a failed call.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnRollbackSuperAdmin.setBackgroundResource(R.drawable.bg_btn4);
                                        btnRollbackSuperAdmin.setEnabled(true);
                                        progressbarSuperAdminRoleback.setVisibility(View.GONE);
                                        Toast.makeText(activity, "Error :" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                ex.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            // Covers errors while building the payload, such as JSONObject.put throwing. An error
            // thrown before the UI runnable above leaves the button enabled and sends no call.
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the caller to learn about a member whose roles the server has accepted. It is
     * called on the main thread from the success path.
     */
    public interface SuperAdminEventHandler {
        void onSuperAdminUpdated(RapoChannelTeamMember rapoChannelTeamMember);
    }
}
