/*
 * Shows a full-screen dialog for managing one conversation's invite link, loaded from the local
 * database using the "chat_key" argument. initData draws the link, QR code, duration, message and
 * remaining time from the fields of the single rapoChat object. While time remains, a 30-second
 * interval keeps that countdown current. User changes to the switch or the duration spinner go
 * through touch flags into updatePersonalInvite, which calls the "updateCircleInvite" Firebase
 * callable and, on success, stores the returned key and redraws. Message edits are debounced for
 * three seconds and then sent through "updateInviteMsg". The QR image shown in the WebView can be
 * captured to a PNG and shared through a FileProvider once the storage permission check passes.
 */
package io.garronex;

import android.Manifest;
import android.app.Activity;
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

import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChat;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The caller must pass a "chat_key" string argument before the view is created. Without it
 * rapoChat stays null, and initData throws inside its try block, only printing the stack trace and
 * leaving the views as inflated.
 */
public class RapoCircleInviteDialogFragment extends DialogFragment {

    /**
     * Assigned from getActivity() in onCreateView and used for resources, colors, the clipboard
     * and toasts.
     */
    private Context mContext;
    private PersonalGroupInviteHandler handler;

    /**
     * Session preferences are read once per view creation; the logged-in id falls back to an empty
     * string when the key is absent.
     */
    private SharedPreferences mSession;
    private String loggedInUserId;
    /**
     * One callable-functions client serves both server updates, the invite update and the message
     * update.
     */
    private FirebaseFunctions mFunctions;
    private final String TAG = "@CircleInvite";

    /**
     * Both DAOs come from the shared helper instance obtained with the application context, so
     * they do not hold onto the activity.
     */
    private RapoDBHelper rapoDBHelper;
    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Holds the invite state for the whole dialog: key, duration value, message and expiry time in
     * epoch milliseconds. updateData, the switch listener and the updatePersonalInvite callback
     * write to it; initData reads it to draw the screen.
     */
    private RapoChat rapoChat;

    //UI Components
    private TextView labelGroupName, txtCircleInitLetter;
    /**
     * Each item position indexes both linkSchedules (the labels shown) and linkScheduleValues (the
     * values sent to the server), so the two resource arrays must match in length and order.
     */
    private Spinner listInviteLinkDurations;
    private SwitchCompat switchInviteViaLinkStatus;
    private ImageView btnCloseGroupInvite, btnPersonalInviteViaCopy,
            btnPersonalInviteViaShare, btnPersonalInviteViaForward, btnShareQRCode, btnSendQRCode;
    private TextView labelPersonalnviteViaLinkURL, labelPersonalInviteOff,
            labelPersonalInvitePopupTitle, labelLinkDurationLeft;
    private RelativeLayout panelConversationThumbnail, panelCircleLogo;
    private EditText txtPersonalGroupInviteMessage;
    private CardView cardPersonalMessage;
    private LinearLayout panelPersonalInviteOn, panelPersonalInviteDuration;
    private ProgressBar connectViaLinkProgressbar;
    /**
     * Loads the QR image from a URL built from the invite key, and is also the pixel source when
     * the QR code is saved and shared.
     */
    private WebView webviewPersonalLinkQRCode;
    private ImageView imgPersonalLinkQRCode;

    //Array Data Sources
    private String[] linkSchedules = {}, linkScheduleValues = {};
    /**
     * These flags tell user input apart from the programmatic setSelection and setChecked calls
     * made in initData. A touch listener sets a flag, the matching change listener acts only if it
     * is set, and then resets it.
     */
    final boolean[] isDurationTouched = {false};
    final boolean[] isInviteStatusTouched = {false};
    /**
     * Set on any touch of the message field and never cleared by the listeners. initData clears it
     * only for the duration of its own setText call, so text written by code does not start an
     * upload.
     */
    private boolean isInviteMessageTouched = false;
    /**
     * Debounce timer for message edits. Each text change cancels the previous timer, so only the
     * last edit within three seconds is sent.
     */
    private Timer inviteMessageTimer;
    /**
     * At most one countdown interval is alive at a time. initData and updateDurationLeftTime
     * invalidate the old one before replacing or ending it, and onDestroyView stops it.
     */
    private BasicTimers.TaskHandle durationTimer;
    //constructors

    public RapoCircleInviteDialogFragment() {

    }

    //Interfaces

