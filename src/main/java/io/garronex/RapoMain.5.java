package io.garronex;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.model.RapoCallQueue;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.service.RapoMainService;
import io.garronex.util.Helper;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RapoMain extends BaseAppCompatActivity implements
        RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,
RapoChatQueueDialogFragment.ChatQueueHandler,RapoCallQueueDialogFragment.CallQueueHandler,RapoPersonalInviteDialogFragment.PersonalInviteHandler ,RapoNotificationsDialogFragment.NotificationHandler{


    private RapoMainViewPagerAdapter rapoMainViewPagerAdapter;
    private ProgressBar progressBarMain;
    private UserAccount userAccount;
    private String loggedInUserId, fbToken,personalCalleeKey;
    private FirebaseFunctions mFunctions;
    private Context mContext;
    private boolean isCallQueueDialogOpen;
    private List<TimeZone> timeZones = new ArrayList<>();
    private static GoogleApiClient googleApiClient;
    private static GoogleSignInOptions googleSignInOptions;
/**
 * Shared by the personal and group join dialogs. Whichever was created last is the one the close
 * and action handlers dismiss.
 */
private Dialog joinDialog=null;
/**
 * Formats as day without leading zero, abbreviated month, four-digit year and 24-hour time, in the
 * device's default time zone. SimpleDateFormat is not thread-safe, and here it is only used from
 * the join dialogs on the UI thread.
 */
private SimpleDateFormat sdf=new SimpleDateFormat("d MMM yyyy HH:mm");

    private static boolean isFBLogin;
    private static FirebaseAuth.AuthStateListener mAuthListener;




    /**
     * Expects name, color_code, exp_ts, service and userkey in resp, while logo_url, message and
     * conkey are optional. A missing required key or an unparsable colour or number throws, and
     * the outer catch swallows it, so no dialog is shown at all.
     */
    private void showPersonalJoinDialog(final Map<String,Object> resp,String  joinKey ) {
      try
      {



          AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
          View view = getLayoutInflater().inflate(R.layout.join_personal_view, null);
           builder.setView(view);
          final ProgressBar joinProgressbar=view.findViewById(R.id.joinProgressbar);
          final ImageView imgCloseJoinPopup=(ImageView) view.findViewById(R.id.imgCloseJoinPopup);
          final ImageView imgUser=(ImageView)view.findViewById(R.id.imgUser);
          final RelativeLayout panelUserLogoDefault=(RelativeLayout)view.findViewById(R.id.panelUserLogoDefault);
          final TextView labelUserDefaultBG=(TextView) view.findViewById(R.id.labelUserDefaultBG);
          final ImageView imgUserDefaultBG=(ImageView)view.findViewById(R.id.imgUserDefaultBG);
          final TextView txtImgDefault=(TextView)view.findViewById(R.id.txtImgDefault);
          final TextView labelJoinUserName=(TextView)view.findViewById(R.id.labelJoinUserName);
          final TextView labelPersonalInviteMessage=(TextView)view.findViewById(R.id.labelPersonalInviteMessage);
          final TextView labelInviteURLExpiresIn=(TextView)view.findViewById(R.id.labelInviteURLExpiresIn);

          final LinearLayout btnPersonalInviteCall=(LinearLayout) view.findViewById(R.id.btnPersonalInviteCall);
          final LinearLayout btnPersonalInviteChat=(LinearLayout) view.findViewById(R.id.btnPersonalInviteChat);

          if(resp.containsKey("logo_url") && resp.get("logo_url").toString().length()>0)
          {
              Log.d("@JoinLinkDebug","Downloading url:"+ resp.get("logo_url").toString());
              Request request = new Request.Builder().url(resp.get("logo_url").toString()).build();
              // onResponse runs on an OkHttp background thread, so the bitmap is handed to the
              // view through runOnUiThread. The dialog is already shown by then, and the picture
              // appears when the download finishes.
              OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                  @Override
                  public void onFailure(Call call, IOException e) {

                  }

                  @Override
                  public void onResponse(Call call, Response response) throws IOException {
                      try {
                          Log.d("@JoinLinkDebug","Image downloaded....");
                          InputStream inputStream = response.body().byteStream();
                          final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                          // BitmapFactory.decodeStream returns null when the body is not a
                          // decodable image, for example an HTTP error page. In that case imgUser
                          // is left untouched.
                          if (bitmap != null) {
                              runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      imgUser.setImageBitmap(bitmap);
                                  }
                              });
                          }

                          inputStream.close();
                      }
                      catch (Exception e)
                      {
                          e.printStackTrace();
                      }
                  }
              });
              // These visibilities are set before the download completes. Until then imgUser is
              // visible without a bitmap, and the default panel stays hidden.
              imgUser.setVisibility(View.VISIBLE);
              panelUserLogoDefault.setVisibility(View.GONE);
          }
          else
          {

              imgUser.setVisibility(View.GONE);
              panelUserLogoDefault.setVisibility(View.VISIBLE);

              // color_code must be a string Color.parseColor accepts, such as "#RRGGBB" or
              // "#AARRGGBB". Anything else throws IllegalArgumentException and aborts the whole
              // dialog.
              labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(resp.get("color_code").toString()), PorterDuff.Mode.SRC);

              txtImgDefault.setText(Helper.getFirstTwoChars(resp.get("name").toString()));

          }
          labelJoinUserName.setText(resp.get("name").toString());


          // A missing or empty message falls back to the default invite text. Either way the text
          // is wrapped in double quotes.
          if(resp.containsKey("message") && resp.get("message").toString().length()>0)

              labelPersonalInviteMessage.setText("\"" + resp.get("message").toString() + "\"");

          else

              labelPersonalInviteMessage.setText("\"Reach me out on Rapo\"");

          // exp_ts is epoch milliseconds, as java.util.Date expects. Zero or a negative value
          // means the link has no expiry, so the label is hidden. A non-numeric value throws
          // NumberFormatException.
          if (Long.parseLong(resp.get("exp_ts").toString()) > 0) {

              labelInviteURLExpiresIn.setText("Link expires in :" + sdf.format(new Date(Long.parseLong(resp.get("exp_ts").toString()))));
              labelInviteURLExpiresIn.setVisibility(View.VISIBLE);
          } else


              labelInviteURLExpiresIn.setVisibility(View.GONE);

          // service: 3 = chat and call, 2 = call only, 1 = chat only
          if(Integer.parseInt(resp.get("service").toString() )==3)
          {
              btnPersonalInviteChat.setVisibility(View.VISIBLE);
              btnPersonalInviteCall.setVisibility(View.VISIBLE);
          }
          else
              if(Integer.parseInt(resp.get("service").toString() )==2)
              {
                  btnPersonalInviteChat.setVisibility(View.GONE);
                  btnPersonalInviteCall.setVisibility(View.VISIBLE);
              }
          else
              if(Integer.parseInt(resp.get("service").toString() )==1)
              {
                  btnPersonalInviteChat.setVisibility(View.VISIBLE);
                  btnPersonalInviteCall.setVisibility(View.GONE);
              }
          // If service is not 1, 2 or 3, no branch runs, and both buttons keep the visibility the
          // layout gives them.
          joinDialog = builder.create();
          joinDialog.show();


            imgCloseJoinPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinDialog.dismiss();
                }
            });

            btnPersonalInviteCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The button is disabled before the call so a second tap cannot request the
                    // call twice.
                    btnPersonalInviteCall.setBackgroundResource(R.drawable.bg_circle_off);
                    btnPersonalInviteCall.setEnabled(false);

                    // The call may be deferred until audio and storage permissions are granted.
                    // The dialog is dismissed either way.
                    makeAPersonalCall(resp.get("userkey").toString());
                    if(joinDialog!=null)
                     joinDialog.dismiss();

                }
            });

            btnPersonalInviteChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try
                    {

                        btnPersonalInviteChat.setBackgroundResource(R.drawable.bg_circle_off);
                        btnPersonalInviteChat.setEnabled(false);

                        // The new conversation is described by a one-element list holding only the
                        // inviting user. thumb falls back to an empty string when there is no
                        // logo.
                        JSONArray newConvUsers=new JSONArray();

                        JSONObject newConvUser=new JSONObject();
                        newConvUser.put("user_cat","R");
                        newConvUser.put("user_type",0);
                        newConvUser.put("id",resp.get("userkey").toString());
                        newConvUser.put("user_name",resp.get("name").toString());
                        newConvUser.put("color_code",resp.get("color_code").toString());
                        newConvUser.put("thumb",resp.containsKey("logo_url") && resp.get("logo_url").toString().length()>0? resp.get("logo_url").toString():"");
                        newConvUser.put("role", 0 );

                        newConvUsers.put(newConvUser);

                        Intent chatIntent = new Intent(RapoMain.this, RapoChatActivity.class);
                        chatIntent.putExtra("channel_key", "");
                        chatIntent.putExtra("page_key", "");
                        chatIntent.putExtra("contact_id", resp.get("userkey").toString());
                        // conv_key is always a string, empty when the invite carries no existing
                        // conversation key.
                        chatIntent.putExtra("conv_key",resp.containsKey("conkey") && resp.get("conkey").toString().length()>0? resp.get("conkey").toString():"");
                        chatIntent.putExtra("new_conv_users", newConvUsers.toString());
                        chatIntent.putExtra("group_title","");
                        chatIntent.putExtra("from", "contacts");
                        chatIntent.putExtra("email_id", "");
                        startActivity(chatIntent);

                        if(joinDialog!=null)
                            joinDialog.dismiss();



                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            });


      }
      catch (Exception e)
      {
          e.printStackTrace();
      }



    }

    public void makeAPersonalCall(String personalCallKey)
    {
        try
        {
            final String[] wantedPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.INTERNET};

            // Below Android M, permissions are granted at install, so the call goes straight
            // through. From M on, all five must be granted at runtime. INTERNET is a normal
            // permission and is granted automatically when declared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                   ) {
                    personalCalleeKey=null;
                    makePersonalCall(personalCallKey);



                } else {
                    // remember the callee so the call can be placed once permissions are granted
                    personalCalleeKey=personalCallKey;
                    // Request code 22222 identifies this request in the permission result.
                    // personalCalleeKey holds the callee until then, and the immediate-call paths
                    // clear it so a stale key is not reused.
                    requestPermissions(wantedPermissions, 22222);


                }

            } else {

                personalCalleeKey=null;
                makePersonalCall(personalCallKey);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns the key of the first queue entry whose category is "p", or null when there is none
     * or the list is empty.
     */
    private String hasPersonalCall(List<RapoCallQueue> rapoCallQueues) {


        String callKey=null;

        for (RapoCallQueue rapoCallQueue : rapoCallQueues)
        {
            if(rapoCallQueue.getCallCategory().equals("p")) {

                callKey = rapoCallQueue.getKey();
                break;
            }
        }


        return  callKey;


    }


    public void makePersonalCall(String calleeKey)
    {

      // Only one personal call ("p" category) may be queued at a time. If one is already queued,
      // the call queue dialog opens instead, and this calleeKey is not sent.
      if(hasPersonalCall( getCallQueueList("call")) ==null)
      {
          progressBarMain.setVisibility( View.VISIBLE);

          Map<String, Object> callData = new HashMap<>();
          callData.put("cuserkey", calleeKey);
          callData.put("p", "a");

          mFunctions.getHttpsCallable("addPersonalcall").call(callData).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
              @Override
              public void onComplete(@NonNull Task<HttpsCallableResult> task)
              {
                  try {

                      // Task listeners added without an executor run on the main thread, so the
                      // progress bar and toasts can be touched directly. A missing "status" key
                      // throws, and the catch below shows "Call request error!!". Statuses other
                      // than "ok" and "fail" only hide the progress bar.
                      if (task.isSuccessful()) {
                          progressBarMain.setVisibility(View.GONE);
                          HashMap<String,Object> resp= (HashMap<String,Object>)task.getResult().getData();
                          if(resp !=null && resp.get("status" ).toString().equals("ok")) {


                          }
                          else

                              if(resp !=null && resp.get("status" ).toString().equals("fail")) {

                              runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      Toast.makeText(mContext,"User is not online!!!",Toast.LENGTH_SHORT).show();
                                  }
                              });

                          }

                      } else {
                          progressBarMain.setVisibility(View.GONE);
                          Toast.makeText(mContext, "Personal call request failed!!!", Toast.LENGTH_SHORT).show();
                      }

                  } catch (Exception e) {
                      progressBarMain.setVisibility(View.GONE);
                      e.printStackTrace();
                      Toast.makeText(mContext, "Call request error!!", Toast.LENGTH_SHORT).show();

                  }


              }
          });

      }
        else
      {

          FragmentManager fm = getSupportFragmentManager();
          RapoCallQueueDialogFragment callQueueDialogFragment = new RapoCallQueueDialogFragment();
          callQueueDialogFragment.setCallQueueHandler(this);
          callQueueDialogFragment.show(fm, "call_queue");
          // Records that the call queue dialog is showing.
          isCallQueueDialogOpen=true;

      }

    }



    /**
     * Expects color_code, contitle, cr_name, user_count and exp_ts in groupInfo, with message
     * optional. joinKey is sent as "ikey" when the user presses Join.
     */
    private void showPersonalGroupJoinDialog(final Map<String,Object> groupInfo,String joinKey ) {
        try
        {



            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View view = getLayoutInflater().inflate(R.layout.join_personal_group_view, null);
            builder.setView(view);
            final ProgressBar joinProgressbar=view.findViewById(R.id.joinProgressbar);
            final ImageView imgCloseJoinPopup=(ImageView) view.findViewById(R.id.imgCloseJoinPopup);
            final TextView txtGroupInitLetter=view.findViewById(R.id.txtGroupInitLetter);
            final TextView labelJoinGroupName=view.findViewById(R.id.labelJoinGroupName);
            final TextView labelGroupInviteMessage=view.findViewById(R.id.labelGroupInviteMessage);
            final TextView labelGroupChatMembers=view.findViewById(R.id.labelGroupChatMembers);
            final TextView labelInviteURLExpiresIn=(TextView)view.findViewById(R.id.labelInviteURLExpiresIn);

            final Button btnCancelJoinGroup=(Button) view.findViewById(R.id.btnCancelJoinGroup);
            final Button btnJoinGroup=(Button)view.findViewById(R.id.btnJoinGroup);
            txtGroupInitLetter.getBackground().setColorFilter(Color.parseColor(groupInfo.get("color_code").toString()), PorterDuff.Mode.SRC);
            labelJoinGroupName.setText(groupInfo.get("contitle").toString());

            if(groupInfo.containsKey("message") && groupInfo.get("message").toString().length()>0)
                labelGroupInviteMessage.setText("\"" +  groupInfo.get("message").toString() + "\"");
            else
                labelGroupInviteMessage.setText(  "\"Reach me out on Rapo\"");

            // For example, cr_name "A" with user_count 4 reads "A and 4 more users available in
            // this group."
            labelGroupChatMembers.setText(groupInfo.get("cr_name").toString() + " and " + groupInfo.get("user_count").toString() + " more users available in this group.");

            if (Long.parseLong(groupInfo.get("exp_ts").toString()) > 0) {

                labelInviteURLExpiresIn.setText("Link expires in :" + sdf.format(new Date(Long.parseLong(groupInfo.get("exp_ts").toString()))));
                labelInviteURLExpiresIn.setVisibility(View.VISIBLE);
            } else {
                labelInviteURLExpiresIn.setVisibility(View.GONE);
            }


            joinDialog = builder.create();
            joinDialog.show();


            imgCloseJoinPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinDialog.dismiss();
                }
            });

            btnCancelJoinGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    joinDialog.dismiss();

                }
            });

            btnJoinGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try
                    {
                        // The Join button stays disabled while JoinChat is in flight, so repeated
                        // taps do not send duplicate join requests. The failure and exception
                        // paths re-enable it.
                        joinProgressbar.setVisibility(View.VISIBLE);

                        btnJoinGroup.setEnabled(false);
                        btnJoinGroup.setBackgroundResource(R.drawable.bg_btn6);

                        Map<String, Object> inviteData = new HashMap<>();
                        inviteData.put("ikey",joinKey);

                        mFunctions.getHttpsCallable("JoinChat").call(inviteData).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task)
                            {
                                try {

                                    if (task.isSuccessful()) {


                                        HashMap<String,Object> resp= (HashMap<String,Object>) task.getResult().getData();

                                        // On "ok", the response must carry conkey. That key opens
                                        // the joined group conversation.
                                        if (resp != null && resp.get("status").toString().equals("ok")) {

                                            joinProgressbar.setVisibility(View.GONE);

                                            btnJoinGroup.setEnabled(true);
                                            btnJoinGroup.setBackgroundResource(R.drawable.bg_btn3);
                                            Intent groupChatIntent=new Intent(RapoMain.this,RapoChatActivity.class);
                                            groupChatIntent.putExtra("channel_key","");
                                            groupChatIntent.putExtra("page_key","");
                                            groupChatIntent.putExtra("conv_key",resp.get("conkey").toString());
                                            groupChatIntent.putExtra("new_conv_users","");
                                            groupChatIntent.putExtra("group_title","");
                                            groupChatIntent.putExtra("from","personal");
                                            groupChatIntent.putExtra("email_id","");
                                            startActivity(groupChatIntent);
                                            if(joinDialog!=null)
                                                joinDialog.dismiss();

                                        }
                                    }
                                    else
                                    {
                                        joinProgressbar.setVisibility(View.GONE);
                                        btnJoinGroup.setEnabled(true);
                                        btnJoinGroup.setBackgroundResource(R.drawable.bg_btn3);
                                        // A cancelled task has a null exception, so getMessage
                                        // throws here, and the catch below shows its own error
                                        // toast.
                                        Toast.makeText(mContext,"Error :"+task.getException().getMessage(),Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    joinProgressbar.setVisibility(View.GONE);
                                    btnJoinGroup.setEnabled(true);
                                    btnJoinGroup.setBackgroundResource(R.drawable.bg_btn3);
                                    Toast.makeText(mContext,"Error :"+e.getMessage(),Toast.LENGTH_SHORT).show();
                                }


                            }
                        });


                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            });




        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



    }


    /**
     * Matches case-insensitively on either the display text or the zone id, and returns the first
     * match. Returns null when nothing matches, including while timeZones is still empty.
     */
    public TimeZone getTimeZone(String timeZoneKey) {

        Iterator<TimeZone> i = timeZones.iterator();
        TimeZone timeZone = null;

        while (i.hasNext()) {
            TimeZone timeZoneItem = i.next();

            if( timeZoneItem.getTimeZoneText().equalsIgnoreCase(timeZoneKey) ||  timeZoneItem.getTimeZone().equalsIgnoreCase(timeZoneKey)) {
                timeZone = timeZoneItem;
                break;
            }

        }

        return  timeZone;
    }


    /**
     * Builds the auth listener and keeps it in a static field, so it is shared by all instances of
     * this activity. Google sign-in objects are built only for accounts whose login provider is
     * "google".
     */
    private void initAuth()
    {

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
            {
                try
                {

                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        isFBLogin = true;


                        // The adapter returns null until the business fragment at position 0 has
                        // been created. In that case the channel refresh is skipped.
                        if (((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)) != null)
                            ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).downloadChannelData(fbToken);

                        Intent serviceIntent = new Intent(getApplicationContext(), RapoMainService.class);

                        // The service is only started when it is not already running. The user id
                        // and token extras therefore reach only the first start.
                        if (!Helper.isServiceRunning(RapoMainService.class, getApplicationContext())) {
                            Log.d("@RapoMainDebug", "Main Service is started!!!");

                            serviceIntent.putExtra("loggedInUserId", loggedInUserId);
                            serviceIntent.putExtra("fb_token", fbToken);
                            startService(serviceIntent);

                        }


                    } else {
                        isFBLogin = false;
                        Log.d("@Auth", "onAuthStateChanged:signed_out");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        if(userAccount!=null && userAccount.getUserLoginProvider().equals("google"))
        {
            googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();
             googleApiClient = new GoogleApiClient.Builder(RapoMain.this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                    .build();

        }

    }

}
