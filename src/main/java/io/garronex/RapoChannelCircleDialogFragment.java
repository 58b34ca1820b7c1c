/*
 * Presents a full-screen dialog for creating, editing and deleting a circle, which users see as a
 * "room", inside a channel. initData reads the channel and circle from the local database using
 * the fragment arguments. It then fills three collapsible step panels (pages, settings, users) and
 * builds the user picker, while initUI wires the listeners that keep the save icon and the
 * name-uniqueness check in step with edits. Saving sends the form to a Firebase callable function
 * and, on an "ok" reply, writes the circle and its members to the local database and notifies the
 * CircleEventsCallback. Deleting calls a callable function and removes the local copy.
 * onCreateView must run initUI before initData, because initData fills and reads views that initUI
 * looks up.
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
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.CircleAddUserStickyListAdapter;
import io.garronex.adapter.RapoChannelTeamPageListAdapter;
import io.garronex.adapter.RapoCircleEmailDomainsAdapter;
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
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.RapoCircleEmailDomain;
import io.garronex.model.RapoCircleUserSearchItem;
import io.garronex.model.UserAccount;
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
 * Callers should set the callback through setCircleEventsCallback before showing the dialog,
 * because the save and delete results call it without a null check. The arguments must carry
 * "channel_key", and may carry "circle_key" when editing. Without "circle_key" a new circle is
 * started.
 */
public class RapoChannelCircleDialogFragment extends DialogFragment {