    public interface PersonalGroupInviteHandler {
        public void closePersonalGroupInviteDialog();
    }

    //Setters
    public void setHandler(PersonalGroupInviteHandler handler) {
        this.handler = handler;
    }

    /**
     * Builds a bare dialog with no title, a transparent window and full-screen size.
     * DialogFragment then places the view from onCreateView inside it, so only the inflated
     * layout's own backgrounds are visible.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every piece of state is rebuilt each time the view is created. This method runs after
        // onCreateDialog, so getActivity() is available here.
        mContext = getActivity();
        Bundle args = getArguments();
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        // The labels and the server values come from two parallel resource arrays and are read
        // together.
        linkSchedules = mContext.getResources().getStringArray(R.array.invite_schedule);
        linkScheduleValues = mContext.getResources().getStringArray(R.array.invite_schedule_values);
        mFunctions = FirebaseFunctions.getInstance();
        // The Firestore instance is fetched only once per fragment object and kept across view
        // recreations.
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        // When arguments exist, the conversation is looked up by key in the local channel table. A
        // key with no match leaves rapoChat as whatever the DAO returns.
        if (args != null) {
            String chatKey = args.getString("chat_key");
            rapoChat = channelDAO.getPageConversationByKey(chatKey);
        }
        View view = inflater.inflate(R.layout.rapo_personal_group_invite_fragment, container, false);
        labelGroupName = (TextView) view.findViewById(R.id.labelGroupName);
        panelConversationThumbnail = (RelativeLayout) view.findViewById(R.id.panelConversationThumbnail);
        txtCircleInitLetter = (TextView) view.findViewById(R.id.txtCircleInitLetter);
        panelCircleLogo = (RelativeLayout) view.findViewById(R.id.panelCircleLogo);
        connectViaLinkProgressbar = (ProgressBar) view.findViewById(R.id.connectViaLinkProgressbar);
        labelPersonalInvitePopupTitle = (TextView) view.findViewById(R.id.labelPersonalInvitePopupTitle);
        panelPersonalInviteDuration = (LinearLayout) view.findViewById(R.id.panelPersonalInviteDuration);
        listInviteLinkDurations = (Spinner) view.findViewById(R.id.listInviteLinkDurations);
        switchInviteViaLinkStatus = (SwitchCompat) view.findViewById(R.id.switchInviteViaLinkStatus);
        btnCloseGroupInvite = (ImageView) view.findViewById(R.id.btnCloseGroupInvite);
        labelPersonalInviteOff = (TextView) view.findViewById(R.id.labelPersonalInviteOff);
        panelPersonalInviteOn = (LinearLayout) view.findViewById(R.id.panelPersonalInviteOn);
        labelPersonalnviteViaLinkURL = (TextView) view.findViewById(R.id.labelPersonalnviteViaLinkURL);
        btnPersonalInviteViaCopy = (ImageView) view.findViewById(R.id.btnPersonalInviteViaCopy);
        btnPersonalInviteViaShare = (ImageView) view.findViewById(R.id.btnPersonalInviteViaShare);
        btnPersonalInviteViaForward = (ImageView) view.findViewById(R.id.btnPersonalInviteViaForward);
        webviewPersonalLinkQRCode = (WebView) view.findViewById(R.id.webviewPersonalLinkQRCode);
        btnShareQRCode = (ImageView) view.findViewById(R.id.btnShareQRCode);
        btnSendQRCode = (ImageView) view.findViewById(R.id.btnSendQRCode);
        txtPersonalGroupInviteMessage = (EditText) view.findViewById(R.id.txtPersonalGroupInviteMessage);
        cardPersonalMessage = (CardView) view.findViewById(R.id.cardTeamMessage);
        labelLinkDurationLeft = (TextView) view.findViewById(R.id.labelLinkDurationLeft);

        //initialize array data sources
        ArrayAdapter linkScheduleAdapter = new ArrayAdapter(mContext, R.layout.spinner_link_schedule, linkSchedules);
        //Setting the ArrayAdapter data on the Spinner
        listInviteLinkDurations.setAdapter(linkScheduleAdapter);
        // The popup title is fixed text set in code, overriding anything set in the layout.
        labelPersonalInvitePopupTitle.setText("Invite circle via link");
        //init ui, events and data
        initData();
        // Listeners are attached only after the first initData. The programmatic setChecked,
        // setSelection and setText calls of the first render therefore cannot trigger server
        // calls, apart from the explicit expiry call inside initData itself.
        initListener();
        return view;
    }

    /**
     * Stops the countdown so it does not keep writing to views that are being torn down.
     */
    @Override
    public void onDestroyView() {
        if (durationTimer != null) {
            durationTimer.invalidate();
            durationTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Lets the host push new invite values and redraw. expire is in epoch milliseconds, and 0
     * means no expiry. The fragment must already have its view and a loaded rapoChat, since this
     * method writes to rapoChat and initData touches the views.
     */
    public void updateData(String conKey, String inviteKey, String duration, String msg, long expire) {
        rapoChat.setInviteKey(inviteKey);
        rapoChat.setInviteDuration(duration);
        rapoChat.setInviteMessage(msg);
        rapoChat.setInviteExpires(expire);
        initData();
    }

    /**
     * Draws everything from rapoChat and restarts the countdown. The whole body sits in one try
     * block, so any exception, such as a malformed color, stops the remaining steps and leaves the
     * screen partly updated.
     */
    private void initData() {
        try {

            new ArrayList<String>();
            String chatTitle = rapoChat.getTitle();
            labelGroupName.setText(chatTitle);
            // Tinting needs at least seven characters, for example "#1A2B3C". Shorter values keep
            // the default background. A longer string that Color.parseColor rejects throws and
            // ends initData through the catch.
            if (rapoChat.getColorCode()!=null && rapoChat.getColorCode().length()>=7) {
                txtCircleInitLetter.getBackground().setColorFilter(Color.parseColor(rapoChat.getColorCode()), PorterDuff.Mode.SRC);
            }
            // A non-empty invite key is taken to mean the link is active. A null or empty key
            // shows the "off" layout.
            if (rapoChat.getInviteKey() != null && rapoChat.getInviteKey().length() > 0) {
                switchInviteViaLinkStatus.setChecked(true);
                panelPersonalInviteDuration.setVisibility(View.VISIBLE);
                panelPersonalInviteOn.setVisibility(View.VISIBLE);
                labelPersonalInviteOff.setVisibility(View.GONE);
                // The whole link text is underlined so it reads as a URL.
                Spannable spanString = new SpannableString("https://invite.example/join/" + rapoChat.getInviteKey());
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                labelPersonalnviteViaLinkURL.setText(spanString);
                // Position 0 is used when no duration is stored. Otherwise Helper.find maps the
                // stored value to its index in linkScheduleValues.
                int durationPos = 0;
                if (rapoChat.getInviteDuration() != null) {
                    durationPos = Helper.find(linkScheduleValues, rapoChat.getInviteDuration());
                }
                // This programmatic selection fires onItemSelected, but isDurationTouched is
                // false, so no server update is sent.
                listInviteLinkDurations.setSelection(durationPos);
                switchInviteViaLinkStatus.setText("ON");
                String qryStr = "https://console.invite.example/joinqrcode/" + rapoChat.getInviteKey() + ".96";
                Log.d("@TeamQRCode", qryStr);
                webviewPersonalLinkQRCode.loadUrl(qryStr);
                // The touch flag is saved, cleared and restored around setText, so
                // afterTextChanged sees it as false and does not schedule an upload for text the
                // code wrote.
                boolean messageTouched = isInviteMessageTouched;
                isInviteMessageTouched = false;
                txtPersonalGroupInviteMessage.setText((rapoChat.getInviteMessage() != null) ? rapoChat.getInviteMessage() : "");
                isInviteMessageTouched = messageTouched;
                cardPersonalMessage.setVisibility(View.VISIBLE);
            } else {
                panelPersonalInviteDuration.setVisibility(View.GONE);
                switchInviteViaLinkStatus.setChecked(false);
                panelPersonalInviteOn.setVisibility(View.GONE);
                labelPersonalInviteOff.setVisibility(View.VISIBLE);
                switchInviteViaLinkStatus.setText("OFF");
                cardPersonalMessage.setVisibility(View.GONE);
            }

            // Any old interval is dropped before the new expiry is checked, so redrawing never
            // leaves two countdowns running.
            if (durationTimer != null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
            long currentTime = System.currentTimeMillis();
            // An expiry of 0 gives 0 (no expiry); otherwise the value is the remaining
            // milliseconds. For example, an expiry 90 minutes ahead gives 5,400,000, and an expiry
            // in the past gives a negative number.
            long leftTime = (rapoChat.getInviteExpires() != 0 ? rapoChat.getInviteExpires() - currentTime : 0);
            Log.d("@LinkDebug", (rapoChat.getInviteExpires()+  "=="+currentTime + " >>"+ leftTime) + "###"+rapoChat.getInviteDuration() + "#"+rapoChat.getInviteKey());
            // With time left, the label is shown once right away and then refreshed every 30,000
            // ms. Each tick recomputes from rapoChat's current expiry, so later changes to it are
            // picked up.
            if (leftTime > 0) {
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_red));
                updateDurationLeftTime(leftTime);
                durationTimer = BasicTimers.setInterval(new Runnable() {
                    @Override
                    public void run() {

                        long currTime = System.currentTimeMillis();
                        long timeLeft = rapoChat.getInviteExpires() - currTime;
                        updateDurationLeftTime(timeLeft);
                    }
                }, (long)(30 * 1000));
            } else if (leftTime == 0 && rapoChat.getInviteDuration() !=null) {
                labelLinkDurationLeft.setText("Never Expires");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext, R.color.clr_light_green));

            } else {
                labelLinkDurationLeft.setText("Link Expired");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_red));
                if(switchInviteViaLinkStatus.isChecked()){
                    switchInviteViaLinkStatus.setChecked(false);
                    updatePersonalInvite();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits milliseconds into whole days, hours within the day and minutes within the hour. For
     * example, 183,900,000 ms gives days 2, total hours 51 reduced to 3, and minutes 3065 % 60 =
     * 5, shown as "2 Days,3 Hours,5 Min left". Anything under one full minute, including negative
     * values, takes the expired branch.
     */
    private void updateDurationLeftTime(long timeLeft) {
        long days = TimeUnit.MILLISECONDS.toDays(timeLeft);
        long minutes = (timeLeft / (1000 * 60)) % 60;
        long hours = (timeLeft / (60 * 60 * 1000));
        if (days > 0) {
            hours = hours - (days * 24);
            labelLinkDurationLeft.setText(days + " Day" + (days > 0 ? "s" : "") + "," + hours + " Hour" + (hours > 0 ? "s" : "") + "," + minutes + " Min left");

        } else if (hours > 0) {
            labelLinkDurationLeft.setText(hours + " Hour" + (hours > 0 ? "s" : "") + "," + minutes + " Min left");

        } else if (minutes > 0) {
            labelLinkDurationLeft.setText(minutes + " Min left");
        } else {
            labelLinkDurationLeft.setText("Link Expired");
            // getContext() is used here instead of mContext; both refer to the host activity while
            // the fragment is attached.
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_red));
            // Ending the interval at expiry stops later ticks from repeating the expired handling.
            if (durationTimer != null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
            // The switch is checked before the server call, so expiry is sent only once. After the
            // switch is turned off, later calls only update the label.
            if(switchInviteViaLinkStatus.isChecked()){
                switchInviteViaLinkStatus.setChecked(false);
                updatePersonalInvite();
            }
        }
    }

