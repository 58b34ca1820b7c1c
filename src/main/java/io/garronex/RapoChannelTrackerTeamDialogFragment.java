/*
 * Lets the user create or edit one tracker team of a channel by naming it, choosing some of the
 * channel's tracks or all tracks, and choosing members, then saves it through a Firebase callable
 * function and mirrors the result into the local database. onCreateView reads the arguments, wires
 * the listeners, then starts InitTask, which loads the stored team (or builds a new one) in the
 * background and builds the member picker. The shared field rapoChannelTeam and the two adapters
 * are set only after that loading, and the listeners and isValidTeam read them. The save button
 * validates the input, builds a JSON payload, and calls addChannelTeam or updateChannelTeam. On an
 * "ok" reply it writes the team and its members to the database, deletes members that were
 * dropped, notifies the registered callback and dismisses the dialog.
 */
package io.garronex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.TeamAddMemberStickyListAdapter;
import io.garronex.adapter.TeamTrackerSelectionAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoTeamMemberSearchItem;
import io.garronex.model.UserAccount;
import io.garronex.util.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Reads the arguments team_key, channel_cr_by, channel_key and channel_id; with no arguments the
 * keys stay null and channelId stays 0, and the loader then builds a new team.
 */
public class RapoChannelTrackerTeamDialogFragment extends DialogFragment {

    private static final String TAG = "@TrackerTeamDebug";
    private RelativeLayout trackerAllTracks;
    private RapoDBHelper dbHelper;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private UserAccount myAccount;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private RapoChannelDAO channelDAO;
    private FirebaseFunctions mFunctions;
    private LinearLayout panelSelectTeamTrackersStep, panelTeamTrackers, panelSelectTeamMembersStep, panelTeamMembers, panelTeamMemberSelection;
    private RecyclerView listTeamTrackers, listSelMembers;
    private StickyListHeadersListView listAvailTeamMembers;
    private ImageView imgSelectTrackerPagesStep, imgSelectTeamMembersStep, imgCloseChannelTeamPopup;
    private ImageView imgTrackerAllTracksSelect;
    private TextView labelTeamName, txtChannelTeamName;
    private EditText txtSearchTeamMember;
    private Button btnAddEmailMemberToTeam;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Needs a leading "+", then one to three digits from 1 to 9, then 10 to 14 digits.
     * "+911234567890" matches as "91" plus ten digits; a number without "+" never matches.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";
    private TeamAddMemberStickyListAdapter teamAddMemberStickyListAdapter;
    private String teamKey, channelCrBy, channelKey;
    private long channelId;
    private ImageView btnUpdateChannelTeam, btnDeleteChannelTeam, btnClearSearch;
    private TeamTrackerSelectionAdapter teamTrackerSelectionAdapter;
    private RapoChannelTeam rapoChannelTeam;
    /**
     * Indexed by service number minus one, so service 5 gives "track". serviceTypeMap holds the
     * reverse mapping for converting the name back after a save.
     */
    private String[] serviceTypes = {"chat", "call", "board", "circle", "track", "sports"};
    private Map<String, Integer> serviceTypeMap = new HashMap<String, Integer>();
    private View mainView;
    /**
     * Becomes true on the first touch of the name field, so the setText calls in onPostExecute do
     * not toggle the save button; onPostExecute sets that visibility itself.
     */
    private boolean isTeamNameTouched = false;

    /**
     * Set only through setTrackerTeamEventCallback, and used after a successful local save.
     */
    private TrackerTeamEventCallback trackerTeamEventCallback;
    private ProgressBar teamProgressbar;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a bare, untitled dialog holding an empty layout; DialogFragment then puts the
        // view returned by onCreateView into it as content.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(rl);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        // The transparent window background lets the inflated layout's own background show, and
        // MATCH_PARENT on both axes makes the dialog fill the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because DialogFragment attaches the returned view
        // itself.
        mainView = inflater.inflate(R.layout.rapo_channel_tracker_team, container, false);
        panelSelectTeamTrackersStep = mainView.findViewById(R.id.panelSelectTeamTrackersStep);
        imgSelectTrackerPagesStep = mainView.findViewById(R.id.imgSelectTrackerPagesStep);
        panelTeamTrackers = mainView.findViewById(R.id.panelTeamTrackers);
        panelSelectTeamMembersStep = mainView.findViewById(R.id.panelSelectTeamMembersStep);
        imgSelectTeamMembersStep = mainView.findViewById(R.id.imgSelectTeamMembersStep);
        panelTeamMembers = mainView.findViewById(R.id.panelTeamMembers);
        labelTeamName = mainView.findViewById(R.id.labelTeamName);
        btnUpdateChannelTeam = mainView.findViewById(R.id.btnUpdateChannelTeam);
        btnDeleteChannelTeam = mainView.findViewById(R.id.btnDeleteChannelTeam);
        imgCloseChannelTeamPopup = mainView.findViewById(R.id.imgCloseChannelTeamPopup);
        txtChannelTeamName = mainView.findViewById(R.id.txtChannelTeamName);
        listTeamTrackers = mainView.findViewById(R.id.listTeamTrackers);
        // Trackers scroll as a vertical list, while selected members below use a horizontal strip.
        LinearLayoutManager trackersLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        listTeamTrackers.setLayoutManager(trackersLayoutManager);

        txtSearchTeamMember = mainView.findViewById(R.id.txtSearchTeamMember);
        btnAddEmailMemberToTeam = mainView.findViewById(R.id.btnAddEmailMemberToTeam);
        btnClearSearch = mainView.findViewById(R.id.btnClearSearch);
        listAvailTeamMembers = mainView.findViewById(R.id.listAvailTeamMembers);

