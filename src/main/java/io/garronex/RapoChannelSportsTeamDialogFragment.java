/*
 * Shows a full-screen dialog for creating or editing one sports team of a channel. An InitTask
 * loads the team, the channel's tournaments and the candidate members off the main thread, then
 * binds the tournament and member adapters. The user sets a name, picks either specific
 * tournaments or all of them, and picks members; the save button appears only while isValidTeam
 * holds. Saving sends the team as JSON to the addChannelTeam or updateChannelTeam callable
 * function. When the reply is ok, the team and its members are written to the local database,
 * members no longer selected are deleted, and the host callback gets the saved team. The
 * rapoChannelTeam field and the two adapters are the state shared between the listeners, the task
 * and the save path.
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

import io.garronex.adapter.RapoChannelTeamTournamentListAdapter;
import io.garronex.adapter.TeamAddMemberStickyListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoTeamMemberSearchItem;
import io.garronex.model.RapoTournament;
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

public class RapoChannelSportsTeamDialogFragment extends DialogFragment {

    private static final String TAG = "@SportsTeamDebug";
    private View mainView;
    private LinearLayout panelSelectTeamMembersStep,panelSelectTeamTournamentsStep,panelTeamTournaments,panelTeamMembers;
    private ImageView imgSelectTeamMembersStep,imgSelectSportsTournamentsStep,btnUpdateChannelTeam,btnDeleteChannelTeam,imgCloseChannelTeamPopup;
    private TextView labelTeamName,txtChannelTeamName;
    private RecyclerView listTeamTournaments;
    private EditText txtSearchTeamMember;
    private Button btnAddEmailMemberToTeam;
    private ImageView btnClearSearch;
    private StickyListHeadersListView listAvailTeamMembers;
    private LinearLayout panelTeamMemberSelection;
    private RecyclerView listSelMembers;
    private ProgressBar teamProgressbar;
    private RelativeLayout sportsAllTournaments;
    private ImageView imgSportsAllTournamentsSelect;

    private String teamKey;
    private long channelId;
    private String channelKey,channelCrBy;
    private String loggedInUserId;
    private SportsTeamEventCallback sportsTeamEventCallback;
    private InitTask initTask;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private UserAccount myAccount;
    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;
    private RapoChannelTeamTournamentListAdapter rapoChannelTeamTournamentListAdapter;
    private RapoChannelTeamTournamentListAdapter.RapoChannelTeamTournamentSelectListener rapoChannelTeamTournamentSelectListener;
    private TeamAddMemberStickyListAdapter teamAddMemberStickyListAdapter;
    /**
     * Matches a local part of letters, digits and _-+ characters, with optional dot-separated
     * parts, then @, a domain, and a final label of two or more letters. getTeamMembersBySearch
     * uses it to decide whether an unmatched search can be added as a new member.
     */
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Requires a leading +, one to three digits from 1 to 9, and then 10 to 14 further digits,
     * with no spaces or separators.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";

    private FirebaseFunctions mFunctions = null;
    private SharedPreferences mSession;
    /**
     * Ordered so that index service-1 gives the service name sent to the server; for example,
     * service 6 maps to index 5, "sports". serviceTypeMap, filled in onCreateView, is the reverse
     * lookup.
     */
    private String[] serviceTypes = {"chat","call","board","circle","track","sports"};
    private Map<String,Integer> serviceTypeMap;

    /**
     * Stays null until InitTask.onPostExecute assigns it. The listeners that read it rely on the
     * adapters, which are also only built at that point.
     */
    private RapoChannelTeam rapoChannelTeam;
    /**
     * Set on the first touch of the name field, so that text placed by code in onPostExecute does
     * not by itself count as an edit that reveals the save button.
     */
    private boolean isTeamNameTouched = false;

    public RapoChannelSportsTeamDialogFragment(){
        /* Must have an empty constructor */
        serviceTypeMap = new HashMap<>();
        // This listener is created before any view exists. It is only invoked by the tournament
        // adapter, which onPostExecute builds after the views are bound, so the view fields it
        // uses are set by the time it runs.
        rapoChannelTeamTournamentSelectListener = new RapoChannelTeamTournamentListAdapter.RapoChannelTeamTournamentSelectListener() {
            @Override
            public void onTournamentClickHandler(RapoTournament rapoTournament) {
                // Choosing one tournament turns off the all-tournaments mode, so the two kinds of
                // choice stay mutually exclusive; the sportsAllTournaments click clears the
                // adapter selection for the same reason.
                rapoChannelTeam.setIsAllSelected(0);
                imgSportsAllTournamentsSelect.setVisibility(View.GONE);
                if(isValidTeam()){
                    btnUpdateChannelTeam.setVisibility(View.VISIBLE);
                }else{
                    btnUpdateChannelTeam.setVisibility(View.GONE);
                }
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // An empty placeholder root. DialogFragment then installs the view returned by
        // onCreateView as the dialog's content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // A transparent background and MATCH_PARENT size let the inflated layout fill the whole
        // screen without the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.rapo_channel_sports_team, container, false);

        panelSelectTeamTournamentsStep = (LinearLayout) mainView.findViewById(R.id.panelSelectTeamTournamentsStep);
        imgSelectSportsTournamentsStep = (ImageView) mainView.findViewById(R.id.imgSelectSportsTournamentsStep);
        panelTeamTournaments = (LinearLayout) mainView.findViewById(R.id.panelTeamTournaments);
        panelSelectTeamMembersStep = (LinearLayout) mainView.findViewById(R.id.panelSelectTeamMembersStep);
        imgSelectTeamMembersStep = (ImageView) mainView.findViewById(R.id.imgSelectTeamMembersStep);
        panelTeamMembers = (LinearLayout) mainView.findViewById(R.id.panelTeamMembers);
        labelTeamName = (TextView) mainView.findViewById(R.id.labelTeamName);
        btnUpdateChannelTeam = (ImageView) mainView.findViewById(R.id.btnUpdateChannelTeam);
        btnDeleteChannelTeam = (ImageView) mainView.findViewById(R.id.btnDeleteChannelTeam);
        imgCloseChannelTeamPopup = (ImageView) mainView.findViewById(R.id.imgCloseChannelTeamPopup);
        txtChannelTeamName = (TextView) mainView.findViewById(R.id.txtChannelTeamName);
        listTeamTournaments = (RecyclerView) mainView.findViewById(R.id.listTeamTournaments);
        // Both the tournament list and the selected-members list scroll horizontally.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(),RecyclerView.HORIZONTAL,false);
        listTeamTournaments.setLayoutManager(mLayoutManager);
        txtSearchTeamMember = (EditText) mainView.findViewById(R.id.txtSearchTeamMember);
        btnAddEmailMemberToTeam = (Button) mainView.findViewById(R.id.btnAddEmailMemberToTeam);
        btnClearSearch = (ImageView) mainView.findViewById(R.id.btnClearSearch);
        listAvailTeamMembers = (StickyListHeadersListView) mainView.findViewById(R.id.listAvailTeamMembers);
        panelTeamMemberSelection = (LinearLayout) mainView.findViewById(R.id.panelTeamMemberSelection);
        listSelMembers = (RecyclerView) mainView.findViewById(R.id.listSelMembers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(),RecyclerView.HORIZONTAL,false);
        listSelMembers.setLayoutManager(layoutManager);
        teamProgressbar = (ProgressBar) mainView.findViewById(R.id.teamProgressbar);
        sportsAllTournaments = (RelativeLayout) mainView.findViewById(R.id.sportsAllTournaments);
        imgSportsAllTournamentsSelect = (ImageView) mainView.findViewById(R.id.imgSportsAllTournamentsSelect);

        dbHelper = RapoDBHelper.getRapoDBInstance(getContext().getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        mSession = new SessionManager(getContext().getApplicationContext()).getSharedPreferences();
        // Reads the signed-in account key from the session, with "" if none is stored. The same
        // key is used as a member key and as the creator key on saved teams.
        loggedInUserId = mSession.getString("rapoAccountKey","");
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        mFunctions = FirebaseFunctions.getInstance();
        // The codes are 1-based and mirror the serviceTypes order, so the save path can turn a
        // reply's service name back into its number.
        serviceTypeMap.put("chat",1);
        serviceTypeMap.put("call",2);
        serviceTypeMap.put("board",3);
        serviceTypeMap.put("circle",4);
        serviceTypeMap.put("track",5);
        serviceTypeMap.put("sports",6);

        Bundle args = getArguments();
        // Without arguments, teamKey stays null and channelKey stays unset. InitTask then treats
        // the dialog as creating a new team.
        if(args != null){
            this.teamKey = args.getString("team_key");
            this.channelCrBy = args.getString("channel_cr_by");
            this.channelKey = args.getString("channel_key");
            this.channelId = args.getLong("channel_id");
        }
        // Listeners are attached before the task starts. They guard against, or cannot fire
        // before, the team is loaded.
        initListeners();
        initTask = new InitTask(channelDAO,userAccountDAO);
        // The parameter order is fixed: params[0] is the team key, params[1] is the signed-in user
        // and params[2] is the channel creator, as doInBackground reads them.
        initTask.execute(teamKey,loggedInUserId,channelCrBy);
        return mainView;
    }

    private void initListeners(){
        imgCloseChannelTeamPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Accordion behaviour: opening or closing the tournaments panel always collapses the
        // members panel and resets its arrow.
        panelSelectTeamTournamentsStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(panelTeamTournaments.getVisibility() == View.GONE){
                    panelTeamTournaments.setVisibility(View.VISIBLE);
                    imgSelectSportsTournamentsStep.setImageResource(R.drawable.ic_arrow_up);
                }else{
                    panelTeamTournaments.setVisibility(View.GONE);
                    imgSelectSportsTournamentsStep.setImageResource(R.drawable.ic_arrow_down);
                }
                panelTeamMembers.setVisibility(View.GONE);
                imgSelectTeamMembersStep.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        // Mirror of the tournaments toggle: the members panel opens or closes and always collapses
        // the tournaments panel.
        panelSelectTeamMembersStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(panelTeamMembers.getVisibility() == View.GONE){
                    panelTeamMembers.setVisibility(View.VISIBLE);
                    imgSelectTeamMembersStep.setImageResource(R.drawable.ic_arrow_up);
                }else{
                    panelTeamMembers.setVisibility(View.GONE);
                    imgSelectTeamMembersStep.setImageResource(R.drawable.ic_arrow_down);
                }
                panelTeamTournaments.setVisibility(View.GONE);
                imgSelectSportsTournamentsStep.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        txtChannelTeamName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTeamNameTouched = true;
                // Returning false leaves the touch unconsumed, so the field still focuses and
                // edits normally.
                return false;
            }
        });
        txtChannelTeamName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if((s.toString().length() > 0 &&  isTeamNameTouched)){
                    if(isValidTeam()){
                        btnUpdateChannelTeam.setVisibility(View.VISIBLE);
                    }else{
                        btnUpdateChannelTeam.setVisibility(View.GONE);
                    }
                }else{
                    btnUpdateChannelTeam.setVisibility(View.GONE);
                }

            }
        });
        sportsAllTournaments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before InitTask has delivered the team and built the adapter is ignored.
                if(rapoChannelTeam == null || rapoChannelTeamTournamentListAdapter == null){
                    return;
                }
                // Toggles all-tournaments mode, using the checkmark's visibility as the current
                // state, and stores 1 or 0 in the team's isAllSelected flag.
                if(imgSportsAllTournamentsSelect.getVisibility() == View.VISIBLE){
                    imgSportsAllTournamentsSelect.setVisibility(View.GONE);
                    rapoChannelTeam.setIsAllSelected(0);
                }else{
                    imgSportsAllTournamentsSelect.setVisibility(View.VISIBLE);
                    rapoChannelTeam.setIsAllSelected(1);
                }
                rapoChannelTeamTournamentListAdapter.clearSelection();
                if(isValidTeam()){
                    btnUpdateChannelTeam.setVisibility(View.VISIBLE);
                }else{
                    btnUpdateChannelTeam.setVisibility(View.GONE);
                }
            }
        });
        btnUpdateChannelTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The checks run in order, and only the first failure is reported: an empty
                    // name, then no tournament chosen and all mode off, then no selected members.
                    boolean isValidTournament = false;
                    for(RapoTournament tournament : rapoChannelTeam.getTournamentList()){
                        if(tournament.getIsSelect() == 1){
                            isValidTournament = true;
                            break;
                        }
                    }
                    if(txtChannelTeamName.getText().toString().length() == 0){
                        txtChannelTeamName.setError("Enter team name");
                        txtChannelTeamName.requestFocus();
                    }else if(!isValidTournament && imgSportsAllTournamentsSelect.getVisibility() == View.GONE){
                        Toast.makeText(getContext(),"Select team tournament(s)",Toast.LENGTH_SHORT).show();
                    }else if(teamAddMemberStickyListAdapter.getSelectedGroupMembers().size() == 0){
                        Toast.makeText(getContext(),"Select team member(s)",Toast.LENGTH_SHORT).show();
                    }else{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("is_default",rapoChannelTeam.getIsDefault());
                        // getService() is 1-based, so a sports team with service 6 sends
                        // serviceTypes[5], "sports".
                        jsonObject.put("service",serviceTypes[rapoChannelTeam.getService()-1]);
                        jsonObject.put("name",txtChannelTeamName.getText().toString());
                        JSONArray tournaments = new JSONArray();
                        int count = 0;
                        for(RapoTournament tournament : rapoChannelTeam.getTournamentList()){
                            // Only selected tournaments with a key are sent. If none qualify,
                            // which is the case in all-tournaments mode after clearSelection, the
                            // array becomes ["ALL"].
                            if(tournament.getIsSelect() == 1 && tournament.getKey() != null){
                                tournaments.put(tournament.getKey());
                                count++;
                            }
                        }
                        Log.d(TAG,"#"+count);
                        if(tournaments.length() == 0){
                            tournaments.put("ALL");
                        }
                        jsonObject.put("tournaments",tournaments);
                        // Members are keyed by user key, so two selected items with the same key
                        // collapse into one entry, and the later one wins.
                        final JSONObject membersJson = new JSONObject();
                        final List<RapoTeamMemberSearchItem> selTeamMembers = teamAddMemberStickyListAdapter.getSelectedGroupMembers();
                        for(RapoTeamMemberSearchItem teamMemberSearchItem : selTeamMembers){
                            JSONObject memberJson = new JSONObject();
                            // Item type 1 is an existing team member and keeps its stored status.
                            // Item type 2 is a contact, identified by its rapo user id and sent
                            // with status 0. Both types are sent with availability 1, and absent
                            // mobile numbers and logo URLs are sent as "".
                            if(teamMemberSearchItem.getItemType() == 1){
                                RapoChannelTeamMember teamMember = teamMemberSearchItem.getTeamMember();
                                memberJson.put("key",teamMember.getKey());
                                memberJson.put("name",teamMember.getName());
                                memberJson.put("color_code",teamMember.getColorCode());
                                memberJson.put("mobile_no",teamMember.getMobileNo() != null ? teamMember.getMobileNo() : "");
                                memberJson.put("logo_url",teamMember.getLogoUrl() != null && teamMember.getLogoUrl().length() > 0 ? teamMember.getLogoUrl() : "");
                                memberJson.put("role",teamMemberSearchItem.getRole());
                                memberJson.put("availability",1);
                                memberJson.put("status",teamMember.getStatus());
                                membersJson.put(teamMember.getKey(),memberJson);
                            }else if(teamMemberSearchItem.getItemType() == 2){
                                Contact contact1 = teamMemberSearchItem.getContact();
                                memberJson.put("key",contact1.getRapoUserId());
                                memberJson.put("name",contact1.getDispName());
                                memberJson.put("color_code",contact1.getColorCode());
                                memberJson.put("mobile_no",contact1.getMobileNo() != null ? contact1.getMobileNo() : "");
                                memberJson.put("logo_url",contact1.getThumbUrl() != null && contact1.getThumbUrl().length() > 0 ? contact1.getThumbUrl() : "");
                                memberJson.put("role",teamMemberSearchItem.getRole());
                                memberJson.put("status",0);
                                memberJson.put("availability",1);
                                membersJson.put(contact1.getRapoUserId(),memberJson);
                            }
                        }
                        jsonObject.put("members",membersJson);
                        // Create the arguments to the callable function.
                        Log.d(TAG,jsonObject.toString());
                        // While the call is pending, the progress bar shows and the save icon
                        // turns gray. Every failure path below restores both.
                        teamProgressbar.setVisibility(View.VISIBLE);
                        btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok_gray);
                        Map<String, Object> data = new HashMap<>();
                        data.put("chkey",channelKey);
                        data.put("teamdata",jsonObject.toString());
                        String apiName = "";
                        // An id above 0 means the team already exists locally, so it is updated
                        // and its key is passed as teamkey. Otherwise it is added, and the server
                        // may return the new key.
                        if(rapoChannelTeam.getId() > 0){
                            apiName = "updateChannelTeam";
                            data.put("teamkey",rapoChannelTeam.getKey());
                        }else{
                            apiName = "addChannelTeam";
                        }
                        Log.d(TAG,apiName+"@"+channelKey+"#"+data);
                        final String finalApiName = apiName;
                        // The application context is captured for the toasts because the dialog
                        // may be dismissed before the reply arrives.
                        final Context appContext = v.getContext().getApplicationContext();
                        mFunctions
                                .getHttpsCallable(apiName)
                                .call(data)
                                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                        try {
                                            if (task.isSuccessful()) {
                                                HashMap<String,Object> cnResult = (HashMap<String,Object>) task.getResult().getData();
                                                Log.d(TAG,"#RESP :"+cnResult);
                                                // Success requires a non-null result map whose
                                                // "status" value is "ok". Any other reply shows a
                                                // generic error and re-enables the save icon.
                                                if(cnResult != null && cnResult.get("status").toString().equals("ok")){
                                                    rapoChannelTeam.setName(txtChannelTeamName.getText().toString());
                                                    rapoChannelTeam.setChId(channelId);
                                                    rapoChannelTeam.setChKey(channelKey);
                                                    // A new team takes its key and color from the reply
                                                    // when present. For an update without these keys,
                                                    // the existing values stay.
                                                    if(cnResult.containsKey("teamkey")){
                                                        rapoChannelTeam.setKey(cnResult.get("teamkey").toString());
                                                    }
                                                    rapoChannelTeam.setName(jsonObject.get("name").toString());
                                                    if(cnResult.containsKey("teamcolor")){
                                                        rapoChannelTeam.setColorCode(cnResult.get("teamcolor").toString());
                                                    }
                                                    // Converts the sent service name back to its code
                                                    // through serviceTypeMap; for example, "sports"
                                                    // gives 6.
                                                    rapoChannelTeam.setService(serviceTypeMap.get(jsonObject.get("service").toString()));
                                                    rapoChannelTeam.setIsDefault(Integer.parseInt(jsonObject.get("is_default").toString()));
                                                    rapoChannelTeam.setCrBy(loggedInUserId);
                                                    rapoChannelTeam.setCrDate(System.currentTimeMillis());
                                                    // Only a team not yet stored (id 0) gets empty
                                                    // invite fields. A stored team keeps its current
                                                    // ones.
                                                    if(rapoChannelTeam.getId() == 0){
                                                        rapoChannelTeam.setInviteKey("");
                                                        rapoChannelTeam.setInviteMessage("");
                                                    }
                                                    rapoChannelTeam.setPagesData(new JSONArray().toString());
                                                    rapoChannelTeam.setTournamentsData(jsonObject.getJSONArray("tournaments").toString());
                                                    // Reads the stored copy before addChannelTeam writes
                                                    // the new one. Its member list is the old
                                                    // membership, used below to find members to drop.
                                                    RapoChannelTeam rChannelTeam = channelDAO.getRapoChannelTeamByKey(rapoChannelTeam.getKey());
                                                    long i = channelDAO.addChannelTeam(rapoChannelTeam);
                                                    if(i > 0){
                                                        rapoChannelTeam.setId(i);
                                                        // The tournament list is rebuilt from the saved
                                                        // tournament data rather than from the channel list
                                                        // shown in the dialog.
                                                        rapoChannelTeam.setTournamentList(channelDAO.getTeamTournamentList(channelDAO.getInWords(rapoChannelTeam.getTournamentsData())));
                                                        Log.d(TAG,"Team updated!!!"+membersJson.names().length() + "#Tournaments size:"+rapoChannelTeam
                                                                .getTournamentList().size()+"#"+rapoChannelTeam.getTournamentsData());

                                                        // Each member entry from the payload is turned into
                                                        // a RapoChannelTeamMember linked to the channel and
                                                        // to the saved team's id and key, then stored.
                                                        for(int m=0;m<membersJson.names().length();m++){
                                                            JSONObject teamMember = membersJson.getJSONObject(membersJson.names()
                                                                    .getString(m));
                                                            RapoChannelTeamMember teamMemberObj = new RapoChannelTeamMember();
                                                            teamMemberObj.setKey(teamMember.getString("key"));
                                                            teamMemberObj.setChId(channelId);
                                                            teamMemberObj.setChKey(channelKey);
                                                            teamMemberObj.setTeamId(rapoChannelTeam.getId());
                                                            teamMemberObj.setTeamKey(rapoChannelTeam.getKey());
                                                            teamMemberObj.setName(teamMember.getString("name"));
                                                            teamMemberObj.setColorCode(teamMember.getString("color_code"));
                                                            teamMemberObj.setLogoUrl(teamMember.getString("logo_url"));
                                                            // The bitmap logo is not in the JSON, so it is
                                                            // copied from the matching selected item. The lookup
                                                            // uses a probe carrying only the uId, so a match
                                                            // depends on how the item's equals treats that
                                                            // field.
                                                            RapoTeamMemberSearchItem searchItem = new RapoTeamMemberSearchItem();
                                                            searchItem.setuId(teamMember.getString("key"));
                                                            if(selTeamMembers.contains(searchItem)){
                                                                RapoTeamMemberSearchItem item = selTeamMembers.get(selTeamMembers.indexOf(searchItem));
                                                                if(item != null){
                                                                    if(item.getItemType() == 1){
                                                                        teamMemberObj.setLogo(item.getTeamMember().getLogo());
                                                                    }else if(item.getItemType() == 2){
                                                                        teamMemberObj.setLogo(item.getContact().getPhotoThumbnail());
                                                                    }
                                                                }
                                                            }
                                                            teamMemberObj.setRole(teamMember.getInt("role"));
                                                            teamMemberObj.setAvailability(teamMember.getInt("availability"));
                                                            teamMemberObj.setStatus(teamMember.getInt("status"));
                                                            // This reuses i, which held the team id; from here
                                                            // on, i is the result of each member insert.
                                                            i = channelDAO.addChannelTeamMember(teamMemberObj);
                                                            if(i > 0){
                                                                teamMemberObj.setId(i);
                                                                Log.d(TAG,"Team member added!!!");
                                                                // Each successfully stored member is removed from
                                                                // the old-membership snapshot. After the loop, the
                                                                // snapshot holds only members that were stored
                                                                // before but are no longer selected.
                                                                if(rChannelTeam != null){
                                                                    rChannelTeam.getMemberList().remove(teamMemberObj);
                                                                }
                                                                // Replaces an existing entry in the live list, or
                                                                // appends a new one, so the team passed to the
                                                                // callback carries the saved member objects.
                                                                if(rapoChannelTeam.getMemberList().contains(teamMemberObj)){
                                                                    rapoChannelTeam.getMemberList().set(rapoChannelTeam.getMemberList().indexOf(teamMemberObj),teamMemberObj);
                                                                }else{
                                                                    rapoChannelTeam.getMemberList().add(teamMemberObj);
                                                                }
                                                            }
                                                        }
                                                        // Members left in the snapshot are removed from the
                                                        // live list and deleted from the local database
                                                        // under the team's key.
                                                        if(rChannelTeam != null){
                                                            Log.d(TAG,"Remove members size :"+rChannelTeam.getMemberList().size());
                                                            for(RapoChannelTeamMember teamMember : rChannelTeam.getMemberList()){
                                                                rapoChannelTeam.getMemberList().remove(teamMember);
                                                                channelDAO.deleteRapoChannelTeamMemberByKey(rChannelTeam.getKey(),teamMember.getKey());
                                                                Log.d(TAG,"Member removed!!!");
                                                            }
                                                        }
                                                        sportsTeamEventCallback.onSportsTeamAddOrUpdateCallback(rapoChannelTeam);
                                                    }
                                                    teamProgressbar.setVisibility(View.GONE);
                                                    if(finalApiName.equals("updateChannelTeam")){
                                                        Toast.makeText(appContext,"Team updated successfully!!!",Toast.LENGTH_SHORT).show();
                                                    }else{
                                                        Toast.makeText(appContext,"Team created successfully!!!",Toast.LENGTH_SHORT).show();
                                                    }
                                                    // getDialog() can be null if the fragment was
                                                    // already detached when the reply arrived, so the
                                                    // dismissal is guarded.
                                                    if(getDialog() != null){
                                                        getDialog().dismiss();
                                                    }
                                                }else{
                                                    Toast.makeText(appContext,"Error !!",Toast.LENGTH_SHORT).show();
                                                    teamProgressbar.setVisibility(View.GONE);
                                                    btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok);
                                                }

                                            }else{
                                                Toast.makeText(appContext,"Error :"+task.getException()
                                                        .getMessage(),Toast.LENGTH_SHORT).show();
                                                teamProgressbar.setVisibility(View.GONE);
                                                btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok);
                                            }
                                        } catch (Exception e) {
                                            teamProgressbar.setVisibility(View.GONE);
                                            btnUpdateChannelTeam.setImageResource(R.drawable.ic_ok);
                                            Toast.makeText(appContext,"Error "+e.getMessage()+"!!",Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }

                                    }
                                });

                    }
                }catch (Exception e){
                    // Exceptions from building the payload end up here. The save state stays as it
                    // was, because the progress bar and icon are only changed after the JSON is
                    // complete.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Valid means a non-empty name, at least one selected tournament or the all-tournaments
     * checkmark shown, and at least one selected member. The same rule drives every place that
     * shows or hides the save button.
     */
    private boolean isValidTeam(){
        boolean isValidTournament = false;
        for(RapoTournament tournament : rapoChannelTeam.getTournamentList()){
            if(tournament.getIsSelect() == 1){
                isValidTournament = true;
                break;
            }
        }
        if((txtChannelTeamName.getText().toString().length() != 0) && (isValidTournament || imgSportsAllTournamentsSelect.getVisibility() != View.GONE) && teamAddMemberStickyListAdapter.getSelectedGroupMembers().size() != 0){
            return true;
        }
        return false;
    }

    /**
     * Starts from "Sports team" plus the team count plus one; with two teams, that is "Sports
     * team3". If any existing team already has that name, "-1" is appended ("Sports team3-1"), and
     * the whole list is scanned again until no team matches.
     */
    private String getDefaultTeamUniqueName(RapoChannel rapoChannel){
        String newTeamName = "Sports team"+(rapoChannel.getSportsTeamList().size()+1);
        boolean isDupLabel = true;
        while (isDupLabel){
            isDupLabel = false;
            for(RapoChannelTeam channelTeam:rapoChannel.getSportsTeamList()){
                if((channelTeam.getName().equals(newTeamName)) || (channelTeam.getName().equals(newTeamName) && (rapoChannel.getSportsTeamList().size()-1) == rapoChannel.getSportsTeamList().indexOf(channelTeam))){
                    newTeamName = channelTeam.getName()+"-1";
                    isDupLabel = true;
                }
            }
        }
        return newTeamName;
    }

    /**
     * Case-insensitive substring match on member names. An empty filter keeps every member, in
     * stored order.
     */
    private List<RapoChannelTeamMember> getTeamMemberSearchList(RapoChannelTeam rapoChannelTeam,String filterText){
        List<RapoChannelTeamMember> teamMemberList = new ArrayList<>();
        for(RapoChannelTeamMember teamMember : rapoChannelTeam.getMemberList()){
            if(teamMember.getName().toLowerCase().contains(filterText.toLowerCase()))
                teamMemberList.add(teamMember);
        }
        return teamMemberList;
    }

    /**
     * Builds one list with team members first (item type 1), then contacts (item type 2). Ids run
     * from 1 and only advance when an item is actually added, so an item rejected by contains()
     * does not use up a number.
     */
    private List<RapoTeamMemberSearchItem> getTeamMembersSearchItemList(List<RapoChannelTeamMember> channelTeamMemberList,List<Contact> contactList){
        List<RapoTeamMemberSearchItem> rapoTeamMemberSearchItems = new ArrayList<>();
        int i=1;
        for(RapoChannelTeamMember teamMember : channelTeamMemberList){
            RapoTeamMemberSearchItem item = new RapoTeamMemberSearchItem();
            item.setId(i);
            item.setuId(teamMember.getKey());
            item.setItemType(1);
            item.setType(0);
            item.setTeamMember(teamMember);
            // The channel creator is always shown with role 0, whatever role is stored. Other
            // members keep their stored role.
            if(teamMember.getKey().equals(channelCrBy)){
                item.setRole(0);
            }else{
                item.setRole(teamMember.getRole());
            }
            if(!rapoTeamMemberSearchItems.contains(item)){
                rapoTeamMemberSearchItems.add(item);
                i++;
            }
        }
        for(Contact contact1 : contactList){
            RapoTeamMemberSearchItem item = new RapoTeamMemberSearchItem();
            item.setId(i);
            // A contact's uId is its rapo user id when its type is 1 or 2 and that id is present.
            // Otherwise it is the mobile number, then the email, and it stays unset if both are
            // null.
            if((contact1.getType() == 1 || contact1.getType() == 2) && contact1.getRapoUserId() != null){
                item.setuId(contact1.getRapoUserId());
            }else{
                if(contact1.getMobileNo() != null){
                    item.setuId(contact1.getMobileNo());
                }else if(contact1.getEmail() != null){
                    item.setuId(contact1.getEmail());
                }
            }
            item.setItemType(2);
            item.setType(contact1.getType());
            item.setContact(contact1);
            // Contacts always start with role 1.
            item.setRole(1);
            if(!rapoTeamMemberSearchItems.contains(item)){
                rapoTeamMemberSearchItems.add(item);
                i++;
            }
        }
        return rapoTeamMemberSearchItems;
    }

    /**
     * Produces three section headers: index 0 counts the matching team members, and indexes 1 and
     * 2 count contacts whose type equals the index. Counts come from the given list when there is
     * one, or from the DAO's totals when contactList is null.
     */
    private ArrayList<ListGroup> getAddGroupMemberHeaderList(List<RapoChannelTeamMember> channelTeamMemberList,List<Contact> contactList){
        ArrayList<ListGroup> listGroups = new ArrayList<>();
        final String[] headers = new String[] { "TEAM MEMBERS", "MY RAPOS", "PEOPLE ON RAPO"};
        int groupCount;
        for(int i=0;i<headers.length;i++){
            if(i == 0){
                groupCount = channelTeamMemberList.size();
            }else{
                if(contactList == null){
                    groupCount = contactDAO.getContactsTypeCount(String.valueOf(i));
                }else{
                    groupCount = getMemberHeaderTypeCount(i,contactList);
                }
            }
            Log.d("@ChannelGroup",i+"#"+headers[i]+"#"+groupCount);
            listGroups.add(new ListGroup(i,i,headers[i],groupCount));
        }
        return listGroups;
    }

    /**
     * Counts contacts whose type equals the header position; for example, position 1 counts the
     * type-1 contacts.
     */
    private int getMemberHeaderTypeCount(int position,List<Contact> contactList){
        int groupCount = 0;
        for(int i=0;i<contactList.size();i++){
            if(contactList.get(i).getType() == position){
                groupCount++;
            }
        }
        return groupCount;
    }

    /**
     * Runs on the caller's thread, here InitTask's background thread, for the database queries,
     * and posts only the adapter work to the UI thread.
     */
    private void getTeamMembersBySearch(final String searchStr, RapoChannelTeam rChannelTeam, final List<RapoTeamMemberSearchItem> selGroupMembers){
        List<RapoChannelTeamMember> teamMemberList = getTeamMemberSearchList(rChannelTeam,searchStr);
        // Only contact types "1" and "2" are searched, matching the two contact headers.
        List<Contact> contactList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1","2"},searchStr);
        Log.d("@ChannelTeamMember",teamMemberList.size()+"###"+contactList.size());
        // For a stored team that has members, contacts who are already members are dropped by
        // matching their rapo user id as a member key, so that nobody is listed twice.
        if(rChannelTeam.getId() > 0 && rChannelTeam.getMemberList().size() > 0){
            Iterator<Contact> iterator = contactList.iterator();
            while (iterator.hasNext()){
                Contact contact = iterator.next();
                RapoChannelTeamMember teamMember = new RapoChannelTeamMember();
                teamMember.setKey(contact.getRapoUserId());
                if(rChannelTeam.getMemberList().contains(teamMember)){
                    iterator.remove();
                    Log.d("@PageGroup","Contact removed:"+teamMember.getKey());
                }
                RapoTeamMemberSearchItem item = new RapoTeamMemberSearchItem();
                item.setId((int)contact.getId());
                item.setItemType(2);
                item.setuId(contact.getRapoUserId());
                item.setType(0);
                item.setContact(contact);
                item.setRole(contact.getRole());
                if(selGroupMembers.contains(teamMember)){
                    selGroupMembers.remove(teamMember);
                }
            }
        }
        final List<RapoTeamMemberSearchItem> groupMemberSearchItemList = getTeamMembersSearchItemList(teamMemberList,contactList);
        Log.d("@ChannelTeamMember","Merge size:"+groupMemberSearchItemList.size());
        final List<ListGroup> listGroups = getAddGroupMemberHeaderList(teamMemberList,contactList);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh adapter replaces the previous one on each call. It receives the
                // selected-members list and the save button.
                teamAddMemberStickyListAdapter = new TeamAddMemberStickyListAdapter(getContext(),6,groupMemberSearchItemList,listGroups,searchStr,selGroupMembers,loggedInUserId,contactDAO,mainView,btnUpdateChannelTeam);
                listAvailTeamMembers.setAdapter(teamAddMemberStickyListAdapter);
                // The add button appears only when the search text looks like a full email or
                // phone number and nothing matched. An empty search never shows it.
                if(searchStr != null && (searchStr.matches(emailPattern) || searchStr.matches(phonePattern))  && groupMemberSearchItemList.size() == 0){
                    btnAddEmailMemberToTeam.setVisibility(View.VISIBLE);
                }else{
                    btnAddEmailMemberToTeam.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setSportsTeamEventCallback(SportsTeamEventCallback sportsTeamEventCallback) {
        this.sportsTeamEventCallback = sportsTeamEventCallback;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops a pending load from delivering its result to a
        // destroyed fragment.
        if(initTask != null){
            initTask.cancel(true);
            initTask = null;
        }
    }

    /**
     * Loads the team and its candidates in the background and hands the team to onPostExecute,
     * which assigns it to the fragment and builds the tournament adapter.
     */
    private class InitTask extends AsyncTask<String, Void, RapoChannelTeam> {

        /**
         * The DAOs are held weakly so the task itself does not keep them reachable.
         */
        private WeakReference<RapoChannelDAO> rapoChannelDAOWeakReference;
        private WeakReference<UserAccountDAO> userAccountDAOWeakReference;

        public InitTask(RapoChannelDAO channelDAO,UserAccountDAO userAccountDAO) {
            rapoChannelDAOWeakReference = new WeakReference<>(channelDAO);
            userAccountDAOWeakReference = new WeakReference<>(userAccountDAO);
        }

        @Override
        protected RapoChannelTeam doInBackground(String... params) {
            RapoChannelTeam rapoChannelTeam = null;
            try{
                Log.d(TAG,"~~~~Null come here :"+params.length+"#"+params);
                UserAccount keyUserAccount = userAccountDAO.getUserAccount(params[1]);
                // A null key, or a key with no stored team, gives a new sports team with service 6
                // and the placeholder key "new", whose id stays unset.
                if(params[0] != null){
                    rapoChannelTeam = rapoChannelDAOWeakReference.get().getRapoChannelTeamByKey(params[0]);
                }
                if(rapoChannelTeam == null){
                    Log.d(TAG,"!!!Null ");
                    rapoChannelTeam = new RapoChannelTeam();
                    rapoChannelTeam.setService(6);
                    rapoChannelTeam.setKey("new");
                }
                // A team with no stored tournaments is treated as covering all of them; for
                // example, a new team starts with isAllSelected 1.
                rapoChannelTeam.setIsAllSelected(rapoChannelTeam.getTournamentList().size() == 0 ? 1 : 0);
                List<RapoTournament> tournaments = rapoChannelDAOWeakReference.get().getChannelTournaments(channelKey,"");
                Log.d("@SportsDebug","#Channel tournaments"+tournaments.size());
                // The team's tournament list is replaced by every channel tournament, with the
                // ones the team already had marked as selected.
                for(RapoTournament tournament : tournaments){
                    if(rapoChannelTeam.getTournamentList().contains(tournament)){
                        tournament.setIsSelect(1);
                    }
                }
                rapoChannelTeam.setTournamentList(tournaments);
                final List<RapoTeamMemberSearchItem> selTeamMembers = new ArrayList<>();
                // The signed-in user is always put into the member list. If the user created the
                // channel, the entry gets role 0 and status 1; if the user is already a member,
                // the stored role is kept.
                RapoChannelTeamMember teamMember = new RapoChannelTeamMember();
                teamMember.setKey(params[1]);
                teamMember.setName(keyUserAccount.getUserName());
                teamMember.setColorCode(keyUserAccount.getColorCode());
                teamMember.setLogo(keyUserAccount.getPhoto());
                teamMember.setLogoUrl(keyUserAccount.getPhoto_url());
                if(teamMember.getKey().equals(params[2])){
                    teamMember.setRole(0);
                    teamMember.setStatus(1);
                }
                if(rapoChannelTeam.getMemberList().contains(teamMember)){
                    teamMember.setRole(rapoChannelTeam.getMemberList().get(rapoChannelTeam.getMemberList().indexOf(teamMember)).getRole());
                }
                if(!rapoChannelTeam.getMemberList().contains(teamMember)){
                    rapoChannelTeam.getMemberList().add(teamMember);
                }
                int i=1;
                if(rapoChannelTeam.getMemberList().size() > 0){
                    // Every member becomes a selected search item of type 1, numbered from 1. The
                    // signed-in user's entry is refreshed with the current account photo when one
                    // exists.
                    for(RapoChannelTeamMember chTeamMember : rapoChannelTeam.getMemberList()){
                        RapoTeamMemberSearchItem item = new RapoTeamMemberSearchItem();
                        item.setId(i);
                        item.setItemType(1);
                        item.setuId(chTeamMember.getKey());
                        item.setType(0);
                        if(chTeamMember.getKey().equals(params[1])  && keyUserAccount.getPhoto() != null){
                            chTeamMember.setLogo(keyUserAccount.getPhoto());
                            chTeamMember.setLogoUrl(keyUserAccount.getPhoto_url());
                        }
                        item.setTeamMember(chTeamMember);
                        item.setRole(chTeamMember.getRole());
                        if(!selTeamMembers.contains(item)){
                            selTeamMembers.add(item);
                            i++;
                        }
                    }
                }
                // An empty search loads all candidates and posts the member adapter to the UI
                // thread.
                getTeamMembersBySearch("",rapoChannelTeam,selTeamMembers);
            }catch (Exception e){
                Log.d(TAG,"Team Error :"+e.getMessage());
                e.printStackTrace();
            }
            Log.d(TAG,"Null come here :"+rapoChannelTeam);
            return rapoChannelTeam;
        }

        @Override
        protected void onPostExecute(RapoChannelTeam rapoChannelTeam) {
            RapoChannelSportsTeamDialogFragment.this.rapoChannelTeam = rapoChannelTeam;
            // An existing team shows its name, its all-tournaments state and a hidden save button
            // until something changes. A new team gets a default unique name and a visible save
            // button.
            if(rapoChannelTeam != null && rapoChannelTeam.getId() > 0){
                labelTeamName.setText(rapoChannelTeam.getName());
                txtChannelTeamName.setText(rapoChannelTeam.getName());
                if(rapoChannelTeam.getIsAllSelected() == 1){
                    imgSportsAllTournamentsSelect.setVisibility(View.VISIBLE);
                }else{
                    imgSportsAllTournamentsSelect.setVisibility(View.GONE);
                }
                btnUpdateChannelTeam.setVisibility(View.GONE);
                Log.d(TAG,rapoChannelTeam.getIsAllSelected()+"#@#"+rapoChannelTeam.getTournamentList().size()+"#"+rapoChannelTeam.getTournamentsData());
            }else{
                RapoChannel rapoChannel = channelDAO.getRapoChannelByKey(channelKey);
                labelTeamName.setText("New Sports Team");
                txtChannelTeamName.setText(getDefaultTeamUniqueName(rapoChannel));
                btnUpdateChannelTeam.setVisibility(View.VISIBLE);
            }
            rapoChannelTeamTournamentListAdapter = new RapoChannelTeamTournamentListAdapter(getContext(),rapoChannelTeam.getTournamentList(),rapoChannelTeamTournamentSelectListener);
            listTeamTournaments.setAdapter(rapoChannelTeamTournamentListAdapter);
        }
    }

    /**
     * The host registers this through setSportsTeamEventCallback, and receives the saved team
     * through onSportsTeamAddOrUpdateCallback after a successful add or update.
     */
    public interface SportsTeamEventCallback {
        void onSportsTeamAddOrUpdateCallback(RapoChannelTeam rapoChannelTeam);
        void onSportsTeamDelete(RapoChannelTeam rapoChannelTeam);
    }

}