    /**
     * Wires every control. Each touch listener returns false, so the widget still handles the
     * touch normally and the matching change listener fires afterward.
     */
    private void initListener() {
        try {
            btnCloseGroupInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            listInviteLinkDurations.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //This Spinner has been touched by the user
                    isDurationTouched[0] = true;
                    return false;
                }
            });
            // onItemSelected also fires for setSelection and for the first layout pass. The touch
            // flag limits server updates to selections the user made, and the reset makes the next
            // programmatic selection be ignored.
            listInviteLinkDurations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    //If the Spinner has been touched by the user
                    if (isDurationTouched[0]) {
                        updatePersonalInvite();
                        isDurationTouched[0] = false; //reset
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            switchInviteViaLinkStatus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //This switch has been touched by the user
                    isInviteStatusTouched[0] = true;
                    return false;
                }
            });

            // The ON/OFF text follows every change, including changes made by code. The server
            // update runs only after a touch.
            switchInviteViaLinkStatus.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        switchInviteViaLinkStatus.setText("ON");
                    } else {
                        switchInviteViaLinkStatus.setText("OFF");
                    }
                    //If the switch has been touched by the user
                    if (isInviteStatusTouched[0]) {
                        //a newly enabled link expires in 30 minutes
                        if (isChecked) {
                            // A newly enabled link is given an expiry of now plus 1,800,000 ms,
                            // stored locally before the call. The request map does not carry the
                            // expiry. After a successful reply, initData counts down from this
                            // local value.
                            long timeInMilliSeconds = System.currentTimeMillis() + (30 * 60 * 1000);
                            rapoChat.setInviteExpires(timeInMilliSeconds);
                        }
                        updatePersonalInvite();
                        isInviteStatusTouched[0] = false; //reset
                    }
                }
            });

            // Once set, this flag stays true. Every later user edit schedules an upload; only
            // initData's own setText is excluded.
            txtPersonalGroupInviteMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isInviteMessageTouched = true;
                    return false;
                }
            });

            txtPersonalGroupInviteMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //reset timer if it's counting
                    try {
                        // Cancelling discards the pending task. Typing "hi" then "hey" within
                        // three seconds sends only "hey".
                        if (inviteMessageTimer != null) {
                            inviteMessageTimer.cancel();
                        }
                        //proceed, if message has been changed by the user
                        if (isInviteMessageTouched) {
                            // A new Timer runs the task on its own background thread, so the
                            // upload is moved onto the UI thread. It is skipped if the fragment
                            // has lost its activity by then.
                            inviteMessageTimer = new Timer();
                            inviteMessageTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateInviteMessage();
                                        }
                                    });
                                }
                            }, 3000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //Event Listeners

            btnPersonalInviteViaCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the join link, built from the current invite key, to the clipboard as
                    // plain text.
                    String personal_invite_group_url = "https://www.invite.example/join/" + rapoChat.getInviteKey();
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("personal_group_invite_url", personal_invite_group_url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });

            btnPersonalInviteViaShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the link as plain text through ACTION_SEND; the system resolves which
                    // app handles it.
                    String personal_invite_group_url = "https://www.invite.example/join/" + rapoChat.getInviteKey();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, personal_invite_group_url);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });

            // On API 23 and above, the storage permission is requested with code 6775 when it is
            // missing. That happens whether or not a rationale should be shown; the first branch
            // just returns early. onRequestPermissionsResult then calls shareQRCode. Below API 23
            // the permission is granted at install time, so sharing starts at once.
            btnShareQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                                }
                                return;
                            }
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                        } else {
                            shareQRCode();
                        }
                    } else {
                        shareQRCode();
                    }
                }
            });

            // Same permission flow as the QR share, but with code 7776, which routes to
            // emailShareQRCode after a grant.
            btnSendQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                                    }
                                    return;
                                }
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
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
     * Captures whatever the WebView is currently showing into a bitmap of its measured size and
     * writes it as a PNG to a fixed file in internal storage. A measured size of zero makes
     * Bitmap.createBitmap throw, and the catch only logs it.
     */
    private void emailShareQRCode() {
        try {
            File croppedImage = new File(getContext().getFilesDir(), "rapo_personal_group_invite_QRCode.png");
            if (croppedImage.exists()) {
                croppedImage.delete();
            }
            croppedImage.createNewFile();
            Bitmap b = Bitmap.createBitmap(webviewPersonalLinkQRCode.getMeasuredWidth(),
                    webviewPersonalLinkQRCode.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            c.drawBitmap(b, 0, b.getHeight(), paint);
            // The WebView renders its current content into the bitmap through the canvas.
            webviewPersonalLinkQRCode.draw(c);

            if (b != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, bytes);
                byte[] bitmapData = bytes.toByteArray();
                // The PNG replaces the file that was just recreated, so the shared file always
                // holds the newest capture.
                FileOutputStream fos = new FileOutputStream(croppedImage);
                fos.write(bitmapData);
                fos.flush();
                fos.close();
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, "Rapo Group " + rapoChat.getTitle() + " join via link");
                share.setType("image/*");
                // The file lives in private storage, so it is exposed through the FileProvider
                // authority. The read-grant flag lets the receiving app open the URI.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", croppedImage));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType("message/rfc822");
                startActivityForResult(Intent.createChooser(share, "Choose a email client :"), 7776);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image always goes to the same fixed file name in the app's files folder. Any earlier copy is
     * deleted first, so each share overwrites the last one.
     */
    private void shareQRCode() {
        try {
            File croppedImage = new File(getContext().getFilesDir(), "rapo_personal_group_invite_QRCode.png");
            if (croppedImage.exists()) {
                croppedImage.delete();
            }
            croppedImage.createNewFile();
            // Same capture and write steps as emailShareQRCode, using the same file name.
            Bitmap b = Bitmap.createBitmap(webviewPersonalLinkQRCode.getMeasuredWidth(),
                    webviewPersonalLinkQRCode.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            c.drawBitmap(b, 0, b.getHeight(), paint);
            webviewPersonalLinkQRCode.draw(c);

            if (b != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, bytes);
                byte[] bitmapData = bytes.toByteArray();
                FileOutputStream fos = new FileOutputStream(croppedImage);
                fos.write(bitmapData);
                fos.flush();
                fos.close();
                // Shares the image stream with a subject and a caption that includes the
                // conversation title, through a chooser opened with request code 6775.
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", croppedImage))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_SUBJECT, "Rapo Group join via link")
                        .putExtra(Intent.EXTRA_TEXT, "Rapo: Scan to join group '" + rapoChat.getTitle() + "'"), "Choose share with:"), 6775);
                Log.d("@PageQRCode", "Share called!!!" + croppedImage.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes a permission result by request code. An empty grantResults array, as happens when the
     * request is interrupted, does nothing for 6775 but shows the denial toast for 7776.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 6775) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareQRCode();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 7776) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                emailShareQRCode();
            } else {
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the invite key and the current message text to "updateInviteMsg" and shows the
     * progress bar until the call completes. rapoChat's stored message is not changed here.
     */
    private void updateInviteMessage() {
        try {
            connectViaLinkProgressbar.setVisibility(View.VISIBLE);
            Map<String, String> data = new HashMap<>();
            data.put("ikey",rapoChat.getInviteKey());
            data.put("msg",(txtPersonalGroupInviteMessage.getText().toString().length()==0)?"":txtPersonalGroupInviteMessage.getText().toString());
            Log.d("@GroupDetDebug", String.valueOf(data));
            mFunctions.getHttpsCallable("updateInviteMsg").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            connectViaLinkProgressbar.setVisibility(View.GONE);
                            // A reply that is not a map, or that has no "status", throws inside
                            // the try block. The catch hides the progress bar and shows an error
                            // toast.
                            Map<String, Object> result = (HashMap) task.getResult().getData();
                            if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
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
     * Sends the full invite state: chkey, the chat key as both cirkey and conkey, the selected
     * duration value, action 1 or 0 taken from the switch, and the message. If the reply has no
     * non-empty key, rapoChat and the views are left unchanged.
     */
    private void updatePersonalInvite() {
        Map<String, Object> data = new HashMap<>();
        data.put("chkey", rapoChat.getChKey());
        data.put("cirkey", rapoChat.getChatKey());
        data.put("conkey", rapoChat.getChatKey());
        // The selected position is mapped to the server value through the parallel values array.
        data.put("duration", linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
        data.put("action", new Integer(switchInviteViaLinkStatus.isChecked() ? 1 : 0));
        data.put("msg",txtPersonalGroupInviteMessage.getText().toString().length() > 0 ? txtPersonalGroupInviteMessage.getText().toString():"");
        Log.d("@CircleDetDebug", "#" + data);
        connectViaLinkProgressbar.setVisibility(View.VISIBLE);
        // The call is asynchronous. The Task completion listener runs on the main thread, so it
        // can update views directly.
        mFunctions.getHttpsCallable("updateCircleInvite").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                try {
                    if (task.isSuccessful()) {
                        connectViaLinkProgressbar.setVisibility(View.GONE);
                        Map<String, Object> result = (HashMap) task.getResult().getData();
                        Log.d("@CircleDetDebug", "#" + result);
                        if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                            Toast.makeText(mContext, "Invite Circle updated successfully!!", Toast.LENGTH_SHORT).show();
                            // Only a non-empty returned key is stored, together with the duration
                            // that was sent. initData then redraws the link and the QR code and
                            // restarts the countdown from the local expiry.
                            if (result.containsKey("key") && result.get("key").toString().length()>0) {

                                rapoChat.setInviteKey(result.get("key").toString());
                                rapoChat.setInviteDuration(linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
                                initData();
                            }
                        }
                    } else {
                        connectViaLinkProgressbar.setVisibility(View.GONE);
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
}
