/*
 * A full-screen dialog fragment for creating, editing or deleting one tracker of a channel, built
 * from collapsible step panels: pages, teams, settings, metadata, users and tags. onCreateView
 * loads the channel and, when a tracker key is passed, the stored tracker through RapoChannelDAO.
 * initData then fills the panels from that tracker, and initListener wires the controls, in that
 * order. Most edits call isValidTracker to show or hide the save button. Saving sends the form to
 * the Firebase callable "createTracker" or "updateTraker", writes the result to the local database
 * and reports it through TrackerEventCallback. Deleting calls "deleteTracker" and removes the
 * local row.
 */
package io.garronex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoChannelTeamPageListAdapter;
import io.garronex.adapter.RapoTrackerEmailDomainsAdapter;
import io.garronex.adapter.TrackerAddUserStickyListAdapter;
import io.garronex.adapter.TrackerMetadataAdapter;
import io.garronex.adapter.TrackerTeamSelectionAdapter;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelCircleUser;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.RapoCircleUserSearchItem;
import io.garronex.model.RapoTrackerEmailDomain;
import io.garronex.model.RapoTrackerTag;
import io.garronex.model.RapoTrackerUserSearchItem;
import io.garronex.model.TrackerMeta;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Nearly all state lives in fields that onCreateView assigns, and every listener reads them. The
 * arguments must carry "channel_key", because rapoChannel is used without a null check. The
 * account named by the session key must also exist locally, because initData reads myAccount
 * directly.
 */
public class RapoChannelTrackingDialogFragment extends DialogFragment {

    private static final String TAG = "@TrackerDebug";

    private TextView labelTrackerChannelName, labelTrackerName, labelTrackerURL;

    private View mainView;
    /**
     * Each "...Step" layout is a clickable header and the matching panel without "Step" is its
     * collapsible body. The arrow image next to each header shows whether that body is open (up)
     * or closed (down).
     */
    private LinearLayout panelSelectTrackerPagesStep, panelSelectTrackerPages, panelSelectTrackerTeamsStep,
            panelSelectTrackerTeams, panelSelectTrackerSettings, panelSelectTrackerSettingsStep, panelImportUsers, panelTrackerEmailDomains,
    panelSelectTrackerMetadataStep, panelSelectTrackerMetadata, panelSelectTrackerUsersStep, panelSelectTrackerUsers,
    panelTrackerUserSelection,  panelSelectTrackerTagsStep, panelTrackerNewTag, panelSelectTrackerTags;

    private RelativeLayout trackerAllPages, trackerAllTeams, panelTrackerAllPageLogo;
    private ImageView imgSelectTrackerPagesStep, imgSelectTrackerTeamsStepArrow, imgSelectTrackerSettingsStepArrow,
            btnNewTrackerEmailDomain, btnClearSearch, btnUpdateChannelTracker, btnDeleteChannelTracker, btnAddTag,
            imgSelectTrackerTagsStep, imgSelectTrackerMetadataStep, btnNewTrackerMeta, imgSelectTrackerUsersStepArrow, imgTrackerUniqueNameComplete,
            imgCloseChannelTrackerPopup;

    private FlexboxLayout listTrackerTags;

    private RadioGroup radioTrackerType, radioTrackerWhoCanJoin, radioTrackerHowJoin;

    private FoldedPageView imgTrackerAllPageLogo;
    private ImageView imgTrackerAllPageSelect, imgTrackerAllTeamsSelect;
    private RecyclerView listTrackerPages, listTrackerEmailDomains, listTrackerMetadata, listTrackerTeams, listSelUsers;
    private StickyListHeadersListView listAvailTrackerUsers;
    private ProgressBar progressChannelTrackerUnique, trackerProgressbar;
    private SwitchCompat switchTrackChatStatus;
    private Button btnAddEmailUserToTracker, btnImportUsers;

    private CardView panelTrackerTags;

    private EditText txtTrackerTag, txtChannelTrackerName, txtTrackerEmailDomin, txtTrackerMetaKey, txtTrackerMetaValue,
        txtSearchTrackerUser;
    private TextView labelNoTags;

    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Needs a leading "+", then one to three digits from 1 to 9, then 10 to 14 more digits, so 11
     * to 17 digits in all. "+911234567890" matches as "91" followed by ten digits. A number
     * without "+" or starting "+0" does not match.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";
    private String emailDomainPattern = "^@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Set by the host through setTrackerEventCallback. It is called without a null check when a
     * save or delete succeeds, so it has to be set before either request completes.
     */
    private TrackerEventCallback trackerEventCallback;

    /**
     * The tracker being edited: either loaded from the local database or a fresh RapoChat.
     * Listeners change its lists and flags in place, and the save handler fills in its remaining
     * fields from the server response before storing it.
     */
    private RapoChat tracker;

    /**
     * These flags are one-element arrays so the anonymous touch listeners in initListener can set
     * them from inside their inner classes. Each one becomes true on the first touch of any child
     * of the matching radio group.
     */
    private boolean[] isCanJoinTouched = {false};
    private boolean[] isHowJoinTouched = {false};
    private boolean[] isTypeTouched = {false};

    private RapoChannelTeamPageListAdapter teamPageListAdapter;
    private TrackerTeamSelectionAdapter trackerTeamSelectionAdapter;
    private TrackerMetadataAdapter trackerMetadataAdapter;
    private RapoTrackerEmailDomainsAdapter rapoTrackerEmailDomainsAdapter;
    /**
     * Replaced with a new instance each time getTrackerUsersBySearch runs. Its
     * getSelectedGroupMembers result is the user selection that isValidTracker, the domain-removal
     * handler and the save handler all read.
     */
    private TrackerAddUserStickyListAdapter trackerAddUserStickyListAdapter;
    private RapoDBHelper dbHelper;
    private RapoChannelDAO channelDAO;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;

    private RapoChannel rapoChannel;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private UserAccount myAccount;
    private FirebaseFunctions mFunctions;

    /**
     * Turns true on the first touch of the name field. Until then, the programmatic setText calls
     * in initData do not mark the name unverified, re-check the save button or start a uniqueness
     * check.
     */
    private boolean[] txtChannelTrackerNameTouched = {false};
    /**
     * Debounce timer for the uniqueness check. Each qualifying keystroke cancels the pending timer
     * and schedules a new one, so checkTrackerName runs once, 2000 ms after the last change, on
     * the timer's own thread.
     */
    private Timer trackerUniqueNameTimer;

