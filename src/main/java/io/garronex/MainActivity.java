/*
 * Decides where the app goes at launch and sends the user there, while a loading layout stays on
 * screen. onCreate reads the session preferences and the Firebase sign-in state. It sends
 * signed-out users to LoginMainActivity. For signed-in users it handles an email sign-in link or a
 * deep link whose first path segment is call, chat, circle or join, and otherwise falls back to
 * RapoMain or ProfileMainActivity. The call, chat and circle helpers first try local rows through
 * the DAOs, then Firebase callable functions or Firestore, and finally start RapoMain or
 * RapoChatActivity. The helpers use fields that onCreate fills (session, DAOs, functions client,
 * Firestore, account key and row), so they must only run after it. Most handoffs set NEW_TASK and
 * CLEAR_TASK, which removes this loading screen from the back stack.
 */
package io.garronex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.util.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Read once in onCreate. A null value sends launch down the signed-out branch, whatever the
     * intent holds.
     */
    private  FirebaseUser loggedInUser;
    private  ProgressBar progressBar;
    private FirebaseHelper firebaseHelper;
    private Context mContext;
    /**
     * Session preferences. Routing reads rapoAccountKey, rapoEmailId, email_req_for, isInstalled
     * and isProfileUpdated from here, and the join and signed-out branches write app_link_url
     * here.
     */
    private SharedPreferences mSession;
    /**
     * Account key from the rapoAccountKey preference, or null when it is not set. Chat user keys
     * are compared against it to mark the current user as "You" or to leave them out of name
     * lists, and to force their status and open flag to 1.
     */
    private  String loggedInUserId;
    /**
     * Callable functions client, used for getPageDetails, getChannelCircleDetails and the nested
     * getPageConversation call.
     */
    private FirebaseFunctions mFunctions;
    /**
     * Shared database helper, from which each of the three DAO singletons below is obtained.
     */
    private RapoDBHelper rapoDBHelper;
    /**
     * Local account row for loggedInUserId, loaded in onCreate before any branch. openPageChat
     * reads its color, photo URL and user name for the current user's entry.
     */
    private UserAccount myAccount;
    private  UserAccountDAO userAccountDAO;
    /**
     * Page, channel and chat lookups by unique name or key, plus the writes that store a circle
     * downloaded from Firestore together with its users.
     */
    private  RapoChannelDAO channelDAO;
    /**
     * Used only while storing circle users, so that a saved contact's display name and photo win
     * over the server values.
     */
    private  ContactDAO contactDAO;
    /**
     * Firestore client that downloadAndOpenCircle reads the circle_conversations collection from.
     */
    private FirebaseFirestore firebaseFirestore;

    /**
     * Picks the next screen from sign-in state, intent data and session flags. Every path either
     * starts an activity directly or hands off to a helper that starts one later from an async
     * callback, so this activity never inflates anything beyond the loading layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole setup and routing runs inside one try block. An exception anywhere is only
        // printed, and the loading layout stays as the visible screen.
        try {
            mContext=this;
            // The loading layout stays visible while the async lookups in the helpers are still
            // pending.
            setContentView(R.layout.loading);
            mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
            loggedInUserId=mSession.getString("rapoAccountKey", null);
            Log.d("@Debug", "MainActivity called!!!"+System.currentTimeMillis());
            firebaseHelper = new FirebaseHelper(mContext);
            loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
            // The DAOs below all share this one helper instance, taken from the application
            // context so the activity is not the context it holds.
            rapoDBHelper= RapoDBHelper.getRapoDBInstance(getApplicationContext());
            userAccountDAO=UserAccountDAO.getInstance(rapoDBHelper);
            channelDAO=RapoChannelDAO.getInstance(rapoDBHelper);
            contactDAO=ContactDAO.getInstance(rapoDBHelper);
            // Loaded up front because openPageChat runs inside a nested function callback and
            // reads this field there rather than querying again.
            myAccount=userAccountDAO.getUserAccount(loggedInUserId);
            mFunctions = FirebaseFunctions.getInstance();
            if(firebaseFirestore==null){
                firebaseFirestore=FirebaseFirestore.getInstance();
            }
            // A signed-in Firebase user takes the deep-link and email-link routing. A missing user
            // goes to the login branch, which records the incoming URL first.
            if(loggedInUser!=null){
                FirebaseAuth auth = FirebaseAuth.getInstance();
                Intent intent = getIntent();
                String url = null;
                // Intent data is null for a plain launcher start, which leaves url null and skips
                // the email-link check.
                if (intent.getData() != null)
                    url = intent.getData().toString();

                // A signed-in user who opens an email sign-in link always lands on RapoMain. The
                // link details ride along only when an email was stored and email_req_for is
                // "link". Because that preference defaults to "login", an unset preference gives
                // RapoMain with no data bundle.
                if (url != null&&auth.isSignInWithEmailLink(url)) {
                    String email=mSession.getString("rapoEmailId",null);
                    String reqFor= mSession.getString("email_req_for","login");
                    Log.d("@EmailLink",email+" Link:"+url);
                    Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                    if(email!=null && reqFor.equals("link")){
                        Bundle bundle=new Bundle();
                        bundle.putString("link",url);
                        bundle.putString("email",email);
                        bundle.putString("reqFor",reqFor);
                        // Carries link, email and reqFor in one Bundle under the extra key "data",
                        // the same shape the signed-out branch gives LoginMainActivity.
                        mainIntent.putExtra("data",bundle);
                    }
                    // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from RapoMain does
                    // not return to this loading screen.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                } else {
                    // Not an email sign-in link, so any data URI is treated as an app deep link. A
                    // null URI falls through to the install and profile checks further down.
                    Uri rawURL = getIntent().getData();
                    String chUName = null;
                    if (rawURL != null) {
                        String path = rawURL.getPath();
                        String pathScheme = rawURL.getScheme();
                        String host = rawURL.getHost();
                        String[] parts = null;
                        // The first host label is the channel's unique name
                        if (host != null && host.contains(".")) {
                            parts = host.split("\\.");
                            // For example, host "acme.example.com" splits into
                            // ["acme","example","com"], so chUName is "acme". A host with no dot
                            // leaves chUName null, and null is what reaches the helpers.
                            chUName = parts[0];
                        }
                        // Path segments drive the action. For example, "/chat/support" gives
                        // ["chat","support"]: segment 0 names the action and segment 1 is the page
                        // unique name or circle key.
                        List<String> params = rawURL.getPathSegments();
                        Log.d("@RapoMain", pathScheme + "@" + host + "@" + (params != null ? params.size() : "0"));
                        if (pathScheme.toLowerCase().equals("http") || pathScheme.toLowerCase().equals("https")) {

                        }
                        if (params != null) {
                            // The loop only logs each segment. The routing below reads the list by
                            // index.
                            Iterator ite = params.iterator();
                            while (ite.hasNext()) {
                                Log.d("@RapoMain", "Param:" + ite.next());
                            }
                            // Splits the host a second time purely for the log line. chUName was
                            // already taken from the first split.
                            if (host.contains(".")) {
                                parts = host.split("\\.");
                                Log.d("@RapoMain", "Channel Unique name:" + parts[0]);
                            } else {
                                Log.d("@RapoMain", ". not exist");
                            }
                            // Each action needs at least two segments, so a bare "/call" or
                            // "/chat" path falls through to the invalid-URL fallback.
                            if (params.size() >= 2 && params.get(0).equals("call")) {
                                getPageDetailsAndStartCall(params.get(1), chUName);
                            } else if (params.size() >= 2 && params.get(0).equals("chat")) {
                                getPageDetailsAndStartChat(params.get(1), chUName);
                            } else if (params.size() >= 2 && params.get(0).equals("circle")) {
                                // The circle action also passes the full URL text, which is later
                                // forwarded to the next screen as the circle_url extra.
                                getCircleDetailsAndStartChat(params.get(1), chUName, String.valueOf(rawURL));
                            } else if (params.size() >= 2 && params.get(0).equals("join")) {
                                // commit() writes synchronously, so app_link_url is already stored
                                // when RapoMain starts and reads it.
                                mSession.edit().putString("app_link_url", String.valueOf(rawURL)).commit();
                                Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            } else {
                                // Unknown action. The same fallback is used throughout the file:
                                // RapoMain when isProfileUpdated is true, otherwise
                                // ProfileMainActivity. The flag defaults to false, so a missing
                                // preference means the profile screen.
                                Log.d("@RapoMain", "Invalid page call URL!!!");
                                if (mSession.getBoolean("isProfileUpdated", false)) {
                                    Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainIntent);
                                } else {
                                    Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                                    updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(updateProfileIntent);
                                }
                            }
                        }
                    } else {
                        // Plain launch with no URI. isInstalled decides between the app and the
                        // login screen; both preferences default to false when absent.
                        if (mSession.getBoolean("isInstalled", false)) {
                            if (mSession.getBoolean("isProfileUpdated", false)) {
                                Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            } else {
                                Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                                updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(updateProfileIntent);
                            }
                        } else {
                            // This start sets no task flags, so LoginMainActivity opens on top of
                            // this activity instead of replacing the task.
                            startActivity(new Intent(MainActivity.this, LoginMainActivity.class));
                        }
                    }
                }


            }else{
                // Signed-out path: every case ends at LoginMainActivity, with email-link details
                // attached when available.
                Intent loginIntent=new Intent(MainActivity.this, LoginMainActivity.class);
                FirebaseAuth auth = FirebaseAuth.getInstance();
                Intent intent = getIntent();
                String url = null;
                if (intent.getData() != null)
                    url = intent.getData().toString();
                // Stores the incoming URL for use after login. A null url removes the key, because
                // SharedPreferences treats putString with null as remove, so a plain launch clears
                // any earlier stored link.
                mSession.edit().putString("app_link_url", url).commit();
                // Unlike the signed-in branch, the bundle is attached whenever an email is stored,
                // whatever email_req_for holds. reqFor is passed along so the login screen can
                // tell the cases apart.
                if (url != null&&auth.isSignInWithEmailLink(url)){
                    String email=mSession.getString("rapoEmailId",null);
                    String reqFor= mSession.getString("email_req_for","login");
                    Log.d("@EmailLink",email+" Link:"+url);
                    if(email!=null){
                        Bundle bundle=new Bundle();
                        bundle.putString("link",url);
                        bundle.putString("email",email);
                        bundle.putString("reqFor",reqFor);
                        loginIntent.putExtra("data",bundle);
                    }
                }
                // Started without task flags, so this activity stays beneath the login screen.
                startActivity(loginIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d("@ServiceTest","Main Activity destroyed!!!");
        super.onDestroy();
    }

    /**
     * Opens a page call from a /call/ link. A local page whose channel has cType 3 starts RapoMain
     * at once with call extras. A local page with any other type, or with a missing channel, shows
     * a toast and uses the profile fallback. With no local page, getPageDetails is called, and its
     * callstatus value picks between starting the call and an agents-unavailable toast.
     */
    private void getPageDetailsAndStartCall(String pgUName,String chUName){
        try{
            // Lookup by channel unique name plus page unique name. chUName can be null here when
            // the link host had no dot.
            RapoChannelPage page=channelDAO.getRapoChannelPageByUniqueName(chUName,pgUName);
            if(page!=null){
                RapoChannel channel = channelDAO.getRapoChannelByKey(page.getChKey());
                // A null channel also lands in the else branch, so a page row whose channel row is
                // gone gets the same toast and fallback.
                if(channel!=null && channel.getcType()==3){
                    Intent chatIntent = new Intent(mContext, RapoMain.class);
                    chatIntent.putExtra("from", "url");
                    chatIntent.putExtra("chId", page.getChKey());
                    chatIntent.putExtra("pageId", page.getKey());
                    chatIntent.putExtra("pageTitle", page.getTitle());
                    chatIntent.putExtra("chTitle", chUName);
                    // This path puts the int 1 under callStatus, while the server path below puts
                    // the string taken from the "call" field under the same key. The receiving
                    // screen therefore sees different extra types depending on which path ran.
                    chatIntent.putExtra("callStatus", 1);
                    chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(chatIntent);
                }else{
                    Toast.makeText(mContext,"Self call not allowed!", Toast.LENGTH_SHORT).show();
                    if (mSession.getBoolean("isProfileUpdated", false)) {
                        Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else {
                        Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                        updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(updateProfileIntent);
                    }
                }
            }else{
                // Payload for getPageDetails: uname is the page name, chuname the channel name,
                // and lan and con come from the default locale (for example en_US gives "en" and
                // "US"). tz is sent empty.
                Locale myLocale = Locale.getDefault();
                Map<String, Object> data = new HashMap<>();
                data.put("uname", pgUName);
                data.put("chuname", chUName);
                data.put("lan", myLocale.getLanguage());
                data.put("con", myLocale.getCountry());
                data.put("tz", "");
                Log.d("@URLDebug",String.valueOf(data));
                // The result arrives later in the completion listener. Task listeners added
                // without an executor run on the main thread, which is why the callback can show
                // toasts and start activities directly.
                mFunctions.getHttpsCallable("getPageDetails").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try{
                            if (task.isSuccessful()) {
                                // The response is cast to HashMap and must carry status "ok". A
                                // missing status field throws, and the catch below turns that into
                                // an error toast plus the fallback.
                                Map<String, Object> result = (HashMap<String,Object>) task.getResult().getData();
                                Log.d("@URLDebug",String.valueOf(result));
                                if(result!=null && result.get("status").toString().equals("ok")){
                                    Map<String, Object> respData =(HashMap<String, Object>) result.get("data");
                                    if(respData.containsKey("callstatus")){
                                        // callstatus is parsed from its string form. For example,
                                        // a server value of 1 gives "1" and then 1.
                                        int callStatus = Integer.parseInt(respData.get("callstatus").toString());
                                        Intent chatIntent = new Intent(mContext, RapoMain.class);
                                        if(callStatus==1){
                                            // chkey, pkey, ptitle and call must all be present. A
                                            // missing one throws a NullPointerException, which the
                                            // catch below turns into the error toast and the
                                            // fallback.
                                            String chKey = respData.get("chkey").toString();
                                            String pageKey = respData.get("pkey").toString();
                                            String pageTitle =respData.get("ptitle").toString();
                                            String callNumber = respData.get("call").toString();
                                            chatIntent.putExtra("from", "url");
                                            chatIntent.putExtra("chId", chKey);
                                            chatIntent.putExtra("pageId", pageKey);
                                            chatIntent.putExtra("chTitle", chUName);
                                            chatIntent.putExtra("pageTitle", pageTitle);
                                            chatIntent.putExtra("callStatus", callNumber);
                                            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(chatIntent);
                                        }else if(callStatus==2){
                                            Toast.makeText(mContext,"Agents are not available at this time. Please call back later!!!", Toast.LENGTH_SHORT).show();
                                            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(chatIntent);
                                        }
                                    }
                                }
                            }else{
                                // The function call itself failed. Its exception message is shown
                                // before the profile-based fallback.
                                Toast.makeText(mContext,"Call Error :"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();

                                if (mSession.getBoolean("isProfileUpdated", false)) {
                                    Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainIntent);
                                } else {
                                    Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                                    updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(updateProfileIntent);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(mContext,"Response Error :::"+e.getMessage(), Toast.LENGTH_SHORT).show();

                            if (mSession.getBoolean("isProfileUpdated", false)) {
                                Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            } else {
                                Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                                updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(updateProfileIntent);
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Resolves a /circle/ link through the getChannelCircleDetails function, sending the circle
     * key as uname. Top-level fields (msg, cirkey, isCircleUser, ctype) decide the route, and
     * meta_data supplies display details. Members open the circle with canJoin false. Non-members
     * with a key and ctype 0 open it with canJoin true. Non-members with any other ctype go to
     * RapoMain with circle extras, and a missing key shows msg and goes to RapoMain.
     */
    private void getCircleDetailsAndStartChat(String circleKey,String chUName,String rawURL){
        try{
            Locale myLocale = Locale.getDefault();
            Map<String, Object> data = new HashMap<>();
            data.put("uname", circleKey);
            data.put("chuname", chUName);
            data.put("lan", myLocale.getLanguage());
            data.put("con", myLocale.getCountry());
            data.put("tz", "");
            Log.d("@URLDebug",String.valueOf(data));
            // Same locale payload shape as getPageDetails, so the server gets language and country
            // but an empty time zone.
            mFunctions.getHttpsCallable("getChannelCircleDetails").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try{
                        if (task.isSuccessful()){
                                Map<String, Object> result = (HashMap<String,Object>) task.getResult().getData();
                                Log.d("@URLDebug","#"+result);
                                // A missing meta_data is replaced with an empty map, so every
                                // display field below falls back to its default instead of
                                // throwing.
                                Map<String, Object> circleData= (HashMap<String,Object>) result.get("meta_data");
                                if(circleData==null){
                                    circleData =new HashMap<>();
                                }
                                String msg=null;
                                if(result.containsKey("msg")){
                                    msg=result.get("msg").toString();
                                }
                                String cKey = null;
                                if(result.containsKey("cirkey")){
                                    cKey =  result.get("cirkey").toString();
                                }
                                String status=null;
                                if(result.containsKey("status")){
                                    status=result.get("status").toString();
                                }
                                boolean isCircleUser=false;
                                // Parsed from the value's text form: "true" in any letter case
                                // gives true, and anything else gives false.
                                if(result.containsKey("isCircleUser")){
                                    isCircleUser=Boolean.parseBoolean(result.get("isCircleUser").toString());
                                }
                                // ctype defaults to 0. That makes a response without ctype take
                                // the open-or-download path for non-members rather than the
                                // RapoMain handoff.
                                int circleType=0;
                                if(result.containsKey("ctype")){
                                    circleType=  Integer.parseInt(result.get("ctype").toString());
                                }
                                String crByKey="";
                                if(circleData.containsKey("cr_by")){
                                    crByKey=circleData.get("cr_by").toString();
                                }
                                String colorCode="";
                                if(circleData.containsKey("color_code")){
                                    colorCode=circleData.get("color_code").toString();
                                }
                                String circleName="";
                                if(circleData.containsKey("name")){
                                    circleName=circleData.get("name").toString();
                                }
                                String crName="";
                                if(circleData.containsKey("cr_name")){
                                    crName=circleData.get("cr_name").toString();
                                }

                                // Parsed from the value's string form, so a non-integer ucount
                                // throws and ends in the catch toast.
                                int userCount=0;
                                if(circleData.containsKey("ucount")){
                                    userCount=Integer.parseInt(circleData.get("ucount").toString());
                                }

                                String channelOwnerName="";
                                if(circleData.containsKey("chowner")){
                                    channelOwnerName=circleData.get("chowner").toString();
                                }
                                String chKey="";
                                if(circleData.containsKey("chkey")){
                                    chKey = circleData.get("chkey").toString();
                                }
                                // A member opens the circle without a join option. The local chat
                                // row is reused when present, and Firestore is read only when it
                                // is missing.
                                if(isCircleUser){
                                    // Looks up the stored conversation by circle key. A hit skips
                                    // the Firestore download and the database writes entirely.
                                    RapoChat rapoChat=channelDAO.getPageConversationByKey(cKey);
                                    if(rapoChat!=null){
                                        openCircle(rapoChat,false,rawURL,channelOwnerName,chUName);
                                    }else{
                                        downloadAndOpenCircle(cKey, false,rawURL,channelOwnerName,chUName);
                                    }
                                }else{
                                    // A null or empty cirkey means the server found no usable
                                    // circle. That case goes to the msg toast branch.
                                    if(cKey!=null && cKey.length()>0){
                                        if(circleType==0){
                                            RapoChat rapoChat=channelDAO.getPageConversationByKey(cKey);
                                            if(rapoChat!=null){
                                                openCircle(rapoChat,true,rawURL,channelOwnerName,chUName);
                                            }else{
                                                downloadAndOpenCircle(cKey, true,rawURL,channelOwnerName,chUName);
                                            }
                                        }else{
                                            // Non-zero circle types are not opened here. RapoMain
                                            // receives the circle's key, name, color, type, URL,
                                            // creator name, channel name and user count, with
                                            // ch_key set to an empty string.
                                            Intent circleIntent = new Intent(MainActivity.this, RapoMain.class);
                                            circleIntent.putExtra("from", "circle_url");
                                            circleIntent.putExtra("ch_key", "");
                                            circleIntent.putExtra("circle_key", cKey);
                                            circleIntent.putExtra("circle_name", circleName);
                                            circleIntent.putExtra("circle_color", colorCode);
                                            circleIntent.putExtra("circle_type", circleType);
                                            circleIntent.putExtra("circle_url", rawURL);
                                            circleIntent.putExtra("circle_cr_name", crName);
                                            circleIntent.putExtra("circle_ch_name", chUName);
                                            circleIntent.putExtra("circle_user_count", userCount);
                                            circleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(circleIntent);
                                        }
                                    }else{
                                        // Shows the server's msg text and then returns to RapoMain
                                        // with a cleared task.
                                        Toast.makeText(MainActivity.this,""+msg, Toast.LENGTH_LONG).show();
                                        Intent circleIntent = new Intent(MainActivity.this, RapoMain.class);
                                        circleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(circleIntent);
                                    }
                                }
                        }else{
                            // A failed function call only shows a toast. No activity is started
                            // from this branch.
                            Toast.makeText(mContext,"Firebase Error:"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        Toast.makeText(mContext,"#Error :"+e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fetches circle_conversations/{circleKey}, maps its fields onto a new RapoChat with defaults,
     * and stores it with addOrUpdatePageConversation. It then stores each entry of the "users" map
     * as a RapoChatUser tied to that chat row, collecting the saved ones into the chat's user
     * list. openCircle runs only after the chat row has saved with an id above 0, so callers rely
     * on that save to reach the chat screen.
     */
    private void downloadAndOpenCircle(String circleKey,boolean canJoin,String circleUrl,String chOwner,String chName){
        try{
            firebaseFirestore.collection("circle_conversations")
                    .document(circleKey).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    try{
                        if(task.isSuccessful()){
                            Map<String, Object> data = task.getResult().getData();
                            RapoChat rapoChat= new RapoChat();
                            rapoChat.setChatKey(circleKey);
                            // The type is fixed to 5 here, so the invite-key check further down
                            // always reads circle_invite.
                            rapoChat.setType(5);
                            if(data.containsKey("name")){
                                rapoChat.setTitle(data.get("name").toString());
                            }
                            // Optional string fields default to "" when absent, so the stored row
                            // never holds null for them.
                            rapoChat.setAccessType(data.containsKey("access_type")?data.get("access_type").toString():"");
                            rapoChat.setBrowser(data.containsKey("browser")?data.get("browser").toString():"");
                            rapoChat.setBrowser_version(data.containsKey("browser_version")?data.get("browser_version").toString():"");
                            rapoChat.setChKey(data.containsKey("chkey")?data.get("chkey").toString():"");
                            rapoChat.setColorCode(data.containsKey("color_code")?data.get("color_code").toString():"");
                            rapoChat.setCountry(data.containsKey("country")?data.get("country").toString():"");
                            rapoChat.setCrBy(data.containsKey("cr_by")?data.get("cr_by").toString():"");
                            // cr_date is read as a Firestore Timestamp and stored as epoch
                            // milliseconds.
                            Timestamp ts = task.getResult().getTimestamp("cr_date");
                            rapoChat.setCrDate(ts.toDate().getTime());

                            // cr_name is read without a containsKey guard. A document lacking it
                            // throws, and the catch below then skips both the save and the open.
                            rapoChat.setCrName(data.get("cr_name").toString());
                            rapoChat.setDevice(data.containsKey("device")?data.get("device").toString():"");
                            rapoChat.setFrom(data.containsKey("from")?data.get("from").toString():"");
                            rapoChat.setLastMsgId(data.containsKey("last_msg_id")?data.get("last_msg_id").toString():"");
                            rapoChat.setLastMsgText(data.containsKey("msg")?data.get("msg").toString():"");

                            // last_update_date is accepted as a Timestamp, converted to millis, or
                            // as a Long, taken as is. Any other type leaves whatever default
                            // RapoChat has.
                            if(data.containsKey("last_update_date")){
                                Log.d("@RapoChatsTS","#"+data.get("last_update_date").getClass().getName());
                                if(data.get("last_update_date") instanceof Timestamp){
                                    rapoChat.setLastUpdateDate(((Timestamp)data.get("last_update_date")).toDate().getTime());
                                }else{
                                    if(data.get("last_update_date") instanceof  Long){
                                        rapoChat.setLastUpdateDate(Long.parseLong(data.get("last_update_date").toString()));
                                    }
                                }
                            }
                            Log.d("@RapoChatsTS","TS:"+rapoChat.getLastUpdateDate());
                            rapoChat.setOs(data.containsKey("os")?data.get("os").toString():"");
                            rapoChat.setOsVersion(data.containsKey("os_version")?data.get("os_version").toString():"");
                            rapoChat.setReferralUrl(data.containsKey("refferal_url")?data.get("refferal_url").toString():"");
                            rapoChat.setRegion(data.containsKey("region")?data.get("region").toString():"");
                            // Numeric fields are parsed from their text form, with these defaults:
                            // status 1, ctype 0, canjoin 0, howjoin 0, allpages 1.
                            rapoChat.setStatus(data.containsKey("status")?Integer.parseInt(data.get("status").toString()):1);

                            if(rapoChat.getType()==5){
                                rapoChat.setInviteKey(data.containsKey("circle_invite")?data.get("circle_invite").toString():"");
                            }else{
                                rapoChat.setInviteKey(data.containsKey("invite_key")?data.get("invite_key").toString():"");
                            }

                            rapoChat.setInviteMessage(data.containsKey("invite_msg")?data.get("invite_msg").toString():"");
                            // pages is stored as its toString form, for example a list's bracketed
                            // text, rather than as structured data.
                            rapoChat.setCirclePageData(data.containsKey("pages")?data.get("pages").toString():"");
                            rapoChat.setCircleType(data.containsKey("ctype")?Integer.parseInt(data.get("ctype").toString()):0);
                            rapoChat.setWhoJoinCircle(data.containsKey("canjoin")?Integer.parseInt(data.get("canjoin").toString()):0);
                            rapoChat.setHowJoinCircle(data.containsKey("howjoin")?Integer.parseInt(data.get("howjoin").toString()):0);
                            rapoChat.setIsAllPages(data.containsKey("allpages")?Integer.parseInt(data.get("allpages").toString()):1);
                            // An absent email_domains field is stored as the text of an empty
                            // JSONArray, "[]".
                            rapoChat.setCircleEmailDomainsData(data.containsKey("email_domains")?data.get("email_domains").toString():new JSONArray().toString());
                            // Map from user key to that user's field map. A null value simply
                            // skips the user loop.
                            Map<String, Object> usersList=(HashMap<String, Object>) data.get("users");
                            // Returns the row id. A value above 0 is taken as success, and the id
                            // is then copied onto the chat and each user.
                            long chat_id=channelDAO.addOrUpdatePageConversation(rapoChat);
                            if(chat_id>0){
                                rapoChat.setId(chat_id);
                                Log.d("@PersonalChats","Chat saved in database!!!"+rapoChat.getId()+"#"+rapoChat.getChatKey());
                                if(usersList!=null){
                                    for (Map.Entry<String, Object> entry : usersList.entrySet()) {
                                        String key=entry.getKey();
                                        Map<String, Object> usersData =(HashMap<String, Object>)entry.getValue();
                                        if(usersData!=null){
                                            RapoChatUser existingUser=null;
                                            // A saved contact takes precedence. The existing
                                            // conversation user is looked up only when there is no
                                            // contact, and is used solely to keep its thumbnail.
                                            Contact contact=contactDAO.getContactByRuId(key);

                                            if(contact==null){
                                                existingUser=channelDAO.getConversationUser(key);
                                            }
                                            RapoChatUser rapoChatUser=new RapoChatUser();
                                            rapoChatUser.setUserKey(key);
                                            rapoChatUser.setChatKey(circleKey);
                                            rapoChatUser.setChatId(chat_id);
                                            // color_code is required. A user entry without it
                                            // throws, and the outer catch then ends the whole
                                            // download before openCircle.
                                            rapoChatUser.setColorCode(usersData.get("color_code").toString());
                                            if(usersData.containsKey("isOpen")){
                                                rapoChatUser.setIsOpen(Integer.parseInt(usersData.get("isOpen").toString()));
                                            }
                                            // A logo is kept only when it is non-empty, so ""
                                            // leaves the thumb URL unset.
                                            if(usersData.containsKey("logo")&&usersData.get("logo").toString().length()>0){
                                                rapoChatUser.setThumbURL(usersData.get("logo").toString());
                                            }
                                            // Thumbnail precedence: the contact's photo, then the
                                            // earlier stored user's thumbnail, otherwise none.
                                            if(contact!=null&&contact.getPhotoThumbnail()!=null){
                                                rapoChatUser.setThumbnail(contact.getPhotoThumbnail());
                                            }else{
                                                if(existingUser!=null&&existingUser.getThumbnail()!=null){
                                                    rapoChatUser.setThumbnail(existingUser.getThumbnail());
                                                }
                                            }
                                            if(usersData.containsKey("join_date")){
                                                // join_date is cast straight to Timestamp and stored
                                                // as millis.
                                                Timestamp jd = (Timestamp)usersData.get("join_date");
                                                rapoChatUser.setJoiningDate(jd.toDate().getTime());
                                            }

                                            if(usersData.containsKey("uc")){
                                                rapoChatUser.setUc(Integer.parseInt(usersData.get("uc").toString()));
                                            }
                                            rapoChatUser.setUserCategory(usersData.containsKey("user_cat")?usersData.get("user_cat").toString():"");
                                            // Name precedence: the contact's display name, then
                                            // user_name, then name. An empty result becomes
                                            // "Guest".
                                            if(contact!=null){
                                                rapoChatUser.setUserName(contact.getDispName());
                                            }else{
                                                if(usersData.containsKey("user_name")){
                                                    rapoChatUser.setUserName(usersData.get("user_name").toString());
                                                }else{
                                                    if(usersData.containsKey("name")){
                                                        rapoChatUser.setUserName(usersData.get("name").toString());
                                                    }
                                                }
                                                if(rapoChatUser.getUserName().equals("")){
                                                    rapoChatUser.setUserName("Guest");
                                                }
                                            }
                                            // user_type is required and parsed as an integer.
                                            rapoChatUser.setUserType(Integer.parseInt(usersData.get("user_type").toString()));
                                            // The signed-in user's own row is always stored with
                                            // status 1 and isOpen 1, whatever the server sent.
                                            if(rapoChatUser.getUserKey().equals(loggedInUserId)){
                                                rapoChatUser.setStatus(1);
                                                rapoChatUser.setIsOpen(1);
                                            }

                                            Log.d("@ChatUserDebug","#Init Service:1623 :"+rapoChatUser.getUserKey()+"#"+rapoChatUser.getRt()+"#"+rapoChatUser.getLt());

                                            // Only rows saved with an id above 0 join the chat's
                                            // user list. openCircle builds its extras from that
                                            // list, so an unsaved user is missing from them.
                                            long row=channelDAO.addOrUpdateConversationUser(rapoChatUser);
                                            if(row>0){
                                                if(rapoChat.getType()==5) { //Circle
                                                    Log.d("@CircleChats", "Circle user saved successfully "+row);
                                                }
                                                rapoChatUser.setId(row);
                                                Log.d("@PersonalChats","Chat user saved!!!"+rapoChatUser.getId()+"##"+rapoChatUser.getUserKey()+"@"+rapoChatUser.getRt());
                                                rapoChat.getRapoChatUserList().add(rapoChatUser);
                                            }else{
                                                if(rapoChat.getType()==5) { //Circle
                                                    Log.d("@CircleChats", "Circle user save failed!!");
                                                }
                                            }
                                        }
                                    }
                                }
                                // Opens only after every user has been processed, so the extras
                                // carry the full saved membership.
                                openCircle(rapoChat,canJoin,circleUrl,chOwner,chName);
                            }else{
                                // When the chat row did not save, nothing is opened and the
                                // loading screen remains.
                                Log.d("@PersonalChats","#No saved "+rapoChat.getChatKey());
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Starts RapoChatActivity for a circle without task flags. The extras hold the chat's keys,
     * canJoin, the circle URL, the channel owner and name, the circle type, a JSON object of users
     * keyed by user key, and a comma-separated name list.
     */
    private void openCircle(RapoChat rapoChat,boolean canJoin,String circleUrl,String chOwner,String chName){
        try{
            Intent circleIntent = new Intent(mContext, RapoChatActivity.class);
            circleIntent.putExtra("channel_key",rapoChat.getChKey());
            circleIntent.putExtra("page_key",rapoChat.getPageKey());
            circleIntent.putExtra("conv_key",rapoChat.getChatKey());
            circleIntent.putExtra("from","circle");
            circleIntent.putExtra("canJoin", canJoin);
            circleIntent.putExtra("circle_url", circleUrl);
            circleIntent.putExtra("chowner", chOwner);
            circleIntent.putExtra("chname", chName);
            circleIntent.putExtra("circle_type", rapoChat.getCircleType());

            StringBuffer sb = new StringBuffer();
            JSONObject jsonObject = new JSONObject();
            // Users are keyed by user key in the JSON object, so a repeated key overwrites the
            // earlier entry while the name list still gets both names.
            for(RapoChatUser chatUser : rapoChat.getRapoChatUserList()){
                JSONObject um =  new JSONObject();
                um.put("color_code", chatUser.getColorCode());
                um.put("isOpen", chatUser.getIsOpen());
                um.put("logo", chatUser.getThumbURL()!=null?chatUser.getThumbURL():"");
                um.put("uc", chatUser.getUc());
                um.put("user_cat", chatUser.getUserCategory());
                um.put("user_name", chatUser.getUserName());
                um.put("user_type", chatUser.getUserType());
                jsonObject.put(chatUser.getUserKey(),um);
                if(!chatUser.getUserKey().equals(loggedInUserId)){
                    sb.append(chatUser.getUserName()+",");
                }else{
                    // The current user appears as "You". For example, users [self, Ann, Raj] in
                    // list order give "You,Ann,Raj".
                    sb.append("You,");
                }
            }

            circleIntent.putExtra("chat_users",jsonObject.toString());
            // Drops the trailing comma: "You,Ann," becomes "You,Ann". An empty list gives "".
            circleIntent.putExtra("chat_user_names",sb.length()>0?sb.substring(0,sb.length()-1):"");
            startActivity(circleIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Opens a page chat from a /chat/ link. callFirebaseFunction becomes false when a stored
     * active chat was opened, or when the toast branch ran for a missing channel or a cType other
     * than 3. Every other path reaches the server lookup below: no local page or no active chat.
     */
    private void getPageDetailsAndStartChat(String pgUName,String chUName){
        try{
            // Starts true and is cleared only by the two local outcomes, so every other case falls
            // through to the server lookup.
            boolean callFirebaseFunction=true;
            Log.d("@URLDebug","#"+pgUName+"#"+chUName);
            RapoChannelPage page=channelDAO.getRapoChannelPageByUniqueName(chUName,pgUName);
            if(page!=null){
                Log.d("@URLDebug","Page exist!!!");
                RapoChannel channel = channelDAO.getRapoChannelByKey(page.getChKey());
                if(channel!=null && channel.getcType()==3){
                    // Looks for the page's active conversation. Without one, the flag stays true
                    // and the server path creates or fetches a conversation.
                    RapoChat rapoChat = channelDAO.getPageActiveChat(page.getKey());
                    if(rapoChat!=null){
                        callFirebaseFunction=false;
                        Log.d("@URLDebug","Chat exist!!!");
                        // Opens the existing conversation straight away, with the same extras
                        // shape that openPageChat uses for the server path.
                        Intent chatIntent = new Intent(mContext, RapoChatActivity.class);
                        chatIntent.putExtra("channel_key",page.getChKey());
                        chatIntent.putExtra("page_key",page.getKey());
                        chatIntent.putExtra("conv_key",rapoChat!=null?rapoChat.getChatKey():"");
                        chatIntent.putExtra("from","business");
                        chatIntent.putExtra("isURLChat",true);
                        chatIntent.putExtra("chname",chUName);
                        chatIntent.putExtra("pagetitle",pgUName);
                        StringBuffer sb = new StringBuffer();
                        // Unlike openCircle, users go into a JSON array with an explicit id field
                        // instead of an object keyed by user key.
                        JSONArray ja = new JSONArray();
                        for(RapoChatUser chatUser : rapoChat.getRapoChatUserList()){
                            JSONObject um =  new JSONObject();
                            um.put("id", chatUser.getUserKey());
                            um.put("color_code", chatUser.getColorCode());
                            um.put("isOpen", chatUser.getIsOpen());
                            um.put("logo", chatUser.getThumbURL()!=null?chatUser.getThumbURL():"");
                            um.put("uc", chatUser.getUc());
                            um.put("user_cat", chatUser.getUserCategory());
                            um.put("user_name", chatUser.getUserName());
                            um.put("user_type", chatUser.getUserType());
                            ja.put(um);
                            // The current user is left out of the name list here, where openCircle
                            // would add "You".
                            if(!chatUser.getUserKey().equals(loggedInUserId)){
                                sb.append(chatUser.getUserName()+",");
                            }
                        }
                        chatIntent.putExtra("new_conv_users",ja.toString());
                        chatIntent.putExtra("chat_user_names",sb.length()>0?sb.substring(0,sb.length()-1):"");
                        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(chatIntent);
                    }
                }else{
                    callFirebaseFunction=false;
                    Toast.makeText(mContext,"Self chat not allowed!", Toast.LENGTH_SHORT).show();
                    if (mSession.getBoolean("isProfileUpdated", false)) {
                        Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else {
                        Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                        updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(updateProfileIntent);
                    }
                }
            }
            // Server path with two chained calls: getPageDetails confirms that the page exists and
            // has chat enabled, then getPageConversation returns the conversation key to open.
            if(callFirebaseFunction){
                Locale myLocale = Locale.getDefault();
                Map<String, Object> data = new HashMap<>();
                data.put("uname", pgUName);
                data.put("chuname", chUName);
                data.put("lan", myLocale.getLanguage());
                data.put("con", myLocale.getCountry());
                data.put("tz", "");
                Log.d("@URLDebug",String.valueOf(data));
                mFunctions.getHttpsCallable("getPageDetails").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try{
                            if (task.isSuccessful()) {
                                Map<String, Object> result = (HashMap<String,Object>) task.getResult().getData();
                                Log.d("@URLDebug",String.valueOf(result));
                                // Both a null result and a status other than "ok" end here without
                                // starting any activity.
                                if(result!=null && result.get("status").toString().equals("ok")){
                                    Map<String, Object> respData =(HashMap<String, Object>) result.get("data");

                                    // pkey, chkey and chat must be present, or the catch below
                                    // shows the error toast and the fallback.
                                    String pageKey = respData.get("pkey").toString();
                                    String chKey = respData.get("chkey").toString();
                                    int pageChat = Integer.parseInt(respData.get("chat").toString());
                                    // A chat value of 1 requests a conversation, and any other
                                    // value shows the no-chat-service toast with the fallback.
                                    if(pageChat==1){
                                        TimeZone timeZone= new TimeZone();
                                        // Uses the default zone's long display name with spaces
                                        // replaced by underscores. For example, "Pacific Standard
                                        // Time" becomes "Pacific_Standard_Time".
                                        timeZone.setTimeZone(java.util.TimeZone.getDefault().getDisplayName().replace(" ","_"));
                                        Map<String,Object> obj = new HashMap<>();
                                        obj.put("pagekey",pageKey);
                                        // Builds the page address from the channel unique name as
                                        // the first host label and the page unique name as the
                                        // path, mirroring the link shape parsed in onCreate.
                                        obj.put("pageurl","https://"+chUName+".chatpages.example/"+pgUName);
                                        obj.put("msg","");
                                        obj.put("con",myLocale.getCountry());
                                        obj.put("tz",timeZone.getTimeZone());
                                        obj.put("lan",myLocale.getLanguage());
                                        Log.d("@URLDebug","#"+obj);
                                        // The nested result only chooses the conversation key.
                                        // Failure, an exception or an empty conkey all still open
                                        // the chat with no key.
                                        mFunctions.getHttpsCallable("getPageConversation").call(obj).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                                if (task.isSuccessful()) {
                                                    try{
                                                        Map<String, Object> result = (HashMap<String,Object>) task.getResult().getData();
                                                        Log.w("@URLDebug", "#Resp:"+result);
                                                        // With status "ok", a non-empty conkey is passed
                                                        // through. A status other than "ok" opens nothing.
                                                        if(result!=null && result.get("status").toString().equals("ok")){
                                                            String chatKey=result.get("conkey").toString();
                                                            if(chatKey!=null && chatKey.length()>0){
                                                                openPageChat(chKey,pageKey,chUName,pgUName,chatKey);
                                                            }else{
                                                                openPageChat(chKey,pageKey,chUName,pgUName,null);
                                                            }
                                                        }
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                        openPageChat(chKey,pageKey,chUName,pgUName,null);
                                                    }

                                                } else {
                                                    // The conversation call failed, yet the page chat
                                                    // still opens, with an empty conv_key.
                                                    openPageChat(chKey,pageKey,chUName,pgUName,null);
                                                }
                                            }
                                        });
                                    }else{
                                        // The page exists but its chat flag is not 1, so the user
                                        // is told and then takes the usual profile-based fallback.
                                        Toast.makeText(mContext,"Page has no chat service!!!", Toast.LENGTH_SHORT).show();
                                        if (mSession.getBoolean("isProfileUpdated", false)) {
                                            Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(mainIntent);
                                        } else {
                                            Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                                            updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(updateProfileIntent);
                                        }
                                    }



                                }
                            }else{
                                // The getPageDetails call itself failed. Its exception message is
                                // shown before the fallback.
                                Toast.makeText(mContext,"Error :"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();

                                if (mSession.getBoolean("isProfileUpdated", false)) {
                                    Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainIntent);
                                } else {
                                    Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                                    updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(updateProfileIntent);
                                }
                            }
                        }catch (Exception e){
                            // Cast and parse errors in the getPageDetails response show an error
                            // toast and then take the same fallback.
                            e.printStackTrace();
                            Toast.makeText(mContext,"Error :"+e.getMessage(), Toast.LENGTH_SHORT).show();

                            if (mSession.getBoolean("isProfileUpdated", false)) {
                                Intent mainIntent = new Intent(MainActivity.this, RapoMain.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            } else {
                                Intent updateProfileIntent = new Intent(MainActivity.this, ProfileMainActivity.class);
                                updateProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(updateProfileIntent);
                            }
                        }
                    }
                });
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Starts RapoChatActivity for a page chat found by URL. A null convKey becomes "", which the
     * server path passes when it has no conversation key. new_conv_users lists only the current
     * user, built from myAccount.
     */
    private void openPageChat(String chKey,String pageKey,String chName,String pageTitle,String convKey){
        try{
            Intent chatIntent = new Intent(mContext, RapoChatActivity.class);
            chatIntent.putExtra("channel_key", chKey);
            chatIntent.putExtra("page_key", pageKey);
            // Keeps the conv_key extra a non-null string. A null key would otherwise be stored as
            // a null extra.
            chatIntent.putExtra("conv_key", convKey == null ? "" : convKey);
            chatIntent.putExtra("chname", chName);
            chatIntent.putExtra("pagetitle", pageTitle);
            chatIntent.putExtra("isURLChat", true);
            chatIntent.putExtra("from", "business");
            StringBuffer sb = new StringBuffer();
            JSONArray ja = new JSONArray();
            JSONObject um = new JSONObject();
            um.put("id", loggedInUserId);
            // myAccount comes from onCreate. A null account throws here, and the catch means no
            // chat screen opens.
            um.put("color_code", myAccount.getColorCode());
            um.put("isOpen", 1);
            um.put("logo", myAccount.getPhoto_url() != null ? myAccount.getPhoto_url() : "");
            // The current user's entry uses these fixed uc, user_cat and user_type values rather
            // than values from a stored chat user.
            um.put("uc", "");
            um.put("user_cat", "R");
            um.put("user_name", myAccount.getUserName());
            um.put("user_type", 0);
            ja.put(um);

            chatIntent.putExtra("new_conv_users", ja.toString());
            chatIntent.putExtra("chat_user_names", sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(chatIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On a broadcast whose "type" extra equals "app_trash" in any letter case, this relaunches
     * MainActivity with NEW_TASK and CLEAR_TASK. That reruns the launch routing from a fresh task.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Log.d("@AllRapoListFragment","GOT Service response."+(extras!=null?extras.getString("type"):""));
            // equalsIgnoreCase is called on the extra as read, so the intent must carry a bundle
            // with a "type" value for this check to pass.
            if(extras.getString("type").equalsIgnoreCase("app_trash")){
                Intent restartIntent = new Intent(mContext, MainActivity.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(restartIntent);
            }

        }
    };

}
