/*
 * Builds the channel settings screen from the local database row for the channelFBId extra. It
 * rebuilds all of it through reload whenever a dialog reports a change. Tracker rows come from
 * RapoTrackerListAdapter, while team and member rows are inflated text views that get click
 * handlers only where the channel type allows. Dialogs are created here with this activity as
 * their callback and get their arguments as Bundles through args and show. Deleting or leaving
 * goes through a callable cloud function, and only an "ok" status marks the result action as
 * delete before closing.
 */
package io.garronex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoTrackerListAdapter;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoChat;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of an own, agent or admin channel, chosen by the "channelFBId" extra (subscribed
 * channels open RapoSubscriberChannelActivity). It lists the channel's trackers, teams and members
 * and opens their dialogs; every dialog callback reloads the channel from RapoChannelDAO. The
 * result carries "action" ("delete" once the channel is deleted or left) and "channel_fbid".
 */
public class RapoChannelSettingsActivityView extends AppCompatActivity implements
        RapoTrackerListAdapter.RapoTrackerEventHandler,
        RapoChannelTrackingDialogFragment.TrackerEventCallback,
        RapoChannelTrackerTeamDialogFragment.TrackerTeamEventCallback,
        RapoChannelSportsTeamDialogFragment.SportsTeamEventCallback,
        RapoChannelSuperAdminRoleBackDialog.SuperAdminEventHandler,
        RapoTeamInviteDialogFragment.TeamInviteDialogCallback {

    /**
     * Display names indexed by a team's service number, where 5 is the tracker and 6 the sports
     * service used in onTeamClick; index 0 is empty and reload clamps any value into 0..6.
     */
    private static final String[] SERVICES = {"", "Chat", "Call", "Board", "Circle", "Tracker", "Sports"};

    private TextView labelChannelDesc;
    private ProgressBar channelProgressbar;
    private RecyclerView listChannelTrackers;
    private LinearLayout panelChannelTeams, panelChannelMembers;
    private Button btnAddTracker, btnAddTrackerTeam, btnAddSportsTeam;

    private RapoChannelDAO channelDAO;
    private RapoChannel rapoChannel;
    private FirebaseFunctions mFunctions;
    /**
     * action stays null unless a leave request succeeded, so every other close returns a null
     * action.
     */
    private String loggedInUserId, channelKey, action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_channel_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.channelSettingsToolbar);
        setSupportActionBar(toolbar);
        // The toolbar was set as the action bar on the line above, so getSupportActionBar is not
        // null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        labelChannelDesc = (TextView) findViewById(R.id.labelChannelDesc);
        channelProgressbar = (ProgressBar) findViewById(R.id.channelProgressbar);
        listChannelTrackers = (RecyclerView) findViewById(R.id.listChannelTrackers);
        listChannelTrackers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        panelChannelTeams = (LinearLayout) findViewById(R.id.panelChannelTeams);
        panelChannelMembers = (LinearLayout) findViewById(R.id.panelChannelMembers);
        btnAddTracker = (Button) findViewById(R.id.btnAddTracker);
        btnAddTrackerTeam = (Button) findViewById(R.id.btnAddTrackerTeam);
        btnAddSportsTeam = (Button) findViewById(R.id.btnAddSportsTeam);

        channelDAO = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(this));
        // An empty string when no account key is stored; leaveChannel sends this value when
        // unsubscribing.
        loggedInUserId = new SessionManager(this).getSharedPreferences().getString("rapoAccountKey", "");
        mFunctions = FirebaseFunctions.getInstance();
        // A missing extra leaves channelKey null, and reload then shows the toast and closes at
        // once.
        channelKey = getIntent().getStringExtra("channelFBId");

        btnAddTracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tracker key opens the tracker dialog in create mode.
                showTrackerDialog(null);
            }
        });
        btnAddTrackerTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeamDialog(new RapoChannelTrackerTeamDialogFragment(), null);
            }
        });
        btnAddSportsTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeamDialog(new RapoChannelSportsTeamDialogFragment(), null);
            }
        });
        reload();
    }

    /**
     * Reads the channel again, with its trackers, teams and members, and redraws the lists.
     */
    private void reload() {
        // Read from the local database on every call, so the screen reflects whatever the dialogs
        // have written by then.
        rapoChannel = channelKey != null ? channelDAO.getRapoChannelByKey(channelKey) : null;
        if (rapoChannel == null) {
            Toast.makeText(this, "Channel not found!!!", Toast.LENGTH_SHORT).show();
            // The return keeps the code below from running on a null channel.
            closeActivity();
            return;
        }
        setTitle(rapoChannel.getTitle());
        labelChannelDesc.setText(rapoChannel.getDesc());
        // Owners (0) and admins (2) manage trackers and teams; agents (1) only see them.
        boolean canEdit = rapoChannel.getcType() == 0 || rapoChannel.getcType() == 2;
        int editVisibility = canEdit ? View.VISIBLE : View.GONE;
        btnAddTracker.setVisibility(editVisibility);
        btnAddTrackerTeam.setVisibility(editVisibility);
        btnAddSportsTeam.setVisibility(editVisibility);
        listChannelTrackers.setAdapter(new RapoTrackerListAdapter(this, rapoChannel.getcType(), rapoChannel.getTrackerList(), this));

        // Teams of all six services go into one list in fixed order, tracker teams first; the copy
        // keeps addAll from growing the channel's own tracker team list.
        List<RapoChannelTeam> teams = new ArrayList<>(rapoChannel.getTrackerTeamList());
        teams.addAll(rapoChannel.getSportsTeamList());
        teams.addAll(rapoChannel.getChatTeamList());
        teams.addAll(rapoChannel.getCallTeamList());
        teams.addAll(rapoChannel.getBoardTeamList());
        teams.addAll(rapoChannel.getCircleTeamList());
        // Clearing first keeps repeated reloads from stacking duplicate rows.
        panelChannelTeams.removeAllViews();
        for (final RapoChannelTeam team : teams) {
            // Example: a tracker team (service 5) named Alpha shows as "Alpha (Tracker)". A
            // service of 9 clamps to 6 and shows Sports, and -1 clamps to 0 and shows an empty
            // name.
            addRow(panelChannelTeams, team.getName() + " (" + SERVICES[Math.max(0, Math.min(team.getService(), 6))] + ")",
                    canEdit ? new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onTeamClick(team);
                        }
                    } : null);
        }
        panelChannelMembers.removeAllViews();
        for (final RapoChannelTeamMember member : rapoChannel.getMemberList()) {
            int role = member.getChannelRole();
            // Role 1 and any other value not listed show as Member.
            String roleName = role == 0 ? "Owner" : role == 2 ? "Super admin (pending)" : role == 3 ? "Super admin" : "Member";
            // Only the owner can take a super admin back to a member.
            boolean canRoleBack = rapoChannel.getcType() == 0 && role >= 2;
            addRow(panelChannelMembers, member.getName() + " : " + roleName, canRoleBack ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRoleBackDialog(member);
                }
            } : null);
        }
    }

    private void addRow(LinearLayout panel, String text, View.OnClickListener listener) {
        // Inflated against the panel for its layout params but not attached; addView below
        // attaches it.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.simple_list_text_view, panel, false);
        row.setText(text);
        row.setOnClickListener(listener);
        panel.addView(row);
    }

    private void onTeamClick(final RapoChannelTeam team) {
        // Only tracker (5) and sports (6) teams have an edit dialog; every other team offers only
        // the invite.
        boolean hasEditor = team.getService() == 5 || team.getService() == 6;
        String[] options = hasEditor ? new String[]{"Invite via link", "Edit team"} : new String[]{"Invite via link"};
        new AlertDialog.Builder(this).setTitle(team.getName()).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is always the invite. Index 1 exists only for service 5 or 6, so the
                // last branch always gets a sports team.
                if (which == 0) {
                    RapoTeamInviteDialogFragment inviteDialog = new RapoTeamInviteDialogFragment();
                    inviteDialog.setHandler(RapoChannelSettingsActivityView.this);
                    show(inviteDialog, args("team_key", team.getKey()), "team_invite");
                } else if (team.getService() == 5) {
                    showTeamDialog(new RapoChannelTrackerTeamDialogFragment(), team.getKey());
                } else {
                    showTeamDialog(new RapoChannelSportsTeamDialogFragment(), team.getKey());
                }
            }
        }).show();
    }

    private void showTrackerDialog(String trackerKey) {
        RapoChannelTrackingDialogFragment trackingDialog = new RapoChannelTrackingDialogFragment();
        trackingDialog.setTrackerEventCallback(this);
        Bundle bundle = args("channel_key", channelKey);
        // Without "tracker_key" the dialog creates a new tracker.
        if (trackerKey != null) {
            bundle.putString("tracker_key", trackerKey);
        }
        show(trackingDialog, bundle, "channel_tracker");
    }

    /**
     * Callers pass only these two dialog types, so any dialog that is not a tracker team dialog is
     * cast to the sports one.
     */
    private void showTeamDialog(DialogFragment teamDialog, String teamKey) {
        if (teamDialog instanceof RapoChannelTrackerTeamDialogFragment) {
            ((RapoChannelTrackerTeamDialogFragment) teamDialog).setTrackerTeamEventCallback(this);
        } else {
            ((RapoChannelSportsTeamDialogFragment) teamDialog).setSportsTeamEventCallback(this);
        }
        Bundle bundle = args("channel_key", channelKey);
        // A null team key makes the dialog create a new team.
        bundle.putString("team_key", teamKey);
        bundle.putString("channel_cr_by", rapoChannel.getCrBy());
        bundle.putLong("channel_id", rapoChannel.getId());
        show(teamDialog, bundle, "channel_team");
    }

    private void showRoleBackDialog(RapoChannelTeamMember member) {
        RapoChannelSuperAdminRoleBackDialog roleBackDialog = new RapoChannelSuperAdminRoleBackDialog();
        roleBackDialog.setSuperAdminEventHandler(this);
        Bundle bundle = args("channel_key", channelKey);
        bundle.putString("member_key", member.getKey());
        show(roleBackDialog, bundle, "super_admin_roleback");
    }

    private Bundle args(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    private void show(DialogFragment dialog, Bundle bundle, String tag) {
        // Arguments are attached before show, so the fragment has them when it is created.
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Clicking a tracker, editing its join link and managing it all open the same edit dialog for
     * the tracker's key.
     */
    @Override
    public void onTrackerClickHandler(RapoChat tracker) {
        showTrackerDialog(tracker.getChatKey());
    }

    @Override
    public void onTrackerJoinViaLinkEdit(RapoChat tracker) {
        showTrackerDialog(tracker.getChatKey());
    }

    @Override
    public void onTrackerManage(RapoChat tracker) {
        showTrackerDialog(tracker.getChatKey());
    }

    @Override
    public void onTrackerShareCircleURL(RapoChat tracker) {
        // The same URL the tracker row shows.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The shared text is built from the tracker's channel title as the host part and the
        // tracker's title as the path.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://" + tracker.getChanneTitle() + ".sharehost.example/tracker/" + tracker.getTitle());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share tracker"));
    }

    /**
     * Every tracker and team callback ignores its argument and rereads the whole channel from the
     * database.
     */
    @Override
    public void addTrack(RapoChat rapoChat) {
        reload();
    }

    @Override
    public void updateTrack(RapoChat rapoChat) {
        reload();
    }

    @Override
    public void deleteTrack(RapoChat rapoChat) {
        reload();
    }

    @Override
    public void reloadTrackList(RapoChat rapoChat) {
        reload();
    }

    @Override
    public void onTrackerTeamAddOrUpdateCallback(RapoChannelTeam rapoChannelTeam) {
        reload();
    }

    @Override
    public void onTrackerTeamDelete(RapoChannelTeam rapoChannelTeam) {
        reload();
    }

    @Override
    public void onSportsTeamAddOrUpdateCallback(RapoChannelTeam rapoChannelTeam) {
        reload();
    }

    @Override
    public void onSportsTeamDelete(RapoChannelTeam rapoChannelTeam) {
        reload();
    }

    /**
     * The dialog changed the member only in memory: store its channel role and drop it from the
     * teams it no longer belongs to.
     */
    @Override
    public void onSuperAdminUpdated(RapoChannelTeamMember rapoChannelTeamMember) {
        // Compares the teams stored for the member with the teams the dialog left, deleting the
        // membership row of each stored team that is gone. Example: stored in teams A and B, the
        // dialog keeps A, so the B row is deleted and the member is written back.
        RapoChannelTeamMember stored = channelDAO.getChannelMember(channelKey, rapoChannelTeamMember.getKey());
        if (stored != null) {
            for (RapoChannelTeam team : stored.getMemberTeams()) {
                if (!rapoChannelTeamMember.getMemberTeams().contains(team)) {
                    channelDAO.deleteRapoChannelTeamMemberByKey(team.getKey(), rapoChannelTeamMember.getKey());
                }
            }
        }
        // Runs even when no stored member was found.
        channelDAO.addChannelMember(rapoChannelTeamMember);
        reload();
    }

    /**
     * The dialog stores a new invite link itself but not a link switched off, so the team's invite
     * data is stored here in both cases.
     */
    @Override
    public void updateTeamInvite(RapoChannelTeam rapoChannelTeam) {
        channelDAO.updateChannelTeamJoinInvite(rapoChannelTeam);
        reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel, menu);
        // Owners delete, agents unsubscribe; admins (2) keep the menu resource's visibility.
        if (rapoChannel != null && rapoChannel.getcType() != 2) {
            menu.findItem(R.id.action_channel_delete).setVisible(rapoChannel.getcType() == 0);
            menu.findItem(R.id.action_channel_unsubscribe).setVisible(rapoChannel.getcType() != 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            closeActivity();
        } else if (itemId == R.id.action_channel_delete || itemId == R.id.action_channel_unsubscribe) {
            // Only the owner deletes the channel; anyone else leaves it.
            final boolean delete = itemId == R.id.action_channel_delete && rapoChannel.getcType() == 0;
            new AlertDialog.Builder(this)
                    .setTitle(delete ? "Delete Channel" : "Unsubscribe Channel")
                    .setMessage(delete ? "Are you sure, do you want to remove channel?" : "Are you sure, do you want to unsubscribe channel?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            leaveChannel(delete);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void leaveChannel(boolean delete) {
        // Deleting sends only the channel key; leaving also sends the user's account key, as both
        // ekey and userkey.
        Map<String, Object> data = new HashMap<>();
        data.put("chkey", channelKey);
        if (!delete) {
            data.put("ekey", loggedInUserId);
            data.put("userkey", loggedInUserId);
        }
        channelProgressbar.setVisibility(View.VISIBLE);
        // The flag picks which callable function runs.
        mFunctions.getHttpsCallable(delete ? "deleteChannel" : "agentUnsubscribe")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        // The progress bar is hidden before the result is checked, so it goes away
                        // on success and on failure alike.
                        channelProgressbar.setVisibility(View.GONE);
                        try {
                            // getResult throws when the call failed, and the cast throws on a
                            // result that is not a map; both reach the catch and then the failure
                            // toast.
                            Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            // String.valueOf turns a missing status into "null", which counts as a
                            // failure.
                            if (result != null && "ok".equals(String.valueOf(result.get("status")))) {
                                action = "delete";
                                closeActivity();
                                // The return skips the failure toast below.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(RapoChannelSettingsActivityView.this, "Request failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back goes through closeActivity, so a result is set on a back press too.
        closeActivity();
    }

    private void closeActivity() {
        Intent returnIntent = new Intent();
        // action is null unless a leave succeeded, and channel_fbid is null when the activity was
        // opened without a key.
        returnIntent.putExtra("action", action);
        returnIntent.putExtra("channel_fbid", channelKey);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