        panelTeamMemberSelection = mainView.findViewById(R.id.panelTeamMemberSelection);
        listSelMembers = mainView.findViewById(R.id.listSelMembers);
        LinearLayoutManager membersLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        listSelMembers.setLayoutManager(membersLayoutManager);

        teamProgressbar = mainView.findViewById(R.id.teamProgressbar);
        trackerAllTracks = mainView.findViewById(R.id.trackerAllTracks);
        imgTrackerAllTracksSelect = mainView.findViewById(R.id.imgTrackerAllTracksSelect);

        // The DAOs all share one database helper built from the application context, so they do
        // not hold the fragment's activity.
        dbHelper = RapoDBHelper.getRapoDBInstance(getContext().getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        mSession = new SessionManager(getContext().getApplicationContext()).getSharedPreferences();
        // Falls back to "" when no account key is stored; the loader then builds the owner entry
        // from the account that getUserAccount returns for that key.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        mFunctions = FirebaseFunctions.getInstance();

        // Must mirror serviceTypes, where position plus one is the number: "chat" is 1 and
        // "sports" is 6.
        serviceTypeMap.put("chat", 1);
        serviceTypeMap.put("call", 2);
        serviceTypeMap.put("board", 3);
        serviceTypeMap.put("circle", 4);
        serviceTypeMap.put("track", 5);
        serviceTypeMap.put("sports", 6);
        Bundle bundle = getArguments();
        // When there are no arguments, channelKey stays null and is passed as is to the track and
        // channel lookups.
        if (bundle != null) {
            teamKey = bundle.getString("team_key");
            channelCrBy = bundle.getString("channel_cr_by");
            channelKey = bundle.getString("channel_key");
            channelId = bundle.getLong("channel_id");
        }
        // Listeners are attached before loading starts; those that read rapoChannelTeam either
        // check it for null or run only after a user action.
        initListeners();
        InitTask initTask = new InitTask(channelDAO, userAccountDAO);
        // The order of the arguments matters: doInBackground reads index 0 as the team key, 1 as
        // the user id and 2 as the channel creator.
        initTask.execute(teamKey, loggedInUserId, channelCrBy);
        return mainView;
    }

