/*
 * Shows a full-screen dialog where a team's invite link can be switched on or off, given a
 * lifetime, paired with a message, and shared as text or as a QR image. onCreateView loads the
 * team from the local store by the "team_key" argument and binds the views. initData then renders
 * the team's invite state, and initListener wires the controls. Changes the user makes to the
 * switch, the duration spinner or the message are sent to cloud functions, and touch flags keep
 * programmatic widget updates from sending anything. A successful invite update writes the new key
 * and expiry back into the team, saves it through the DAO when a key comes back, re-renders with
 * initData and passes the team to the registered callback, while a countdown handle and a message
 * debounce timer shared across these methods are stopped in onDestroyView.
 */
package io.garronex;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannelTeam;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RapoTeamInviteDialogFragment extends DialogFragment {
    private final String TAG = "@TeamInvite";
    /**
     * Receives the team after each successful invite update. The response handler calls it with no
     * null check, so setHandler must run first; otherwise the handler's catch shows an error toast
     * in place of the callback.
     */
    private TeamInviteDialogCallback handler;
    private RapoChannelDAO channelDAO;
    private RapoDBHelper rapoDBHelper;
    /**
     * Team whose invite is being edited. It is loaded in onCreateView and changed in place by
     * updateData and by server responses, so every render reads the latest invite fields from this
     * object.
     */
    private RapoChannelTeam rapoChannelTeam;
    private TextView labelGroupName, txtTeamInitLetter, labelTeamInvitePopupTitle, labelTeamInviteOff, labelTeamInviteViaLinkURL, labelLinkDurationLeft;
    private LinearLayout panelTeamInviteDuration, panelTeamInviteOn;
    private RelativeLayout panelConversationThumbnail, panelTeamLogo;
    private Spinner listInviteLinkDurations;
    private SwitchCompat switchTeamInviteViaLinkStatus;
    private ImageView btnCloseTeamInvite, btnTeamInviteViaCopy, btnTeamInviteViaShare, btnTeamInviteViaForward,
            btnShareQRCode, btnSendQRCode, imgPersonalLinkQRCode;
    private EditText txtTeamInviteMessage;
    private CardView cardTeamMessage;
    private ProgressBar connectViaLinkProgressbar;
    /**
     * Spinner labels, and the schedule codes sent to the server. The two resource arrays are
     * matched by index, so the selected position picks its code from linkScheduleValues.
     */
    private String[] linkSchedules = new String[0], linkScheduleValues = new String[0];
    private SharedPreferences mSession;
    private String loggedInUserId;
    private Context mContext;
    // Set by touch listeners so that only user-made changes trigger a server update
    final boolean[] isDurationTouched = {false}, isInviteStatusTouched = {false};
    private FirebaseFirestore firebaseFirestore;
    private WebView webviewTeamLinkQRCode;
    private FirebaseFunctions mFunctions;
    /**
     * Pending debounce for the invite message. It is replaced on each edit after the previous one
     * has been cancelled.
     */
    private Timer inviteMessageTimer;
    /**
     * Handle of the repeating countdown refresh. At most one is kept: any old handle is
     * invalidated before a new one is stored.
     */
    private BasicTimers.TaskHandle durationTimer;
    /**
     * Becomes true once the message box is touched. initData clears it around its own setText, so
     * filling in the box does not schedule a send.
     */
    private boolean isInviteMessageTouched = false;

    /**
     * Must be called before any invite change can succeed, because updateTeamInvite's response
     * handler calls this callback.
     */
    public void setHandler(TeamInviteDialogCallback handler) {
        this.handler = handler;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Placeholder content. DialogFragment puts the view returned by onCreateView into this
        // dialog.
        RelativeLayout defaultRelativeLayout = new RelativeLayout(getActivity());
        defaultRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(defaultRelativeLayout);
        // The transparent background and the match-parent window let the inflated layout cover the
        // whole screen with no frame of its own.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        final Bundle args = getArguments();
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        linkSchedules = mContext.getResources().getStringArray(R.array.invite_schedule);
        linkScheduleValues = mContext.getResources().getStringArray(R.array.invite_schedule_values);
        mFunctions = FirebaseFunctions.getInstance();
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        if (args != null) {
            // Callers must pass "team_key". With no arguments the team stays null, and initData's
            // try catches the resulting exception, which leaves the views unfilled.
            rapoChannelTeam = channelDAO.getRapoChannelTeamByKey(args.getString("team_key"));
        }
        View view = inflater.inflate(R.layout.rapo_team_invite_fragment, container, false);
        labelGroupName = view.findViewById(R.id.labelGroupName);
        panelConversationThumbnail = view.findViewById(R.id.panelConversationThumbnail);
        txtTeamInitLetter = view.findViewById(R.id.txtTeamInitLetter);
        panelTeamLogo = view.findViewById(R.id.panelTeamLogo);
        connectViaLinkProgressbar = view.findViewById(R.id.connectViaLinkProgressbar);
        labelTeamInvitePopupTitle = view.findViewById(R.id.labelTeamInvitePopupTitle);
        panelTeamInviteDuration = view.findViewById(R.id.panelTeamInviteDuration);
        listInviteLinkDurations = view.findViewById(R.id.listInviteLinkDurations);
        switchTeamInviteViaLinkStatus = view.findViewById(R.id.switchTeamInviteViaLinkStatus);
        btnCloseTeamInvite = view.findViewById(R.id.btnCloseTeamInvite);
        labelTeamInviteOff = view.findViewById(R.id.labelTeamInviteOff);
        panelTeamInviteOn = view.findViewById(R.id.panelTeamInviteOn);
        labelTeamInviteViaLinkURL = view.findViewById(R.id.labelTeamInviteViaLinkURL);
        btnTeamInviteViaCopy = view.findViewById(R.id.btnTeamInviteViaCopy);
        btnTeamInviteViaShare = view.findViewById(R.id.btnTeamInviteViaShare);
        btnTeamInviteViaForward = view.findViewById(R.id.btnTeamInviteViaForward);
        webviewTeamLinkQRCode = view.findViewById(R.id.webviewTeamLinkQRCode);
        btnShareQRCode = view.findViewById(R.id.btnShareQRCode);
        btnSendQRCode = view.findViewById(R.id.btnSendQRCode);
        txtTeamInviteMessage = view.findViewById(R.id.txtTeamInviteMessage);
        cardTeamMessage = view.findViewById(R.id.cardTeamMessage);
        labelLinkDurationLeft = view.findViewById(R.id.labelLinkDurationLeft);
        // The spinner shows the labels, and each position maps to the code at the same index in
        // linkScheduleValues.
        ArrayAdapter<String> linkScheduleArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_link_schedule, linkSchedules);
        listInviteLinkDurations.setAdapter(linkScheduleArrayAdapter);
        // initData runs before initListener. The setChecked, setSelection and setText calls it
        // makes on this first pass therefore reach no listeners.
        initData();
        initListener();
        return view;
    }

    /**
     * Overwrites the team's invite fields and re-renders. It needs the team loaded in
     * onCreateView, and it writes nothing to the local store or to the server.
     */
    public void updateData(String installTeamKey, String key, String schedule, String message, long expires) {
        rapoChannelTeam.setInviteKey(key);
        rapoChannelTeam.setInviteSchedule(schedule);
        rapoChannelTeam.setInviteMessage(message);
        rapoChannelTeam.setInviteExpires(expires);
        initData();
    }

    private void initData() {
        try {
            final String teamName = rapoChannelTeam.getName();
            labelGroupName.setText(teamName);
            // Only values of at least seven characters, such as "#1A2B3C", are parsed. A malformed
            // value makes Color.parseColor throw, and the catch then skips the rest of this
            // method.
            if (rapoChannelTeam.getColorCode() != null && rapoChannelTeam.getColorCode().length() >= 7) {
                txtTeamInitLetter.getBackground().setColorFilter(Color.parseColor(rapoChannelTeam.getColorCode()), PorterDuff.Mode.SRC);
            }
            // A non-empty invite key means the link is on: the switch, the duration panel, the
            // link, the QR view and the message card are shown. Otherwise they are hidden and the
            // off label is shown instead.
            if (rapoChannelTeam.getInviteKey() != null && rapoChannelTeam.getInviteKey().length() > 0) {
                // setChecked fires the change listener. Once initListener has run, the listener
                // only sets the ON/OFF text here, because the touch flag is false.
                switchTeamInviteViaLinkStatus.setChecked(true);
                panelTeamInviteDuration.setVisibility(View.VISIBLE);
                panelTeamInviteOn.setVisibility(View.VISIBLE);
                labelTeamInviteOff.setVisibility(View.GONE);
                Spannable spannableContent = new SpannableString("https://links.example/join/" + rapoChannelTeam.getInviteKey());
                // The underline covers the whole link, from index 0 to its length.
                spannableContent.setSpan(new UnderlineSpan(), 0, spannableContent.length(), 0);
                labelTeamInviteViaLinkURL.setText(spannableContent);
                int position = 0;
                if (rapoChannelTeam.getInviteSchedule() != null) {
                    // Selects the spinner row whose code matches the stored schedule. setSelection
                    // then reaches onItemSelected, which sends nothing unless the spinner was
                    // touched.
                    position = Helper.find(linkScheduleValues, rapoChannelTeam.getInviteSchedule());
                }
                listInviteLinkDurations.setSelection(position);
                switchTeamInviteViaLinkStatus.setText("ON");
                String webviewUrl = "https://console.links.example/joinqrcode/" + rapoChannelTeam.getInviteKey() + ".96";
                Log.d("@TeamQRCode", webviewUrl);
                // The web view loads a page for this invite key. The share buttons later capture
                // whatever this view has drawn.
                webviewTeamLinkQRCode.loadUrl(webviewUrl);
                // setText triggers afterTextChanged, so the touch flag is cleared for the call and
                // restored afterwards. That change still cancels any send left pending from
                // earlier typing.
                boolean messageTouched = isInviteMessageTouched;
                isInviteMessageTouched = false;
                txtTeamInviteMessage.setText(rapoChannelTeam.getInviteMessage() != null ? rapoChannelTeam.getInviteMessage() : "");
                isInviteMessageTouched = messageTouched;
                cardTeamMessage.setVisibility(View.VISIBLE);
            } else {
                panelTeamInviteDuration.setVisibility(View.GONE);
                switchTeamInviteViaLinkStatus.setChecked(false);
                panelTeamInviteOn.setVisibility(View.GONE);
                labelTeamInviteOff.setVisibility(View.VISIBLE);
                switchTeamInviteViaLinkStatus.setText("OFF");
                cardTeamMessage.setVisibility(View.GONE);
            }
            // Drops any running countdown, so a re-render never leaves two intervals updating the
            // label.
            if (durationTimer != null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
            long now = System.currentTimeMillis();
            long expires = rapoChannelTeam.getInviteExpires();
            // An expiry of 0 leaves diff at 0. When a schedule is set, that reads as a link that
            // never expires.
            long diff = 0;
            if(expires != 0) {
                diff = (expires - now);
            }
            Log.d("@LinkDebug", expires + "==" + now+" >>" + diff+ "###" + rapoChannelTeam.getInviteSchedule() + "#" + rapoChannelTeam.getInviteKey());
            // There are three cases. A future expiry starts a countdown; a diff of 0 with a
            // schedule shows that the link never expires; anything else counts as expired.
            // Example: an expiry 90,000 ms ahead gives 1 whole minute, so the label reads "1 Min
            // left" and the refresh starts.
            if (diff > 0) {
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_red));
                updateDurationLeftTime(diff);
                // Each tick rereads the expiry from the team, so an expiry changed by a later
                // response is picked up. updateDurationLeftTime stops this refresh once less than
                // a minute remains.
                durationTimer = BasicTimers.setInterval(new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        long diff = (rapoChannelTeam.getInviteExpires() - now);
                        updateDurationLeftTime(diff);
                    }
                }, 30000);

            } else if(diff == 0 && rapoChannelTeam.getInviteSchedule() != null){
                labelLinkDurationLeft.setText("Never Expires");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext, R.color.clr_light_green));
            }else{
                labelLinkDurationLeft.setText("Link Expired");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_red));
                // A link that has expired but still shows as on is switched off and sent to the
                // server with action 0. The touch flag is false, so the change listener does not
                // send a second update.
                if(switchTeamInviteViaLinkStatus.isChecked()){
                    switchTeamInviteViaLinkStatus.setChecked(false);
                    updateTeamInvite();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * days holds whole days and hours holds total whole hours, so the hour shown in the day branch
     * is hours minus days*24. Example: diff 90,061,000 ms gives days 1, hours 25 and minutes 1,
     * and the text "1 Days,1 Hours,1 Min left". Anything under one minute, including a negative
     * diff, lands in the last branch.
     */
    private void updateDurationLeftTime(long diff) {
        String leftDuration = "";
        final long days = TimeUnit.MILLISECONDS.toDays(diff);
        // Counts whole minutes within the current hour. Example: 3,900,000 ms is 65 minutes, which
        // shows as 5.
        final long minutes = (diff / (60 * 1000)) % 60;
        final long hours = diff / (60 * 60 * 1000);
        if (days > 0) {
            leftDuration = days + " Day" + (days > 0 ? "s" : "") + ","+(hours-(days*24)) + " Hour" + ((hours-(days*24)) > 0 ? "s" : "") + "," + minutes + " Min left";
            labelLinkDurationLeft.setText(leftDuration);
        } else if (hours > 0) {
            leftDuration = hours + " Hour" + (hours > 0 ? "s" : "") + "," + minutes + " Min left";
            labelLinkDurationLeft.setText(leftDuration);
        } else if(minutes > 0){
            leftDuration = minutes + " Min left";
            labelLinkDurationLeft.setText(leftDuration);
        }else{
            leftDuration = "Link Expired";
            labelLinkDurationLeft.setText(leftDuration);
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_red));
            if(durationTimer != null){
                durationTimer.invalidate();
                durationTimer = null;
            }
            if(switchTeamInviteViaLinkStatus.isChecked()){
                switchTeamInviteViaLinkStatus.setChecked(false);
                updateTeamInvite();
            }
        }
    }

    private void initListener() {
        try {
            btnCloseTeamInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing goes through the dialog, and onDestroyView then stops both
                    // timers.
                    getDialog().dismiss();
                }
            });
            listInviteLinkDurations.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the spinner handle the touch as usual. The flag only
                    // marks that the next selection comes from the user.
                    isDurationTouched[0] = true;
                    return false;
                }
            });
            listInviteLinkDurations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a selection made by the user sends an update. The flag is reset
                    // afterwards, so a later setSelection from initData sends nothing.
                    if (isDurationTouched[0]) {
                        updateTeamInvite();
                        isDurationTouched[0] = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            switchTeamInviteViaLinkStatus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isInviteStatusTouched[0] = true;
                    return false;
                }
            });
            switchTeamInviteViaLinkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        switchTeamInviteViaLinkStatus.setText("ON");
                    } else {
                        switchTeamInviteViaLinkStatus.setText("OFF");
                    }
                    // Only user toggles reach this branch. Turning the link on sets a provisional
                    // expiry 30 minutes ahead (1,800,000 ms), and a successful response that
                    // returns a key replaces it. The update then sends action 1 or 0 along with
                    // the spinner's current code.
                    if (isInviteStatusTouched[0]) {
                        if(isChecked){
                            long expiresTimestamp = (System.currentTimeMillis()+(60 * 30 * 1000));
                            rapoChannelTeam.setInviteExpires(expiresTimestamp);
                        }
                        updateTeamInvite();
                        isInviteStatusTouched[0] = false;
                    }
                }
            });
            txtTeamInviteMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false keeps normal editing. The flag lets later text changes
                    // schedule a send.
                    isInviteMessageTouched = true;
                    return false;
                }
            });
            txtTeamInviteMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try{
                        // Every change, whether typed or set by code, cancels the pending send, so
                        // only the last edit within the wait is sent. Example: edits at 0 s and 1
                        // s produce one send, 3 s after the second edit.
                        if(inviteMessageTimer != null){
                            inviteMessageTimer.cancel();
                        }
                        if(isInviteMessageTouched){
                            // Send the message only after typing has paused
                            final Timer messageTimer = new Timer();
                            inviteMessageTimer = messageTimer;
                            inviteMessageTimer.schedule(new TimerTask()
                            {
                                public void run()
                                {
                                    // The timer fires only once, and cancelling it ends its
                                    // background thread.
                                    messageTimer.cancel();
                                    // The fragment may be detached by the time the timer fires,
                                    // and then nothing is sent.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // TimerTask runs off the main thread, so reading the views and
                                    // making the call are moved onto the UI thread.
                                    getActivity().runOnUiThread(new Runnable(){
                                        public void run(){
                                            updateInviteMessage();
                                        }
                                    });
                                }
                            }, 3000);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            });
            btnTeamInviteViaCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copied link is built from the current invite key.
                    String urlDomain = "https://www.links.example/join/";
                    String userShareLink = urlDomain + rapoChannelTeam.getInviteKey();
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("personal_group_invite_url", userShareLink);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });
            btnTeamInviteViaShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String urlDomain = "https://www.links.example/join/";
                    // Built the same way as the copied link.
                    String userShareLink = urlDomain + rapoChannelTeam.getInviteKey();
                    Intent intent = new Intent();

                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, userShareLink);
                    intent.setType("text/plain");
                    // Started directly, with no chooser; the system resolves the apps that handle
                    // plain text.
                    startActivity(intent);
                }
            });
            btnShareQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From API 23 the storage write permission is asked for at run time. The
                    // rationale path and the non-rationale path both request it with the same
                    // code, and onRequestPermissionsResult calls shareQRCode once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            6775);
                                }
                                return;

                            } else {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        6775);
                            }
                        } else {
                            shareQRCode();
                        }
                    } else {
                        shareQRCode();
                    }
                }
            });
            btnSendQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Same permission flow as the share button, but with its own request code,
                        // so the result handler runs emailShareQRCode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                7776);
                                    }
                                    return;

                                } else {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            7776);
                                }
                            } else {
                                emailShareQRCode();
                            }
                        } else {
                            emailShareQRCode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the QR web view into a bitmap of its measured size and writes it as PNG to a fixed
     * file in the app's files folder, replacing any earlier copy. shareQRCode uses the same
     * file name. Bitmap.createBitmap throws when the view has a width or height of 0, and the
     * catch then only logs it.
     */
    private void emailShareQRCode() {
        try {
            File qrCodeFile = new File(getContext().getFilesDir(), "rapo_personal_group_invite_QRCode.png");
            if (qrCodeFile.exists()) {
                qrCodeFile.delete();
            }
            qrCodeFile.createNewFile();
            int w = webviewTeamLinkQRCode.getMeasuredWidth();
            int h = webviewTeamLinkQRCode.getMeasuredHeight();
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            c.drawBitmap(b, 0, b.getHeight(), paint);
            webviewTeamLinkQRCode.draw(c);
            if (b != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                FileOutputStream shareQRCodeByte = new FileOutputStream(qrCodeFile);
                shareQRCodeByte.write(byteArray);
                shareQRCodeByte.flush();
                shareQRCodeByte.close();
                // The read-permission flag lets the receiving app open the file through the
                // FileProvider uri, and the subject carries the team name.
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Rapo Team " + rapoChannelTeam.getName() + " join via link");
                emailIntent.setType("image/*");
                // getUriForFile throws if the file lies outside the provider's configured paths,
                // and the catch then only logs the error.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", qrCodeFile));
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.setType("message/rfc822");
                startActivityForResult(Intent.createChooser(emailIntent, "Choose a email client :"), 7776);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the QR web view to the same PNG file that emailShareQRCode uses, replacing any
     * earlier copy, then opens a chooser to send the image with a caption naming the team. A
     * zero-sized web view makes createBitmap throw, and the catch only logs it.
     */
    private void shareQRCode() {
        try {

            File qrCodeFile = new File(getContext().getFilesDir(), "rapo_personal_group_invite_QRCode.png");
            if (qrCodeFile.exists()) {
                qrCodeFile.delete();
            }
            qrCodeFile.createNewFile();
            int w = webviewTeamLinkQRCode.getMeasuredWidth();
            int h = webviewTeamLinkQRCode.getMeasuredHeight();
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            c.drawBitmap(b, 0, b.getHeight(), paint);
            webviewTeamLinkQRCode.draw(c);
            if (b != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                FileOutputStream shareQRCodeByte = new FileOutputStream(qrCodeFile);
                shareQRCodeByte.write(byteArray);
                shareQRCodeByte.flush();
                shareQRCodeByte.close();
                // Each extra rides on the same send intent as the image stream, and the chooser is
                // started with the request code that the share button's permission request also
                // uses.
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", qrCodeFile))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_SUBJECT, "Rapo Group join via link")
                        .putExtra(Intent.EXTRA_TEXT, "Rapo: Scan to join team '" + rapoChannelTeam.getName() + "'"), "Choose share with:"), 6775);
                Log.d("@PageQRCode", "Share called!!!" + qrCodeFile.getAbsolutePath());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }

        // Each request code leads back to the button that asked for it: one shares the image, the
        // other emails it. Only the first result is read, because each request asks for a single
        // permission.
        if (requestCode == 6775) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareQRCode();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 7776) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                emailShareQRCode();

            } else {
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Sends the current message text under the invite key to the updateInviteMsg function and
     * shows a toast with the outcome. The progress bar is shown before the call and hidden on
     * every outcome. A response with no status entry throws inside the callback and shows the
     * error toast, and nothing is stored locally.
     */
    private void updateInviteMessage() {
        try {
            connectViaLinkProgressbar.setVisibility(View.VISIBLE);
            Map<String, Object> data = new HashMap<>();
            data.put("ikey", rapoChannelTeam.getInviteKey());
            data.put("msg", (txtTeamInviteMessage.getText().toString().length() == 0) ? "" : txtTeamInviteMessage.getText().toString());
            Log.d("@GroupDetDebug", "" + data);
            mFunctions.getHttpsCallable("updateInviteMsg").call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    connectViaLinkProgressbar.setVisibility(View.GONE);
                                    HashMap<String, Object> retdata = (HashMap<String, Object>) task.getResult().getData();
                                    if (retdata != null && retdata.get("status").toString().equalsIgnoreCase("ok")) {
                                        Toast.makeText(mContext, "ConnectME message updated successfully!!", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    connectViaLinkProgressbar.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                connectViaLinkProgressbar.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a schedule code to a number of minutes. Examples: DA1 gives 60*24 = 1440, and YE1 gives
     * 525,600. Any other code gives 0.
     */
    private long getInviteMinutes(String sched){
          if(sched.equals("MI30")){
              return 30;
          }else if(sched.equals("HO1")){
            return 60;
        }else if(sched.equals("HO5")){
            return 60*5;
        }else if(sched.equals("DA1")){
            return 60*24;
        }else if(sched.equals("WE1")){
            return 60*24*7;
        }else if(sched.equals("MO1")){
            return 60*24*30;
        }else if(sched.equals("YE1")){
            return 60*24*365;
        } else{
            return 0;
        }
    }
    /**
     * Sends the team, the selected schedule code, the switch state and the message to the
     * updateAgentInvite function. On an ok response it updates the team from the returned key,
     * re-renders, and calls the callback. Callers set the switch before calling, because its state
     * at send time decides the action.
     */
    private void updateTeamInvite() {
        Map<String, Object> data = new HashMap<>();
        data.put("chkey", rapoChannelTeam.getChKey());
        data.put("teamkey", rapoChannelTeam.getKey());
        // The code for the selected row, taken from the parallel array of schedule codes.
        data.put("duration", linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
        // 1 when the switch is on and 0 when it is off.
        data.put("action", new Integer(switchTeamInviteViaLinkStatus.isChecked() ? 1 : 0));
        data.put("msg", (txtTeamInviteMessage.getText().toString().length() > 0) ? txtTeamInviteMessage.getText().toString() : "");
        Log.d("@TeamLinkDebug", "#" + data);
        connectViaLinkProgressbar.setVisibility(View.VISIBLE);
        mFunctions.getHttpsCallable("updateAgentInvite").call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                connectViaLinkProgressbar.setVisibility(View.GONE);

                                HashMap<String, Object> retdata = (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@TeamLinkDebug", "#" + retdata);
                                // A status other than ok leaves the team and the views unchanged
                                // and shows no toast. A missing status throws and reaches the
                                // catch.
                                if (retdata != null && retdata.get("status").toString().equalsIgnoreCase("ok")) {
                                    Toast.makeText(mContext, "Team Via Invite updated successfully!!", Toast.LENGTH_SHORT).show();
                                    // A non-empty key means the link is active. The key is stored
                                    // along with the selected schedule and an expiry computed on
                                    // the device, and the team is saved. Example: HO1 gives 60
                                    // minutes, so the expiry is the current time plus 3,600,000
                                    // ms.
                                    if (retdata.containsKey("key") && retdata.get("key").toString().length() > 0) {
                                        rapoChannelTeam.setInviteKey(retdata.get("key").toString());
                                        rapoChannelTeam.setInviteSchedule(linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
                                        long minutes = getInviteMinutes(rapoChannelTeam.getInviteSchedule());
                                        long expiresTS = (System.currentTimeMillis()+(60 * minutes * 1000));
                                        rapoChannelTeam.setInviteExpires(expiresTS);
                                        channelDAO.updateChannelTeamJoinInvite(rapoChannelTeam);

                                    }else{
                                        // With no key, the link is treated as off, and this case
                                        // is not written to the store.
                                        rapoChannelTeam.setInviteKey(null);
                                    }
                                    // initData re-renders from the updated team, which also
                                    // restarts the countdown from the new expiry. The callback
                                    // then receives the same team object.
                                    initData();
                                    handler.updateTeamInvite(rapoChannelTeam);

                                }
                            } else {
                                connectViaLinkProgressbar.setVisibility(View.GONE);
                                // A failed call leaves the team and the views as they were, apart
                                // from the toast.
                                Toast.makeText(mContext, "Func Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            connectViaLinkProgressbar.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }



    @Override
    public void onDestroyView() {
        // Both timers reach into this fragment's views. Stopping them here keeps the countdown and
        // a pending message send from running after those views are gone.
        if (durationTimer != null) {
            durationTimer.invalidate();
            durationTimer = null;
        }
        if (inviteMessageTimer != null) {
            inviteMessageTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Implemented by the host to learn of each successful invite change. It receives the team
     * already updated and, when a key came back, already saved.
     */
    public interface TeamInviteDialogCallback {
        void updateTeamInvite(RapoChannelTeam rapoChannelTeam);

    }

}
