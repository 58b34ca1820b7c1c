/*
 * Shows a full-screen dialog where the signed-in user manages a personal invite link: switching it
 * on or off, choosing how long it lasts, choosing which services it grants (chat, call or both),
 * attaching a message, and copying, sharing or emailing the link and its QR code. onCreateView
 * loads the account from the local DAO, then initData paints the views from it, and only then does
 * initListeners wire the controls, so the first paint reaches no listener. Control changes go
 * through updatePersonalInvite or updateInviteMessage to Firebase callable functions. A successful
 * reply that carries a new key is written into the shared userAccount, and initData runs again.
 * One-element touch flags separate user edits from initData's own changes, and the two timers (the
 * expiry countdown and the message debounce) are replaced on each repaint and cancelled in
 * onDestroy.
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
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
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

public class RapoPersonalInviteDialogFragment extends DialogFragment {
    /**
     * Callback the host can supply through setHandler; its single method is
     * closePersonalInviteDialog.
     */
    private PersonalInviteHandler handler;
    private Context mContext;
    private SharedPreferences mSession;
    /**
     * Cached account that every method reads and writes; updateData and a successful
     * updatePersonalInvite change it in memory before repainting.
     */
    private UserAccount userAccount;
    private FirebaseFunctions mFunctions;
    private FirebaseFirestore firebaseFirestore;
    private String loggedInUserId;
    private final String TAG="@PersonalGroup";
    /**
     * Display labels for the duration spinner, paired by index with linkScheduleValues.
     * updatePersonalInvite reads the value at the spinner position, so both arrays must have the
     * same length and order.
     */
    private String[] linkSchedules = {};
    private String[] linkScheduleValues={};

    private RapoDBHelper rapoDBHelper;
    private UserAccountDAO userAccountDAO;
    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;

    private ProgressBar connectViaLinkProgressbar;
    private Spinner listInviteLinkDurations;
    private SwitchCompat switchInviteViaLinkStatus;
    private ImageView btnClosePersonalInvite,btnPersonalInviteViaCopy,btnPersonalInviteViaShare,btnPersonalInviteViaForward, btnShareQRCode,btnSendQRCode;
    private TextView labelPersonalInviteOff, labelPersonalnviteViaLinkURL,labelMeDefaultBG,labelMeImgDefault,labelMe,labelLinkDurationLeft;
    private EditText txtPersonalInviteMessage;
    private WebView webviewPersonalLinkQRCode;
    /**
     * Set by the spinner's touch listener and cleared after onItemSelected sends the change, so
     * setSelection calls made by initData do not reach the server.
     */
    final boolean[] isDurationTouched = {false};
    /**
     * Same guard for the on/off switch: onCheckedChanged calls the server only when this flag was
     * set by a touch just before.
     */
    final boolean[] isInviteStatusTouched = {false};
    private LinearLayout panelPersonalInviteOn,panelPersonalChatService,panelPersonalCallService,panelPersonalInviteDuration;
    private RelativeLayout panelMeDefault;
    private CardView cardPersonalServices, cardPersonalMessage,cardLinkInfo;
    private ImageView imgMe;
    private CheckBox chkPersonalInviteChatType,chkPersonalInviteCallType;
    /**
     * Handle to the 30-second countdown started in initData; it is kept so the next initData,
     * expiry or onDestroy can invalidate it.
     */
    private BasicTimers.TaskHandle durationTimer;
/**
 * Same pattern for the message box. The flag stays set once the user touches the field; initData
 * clears it only around its own setText.
 */