    private RapoDBHelper dbHelper;
    public static final String TAG = "@CircleDebug";
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private RapoChannelDAO channelDAO;
    /**
     * Only used to read the logged-in account key in initData.
     */
    private SharedPreferences mSession;
    private FirebaseFunctions mFunctions;
    private UserAccount myAccount;
    /**
     * Read from the session under "rapoAccountKey", or empty when nothing is stored. It is
     * compared with member keys to find the current user and is sent as the creator of a saved
     * circle.
     */
    private String loggedInUserId;
    private View mainView;
    private RelativeLayout circleAllPages;
    private FoldedPageView imgCircleAllPageLogo;
    private ImageView imgCircleAllPageSelect, btnDeleteChannelCircle, btnUpdateChannelCircle,
            btnNewCircleEmailDomain, btnClearSearch, imgCloseChannelCirclePopup, imgCircleUniqueNameComplete;
    private Button btnAddEmailUserToCircle, btnImportUsers;
    /**
     * rapoCircle is edited in place by every listener: domains and members are added to its lists,
     * and the save reply fills its keys. A null getChatKey() is what marks a circle that has not
     * yet been created on the server.
     */
    private RapoChannel rapoChannel;
    private RapoChat rapoCircle;
    private TextView labelCircleChannelName, labelCircleName, labelCircleURL;
    private LinearLayout panelSelectCirclePagesStep, panelSelectCircleSettingsStep,
            panelSelectCircleUsersStep, panelSelectCirclePages,
            panelSelectCircleSettings, panelSelectCircleUsers, panelCircleEmailDomains,
            panelCircleUserSelection, panelImportUsers;
    private EditText txtCircleEmailDomin, txtChannelCircleName, txtSearchCircleUser;
    private ImageView imgSelectCircleSettingsStepArrow,
            imgSelectCirclePagesStep, imgSelectCircleUsersStepArrow;
    private RecyclerView listCircleEmailDomains, listCirclePages, listSelUsers;
    private ProgressBar circleProgressbar, progressChannelCircleUnique;
    private RapoChannelTeamPageListAdapter teamPageListAdapter;
    /**
     * One-element arrays let the anonymous listeners below change these flags. Each flag becomes
     * true only on a real touch. This separates user edits from the setText and check() calls in
     * initData, so restoring a saved circle neither starts a name check nor turns the save icon
     * green.
     */
    final boolean[] txtChannelCircleNameTouched = {false};
    boolean[] isCanJoinTouched = {false}, isHowJoinTouched = {false}, isTypeTouched = {false};
    /**
     * Debounce timer for the name-uniqueness check. Every text change cancels the pending check
     * and schedules a new one two seconds later, so only the last edit in a burst is checked.
     * onDestroyView cancels it.
     */
    private Timer circleUniqueNameTimer;
    private RadioGroup radioCircleCanJoin, radioCircleHowJoin,
            radioCircleType;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * A plus sign, one to three country digits with no zeros, then 10 to 14 digits. For example,
     * "+15550001111" matches as "1" followed by ten digits, while "5550001111" fails because it
     * has no plus sign.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";
    private String emailDomainPattern = "^@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private CircleEventsCallback circleEventsCallback;
    /**
     * initData replaces this list with the channel's own page list. Selection flags set on these
     * pages are therefore written into the channel's RapoChannelPage objects.
     */
    private List<RapoChannelPage> plist = new ArrayList<>();
    /**
     * Runs after the page adapter toggles a page. It recomputes the save icon by the rule used
     * across this class: green only when a name is typed and at least one member is selected.
     */
    RapoChannelTeamPageListAdapter.RapoChannelTeamPageSelectListener pageSelectListener = new RapoChannelTeamPageListAdapter.RapoChannelTeamPageSelectListener() {
        @Override
        public void onPageClickHandler(RapoChannelPage rapoChannelPage) {
            if (txtChannelCircleName.getText().length() > 0 &&
                    circleAddUserStickyListAdapter.getSelectedGroupMembers().size() > 0)
                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
            else
                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
            // Picking a single page drops the "all pages" mark, so the next save sends isAllPages
            // 0 and only the pages with isSelect 1.
            imgCircleAllPageSelect.setVisibility(View.GONE);
        }
    };
    private RapoCircleEmailDomainsAdapter rapoCircleEmailDomainsAdapter;
    private StickyListHeadersListView listAvailCircleUsers;
    private CircleAddUserStickyListAdapter circleAddUserStickyListAdapter;
    /**
     * Called by the domain adapter when a domain row is removed. The adapter was built on
     * rapoCircle's own domain list, so changes here are what the save handler sends.
     */
    RapoCircleEmailDomainsAdapter.CircleEmailDomainEventHandler circleEmailDomainEventHandler = new RapoCircleEmailDomainsAdapter.CircleEmailDomainEventHandler() {

        @Override
        public void onCircleDomainRemove(RapoCircleEmailDomain rapoCircleEmailDomain) {
            // Removal depends on RapoCircleEmailDomain equality. The save icon is re-evaluated
            // afterwards using the name and member rule.
            if (rapoCircle.getCircleEmailDomainList().contains(rapoCircleEmailDomain)) {
                rapoCircle.getCircleEmailDomainList().remove(rapoCircleEmailDomain);
            }
            if (txtChannelCircleName.getText().length() > 0 &&
                    circleAddUserStickyListAdapter.getSelectedGroupMembers().size() > 0)
                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
            else
                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them. Data
     * arrives through getArguments instead.
     */
    public RapoChannelCircleDialogFragment() {

    }

    /**
     * Stores the listener that gets the saved or deleted circle. A fresh fragment holds no
     * callback until this is called.
     */
    public void setCircleEventsCallback(CircleEventsCallback callback) {
        circleEventsCallback = callback;
    }

    /**
     * The save handler calls addCircle after both a create and an update. The delete path calls
     * deleteCircle.
     */
    public interface CircleEventsCallback {

        void addCircle(RapoChat rapoChat);

        void updateCircle(RapoChat rapoChat);

        void deleteCircle(RapoChat rapoChat);

        void reloadCircleList(RapoChat rapoChat);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The RelativeLayout is only an initial content view. DialogFragment replaces the dialog's
        // content with the view returned from onCreateView.
        RelativeLayout dialogParentLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams dialogParentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialogParentLayout.setLayoutParams(dialogParentParams);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogParentLayout);
        // The transparent window background lets the inflated layout draw its own background.
        // setLayout with MATCH_PARENT is applied after setContentView so the dialog fills the
        // screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //++ Setting custom DialogFragment Height Width ++//
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //-- Setting custom DialogFragment Height Width --//
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initUI must come first: initData sets text, checks radio buttons and attaches adapters
        // on the views that initUI looks up.
        mainView = inflater.inflate(R.layout.rapo_channel_circle, container, false);
        initUI(mainView);
        initData();
        return mainView;
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending name check so its TimerTask does not run against destroyed views after
        // the dialog closes.
        if (circleUniqueNameTimer != null) {
            circleUniqueNameTimer.cancel();
            circleUniqueNameTimer = null;
        }
        super.onDestroyView();
    }

    @UiThread
    private void initUI(View v) {
        labelCircleName = v.findViewById(R.id.labelCircleName);
        labelCircleChannelName = v.findViewById(R.id.labelCircleChannelName);
        panelSelectCirclePagesStep = v.findViewById(R.id.panelSelectCirclePagesStep);
        panelSelectCircleSettingsStep = v.findViewById(R.id.panelSelectCircleSettingsStep);
        panelSelectCircleUsersStep = v.findViewById(R.id.panelSelectCircleUsersStep);
        imgSelectCirclePagesStep = v.findViewById(R.id.imgSelectCirclePagesStep);
        panelSelectCirclePages = v.findViewById(R.id.panelSelectCirclePages);
        imgSelectCircleSettingsStepArrow = v.findViewById(R.id.imgSelectCircleSettingsStepArrow);
        panelSelectCircleSettings = v.findViewById(R.id.panelSelectCircleSettings);
        panelImportUsers = v.findViewById(R.id.panelImportUsers);
        btnImportUsers = v.findViewById(R.id.btnImportUsers);
        imgSelectCircleUsersStepArrow = v.findViewById(R.id.imgSelectCircleUsersStepArrow);
        panelSelectCircleUsers = v.findViewById(R.id.panelSelectCircleUsers);
        radioCircleType = v.findViewById(R.id.radioCircleType);
        radioCircleCanJoin = v.findViewById(R.id.radioCircleCanJoin);
        radioCircleHowJoin = v.findViewById(R.id.radioCircleHowJoin);
        labelCircleURL = v.findViewById(R.id.labelCircleURL);
        btnUpdateChannelCircle = v.findViewById(R.id.btnUpdateChannelCircle);
        btnDeleteChannelCircle = v.findViewById(R.id.btnDeleteChannelCircle);
        imgCloseChannelCirclePopup = v.findViewById(R.id.imgCloseChannelCirclePopup);
        txtChannelCircleName = v.findViewById(R.id.txtChannelCircleName);
        progressChannelCircleUnique = v.findViewById(R.id.progressChannelCircleUnique);
        imgCircleUniqueNameComplete = v.findViewById(R.id.imgCircleUniqueNameComplete);
        circleAllPages = v.findViewById(R.id.circleAllPages);
        imgCircleAllPageLogo = v.findViewById(R.id.imgCircleAllPageLogo);
        imgCircleAllPageSelect = v.findViewById(R.id.imgCircleAllPageSelect);
        listCirclePages = v.findViewById(R.id.listCirclePages);
        // Pages scroll horizontally, email domains vertically, and selected users horizontally.
        // Each RecyclerView needs its own layout manager instance, so a new one is created for
        // each list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        listCirclePages.setLayoutManager(layoutManager);
        listCircleEmailDomains = v.findViewById(R.id.listCircleEmailDomains);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listCircleEmailDomains.setLayoutManager(layoutManager);
        panelCircleEmailDomains = v.findViewById(R.id.panelCircleEmailDomains);
        txtCircleEmailDomin = v.findViewById(R.id.txtCircleEmailDomin);
        btnNewCircleEmailDomain = v.findViewById(R.id.btnNewCircleEmailDomain);
        txtSearchCircleUser = v.findViewById(R.id.txtSearchCircleUser);
        btnAddEmailUserToCircle = v.findViewById(R.id.btnAddEmailUserToCircle);
        btnClearSearch = v.findViewById(R.id.btnClearSearch);
        listAvailCircleUsers = v.findViewById(R.id.listAvailCircleUsers);
        panelCircleUserSelection = v.findViewById(R.id.panelCircleUserSelection);
        listSelUsers = v.findViewById(R.id.listSelUsers);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        listSelUsers.setLayoutManager(layoutManager);
        circleProgressbar = v.findViewById(R.id.circleProgressbar);
        //++ handle events ++//
        imgCloseChannelCirclePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving. Edits already made to rapoCircle's lists in memory are
                // not sent to the server.
                getDialog().dismiss();
            }
        });
        //panel channel circle pages steps click
        panelSelectCirclePagesStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three step headers act as an accordion. Tapping one toggles its own panel
                // and arrow, then closes the other two, so at most one panel is open at a time.
                if (panelSelectCirclePages.getVisibility() == View.GONE) {
                    panelSelectCirclePages.setVisibility(View.VISIBLE);
                    imgSelectCirclePagesStep.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    panelSelectCirclePages.setVisibility(View.GONE);
                    imgSelectCirclePagesStep.setImageResource(R.drawable.ic_arrow_down);
                }
                panelSelectCircleSettings.setVisibility(View.GONE);
                imgSelectCircleSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
                panelSelectCircleUsers.setVisibility(View.GONE);
                imgSelectCircleUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        //panel circle settings steps click
        panelSelectCircleSettingsStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same accordion rule for the settings step. The save handler uses performClick on
                // this header to open it when email domains are missing.
                if (panelSelectCircleSettings.getVisibility() == View.GONE) {
                    panelSelectCircleSettings.setVisibility(View.VISIBLE);
                    imgSelectCircleSettingsStepArrow.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    panelSelectCircleSettings.setVisibility(View.GONE);
                    imgSelectCircleSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                panelSelectCircleUsers.setVisibility(View.GONE);
                imgSelectCircleUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
                panelSelectCirclePages.setVisibility(View.GONE);
                imgSelectCirclePagesStep.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        //panel circle users steps click
        panelSelectCircleUsersStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same accordion rule for the users step. The other two panels and their arrows
                // are reset to closed.
                if (panelSelectCircleUsers.getVisibility() == View.GONE) {
                    panelSelectCircleUsers.setVisibility(View.VISIBLE);
                    imgSelectCircleUsersStepArrow.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    panelSelectCircleUsers.setVisibility(View.GONE);
                    imgSelectCircleUsersStepArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                panelSelectCircleSettings.setVisibility(View.GONE);
                imgSelectCircleSettingsStepArrow.setImageResource(R.drawable.ic_arrow_down);
                panelSelectCirclePages.setVisibility(View.GONE);
                imgSelectCirclePagesStep.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        //channel circle joining permission handler
        for (int i = 0; i < radioCircleCanJoin.getChildCount(); i++) {
            View radioButton = radioCircleCanJoin.getChildAt(i);
            radioButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isCanJoinTouched[0] = true;
                    return false;
                }
            });
        }
        radioCircleCanJoin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Shows the domain editor only for "email domain users" and the import panel only
                // for "selected members". Any other choice hides both. This also runs when
                // initData restores a saved choice.
                if (checkedId == R.id.radioCircleEmailDomainUsers) {
                    panelCircleEmailDomains.setVisibility(View.VISIBLE);
                    panelImportUsers.setVisibility(View.GONE);
                } else if (checkedId == R.id.radioCircleJoinSelectedMembers) {
                    panelImportUsers.setVisibility(View.VISIBLE);
                    panelCircleEmailDomains.setVisibility(View.GONE);
                } else {
                    panelImportUsers.setVisibility(View.GONE);
                    panelCircleEmailDomains.setVisibility(View.GONE);
                }
                // Only an existing circle turns green here, and only after a real tap. A new
                // circle already starts with the green icon from initData.
                if (isCanJoinTouched[0] && rapoCircle.getChatKey() != null && rapoCircle.getChatKey().length() > 0)
                    btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
            }
        });
        //how user join channel circle
        for (int i = 0; i < radioCircleHowJoin.getChildCount(); i++) {
            View radioButton = radioCircleHowJoin.getChildAt(i);
            radioButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isHowJoinTouched[0] = true;
                    return false;
                }
            });
        }
        radioCircleHowJoin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Same touch gate as the join-permission group, so restoring the saved option in
                // initData does not mark the form as changed.
                if (isHowJoinTouched[0] && rapoCircle.getChatKey() != null && rapoCircle.getChatKey().length() > 0)
                    btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
            }
        });
        //circle type handler
        for (int i = 0; i < radioCircleType.getChildCount(); i++) {
            View radioButton = radioCircleType.getChildAt(i);
            radioButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isTypeTouched[0] = true;
                    return false;
                }
            });
        }
        radioCircleType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Same touch gate for public or private type.
                if (isTypeTouched[0] && rapoCircle.getChatKey() != null && rapoCircle.getChatKey().length() > 0)
                    btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
            }
        });
        //add new email domain for channel circle
        txtCircleEmailDomin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int end) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int end) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enables the add button only for text matching emailDomainPattern. For example,
                // "@mail" stays disabled because it lacks a final dot and two or more letters,
                // while "@mail.io" is enabled.
                if (editable.toString().length() > 0) {
                    if (editable.toString().matches(emailDomainPattern)) {
                        btnNewCircleEmailDomain.setEnabled(true);
                        btnNewCircleEmailDomain.setAlpha(1.0f);
                    } else {
                        btnNewCircleEmailDomain.setEnabled(false);
                        btnNewCircleEmailDomain.setAlpha(0.3f);
                    }
                } else {
                    btnNewCircleEmailDomain.setEnabled(false);
                    btnNewCircleEmailDomain.setAlpha(0.3f);
                }
            }
        });
        btnNewCircleEmailDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new domain carries the circle's local id and server key. For a new circle
                // these are unset until the save reply arrives, and only the domain strings are
                // sent to the server.
                if (txtCircleEmailDomin.getText().toString().length() > 0) {
                    RapoCircleEmailDomain rapoCircleEmailDomain = new RapoCircleEmailDomain();
                    rapoCircleEmailDomain.setCircleId(rapoCircle.getId());
                    rapoCircleEmailDomain.setCircleKey(rapoCircle.getChatKey());
                    rapoCircleEmailDomain.setEmailDomain(txtCircleEmailDomin.getText().toString());
                    // Duplicates are detected through RapoCircleEmailDomain equality. The field is
                    // cleared only after a successful add, so a rejected entry stays visible for
                    // editing.
                    if (!rapoCircle.getCircleEmailDomainList().contains(rapoCircleEmailDomain)) {
                        rapoCircle.getCircleEmailDomainList().add(rapoCircleEmailDomain);
                        rapoCircleEmailDomainsAdapter.notifyDataSetChanged();
                        txtCircleEmailDomin.setText("");
                    } else {
                        Toast.makeText(getContext(),
                                "Email domain already exist!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //check if circle name with this text already exist
        txtChannelCircleName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the name field counts as a user edit from then on. After that,
                // every text change resets verification and schedules the debounced check.
                txtChannelCircleNameTouched[0] = true;
                return false;
            }
        });
        txtChannelCircleName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int end) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int end) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only user edits clear verification. A setText from initData keeps the value set
                // there, so an existing circle stays verified and a new one waits for its own
                // check.
                if (txtChannelCircleNameTouched[0])
                    rapoCircle.setIsUniqueNameVerified(0);
                // An empty name always greys the save icon. A non-empty name changes the icon only
                // after a user edit, using the name and member rule.
                if (editable.toString().length() > 0) {
                    if (txtChannelCircleNameTouched[0]) {
                        if (txtChannelCircleName.getText().length() > 0 &&
                                circleAddUserStickyListAdapter.getSelectedGroupMembers().size() > 0)
                            btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
                        else
                            btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
                    }
                } else btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
                // Names of three or more characters update the room address shown from the
                // channel's unique name and the typed text. For example, "ab" hides the check
                // indicators and cancels any pending check, while "abc" schedules one.
                if (editable.toString().length() > 2) {
                    labelCircleURL.setText("https://" + rapoChannel.getUniqueName()
                            + ".rooms.example/room/" + editable.toString());
                    // Both text watchers on this field run on each change, in the order they were
                    // added. Each cancels whatever timer the shared field holds before scheduling,
                    // so only the timer scheduled last stays pending.
                    if (circleUniqueNameTimer != null) {
                        circleUniqueNameTimer.cancel();
                        circleUniqueNameTimer = null;
                    }
                    if (txtChannelCircleNameTouched[0]) {
                        // The check fires two seconds after the last keystroke. TimerTask runs on
                        // the Timer's own thread, so the work is posted to the UI thread because
                        // checkCircleName changes views.
                        circleUniqueNameTimer = new Timer();
                        circleUniqueNameTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkCircleName(txtChannelCircleName,
                                                progressChannelCircleUnique, imgCircleUniqueNameComplete,
                                                btnUpdateChannelCircle, imgCircleAllPageSelect,
                                                rapoCircle);
                                    }
                                });
                            }
                        }, 2000);
                    }
                } else {
                    // A name shorter than three characters is never checked. After a user edit its
                    // verification stays at 0, which the save handler rejects with "Circle name
                    // not verified!".
                    if (circleUniqueNameTimer != null) {
                        circleUniqueNameTimer.cancel();
                        circleUniqueNameTimer = null;
                    }
                    progressChannelCircleUnique.setVisibility(View.GONE);
                    imgCircleUniqueNameComplete.setVisibility(View.GONE);
                }
            }
        });
        //check if circle name with this text already exist
        txtChannelCircleName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                txtChannelCircleNameTouched[0] = true;
                return false;
            }
        });
        txtChannelCircleName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int end) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int end) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Applies the same save-icon rule as the watcher above, but does not reset
                // verification.
                if (editable.toString().length() > 0) {
                    if (txtChannelCircleNameTouched[0]) {
                        if (txtChannelCircleName.getText().length() > 0 &&
                                circleAddUserStickyListAdapter.getSelectedGroupMembers().size() > 0)
                            btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
                        else
                            btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
                    }
                } else btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
                // Shares circleUniqueNameTimer with the watcher above. Cancelling here removes the
                // timer that watcher just scheduled and replaces it with this one, so one check is
                // pending per edit.
                if (editable.toString().length() > 2) {
                    labelCircleURL.setText("https://" + rapoChannel.getUniqueName()
                            + ".rooms.example/room/" + editable.toString());
                    if (circleUniqueNameTimer != null) {
                        circleUniqueNameTimer.cancel();
                        circleUniqueNameTimer = null;
                    }
                    if (txtChannelCircleNameTouched[0]) {
                        circleUniqueNameTimer = new Timer();
                        circleUniqueNameTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkCircleName(txtChannelCircleName,
                                                progressChannelCircleUnique, imgCircleUniqueNameComplete,
                                                btnUpdateChannelCircle, imgCircleAllPageSelect,
                                                rapoCircle);
                                    }
                                });
                            }
                        }, 2000);
                    }
                } else {
                    if (circleUniqueNameTimer != null) {
                        circleUniqueNameTimer.cancel();
                        circleUniqueNameTimer = null;
                    }
                    progressChannelCircleUnique.setVisibility(View.GONE);
                    imgCircleUniqueNameComplete.setVisibility(View.GONE);
                }
            }
        });
        //select all pages click
        circleAllPages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning "all pages" on clears every page's selection and refreshes the page
                // list. Turning it off only hides the mark and does not restore the earlier
                // selection, so pages must be picked again.
                if (imgCircleAllPageSelect.getVisibility() == View.GONE) {
                    for (RapoChannelPage rapoChannelPage : plist)
                        rapoChannelPage.setIsSelect(0);
                    teamPageListAdapter.notifyDataSetChanged();
                    imgCircleAllPageSelect.setVisibility(View.VISIBLE);
                } else
                    imgCircleAllPageSelect.setVisibility(View.GONE);
                // The icon is left unchanged when the name is empty, because the name watcher has
                // already greyed it.
                if (txtChannelCircleName.getText().toString().length() > 0) {
                    if (txtChannelCircleName.getText().length() > 0 &&
                            circleAddUserStickyListAdapter.getSelectedGroupMembers().size() > 0)
                        btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
                    else
                        btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
                }
            }
        });
        //create/update request with circle data
        btnUpdateChannelCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // allpages collects every page key, while pages collects only selected pages
                    // that have a key. The count is logged only.
                    JSONArray pages = new JSONArray();
                    JSONArray allpages = new JSONArray();
                    int count = 0;
                    for (RapoChannelPage rapoPage : plist) {
                        allpages.put(rapoPage.getKey());
                        if (rapoPage.getIsSelect() == 1 && rapoPage.getKey() != null) {
                            pages.put(rapoPage.getKey());
                            count++;
                        }
                    }
                    Log.d(TAG, "#" + count);
                    int isAllPages = imgCircleAllPageSelect.getVisibility() ==
                            View.VISIBLE ? 1 : 0;

                    // With the "all pages" mark visible, every page key is sent and the individual
                    // selections are ignored.
                    if (isAllPages == 1) pages = allpages;
                    else {
                        if (pages.length() == 0) pages = new JSONArray();
                    }

                    // Maps the join choice to the server code: anyone 2, email-domain users 1,
                    // selected members 0. With no button checked the default stays 0.
                    Integer canJoin = new Integer(0);
                    switch (radioCircleCanJoin.getCheckedRadioButtonId()) {

                        case R.id.radioCircleJoinAnyone:
                            canJoin = new Integer(2);
                            break;

                        case R.id.radioCircleEmailDomainUsers:
                            canJoin = new Integer(1);
                            break;

                        case R.id.radioCircleJoinSelectedMembers:
                            canJoin = new Integer(0);
                            break;

                        default:
                            break;
                    }

                    // A one-element array so the completion listener can replace the JSONObject,
                    // which it does when re-parsing the sent members after a successful save.
                    final JSONObject[] users = {new JSONObject()};
                    List<RapoCircleUserSearchItem> selectedMembers = circleAddUserStickyListAdapter.getSelectedGroupMembers();

                    // Checks run in this order and stop at the first failure: empty name,
                    // unverified name, no selected members, then domain-based joining with no
                    // domains. Only when all pass is the request sent.
                    if (txtChannelCircleName.getText().toString().length() == 0) {
                        Toast.makeText(getContext(),
                                "Please enter circle name!",
                                Toast.LENGTH_SHORT).show();
                        txtChannelCircleName.requestFocus();
                    } else if (rapoCircle.getIsUniqueNameVerified() == 0) {
                        Toast.makeText(getContext(),
                                "Circle name not verified!",
                                Toast.LENGTH_SHORT).show();
                        txtChannelCircleName.requestFocus();
                    } else if (selectedMembers.size() == 0)
                        Toast.makeText(getContext(),
                                "Please select user(s)",
                                Toast.LENGTH_SHORT).show();
                    else if (canJoin == 1 && rapoCircle.getCircleEmailDomainList().size() == 0) {
                        Toast.makeText(getContext(),
                                "Please add email domain(s)",
                                Toast.LENGTH_SHORT).show();
                        if (panelSelectCircleSettings.getVisibility() == View.GONE) {
                            panelSelectCircleSettingsStep.performClick();
                        }
                    } else if (selectedMembers.size() > 0) {
                        // Builds one JSON entry per selected member, keyed by user key, so two
                        // items with the same key end with a single entry, the later one winning.
                        // Existing circle users (item type 1) keep their status. Contacts (item
                        // type 2) are sent with status 0 and their mobile number.
                        for (RapoCircleUserSearchItem searchItem : selectedMembers) {
                            JSONObject memberObj = new JSONObject();
                            if (searchItem.getItemType() == 1) {
                                RapoChatUser rapoUser = searchItem.getCircleUser();
                                memberObj.put("key", rapoUser.getUserKey());
                                memberObj.put("user_name", rapoUser.getUserName());
                                memberObj.put("color_code", rapoUser.getColorCode());
                                memberObj.put("mobile_no", "");
                                memberObj.put("logo", rapoUser.getThumbURL() != null &&
                                        rapoUser.getThumbURL().length() > 0 ? rapoUser.getThumbURL() : "");
                                memberObj.put("user_type", searchItem.getRole());
                                memberObj.put("status", rapoUser.getStatus());
                                users[0].put(rapoUser.getUserKey(), memberObj);
                            } else if (searchItem.getItemType() == 2) {
                                Contact contact = searchItem.getContact();
                                memberObj.put("key", contact.getRapoUserId());
                                memberObj.put("user_name", contact.getDispName());
                                memberObj.put("color_code", contact.getColorCode());
                                memberObj.put("mobile_no", contact.getMobileNo() != null ?
                                        contact.getMobileNo() : "");
                                memberObj.put("logo", contact.getThumbUrl() != null &&
                                        contact.getThumbUrl().length() > 0 ? contact.getThumbUrl() : "");
                                memberObj.put("user_type", searchItem.getRole());
                                memberObj.put("status", 0);
                                users[0].put(contact.getRapoUserId(), memberObj);
                            }
                        }
                        Log.d(TAG, users[0].toString());
                        // Shows progress and greys the icon while the request runs. Every outcome
                        // in the completion listener restores both.
                        circleProgressbar.setVisibility(View.VISIBLE);
                        btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
                        String functionName = "createCircle";
                        // Circle type is 0 for public and 1 otherwise. Join approval is 0 when
                        // "approval" is checked and 1 otherwise, including when neither is
                        // checked.
                        Integer circleType = new Integer(radioCircleType.getCheckedRadioButtonId() ==
                                R.id.radioCircleTypePublic ? 0 : 1);
                        Integer howJoin = new Integer(radioCircleHowJoin.getCheckedRadioButtonId() ==
                                R.id.radioCirclePermissionApproval ? 0 : 1);
                        JSONArray emailDomains = new JSONArray();
                        for (RapoCircleEmailDomain domain : rapoCircle.getCircleEmailDomainList()) {
                            emailDomains.put(domain.getEmailDomain());
                        }
                        // The members go as a JSON string, while pages and domains go as JSONArray
                        // objects. Adding "cirkey" and switching to updateCircle is what separates
                        // an edit from a create.
                        final Map<String, Object> data = new HashMap<>();
                        data.put("name", txtChannelCircleName.getText().toString());
                        data.put("chkey", rapoChannel.getKey());
                        data.put("allpages", new Integer(isAllPages));
                        data.put("pages", pages);
                        data.put("users", users[0].toString());
                        data.put("type", circleType);
                        data.put("canjoin", canJoin);
                        data.put("howjoin", howJoin);
                        data.put("email_domains", emailDomains);
                        if (rapoCircle.getChatKey() != null) {
                            data.put("cirkey", rapoCircle.getChatKey());
                            functionName = "updateCircle";
                        }
                        Log.d(TAG, functionName + "@" + rapoChannel.getKey() + "#" + data);
                        final Integer finalCanJoin = canJoin;
                        // remembered before the response sets the circle key
                        final boolean isNewCircle = rapoCircle.getChatKey() == null;
                        // Taken before the async call because getContext() returns null once the
                        // fragment is detached. The reply's toasts then still have a context even
                        // after the dialog is closed.
                        final Context appContext = getContext().getApplicationContext();
                        mFunctions
                                .getHttpsCallable(functionName)
                                .call(data)
                                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                        try {
                                            // The progress and icon are reset before the reply is
                                            // parsed, so a parse failure in the catch block leaves
                                            // the same state.
                                            if (task.isSuccessful()) {
                                                circleProgressbar.setVisibility(View.GONE);
                                                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
                                                Map<String, Object> resp = (HashMap<String, Object>) task.getResult().getData();
                                                Log.d(TAG, "#Resp :" + resp);
                                                // Only status "ok" updates anything locally. The
                                                // reply must carry "ckey", which becomes the
                                                // circle's server key and, for a create, turns the
                                                // in-memory circle into an existing one.
                                                if (resp != null && resp.get("status").toString().equals("ok")) {
                                                    rapoCircle.setChId(rapoChannel.getId());
                                                    rapoCircle.setChKey(rapoChannel.getKey());
                                                    rapoCircle.setChatKey(resp.get("ckey").toString());
                                                    rapoCircle.setChanneTitle(rapoChannel.getUniqueName());
                                                    rapoCircle.setTitle(data.get("name").toString());
                                                    // The stored circle gets type 5, the current user as
                                                    // creator, the current time, and empty last-message
                                                    // fields. The form's values are copied from the
                                                    // request map.
                                                    rapoCircle.setType(5);
                                                    if (resp.containsKey("cir_color"))
                                                        rapoCircle.setColorCode(resp.get("cir_color").toString());
                                                    rapoCircle.setCrBy(loggedInUserId);
                                                    rapoCircle.setCrName(myAccount.getUserName());
                                                    rapoCircle.setCrDate(System.currentTimeMillis());
                                                    rapoCircle.setLastMsgId("");
                                                    rapoCircle.setLastMsgText("");
                                                    rapoCircle.setStatus(1);
                                                    rapoCircle.setCircleType(circleType);
                                                    rapoCircle.setWhoJoinCircle(finalCanJoin);
                                                    rapoCircle.setHowJoinCircle(howJoin);
                                                    rapoCircle.setCircleEmailDomainsData(data.get("email_domains").toString());
                                                    rapoCircle.setCirclePageData(data.get("pages").toString());
                                                    rapoCircle.setIsAllPages(Integer.parseInt(data.get("allpages").toString()));
                                                    // The DAO returns the row id. Only a positive id
                                                    // leads to saving members and updating the channel
                                                    // list; otherwise only the success toast and
                                                    // dismissal follow.
                                                    long circleId = channelDAO.addOrUpdatePageConversation(rapoCircle);
                                                    if (circleId > 0) {
                                                        rapoCircle.setId(circleId);
                                                        // Rebuilds the domain list from the stored JSON so
                                                        // the domains carry the new circle id and key,
                                                        // replacing the list the domain adapter was created
                                                        // with.
                                                        rapoCircle.setCircleEmailDomainList(channelDAO.getCircleEmailDomainList(
                                                                rapoCircle.getCircleEmailDomainsData(), rapoCircle.getId(),
                                                                rapoCircle.getChatKey()));
                                                        Log.d(TAG, "Circle saved in DB!!!" + circleId);
                                                        // Re-parses the member string that was sent, so the
                                                        // saved members are exactly what the server
                                                        // received.
                                                        users[0] = new JSONObject(data.get("users").toString());
                                                        for (int i = 0; i < users[0].names().length(); i++) {
                                                            JSONObject memObj = users[0].getJSONObject(users[0].names().getString(i));
                                                            RapoChatUser rapoChatUser = new RapoChatUser();
                                                            rapoChatUser.setUserKey(memObj.getString("key"));
                                                            rapoChatUser.setChatKey(rapoCircle.getChatKey());
                                                            rapoChatUser.setChatId(rapoCircle.getId());
                                                            rapoChatUser.setUserName(memObj.getString("user_name"));
                                                            rapoChatUser.setUserType(memObj.getInt("user_type"));
                                                            rapoChatUser.setColorCode(memObj.getString("color_code"));
                                                            rapoChatUser.setThumbURL(memObj.getString("logo"));
                                                            rapoChatUser.setStatus(memObj.getInt("status"));
                                                            // The current user is stored as status 1 with the
                                                            // circle open, whatever status was sent for them.
                                                            if (rapoChatUser.getUserKey().equals(loggedInUserId)) {
                                                                rapoChatUser.setStatus(1);
                                                                rapoChatUser.setIsOpen(1);
                                                            }
                                                            // Members whose insert returns no positive id are
                                                            // left out of the in-memory list.
                                                            long circleUserId = channelDAO.addOrUpdateConversationUser(rapoChatUser);
                                                            if (circleUserId > 0) {
                                                                Log.d(TAG, "Circle user saved in DB!!!" + circleUserId);
                                                                rapoChatUser.setId(circleUserId);
                                                                rapoCircle.getRapoChatUserList().add(rapoChatUser);
                                                            }
                                                        }
                                                        //add circle to channel list
                                                        if (!rapoChannel.getCircleList().contains(rapoCircle))
                                                            rapoChannel.getCircleList().add(0, rapoCircle);
                                                        else {
                                                            int updIndex = rapoChannel.getCircleList().indexOf(rapoCircle);
                                                            rapoChannel.getCircleList().set(updIndex, rapoCircle);
                                                        }
                                                        //reload circle list in channel dash board
                                                        circleEventsCallback.addCircle(rapoCircle);
                                                    }
                                                    Toast.makeText(appContext,
                                                            "Circle " + (isNewCircle ?
                                                                    "Created " : "Updated ") + "Successfully!",
                                                            Toast.LENGTH_SHORT).show();
                                                    // The dialog may already be gone by the time the
                                                    // reply arrives, so it is dismissed only if still
                                                    // present.
                                                    if (getDialog() != null) {
                                                        getDialog().dismiss();
                                                    }
                                                } else {
                                                    // A non-"ok" reply shows the server's "msg" and
                                                    // keeps the dialog open for another attempt.
                                                    Toast.makeText(appContext,
                                                            "Error :" + resp.get("msg").toString(),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                circleProgressbar.setVisibility(View.GONE);
                                                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
                                                Toast.makeText(appContext,
                                                        "Error :" + task.getException().getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            // Any failure while reading the reply or writing to
                                            // the database is caught here. The progress and icon
                                            // are reset so the user can retry.
                                            circleProgressbar.setVisibility(View.GONE);
                                            btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
                                            Toast.makeText(appContext,
                                                    "Error :" + e.getMessage(),
                                                    Toast.LENGTH_SHORT).show();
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
        //remove circle handler
        btnDeleteChannelCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the channel's last circle asks for confirmation first, because the
                // message warns that the circle service will be disabled. With other circles left,
                // deletion starts at once.
                if (rapoChannel.getCircleList().size() == 1) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Delete circle")
                            .setMessage("Circle service will be disabled. Do you want to delete this circle?")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteCircle();
                                }
                            })

                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else deleteCircle();
            }
        });
    }

    private void deleteCircle() {
        // The delete button is disabled and dimmed while the request runs, so repeated taps cannot
        // send it twice. Every outcome re-enables it.
        circleProgressbar.setVisibility(View.VISIBLE);
        btnDeleteChannelCircle.setAlpha(0.5f);
        btnDeleteChannelCircle.setEnabled(false);
        Map<String, Object> body = new HashMap<>();
        // The circle is addressed by its channel key and its own server key.
        body.put("chkey", rapoCircle.getChKey());
        body.put("cirkey", rapoCircle.getChatKey());
        final Context appContext = getContext().getApplicationContext();
        Log.d(TAG, "#" + body);
        mFunctions
                .getHttpsCallable("deleteCircle")
                .call(body)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                circleProgressbar.setVisibility(View.GONE);
                                btnDeleteChannelCircle.setAlpha(1.0f);
                                btnDeleteChannelCircle.setEnabled(true);
                                Map<String, Object> resp = (HashMap<String, Object>) task.getResult().getData();
                                Log.d(TAG, "#Resp :" + resp.toString());
                                // The status is compared without regard to case. A reply other
                                // than "ok" just re-enables the button without a message.
                                if (resp != null && resp.get("status").toString().equalsIgnoreCase("ok")) {
                                    //delete from local db
                                    if (channelDAO.deletePageConversation(rapoCircle.getChatKey())) {
                                        rapoChannel.getCircleList().remove(rapoCircle);
                                        circleEventsCallback.deleteCircle(rapoCircle);
                                        Log.d(TAG, "Circle deleted in local db!!!");
                                    } else {
                                        Log.d(TAG, "Circle delete failed in local db!!!");
                                    }
                                    Toast.makeText(appContext,
                                            "Circle deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                    if (getDialog() != null) {
                                        getDialog().dismiss();
                                    }
                                }
                            } else {
                                // A failed call shows the task's exception message and leaves the
                                // dialog open.
                                circleProgressbar.setVisibility(View.GONE);
                                btnDeleteChannelCircle.setAlpha(1.0f);
                                btnDeleteChannelCircle.setEnabled(true);
                                Toast.makeText(appContext,
                                        "Error :" + task.getException().getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            circleProgressbar.setVisibility(View.GONE);
                            btnDeleteChannelCircle.setAlpha(1.0f);
                            btnDeleteChannelCircle.setEnabled(true);
                            Toast.makeText(appContext,
                                    "Error :" + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    @WorkerThread
    private void initData() {
        // Runs during onCreateView on the UI thread. All DAOs share the one helper built from the
        // application context.
        dbHelper = RapoDBHelper.getRapoDBInstance(getContext().getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        mSession = new SessionManager(getContext().getApplicationContext()).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        // Loaded by the stored key, then used for the current user's name, colour and photo below.
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        mFunctions = FirebaseFunctions.getInstance();
        final Bundle arguments = getArguments();
        // rapoChannel and rapoCircle are set only from the arguments and are used without null
        // checks below, so the arguments are required.
        if (arguments != null) {
            Log.d(TAG, "Circle KEY :" + arguments.getString("circle_key"));
            rapoChannel = channelDAO.getRapoChannelByKey(arguments.getString("channel_key"));
            if (arguments.containsKey("circle_key"))
                rapoCircle = channelDAO.getPageConversationByKey(arguments.getString("circle_key"));
            else rapoCircle = new RapoChat(1);
        }
        // The adapter is given rapoCircle's own domain list, so adding or removing domains in the
        // listeners edits the data that the save handler sends.
        rapoCircleEmailDomainsAdapter = new RapoCircleEmailDomainsAdapter(getContext(),
                rapoCircle.getCircleEmailDomainList(), circleEmailDomainEventHandler);
        listCircleEmailDomains.setAdapter(rapoCircleEmailDomainsAdapter);
        // An existing circle starts verified and with a grey icon, and its delete button is shown.
        // The saved options are restored with check(), which fires the change listeners, but the
        // touch flags are still false so the icon stays grey.
        if (rapoCircle != null && rapoCircle.getChatKey() != null && rapoCircle.getChatKey().length() > 0) {
            rapoCircle.setIsUniqueNameVerified(1);
            btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
            btnDeleteChannelCircle.setVisibility(View.VISIBLE);
            if (rapoCircle.getCircleType() == 1)
                radioCircleType.check(R.id.radioCircleTypePrivate);
            else radioCircleType.check(R.id.radioCircleTypePublic);
            // Join code 1 selects email domains and 2 selects anyone. Anything else, including 0,
            // selects "selected members" and shows the import button.
            if (rapoCircle.getWhoJoinCircle() == 1) {
                radioCircleCanJoin.check(R.id.radioCircleEmailDomainUsers);
                panelCircleEmailDomains.setVisibility(View.VISIBLE);
                btnImportUsers.setVisibility(View.GONE);
            } else if (rapoCircle.getWhoJoinCircle() == 2) {
                radioCircleCanJoin.check(R.id.radioCircleJoinAnyone);
                panelCircleEmailDomains.setVisibility(View.GONE);
            } else {
                radioCircleCanJoin.check(R.id.radioCircleJoinSelectedMembers);
                panelCircleEmailDomains.setVisibility(View.GONE);
                btnImportUsers.setVisibility(View.VISIBLE);
            }
            if (rapoCircle.getHowJoinCircle() == 1)
                radioCircleHowJoin.check(R.id.radioCirclePermissionAutomatic);
            else radioCircleHowJoin.check(R.id.radioCirclePermissionApproval);
        } else btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
        labelCircleChannelName.setText("Channel: " + rapoChannel.getTitle());
        // From here on the page list is the channel's own list, so the selection flags and sorting
        // apply to the channel's pages.
        plist = rapoChannel.getPageList();
        Log.d(TAG, "#" + rapoCircle.getIsAllPages() + "#" + rapoCircle.getChatKey());
        if (rapoCircle.getIsAllPages() == 1)
            imgCircleAllPageSelect.setVisibility(View.VISIBLE);
        else
            imgCircleAllPageSelect.setVisibility(View.GONE);
        // A page is marked selected only when it belongs to the circle and the circle is not "all
        // pages", so the all-pages mark and individual selections never appear together on load.
        for (RapoChannelPage page : plist) {
            if (rapoCircle.getCirclePageList().contains(page) && rapoCircle.getIsAllPages() != 1) {
                Log.d(TAG, "Sel page id :" + page.getKey());
                page.setIsSelect(1);
            } else
                page.setIsSelect(0);
        }
        // Collections.sort is stable, so sorting by name first and then by selection keeps names
        // in order within the selected and unselected groups.
        Collections.sort(plist, RapoChannelPage.OrderByNameAsc);
        Collections.sort(plist, RapoChannelPage.OrderBySelect);
        Log.d(TAG, "@#Plist size:" + plist.size() + "#" +
                rapoCircle.getCirclePageList().size() + "#" + rapoCircle.getCirclePageData());
        teamPageListAdapter = new RapoChannelTeamPageListAdapter(getContext(), plist, pageSelectListener);
        listCirclePages.setAdapter(teamPageListAdapter);
        // Setting the text fires the name watchers, but with the touch flag false they only update
        // the address label. runOnUiThread runs the Runnable at once when called on the UI thread,
        // as here, before the user adapter exists.
        if (rapoCircle.getChatKey() == null) {
            labelCircleName.setText("New Room");
            txtChannelCircleName.setText(getDefaultCircleUniqueName());
            labelCircleURL.setText("https://" + rapoChannel.getUniqueName()
                    + ".rooms.example/room/" + txtChannelCircleName.getText());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkCircleName(txtChannelCircleName,
                            progressChannelCircleUnique, imgCircleUniqueNameComplete,
                            btnUpdateChannelCircle, imgCircleAllPageSelect,
                            rapoCircle);
                }
            });
        } else {
            labelCircleName.setText(rapoCircle.getTitle());
            txtChannelCircleName.setText(rapoCircle.getTitle());
            labelCircleURL.setText("https://" + rapoChannel.getUniqueName()
                    + ".rooms.example/room/" + rapoCircle.getTitle());
        }
        // Builds the starting selection: the circle's existing members plus the current user, who
        // is added when missing.
        final List<RapoCircleUserSearchItem> selMembers = new ArrayList<>();
        RapoChatUser myUser = new RapoChatUser();
        myUser.setUserKey(loggedInUserId);
        myUser.setUserName(myAccount.getUserName());
        myUser.setColorCode(myAccount.getColorCode());
        myUser.setThumbnail(myAccount.getPhoto());
        myUser.setThumbURL(myAccount.getPhoto_url());
        // The channel's creator joins as user type 2 with status 1. A role stored on the circle
        // overrides the type just below.
        if (myUser.getUserKey().equals(rapoChannel.getCrBy())) {
            myUser.setUserType(2);
            myUser.setStatus(1);
        }
        // Lookup relies on RapoChatUser equality. Only the stored user type is copied, so the
        // other fields come from the account.
        if (rapoCircle.getRapoChatUserList().contains(myUser)) {
            int roleIndex = rapoCircle.getRapoChatUserList().indexOf(myUser);
            myUser.setUserType(rapoCircle.getRapoChatUserList().get(roleIndex).getUserType());
        }
        if (!rapoCircle.getRapoChatUserList().contains(myUser))
            rapoCircle.getRapoChatUserList().add(myUser);
        if (rapoCircle.getRapoChatUserList().size() > 0) {
            // Ids start at 1 and rise only when an item is added, so skipped duplicates leave no
            // gaps.
            int id = 1;
            for (RapoChatUser rapoChatUser : rapoCircle.getRapoChatUserList()) {
                RapoCircleUserSearchItem rapoSearchItem = new RapoCircleUserSearchItem();
                rapoSearchItem.setId(id);
                rapoSearchItem.setItemType(1);
                rapoSearchItem.setuId(rapoChatUser.getUserKey());
                rapoSearchItem.setType(0);
                // The current user's entry gets the account photo, so a photo changed since the
                // circle was saved is shown.
                if (rapoChatUser.getUserKey().equals(loggedInUserId) && myAccount.getPhoto() != null) {
                    rapoChatUser.setThumbnail(myAccount.getPhoto());
                    rapoChatUser.setThumbURL(myAccount.getPhoto_url());
                }
                rapoSearchItem.setCircleUser(rapoChatUser);
                rapoSearchItem.setRole(rapoChatUser.getUserType());
                if (!selMembers.contains(rapoSearchItem)) {
                    selMembers.add(rapoSearchItem);
                    id++;
                }
            }
        }
        //load circle users
        getCircleUsersBySearch("", rapoCircle, selMembers);
        Log.d(TAG, "Sel member size:" + selMembers.size());
        // Repeats the name setup now that the user adapter exists. The check run by this call can
        // now apply the name and member rule, and can turn a new circle's icon green when members
        // are already selected.
        if (rapoCircle.getChatKey() == null) {
            labelCircleName.setText("New Room");
            txtChannelCircleName.setText(getDefaultCircleUniqueName());
            labelCircleURL.setText("https://" + rapoChannel.getUniqueName()
                    + ".rooms.example/room/" + txtChannelCircleName.getText());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkCircleName(txtChannelCircleName,
                            progressChannelCircleUnique, imgCircleUniqueNameComplete,
                            btnUpdateChannelCircle, imgCircleAllPageSelect,
                            rapoCircle);
                }
            });
        } else {
            labelCircleName.setText(rapoCircle.getTitle());
            txtChannelCircleName.setText(rapoCircle.getTitle());
            labelCircleURL.setText("https://" + rapoChannel.getUniqueName()
                    + ".rooms.example/room/" + rapoCircle.getTitle());
        }
    }

    /**
     * Verification is reset to 0 before anything else, so a name that is taken, or a check that
     * throws, leaves the circle unverified and the save handler refuses it. Names are compared
     * without regard to case against every other circle already in the channel.
     */
    @UiThread
    private void checkCircleName(EditText txtGroupName, ProgressBar progressChannelGroupUnique,
                                 ImageView imgGroupUniqueNameComplete,
                                 ImageView btnUpdateChannelGroup,
                                 ImageView imgCircleAllPageSelect,
                                 RapoChat rapoGroup) {
        try {
            // Clearing first means an early exit through the catch block also leaves the name
            // unverified.
            rapoGroup.setIsUniqueNameVerified(0);
            boolean isExist = false;
            // The circle being edited is skipped by its server key, so keeping an existing name is
            // allowed. A new circle has no key and is compared against every circle.
            for (RapoChat rapoGroup1 : rapoChannel.getCircleList()) {
                if (rapoGroup.getChatKey() != null && rapoGroup.getChatKey().equals(rapoGroup1.getChatKey()))
                    continue;
                // Matching ignores case. For example, typing "Room3" while "room3" exists shows
                // the invalid mark and the "not available" toast.
                if (rapoGroup1.getTitle().toLowerCase().equalsIgnoreCase(
                        txtGroupName.getText().toString().toLowerCase())) {
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                btnUpdateChannelGroup.setImageResource(R.drawable.ic_ok_gray);
                imgGroupUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                imgGroupUniqueNameComplete.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(),
                        "Room name not available!",
                        Toast.LENGTH_SHORT).show();
            } else {
                // A free name turns the icon green only when the user adapter exists and has
                // selected members. Otherwise the icon is left as it was.
                if (txtGroupName.getText().toString().length() > 0 &&
                        circleAddUserStickyListAdapter != null &&
                        circleAddUserStickyListAdapter.getSelectedGroupMembers().size() > 0)
                    btnUpdateChannelGroup.setImageResource(R.drawable.ic_ok);
                imgGroupUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                imgGroupUniqueNameComplete.setVisibility(View.VISIBLE);
                rapoGroup.setIsUniqueNameVerified(1);
            }
        } catch (Exception e) {
            Log.d(TAG, "Room check error :" + e.getMessage());
            e.printStackTrace();
        }
    }

    @WorkerThread
    private String getDefaultCircleUniqueName() {
        // Starts at "room" plus one more than the circle count, then appends "-1" to a matching
        // title until a full pass finds no match. For example, with circles "room1" and "room3"
        // the first guess "room3" is taken, so the result is "room3-1".
        String uniqueName = "room" + (rapoChannel.getCircleList().size() + 1);
        uniqueName = uniqueName.toLowerCase();
        boolean isNameExist = true;
        while (isNameExist) {
            isNameExist = false;
            for (RapoChat rapoGroup : rapoChannel.getCircleList()) {
                if (rapoGroup.getTitle().toLowerCase().equals(uniqueName)) {
                    isNameExist = true;
                    uniqueName = rapoGroup.getTitle() + "-1";
                } else if (rapoGroup.getTitle().toLowerCase().equals(uniqueName) &&
                        rapoChannel.getCircleList().size() - 1 ==
                                rapoChannel.getCircleList().indexOf(rapoGroup)) {
                    isNameExist = true;
                    uniqueName = rapoGroup.getTitle() + "-1";
                }
            }
        }
        return uniqueName;
    }

    @WorkerThread
    private void getCircleUsersBySearch(String searchText, RapoChat rapoChat, List<RapoCircleUserSearchItem> selMembers) {
        // Circle users come from memory, filtered by name, while contacts of types 1 and 2 come
        // from the database, filtered by the same text.
        List<RapoChatUser> rapoChatUsers = getCircleUserSearchList(rapoChat, searchText);
        String[] type = {"1", "2"};
        List<Contact> circleContacts = contactDAO.getContactsListByTypeAndSearch(type, searchText);
        Log.d("@ChannelTeamMember", rapoChatUsers.size() + "###" + circleContacts.size());
        // Runs only for a circle already stored locally with members. Contacts whose key the
        // member list reports as contained are removed from the contact list, so a person is not
        // offered twice.
        if (rapoChat.getId() > 0 && rapoChat.getRapoChatUserList().size() > 0) {
            for (Iterator<Contact> contactIterator = circleContacts.iterator(); contactIterator.hasNext(); ) {
                Contact contact = contactIterator.next();
                RapoChannelCircleUser rapoCircleUser = new RapoChannelCircleUser();
                rapoCircleUser.setKey(contact.getRapoUserId());
                if (rapoChat.getRapoChatUserList().contains(rapoCircleUser)) {
                    contactIterator.remove();
                    Log.d("@PageGroup", "Contact removed:" + rapoCircleUser.getKey());
                }
                RapoCircleUserSearchItem rapoSearchItem = new RapoCircleUserSearchItem();
                rapoSearchItem.setId((int) contact.getId());
                rapoSearchItem.setItemType(2);
                rapoSearchItem.setuId(contact.getRapoUserId());
                rapoSearchItem.setType(0);
                rapoSearchItem.setContact(contact);
                rapoSearchItem.setRole(contact.getRole());
                if (selMembers.contains(rapoCircleUser)) selMembers.remove(rapoCircleUser);
            }
        }
        // Circle users come first, then contacts, and the header counts are built from the same
        // two lists, so the sticky sections line up with the rows.
        List<RapoCircleUserSearchItem> userList = getCircleUserSearchItemList(rapoChatUsers,
                circleContacts);
        Log.d("@ChannelTeamMember", "Merge size:" + userList.size());
        ArrayList<ListGroup> headers = getAddCircleUserHeaderList(rapoChatUsers,
                circleContacts);
        // A new adapter is built on each search and replaces the previous one. It receives the
        // starting selection and the save button.
        circleAddUserStickyListAdapter = new CircleAddUserStickyListAdapter(getContext(),
                userList, headers, searchText, selMembers, loggedInUserId, contactDAO,
                mainView, btnUpdateChannelCircle);
        listAvailCircleUsers.setAdapter(circleAddUserStickyListAdapter);
        if (searchText != null && searchText.length() > 0 &&
                (searchText.matches(emailPattern) || searchText.matches(phonePattern)) &&
                userList.size() == 0) {
            btnAddEmailUserToCircle.setVisibility(View.VISIBLE);
        } else
            btnAddEmailUserToCircle.setVisibility(View.GONE);
    }

    private ArrayList<ListGroup> getAddCircleUserHeaderList(List<RapoChatUser> rapoChatUsers,
                                                            List<Contact> circleContacts) {
        // Three fixed sections. Section 0 counts circle users, and sections 1 and 2 count contacts
        // of those types. For example, 3 members and contacts of types 1, 1 and 2 give counts 3, 2
        // and 1.
        ArrayList<ListGroup> headers = new ArrayList<>();
        String[] headerNames = new String[3];
        headerNames[0] = "CIRCLE USERS";
        headerNames[1] = "MY RAPOS";
        headerNames[2] = "PEOPLE ON RAPO";
        int childrens;
        for (int hi = 0; hi < headerNames.length; hi++) {
            if (hi == 0)
                childrens = rapoChatUsers.size();
            else {
                // With no contact list, the counts come from the database instead of the search
                // result.
                if (circleContacts == null)
                    childrens = contactDAO.getContactsTypeCount(String.valueOf(hi));
                else
                    childrens = getMemberHeaderTypeCount(hi, circleContacts);
            }
            Log.d("@ChannelGroup", hi + "#" + headerNames[hi] + "#" + childrens);
            headers.add(new ListGroup(hi, hi, headerNames[hi], childrens));
        }
        return headers;
    }

    /**
     * Counts contacts whose type equals the section index. A type outside 1 and 2 is counted in no
     * section.
     */
    private int getMemberHeaderTypeCount(int type, List<Contact> rapoUserList) {
        int count = 0;
        for (int hi = 0; hi < rapoUserList.size(); hi++) {
            if (rapoUserList.get(hi).getType() == type)
                count++;
        }
        return count;
    }

    private List<RapoCircleUserSearchItem> getCircleUserSearchItemList(List<RapoChatUser> rapoChatUsers,
                                                                       List<Contact> circleContacts) {
        List<RapoCircleUserSearchItem> rapoSearchItems = new ArrayList<>();
        // One running id across both lists. For example, 2 circle users and 3 contacts with no
        // duplicates get ids 1 to 5.
        int index = 1;
        for (RapoChatUser rapoUser : rapoChatUsers) {
            RapoCircleUserSearchItem rapoSearchItem = new RapoCircleUserSearchItem();
            rapoSearchItem.setId(index);
            rapoSearchItem.setuId(rapoUser.getUserKey());
            rapoSearchItem.setItemType(1);
            rapoSearchItem.setType(0);
            rapoSearchItem.setCircleUser(rapoUser);
            rapoSearchItem.setRole(rapoUser.getUserType());
            if (!rapoSearchItems.contains(rapoSearchItem)) {
                rapoSearchItems.add(rapoSearchItem);
                index++;
            }
        }
        for (Contact contact : circleContacts) {
            RapoCircleUserSearchItem rapoSearchItem = new RapoCircleUserSearchItem();
            rapoSearchItem.setId(index);
            // A contact of type 1 or 2 with a user id is keyed by that id. Otherwise it falls back
            // to the mobile number, then the email, and stays unset when all three are missing.
            if ((contact.getType() == 1 ||
                    contact.getType() == 2) &&
                    contact.getRapoUserId() != null) {
                rapoSearchItem.setuId(contact.getRapoUserId());
            } else if (contact.getMobileNo() != null) {
                rapoSearchItem.setuId(contact.getMobileNo());
            } else if (contact.getEmail() != null) {
                rapoSearchItem.setuId(contact.getEmail());
            }
            rapoSearchItem.setItemType(2);
            rapoSearchItem.setType(contact.getType());
            rapoSearchItem.setContact(contact);
            // Contacts offered from search default to role 1. Circle users keep their stored user
            // type.
            rapoSearchItem.setRole(1);
            if (!rapoSearchItems.contains(rapoSearchItem)) {
                rapoSearchItems.add(rapoSearchItem);
                index++;
            }
        }
        return rapoSearchItems;
    }

    private List<RapoChatUser> getCircleUserSearchList(RapoChat rapoChat, String searchText) {
        List<RapoChatUser> rapoChatUsers = new ArrayList<>();
        for (RapoChatUser rapoChatUser : rapoChat.getRapoChatUserList()) {
            // Case-insensitive substring match on the user name. An empty search text matches
            // every member, because every string contains the empty string.
            if (rapoChatUser.getUserName().toLowerCase().contains(searchText.toLowerCase()))
                rapoChatUsers.add(rapoChatUser);
        }
        return rapoChatUsers;
    }
}
