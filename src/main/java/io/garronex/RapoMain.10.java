package io.garronex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoChat;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RapoMain  extends BaseAppCompatActivity implements RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,RapoChatQueueDialogFragment.ChatQueueHandler, RapoCallQueueDialogFragment.CallQueueHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler,RapoNotificationsDialogFragment.NotificationHandler {

    /**
     * Set when the call queue dialog is shown after a successful "addvoicecall" response. That
     * success path checks it so a second dialog is not stacked.
     */
    private boolean isCallQueueDialogOpen;
    private Context mContext;
    private UserAccount userAccount;
    private ProgressBar progressBarMain;
    private RapoDBHelper dbHelper;
    private String expandChannelFBID;
    private String loggedInUserId;
    private RapoMainViewPagerAdapter rapoMainViewPagerAdapter;

    /**
     * Holds the arguments of a call that is waiting on a runtime permission request. All three are
     * nulled whenever the call goes ahead directly.
     */
    private String permissionChTitle;
    private RapoChannelPage permissionChannelPage;
    private String permissionDelCall;

    /**
     * True while an "addvoicecall" request is outstanding. Every completion path sets it back to
     * false.
     */
    private boolean amICalled = false;

    // Appends "-1" to the default name until it no longer clashes with an existing page
    private String getDefaultPageUniqueName(RapoChannel rapoChannel){

        // With no pages this gives "page1"; with two pages it starts from "page3".
        String defaultName = "page"+(rapoChannel.getPageList().size()+1);
        boolean chkNamePresent = true;
        // Stops only after a full pass over the pages finds no clash. For example, pages [page1,
        // page3] give "page3", which becomes "page3-1" and passes on the next loop.
        while(chkNamePresent){
            chkNamePresent = false;
            for(RapoChannelPage page: rapoChannel.getPageList()){
                if(page.getUniqueName().equals(defaultName)){
                    defaultName = page.getUniqueName()+"-1";
                    chkNamePresent = true;
                }

                if(page.getUniqueName().equals(defaultName)){
                    if(rapoChannel.getPageList().size()-1 == rapoChannel.getPageList().indexOf(page)){
                        defaultName = page.getUniqueName()+"-1";
                        chkNamePresent = true;
                    }
                }
            }
        }

        return defaultName;
    }
    private FirebaseFunctions mFunctions;
    private FirebaseFirestore firebaseFirestore;

    @Override
    public void setExpandChannelFBID(String channelFBID) {
        this.expandChannelFBID = channelFBID;
    }

    @Override
    public void editChannelPage(RapoChannelPage rapoChannelPage) {
        Intent editChannelPage = new Intent(mContext, RapoChannelPageEdit.class);
        editChannelPage.putExtra("channel_id", rapoChannelPage.getChKey());
        editChannelPage.putExtra("page_id", rapoChannelPage.getKey());
        startActivityForResult(editChannelPage, 2123);
    }

    /**
     * Sends the "addvoicecall" callable request for a page. The outcome arrives asynchronously
     * through the completion listener.
     */
    private void makeAPageCall(final String chTitle, RapoChannelPage channelPage, String delCall){
        try{
            Log.d("@NewCallDebug","making a page call.."+((RapoMainBusinessFragment)(rapoMainViewPagerAdapter.getRegisteredFragment(0))));
            amICalled = true;
            // Marks the page before the request is sent. A repeated makeACall on this page then
            // opens the queue dialog instead of placing a second call.
            channelPage.setPageCallInProgress(1);
            // Fragment 0 may not be registered yet, so the reload only runs when it is present.
            if(((RapoMainBusinessFragment)(rapoMainViewPagerAdapter.getRegisteredFragment(0))) != null){
                ((RapoMainBusinessFragment)(rapoMainViewPagerAdapter.getRegisteredFragment(0))).reloadChannelListUI();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarMain.setVisibility(View.VISIBLE);
                }
            });
            TimeZone obj = new TimeZone();
            // Spaces in the default zone's display name become underscores before the value is
            // sent as "tz".
            obj.setTimeZone(java.util.TimeZone.getDefault().getDisplayName().replace(" ", "_"));
            Locale locale = java.util.Locale.getDefault();
            Log.d("@NewCallDebug",locale.getCountry()+"#"+locale.getDisplayCountry()+"#"+locale.getISO3Country());
            Log.d("@NewCallDebug",locale.getLanguage()+"#"+locale.getDisplayLanguage()+"#"+locale.getISO3Language());
            Log.d("@NewCallDebug",obj.getTimeZone());
            Map<String, Object> data = new HashMap<>();
            data.put("chkey", channelPage.getChKey());
            data.put("pagekey", channelPage.getKey());
            data.put("chname", chTitle);
            data.put("pageTitle", channelPage.getTitle());
            data.put("username", userAccount.getUserName());
            data.put("usercolor", userAccount.getColorCode());
            data.put("country", locale.getCountry());
            data.put("tz", obj.getTimeZone());
            data.put("lan", locale.getLanguage());
            data.put("p", "a");
            data.put("deletecall",delCall);

            data.put("con", "");

            Log.d("@NewCallDebug","#"+data);
            mFunctions.getHttpsCallable("addvoicecall")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()){
                                try{
                                    amICalled = false;
                                    Map<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@NewCallDebug","Response "+data+"#"+isCallQueueDialogOpen);
                                    // A response without "status" throws here. The catch below
                                    // then clears the flag and hides the progress bar.
                                    if(data != null && data.get("status").toString().equals("ok")){
                                        // Only the "ok" path consults isCallQueueDialogOpen. The
                                        // in-progress branch of makeACall opens a dialog without
                                        // checking it.
                                        if(!isCallQueueDialogOpen) {
                                            FragmentManager fm = getSupportFragmentManager();
                                            RapoCallQueueDialogFragment rapoCallQueueDialogFragment = new RapoCallQueueDialogFragment();
                                            rapoCallQueueDialogFragment.setCallQueueHandler(RapoMain.this);
                                            rapoCallQueueDialogFragment.show(fm, "call_queue");
                                            isCallQueueDialogOpen = true;
                                        }
                                    }else if(data != null && data.get("status").toString().equals("fail")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, "No Agent is online!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                }catch(Exception e){
                                    amICalled= false;
                                    progressBarMain.setVisibility(View.INVISIBLE);
                                    e.printStackTrace();
                                }
                            }else{
                                amICalled = false;
                                progressBarMain.setVisibility(View.INVISIBLE);
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void makeACall(final String chTitle, RapoChannelPage channelPage,String delCall) {
        // A status of 0 is treated as offline: nothing is requested and the page state is
        // untouched.
        if(NetworkUtil.getConnectivityStatus(getApplicationContext()) == 0) {
            Toast.makeText(mContext, "Please check your network!", Toast.LENGTH_SHORT).show();
            return;
        }
        // 0 means no call is in progress for this page. Anything else reopens the queue dialog
        // instead of calling again.
        if(channelPage.getPageCallInProgress()== 0) {
            String permissionToRecord[] = {Manifest.permission.RECORD_AUDIO,Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

            // Below API 23, permissions are granted at install time, so the call is placed without
            // a runtime check.
            if (Build.VERSION.SDK_INT >= 23) {
                // The call goes ahead only if all five permissions are already granted. A single
                // missing one sends the whole set to the request.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED){

                    permissionChTitle = null;
                    permissionChannelPage = null;
                    permissionDelCall=null;
                    makeAPageCall(chTitle,channelPage,delCall);
                } else {
                    // requestPermissions returns before the user answers, so the call arguments
                    // are parked in fields. Request code 11111 identifies this request.
                    permissionChTitle = chTitle;
                    permissionChannelPage = channelPage;
                    permissionDelCall = delCall;
                    requestPermissions(permissionToRecord, 11111);
                }
            } else {

                permissionChTitle = null;
                permissionChannelPage = null;
                permissionDelCall = null;
                makeAPageCall(chTitle,channelPage,delCall);

            }
        }else {
            FragmentManager fm = getSupportFragmentManager();
            RapoCallQueueDialogFragment rapoCallQueueDialogFragment = new RapoCallQueueDialogFragment();
            rapoCallQueueDialogFragment.setCallQueueHandler(RapoMain.this);
            rapoCallQueueDialogFragment.show(fm, "call_queue");
            isCallQueueDialogOpen = true;
            Log.d("@MakeACall","It is already called!!!");
        }
    }


    @Override
    public void openRapoWebPage(RapoChannel rapoChannel,RapoChannelPage pageInfo) {
        if(NetworkUtil.getConnectivityStatus(getApplicationContext()) == 0){
            Toast.makeText(mContext, "Please check your network!", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBarMain.setVisibility(View.VISIBLE);
        // May be null when the channel has no domains.
        Domain defDomain = getChannelDefaultDomain(rapoChannel.getDomainList());
        String pageURL = "";
        if(pageInfo != null) {
            if (defDomain != null && defDomain.getType() == 1) {
                pageURL = "https://" + defDomain.getName() + "/" + pageInfo.getUniqueName();
            } else {
                pageURL = "https://" + rapoChannel.getUniqueName() + "." + defDomain.getName() + "/" + pageInfo.getUniqueName();
            }
        }else{
            if (defDomain != null && defDomain.getType() == 1) {
                pageURL = "https://" + defDomain.getName();
            } else {
                pageURL = "https://" + rapoChannel.getUniqueName() + "." + defDomain.getName() + "/";
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("ukey",loggedInUserId);
        String finalURL = pageURL;
        // A token is fetched for the logged-in user. The browser URL is built only once it
        // arrives.
        mFunctions.getHttpsCallable("getToken")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                try {
                                    progressBarMain.setVisibility(View.GONE);
                                    Map<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@RapoWebview", "#"+(data != null ? data.get("status") : null));
                                    // Any status other than "ok" just hides the progress bar with
                                    // no message.
                                    if (data != null && data.get("status").toString().equals("ok")) {

                                        String token = String.valueOf(data.get("token"));
                                        String skey = String.valueOf(data.get("key"));
                                        // The token is passed to the page as the "ukey" query
                                        // parameter.
                                        String finURL = finalURL + "?ukey=" + token;

                                        Log.d("@RapoWebview", "URL:" + finalURL);
                                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                        webIntent.setData(Uri.parse(finURL));
                                        startActivity(webIntent);

                                    }

                                } catch (Exception e) {
                                    progressBarMain.setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                            } else {
                                progressBarMain.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Open page in browser failed!", Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e) {
                            progressBarMain.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                });

    }
    /**
     * Returns the last type-1 domain in the list. If there is none, it falls back to the first
     * domain. An empty list gives null.
     */
    private Domain getChannelDefaultDomain(List<Domain> domainList){
        Domain defaultDomain = null;
        for(Domain domain: domainList){
            if (domain.getType() == 1){
                defaultDomain = domain;
            }
        }
        if(defaultDomain == null && domainList.size() >0){
            defaultDomain = domainList.get(0);
        }
        return defaultDomain;
    }

    @Override
    public void openRapoWebCallPage(RapoChannelPage pageInfo) {
        Intent webIntent =  new Intent(mContext, RapoWebView.class);
        webIntent.putExtra("page_fbid", pageInfo.getKey());
        webIntent.putExtra("url", "https://main.example/call/"+pageInfo.getUniqueName());
        startActivity(webIntent);
    }

    @Override
    public void openCLOGActivity(RapoChannel rapoChannel, RapoChannelPage rapoChannelPage) {
        // Shown until the token request completes. Every branch below hides it again.
        progressBarMain.setVisibility(View.VISIBLE);
        Map<String, Object> data = new HashMap<>();
        data.put("ukey",loggedInUserId);
        Log.d("@RapoMainDebug", "@" + data);
        mFunctions
                .getHttpsCallable("getToken")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                // Task completed successfully
                                Map<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@RapoMainDebug", "#" + (data != null ? data.get("status") : null));
                                if (data != null && data.get("status").toString().equals("ok")) {
                                    String fireAuthToken = String.valueOf(data.get("token"));
                                    // The page key, channel key and token are embedded in the
                                    // board URL as query parameters.
                                    String boardURL = "https://console.main.example/board/update?pkey=" + rapoChannelPage.getKey() + "&ckey=" + rapoChannelPage.getChKey() + "&ukey=" + fireAuthToken + "&popup=board&skey=" + Helper.getRandNum(99, 999999);

                                    progressBarMain.setVisibility(View.GONE);
                                    Intent intent = new Intent(mContext, RapoWebURLWebView.class);
                                    intent.putExtra("channel_key", rapoChannelPage.getChKey());
                                    intent.putExtra("page_key", rapoChannelPage.getKey());
                                    // The board key is the page key itself.
                                    intent.putExtra("board_key", rapoChannelPage.getKey());
                                    intent.putExtra("user_id", loggedInUserId);
                                    intent.putExtra("req_for", "board");
                                    intent.putExtra("url", boardURL);
                                    mContext.startActivity(intent);
                                } else {
                                    progressBarMain.setVisibility(View.GONE);
                                }
                            } else {
                                progressBarMain.setVisibility(View.GONE);
                                // Task failed with an exception
                            }
                        } catch (Exception e) {
                            progressBarMain.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns the user's role in the channel, or 0 if the logged-in user is not in the member
     * list.
     */
    public int getChannelRole(final RapoChannel rapoChannel){
        RapoChannelTeamMember tmpMember = new RapoChannelTeamMember();
        int channelRole = 0;
        tmpMember.setKey(loggedInUserId);
        // contains and indexOf use equals. The temporary member, which carries only the user key,
        // matches a real member only if RapoChannelTeamMember equality is based on the key.
        if(rapoChannel.getMemberList().contains(tmpMember)){
            channelRole = rapoChannel.getMemberList().get(rapoChannel.getMemberList().indexOf(tmpMember)).getChannelRole();
        }
        return channelRole;
    }

    @Override
    public void openActiveChat(final RapoChannelPage channelPage) {
        // The local database is checked first. Firestore is queried only when no active chat for
        // the page is stored locally.
        final RapoChannelDAO channelDAO = RapoChannelDAO.getInstance(dbHelper);
        final RapoChannel channel = channelDAO.getRapoChannelByKey(channelPage.getChKey());
        RapoChat rapoChat = channelDAO.getPageActiveChat(channelPage.getKey());
        Log.d("@StartNewPageChat",rapoChat+"##"+channelPage.getKey()+"#"+channelPage.getChKey());
        if(rapoChat != null) {
            openChat(channelPage, rapoChat);
        }else{
            // Looks for one open conversation (status 1) on this page in which the logged-in user
            // is flagged with 1 under users_e.
            firebaseFirestore.collection("page_conversations")
                    .whereEqualTo("users_e."+loggedInUserId, 1)
                    .whereEqualTo("pagekey", channelPage.getKey())
                    .whereEqualTo("status", 1)
                    .limit(1)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            Log.d("@StartNewPageChat","On Complete!!!"+task);
                            try{
                                if (task.isSuccessful()) {
                                    Map<String, Object> data = null;
                                    Log.d("@StartNewPageChat","On Complete!!!"+task.getResult().size());
                                    // An empty result starts a new page chat. A returned document
                                    // is added as chat data instead.
                                    if(task.getResult().size() > 0) {
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            if (document.exists()) {
                                                String pageChatId = document.getId();
                                                data = (HashMap<String, Object>) document.getData();
                                                addChatData(channel, channelPage, channelDAO, pageChatId,data,document);
                                            } else {
                                                Log.d("@StartNewPageChat","Document not exist!!! Need to start new chat!!!");
                                                startNewPageChat(channel,channelPage);
                                            }
                                        }
                                    }else{
                                        startNewPageChat(channel,channelPage);
                                    }
                                } else {
                                    Log.d("@StartNewPageChat","Error!!! Document not exist!!! Need to start new chat!!!");
                                    Log.d("@RapoMainDebug", "Error :" + task.getException().getMessage());
                                }
                            }catch(Exception e){
                                Toast.makeText(mContext, "Error:"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

}