    private void initListeners() {
        imgCloseChannelTeamPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // The two step headers act as an accordion: toggling one panel always collapses the other
        // and resets its arrow to point down.
        panelSelectTeamTrackersStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelTeamTrackers.getVisibility() == View.GONE) {
                    panelTeamTrackers.setVisibility(View.VISIBLE);
                    imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    panelTeamTrackers.setVisibility(View.GONE);
                    imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
                }
                panelTeamMembers.setVisibility(View.GONE);
                imgSelectTeamMembersStep.setImageResource(R.drawable.ic_arrow_down);
            }
        });

        panelSelectTeamMembersStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelTeamMembers.getVisibility() == View.GONE) {
                    panelTeamMembers.setVisibility(View.VISIBLE);
                    imgSelectTeamMembersStep.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    panelTeamMembers.setVisibility(View.GONE);
                    imgSelectTeamMembersStep.setImageResource(R.drawable.ic_arrow_down);
                }
                panelTeamTrackers.setVisibility(View.GONE);
                imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
            }
        });

        // Returning false lets the EditText still handle the touch for focus and cursor placement.
        txtChannelTeamName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTeamNameTouched = true;
                return false;
            }
        });

        txtChannelTeamName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The save button shows only when the name is non-empty, the user has touched the
                // field and isValidTeam passes.
                if (editable.toString().length() > 0 && isTeamNameTouched == true) {
                    if (isValidTeam()) {
                        btnUpdateChannelTeam.setVisibility(View.VISIBLE);
                    } else {
                        btnUpdateChannelTeam.setVisibility(View.GONE);
                    }
                } else {
                    btnUpdateChannelTeam.setVisibility(View.GONE);
                }
            }
        });

        trackerAllTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before InitTask delivers its result are ignored.
                if (rapoChannelTeam == null || teamTrackerSelectionAdapter == null) {
                    return;
                }
                // The visibility of the check image is the state of "all tracks": both isValidTeam
                // and the save handler read it, and the team flag is kept in step here.
                if (imgTrackerAllTracksSelect.getVisibility() == View.VISIBLE) {
                    imgTrackerAllTracksSelect.setVisibility(View.GONE);
                    rapoChannelTeam.setIsAllSelected(0);
                } else {
                    imgTrackerAllTracksSelect.setVisibility(View.VISIBLE);
                    rapoChannelTeam.setIsAllSelected(1);
                }
                // The adapter's clearSelection runs on both toggles, before the save button is
                // re-evaluated.
                teamTrackerSelectionAdapter.clearSelection();
                if (isValidTeam()) {
                    btnUpdateChannelTeam.setVisibility(View.VISIBLE);
                } else {
                    btnUpdateChannelTeam.setVisibility(View.GONE);
                }
            }
        });

        btnUpdateChannelTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Repeats the checks of isValidTeam so each failed rule can show its own
                    // message instead of silently hiding the button.
                    int isValidTracker = 0;
                    for (RapoChat chatTrack : rapoChannelTeam.getTrackerList()) {
                        if (chatTrack.getIsSelect() == 1) {
                            isValidTracker = 1;
                            break;
                        }
                    }
                    if (txtChannelTeamName.getText().toString().length() == 0) {
                        txtChannelTeamName.setError("Enter team name");
                        txtChannelTeamName.requestFocus();
                    } else if (isValidTracker == 0 && imgTrackerAllTracksSelect.getVisibility() == View.GONE) {
                        Toast.makeText(getContext(), "Select team tracker(s)", Toast.LENGTH_SHORT).show();
                    } else if (teamAddMemberStickyListAdapter.getSelectedGroupMembers().size() == 0) {
                        Toast.makeText(getContext(), "Select team member(s)", Toast.LENGTH_SHORT).show();
                    } else {

                        final JSONObject teamData = new JSONObject();
                        teamData.put("is_default", rapoChannelTeam.getIsDefault());
                        // The numeric service is turned into its name. A number outside 1 to 6
                        // throws here and lands in the outer catch, which only prints the stack
                        // trace.
                        teamData.put("service", serviceTypes[rapoChannelTeam.getService() - 1]);
                        teamData.put("name", txtChannelTeamName.getText().toString());
                        JSONArray selectedTrackers = new JSONArray();
                        int trackSize = 0;
                        for (RapoChat chatTrack : rapoChannelTeam.getTrackerList()) {
                            // Only selected tracks that have a chat key are sent. If none qualify,
                            // for example when all tracks is chosen, the array becomes ["ALL"].
                            if (chatTrack.getIsSelect() == 1 && chatTrack.getChatKey() != null) {
                                selectedTrackers.put(chatTrack.getChatKey());
                                trackSize++;
                            }
                        }
                        Log.d(TAG, "#" + trackSize);
                        if (selectedTrackers.length() == 0) {
                            selectedTrackers.put("ALL");
                        }
                        teamData.put("tracks", selectedTrackers);
                        final JSONObject teamMembers = new JSONObject();
                        JSONObject teamMemberData = null;
                        final List<RapoTeamMemberSearchItem> selTeamMemberList = teamAddMemberStickyListAdapter.getSelectedGroupMembers();
                        // Members are stored in a JSON object keyed by user key, so two entries
                        // with the same key collapse to the last one. Item type 1 is an existing
                        // team member and keeps its own status; type 2 is a contact and is sent
                        // with status 0. Other types are skipped.
                        for (RapoTeamMemberSearchItem rapoTeamMember : selTeamMemberList) {
                            teamMemberData = new JSONObject();
                            if (rapoTeamMember.getItemType() == 1) {
                                RapoChannelTeamMember teamMember = rapoTeamMember.getTeamMember();
                                teamMemberData.put("key", teamMember.getKey());
                                teamMemberData.put("name", teamMember.getName());
                                teamMemberData.put("color_code", teamMember.getColorCode());
                                teamMemberData.put("mobile_no", teamMember.getMobileNo() != null ? teamMember.getMobileNo() : "");
                                teamMemberData.put("logo_url", teamMember.getLogoUrl() != null && teamMember.getLogoUrl().length() > 0 ? teamMember.getLogoUrl() : "");
                                teamMemberData.put("role", rapoTeamMember.getRole());
                                teamMemberData.put("availability", 1);
                                teamMemberData.put("status", teamMember.getStatus());
                                teamMembers.put(teamMember.getKey(), teamMemberData);
                            } else if (rapoTeamMember.getItemType() == 2) {
                                Contact teamMember = rapoTeamMember.getContact();
                                teamMemberData.put("key", teamMember.getRapoUserId());
                                teamMemberData.put("name", teamMember.getDispName());
                                teamMemberData.put("color_code", teamMember.getColorCode());
                                teamMemberData.put("mobile_no", teamMember.getMobileNo() != null ? teamMember.getMobileNo() : "");
                                teamMemberData.put("logo_url", teamMember.getThumbUrl() != null && teamMember.getThumbUrl().length() > 0 ? teamMember.getThumbUrl() : "");
                                teamMemberData.put("role", rapoTeamMember.getRole());
                                teamMemberData.put("status", 0);
                                teamMemberData.put("availability", 1);
                                teamMembers.put(teamMember.getRapoUserId(), teamMemberData);
                            }
                        }
                        teamData.put("members", teamMembers);
                        Log.d(TAG, teamData.toString());
                        // The progress bar shows and the tick turns gray while the call runs; each
                        // failure branch in the completion handler restores the normal tick.
                        teamProgressbar.setVisibility(View.VISIBLE);
                        btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok_gray);

                        Map<String, Object> params = new HashMap<>();
                        params.put("chkey", channelKey);
                        params.put("teamdata", teamData.toString());
                        String functionName = "addChannelTeam";
                        // A positive local id means the team already exists: the call becomes
                        // updateChannelTeam and also sends teamkey. A new team, for example id 0,
                        // is sent as addChannelTeam with only chkey and teamdata.
                        if (rapoChannelTeam.getId() > 0) {
                            params.put("teamkey", rapoChannelTeam.getKey());
                            functionName = "updateChannelTeam";
                        }
                        Log.d(TAG, functionName + "@" + channelKey + "#" + params);
                        // Copied into a variable that is never reassigned so the anonymous
                        // listener can read it.
                        String finalFunctionName = functionName;
                        // The application context is captured now because the fragment may be
                        // detached when the call completes, and getContext() would then return
                        // null for the toasts.
                        final Context appContext = getContext().getApplicationContext();
                        mFunctions.getHttpsCallable(finalFunctionName)
                                .call(params)
                                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                        HashMap<String, String> resp = null;
                                        try {
                                            if (task.isSuccessful()) {
                                                // The reply data is treated as a map. A missing
                                                // "status" key or an unexpected type throws, and the
                                                // catch below reports it.
                                                resp = (HashMap<String, String>) task.getResult().getData();
                                                Log.d(TAG, "#RESP :" + resp);
                                                if (resp != null && resp.get("status").toString().equals("ok")) {
                                                    rapoChannelTeam.setName(txtChannelTeamName.getText().toString());
                                                    rapoChannelTeam.setChId(channelId);
                                                    rapoChannelTeam.setChKey(channelKey);
                                                    // A returned teamkey replaces the current key, which
                                                    // is "new" for a team built by InitTask; when none
                                                    // is returned the old key is kept.
                                                    if (resp.containsKey("teamkey")) {
                                                        rapoChannelTeam.setKey(resp.get("teamkey").toString());
                                                    }

                                                    rapoChannelTeam.setName(teamData.get("name").toString());
                                                    if (resp.containsKey("teamcolor")) {
                                                        rapoChannelTeam.setColorCode(resp.get("teamcolor").toString());
                                                    }

                                                    // The service goes from number to name and back to
                                                    // number via serviceTypeMap, so the stored value
                                                    // matches what was sent.
                                                    rapoChannelTeam.setService(serviceTypeMap.get(teamData.get("service").toString()));
                                                    rapoChannelTeam.setIsDefault(Integer.parseInt(teamData.get("is_default").toString()));
                                                    rapoChannelTeam.setCrBy(loggedInUserId);
                                                    rapoChannelTeam.setCrDate(System.currentTimeMillis());
                                                    // Invite fields are blanked only for teams that were
                                                    // not yet stored, so an update keeps its existing
                                                    // invite data.
                                                    if (rapoChannelTeam.getId() == 0) {
                                                        rapoChannelTeam.setInviteKey("");
                                                        rapoChannelTeam.setInviteMessage("");
                                                    }
                                                    // Pages data is always stored as an empty JSON array
                                                    // "[]", and tracks data is stored exactly as sent,
                                                    // including the ["ALL"] case.
                                                    rapoChannelTeam.setPagesData(new JSONArray().toString());
                                                    rapoChannelTeam.setTracksData(teamData.getJSONArray("tracks").toString());
                                                    // The stored copy must be read before addChannelTeam
                                                    // writes, because its member list is the old
                                                    // membership that is compared against below to find
                                                    // removed members.
                                                    RapoChannelTeam tmpRapoChannelTeam = channelDAO.getRapoChannelTeamByKey(rapoChannelTeam.getKey());
                                                    long tid = channelDAO.addChannelTeam(rapoChannelTeam);
                                                    if (tid > 0) {
                                                        rapoChannelTeam.setId(tid);
                                                        // After a positive row id, the tracker list is
                                                        // rebuilt from the stored tracks data through the
                                                        // DAO.
                                                        rapoChannelTeam.setTrackerList(channelDAO.getTeamTrackerList(channelDAO.getInWords(rapoChannelTeam.getTracksData())));
                                                        Log.d(TAG, "Team updated!!!" + teamMembers.names().length() + "#Tracks size:" + rapoChannelTeam.getTrackerList().size() + "#" + rapoChannelTeam.getTracksData());
                                                        JSONObject tmpTeamData = null;
                                                        for (int i = 0; i < teamMembers.names().length(); i++) {
                                                            tmpTeamData = teamMembers.getJSONObject(teamMembers.names().getString(i));
                                                            RapoChannelTeamMember rapoChannelTeamMember = new RapoChannelTeamMember();
                                                            rapoChannelTeamMember.setKey(tmpTeamData.getString("key"));
                                                            rapoChannelTeamMember.setChId(channelId);
                                                            rapoChannelTeamMember.setChKey(channelKey);
                                                            rapoChannelTeamMember.setTeamId(rapoChannelTeam.getId());
                                                            rapoChannelTeamMember.setTeamKey(rapoChannelTeam.getKey());
                                                            rapoChannelTeamMember.setName(tmpTeamData.getString("name"));
                                                            rapoChannelTeamMember.setColorCode(tmpTeamData.getString("color_code"));
                                                            rapoChannelTeamMember.setLogoUrl(tmpTeamData.getString("logo_url"));
                                                            // The logo image is not in the JSON, so the matching
                                                            // selected item is found by uid through the model's
                                                            // equals and its in-memory logo is copied over.
                                                            RapoTeamMemberSearchItem tmpRapoTeamMember = new RapoTeamMemberSearchItem();
                                                            tmpRapoTeamMember.setuId(tmpTeamData.getString("key"));
                                                            if (selTeamMemberList.contains(tmpRapoTeamMember)) {
                                                                tmpRapoTeamMember = selTeamMemberList.get(selTeamMemberList.indexOf(tmpRapoTeamMember));
                                                                if (tmpRapoTeamMember != null) {
                                                                    if (tmpRapoTeamMember.getItemType() == 1) {
                                                                        rapoChannelTeamMember.setLogo(tmpRapoTeamMember.getTeamMember().getLogo());
                                                                    } else if (tmpRapoTeamMember.getItemType() == 2) {
                                                                        rapoChannelTeamMember.setLogo(tmpRapoTeamMember.getContact().getPhotoThumbnail());
                                                                    }
                                                                }
                                                            }
                                                            rapoChannelTeamMember.setRole(tmpTeamData.getInt("role"));
                                                            rapoChannelTeamMember.setAvailability(tmpTeamData.getInt("availability"));
                                                            rapoChannelTeamMember.setStatus(tmpTeamData.getInt("status"));
                                                            // Each member written with a positive id is taken
                                                            // out of the old snapshot. What remains there are
                                                            // members who were dropped, and the in-memory list
                                                            // either replaces the equal entry or appends the
                                                            // member.
                                                            long tmid = channelDAO.addChannelTeamMember(rapoChannelTeamMember);
                                                            if (tmid > 0) {
                                                                rapoChannelTeamMember.setId(tmid);
                                                                Log.d(TAG, "Team member added!!!");
                                                                if (tmpRapoChannelTeam != null) {
                                                                    tmpRapoChannelTeam.getMemberList().remove(rapoChannelTeamMember);
                                                                }
                                                                if (rapoChannelTeam.getMemberList().contains(rapoChannelTeamMember)) {
                                                                    rapoChannelTeam.getMemberList().set(rapoChannelTeam.getMemberList().indexOf(rapoChannelTeamMember), rapoChannelTeamMember);
                                                                } else {
                                                                    rapoChannelTeam.getMemberList().add(rapoChannelTeamMember);
                                                                }
                                                            }
                                                        }

                                                        // The leftover snapshot members are deleted from the
                                                        // database and from the in-memory list. For example,
                                                        // old {A,B,C} and new {A,C,D} leave {B}, so only B
                                                        // is deleted.
                                                        if (tmpRapoChannelTeam != null) {
                                                            Log.d(TAG, "Remove members size :" + tmpRapoChannelTeam.getMemberList().size());
                                                            for (RapoChannelTeamMember tmpRapoChannelTeamMember : tmpRapoChannelTeam.getMemberList()) {
                                                                rapoChannelTeam.getMemberList().remove(tmpRapoChannelTeamMember);
                                                                channelDAO.deleteRapoChannelTeamMemberByKey(tmpRapoChannelTeam.getKey(), tmpRapoChannelTeamMember.getKey());
                                                                Log.d(TAG, "Member removed!!!");
                                                            }
                                                        }
                                                        // The callback must be set through
                                                        // setTrackerTeamEventCallback before a save
                                                        // succeeds, since it is called here unconditionally.
                                                        trackerTeamEventCallback.onTrackerTeamAddOrUpdateCallback(rapoChannelTeam);
                                                    }

                                                    // An "ok" status always ends here: the progress bar
                                                    // is hidden, the toast wording follows the function
                                                    // name, and the dialog is dismissed if it still
                                                    // exists, even when the local write returned no
                                                    // positive id.
                                                    teamProgressbar.setVisibility(View.GONE);
                                                    if(finalFunctionName.equals("updateChannelTeam")){
                                                        Toast.makeText(appContext, "Team updated successfully!!!", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        Toast.makeText(appContext, "Team created successfully!!!", Toast.LENGTH_SHORT).show();
                                                    }
                                                    if (getDialog() != null) {
                                                        getDialog().dismiss();
                                                    }
                                                } else {
                                                    // The server answered but not with "ok": the tick is
                                                    // restored so the user can try again.
                                                    Toast.makeText(appContext, "Error !!", Toast.LENGTH_SHORT).show();
                                                    teamProgressbar.setVisibility(View.GONE);
                                                    btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok);
                                                }
                                            } else {
                                                // The call itself failed; its exception message is
                                                // shown.
                                                Toast.makeText(appContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                                teamProgressbar.setVisibility(View.GONE);
                                                btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok);
                                            }
                                        } catch (Exception e) {
                                            teamProgressbar.setVisibility(View.GONE);
                                            btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok);
                                            Toast.makeText(appContext, "Error " + e.getMessage() + "!!", Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Applies the same three rules as the save handler without messages. It dereferences
     * rapoChannelTeam and the member adapter, so it works only after loading has set both.
     */
    private boolean isValidTeam() {
        boolean isValidTracker = false;
        for (RapoChat chatTrack : rapoChannelTeam.getTrackerList()) {
            if (chatTrack.getIsSelect() == 1) {
                isValidTracker = true;
                break;
            }
        }
        if (txtChannelTeamName.getText().toString().length() == 0) {
            return false;
        } else if (isValidTracker == false && imgTrackerAllTracksSelect.getVisibility() == View.GONE) {
            return false;
        } else if (teamAddMemberStickyListAdapter.getSelectedGroupMembers().size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * A non-static inner task, so it can read and set the fragment's fields; the channel DAO is
     * reached through a weak reference.
     */
    private class InitTask extends AsyncTask<String, Void, RapoChannelTeam> {

        private WeakReference<RapoChannelDAO> rapoChannelDAOWeakReference;
        private WeakReference<UserAccountDAO> userAccountDAOWeakReference;

        public InitTask(RapoChannelDAO channelDAO, UserAccountDAO aUserAccountDAO) {
            this.rapoChannelDAOWeakReference = new WeakReference<RapoChannelDAO>(channelDAO);
            this.userAccountDAOWeakReference = new WeakReference<UserAccountDAO>(aUserAccountDAO);
        }

        @Override
        protected RapoChannelTeam doInBackground(String... strings) {
            // Stays null if an exception is thrown before the team is loaded or created, and that
            // null is what onPostExecute receives.
            RapoChannelTeam rapoChannelTeam = null;
            try {
                Log.d(TAG, "~~~~Null come here :" + strings.length + "#" + strings);
                UserAccount myAccount = userAccountDAO.getUserAccount(strings[1]);
                //Step-1 : Load channel team details
                if (strings[0] != null) {
                    rapoChannelTeam = rapoChannelDAOWeakReference.get().getRapoChannelTeamByKey(strings[0]);
                }
                // Either no key was given or no stored team matched it: a new team is built with
                // service 5 ("track") and the placeholder key "new".
                if (rapoChannelTeam == null) {
                    Log.d(TAG, "!!!Null ");
                    rapoChannelTeam = new RapoChannelTeam();
                    rapoChannelTeam.setService(5);
                    rapoChannelTeam.setKey("new");
                }
                // Computed from the stored tracker list before it is replaced: a team with no
                // stored trackers, such as a new one, starts with all tracks selected.
                rapoChannelTeam.setIsAllSelected(rapoChannelTeam.getTrackerList().size() == 0 ? 1 : 0);
                // Every track of the channel is loaded, and those the team already has (matched
                // through the model's equals) are marked selected. The team's list then becomes
                // the full channel list, so the adapter shows every track with its checks.
                List<RapoChat> trackerList = rapoChannelDAOWeakReference.get().getChannelTracks(channelKey, "");
                for (RapoChat tmpRapoChat : trackerList) {
                    if (rapoChannelTeam.getTrackerList().contains(tmpRapoChat)) {
                        tmpRapoChat.setIsSelect(1);
                    }
                }
                rapoChannelTeam.setTrackerList(trackerList);
                List<RapoTeamMemberSearchItem> rapoTeamMemberList = new ArrayList<>();

                //Step-2 : Load logged-in user as a team member
                RapoChannelTeamMember owner = new RapoChannelTeamMember();
                owner.setKey(strings[1]);
                owner.setName(myAccount.getUserName());
                owner.setColorCode(myAccount.getColorCode());
                owner.setLogo(myAccount.getPhoto());
                owner.setLogoUrl(myAccount.getPhoto_url());
                // The logged-in user gets role 1 and status 1 only if they created the channel.
                if (owner.getKey().equals(strings[2])) {
                    owner.setRole(1);
                    owner.setStatus(1);
                }
                // If the user is already a member, the stored role overrides the one set above,
                // and the owner entry is added only when absent.
                if (rapoChannelTeam.getMemberList().contains(owner)) {
                    owner.setRole(rapoChannelTeam.getMemberList().get(rapoChannelTeam.getMemberList().indexOf(owner)).getRole());
                }
                if (!rapoChannelTeam.getMemberList().contains(owner)) {
                    rapoChannelTeam.getMemberList().add(owner);
                }

                //Step-3 : Load channel existing team members
                if (rapoChannelTeam.getMemberList().size() > 0) {
                    // Builds the preselected picker entries from the team members, with ids
                    // counting up from 1. An id is used only when an entry is added, so a
                    // duplicate leaves no gap.
                    int id = 1;
                    for (RapoChannelTeamMember teamMember : rapoChannelTeam.getMemberList()) {
                        RapoTeamMemberSearchItem memberSearchItem = new RapoTeamMemberSearchItem();
                        memberSearchItem.setId(id);
                        memberSearchItem.setItemType(1);
                        memberSearchItem.setuId(teamMember.getKey());
                        memberSearchItem.setType(0);
                        // The user's own entry gets the current account photo, so a changed photo
                        // shows instead of the stored one.
                        if (teamMember.getKey().equals(strings[1]) && myAccount.getPhoto() != null) {
                            teamMember.setLogo(myAccount.getPhoto());
                            teamMember.setLogoUrl(myAccount.getPhoto_url());
                        }
                        memberSearchItem.setTeamMember(teamMember);
                        memberSearchItem.setRole(teamMember.getRole());
                        if (!rapoTeamMemberList.contains(memberSearchItem)) {
                            rapoTeamMemberList.add(memberSearchItem);
                            id++;
                        }
                    }
                }
                // Builds the member picker with an empty search; the adapter itself is created on
                // the UI thread inside that method.
                getTeamMembersBySearch("", rapoChannelTeam, rapoTeamMemberList);
            } catch (Exception e) {
                Log.d(TAG, "Team Error :" + e.getMessage());
                e.printStackTrace();
            }
            Log.d(TAG, "Null come here :" + rapoChannelTeam);
            return rapoChannelTeam;
        }

        @Override
        protected void onPostExecute(RapoChannelTeam aRapoChannelTeam) {
            // Runs on the UI thread; from here on, listeners and isValidTeam can use the team.
            rapoChannelTeam = aRapoChannelTeam;
            // A stored team (positive id) shows its name and all-tracks state and hides the save
            // button until an edit. Anything else is treated as new: it gets a unique default name
            // and the save button is visible.
            if (aRapoChannelTeam != null && aRapoChannelTeam.getId() > 0) {
                labelTeamName.setText(aRapoChannelTeam.getName());
                txtChannelTeamName.setText(aRapoChannelTeam.getName());
                if (aRapoChannelTeam.getIsAllSelected() == 1) {
                    imgTrackerAllTracksSelect.setVisibility(View.VISIBLE);
                } else {
                    imgTrackerAllTracksSelect.setVisibility(View.GONE);
                }
                btnUpdateChannelTeam.setVisibility(View.GONE);
                Log.d(TAG, rapoChannelTeam.getIsAllSelected() + "#@#" + aRapoChannelTeam.getTrackerList().size() + "#" + aRapoChannelTeam.getTracksData());
            } else {
                RapoChannel rapoChannel = channelDAO.getRapoChannelByKey(channelKey);
                labelTeamName.setText("New Tracker Team");
                txtChannelTeamName.setText(getDefaultTeamUniqueName(rapoChannel));
                btnUpdateChannelTeam.setVisibility(View.VISIBLE);
            }
            // The adapter works on the team's full tracker list, so selection changes it makes are
            // what the save handler reads.
            teamTrackerSelectionAdapter = new TeamTrackerSelectionAdapter(aRapoChannelTeam.getTrackerList(), teamTrackerSelectionCallbacks);
            listTeamTrackers.setAdapter(teamTrackerSelectionAdapter);
        }
    }

    /**
     * Starts from "Track team" plus the team count plus one, so two existing teams give "Track
     * team3". Each clash appends "-1" and the scan repeats until a full pass finds no match:
     * "Track team3", then "Track team3-1", then "Track team3-1-1".
     */
    private String getDefaultTeamUniqueName(RapoChannel rapoChannel) {
        String defaultTeamName = "Track team" + (rapoChannel.getTrackerTeamList().size() + 1);
        boolean isDupTeamName = true;
        while (isDupTeamName) {
            isDupTeamName = false;
            for (RapoChannelTeam teamNode : rapoChannel.getTrackerTeamList()) {
                if (teamNode.getName().equals(defaultTeamName) || (teamNode.getName().equals(defaultTeamName) && (rapoChannel.getTrackerTeamList().size() - 1) == rapoChannel.getTrackerTeamList().indexOf(teamNode))) {
                    defaultTeamName = teamNode.getName() + "-1";
                    isDupTeamName = true;
                }
            }
        }
        return defaultTeamName;
    }


    /**
     * Matches member names by case-insensitive substring; an empty search matches every member.
     */
    private List<RapoChannelTeamMember> getTeamMemberSearchList(RapoChannelTeam aRapoChannelTeam, String searchTxt) {
        List<RapoChannelTeamMember> tmpAddTeamMemberSearchlist = new ArrayList<RapoChannelTeamMember>();
        for (RapoChannelTeamMember channelTeamMember : aRapoChannelTeam.getMemberList()) {
            if (channelTeamMember.getName().toLowerCase().contains(searchTxt.toLowerCase())) {
                tmpAddTeamMemberSearchlist.add(channelTeamMember);
            }
        }
        return tmpAddTeamMemberSearchlist;
    }

    /**
     * Merges members (item type 1) and then contacts (item type 2) into one list with running ids.
     * Entries equal to one already added are skipped without using an id.
     */
    private List<RapoTeamMemberSearchItem> getTeamMembersSearchItemList(List<RapoChannelTeamMember> teamMemberSearchItemList, List<Contact> contactList) {
        List<RapoTeamMemberSearchItem> tmpTeamMemberSearchItemList = new ArrayList<RapoTeamMemberSearchItem>();
        int id = 1;
        for (RapoChannelTeamMember rapoChannelTeamMember : teamMemberSearchItemList) {
            RapoTeamMemberSearchItem tmpRapoTeamMember = new RapoTeamMemberSearchItem();
            tmpRapoTeamMember.setId(id);
            tmpRapoTeamMember.setuId(rapoChannelTeamMember.getKey());
            tmpRapoTeamMember.setItemType(1);
            tmpRapoTeamMember.setType(0);
            tmpRapoTeamMember.setTeamMember(rapoChannelTeamMember);
            tmpRapoTeamMember.setRole(rapoChannelTeamMember.getRole());
            if (!tmpTeamMemberSearchItemList.contains(tmpRapoTeamMember)) {
                tmpTeamMemberSearchItemList.add(tmpRapoTeamMember);
                id++;
            }
        }

        for (Contact contact : contactList) {
            RapoTeamMemberSearchItem tmpRapoTeamMember = new RapoTeamMemberSearchItem();
            tmpRapoTeamMember.setId(id);
            // Contacts of type 1 or 2 that have a user id use it as uid. Otherwise the mobile
            // number is used, then the email; if both are null, uid stays unset. Contacts start
            // with role 1.
            if ((contact.getType() == 1 || contact.getType() == 2) && contact.getRapoUserId() != null) {
                tmpRapoTeamMember.setuId(contact.getRapoUserId());
            } else {
                if (contact.getMobileNo() != null) {
                    tmpRapoTeamMember.setuId(contact.getMobileNo());
                } else if (contact.getEmail() != null) {
                    tmpRapoTeamMember.setuId(contact.getEmail());
                }
            }
            tmpRapoTeamMember.setItemType(2);
            tmpRapoTeamMember.setType(contact.getType());
            tmpRapoTeamMember.setContact(contact);
            tmpRapoTeamMember.setRole(1);
            if (!tmpTeamMemberSearchItemList.contains(tmpRapoTeamMember)) {
                tmpTeamMemberSearchItemList.add(tmpRapoTeamMember);
                id++;
            }
        }
        return tmpTeamMemberSearchItemList;
    }


    /**
     * Produces three headers, where the group index also serves as the type: header 0 counts the
     * matched team members, and headers 1 and 2 count contacts of type 1 and 2. The count comes
     * from the DAO only when no contact list is given.
     */
    private ArrayList<ListGroup> getAddGroupMemberHeaderList(List<RapoChannelTeamMember> rapoChannelTeamMemberList, List<Contact> contactList) {
        ArrayList<ListGroup> items = new ArrayList<>();
        String[] headerList = {"TEAM MEMBERS", "MY RAPOS", "PEOPLE ON RAPO"};
        int count = 0;
        for (int i = 0; i < headerList.length; i++) {
            if (i == 0) {
                count = rapoChannelTeamMemberList.size();
            } else {
                if (contactList == null)
                    count = contactDAO.getContactsTypeCount(String.valueOf(i));
                else
                    count = getMemberHeaderTypeCount(i, contactList);
            }
            Log.d("@ChannelGroup", i + "#" + headerList[i] + "#" + count);
            items.add(new ListGroup(i, i, headerList[i], count));
        }
        return items;
    }


    /**
     * Counts contacts whose type equals typeId; for example, types [1,2,1] and typeId 1 give 2.
     */
    private int getMemberHeaderTypeCount(int typeId, List<Contact> contactList) {
        int count = 0;
        for (int i = 0; i < contactList.size(); i++) {
            if (contactList.get(i).getType() == typeId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs on InitTask's background thread. It gathers the matched members and the contacts of
     * types 1 and 2, then posts the adapter creation to the UI thread.
     */
    private void getTeamMembersBySearch(String searchStr, RapoChannelTeam aRapoChannelTeam, List<RapoTeamMemberSearchItem> selTeamMemberList) {
        final List<RapoChannelTeamMember> addTeamMemberSearchlist = getTeamMemberSearchList(aRapoChannelTeam, searchStr);
        final List<Contact> contactList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2"}, searchStr);

        Log.d("@ChannelTeamMember", addTeamMemberSearchlist.size() + "###" + contactList.size());
        // For a stored team with members, contacts who are already members are removed, so each
        // person appears once, under the team members header.
        if (aRapoChannelTeam.getId() > 0 && aRapoChannelTeam.getMemberList().size() > 0) {
            Iterator<Contact> iter = contactList.iterator();
            while (iter.hasNext()) {
                Contact contact = iter.next();
                RapoChannelTeamMember tmpRapoChannelTeamMember = new RapoChannelTeamMember();
                tmpRapoChannelTeamMember.setKey(contact.getRapoUserId());
                if (aRapoChannelTeam.getMemberList().contains(tmpRapoChannelTeamMember)) {
                    iter.remove();
                    Log.d("@PageGroup", "Contact removed:" + tmpRapoChannelTeamMember.getKey());
                }
                RapoTeamMemberSearchItem tmpRapoTeamMember = new RapoTeamMemberSearchItem();
                tmpRapoTeamMember.setId((int) contact.getId());
                tmpRapoTeamMember.setItemType(2);
                tmpRapoTeamMember.setuId(contact.getRapoUserId());
                tmpRapoTeamMember.setType(0);
                tmpRapoTeamMember.setContact(contact);
                tmpRapoTeamMember.setRole(contact.getRole());
                if (selTeamMemberList.contains(tmpRapoChannelTeamMember)) {
                    selTeamMemberList.remove(tmpRapoChannelTeamMember);
                }
            }
        }
        // The merged list and the header counts are both built after that removal, so they agree.
        final List<RapoTeamMemberSearchItem> groupMemberSearchItemList = getTeamMembersSearchItemList(addTeamMemberSearchlist, contactList);
        Log.d("@ChannelTeamMember", "Merge size:" + groupMemberSearchItemList.size());
        final List<ListGroup> listGroups = getAddGroupMemberHeaderList(addTeamMemberSearchlist, contactList);

        // Adapters and views may only be touched on the UI thread, so this step is posted from the
        // background task.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                teamAddMemberStickyListAdapter = new TeamAddMemberStickyListAdapter(getContext(),
                        5, groupMemberSearchItemList, listGroups, searchStr, selTeamMemberList, loggedInUserId, contactDAO, mainView, btnUpdateChannelTeam);
                listAvailTeamMembers.setAdapter(teamAddMemberStickyListAdapter);
                // The add-by-email button appears only when the search looks like an email or
                // phone number and nothing matched; the empty search used when loading never shows
                // it.
                if (searchStr != null && (searchStr.matches(emailPattern) || searchStr.matches(phonePattern)) && groupMemberSearchItemList.size() == 0) {
                    btnAddEmailMemberToTeam.setVisibility(View.VISIBLE);
                } else {
                    btnAddEmailMemberToTeam.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Picking or unpicking any single tracker turns all tracks off, both in the team flag and in
     * the check image, and then re-evaluates the save button.
     */
    private TeamTrackerSelectionAdapter.TeamTrackerSelectionCallbacks teamTrackerSelectionCallbacks = new TeamTrackerSelectionAdapter.TeamTrackerSelectionCallbacks() {
        @Override
        public void onTrackerSelectionChange(RapoChat rapoChat) {

            rapoChannelTeam.setIsAllSelected(0);
            imgTrackerAllTracksSelect.setVisibility(View.GONE);
            if (isValidTeam()) {
                btnUpdateChannelTeam.setVisibility(View.VISIBLE);
            } else {
                btnUpdateChannelTeam.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The registered listener is called after a successful save, before the dialog is dismissed.
     */
    public void setTrackerTeamEventCallback(TrackerTeamEventCallback trackerTeamEventCallback) {
        this.trackerTeamEventCallback = trackerTeamEventCallback;
    }

    /**
     * The add-or-update method receives the in-memory team after the local write, with its id,
     * key, trackers and members refreshed.
     */
    public interface TrackerTeamEventCallback {
        void onTrackerTeamAddOrUpdateCallback(RapoChannelTeam rapoChannelTeam);

        void onTrackerTeamDelete(RapoChannelTeam rapoChannelTeam);
    }
}