private boolean[] isMessageTouched={false};
    /**
     * Debounce timer for message edits; each keystroke cancels the previous one and schedules a
     * new one.
     */
    private Timer messageTimer;
    public void setHandler(PersonalInviteHandler handler) {
        this.handler = handler;
    }

    public RapoPersonalInviteDialogFragment() {
        super();
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Empty placeholder root; DialogFragment later installs the view returned by onCreateView
        // as the dialog's content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // The transparent window background plus MATCH_PARENT layout makes the inflated layout
        // fill the screen without the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mSession=new SessionManager(mContext).getSharedPreferences();
        // The account key falls back to an empty string when none is stored, and that key is what
        // the DAO lookup below uses.
        loggedInUserId=mSession.getString("rapoAccountKey","");
        mFunctions=FirebaseFunctions.getInstance();
        if(firebaseFirestore==null)
        firebaseFirestore=FirebaseFirestore.getInstance();
        rapoDBHelper=RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        userAccountDAO= UserAccountDAO.getInstance(rapoDBHelper);
        channelDAO=RapoChannelDAO.getInstance(rapoDBHelper);
        contactDAO=ContactDAO.getInstance(rapoDBHelper);
        // initData reads this account without a null check, so if no account is found every
        // repaint ends in its catch block.
        userAccount= userAccountDAO.getUserAccount(loggedInUserId);

        // Both arrays are loaded before the adapter and before initData, which needs the values
        // array to choose the spinner position.
        linkSchedules=mContext.getResources().getStringArray(R.array.invite_schedule);
        linkScheduleValues=mContext.getResources().getStringArray(R.array.invite_schedule_values);
        View view = inflater.inflate(R.layout.rapo_personal_invite_fragment, container, false);

        imgMe=(ImageView) view.findViewById(R.id.imgMe);
        panelMeDefault=(RelativeLayout)view.findViewById(R.id.panelMeDefault);
        labelMeDefaultBG=(TextView) view.findViewById(R.id.labelMeDefaultBG);
        labelMeImgDefault=(TextView) view.findViewById(R.id.labelMeImgDefault);
        labelMe=(TextView) view.findViewById(R.id.labelMe);
        connectViaLinkProgressbar=(ProgressBar) view.findViewById(R.id.connectViaLinkProgressbar);
        panelPersonalInviteDuration=(LinearLayout)view.findViewById(R.id.panelPersonalInviteDuration);

        listInviteLinkDurations=(Spinner) view.findViewById(R.id.listInviteLinkDurations);
        switchInviteViaLinkStatus=(SwitchCompat) view.findViewById(R.id.switchInviteViaLinkStatus);
        btnClosePersonalInvite =(ImageView) view.findViewById(R.id.btnClosePersonalInvite);
        labelPersonalInviteOff=(TextView) view.findViewById(R.id.labelPersonalInviteOff);
        panelPersonalInviteOn=(LinearLayout) view.findViewById(R.id.panelPersonalInviteOn);
        panelPersonalChatService=(LinearLayout)view.findViewById(R.id.panelPersonalChatService);
        chkPersonalInviteChatType=(CheckBox) view.findViewById(R.id.chkPersonalInviteChatType);
        panelPersonalCallService=(LinearLayout)view.findViewById(R.id.panelPersonalCallService);
        chkPersonalInviteCallType=(CheckBox) view.findViewById(R.id.chkPersonalInviteCallType);
        labelPersonalnviteViaLinkURL=(TextView) view.findViewById(R.id.labelPersonalnviteViaLinkURL);
        btnPersonalInviteViaCopy=(ImageView) view.findViewById(R.id.btnPersonalInviteViaCopy);
        btnPersonalInviteViaShare=(ImageView) view.findViewById(R.id.btnPersonalInviteViaShare);
        btnPersonalInviteViaForward=(ImageView) view.findViewById(R.id.btnPersonalInviteViaForward);
        txtPersonalInviteMessage=(EditText) view.findViewById(R.id.txtPersonalInviteMessage);
        webviewPersonalLinkQRCode =(WebView) view.findViewById(R.id.webviewPersonalLinkQRCode);
        btnShareQRCode =(ImageView) view.findViewById(R.id.btnShareQRCode);
        btnSendQRCode=(ImageView) view.findViewById(R.id.btnSendQRCode);
        cardPersonalMessage =(CardView)view.findViewById(R.id.cardTeamMessage);
        cardPersonalServices=(CardView) view.findViewById(R.id.cardPersonalServices) ;
        cardLinkInfo=(CardView) view.findViewById(R.id.cardLinkInfo);
        labelLinkDurationLeft=(TextView) view.findViewById(R.id.labelLinkDurationLeft);
        // Adapter over the link schedule labels
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(mContext,R.layout.spinner_link_schedule, linkSchedules);
        listInviteLinkDurations.setAdapter(adapter);
        // initData runs before initListeners, so the setChecked, setSelection and setText calls of
        // the first paint trigger no listener and cause no server call.
        initData();
        initListeners();
       return view;
    }

    /**
     * Public entry for pushing fresh invite state into the dialog. It overwrites the five invite
     * fields of the in-memory account and repaints; any exception is only printed.
     */
    public void updateData(String inviteKey,String inviteDuration,int inviteService,String inviteMessage,long inviteExpires){
        try {
            userAccount.setInviteKey(inviteKey);
            userAccount.setInviteDuration(inviteDuration);
            userAccount.setInviteService(inviteService);
            userAccount.setInviteMessage(inviteMessage);
            userAccount.setInviteExpires(inviteExpires);
            initData();
        }catch (Exception ex){
            ex.printStackTrace();
        }


    }

    /**
     * Repaints the whole dialog from userAccount and restarts the expiry countdown. It is safe to
     * call repeatedly, because each call replaces the previous timer before it may start a new
     * one.
     */
    private void initData() {
        try {

            // The photo is shown only when its bitmap has a positive width. Otherwise a colored
            // circle with the name's initials takes its place.
            if(userAccount.getPhoto()!=null && userAccount.getPhoto().getWidth()>0){
                imgMe.setImageBitmap(userAccount.getPhoto());
                imgMe.setVisibility(View.VISIBLE);
                panelMeDefault.setVisibility(View.GONE);
            }else{
                imgMe.setVisibility(View.GONE);
                panelMeDefault.setVisibility(View.VISIBLE);
                //Set color
                if(userAccount.getColorCode()!=null && userAccount.getColorCode().length()>=7){
                    labelMeDefaultBG.getBackground()
                            .setColorFilter(Color.parseColor(userAccount.getColorCode()),
                                    PorterDuff.Mode.SRC);
                }
                labelMeImgDefault.setText(Helper.getFirstTwoChars(userAccount.getUserName()));
            }

            labelMe.setText(userAccount.getUserName());

            //InviteKey
            if(userAccount.getInviteKey()!=null && userAccount.getInviteKey().length()>0){

                switchInviteViaLinkStatus.setChecked(true);
                panelPersonalInviteDuration.setVisibility(View.VISIBLE);
                panelPersonalInviteOn.setVisibility(View.VISIBLE);
                labelPersonalInviteOff.setVisibility(View.GONE);

                // The link text is underlined over its full length so it reads as a URL.
                Spannable spanText = new SpannableString("https://invite.example/join/"+userAccount.getInviteKey());
                spanText.setSpan(new UnderlineSpan(), 0,spanText.length(), 0);
                labelPersonalnviteViaLinkURL.setText(spanText);
                //set User invite selected duration
                int selPosition=0;
                if(userAccount.getInviteDuration()!=null){
                    // The stored duration value is looked up in the values array, and the index
                    // Helper.find returns becomes the spinner position. Without a stored duration
                    // the spinner falls back to position 0.
                    selPosition=Helper.find(linkScheduleValues,userAccount.getInviteDuration());
                }
                listInviteLinkDurations.setSelection(selPosition);

                //Update service selection
                if(userAccount.getInviteService()==3){
                    chkPersonalInviteChatType.setChecked(true);
                    chkPersonalInviteCallType.setChecked(true);
                }else if(userAccount.getInviteService()==2){
                    chkPersonalInviteChatType.setChecked(false);
                    chkPersonalInviteCallType.setChecked(true);
                }else if(userAccount.getInviteService()==1){
                    chkPersonalInviteChatType.setChecked(true);
                    chkPersonalInviteCallType.setChecked(false);
                }
                switchInviteViaLinkStatus.setText("ON");

                String url = "https://console.invite.example/joinqrcode/" + userAccount.getInviteKey() + ".96";
                // The WebView shows the QR image for this key. shareQRCode and emailShareQRCode
                // later capture whatever it has drawn.
                webviewPersonalLinkQRCode.loadUrl(url);

                // The touch flag is saved and cleared so this setText does not start the message
                // debounce, then restored so a user edit already under way keeps being saved.
                boolean wasMessageTouched=isMessageTouched[0];
                isMessageTouched[0]=false;
                txtPersonalInviteMessage.setText(userAccount.getInviteMessage());
                isMessageTouched[0]=wasMessageTouched;
                cardPersonalServices.setVisibility(View.VISIBLE);
                cardPersonalMessage.setVisibility(View.VISIBLE);

            } else{
                panelPersonalInviteDuration.setVisibility(View.GONE);
                switchInviteViaLinkStatus.setChecked(false);
                panelPersonalInviteOn.setVisibility(View.GONE);
                labelPersonalInviteOff.setVisibility(View.VISIBLE);
                switchInviteViaLinkStatus.setText("OFF");
                cardPersonalServices.setVisibility(View.GONE);
                cardPersonalMessage.setVisibility(View.GONE);
            }

            //Update timer
            if(durationTimer!=null){
                durationTimer.invalidate();
                durationTimer=null;
            }

            long curTimeStamp=System.currentTimeMillis();
            long linkExpireDate=userAccount.getInviteExpires();
            // A stored expiry of 0 maps to 0, the never-expires case. Otherwise the result is
            // milliseconds remaining, which is negative once past. Example: expiry 1,000,000 and
            // now 400,000 gives 600,000, which is positive and starts the countdown.
            long durationLeft=linkExpireDate!=0? linkExpireDate-curTimeStamp:0;
            Log.d("@LinkDebug",linkExpireDate+"=="+curTimeStamp+" >>"+durationLeft);

            if(durationLeft>0){

                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext,R.color.clr_dark_red));
                updateDurationLeftTime(durationLeft);
                // Each tick reads the expiry from userAccount again rather than using the value
                // captured here, then relabels. updateDurationLeftTime stops the interval itself
                // once less than a minute is left.
                durationTimer= BasicTimers.setInterval(new Runnable() {
                    @Override
                    public void run() {
                        long curTimeStamp=System.currentTimeMillis();
                        long durationLeft=userAccount.getInviteExpires()-curTimeStamp;
                        updateDurationLeftTime(durationLeft);
                    }
                },1000*30);


            }else if(durationLeft==0){
                labelLinkDurationLeft.setText("Never Expires");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext,R.color.clr_light_green));
            }else{
                labelLinkDurationLeft.setText("Link Expired");
                labelLinkDurationLeft.setTextColor(ContextCompat.getColor(mContext,R.color.clr_dark_red));
                //Turn off link
                if(switchInviteViaLinkStatus.isChecked()){
                        switchInviteViaLinkStatus.setChecked(false);
                         updatePersonalInvite();
                 }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Formats the remaining milliseconds as days, hours and minutes. Example: 90,061,000 ms gives
     * 90,061 s, 1,501 min and 25 h; days is 1, minutes becomes 1 and hours 25 - 24 = 1, so the
     * label reads "1 Day,1 Hour,1 Min left".
     */
    private void updateDurationLeftTime(long durationLeft) {
        long seconds = durationLeft / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Days come from TimeUnit, which truncates the same way as the integer divisions above, so
        // subtracting days * 24 leaves 0 to 23 hours.
        long days = TimeUnit.MILLISECONDS.toDays(durationLeft);
        minutes = minutes % 60;
        if (days > 0) {
            hours = hours - days * 24;
            labelLinkDurationLeft.setText(days + " Day" + (days > 1 ? "s" : "") + "," + hours + " Hour" + (hours > 1 ? "s" : "") + "," + minutes + " Min left");
        } else if (hours > 0)
            labelLinkDurationLeft.setText(hours + " Hour" + (hours > 1 ? "s" : "") + "," + minutes + " Min left");
        else if (minutes > 0) {
            labelLinkDurationLeft.setText( minutes + " Min left");
        } else {
            labelLinkDurationLeft.setText("Link Expired");
            labelLinkDurationLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_red));
            if(durationTimer!=null){
                durationTimer.invalidate();
                durationTimer=null;
            }

            //Turn off link
            if(switchInviteViaLinkStatus.isChecked()){
                switchInviteViaLinkStatus.setChecked(false);
                updatePersonalInvite();
            }


        }
    }

    /**
     * Works out which services are chosen only to stop the last one from being cleared.
     * updatePersonalInvite works the codes out again itself, and when both boxes are unchecked
     * nothing is sent and the box stays unchecked.
     */
    private void updateServiceHandler(){
        int service=0;
        if(chkPersonalInviteChatType.isChecked() && !chkPersonalInviteCallType.isChecked()){
            service=1;
        }else if(!chkPersonalInviteChatType.isChecked() && chkPersonalInviteCallType.isChecked()){
            service=2;
        }else if(chkPersonalInviteChatType.isChecked() && chkPersonalInviteCallType.isChecked()){
            service=3;
        }

        if(service!=0)
            updatePersonalInvite();
        else
            Toast.makeText(mContext,"At least one service has to select!!",Toast.LENGTH_SHORT).show();
    }

    private void initListeners() {
      try{
          //Close Click
          btnClosePersonalInvite.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  // The dialog is dismissed directly; the host handler is not called here.
                  RapoPersonalInviteDialogFragment.this.getDialog().dismiss();
              }
          });
          //Update Link duration
          listInviteLinkDurations.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View view, MotionEvent motionEvent) {
                  // Returning false lets the spinner still handle the touch and open its list; the
                  // flag only marks the next selection as the user's.
                  isDurationTouched[0] =true;
                  return false;
              }
          });

          //Update services
          panelPersonalChatService.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Tapping the row flips the checkbox in code, then goes through the same handler
                // as a direct tap on the box.
                if(chkPersonalInviteChatType.isChecked()){
                    chkPersonalInviteChatType.setChecked(false);
                }else{
                    chkPersonalInviteChatType.setChecked(true);
                }
                  updateServiceHandler();
              }
          });
          // A CheckBox has already toggled itself by the time its click listener runs, so the
          // handler sees the new state.
          chkPersonalInviteChatType.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                 updateServiceHandler();
              }
          });
          panelPersonalCallService.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  if(chkPersonalInviteCallType.isChecked()){
                      chkPersonalInviteCallType.setChecked(false);
                  }else{
                      chkPersonalInviteCallType.setChecked(true);
                  }
                  updateServiceHandler();
              }
          });
          chkPersonalInviteCallType.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  updateServiceHandler();
              }
          });

          listInviteLinkDurations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                  // The flag is cleared only after the send, so exactly one update goes out per
                  // selection the user makes.
                  if(isDurationTouched[0]){
                      updatePersonalInvite();
                      isDurationTouched[0] =false;
                  }
              }

              @Override
              public void onNothingSelected(AdapterView<?> adapterView) {

              }
          });

          //Update Status
          switchInviteViaLinkStatus.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View view, MotionEvent motionEvent) {
                  isInviteStatusTouched[0] =true;
                  return false;
              }
          });
          switchInviteViaLinkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                  // The label follows every change, including initData's programmatic ones; only
                  // the server call is limited to touches.
                  if(b)
                      switchInviteViaLinkStatus.setText("ON");
                  else
                      switchInviteViaLinkStatus.setText("OFF");
                  if(isInviteStatusTouched[0]){
                      // Turning the link on sets a local expiry of now plus 30 * 60 * 1000 =
                      // 1,800,000 ms. Turning it off leaves the stored expiry as it was.
                      if(b){
                          long expireDate=System.currentTimeMillis()+(30*60*1000);
                          userAccount.setInviteExpires(expireDate);
                       }
                    updatePersonalInvite();
                    isInviteStatusTouched[0] =false;
                  }
              }
          });
          //Update Message

          txtPersonalInviteMessage.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View view, MotionEvent motionEvent) {
                  isMessageTouched[0] =true;
                  return false;
              }
          });
          txtPersonalInviteMessage.addTextChangedListener(new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

              }

              @Override
              public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

              }

              @Override
              public void afterTextChanged(Editable editable) {
                  // Edits count only after the field has been touched, which keeps initData's
                  // setText from scheduling a save.
                  if(isMessageTouched[0]){
                      if(messageTimer!=null){
                          messageTimer.cancel();
                      }

                      // Typing at 0 s, 1 s and 2 s cancels the first two timers, so a single
                      // updateInviteMessage runs at about 5 s. java.util.Timer runs its task on a
                      // background thread, which is why the call is posted to the UI thread.
                      messageTimer=new Timer();
                      messageTimer.schedule(new TimerTask() {
                          @Override
                          public void run() {
                              getActivity().runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      updateInviteMessage();
                                  }
                              });
                          }
                      },1000*3);
                  }
              }
          });
          //copy
          btnPersonalInviteViaCopy.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // The copied link is built from the current key on each click, so it follows the
                  // latest key from the server.
                  String url="https://www.invite.example/join/"+userAccount.getInviteKey();
                  ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                  ClipData clip = ClipData.newPlainText("personal_invite_url", url);
                  clipboard.setPrimaryClip(clip);
                 Toast.makeText(mContext,"URL Copied!!!",Toast.LENGTH_SHORT).show();

              }
          });
          //Share
          btnPersonalInviteViaShare.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  String url="https://www.invite.example/join/"+userAccount.getInviteKey();
                  Intent sendIntent = new Intent();
                  sendIntent.setAction(Intent.ACTION_SEND);
                  sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                  sendIntent.setType("text/plain");
                  // Sends plain text straight to ACTION_SEND without wrapping it in a chooser.
                  startActivity(sendIntent);
              }
          });

          //shareQRCode
          btnShareQRCode.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  {
                      // Below API 23 the permission was granted at install time, so sharing
                      // proceeds directly.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                          if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                              // Should we show an explanation?
                              if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                  // Both branches request the same permission with code 6775. The
                                  // click then returns, and onRequestPermissionsResult resumes the
                                  // share once the permission is granted.
                                  requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                              } else {
                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                                  }
                              }
                              return;
                          }
                          shareQRCode();
                      } else {
                          //If app doesn't need permission
                          shareQRCode();
                      }
                  }


              }
          });

          //SendQRCode(email)
          btnSendQRCode.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  try{
                      //SendQRCode(email)
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                          if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                              // Should we show an explanation?
                              if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                  // The email path uses code 7776, which
                                  // onRequestPermissionsResult maps back to emailShareQRCode.
                                  requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                              } else {
                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                                  }
                              }
                              return;
                          }
                          emailShareQRCode();
                      } else {
                          //If app doesn't need permission
                          emailShareQRCode();
                      }
                  }catch (Exception ex){
                      ex.printStackTrace();
                  }

              }
          });

      }catch (Exception ex){
          ex.printStackTrace();
      }
    }

    /**
     * Writes the QR code shown in the WebView to a PNG in the app's files folder, then offers it to an
     * email client. The file name is shared with shareQRCode, so each export replaces the last.
     */
    private void emailShareQRCode(){
        try{
                File imageFile = null;
                // The target file is removed and created again, so each export starts from an
                // empty file.
                imageFile = new File(getContext().getFilesDir(), "rapo_personal_invite_QRCode.png");
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                imageFile.createNewFile();
                // The bitmap matches the WebView's measured size. If the WebView has not been
                // measured, a zero size makes createBitmap throw and the catch below swallows it.
                Bitmap bitmap=Bitmap.createBitmap(webviewPersonalLinkQRCode.getMeasuredWidth(),
                        webviewPersonalLinkQRCode.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint =new Paint();
                canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
                // The WebView renders its current content, the QR page, onto the bitmap's canvas.
                webviewPersonalLinkQRCode.draw(canvas);

                if (bitmap != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    byte[] byteArray = bytes.toByteArray();
                    FileOutputStream fos;
                    fos = new FileOutputStream(imageFile);
                    fos.write(byteArray);
                    fos.flush();
                    fos.close();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Rapo connect me via link "+ userAccount.getUserName());
                    intent.setType("image/*");
                    // The file goes out as a FileProvider content URI with a read grant. The
                    // authority string must match a provider the app declares, and the files
                    // folder must be among its paths, otherwise getUriForFile throws.
                    intent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", imageFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("message/rfc822");
                    startActivityForResult(
                            Intent.createChooser(intent, "Choose a email client :"),
                            7776);
                }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void shareQRCode(){
        try{
            File imageFile = null;
            imageFile = new File(getContext().getFilesDir(), "rapo_personal_invite_QRCode.png");
            if (imageFile.exists()) {
                imageFile.delete();
            }
            imageFile.createNewFile();
            Bitmap bitmap=Bitmap.createBitmap(webviewPersonalLinkQRCode.getMeasuredWidth(),
                    webviewPersonalLinkQRCode.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint =new Paint();
            canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
            webviewPersonalLinkQRCode.draw(canvas);

            if (bitmap != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                byte[] byteArray = bytes.toByteArray();
                FileOutputStream fos;
                fos = new FileOutputStream(imageFile);
                fos.write(byteArray);
                fos.flush();
                fos.close();
                Intent intent= new Intent(android.content.Intent.ACTION_SEND)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", imageFile))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_SUBJECT, "Rapo ConnectME via link")
                        .putExtra(Intent.EXTRA_TEXT, "Rapo: Scan to connectme '"+userAccount.getUserName()+"'");
                Intent chooser=Intent.createChooser(intent, "Choose share with:");
                // 6775 is also this screen's permission request code; onActivityResult is not
                // overridden here, so nothing reads this result.
                startActivityForResult(chooser,
                        6775);
                Log.d("@PageQRCode", "Share called!!!" + imageFile.getAbsolutePath());
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Sends only the message for the current key to the updateInviteMsg callable. The spinner
     * shows for the duration of the call and is hidden on success, failure or a bad reply.
     */
    private void updateInviteMessage() {
        try{
            connectViaLinkProgressbar.setVisibility(View.VISIBLE);
            Map<String, Object> data = new HashMap<>();
            data.put("ikey", userAccount.getInviteKey());
            data.put("msg", txtPersonalInviteMessage.getText().toString().length() == 0 ? "" : txtPersonalInviteMessage.getText().toString());
            Log.d("@UserDetDebug", String.valueOf(data));
            {
                mFunctions.getHttpsCallable("updateInviteMsg").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try{
                            if (task.isSuccessful()) {
                                connectViaLinkProgressbar.setVisibility(View.GONE);
                                // The callable's data is cast to a map. A reply with no status
                                // entry throws inside this try and ends in the error toast below.
                                HashMap<String, String> result = (HashMap<String, String>) task.getResult().getData();
                                Log.d("@UserDetDebug", "RESPONSE :" + result);

                                if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                    Toast.makeText(mContext, "ConnectME message updated successfully!!", Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                connectViaLinkProgressbar.setVisibility(View.GONE);

                                Exception e = task.getException();
                                Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();


                            }
                        }catch (Exception ex){
                            connectViaLinkProgressbar.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Error :" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                        }

                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sends the full invite state: service code (0 to 3), the duration value at the spinner
     * position, action 1 for on or 0 for off, and the message. It reads every value from the
     * views, so callers must set the views first.
     */
    private void updatePersonalInvite() {
        int service=0;
        if(chkPersonalInviteChatType.isChecked() && !chkPersonalInviteCallType.isChecked()){
            service=1;
        }else if(!chkPersonalInviteChatType.isChecked() && chkPersonalInviteCallType.isChecked()){
            service=2;
        }else if(chkPersonalInviteChatType.isChecked() && chkPersonalInviteCallType.isChecked()){
            service=3;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("service", service);
        // getSelectedItemPosition indexes the values array, which relies on it being parallel to
        // the labels array shown in the spinner.
        data.put("duration",linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
        data.put("action",new Integer(switchInviteViaLinkStatus.isChecked()?1:0));
        data.put("msg",  txtPersonalInviteMessage.getText().toString().length()==0?"":txtPersonalInviteMessage.getText().toString());

        Log.d("@UserDetDebug","#"+data);


        connectViaLinkProgressbar.setVisibility(View.VISIBLE);
        mFunctions.getHttpsCallable("updateUserInvite").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                try{
                    if (task.isSuccessful()) {
                        connectViaLinkProgressbar.setVisibility(View.GONE);
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        Log.d("@UserDetDebug", "Response "+result);
                        if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                            Toast.makeText(mContext, "ConnectME updated successfully!!", Toast.LENGTH_SHORT).show();
                            //update user key
                            if(result.containsKey("key") && result.get("key").toString().length()>0){
                                userAccount.setInviteKey(result.get("key").toString());
                                userAccount.setInviteDuration(linkScheduleValues[listInviteLinkDurations.getSelectedItemPosition()]);
                                initData();
                            }
                        }
                    } else {
                        connectViaLinkProgressbar.setVisibility(View.GONE);

                        Exception e = task.getException();
                        Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception ex){
                    connectViaLinkProgressbar.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Error :" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }

            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
       // An interrupted request delivers no results
       if (grantResults.length == 0) {
           return;
       }
       // Each request code leads back to the action that asked for the permission. For 6775 only
       // an explicit denial shows a toast, while for 7776 any result other than granted does.
       if(requestCode==6775){
           //shareQRCode
           if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               shareQRCode();

           } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
               Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
           }
       }else if(requestCode==7776){
           //emailQRCode
           if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               emailShareQRCode();

           } else {
               Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
           }
       }
    }

    @Override
    public void onDestroy() {
        try{
            // Cancelling here stops a pending message save and the countdown from running after
            // the fragment is destroyed, since both would otherwise touch its views.
            if(messageTimer!=null) {
                messageTimer.cancel();
                messageTimer=null;
            }
            if(durationTimer!=null){
                durationTimer.invalidate();
                durationTimer=null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Callback contract for the host of this dialog; the host registers it through setHandler.
     */
    public interface PersonalInviteHandler {
        void closePersonalInviteDialog();
    }
}