    /**
     * Call this before showing the dialog, since the success paths of save and delete invoke the
     * callback directly.
     */
    public void setTrackerEventCallback(TrackerEventCallback trackerEventCallback) {
        this.trackerEventCallback = trackerEventCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A placeholder root that matches the whole window. DialogFragment later sets the view
        // returned by onCreateView as the dialog's content.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // Android requires window features to be requested before setContentView, otherwise it
        // throws. That is why this call comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        // A transparent window background removes the default dialog frame, so only the inflated
        // layout's own drawing shows. setLayout with MATCH_PARENT on both axes stretches the
        // dialog to the full screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // dialog itself. Attaching it here as well would give the view two parents.
        mainView = inflater.inflate(R.layout.rapo_channel_tracking, container,false);

        labelTrackerChannelName = mainView.findViewById(R.id.labelTrackerChannelName);
        labelTrackerName = mainView.findViewById(R.id.labelTrackerName);
        btnUpdateChannelTracker = mainView.findViewById(R.id.btnUpdateChannelTracker);
        btnDeleteChannelTracker = mainView.findViewById(R.id.btnDeleteChannelTracker);
        imgCloseChannelTrackerPopup = mainView.findViewById(R.id.imgCloseChannelTrackerPopup);
        txtChannelTrackerName = mainView.findViewById(R.id.txtChannelTrackerName);
        progressChannelTrackerUnique = mainView.findViewById(R.id.progressChannelTrackerUnique);
        imgTrackerUniqueNameComplete = mainView.findViewById(R.id.imgTrackerUniqueNameComplete);
        labelTrackerURL = mainView.findViewById(R.id.labelTrackerURL);
        panelSelectTrackerPagesStep = mainView.findViewById(R.id.panelSelectTrackerPagesStep);
        imgSelectTrackerPagesStep = mainView.findViewById(R.id.imgSelectTrackerPagesStep);
        panelSelectTrackerPages = mainView.findViewById(R.id.panelSelectTrackerPages);
        trackerAllPages = mainView.findViewById(R.id.trackerAllPages);
        panelTrackerAllPageLogo = mainView.findViewById(R.id.panelTrackerAllPageLogo);
        imgTrackerAllPageLogo = mainView.findViewById(R.id.imgTrackerAllPageLogo);
        imgTrackerAllPageSelect = mainView.findViewById(R.id.imgTrackerAllPageSelect);
        listTrackerPages = mainView.findViewById(R.id.listTrackerPages);
        // Pages, teams and selected users scroll sideways as rows of chips, while email domains
        // and metadata further down use vertical lists.
        LinearLayoutManager pageLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false);
        listTrackerPages.setLayoutManager(pageLayoutManager);
        trackerAllTeams = mainView.findViewById(R.id.trackerAllTeams);
        imgTrackerAllTeamsSelect = mainView.findViewById(R.id.imgTrackerAllTeamsSelect);
        imgSelectTrackerTeamsStepArrow = mainView.findViewById(R.id.imgSelectTrackerTeamsStepArrow);
        panelSelectTrackerTeamsStep = mainView.findViewById(R.id.panelSelectTrackerTeamsStep);
        panelSelectTrackerTeams = mainView.findViewById(R.id.panelSelectTrackerTeams);
        listTrackerTeams = mainView.findViewById(R.id.listTrackerTeams);
        LinearLayoutManager teamLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false);
        listTrackerTeams.setLayoutManager(teamLayoutManager);
        panelSelectTrackerSettingsStep = mainView.findViewById(R.id.panelSelectTrackerSettingsStep);
        imgSelectTrackerSettingsStepArrow = mainView.findViewById(R.id.imgSelectTrackerSettingsStepArrow);
        panelSelectTrackerSettings = mainView.findViewById(R.id.panelSelectTrackerSettings);
        radioTrackerType = mainView.findViewById(R.id.radioTrackerType);
        radioTrackerWhoCanJoin = mainView.findViewById(R.id.radioTrackerWhoCanJoin);
        panelImportUsers = mainView.findViewById(R.id.panelImportUsers);
        btnImportUsers = mainView.findViewById(R.id.btnImportUsers);
        panelTrackerEmailDomains = mainView.findViewById(R.id.panelTrackerEmailDomains);
        txtTrackerEmailDomin = mainView.findViewById(R.id.txtTrackerEmailDomin);
        btnNewTrackerEmailDomain = mainView.findViewById(R.id.btnNewTrackerEmailDomain);
        listTrackerEmailDomains = mainView.findViewById(R.id.listTrackerEmailDomains);
        LinearLayoutManager emailDomainLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false);
        listTrackerEmailDomains.setLayoutManager(emailDomainLayoutManager);
        radioTrackerHowJoin = mainView.findViewById(R.id.radioTrackerHowJoin);
        switchTrackChatStatus = mainView.findViewById(R.id.switchTrackChatStatus);
        imgSelectTrackerMetadataStep = mainView.findViewById(R.id.imgSelectTrackerMetadataStep);
        panelSelectTrackerMetadataStep = mainView.findViewById(R.id.panelSelectTrackerMetadataStep);
        panelSelectTrackerMetadata = mainView.findViewById(R.id.panelSelectTrackerMetadata);
        listTrackerMetadata = mainView.findViewById(R.id.listTrackerMetadata);
        LinearLayoutManager metadataLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false);
        listTrackerMetadata.setLayoutManager(metadataLayoutManager);
        txtTrackerMetaKey = mainView.findViewById(R.id.txtTrackerMetaKey);
        txtTrackerMetaValue = mainView.findViewById(R.id.txtTrackerMetaValue);
        btnNewTrackerMeta = mainView.findViewById(R.id.btnNewTrackerMeta);
        panelSelectTrackerUsersStep = mainView.findViewById(R.id.panelSelectTrackerUsersStep);
        imgSelectTrackerUsersStepArrow = mainView.findViewById(R.id.imgSelectTrackerUsersStepArrow);
        panelSelectTrackerUsers = mainView.findViewById(R.id.panelSelectTrackerUsers);
        txtSearchTrackerUser = mainView.findViewById(R.id.txtSearchTrackerUser);
        btnAddEmailUserToTracker = mainView.findViewById(R.id.btnAddEmailUserToTracker);
        btnClearSearch = mainView.findViewById(R.id.btnClearSearch);
        listAvailTrackerUsers = mainView.findViewById(R.id.listAvailTrackerUsers);
        panelTrackerUserSelection = mainView.findViewById(R.id.panelTrackerUserSelection);
        listSelUsers = mainView.findViewById(R.id.listSelUsers);
        LinearLayoutManager selUserLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false);
        listSelUsers.setLayoutManager(selUserLayoutManager);
        panelTrackerTags = mainView.findViewById(R.id.panelTrackerTags);
        panelSelectTrackerTagsStep = mainView.findViewById(R.id.panelSelectTrackerTagsStep);
        panelTrackerNewTag = mainView.findViewById(R.id.panelTrackerNewTag);
        txtTrackerTag = mainView.findViewById(R.id.txtTrackerTag);
        btnAddTag = mainView.findViewById(R.id.btnAddTag);
        imgSelectTrackerTagsStep = mainView.findViewById(R.id.imgSelectTrackerTagsStep);
        panelSelectTrackerTags = mainView.findViewById(R.id.panelSelectTrackerTags);
        listTrackerTags = mainView.findViewById(R.id.listTrackerTags);
        labelNoTags = mainView.findViewById(R.id.labelNoTags);
        trackerProgressbar = mainView.findViewById(R.id.trackerProgressbar);

        // The DAOs are built from the application context so that the database helper does not
        // keep a reference to this activity.
        dbHelper = RapoDBHelper.getRapoDBInstance(getContext().getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        mSession = new SessionManager(getContext().getApplicationContext()).getSharedPreferences();
        // An empty string is the fallback when no account key is stored. The account lookup that
        // follows must then still return a row, because initData reads its name, colour and photo
        // without a null check.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        mFunctions = FirebaseFunctions.getInstance();

        Bundle bundle = getArguments();
        if(bundle != null) {
            Log.d(TAG,"Tracker KEY :" + bundle.getString("tracker_key"));
            // The channel is always looked up, whether the dialog is creating a tracker or editing
            // one. Its page, team, tag and tracker lists drive every panel.
            rapoChannel = channelDAO.getRapoChannelByKey(bundle.getString("channel_key"));
            if(bundle.containsKey("tracker_key")) {
                // Editing: the stored tracker is loaded, and any channel tag it lacks is appended
                // to its tag list. The contains test relies on RapoTrackerTag equality, so tags
                // already present are not added twice, and each appended tag keeps whatever
                // selected flag it already has.
                tracker = channelDAO.getPageConversationByKey(bundle.getString("tracker_key"));

                for(RapoTrackerTag rapoTrackerTag : rapoChannel.getTrackerTagList()) {
                        if(!tracker.getTrackerTagList().contains(rapoTrackerTag)) {
                            tracker.getTrackerTagList().add(rapoTrackerTag);
                    }
                }
            } else {
                // Creating: the new tracker starts with "all pages" on and its name marked
                // verified, because initData fills in a generated name and checks it at once. Its
                // tag list starts from the channel's tag list.
                tracker = new RapoChat();
                tracker.setIsTrackerAllPages(1);
                tracker.setIsUniqueNameVerified(1); // Auto defined tracker name
                tracker.setTrackerTagList(rapoChannel.getTrackerTagList());
            }
        }

        // initData runs before initListener. The radio check calls and setText calls it makes
        // therefore happen before any change listener or text watcher is attached, so restoring
        // saved values does not toggle panels or run validation.
        initData();
        initListener();
        return mainView;
    }

    /**
     * Returns true only when the name is non-empty, the name is verified, an individual team or
     * "all teams" is chosen, at least one user is selected, and, when joining is limited to email
     * domains, at least one domain is listed. The first failing rule returns false. Any exception
     * is printed and yields false. For example: name "track3", flag 1, "all teams" ticked, two
     * users selected and "anyone" chosen gives true. Switching to email domains with an empty
     * domain list gives false.
     */
    private boolean isValidTracker() {
        boolean isValid = false;
        try {

            JSONArray trackerPagesList = new JSONArray();
            JSONArray pageKeys = new JSONArray();
            int selPageCount = 0;
            for(RapoChannelPage rapoChannelPage : plist) {
                pageKeys.put(rapoChannelPage.getKey());
                if(rapoChannelPage.getIsSelect() == 1) {
                    if(rapoChannelPage.getKey() != null) {
                        trackerPagesList.put(rapoChannelPage.getKey());
                        selPageCount++;
                    }
                }
            }
            Log.d(TAG,"#" + selPageCount);

            boolean isTeamSelected = false;
            // A team counts as chosen if any channel team has its selected flag set by the team
            // adapter, or if the "all teams" tick is visible.
            for (RapoChannelTeam rapoChannelTeam : rapoChannel.getTrackerTeamList()) {
                if (rapoChannelTeam.getIsSelected() == 1) {
                    isTeamSelected = true;
                }
            }

            if(imgTrackerAllTeamsSelect.getVisibility() == View.VISIBLE) isTeamSelected = true;

            // Maps the checked radio button to the value the server receives: selected members 0,
            // email-domain users 1, anyone 2. With nothing checked, getCheckedRadioButtonId
            // returns -1 and the value stays 0.
            Integer whoCanJoinTracker = new Integer(0);
            switch (radioTrackerWhoCanJoin.getCheckedRadioButtonId()) {
                case R.id.radioTrackerJoinSelectedMembers:
                    whoCanJoinTracker = new Integer(0);
                    break;
                case R.id.radioTrackerEmailDomainUsers:
                    whoCanJoinTracker = new Integer(1);
                    break;
                case R.id.radioTrackerJoinAnyone:
                    whoCanJoinTracker = new Integer(2);
                    break;
            }

            // Defaults to 1 so that the user-count rule passes while the user adapter has not been
            // built yet. Once it exists, the real selection size is used.
            int trackerUserSize = 1;
            if(trackerAddUserStickyListAdapter != null) {
                trackerUserSize = trackerAddUserStickyListAdapter.getSelectedGroupMembers().size();
            }

            if(txtChannelTrackerName.getText().toString().length() == 0) {
                Log.d(TAG,"#Chanek name.");
                return false;
            } else if(tracker.getIsUniqueNameVerified() == 0) {
                Log.d(TAG,"#Track unique name.");
                return false;
            } else if (!isTeamSelected) {
                Log.d(TAG,"#Team not selected.");
                return false;
            } else if(trackerUserSize == 0) {
                Log.d(TAG,"Select user count 0.");
                return false;
            } else if(whoCanJoinTracker.intValue() == 1 && tracker.getTrackerEmailDomainList().size() == 0) {
                Log.d(TAG,"#Email domains 0.");
                return false;
            } else if(trackerUserSize > 0) {
                Log.d(TAG,"#Everything is ok.");
                isValid = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Pushes the tracker's state into the views. It must run after tracker and rapoChannel are set
     * in onCreateView, and it builds the adapters that the listeners and isValidTracker use later.
     */
    private void initData() {
        // The adapter is given the tracker's own domain list. The add and remove handlers change
        // that same list and then notify the adapter.
        rapoTrackerEmailDomainsAdapter = new RapoTrackerEmailDomainsAdapter(getContext(), tracker.getTrackerEmailDomainList(),
            trackerEmailDomainEventHandler);
        listTrackerEmailDomains.setAdapter(rapoTrackerEmailDomainsAdapter);

        // A non-empty chat key means the tracker already exists on the server. The save button
        // stays hidden until an edit passes validation, the delete button appears, and the radio
        // groups and chat switch are set from the stored values. Type 1 restores "private",
        // anything else "public". Who-can-join 1 restores email domains, 2 restores anyone, and
        // any other value restores selected members. How-join 1 restores automatic, anything else
        // approval.
        if(tracker != null && tracker.getChatKey() != null && tracker.getChatKey().length() > 0) {
            tracker.setIsUniqueNameVerified(1);
            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
            btnUpdateChannelTracker.setVisibility(View.GONE);
            btnDeleteChannelTracker.setVisibility(View.VISIBLE);

            if(tracker.getTrackerType() == 1) {
                radioTrackerType.check(R.id.radioTrackerTypePrivate);
            } else {
                radioTrackerType.check(R.id.radioTrackerTypePublic);
            }

            if(tracker.getWhoJoinTracker() == 1) {
                radioTrackerWhoCanJoin.check(R.id.radioTrackerEmailDomainUsers);
                panelTrackerEmailDomains.setVisibility(View.VISIBLE);
                btnImportUsers.setVisibility(View.GONE);
            } else if(tracker.getWhoJoinTracker() == 2){
                radioTrackerWhoCanJoin.check(R.id.radioTrackerJoinAnyone);
                panelTrackerEmailDomains.setVisibility(View.GONE);
            } else {
                radioTrackerWhoCanJoin.check(R.id.radioTrackerJoinSelectedMembers);
                panelTrackerEmailDomains.setVisibility(View.GONE);
                btnImportUsers.setVisibility(View.VISIBLE);
            }

            if(tracker.getHowJoinTracker() == 1) {
                radioTrackerHowJoin.check(R.id.radioTrackerPermissionAutomatic);
            } else {
                radioTrackerHowJoin.check(R.id.radioTrackerPermissionApproval);
            }

            if(tracker.getTrackerChatStatus() == 1) {
                switchTrackChatStatus.setChecked(true);
            } else {
                switchTrackChatStatus.setChecked(false);
            }

        } else {
            // A new tracker shows an active save button from the start, because its generated name
            // is checked just below.
            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
            btnUpdateChannelTracker.setVisibility(View.VISIBLE);
        }

        labelTrackerChannelName.setText("Channel: " + rapoChannel.getTitle());

        // plist is the channel's own page list, so the select flags set below are stored on the
        // channel's page objects, which the page adapter displays.
        plist = rapoChannel.getPageList();

        Log.d(TAG,plist.size() + "#" + tracker.getIsAllPages() + "#" + tracker.getChatKey());

        if(tracker.getIsTrackerAllPages() == 1) {
            imgTrackerAllPageSelect.setVisibility(View.VISIBLE);
        } else {
            imgTrackerAllPageSelect.setVisibility(View.GONE);
        }

        // A page is marked selected only when the tracker lists it and is not in "all pages" mode.
        // On load, the "all pages" tick and individual picks therefore never appear together. The
        // contains test uses RapoChannelPage equality.
        for(RapoChannelPage rapoChannelPage : plist) {
            Log.d(TAG,"#" + rapoChannelPage.getKey());
            if(tracker.getTrackerPageList().contains(rapoChannelPage) && tracker.getIsTrackerAllPages() == 0) {
                rapoChannelPage.setIsSelect(1);
                Log.d(TAG,"#" + rapoChannelPage.getTitle() + " Selected!!!" + rapoChannelPage.getKey());
            } else {
                rapoChannelPage.setIsSelect(0);
            }
        }
        // Collections.sort is stable, so sorting by name first and then by the select flag groups
        // the pages by OrderBySelect while keeping names in ascending order within each group.
        Collections.sort(plist, RapoChannelPage.OrderByNameAsc);
        Collections.sort(plist, RapoChannelPage.OrderBySelect);

        Log.d(TAG,"@#Plist size:" + plist.size() + "#" + tracker.getIsTrackerAllPages() + "##" +
                tracker.getTrackerPageList().size() + "#" + tracker.getTrackerPageData());

            teamPageListAdapter = new RapoChannelTeamPageListAdapter(getContext(), plist, pageSelectListener);
            listTrackerPages.setAdapter(teamPageListAdapter);

        // The "all teams" tick starts on when the tracker has no team list. A new tracker, whose
        // team list is empty, therefore starts with all teams.
        if(tracker.getTrakerTeams().size() > 0) {
            imgTrackerAllTeamsSelect.setVisibility(View.GONE);
        } else {
            imgTrackerAllTeamsSelect.setVisibility(View.VISIBLE);
        }

        // Works on the channel's team objects. Each team the tracker lists is found by equality
        // and its flag is set to 1. Teams it does not list keep whatever flag they already had.
        List<RapoChannelTeam> teamList = rapoChannel.getTrackerTeamList();

        for (RapoChannelTeam rapoChannelTeam : tracker.getTrakerTeams()) {
           if(teamList.contains(rapoChannelTeam)) {
               teamList.get(teamList.indexOf(rapoChannelTeam)).setIsSelected(1);
           }
        }

        Log.d(TAG,"Teams size:" + teamList.size() + "#" + tracker.getTrakerTeams().size());
        trackerTeamSelectionAdapter = new TrackerTeamSelectionAdapter(teamList, trackerTeamSelectionCallbacks);
        listTrackerTeams.setAdapter(trackerTeamSelectionAdapter);

        // Called by the metadata adapter when its rows change, so removing or editing a metadata
        // row re-evaluates the save button in the same way as the other controls.
        TrackerMetadataAdapter.TrackerMetaCallBack metaCallBack = new TrackerMetadataAdapter.TrackerMetaCallBack() {
            @Override
            public void onMetaChange() {
                if(isValidTracker()) {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                    btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                } else {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                    btnUpdateChannelTracker.setVisibility(View.GONE);
                }
            }
        };

        Log.d(TAG,"#Meta " + tracker.getTrackerMetaData() + "#" + tracker.getTrackerMetaList().size());
        trackerMetadataAdapter = new TrackerMetadataAdapter(tracker.getTrackerMetaList(), metaCallBack);
        listTrackerMetadata.setAdapter(trackerMetadataAdapter);

        // A null chat key means a new tracker. It gets a generated name, its address label is
        // built from that name, and the name is checked straight away. checkTrackerName runs on
        // the main thread here, so its runOnUiThread block executes at once while
        // isFirstTimeChecking is still true, and the save button keeps the state set above.
        if(tracker.getChatKey()==null) {
            labelTrackerName.setText("New Tracker");
            txtChannelTrackerName.setText(getDefaultTrackerUniqueName());
            labelTrackerURL.setText("https://" + rapoChannel.getUniqueName() + ".channels.example/tracker/"+txtChannelTrackerName.getText());
            Log.d(TAG,"Calling from 489");
            this.checkTrackerName();
            isFirstTimeChecking = false;
        } else {
            // An existing tracker shows its stored title and skips the uniqueness check, because
            // its name was already marked verified above.
            labelTrackerName.setText(tracker.getTitle());
            txtChannelTrackerName.setText(tracker.getTitle());
            isFirstTimeChecking = false;
            labelTrackerURL.setText("https://" + rapoChannel.getUniqueName() + ".channels.example/tracker/"+tracker.getTitle());
        }

        // Builds an entry for the logged-in user so that the creator always appears among the
        // tracker's users. If this user created the channel, they get user type 0 and status 1.
        RapoChatUser rapoChatUser = new RapoChatUser();
        rapoChatUser.setUserKey(loggedInUserId);
        rapoChatUser.setUserName(myAccount.getUserName());
        rapoChatUser.setColorCode(myAccount.getColorCode());
        rapoChatUser.setThumbnail(myAccount.getPhoto());
        rapoChatUser.setThumbURL(myAccount.getPhoto_url());

        if(rapoChatUser.getUserKey().equals(rapoChannel.getCrBy())){
            rapoChatUser.setUserType(0);
            rapoChatUser.setStatus(1);
        }

        // When the user is already on the tracker, matched by RapoChatUser equality, the stored
        // user type replaces the one set above. Otherwise the new entry is appended to the
        // tracker's user list.
        if (tracker.getRapoChatUserList().contains(rapoChatUser)) {
            rapoChatUser.setUserType(tracker.getRapoChatUserList().get(tracker.getRapoChatUserList().indexOf(rapoChatUser)).getUserType());
        }

        if (!tracker.getRapoChatUserList().contains(rapoChatUser)) {
            tracker.getRapoChatUserList().add(rapoChatUser);
        }

        // Seeds the selection list with every tracker user as a type-1 search item. Ids count up
        // from 1 and advance only when an item is actually added. For example, creator plus two
        // members gives ids 1, 2 and 3, and a duplicate by RapoTrackerUserSearchItem equality is
        // skipped without using an id. The logged-in user's photo is refreshed from the account
        // record.
        if (tracker.getRapoChatUserList().size() > 0) {
            int id = 1;
            for (RapoChatUser chatUser : tracker.getRapoChatUserList()) {

                RapoTrackerUserSearchItem rapoTrackerUserSearchItem = new RapoTrackerUserSearchItem();
                rapoTrackerUserSearchItem.setId(id);
                rapoTrackerUserSearchItem.setItemType(1); // Rapo chat user
                rapoTrackerUserSearchItem.setuId(chatUser.getUserKey());
                rapoTrackerUserSearchItem.setType(0);
                if (chatUser.getUserKey().equals(loggedInUserId) && myAccount.getPhoto() != null) {
                    chatUser.setThumbnail(myAccount.getPhoto());
                    chatUser.setThumbURL(myAccount.getPhoto_url());
                }
                rapoTrackerUserSearchItem.setTrackerUser(chatUser);
                rapoTrackerUserSearchItem.setRole(chatUser.getUserType());
                if (!selTrackerUserList.contains(rapoTrackerUserSearchItem)) {
                    selTrackerUserList.add(rapoTrackerUserSearchItem);
                    id++;
                }

            }
        }

        // Shows the tags already on the tracker; tapping one toggles its selected flag.
        for(RapoTrackerTag rapoTrackerTag : tracker.getTrackerTagList()) {
            labelNoTags.setVisibility(View.GONE);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tag_item, listTrackerTags, false);
            TextView labelTag = view.findViewById(R.id.labelTagName);
            labelTag.setText(rapoTrackerTag.getTagName());
            // A green background marks a selected tag. Only tags whose flag is 1 at save time are
            // sent to the server, by name.
            view.setBackgroundResource(rapoTrackerTag.getIsSelected() == 1 ? R.drawable.bg_tag_green : R.drawable.bg_tag);
            listTrackerTags.addView(view);
            view.setOnClickListener(v -> {
                if(rapoTrackerTag.getIsSelected() == 0) {
                    view.setBackgroundResource(R.drawable.bg_tag_green);
                    rapoTrackerTag.setIsSelected(1);
                } else {
                    view.setBackgroundResource(R.drawable.bg_tag);
                    rapoTrackerTag.setIsSelected(0);
                }
            });
        }

        // An empty search lists every tracker user and every matching contact. It also creates
        // trackerAddUserStickyListAdapter, which validation and saving read from here on.
        getTrackerUsersBySearch("", tracker, selTrackerUserList);
    }

    /**
     * Filled from the channel in initData. Validation, the "all pages" toggle and the save handler
     * read it after that.
     */
    private List<RapoChannelPage> plist = new ArrayList<>();

    /**
     * Selected users. The same list object is passed to every new user adapter that
     * getTrackerUsersBySearch creates.
     */
    private List<RapoTrackerUserSearchItem> selTrackerUserList = new ArrayList<>();

    private void initListener() {

        // Plain dismissal: no request is sent, and changes made to the in-memory tracker and
        // channel objects are not written to the database.
        imgCloseChannelTrackerPopup.setOnClickListener(v -> {
            getDialog().dismiss();
        });

        // Each step header works as an accordion. Tapping it toggles its own body and arrow, then
        // closes every other body and turns its arrow down. The new-tag row is hidden too, because
        // it belongs to the tags step. The other step headers below repeat this pattern with their
        // own panel.
        panelSelectTrackerPagesStep.setOnClickListener(v -> {
            if(panelSelectTrackerPages.getVisibility() == View.GONE) {
                panelSelectTrackerPages.setVisibility(View.VISIBLE);
                imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_up);
            } else {
                panelSelectTrackerPages.setVisibility(View.GONE);
                imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
            }
            panelSelectTrackerSettings.setVisibility(View.GONE);
            imgSelectTrackerSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerUsers.setVisibility(View.GONE);
            imgSelectTrackerUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTeams.setVisibility(View.GONE);
            imgSelectTrackerTeamsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerMetadata.setVisibility(View.GONE);
            imgSelectTrackerMetadataStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTags.setVisibility(View.GONE);
            imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_down);

            panelTrackerNewTag.setVisibility(View.GONE);
        });

        panelSelectTrackerTeamsStep.setOnClickListener(v -> {
            if(panelSelectTrackerTeams.getVisibility() == View.GONE) {
                panelSelectTrackerTeams.setVisibility(View.VISIBLE);
                imgSelectTrackerTeamsStepArrow.setImageResource(R.drawable.ic_arrow_up);
            } else {
                panelSelectTrackerTeams.setVisibility(View.GONE);
                imgSelectTrackerTeamsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            }
            panelSelectTrackerPages.setVisibility(View.GONE);
            imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerSettings.setVisibility(View.GONE);
            imgSelectTrackerSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerUsers.setVisibility(View.GONE);
            imgSelectTrackerUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerMetadata.setVisibility(View.GONE);
            imgSelectTrackerMetadataStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTags.setVisibility(View.GONE);
            imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_down);
            panelTrackerNewTag.setVisibility(View.GONE);
        });

        panelSelectTrackerSettingsStep.setOnClickListener(v -> {
            if(panelSelectTrackerSettings.getVisibility() == View.GONE) {
                panelSelectTrackerSettings.setVisibility(View.VISIBLE);
                imgSelectTrackerSettingsStepArrow.setImageResource(R.drawable.ic_arrow_up);
            } else {
                panelSelectTrackerSettings.setVisibility(View.GONE);
                imgSelectTrackerSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            }
            panelSelectTrackerUsers.setVisibility(View.GONE);
            imgSelectTrackerUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerPages.setVisibility(View.GONE);
            imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTeams.setVisibility(View.GONE);
            imgSelectTrackerTeamsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerMetadata.setVisibility(View.GONE);
            imgSelectTrackerMetadataStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTags.setVisibility(View.GONE);
            imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTags.setVisibility(View.GONE);
            imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_down);
            panelTrackerNewTag.setVisibility(View.GONE);
        });

        // The tags step differs from the other steps: its new-tag entry row opens and closes
        // together with the tag panel.
        panelSelectTrackerTagsStep.setOnClickListener(v -> {
            if(panelSelectTrackerTags.getVisibility() == View.GONE) {
                panelSelectTrackerTags.setVisibility(View.VISIBLE);
                imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_up);
                panelTrackerNewTag.setVisibility(View.VISIBLE);
            } else {
                panelSelectTrackerTags.setVisibility(View.GONE);
                imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_down);
                panelTrackerNewTag.setVisibility(View.GONE);
            }
            panelSelectTrackerSettings.setVisibility(View.GONE);
            imgSelectTrackerSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerUsers.setVisibility(View.GONE);
            imgSelectTrackerUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerPages.setVisibility(View.GONE);
            imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTeams.setVisibility(View.GONE);
            imgSelectTrackerTeamsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerMetadata.setVisibility(View.GONE);
            imgSelectTrackerMetadataStep.setImageResource(R.drawable.ic_arrow_down);
        });

        panelSelectTrackerMetadataStep.setOnClickListener(v -> {
            if(panelSelectTrackerMetadata.getVisibility() == View.GONE) {
                panelSelectTrackerMetadata.setVisibility(View.VISIBLE);
                imgSelectTrackerMetadataStep.setImageResource(R.drawable.ic_arrow_up);
            } else {
                panelSelectTrackerMetadata.setVisibility(View.GONE);
                imgSelectTrackerMetadataStep.setImageResource(R.drawable.ic_arrow_down);
            }

            panelSelectTrackerPages.setVisibility(View.GONE);
            imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerSettings.setVisibility(View.GONE);
            imgSelectTrackerSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerUsers.setVisibility(View.GONE);
            imgSelectTrackerUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTeams.setVisibility(View.GONE);
            imgSelectTrackerTeamsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTags.setVisibility(View.GONE);
            imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_down);

            panelTrackerNewTag.setVisibility(View.GONE);
        });

        panelSelectTrackerUsersStep.setOnClickListener(v -> {
            if(panelSelectTrackerUsers.getVisibility() == View.GONE) {
                panelSelectTrackerUsers.setVisibility(View.VISIBLE);
                imgSelectTrackerUsersStepArrow.setImageResource(R.drawable.ic_arrow_up);
            } else {
                panelSelectTrackerUsers.setVisibility(View.GONE);
                imgSelectTrackerUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
            }

            panelSelectTrackerSettings.setVisibility(View.GONE);
            imgSelectTrackerSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerPages.setVisibility(View.GONE);
            imgSelectTrackerPagesStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTeams.setVisibility(View.GONE);
            imgSelectTrackerTeamsStepArrow.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerMetadata.setVisibility(View.GONE);
            imgSelectTrackerMetadataStep.setImageResource(R.drawable.ic_arrow_down);
            panelSelectTrackerTags.setVisibility(View.GONE);
            imgSelectTrackerTagsStep.setImageResource(R.drawable.ic_arrow_down);
            panelTrackerNewTag.setVisibility(View.GONE);
        });

        // Adding a tag needs non-empty text. The new tag gets an id from Helper.getRandNum(1,
        // 999999), a trimmed name and the selected flag, and is appended to the tracker's tag
        // list. A name equal to an existing tag is not checked for, so it is added again as a
        // separate tag.
        btnAddTag.setOnClickListener(v -> {
            if(txtTrackerTag.getText().toString().length() == 0) {
                Toast.makeText(getContext(),"Enter tag name", Toast.LENGTH_SHORT).show();
                txtTrackerTag.requestFocus();
            } else {
                labelNoTags.setVisibility(View.GONE);
                RapoTrackerTag rapoTrackerTag = new RapoTrackerTag();
                rapoTrackerTag.setId(Helper.getRandNum(1,999999));
                rapoTrackerTag.setTagName(txtTrackerTag.getText().toString().trim());
                rapoTrackerTag.setIsSelected(1);
                tracker.getTrackerTagList().add(rapoTrackerTag);
                View view = LayoutInflater.from(getContext()).inflate(R.layout.tag_item, listTrackerTags, false);

                TextView labelTag = view.findViewById(R.id.labelTagName);
                labelTag.setText(rapoTrackerTag.getTagName());

                view.setBackgroundResource(R.drawable.bg_tag_green);
                // The chip goes in at position 0 of the flex layout while the tag goes to the end
                // of the list. The on-screen order and the order sent to the server can therefore
                // differ.
                listTrackerTags.addView(view,0);
                txtTrackerTag.setText("");

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(rapoTrackerTag.getIsSelected() == 0) {
                            view.setBackgroundResource(R.drawable.bg_tag_green);
                            rapoTrackerTag.setIsSelected(1);
                        } else {
                            view.setBackgroundResource(R.drawable.bg_tag);
                            rapoTrackerTag.setIsSelected(0);
                        }

                    }
                });


            }
        });

        // Each touch listener returns false, so the touch still reaches the RadioButton and it
        // gets checked as usual.
        for(int i = 0;i < radioTrackerWhoCanJoin.getChildCount();i++) {
            radioTrackerWhoCanJoin.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isCanJoinTouched[0] = true;
                    return false;
                }
            });
        }

        // Email-domain joining shows the domain panel and hides import. Selected members shows
        // import and hides domains. Anyone hides both. Validation runs afterwards because the
        // domain rule depends on this choice.
        radioTrackerWhoCanJoin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radioTrackerEmailDomainUsers) {
                    panelTrackerEmailDomains.setVisibility(View.VISIBLE);
                    panelImportUsers.setVisibility(View.GONE);
                } else if(checkedId == R.id.radioTrackerJoinSelectedMembers) {
                    panelImportUsers.setVisibility(View.VISIBLE);
                    panelTrackerEmailDomains.setVisibility(View.GONE);
                } else {
                    panelImportUsers.setVisibility(View.GONE);
                    panelTrackerEmailDomains.setVisibility(View.GONE);
                }

                    Log.d(TAG,"Call 669");
                if(isValidTracker()) {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                    btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                } else {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                    btnUpdateChannelTracker.setVisibility(View.GONE);
                }
            }
        });

        for(int i = 0;i < radioTrackerHowJoin.getChildCount();i++) {
            radioTrackerHowJoin.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isHowJoinTouched[0] = true;
                    return false;
                }
            });
        }

        // The how-join value does not take part in isValidTracker. The re-check here only
        // refreshes the save button for the other rules.
        radioTrackerHowJoin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG,"Call 690");
                if(isValidTracker()) {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                    btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                } else {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                    btnUpdateChannelTracker.setVisibility(View.GONE);
                }
            }
        });


        for(int i = 0;i < radioTrackerType.getChildCount();i++) {
            radioTrackerType.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isTypeTouched[0] = true;
                    return false;
                }
            });
        }

        radioTrackerType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG,"Call 710");
                if(isValidTracker()) {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                    btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                } else {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                    btnUpdateChannelTracker.setVisibility(View.GONE);
                }
            }
        });

        // Toggles the "all teams" tick and clears every individual team pick either way, so the
        // two kinds of choice exclude each other. Unticking leaves no team chosen, so validation
        // then fails on the team rule.
        trackerAllTeams.setOnClickListener(v -> {
            if(imgTrackerAllTeamsSelect.getVisibility() == View.GONE) {
                imgTrackerAllTeamsSelect.setVisibility(View.VISIBLE);
            } else {
                imgTrackerAllTeamsSelect.setVisibility(View.GONE);
            }
            trackerTeamSelectionAdapter.clearSelections();
            if(isValidTracker()) {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                btnUpdateChannelTracker.setVisibility(View.VISIBLE);
            } else {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                btnUpdateChannelTracker.setVisibility(View.GONE);
            }
        });


        txtTrackerEmailDomin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add-domain button is enabled at full opacity only while the text matches
                // emailDomainPattern. Empty or non-matching text disables it and dims it to 0.3.
                if(s.toString().length() > 0) {
                    if(s.toString().matches(emailDomainPattern)) {
                        btnNewTrackerEmailDomain.setEnabled(true);
                        btnNewTrackerEmailDomain.setAlpha((float) 1);
                    } else {
                        btnNewTrackerEmailDomain.setEnabled(false);
                        btnNewTrackerEmailDomain.setAlpha((float) 0.3);
                    }

                } else {
                    btnNewTrackerEmailDomain.setEnabled(false);
                    btnNewTrackerEmailDomain.setAlpha((float) 0.3);
                }
            }
        });

        // The new domain records the tracker's id and chat key; for a new tracker the key is still
        // null. A duplicate, judged by RapoTrackerEmailDomain equality, is refused with a toast,
        // and the field keeps its text.
        btnNewTrackerEmailDomain.setOnClickListener(v-> {
            if(txtTrackerEmailDomin.getText().toString().length() > 0) {
                RapoTrackerEmailDomain rapoTrackerEmailDomain = new RapoTrackerEmailDomain();
                rapoTrackerEmailDomain.setTrackerId(tracker.getId());
                rapoTrackerEmailDomain.setTrackerKey(tracker.getChatKey());
                rapoTrackerEmailDomain.setEmailDomain(txtTrackerEmailDomin.getText().toString());
                if(!tracker.getTrackerEmailDomainList().contains(rapoTrackerEmailDomain)) {
                    tracker.getTrackerEmailDomainList().add(rapoTrackerEmailDomain);
                    rapoTrackerEmailDomainsAdapter.notifyDataSetChanged();
                    txtTrackerEmailDomin.setText("");
                    Log.d(TAG,"Call 770");
                    if(isValidTracker()) {
                        btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                        btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                    } else {
                        btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                        btnUpdateChannelTracker.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getContext(), "Email domain already exist!!!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Returning false lets the field handle the touch normally, so the cursor and keyboard
        // still respond.
        txtChannelTrackerName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                txtChannelTrackerNameTouched[0] = true;
                return false;
            }
        });

        txtChannelTrackerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed name of three or more characters is unverified until its check runs.
                if(txtChannelTrackerNameTouched[0] && s.toString().length() > 2) {
                    tracker.setIsUniqueNameVerified(0);
                }
                // Empty text greys the save icon but leaves its visibility as it was. Non-empty
                // text re-runs validation only after the user has touched the field.
                if(s.toString().length() > 0) {

                    if(txtChannelTrackerNameTouched[0]) {
                        Log.d(TAG,"Call 811");
                        if(isValidTracker()) {
                            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                            btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                        } else {
                            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                            btnUpdateChannelTracker.setVisibility(View.GONE);
                        }
                    }
                } else {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                }

                // With three or more characters the address label follows the text, any pending
                // check is cancelled, and, once the field has been touched, a new check is
                // scheduled. For example, typing "abc" then "abcd" within two seconds cancels the
                // first timer, so one check runs two seconds after the "d". Shorter text cancels
                // any pending check and hides both status views.
                if(s.toString().length() > 2) {
                    labelTrackerURL.setText("https://" + rapoChannel.getUniqueName() + ".channels.example/tracker/"+s.toString());

                    if(trackerUniqueNameTimer != null) {
                        trackerUniqueNameTimer.cancel();
                        trackerUniqueNameTimer = null;
                    }

                    if(txtChannelTrackerNameTouched[0]) {
                        // A fresh Timer owns its own background thread. checkTrackerName therefore
                        // runs off the main thread here and has to post its view changes back with
                        // runOnUiThread.
                        trackerUniqueNameTimer = new Timer();
                        trackerUniqueNameTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.d(TAG,"Calling from 834");
                                checkTrackerName();
                            }
                        }, 2000);
                    }
                } else {
                    if(trackerUniqueNameTimer != null) {
                        trackerUniqueNameTimer.cancel();
                        trackerUniqueNameTimer = null;
                    }
                    progressChannelTrackerUnique.setVisibility(View.GONE);
                    imgTrackerUniqueNameComplete.setVisibility(View.GONE);
                }
            }
        });

        txtSearchTrackerUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while there is search text, and every change
                // rebuilds the user list for the new query.
                if(s.toString().length() > 0 ) {
                    btnClearSearch.setVisibility(View.VISIBLE);
                } else {
                    btnClearSearch.setVisibility(View.GONE);
                }

                getTrackerUsersBySearch(s.toString(), tracker, selTrackerUserList);
            }
        });

        btnClearSearch.setOnClickListener(v -> {
            // Setting the text to "" fires the search watcher, which reloads the full list. The
            // add-by-email button is then hidden as well.
            txtSearchTrackerUser.setText("");
            btnClearSearch.setVisibility(View.GONE);
            btnAddEmailUserToTracker.setVisibility(View.GONE);
        });

        // Ticking "all pages" clears every individual page flag and redraws the page list.
        // Unticking leaves no page selected. Validation only runs when a name is present.
        trackerAllPages.setOnClickListener(v -> {
            if(imgTrackerAllPageSelect.getVisibility() == View.GONE) {
                for (RapoChannelPage rapoChannelPage : plist) {
                   rapoChannelPage.setIsSelect(0);
                }
                teamPageListAdapter.notifyDataSetChanged();
                imgTrackerAllPageSelect.setVisibility(View.VISIBLE);
            } else {
                imgTrackerAllPageSelect.setVisibility(View.GONE);
            }

            if(txtChannelTrackerName.getText().toString().length() > 0) {
                Log.d(TAG,"Call 901");
                if(isValidTracker()) {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                    btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                } else {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                    btnUpdateChannelTracker.setVisibility(View.GONE);
                }
            }
        });

        // Collects the whole form, checks the same rules as isValidTracker with a toast for each
        // failure, then sends a create or update request. An exception while building the request
        // is printed and nothing is sent.
        btnUpdateChannelTracker.setOnClickListener(v -> {

            try {

                JSONArray trackerPagesList = new JSONArray();
                JSONArray pageKeys = new JSONArray();
                int selPageCount = 0;
                // pageKeys gathers every channel page key. trackerPagesList keeps only selected
                // pages that have a non-null key.
                for(RapoChannelPage rapoChannelPage : plist) {
                    pageKeys.put(rapoChannelPage.getKey());
                    if(rapoChannelPage.getIsSelect() == 1) {
                        if(rapoChannelPage.getKey() != null) {
                            trackerPagesList.put(rapoChannelPage.getKey());
                            selPageCount++;
                        }
                    }
                }
                Log.d(TAG,"#" + selPageCount);

                int isAllPages = 0;
                if(imgTrackerAllPageSelect.getVisibility() == View.VISIBLE) {
                    isAllPages = 1;
                }

                // In "all pages" mode the request lists every page key of the channel. Otherwise
                // it lists only the selected keys, which may be none.
                if(isAllPages == 1) {
                    trackerPagesList = pageKeys;
                } else {
                    if(trackerPagesList.length() == 0) {
                        trackerPagesList = new JSONArray();
                    }
                }

                JSONArray trackerTeamList = new JSONArray();
                boolean isTeamSelected = false;
                for (RapoChannelTeam rapoChannelTeam : rapoChannel.getTrackerTeamList()) {
                    if (rapoChannelTeam.getIsSelected() == 1) {
                        trackerTeamList.put(rapoChannelTeam.getKey());
                        isTeamSelected = true;
                    }
                }
                if(imgTrackerAllTeamsSelect.getVisibility() == View.VISIBLE) isTeamSelected = true;

                // With no individual team picked, the group list is the single string "ALL". For
                // example, ticking "all teams" sends ["ALL"], while picking two teams sends their
                // two keys.
                if(trackerTeamList.length() == 0) {
                    trackerTeamList.put("ALL");
                }

                Integer whoCanJoinTracker = new Integer(0);
                switch (radioTrackerWhoCanJoin.getCheckedRadioButtonId()) {
                    case R.id.radioTrackerJoinSelectedMembers:
                        whoCanJoinTracker = new Integer(0);
                        break;
                    case R.id.radioTrackerEmailDomainUsers:
                        whoCanJoinTracker = new Integer(1);
                        break;
                    case R.id.radioTrackerJoinAnyone:
                        whoCanJoinTracker = new Integer(2);
                        break;
                }

                // Metadata goes out as an array of {"key", "value"} objects in list order.
                JSONArray metaArray = new JSONArray();
                for(TrackerMeta trackerMeta : tracker.getTrackerMetaList()) {
                    JSONObject jMeta = new JSONObject();
                    jMeta.put("key",trackerMeta.getKey());
                    jMeta.put("value",trackerMeta.getValue());
                    metaArray.put(jMeta);
                }

                JSONArray tagsArray = new JSONArray();
                for(RapoTrackerTag rapoTrackerTag : tracker.getTrackerTagList()) {
                    if(rapoTrackerTag.getIsSelected() == 1) {
                        tagsArray.put(rapoTrackerTag.getTagName());
                    }
                }

                JSONObject jUsers = new JSONObject();
                // This reads the user adapter without a null check. initData always builds the
                // adapter through getTrackerUsersBySearch before this listener can fire.
                List<RapoTrackerUserSearchItem> selUserList = trackerAddUserStickyListAdapter.getSelectedGroupMembers();

                if(txtChannelTrackerName.getText().toString().length() == 0) {
                    Toast.makeText(getContext(),"Please enter circle name!", Toast.LENGTH_SHORT).show();
                    txtChannelTrackerName.requestFocus();
                } else if(tracker.getIsUniqueNameVerified() == 0) {
                    Toast.makeText(getContext(),"Tracker name not verified!", Toast.LENGTH_SHORT).show();
                    txtChannelTrackerName.requestFocus();
                } else if(!isTeamSelected) {
                    Toast.makeText(getContext(),"Please select tracker teams(s)!!!", Toast.LENGTH_SHORT).show();
                } else if(selUserList.size() == 0) {
                    Toast.makeText(getContext(),"Please select user(s)", Toast.LENGTH_SHORT).show();
                } else if(whoCanJoinTracker.intValue() == 1 && tracker.getTrackerEmailDomainList().size() == 0) {
                    Toast.makeText(getContext(),"Please add email domain(s)", Toast.LENGTH_SHORT).show();
                    // performClick toggles the panel, so it is only triggered while the settings
                    // panel is collapsed. This opens the panel and never closes it.
                    if(panelSelectTrackerSettings.getVisibility() == View.GONE) {
                        panelSelectTrackerSettingsStep.performClick();
                    }
                } else if(selUserList.size() > 0) {
                    RapoChatUser rapoChatUser;
                    Contact contact;
                    // Builds one JSON object per selected user, keyed by user key. Items from the
                    // tracker (type 1) keep their stored status and send an empty mobile number.
                    // Contacts (type 2) send their mobile number and status 0. Two items with the
                    // same key leave only the later one, because JSONObject.put replaces the
                    // value. Items of any other type are skipped.
                    for(RapoTrackerUserSearchItem rapoTrackerUserSearchItem : selUserList) {
                        JSONObject mUser = new JSONObject();
                        if(rapoTrackerUserSearchItem.getItemType() == 1) {// From tracker user
                            rapoChatUser = rapoTrackerUserSearchItem.getTrackerUser();
                            mUser.put("key",rapoChatUser.getUserKey());
                            mUser.put("user_name",rapoChatUser.getUserName());
                            mUser.put("color_code",rapoChatUser.getColorCode());
                            mUser.put("mobile_no","");
                            mUser.put("logo",rapoChatUser.getThumbURL() != null && rapoChatUser.getThumbURL().length() > 0 ? rapoChatUser.getThumbURL() : "");
                            mUser.put("user_type",rapoTrackerUserSearchItem.getRole());
                            mUser.put("status",rapoChatUser.getStatus());
                            jUsers.put(rapoChatUser.getUserKey(),mUser);
                        } else if(rapoTrackerUserSearchItem.getItemType() == 2) {// From my contacts
                            contact = rapoTrackerUserSearchItem.getContact();
                            mUser.put("key",contact.getRapoUserId());
                            mUser.put("user_name",contact.getDispName());
                            mUser.put("color_code",contact.getColorCode());
                            mUser.put("mobile_no",contact.getMobileNo() != null ? contact.getMobileNo() : "");
                            mUser.put("logo",contact.getThumbUrl() != null && contact.getThumbUrl().length() > 0 ? contact.getThumbUrl() : "");
                            mUser.put("user_type",rapoTrackerUserSearchItem.getRole());
                            mUser.put("status",0);
                            jUsers.put(contact.getRapoUserId(),mUser);
                        }

                    }

                    Log.d(TAG,jUsers.toString());
                    // Shows progress and greys the icon while the request runs. The completion
                    // listener hides the progress and restores the icon.
                    trackerProgressbar.setVisibility(View.VISIBLE);
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);

                    String method = "createTracker";

                    // The public radio gives 0 and anything else, including no selection, gives 1.
                    // For how-join, approval gives 0 and anything else 1. These values match what
                    // initData restores.
                    Integer isTrackerPrivated = new Integer(radioTrackerType.getCheckedRadioButtonId() == R.id.radioTrackerTypePublic ? 0 : 1);
                    Integer howJoinTracker = new Integer(radioTrackerHowJoin.getCheckedRadioButtonId() == R.id.radioTrackerPermissionApproval ? 0 : 1);
                    JSONArray emailDomainArray = new JSONArray();
                    for(RapoTrackerEmailDomain rapoTrackerEmailDomain : tracker.getTrackerEmailDomainList()) {
                        emailDomainArray.put(rapoTrackerEmailDomain.getEmailDomain());
                    }

                    Integer isChatActive;
                    if(switchTrackChatStatus.isChecked()) {
                        isChatActive = new Integer(1);
                    } else {
                        isChatActive = new Integer(0);
                    }

                    // The collection values go into the map as JSONArray objects. The users go in
                    // as a serialized JSON string under "publishers", and the success handler
                    // parses that string again.
                    Map<String, Object> map = new HashMap<>();
                    map.put("name",txtChannelTrackerName.getText().toString());
                    map.put("chkey",rapoChannel.getKey());
                    map.put("allpages",new Integer(isAllPages));
                    map.put("pages",trackerPagesList);
                    map.put("publishers",jUsers.toString());
                    map.put("type",isTrackerPrivated);
                    map.put("canjoin",whoCanJoinTracker);
                    map.put("howjoin",howJoinTracker);
                    map.put("groups",trackerTeamList);
                    map.put("has_chat",isChatActive);
                    map.put("email_domains",emailDomainArray);
                    map.put("metadata",metaArray);
                    map.put("tags",tagsArray);

                    // A stored chat key turns the request into an update: "trakey" carries the key
                    // and the method switches to "updateTraker".
                    if(tracker.getChatKey() != null && tracker.getChatKey().length() > 0) {
                        map.put("trakey", tracker.getChatKey());
                        method = "updateTraker";
                    }

                    Log.d(TAG,method + "@" + rapoChannel.getKey() + "#" + tracker.getChatKey() + "#" + map);
                    // whoCanJoinTracker is reassigned in the switch, so it is not effectively
                    // final. This copy is what the anonymous completion listener captures.
                    Integer finalCanJoin = whoCanJoinTracker;
                    // The application context is captured before the call, so the toasts can still
                    // be shown after the fragment has detached and getContext would return null.
                    final Context appContext = getContext().getApplicationContext();
                    mFunctions.getHttpsCallable(method).call(map)
                            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            trackerProgressbar.setVisibility(View.GONE);
                                            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);

                                            // The callable's data is read as a map. A "status" of
                                            // "ok" is success, and any other status shows the
                                            // server's "msg" in a toast.
                                            Map<String, Object> resultMap = (HashMap<String, Object>) task.getResult().getData();
                                            Log.d(TAG,"#Resp :" + resultMap);
                                            if (resultMap != null && resultMap.get("status").toString().equals("ok")) {
                                                // On success the tracker is filled from the channel,
                                                // from the response ("ckey", and "cir_color" when
                                                // present) and from the request map. It is given
                                                // type 6, the current user as creator, the current
                                                // time and an empty last message. The selected
                                                // values are stored back as data strings.
                                                tracker.setChId(rapoChannel.getId());
                                                tracker.setChKey(rapoChannel.getKey());
                                                tracker.setChatKey(resultMap.get("ckey").toString());
                                                tracker.setTitle(map.get("name").toString());
                                                tracker.setType(6);
                                                if(resultMap.containsKey("cir_color")) {
                                                    tracker.setColorCode(resultMap.get("cir_color").toString());
                                                }

                                                tracker.setCrBy(loggedInUserId);
                                                tracker.setCrName(myAccount.getUserName());
                                                tracker.setCrDate(System.currentTimeMillis());
                                                tracker.setLastMsgId("");
                                                tracker.setLastMsgText("");
                                                tracker.setStatus(1);
                                                tracker.setTrackerType(isTrackerPrivated);
                                                tracker.setWhoJoinTracker(finalCanJoin);
                                                tracker.setHowJoinTracker(howJoinTracker);
                                                tracker.setTrackerChatStatus(isChatActive);
                                                tracker.setTrackerEmailDomainsData(map.get("email_domains").toString());
                                                tracker.setTrackerPageData(map.get("pages").toString());
                                                tracker.setTrackerMetaData(map.get("metadata").toString());
                                                tracker.setTrackerGeoData(new JSONArray().toString());
                                                // The "allpages" value was put in the map as an
                                                // Integer, so it is read back through its string
                                                // form.
                                                tracker.setIsTrackerAllPages(Integer.parseInt(map.get("allpages").toString()));
                                                tracker.setTrackerTeamsData(map.get("groups").toString());

                                              // The tracker is written locally. A positive row id
                                              // then becomes the tracker's id, and its page,
                                              // domain, metadata and team lists are rebuilt from
                                              // the stored data strings through the DAO.
                                              long rowId =  channelDAO.addOrUpdatePageConversation(tracker);
                                                if(rowId > 0) {
                                                    tracker.setId(rowId);
                                                    tracker.setTrackerPageList(channelDAO.getPageListByData(channelDAO.getInWords(tracker.getTrackerPageData())));
                                                    tracker.setTrackerEmailDomainList(channelDAO.getTrackerEmailDomainList(tracker.getTrackerEmailDomainsData(), tracker.getId(), tracker.getChatKey()));
                                                    tracker.setTrackerMetaList(channelDAO.getTrackerMetadataList(tracker.getTrackerMetaData()));
                                                    tracker.setTrakerTeams(channelDAO.getTrackerTeamListByData(channelDAO.getInWords(tracker.getTrackerTeamsData())));
                                                    Log.d(TAG,"Tracker saved in DB!!!" + rowId);

                                                    // The users string sent to the server is parsed
                                                    // again, and each entry is stored as a conversation
                                                    // user tied to the tracker's key and id. The
                                                    // logged-in user is forced to status 1 and marked
                                                    // open. Each stored user is appended to the
                                                    // tracker's user list.
                                                    if(map.containsKey("publishers")) {
                                                        JSONObject privateUsers = new JSONObject(map.get("publishers").toString());
                                                        for(int i=0;i<privateUsers.names().length();i++) {
                                                            JSONObject jsonObject = privateUsers.getJSONObject(privateUsers.names().getString(i));
                                                            RapoChatUser rapoChatUser = new RapoChatUser();
                                                            rapoChatUser.setUserKey(jsonObject.getString("key"));
                                                            rapoChatUser.setChatKey(tracker.getChatKey());
                                                            rapoChatUser.setChatId(tracker.getId());
                                                            rapoChatUser.setUserName(jsonObject.getString("user_name"));
                                                            rapoChatUser.setUserType(jsonObject.getInt("user_type"));
                                                            rapoChatUser.setColorCode(jsonObject.getString("color_code"));
                                                            rapoChatUser.setThumbURL(jsonObject.getString("logo"));
                                                            rapoChatUser.setStatus(jsonObject.getInt("status"));
                                                            if(rapoChatUser.getUserKey().equals(loggedInUserId)) {
                                                                rapoChatUser.setStatus(1);
                                                                rapoChatUser.setIsOpen(1);
                                                            }
                                                            rowId = channelDAO.addOrUpdateConversationUser(rapoChatUser);
                                                            if(rowId > 0) {
                                                                Log.d(TAG,"Track user saved in DB!!!" + rowId);
                                                                rapoChatUser.setId(rowId);
                                                                tracker.getRapoChatUserList().add(rapoChatUser);
                                                            }
                                                        }

                                                    }

                                                    if(map.containsKey("users")) {
                                                        JSONObject usersObj = new JSONObject(map.get("users").toString());
                                                        for(int i=0;i<usersObj.names().length();i++) {
                                                            JSONObject jsonObject = usersObj.getJSONObject(usersObj.names().getString(i));
                                                            RapoChatUser rapoChatUser = new RapoChatUser();
                                                            rapoChatUser.setUserKey(jsonObject.getString("key"));
                                                            rapoChatUser.setChatKey(tracker.getChatKey());
                                                            rapoChatUser.setChatId(tracker.getId());
                                                            rapoChatUser.setUserName(jsonObject.getString("user_name"));
                                                            rapoChatUser.setUserType(jsonObject.getInt("user_type"));
                                                            rapoChatUser.setColorCode(jsonObject.getString("color_code"));
                                                            rapoChatUser.setThumbURL(jsonObject.getString("logo"));
                                                            rapoChatUser.setStatus(jsonObject.getInt("status"));
                                                            if(rapoChatUser.getUserKey().equals(loggedInUserId)) {
                                                                rapoChatUser.setStatus(1);
                                                                rapoChatUser.setIsOpen(1);
                                                            }
                                                            rowId = channelDAO.addOrUpdateConversationUser(rapoChatUser);
                                                            if(rowId > 0) {
                                                                Log.d(TAG,"Track user saved in DB!!!" + rowId);
                                                                rapoChatUser.setId(rowId);
                                                                tracker.getRapoChatUserList().add(rapoChatUser);
                                                            }
                                                        }

                                                    }



                                                    // The host is told to reload after the tracker and
                                                    // its users have been written locally.
                                                    trackerEventCallback.reloadTrackList(tracker);
                                                }
                                                // The chat key is already set here, so an update request is recognised by "trakey"
                                                Toast.makeText(appContext,"Track " + (!map.containsKey("trakey") ? "Created " : "Updated ") + "Successfully!",Toast.LENGTH_SHORT).show();
                                                // getDialog can be null if the fragment was
                                                // dismissed while the request was pending.
                                                if (getDialog() != null) {
                                                    getDialog().dismiss();
                                                }
                                            } else {
                                                Toast.makeText(appContext,"Error :" + resultMap.get("msg").toString() ,Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // A failed call restores the progress bar and icon so
                                            // the user can retry, and shows the exception's
                                            // message.
                                            trackerProgressbar.setVisibility(View.GONE);
                                            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                                            Toast.makeText(appContext,"Error :" + task.getException().getMessage() ,Toast.LENGTH_SHORT).show();
                                        }
                                    } catch(Exception e) {
                                        trackerProgressbar.setVisibility(View.GONE);
                                        btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                                        Toast.makeText(appContext,"Error :" + e.getMessage() ,Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            });




                }
            }  catch(Exception e) {
                e.printStackTrace();
            }
        });

        // A confirmation is asked for only when the channel's circle list has exactly one entry.
        // With any other count the delete request is sent straight away.
        btnDeleteChannelTracker.setOnClickListener(v -> {
            if(rapoChannel.getCircleList().size() == 1) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Delete tracker")
                        .setMessage("Tracker service will be disabled. Do you want to delete this tracker?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteTracker();
                            }})
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();

            } else {
                deleteTracker();
            }
        });

        // Both metadata fields must be non-empty; a missing one shows an error on that field. The
        // trimmed pair is appended and the adapter is told about the last position. For example, a
        // list that grows to three entries reports an insert at position 2.
        btnNewTrackerMeta.setOnClickListener(v -> {
            if(txtTrackerMetaKey.getText().toString().length() == 0) {
                txtTrackerMetaKey.setError("Please enter key text!");
                txtTrackerMetaKey.requestFocus();
            } else if(txtTrackerMetaValue.getText().toString().length() == 0) {
                txtTrackerMetaValue.setError("Please enter value text!");
                txtTrackerMetaValue.requestFocus();
            } else {
                TrackerMeta trackerMeta = new TrackerMeta();
                trackerMeta.setKey(txtTrackerMetaKey.getText().toString().trim());
                trackerMeta.setValue(txtTrackerMetaValue.getText().toString().trim());
                tracker.getTrackerMetaList().add(trackerMeta);
                trackerMetadataAdapter.notifyItemInserted(tracker.getTrackerMetaList().size() - 1);
                txtTrackerMetaKey.setText("");
                txtTrackerMetaValue.setText("");
                txtTrackerMetaKey.requestFocus();

                if(isValidTracker()) {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                    btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                } else {
                    btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                    btnUpdateChannelTracker.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Dims and disables the delete button to stop a second request, then sends the channel key and
     * the tracker's chat key to the "deleteTracker" callable. The button is re-enabled on every
     * completion path.
     */
    private void deleteTracker() {
        trackerProgressbar.setVisibility(View.VISIBLE);
        btnDeleteChannelTracker.setAlpha((float)0.5);
        btnDeleteChannelTracker.setEnabled(false);

        Map<String, Object> trackerDeleteMap = new HashMap<>();
        trackerDeleteMap.put("chkey", tracker.getChKey());
        trackerDeleteMap.put("trakey",tracker.getChatKey());

        Log.d(TAG,"#" + trackerDeleteMap);
        final Context appContext = getContext().getApplicationContext();
        mFunctions.getHttpsCallable("deleteTracker").call(trackerDeleteMap)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                trackerProgressbar.setVisibility(View.GONE);
                                btnDeleteChannelTracker.setAlpha((float)1);
                                btnDeleteChannelTracker.setEnabled(true);

                                Map<String, Object> resultMap = (HashMap<String, Object>) task.getResult().getData();
                                Log.d(TAG, "#Resp :" + resultMap.toString());
                                // A status of "ok", in any letter case, deletes the local row by
                                // chat key, logs whether that worked, notifies the host and closes
                                // the dialog. Any other status only restores the button.
                                if(resultMap != null && resultMap.get("status").toString().equalsIgnoreCase("ok")) {
                                    boolean isDeleted = channelDAO.deletePageConversation(tracker.getChatKey());
                                    if(isDeleted) {
                                        Log.d(TAG,"Tracker deleted in local db!!!");
                                    } else {
                                        Log.d(TAG,"Tracker delete failed in local db!!!");
                                    }
                                    trackerEventCallback.deleteTrack(tracker);
                                    Toast.makeText(appContext,"Tracker deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                    if (getDialog() != null) {
                                        getDialog().dismiss();
                                    }
                                }
                            } else {
                                trackerProgressbar.setVisibility(View.GONE);
                                btnDeleteChannelTracker.setAlpha((float)1);
                                btnDeleteChannelTracker.setEnabled(true);
                                Toast.makeText(appContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } catch(Exception e) {
                            trackerProgressbar.setVisibility(View.GONE);
                            btnDeleteChannelTracker.setAlpha((float)1);
                            btnDeleteChannelTracker.setEnabled(true);
                            Toast.makeText(appContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });


    }

    /**
     * Picking an individual team removes the "all teams" tick, keeping the two choices exclusive,
     * then re-checks the save button.
     */
    private TrackerTeamSelectionAdapter.TrackerTeamSelectionCallbacks trackerTeamSelectionCallbacks = new TrackerTeamSelectionAdapter.TrackerTeamSelectionCallbacks() {

        @Override
        public void onTeamSelectionChange(RapoChannelTeam rapoChannelTeam) {
            imgTrackerAllTeamsSelect.setVisibility(View.GONE);
            if(isValidTracker()) {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                btnUpdateChannelTracker.setVisibility(View.VISIBLE);
            } else {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                btnUpdateChannelTracker.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Picking an individual page re-checks the save button and removes the "all pages" tick.
     */
    private RapoChannelTeamPageListAdapter.RapoChannelTeamPageSelectListener pageSelectListener = new RapoChannelTeamPageListAdapter.RapoChannelTeamPageSelectListener() {
        @Override
        public void onPageClickHandler(RapoChannelPage rapoChannelPage) {
            if(isValidTracker()) {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                btnUpdateChannelTracker.setVisibility(View.VISIBLE);
            } else {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                btnUpdateChannelTracker.setVisibility(View.GONE);
            }
            imgTrackerAllPageSelect.setVisibility(View.GONE);
        }
    };

    /**
     * After a domain is removed, the save button follows its own rule rather than isValidTracker:
     * a name, a selected page or the "all pages" tick, and at least one selected user. It does not
     * look at teams, name verification or the domain count. For example, removing the last domain
     * with email-domain joining can leave the button visible, and the save handler then stops with
     * "Please add email domain(s)".
     */
    private RapoTrackerEmailDomainsAdapter.TrackerEmailDomainEventHandler trackerEmailDomainEventHandler = new RapoTrackerEmailDomainsAdapter.TrackerEmailDomainEventHandler() {
        @Override
        public void onTrackerDomainRemove(RapoTrackerEmailDomain rapoTrackerEmailDomain) {
            if(tracker.getTrackerEmailDomainList().contains(rapoTrackerEmailDomain)) {
                tracker.getTrackerEmailDomainList().remove(rapoTrackerEmailDomain);
            }
            String trackerName = txtChannelTrackerName.getText().toString();
            if(trackerName.length() > 0 && (teamPageListAdapter.getRapoChannelTeamSelPageList().size() > 0 || imgTrackerAllPageSelect.getVisibility() == View.VISIBLE)
                    && trackerAddUserStickyListAdapter.getSelectedGroupMembers().size() > 0) {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                btnUpdateChannelTracker.setVisibility(View.VISIBLE);
            } else {
                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                btnUpdateChannelTracker.setVisibility(View.GONE);
            }

        }
    };

    /**
     * While true, checkTrackerName does not re-evaluate the save button. initData sets it to false
     * after the first check of a new tracker, or at once for an existing tracker.
     */
    private boolean isFirstTimeChecking = true;

    /**
     * Checks the typed name against the titles of the channel's other trackers, ignoring case. It is
     * called from initData on the main thread and from the debounce timer on a background thread.
     */
    private void checkTrackerName() {
        // The flag is cleared first, so the tracker counts as unverified until the scan ends. The
        // tracker's own entry is skipped by chat key, so an edited tracker keeps its title. The
        // first title that matches ignoring case stops the scan. For example, with "Track1" and
        // "track2" present, "TRACK2" is refused and the flag stays 0, while "track3" passes. Any
        // exception is printed, and the flag keeps its last value.
        try {
            Log.d(TAG,"Tracker name checking...");
            tracker.setIsUniqueNameVerified(0);
            boolean isTrackerExist = false;
            for (RapoChat rapoChatTrack : rapoChannel.getTrackerList()) {
                if (tracker.getChatKey() != null && tracker.getChatKey().equals(rapoChatTrack.getChatKey())) {
                    continue;
                }
                Log.d(TAG, rapoChatTrack.getTitle() + "#" + txtChannelTrackerName.getText().toString());
                if (rapoChatTrack.getTitle().toLowerCase().equalsIgnoreCase(txtChannelTrackerName.getText().toString().toLowerCase())) {
                    isTrackerExist = true;
                    break;
                }
            }
            Log.d(TAG, "Checking tracker name...." + txtChannelTrackerName.getText().toString() + "#" + isTrackerExist + "###" + rapoChannel.getTrackerList().size());
            if (isTrackerExist) {
                // View updates are posted to the main thread because this method can run on the
                // debounce timer's thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                        imgTrackerUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                        imgTrackerUniqueNameComplete.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Tracker name not available!", Toast.LENGTH_SHORT).show();
                    }
                });

            } else {

                // Set before the runnable is posted, so the isValidTracker call inside the
                // runnable sees the name as verified.
                tracker.setIsUniqueNameVerified(1);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"Call 1275 " + isFirstTimeChecking);
                        // Skipped during the first check from initData, which runs synchronously
                        // while the flag is true. Checks started from the timer recompute the save
                        // button.
                        if(!isFirstTimeChecking) {
                            if(isValidTracker()) {
                                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
                                btnUpdateChannelTracker.setVisibility(View.VISIBLE);
                            } else {
                                btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
                                btnUpdateChannelTracker.setVisibility(View.GONE);
                            }
                        }
                        imgTrackerUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                        imgTrackerUniqueNameComplete.setVisibility(View.VISIBLE);

                    }
                });
                tracker.setIsUniqueNameVerified(1);

           }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts from "track" plus one more than the channel's tracker count. While any existing title
     * equals the candidate ignoring case, the candidate becomes that title with "-1" appended and
     * the scan repeats. For example, with titles "track1" and "track3" the start is "track3",
     * which becomes "track3-1". If "track3-1" also exists, the result is "track3-1-1".
     */
    private String getDefaultTrackerUniqueName() {
        String name = "track"+ (rapoChannel.getTrackerList().size()+1);
        name = name.toLowerCase();
        boolean isExist = true;
        while (isExist) {
            isExist = false;
            for (RapoChat existingTracker : rapoChannel.getTrackerList()) {
                if (existingTracker.getTitle().toLowerCase().equals(name) || (existingTracker.getTitle().toLowerCase().equals(name) && rapoChannel.getTrackerList().size()-1 == rapoChannel.getTrackerList().indexOf(existingTracker))) {
                    isExist = true;
                    name = existingTracker.getTitle()+"-1";
                }
            }
        }
        return name;
    }

    /**
     * Collects tracker users whose names contain the query and contacts of types "1" and "2"
     * matching it. For a saved tracker with users, contacts whose RapoChannelCircleUser wrapper
     * the tracker's user list reports as contained are removed from the results. Then a new
     * sticky-header adapter is built over the merged items, sharing the given selection list, the
     * root view and the save button.
     */
    private void getTrackerUsersBySearch(String strSearch, RapoChat tracker, List<RapoTrackerUserSearchItem> selUserList) {
        List<RapoChatUser> trackerUserList = getTrackerUserSearchList(tracker,strSearch);
        List<Contact> contactList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2"}, strSearch);
        Log.d("@ChannelTeamMember", trackerUserList.size() + "###" + contactList.size());

        if(tracker.getId() > 0 && tracker.getRapoChatUserList().size() > 0) {
            Iterator<Contact> contactIterator = contactList.iterator();
            while (contactIterator.hasNext()) {
                Contact contact = contactIterator.next();
                RapoChannelCircleUser rapoChannelCircleUser = new RapoChannelCircleUser();
                rapoChannelCircleUser.setKey(contact.getRapoUserId());
                if (tracker.getRapoChatUserList().contains(rapoChannelCircleUser)) {
                    contactIterator.remove();
                    Log.d("@PageGroup", "Contact removed:" + rapoChannelCircleUser.getKey());
                }

                RapoCircleUserSearchItem rapoCircleUserSearchItem = new RapoCircleUserSearchItem();
                rapoCircleUserSearchItem.setId((int) contact.getId());
                rapoCircleUserSearchItem.setItemType(2); // Contact
                rapoCircleUserSearchItem.setuId(contact.getRapoUserId());
                rapoCircleUserSearchItem.setType(0);
                rapoCircleUserSearchItem.setContact(contact);
                rapoCircleUserSearchItem.setRole(contact.getRole());
                if (selUserList.contains(rapoChannelCircleUser)) {
                    selUserList.remove(rapoChannelCircleUser);
                }
            }
        }
        List<RapoTrackerUserSearchItem> trackerUserSearchItems = getTrackerUserSearchItemList(trackerUserList, contactList);
        Log.d("@ChannelTeamMember", "Merge size:" + trackerUserSearchItems.size());
        ArrayList<ListGroup> headerTrackerMemberList = getAddTrackerUserHeaderList(trackerUserList, contactList);
        trackerAddUserStickyListAdapter = new TrackerAddUserStickyListAdapter(getContext(),trackerUserSearchItems, headerTrackerMemberList, strSearch, selUserList, loggedInUserId,
                contactDAO, mainView, btnUpdateChannelTracker);
        listAvailTrackerUsers.setAdapter(trackerAddUserStickyListAdapter);
        // The add-by-email button appears only when nothing matched and the query is a full email
        // or phone number. For example, "+911234567890" with no results shows it, while "ann" with
        // no results does not.
        if (strSearch != null && ((strSearch.matches(emailPattern)) || strSearch.matches(phonePattern))
                && trackerUserSearchItems.size() == 0) {
            btnAddEmailUserToTracker.setVisibility(View.VISIBLE);
        } else {
            btnAddEmailUserToTracker.setVisibility(View.GONE);
        }
    }

    /**
     * Case-insensitive substring match on the user name. An empty search matches every user,
     * because every string contains "".
     */
    private List<RapoChatUser> getTrackerUserSearchList(RapoChat tracker, String search) {
        List<RapoChatUser> trackerUserList = new ArrayList<>();
        for (RapoChatUser user : tracker.getRapoChatUserList()) {
            if (user.getUserName().toLowerCase().contains(search.toLowerCase())) {
                trackerUserList.add(user);
            }
        }
        return trackerUserList;
    }

    /**
     * Tracker users come first, then contacts. Ids run from 1 across both groups and advance only
     * when an item is added. The channel creator gets role 0, other tracker users keep their user
     * type, and contacts get role 1. A contact's uId is its user id for types 1 and 2 when
     * present, otherwise its mobile number, then its email. For example, two users and three
     * contacts with one duplicate give ids 1 to 4.
     */
    private List<RapoTrackerUserSearchItem> getTrackerUserSearchItemList(List<RapoChatUser> trackerUsers, List<Contact> contactList) {
        List<RapoTrackerUserSearchItem> searchItems = new ArrayList<>();
        int id = 1;
        for (RapoChatUser trackerUser : trackerUsers) {
            RapoTrackerUserSearchItem userSearchItem = new RapoTrackerUserSearchItem();
            userSearchItem.setId(id);
            userSearchItem.setuId(trackerUser.getUserKey());
            userSearchItem.setItemType(1); // Rapo chat user
            userSearchItem.setType(0);
            userSearchItem.setTrackerUser(trackerUser);
            if (trackerUser.getUserKey().equals(rapoChannel.getCrBy())) {
                userSearchItem.setRole(0);
            } else {
                userSearchItem.setRole(trackerUser.getUserType());
            }
            if (!searchItems.contains(userSearchItem)) {
                searchItems.add(userSearchItem);
                id++;
            }
        }
        for (Contact contact : contactList) {
            RapoTrackerUserSearchItem contactSearchItem = new RapoTrackerUserSearchItem();
            contactSearchItem.setId(id);
            if ((contact.getType() == 1 || contact.getType() == 2)
                    && contact.getRapoUserId() != null) {
                contactSearchItem.setuId(contact.getRapoUserId());
            } else if (contact.getMobileNo() != null) {
                contactSearchItem.setuId(contact.getMobileNo());
            } else if (contact.getEmail() != null) {
                contactSearchItem.setuId(contact.getEmail());
            }
            contactSearchItem.setItemType(2); // Contact
            contactSearchItem.setType(contact.getType());
            contactSearchItem.setContact(contact);
            contactSearchItem.setRole(1);
            if (!searchItems.contains(contactSearchItem)) {
                searchItems.add(contactSearchItem);
                id++;
            }
        }
        return searchItems;
    }

    /**
     * Builds three headers with id equal to their index. Index 0 counts tracker users. Indexes 1
     * and 2 count contacts of that type, from the given list or, when the list is null, from the
     * database. For example, contacts of types 1, 1 and 2 give counts of 2 and 1.
     */
    private ArrayList<ListGroup> getAddTrackerUserHeaderList(List<RapoChatUser> trackerUserList, List<Contact> contactList) {
        ArrayList<ListGroup> headerList = new ArrayList<>();
        String[] headers = {"TRACK USER", "MY RAPOS", "PEOPLE ON RAPO"};
        for (int i = 0; i < headers.length; i++) {
            int count = 0;
            int id = 0;
            if (i == 0) {
                id = i;
                count = trackerUserList.size();
            } else if (contactList == null) {
                id = i;
                count = contactDAO.getContactsTypeCount(String.valueOf(id));
            } else {
                id = i;
                count = getMemberHeaderTypeCount(id,contactList);
            }
            Log.d("@ChannelGroup", id + "#" + headers[i] + "#" + count);
            ListGroup header = new ListGroup(id, i, headers[i], count);
            headerList.add(header);
        }
        return headerList;
    }

    /**
     * Counts contacts whose type equals the header index. Contacts of any other type fall under no
     * header count.
     */
    private int getMemberHeaderTypeCount(int type, List<Contact> contactList) {
        int count = 0;
        for(int i = 0;i < contactList.size();i++) {
            if(contactList.get(i).getType() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Host-side hooks. This dialog calls reloadTrackList after a successful save and deleteTrack
     * after a successful delete, passing the tracker object each time.
     */
    public interface TrackerEventCallback {
        void addTrack(RapoChat rapoChat);
        void updateTrack(RapoChat rapoChat);
        void deleteTrack(RapoChat rapoChat);
        void reloadTrackList(RapoChat rapoChat);
    }

}
