/*
 * Shows a full-screen dialog for one group conversation's join-by-link invite: a collage of up to
 * four member avatars, an on/off switch, a validity spinner, a countdown, a QR image and an
 * editable invite message. onCreateView loads the conversation from local storage by the
 * "chat_key" argument, then initData draws everything from that RapoChat and initListener wires
 * the controls. User edits go to two Firebase callable functions: "updateGroupInvite" for the
 * switch and spinner, and "updateInviteMsg" for the message after a three-second pause in typing.
 * A successful invite update writes the returned key back into rapoChat and reruns initData. Touch
 * flags separate user changes from the programmatic ones initData makes, so only user actions, or
 * an expiry found while drawing or counting down, reach the server.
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
import android.net.Uri;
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

import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * State lives in fields shared by the lifecycle callbacks, the widget listeners and the
 * asynchronous server callbacks, and nearly everything past view setup assumes rapoChat was loaded
 * in onCreateView.
 */
public class RapoPersonalGroupInviteDialogFragment extends DialogFragment {
    private final String TAG = "@PersonalGroup";
    /**
     * Host callback, registered through setHandler.
     */
    private PersonalGroupInviteHandler handler;
    private ImageView btnCloseGroupInvite;
    private Context mContext;
    private SharedPreferences mSession;
    private FirebaseFunctions mFunctions;
    private FirebaseFirestore firebaseFirestore;
    private RapoDBHelper rapoDBHelper;
    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;
    /**
     * The conversation being edited. initData reads it, while updateData and the server callbacks
     * write the invite key, duration, message and expiry back into it, so it is the one source the
     * views are redrawn from.
     */
    private RapoChat rapoChat;
    /**
     * Session account key, used to leave the current user out of the avatar collage; it is the
     * empty string when the session holds none.
     */
    private String loggedInUserId;
    /**
     * Set by a touch on the duration spinner and cleared once the resulting selection is sent, so
     * setSelection calls made by initData, which also fire onItemSelected, do not post an update.
     */
    final boolean[] isDurationTouched = new boolean[]{false};
    /**
     * Set by a touch on the switch and cleared after the change is sent, so setChecked calls made
     * by initData only relabel the switch instead of calling the server.
     */
    final boolean[] isInviteStatusTouched = new boolean[]{false};
    private RelativeLayout panelCircleLogo;
    private RelativeLayout panelConversationThumbnail;
    private RelativeLayout panelUserList1;
    private ImageView imgPhoto;
    private RelativeLayout panelPageInit;
    private ImageView imgUserDefaultBG;
    private TextView txtImgDefault;
    private TextView labelUserDefaultBG;
    private ImageView imgStatus;
    private LinearLayout panelUserList2;
    private ImageView imgContact2TL;
    private TextView txtContactDefault2TL;
    private ImageView imgStatus2TL;
    private ImageView imgContact2BR;
    private TextView txtContactDefault2BR;
    private ImageView imgStatus2BR;
    private LinearLayout panelUserList3;
    private ImageView imgContact3TL;
    private TextView txtContactDefault3TL;
    private ImageView imgStatus3TL;
    private ImageView imgContact3BR;
    private TextView txtContactDefault3BR;
    private ImageView imgStatus3BR;
    private ImageView imgContact3BL;
    private TextView txtContactDefault3BL;
    private ImageView imgStatus3BL;
    private LinearLayout panelUserList4;
    private ImageView imgContact4TL;
    private TextView txtContactDefault4TL;
    private ImageView imgStatus4TL;
    private ImageView imgContact4TR;
    private TextView txtContactDefault4TR;
    private ImageView imgStatus4TR;
    private ImageView imgContact4BR;
    private TextView txtContactDefault4BR;
    private ImageView imgStatus4BL;
    private ImageView imgContact4BL;
    private TextView txtContactDefault4BL;
    private ImageView imgStatus4BR;
    private ImageView btnPersonalInviteViaCopy;
    private ImageView btnPersonalInviteViaShare;
    private ImageView btnPersonalInviteViaForward;
    private TextView labelLinkDurationLeft;
    private TextView labelPersonalInviteOff;
    private WebView webviewPersonalLinkQRCode;
    private TextView labelPersonalnviteViaLinkURL;
    private ImageView btnShareQRCode;
    private ImageView btnSendQRCode;
    private TextView labelGroupName;
    private ProgressBar connectViaLinkProgressbar;
    private LinearLayout panelPersonalInviteDuration;
    private Spinner listInviteLinkDurations;
    private SwitchCompat switchInviteViaLinkStatus;
    private LinearLayout panelPersonalInviteOn;
    private ImageView imgPersonalLinkQRCode;
    private EditText txtPersonalGroupInviteMessage;
    private CardView cardPersonalMessage;
    /**
     * Debounce timer for message edits; a fresh one is created for each scheduled upload because a
     * cancelled java.util.Timer cannot schedule again.
     */
    private Timer inviteMessageTimer;
    /**
     * True once the user has touched the message field; only then do text changes schedule an
     * upload, and initData clears it around its own setText.
     */
    private boolean isInviteMessageTouched;
    /**
     * Spinner labels from R.array.invite_schedule. Entry i must pair with entry i of
     * linkScheduleValues, which holds the value that is sent and stored for that label.
     */
    private String[] linkSchedules = new String[0];
    /**
     * Handle of the 30-second countdown. initData and updateDurationLeftTime invalidate it before
     * replacing or dropping it, and onDestroyView stops it, so at most one interval updates the
     * label.
     */
    private BasicTimers.TaskHandle durationTimer;
    private String[] linkScheduleValues=new String[0];

    public void setHandler(PersonalGroupInviteHandler handler) {
        this.handler = handler;
    }

    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate it; the
     * conversation is passed through the "chat_key" argument instead.
     */
    public RapoPersonalGroupInviteDialogFragment() {
        linkScheduleValues=new String[0];
        isInviteMessageTouched=false;
    }

    /**
     * Builds a title-less dialog whose window fills the screen over a transparent background, so
     * only the inflated layout's own surfaces show. The empty RelativeLayout is placeholder
     * content; DialogFragment puts the view returned by onCreateView into this dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        RelativeLayout parentPanel = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentPanel.setLayoutParams(params);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(parentPanel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Loads the session, resource arrays, Firebase clients and DAOs before inflating, because
     * initData at the end reads all of them. With no arguments rapoChat stays null, initData's
     * catch swallows the resulting exception and the views keep their layout defaults, though the
     * listeners are still wired.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        Bundle bundle = getArguments();
        SessionManager session = new SessionManager(mContext);
        mSession = session.getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        // Both arrays are read before the spinner adapter is built and before initData looks up
        // the stored duration among the values.
        linkSchedules=mContext.getResources().getStringArray(R.array.invite_schedule);
        linkScheduleValues=mContext.getResources().getStringArray(R.array.invite_schedule_values);
        mFunctions = FirebaseFunctions.getInstance();
        // An instance already assigned to this field is kept rather than replaced.
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        if (bundle != null) {
            // The conversation is looked up locally by the key passed in the arguments; nothing
            // here fetches it from the server.
            rapoChat = channelDAO.getPageConversationByKey(bundle.getString("chat_key"));
        }
        View rootView = inflater.inflate(R.layout.rapo_personal_group_invite_fragment, container, false);
        labelGroupName=rootView.findViewById(R.id.labelGroupName);
        panelCircleLogo = rootView.findViewById(R.id.panelCircleLogo);
        panelConversationThumbnail = rootView.findViewById(R.id.panelConversationThumbnail);
        // The conversation thumbnail panel replaces the circle logo; initData decides which avatar
        // grid inside it is visible.
        panelCircleLogo.setVisibility(View.GONE);
        panelConversationThumbnail.setVisibility(View.VISIBLE);
        panelUserList1 = rootView.findViewById(R.id.panelUserList1);
        imgPhoto = rootView.findViewById(R.id.img_contact);
        panelPageInit = rootView.findViewById(R.id.panelImgDefaultInit);
        txtImgDefault = rootView.findViewById(R.id.txtImgDefault);
        labelUserDefaultBG = rootView.findViewById(R.id.labelUserDefaultBG);
        imgUserDefaultBG = rootView.findViewById(R.id.imgUserDefaultBG);
        imgStatus = rootView.findViewById(R.id.imgStatus);
        panelUserList2 = rootView.findViewById(R.id.panelUserList2);
        imgContact2TL = rootView.findViewById(R.id.imgContact2TL);
        txtContactDefault2TL = rootView.findViewById(R.id.txtContactDefault2TL);
        imgStatus2TL = rootView.findViewById(R.id.imgStatus2TL);
        imgContact2BR = rootView.findViewById(R.id.imgContact2BR);
        txtContactDefault2BR = rootView.findViewById(R.id.txtContactDefault2BR);
        imgStatus2BR = rootView.findViewById(R.id.imgStatus2BR);
        panelUserList3 = rootView.findViewById(R.id.panelUserList3);
        imgContact3TL = rootView.findViewById(R.id.imgContact3TL);
        txtContactDefault3TL = rootView.findViewById(R.id.txtContactDefault3TL);
        imgStatus3TL = rootView.findViewById(R.id.imgStatus3TL);
        imgContact3BL = rootView.findViewById(R.id.imgContact3BL);
        txtContactDefault3BL = rootView.findViewById(R.id.txtContactDefault3BL);
        imgStatus3BL = rootView.findViewById(R.id.imgStatus3BL);
        imgContact3BR = rootView.findViewById(R.id.imgContact3BR);
        txtContactDefault3BR = rootView.findViewById(R.id.txtContactDefault3BR);
        imgStatus3BR = rootView.findViewById(R.id.imgStatus3BR);
        panelUserList4 = rootView.findViewById(R.id.panelUserList4);
        imgContact4TL = rootView.findViewById(R.id.imgContact4TL);
        txtContactDefault4TL = rootView.findViewById(R.id.txtContactDefault4TL);
        imgStatus4TL = rootView.findViewById(R.id.imgStatus4TL);
        imgContact4TR = rootView.findViewById(R.id.imgContact4TR);
        txtContactDefault4TR = rootView.findViewById(R.id.txtContactDefault4TR);
        imgStatus4TR = rootView.findViewById(R.id.imgStatus4TR);
        imgContact4BL = rootView.findViewById(R.id.imgContact4BL);
        txtContactDefault4BL = rootView.findViewById(R.id.txtContactDefault4BL);
        imgStatus4BL = rootView.findViewById(R.id.imgStatus4BL);
        imgContact4BR = rootView.findViewById(R.id.imgContact4BR);
        txtContactDefault4BR = rootView.findViewById(R.id.txtContactDefault4BR);
        imgStatus4BR = rootView.findViewById(R.id.imgStatus4BR);

        //Section Invite
        connectViaLinkProgressbar=rootView.findViewById(R.id.connectViaLinkProgressbar);
        panelPersonalInviteDuration=rootView.findViewById(R.id.panelPersonalInviteDuration);
        listInviteLinkDurations=rootView.findViewById(R.id.listInviteLinkDurations);
        switchInviteViaLinkStatus=rootView.findViewById(R.id.switchInviteViaLinkStatus);
        btnCloseGroupInvite=rootView.findViewById(R.id.btnCloseGroupInvite);
        labelPersonalInviteOff=rootView.findViewById(R.id.labelPersonalInviteOff);
        panelPersonalInviteOn=rootView.findViewById(R.id.panelPersonalInviteOn);

        labelPersonalnviteViaLinkURL=rootView.findViewById(R.id.labelPersonalnviteViaLinkURL);
        btnPersonalInviteViaCopy=rootView.findViewById(R.id.btnPersonalInviteViaCopy);
        btnPersonalInviteViaShare=rootView.findViewById(R.id.btnPersonalInviteViaShare);
        btnPersonalInviteViaForward=rootView.findViewById(R.id.btnPersonalInviteViaForward);
        webviewPersonalLinkQRCode=rootView.findViewById(R.id.webviewPersonalLinkQRCode);
        btnShareQRCode=rootView.findViewById(R.id.btnShareQRCode);
        btnSendQRCode=rootView.findViewById(R.id.btnSendQRCode);
        txtPersonalGroupInviteMessage=rootView.findViewById(R.id.txtPersonalGroupInviteMessage);
        cardPersonalMessage=rootView.findViewById(R.id.cardTeamMessage);
        labelLinkDurationLeft=rootView.findViewById(R.id.labelLinkDurationLeft);
        // The spinner shows labels only; the selected position is later mapped to
        // linkScheduleValues to get the value sent to the server.
        ArrayAdapter _listLinkDurations=new ArrayAdapter<String>(mContext,R.layout.spinner_link_schedule,linkSchedules);
        listInviteLinkDurations.setAdapter(_listLinkDurations);
        // initData runs before initListener, so on first load its setChecked and setSelection
        // calls meet no listener at all; later redraws rely on the touch flags instead.
        initData();
        initListener();
        return rootView;
    }

    /**
     * Lets a host push new invite fields into the loaded conversation and redraw. rapoChat must
     * already be loaded and the view created, since initData writes straight into the views; the
     * expiry is an epoch time in milliseconds, where 0 reads as never expiring.
     */
    public void updateData(String chatKey,String inviteKey,String inviteDuration,String inviteMessage,long duration)
    {
        rapoChat.setInviteKey(inviteKey);
        rapoChat.setInviteDuration(inviteDuration);
        rapoChat.setInviteMessage(inviteMessage);
        rapoChat.setInviteExpires(duration);
        initData();
    }
    /**
     * Redraws the dialog from rapoChat in three steps: the avatar collage, the invite controls and
     * the expiry countdown. It runs from onCreateView, updateData and each successful invite
     * update, so it stops any running countdown before deciding whether to start a new one. Any
     * exception, such as an unparsable colour string, skips the remaining steps and is only
     * printed.
     */
    private void initData() {
        // Ends up as the last member met in the loop who is not the current user, whether or not
        // the type filter admitted them; the single-avatar layout takes its status dot from this
        // member.
        RapoChatUser chatUser = null;
        try {
            List<RapoChatUser> mUserList = new ArrayList<>();
            String actualGroupName=rapoChat.getTitle();
            // Type 2 admits members whose leave status is not 1, type 1 admits every member, and
            // any other type admits none, leaving the list empty.
            for (RapoChatUser cUser : rapoChat.getRapoChatUserList()) {
                if (!cUser.getUserKey().equals(loggedInUserId)) {
                    if (rapoChat.getType() == 2) {
                        if (cUser.getLeaveStatus() != 1) {
                            mUserList.add(cUser);
                        }
                    } else if (rapoChat.getType() == 1) {
                        mUserList.add(cUser);
                    }
                    chatUser = cUser;
                }
            }
            // Collections.sort is stable, so after the second sort the status comparator decides
            // the order and the name comparator only breaks ties between members with equal
            // status.
            Collections.sort(mUserList, RapoChatUser.SORT_BY_NAME_ASC);
            Collections.sort(mUserList, RapoChatUser.SORT_BY_STATUS_DESC);
            // With nobody else to show, only the default initials text changes to "You"; panel
            // visibility and the group title keep whatever the layout or a previous draw left.
            if (mUserList.size() == 0) {
                txtImgDefault.setText("You");
            } else if (mUserList.size() == 1) {
                panelUserList1.setVisibility(View.VISIBLE);
                panelUserList2.setVisibility(View.GONE);
                panelUserList3.setVisibility(View.GONE);
                panelUserList4.setVisibility(View.GONE);
                // A thumbnail counts only when it is wider than one pixel, so a 1-pixel
                // placeholder bitmap falls back to the initials view.
                if (mUserList.get(0).getThumbnail() != null && mUserList.get(0).getThumbnail().getWidth() > 1) {
                    imgPhoto.setVisibility(View.VISIBLE);
                    panelPageInit.setVisibility(View.GONE);
                    imgPhoto.setImageBitmap(mUserList.get(0).getThumbnail());
                } else {
                    imgPhoto.setVisibility(View.GONE);
                    panelPageInit.setVisibility(View.VISIBLE);
                    txtImgDefault.setText(Helper.getFirstTwoChars(mUserList.get(0).getUserName()));
                    String clrCode = "#336699";
                    // The default colour is kept when the member has none or its code is longer
                    // than 7 characters: "#1A2B3C" (7 characters) is used, while a "#AARRGGBB"
                    // code (9) falls back.
                    if (mUserList.get(0).getColorCode() != null && mUserList.get(0).getColorCode().length() <= 7) {
                        clrCode = mUserList.get(0).getColorCode();
                    }
                    // SRC mode replaces the background drawable's colour entirely with the member
                    // colour.
                    labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(clrCode), PorterDuff.Mode.SRC);
                }
                labelGroupName.setText(actualGroupName);
                // Status 0 hides the dot, 2 or 3 show the live icon and 1 the away icon; any other
                // value leaves the dot as the previous draw left it.
                if(chatUser!=null) {
                    if (chatUser.getStatus() == 0) {
                        imgStatus.setVisibility(View.GONE);
                    } else if (chatUser.getStatus() == 2 || chatUser.getStatus() == 3) {
                        imgStatus.setImageResource(R.drawable.ic_live);
                        imgStatus.setVisibility(View.VISIBLE);
                    } else if (chatUser.getStatus() == 1) {
                        imgStatus.setImageResource(R.drawable.ic_away);
                        imgStatus.setVisibility(View.VISIBLE);
                    }
                }
            } else if (mUserList.size() == 2) {
                panelUserList1.setVisibility(View.GONE);
                panelUserList2.setVisibility(View.VISIBLE);
                panelUserList3.setVisibility(View.GONE);
                panelUserList4.setVisibility(View.GONE);
                // mOrder picks the slot for the next member. Every entry already differs from the
                // current user, so it advances once per member and equals i + 1.
                int mOrder=1;
                for (int i = 0; i < mUserList.size(); i++) {
                    RapoChatUser cUser = mUserList.get(i);
                    if (!cUser.getUserKey().equals(loggedInUserId)) {
                        if (mOrder == 1) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact2TL.setVisibility(View.VISIBLE);
                                txtContactDefault2TL.setVisibility(View.GONE);
                                imgContact2TL.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault2TL.setVisibility(View.VISIBLE);
                                txtContactDefault2TL.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    // Unlike the single-avatar case there is no length check or
                                    // default here: a member with no colour keeps the background's
                                    // existing tint, and an unparsable code throws into initData's
                                    // catch.
                                    txtContactDefault2TL.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus2TL.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus2TL.setImageResource(R.drawable.ic_live);
                                imgStatus2TL.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus2TL.setImageResource(R.drawable.ic_away);
                                imgStatus2TL.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;

                        } else if (mOrder == 2) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact2BR.setVisibility(View.VISIBLE);
                                txtContactDefault2BR.setVisibility(View.GONE);
                                imgContact2BR.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault2BR.setVisibility(View.VISIBLE);
                                txtContactDefault2BR.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    txtContactDefault2BR.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus2BR.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus2BR.setImageResource(R.drawable.ic_live);
                                imgStatus2BR.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus2BR.setImageResource(R.drawable.ic_away);
                                imgStatus2BR.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;
                        }
                    }
                }
                labelGroupName.setText(actualGroupName);
            } else if (mUserList.size() == 3) {
                // Three members fill the top-left, then bottom-left, then bottom-right slot, in
                // sorted order.
                panelUserList1.setVisibility(View.GONE);
                panelUserList2.setVisibility(View.GONE);
                panelUserList3.setVisibility(View.VISIBLE);
                panelUserList4.setVisibility(View.GONE);
                int mOrder=1;
                for (int i = 0; i < mUserList.size(); i++) {
                    RapoChatUser cUser = mUserList.get(i);
                    if (!cUser.getUserKey().equals(loggedInUserId)) {
                        if (mOrder == 1) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact3TL.setVisibility(View.VISIBLE);
                                txtContactDefault3TL.setVisibility(View.GONE);
                                imgContact3TL.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault3TL.setVisibility(View.VISIBLE);
                                txtContactDefault3TL.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    txtContactDefault3TL.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus3TL.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus3TL.setImageResource(R.drawable.ic_live);
                                imgStatus3TL.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus3TL.setImageResource(R.drawable.ic_away);
                                imgStatus3TL.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;

                        } else if (mOrder == 2) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact3BL.setVisibility(View.VISIBLE);
                                txtContactDefault3BL.setVisibility(View.GONE);
                                imgContact3BL.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault3BL.setVisibility(View.VISIBLE);
                                txtContactDefault3BL.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    txtContactDefault3BL.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus3BL.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus3BL.setImageResource(R.drawable.ic_live);
                                imgStatus3BL.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus3BL.setImageResource(R.drawable.ic_away);
                                imgStatus3BL.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;

                        } else if (mOrder == 3) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact3BR.setVisibility(View.VISIBLE);
                                txtContactDefault3BR.setVisibility(View.GONE);
                                imgContact3BR.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault3BR.setVisibility(View.VISIBLE);
                                txtContactDefault3BR.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    txtContactDefault3BR.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus3BR.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus3BR.setImageResource(R.drawable.ic_live);
                                imgStatus3BR.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus3BR.setImageResource(R.drawable.ic_away);
                                imgStatus3BR.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;

                        }
                    }
                }
                labelGroupName.setText(actualGroupName);
            } else if (mUserList.size() >= 4) {
                // Four or more members fill top-left, top-right, bottom-left, then bottom-right;
                // members after the fourth get no slot of their own.
                panelUserList1.setVisibility(View.GONE);
                panelUserList2.setVisibility(View.GONE);
                panelUserList3.setVisibility(View.GONE);
                panelUserList4.setVisibility(View.VISIBLE);
                int mOrder=1;
                for (int i = 0; i < mUserList.size(); i++) {
                    RapoChatUser cUser = mUserList.get(i);
                    if (!cUser.getUserKey().equals(loggedInUserId)) {
                        if (mOrder == 1) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact4TL.setVisibility(View.VISIBLE);
                                txtContactDefault4TL.setVisibility(View.GONE);
                                imgContact4TL.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault4TL.setVisibility(View.VISIBLE);
                                txtContactDefault4TL.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    txtContactDefault4TL.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus4TL.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus4TL.setImageResource(R.drawable.ic_live);
                                imgStatus4TL.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus4TL.setImageResource(R.drawable.ic_away);
                                imgStatus4TL.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;

                        } else if (mOrder == 2) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact4TR.setVisibility(View.VISIBLE);
                                txtContactDefault4TR.setVisibility(View.GONE);
                                imgContact4TR.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault4TR.setVisibility(View.VISIBLE);
                                txtContactDefault4TR.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    txtContactDefault4TR.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus4TR.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus4TR.setImageResource(R.drawable.ic_live);
                                imgStatus4TR.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus4TR.setImageResource(R.drawable.ic_away);
                                imgStatus4TR.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;

                        } else if (mOrder == 3) {
                            if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                imgContact4BL.setVisibility(View.VISIBLE);
                                txtContactDefault4BL.setVisibility(View.GONE);
                                imgContact4BL.setImageBitmap(cUser.getThumbnail());
                            } else {
                                txtContactDefault4BL.setVisibility(View.VISIBLE);
                                txtContactDefault4BL.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                if (cUser.getColorCode() != null) {
                                    txtContactDefault4BL.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }
                            if (cUser.getStatus() == 0) {
                                imgStatus4BL.setVisibility(View.GONE);
                            } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                imgStatus4BL.setImageResource(R.drawable.ic_live);
                                imgStatus4BL.setVisibility(View.VISIBLE);
                            } else if (cUser.getStatus() == 1) {
                                imgStatus4BL.setImageResource(R.drawable.ic_away);
                                imgStatus4BL.setVisibility(View.VISIBLE);
                            }
                            mOrder=mOrder+1;

                        } else if (mOrder == 4) {
                            // With more than four members the last slot shows the member count
                            if (mUserList.size() > 4) {
                                // Example: with 7 other members the slot reads "7" on a dark fill;
                                // the count excludes the current user, because mUserList never
                                // holds them.
                                txtContactDefault4BR.setVisibility(View.VISIBLE);
                                txtContactDefault4BR.setText("" + mUserList.size());
                                txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor("#212121"), PorterDuff.Mode.SRC);
                            } else {
                                // With exactly four members the fourth is drawn like the other
                                // slots, photo or initials plus a status dot.
                                if (cUser.getThumbnail() != null && cUser.getThumbnail().getWidth() > 1) {
                                    imgContact4BR.setVisibility(View.VISIBLE);
                                    txtContactDefault4BR.setVisibility(View.GONE);
                                    imgContact4BR.setImageBitmap(cUser.getThumbnail());
                                } else {
                                    txtContactDefault4BR.setVisibility(View.VISIBLE);
                                    txtContactDefault4BR.setText(Helper.getFirstTwoChars(cUser.getUserName()));
                                    if (cUser.getColorCode() != null) {
                                        txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor(cUser.getColorCode()), PorterDuff.Mode.SRC);
                                    }
                                }
                                if (cUser.getStatus() == 0) {
                                    imgStatus4BR.setVisibility(View.GONE);
                                } else if (cUser.getStatus() == 2 || cUser.getStatus() == 3) {
                                    imgStatus4BR.setImageResource(R.drawable.ic_live);
                                    imgStatus4BR.setVisibility(View.VISIBLE);
                                } else if (cUser.getStatus() == 1) {
                                    imgStatus4BR.setImageResource(R.drawable.ic_away);
                                    imgStatus4BR.setVisibility(View.VISIBLE);
                                }
                            }
                            mOrder=mOrder+1;
                        }
                    }

                }
                labelGroupName.setText(actualGroupName);
            }

            //Initialize Invite Section
            if(rapoChat.getInviteKey()!=null && rapoChat.getInviteKey().length()>0)
            {
                // A non-empty invite key means the link is active. setChecked here also fires
                // onCheckedChanged, but with the touch flag clear that only updates the switch
                // text.
                switchInviteViaLinkStatus.setChecked(true);
                panelPersonalInviteDuration.setVisibility(View.VISIBLE);
                panelPersonalInviteOn.setVisibility(View.VISIBLE);
                labelPersonalInviteOff.setVisibility(View.GONE);
                // The shown link is the join address followed by the invite key, underlined along
                // its whole length.
                Spannable spannable=new SpannableString("https://invite.example/join/"+rapoChat.getInviteKey());
                spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
                labelPersonalnviteViaLinkURL.setText(spannable);
                // Index 0 is used when no duration is stored; otherwise Helper.find locates the
                // stored value in linkScheduleValues, and the same index selects the paired label
                // in the spinner.
                int defIndex=0;
                if(rapoChat.getInviteDuration()!=null){
                    defIndex=Helper.find(linkScheduleValues,rapoChat.getInviteDuration());
                }
                listInviteLinkDurations.setSelection(defIndex);
                switchInviteViaLinkStatus.setText("ON");
                // The QR image is a remote page loaded into the WebView from an address built from
                // the invite key; both share buttons capture whatever that WebView has drawn.
                String qrCodeUrl="https://console.invite.example/joinqrcode/"+rapoChat.getInviteKey()+".96";
                Log.d("@TeamQRCode",qrCodeUrl);
                webviewPersonalLinkQRCode.loadUrl(qrCodeUrl);
                // setText fires afterTextChanged, so the flag is cleared for the duration of the
                // call to keep the stored message from being scheduled for upload, then restored
                // so a user who was editing keeps their debounce behaviour.
                boolean messageTouched=isInviteMessageTouched;
                isInviteMessageTouched=false;
                txtPersonalGroupInviteMessage.setText(rapoChat.getInviteMessage()!=null?rapoChat.getInviteMessage():"");
                isInviteMessageTouched=messageTouched;
                cardPersonalMessage.setVisibility(View.VISIBLE);
            }else{
                // Without a key the link controls and message card are hidden and the switch shows
                // OFF.
                panelPersonalInviteDuration.setVisibility(View.GONE);
                switchInviteViaLinkStatus.setChecked(false);
                panelPersonalInviteOn.setVisibility(View.GONE);
                labelPersonalInviteOff.setVisibility(View.VISIBLE);
                switchInviteViaLinkStatus.setText("OFF");
                cardPersonalMessage.setVisibility(View.GONE);
            }
            // Any earlier countdown is stopped first so repeated initData calls never leave two
            // intervals updating the label.
            if(durationTimer!=null) {
                durationTimer.invalidate();
                durationTimer = null;
            }

            // A stored expiry of 0 keeps timeDiff at 0 and reads as never expiring, a future
            // expiry starts the countdown, and a past one gives a negative difference. Example: an
            // expiry 150 minutes ahead gives timeDiff 9,000,000 ms and the label starts at "2
            // Hours,30 Min left".
            long timeNow=System.currentTimeMillis();
            long duration=rapoChat.getInviteExpires();
            long timeDiff=0;
            if(duration!=0)
                timeDiff=duration-timeNow;
            Log.d("@LinkDebug",duration+"=="+timeNow+" >>"+timeDiff);
            if (timeDiff> 0) {
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext,R.color.clr_dark_red));
                updateDurationLeftTime(timeDiff);
                // The label is filled once right away, then refreshed every 30 seconds; each tick
                // recomputes the remaining time from rapoChat's expiry rather than counting down a
                // copy.
                durationTimer = BasicTimers.setInterval(new Runnable() {
                    @Override
                    public void run() {
                        long timeNow = System.currentTimeMillis();
                        long duration = rapoChat.getInviteExpires();
                        long timeDiff = duration - timeNow;
                        updateDurationLeftTime(timeDiff);
                    }
                }, (30 * 1000L));
            }else if(timeDiff==0) {
                labelLinkDurationLeft.setText("Never Expires");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext,R.color.clr_light_green));
            }else{
                // Past expiry: if the switch still shows ON it is turned off without the touch
                // flag, which only changes its text, and updatePersonalInvite then sends action 0
                // for this conversation.
                labelLinkDurationLeft.setText("Link Expired");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext,R.color.clr_dark_red));
                if(switchInviteViaLinkStatus.isChecked()) {
                    switchInviteViaLinkStatus.setChecked(false);
                    updatePersonalInvite();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Formats remaining milliseconds as days, hours and minutes: hours are total hours less those
     * in whole days, minutes the remainder within the hour. Example: 183,900,000 ms gives 2 days,
     * 51 total hours less 48 = 3, and 3065 minutes mod 60 = 5, so "2 Days,3 Hours,5 Min left".
     * Anything under one minute, such as 45,000 ms, lands in the expired branch, which stops the
     * interval and turns the invite off on the server if the switch is still on.
     */
    private void updateDurationLeftTime(long timeDiff)
    {

        long diffInDays=TimeUnit.MILLISECONDS.toDays(timeDiff);
        long diffInMin=(timeDiff/(60*1000)) % 60;
        long diffInHour=timeDiff/(60*60*1000);
        if(diffInDays>0)
        {
            diffInHour=diffInHour-(diffInDays*24);
            labelLinkDurationLeft.setText((diffInDays)+" Day"+(diffInDays>0?"s":"")+","+diffInHour+" Hour"+(diffInHour>0?"s":"")+","+diffInMin+" Min left");
        }else if(diffInHour>0) {
            labelLinkDurationLeft.setText(diffInHour+" Hour"+(diffInHour>0?"s":"")+","+diffInMin+" Min left");
        }else if(diffInMin>0) {
            labelLinkDurationLeft.setText(diffInMin+" Min left");
        }else{
            labelLinkDurationLeft.setText("Link Expired");
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(),R.color.clr_dark_red));
            if(durationTimer!=null) {
                durationTimer.invalidate();
                durationTimer = null;
            }
            if(switchInviteViaLinkStatus.isChecked()) {
                switchInviteViaLinkStatus.setChecked(false);
                updatePersonalInvite();
            }
        }
    }
    /**
     * Wires every control. The spinner, switch and message field each pair a touch listener, which
     * only sets a flag and returns false so the widget still handles the touch, with a change
     * listener that contacts the server only while that flag is set.
     */
    private void initListener()
    {
        try {

            btnCloseGroupInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button dismisses the dialog directly.
                    getDialog().dismiss();
                }
            });
            listInviteLinkDurations.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isDurationTouched[0]=true;
                    return false;
                }
            });
            listInviteLinkDurations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Clearing the flag after the call means the programmatic selection initData
                    // makes after a successful update is not sent again.
                    if(isDurationTouched[0]) {
                        updatePersonalInvite();
                        isDurationTouched[0]=false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Nothing will be executed here
                }
            });
            switchInviteViaLinkStatus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isInviteStatusTouched[0]=true;
                    return false;
                }
            });
            switchInviteViaLinkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch text follows the checked state for user and programmatic changes
                    // alike.
                    if(isChecked){
                        switchInviteViaLinkStatus.setText("ON");
                    }else{
                        switchInviteViaLinkStatus.setText("OFF");
                    }
                    if (isInviteStatusTouched[0]) {
                        if(isChecked) {
                            // Turning the link on sets a local expiry 30 minutes ahead, 30 × 60 ×
                            // 1000 = 1,800,000 ms past now. It is not part of the request, but
                            // once the server returns a key, initData counts down from it; turning
                            // the link off leaves the expiry as it was.
                            long timeNow=System.currentTimeMillis();
                            long durationInMS=((30*60)*1000);
                            long timeExpires=timeNow+durationInMS;
                            rapoChat.setInviteExpires(timeExpires);
                        }
                        updatePersonalInvite();
                        isInviteStatusTouched[0] = false;
                    }
                }
            });
            txtPersonalGroupInviteMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isInviteMessageTouched=true;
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

                // Debounces edits: each change cancels the pending timer, and if the user has
                // touched the field a new timer uploads the text 3000 ms after the last change.
                // Changes made with the flag clear, such as initData's setText, only cancel the
                // pending upload.
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if(inviteMessageTimer!=null)
                            inviteMessageTimer.cancel();
                        if(isInviteMessageTouched) {
                            inviteMessageTimer = new Timer();
                            inviteMessageTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The task runs on the timer's own thread; it skips the upload
                                    // once the fragment is detached and otherwise hops to the UI
                                    // thread, because updateInviteMessage touches views.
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
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // Copies the join link built from the current invite key to the clipboard as labelled
            // plain text.
            btnPersonalInviteViaCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "https://www.invite.example/join/" + rapoChat.getInviteKey();
                    ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("personal_group_invite_url",url);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(mContext,"URL Copied!!!",Toast.LENGTH_SHORT).show();
                }
            });
            // Hands the join link to any app that accepts plain text through ACTION_SEND, started
            // without a chooser.
            btnPersonalInviteViaShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "https://www.invite.example/join/" + rapoChat.getInviteKey();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });
            // On API 23 and later the storage permission is checked first; when missing it is
            // requested with code 6775 whichever way the rationale check goes, and
            // onRequestPermissionsResult runs shareQRCode once it is granted. Older versions share
            // at once.
            btnShareQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                                }
                            } else {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                            }
                        } else {
                            shareQRCode();
                        }
                    } else {
                        shareQRCode();
                    }
                }
            });
            // Same permission flow as the share button, but with code 7776, which
            // onRequestPermissionsResult routes to emailShareQRCode.
            btnSendQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                                    }
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                                }
                            } else {
                                emailShareQRCode();
                            }
                        } else {
                            emailShareQRCode();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Captures the QR WebView at its measured size into an ARGB_8888 bitmap, writes it as PNG to
     * the app's files folder and offers it through a chooser. The view must have been laid out: a
     * measured width or height of 0 makes createBitmap throw, the catch only prints it, and
     * nothing is shared.
     */
    private void emailShareQRCode()
    {
        try {
            // Both share paths write this same file in the app's files folder. It is deleted
            // and recreated on each tap, so the latest capture replaces the earlier one.
            File mFile = new File(getContext().getFilesDir(), "rapo_personal_group_invite_QRCode.png");
            if (mFile.exists()) {
                mFile.delete();
            }
            mFile.createNewFile();
            Bitmap mViewBitmap = Bitmap.createBitmap(webviewPersonalLinkQRCode.getMeasuredWidth(), webviewPersonalLinkQRCode.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mViewBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(mViewBitmap, 0, mViewBitmap.getHeight(), paint);
            webviewPersonalLinkQRCode.draw(canvas);
            if (mViewBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 does not change the output.
                mViewBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                FileOutputStream fos = new FileOutputStream(mFile);
                fos.write(byteArray);
                fos.flush();
                fos.close();

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Rapo Group " + rapoChat.getTitle() + " join via link");
                emailIntent.setType("image/*");
                // The file is exposed as a content URI through the FileProvider authority, and the
                // read-grant flag lets the receiving app open it.
                Uri fileUri = FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", mFile);
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.setType("message/rfc822");
                startActivityForResult(Intent.createChooser(emailIntent,"Choose a email client :"),7776);

            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void shareQRCode() {
        try {
            File mFile = new File(getContext().getFilesDir(), "rapo_personal_group_invite_QRCode.png");
            if (mFile.exists()) {
                mFile.delete();
            }
            mFile.createNewFile();
            Bitmap mViewBitmap = Bitmap.createBitmap(webviewPersonalLinkQRCode.getMeasuredWidth(), webviewPersonalLinkQRCode.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mViewBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(mViewBitmap, 0, mViewBitmap.getHeight(), paint);
            webviewPersonalLinkQRCode.draw(canvas);
            if (mViewBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mViewBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                FileOutputStream fos = new FileOutputStream(mFile);
                fos.write(byteArray);
                fos.flush();
                fos.close();

                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType("image/*")
                        .putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", mFile))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_SUBJECT,
                                "Rapo Group join via link")
                        .putExtra(
                                Intent.EXTRA_TEXT,
                                "Rapo: Scan to join group '" + rapoChat.getTitle()
                                        + "'");
                startActivityForResult(Intent.createChooser(shareIntent,
                        "Choose share with:"), 6775);
                Log.d("@PageQRCode","Share called!!!"+mFile.getAbsolutePath());

            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Routes by request code back to the action that asked. For 6775 an empty result array, which
     * a cancelled request can produce, does nothing; for 7776 it shows the same denied toast as a
     * refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Storage permission needed to write the QR code image
        if (requestCode == 6775) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareQRCode();
            } else if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode==7776)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                emailShareQRCode();
            } else{
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the invite key and current message text to the "updateInviteMsg" callable, showing the
     * progress bar until it completes. Only a status of "ok" earns the success toast; a failed
     * task shows its exception message, and a reply without a status throws inside the callback,
     * which hides the bar and shows the error. rapoChat's stored message is not changed here.
     */
    private void updateInviteMessage() {
        try {
            connectViaLinkProgressbar.setVisibility(View.VISIBLE);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("ikey", rapoChat.getInviteKey());
            data.put("msg", (txtPersonalGroupInviteMessage.getText().toString().length() == 0 ? "" : txtPersonalGroupInviteMessage.getText().toString()));
            Log.d("@GroupDetDebug", String.valueOf(data));
            mFunctions
                    .getHttpsCallable("updateInviteMsg")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try{
                                if (task.isSuccessful()) {
                                    connectViaLinkProgressbar.setVisibility(View.GONE);
                                    // The callable's data is cast to a HashMap; a reply of another
                                    // shape throws ClassCastException into the catch below.
                                    Map<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                                    if (data != null) {
                                        if (data.get("status").toString().equalsIgnoreCase("ok")) {
                                            Toast.makeText(mContext, "ConnectME message updated successfully!!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }else{
                                    connectViaLinkProgressbar.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e)
                            {
                                connectViaLinkProgressbar.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Posts the switch state, selected duration value and message to the "updateGroupInvite"
     * callable for this conversation; action is 1 when the switch is on and 0 when off. It reads
     * the widgets at call time, so callers set the switch first, as the expired branches do.
     */
    private void updatePersonalInvite() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("conkey", rapoChat.getChatKey());
        // The selected spinner position indexes linkScheduleValues, so the value sent is the one
        // paired with the visible label.
        data.put("duration", linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
        data.put("action", new Integer((switchInviteViaLinkStatus.isChecked() ? 1 : 0)));
        data.put("msg", (txtPersonalGroupInviteMessage.getText().toString().length() > 0 ?
                txtPersonalGroupInviteMessage.getText().toString() : ""));
        Log.d("@GroupDetDebug", "#" + data);
        // Update the group invite through the cloud function
        connectViaLinkProgressbar.setVisibility(View.VISIBLE);
        mFunctions
                .getHttpsCallable("updateGroupInvite")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try{
                            if (task.isSuccessful()) {
                                connectViaLinkProgressbar.setVisibility(View.GONE);
                                Map<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                                if (data != null) {
                                    if (data.get("status").toString()
                                            .equalsIgnoreCase("ok")) {
                                        Toast.makeText(mContext, "Invite Group updated successfully!!", Toast.LENGTH_SHORT).show();
                                        // Only a reply with a non-empty key stores that key and
                                        // the selected duration in rapoChat and reruns initData;
                                        // otherwise the views stay as they are apart from the
                                        // toast.
                                        if(data.containsKey("key") && data.get("key").toString().length()>0) {
                                            rapoChat.setInviteKey(data.get("key").toString());
                                            rapoChat.setInviteDuration(linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
                                            initData();
                                        }
                                    }
                                }
                            } else {
                                connectViaLinkProgressbar.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e)
                        {
                            connectViaLinkProgressbar.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Stops the countdown before the views go away so that no later tick writes into a destroyed
     * label.
     */
    @Override
    public void onDestroyView() {
        if(durationTimer!=null) {
            durationTimer.invalidate();
            durationTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Callback contract for a host, registered through setHandler.
     */
    public interface PersonalGroupInviteHandler {
        public void closePersonalGroupInviteDialog();
    }
}
