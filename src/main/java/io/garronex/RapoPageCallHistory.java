/*
 * Shows the call-service details of one channel page, as returned by the "getPageInfo" Firebase
 * callable: a share URL, a QR code image and the teams that serve the page, each with its members.
 * onCreate reads the session user, opens the DAO singletons and loads time zones, then initUI
 * binds views and initData looks up the channel and page from intent extras. When the channel
 * exists, getPageDetailsAndDisplay sends the request, builds team and member models from the reply
 * and hands them to the adapter. Each member's picture comes from local sources first and
 * otherwise from downloadMemberImage, which fills it in later on a background thread and refreshes
 * the adapter. onResume and onPause register and unregister the receiver that drives the offline
 * banner.
 */
package io.garronex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoPageTeamsAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.util.NetworkUtil;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RapoPageCallHistory extends BaseAppCompatActivity {

    private static final String LOG_TAG = "@CallHistory";

    private Context mContext;
    private SharedPreferences mSession;
    private FirebaseFunctions mFunctions;
    /**
     * Session account id read from "rapoAccountKey" in onCreate, or null when the session lacks
     * it. It is compared with member keys to pick the account's own photo and is passed to the
     * adapter.
     */
    private static String loggedInUserId=null;

    private TextView labelNoInternet;
    private ImageView imgGoBack;
    private TextView labelCallChannelTitle;
    private TextView labelCallPageTitle;
    private LinearLayout panelNoCalls;
    private RecyclerView channelConversationListView;
    private LinearLayout panelPageCallListBottom;
    private TabLayout tabPageCalls;
    private ImageView btnCallShare;
    private ProgressBar chatListProgressbar;

    private LinearLayout panelShareThisPage;
    private TextView labelClick2ChatURL;
    private ImageView btnClick2ChatViaCopy;
    private ImageView btnClick2ChatViaShare;
    private ImageView btnClick2ChatViaForward;
    private WebView webviewScan2ChatQRCode;
    private ImageView btnShareQRCode;
    private ImageView btnSendQRCode;
    private TextView labelPageServedTeams;
    private RecyclerView listPageTeams;

    private RapoDBHelper dbHelper;
    private ContactDAO contactDAO;
    /**
     * Set in onCreate from the singleton getter, then used for the channel, page, time zone and
     * team member lookups.
     */
    private static RapoChannelDAO channelDAO;
    private UserAccountDAO userAccountDAO;
    private UserAccount userAccount;

    /**
     * The empty initial list is replaced in onCreate by the DAO's time zones, which reach the
     * adapter unchanged.
     */
    private List<TimeZone> timeZones =new ArrayList<>();

    private String channelFBId;
    private String selPageFBID;
    private String selTabType;
    private RapoChannel channel;
    private RapoChannelPage channelPage;

    /**
     * Stays null until a successful page-info reply, which is why the image download callback
     * checks it before notifying.
     */
    private RapoPageTeamsAdapter rapoPageTeamsAdapter;

    private FirebaseHelper firebaseHelper;

    /**
     * Toggles the offline banner on "io.garronex.call" broadcasts. Only a "receiver" of
     * "network_status" (any case) is handled. A data bundle with "status" 0 shows the banner; a
     * missing bundle or status hides it.
     */
    private BroadcastReceiver pageCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle receiverData = intent.getExtras();
            if(receiverData!=null){
                try {
                    if(receiverData.containsKey("receiver")){
                        Log.d("@ChatDebug","Receiver :"+receiverData.getString("receiver"));
                        if(receiverData.getString("receiver").equalsIgnoreCase("network_status")){

                            try{
                                Bundle bundle =receiverData.getBundle("data");
                                if(bundle!=null && bundle.containsKey("status") && bundle.getInt("status") == 0){
                                    labelNoInternet.setVisibility(View.VISIBLE);
                                }else{
                                    labelNoInternet.setVisibility(View.GONE);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_page_call_history);
        mContext=RapoPageCallHistory.this;

        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();

        // Read before the account lookup below, which is keyed by this id.
        loggedInUserId = mSession.getString("rapoAccountKey", null);
        mFunctions = FirebaseFunctions.getInstance();
        firebaseHelper=new FirebaseHelper(mContext);

        dbHelper= RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO=UserAccountDAO.getInstance(dbHelper);
        contactDAO=ContactDAO.getInstance(dbHelper);
        channelDAO= RapoChannelDAO.getInstance(dbHelper);
        // Only the photo of this account is used, and only for the team member whose key matches
        // the session id.
        userAccount=userAccountDAO.getUserAccount(loggedInUserId);
        timeZones=channelDAO.getTimeZones();

        // initUI must run first, because initData writes to the title labels and the progress bar
        // that initUI binds.
        initUI();
        initData();
    }

    private void initUI() {

        labelNoInternet = (TextView)findViewById(R.id.labelNoInternet);
        imgGoBack = (ImageView)findViewById(R.id.imgGoBack);
        labelCallChannelTitle = (TextView)findViewById(R.id.labelCallChannelTitle);
        labelCallPageTitle = (TextView)findViewById(R.id.labelCallPageTitle);
        panelNoCalls = (LinearLayout)findViewById(R.id.panelNoCalls);
        channelConversationListView = (RecyclerView)findViewById(R.id.channelConversationListView);
        panelPageCallListBottom = (LinearLayout)findViewById(R.id.panelPageCallListBottom);
        tabPageCalls = (TabLayout)findViewById(R.id.tabPageCalls);
        btnCallShare = (ImageView) findViewById(R.id.btnCallShare);
        chatListProgressbar = (ProgressBar) findViewById(R.id.chatListProgressbar);
        panelShareThisPage = (LinearLayout) findViewById(R.id.panelShareThisPage);
        labelClick2ChatURL = (TextView) findViewById(R.id.labelClick2ChatURL);
        btnClick2ChatViaCopy = (ImageView) findViewById(R.id.btnClick2ChatViaCopy);
        btnClick2ChatViaShare = (ImageView) findViewById(R.id.btnClick2ChatViaShare);
        btnClick2ChatViaForward = (ImageView) findViewById(R.id.btnClick2ChatViaForward);
        webviewScan2ChatQRCode = (WebView) findViewById(R.id.webviewScan2ChatQRCode);
        btnShareQRCode = (ImageView) findViewById(R.id.btnShareQRCode);
        btnSendQRCode = (ImageView) findViewById(R.id.btnSendQRCode);

        labelPageServedTeams = (TextView) findViewById(R.id.labelPageServedTeams);
        listPageTeams = (RecyclerView) findViewById(R.id.listPageTeams);

        // The team list is vertical and not reversed, so rows appear in the order of the sorted
        // team list.
        LinearLayoutManager listPageTeamsLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        listPageTeams.setLayoutManager(listPageTeamsLayoutManager);

        initListeners();
    }

    private void initListeners() {

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RapoPageCallHistory.this.onBackPressed();
            }
        });
    }

    private void initData() {

        // With no extras nothing is loaded, and the screen keeps its layout defaults with no
        // request sent.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            selTabType=bundle.getString("sel_tab_type");
            // "page_fbid" is optional. Without it selPageFBID keeps its current value, null on a
            // fresh activity, and the page title is not set.
            if(bundle.containsKey("page_fbid")){
                selPageFBID=bundle.getString("page_fbid");
            }
            channelFBId=bundle.getString("channel_fbid");

            channel=channelDAO.getRapoChannelByKey(channelFBId);
            channelPage=channelDAO.getRapoChannelPageByKey(selPageFBID);

            // An unknown channel key also means no progress bar and no request; the page lookup
            // result is not checked here.
            if(channel!=null){
                labelCallChannelTitle.setText(channel.getTitle());
                if(channelPage != null){
                    labelCallPageTitle.setText(channelPage.getTitle());
                }

                // Shown before the asynchronous call. Every branch of the completion listener and
                // both catch blocks hide it again.
                chatListProgressbar.setVisibility(View.VISIBLE);
                getPageDetailsAndDisplay();

            }
        }
    }

    private void getPageDetailsAndDisplay() {

        try{
            // The payload holds the channel key, the page key and the fixed service name "call".
            // If channelPage is null, getKey throws and the outer catch below reports it.
            Map<String,Object> pageInfoData = new HashMap<>();
            pageInfoData.put("chkey", channel.getKey());
            pageInfoData.put("pagekey", channelPage.getKey());
            pageInfoData.put("service", "call");

            Log.d("@PageInfoDebug",String.valueOf(pageInfoData));

            // The call is asynchronous. Without an executor, Tasks runs the completion listener on
            // the main thread, so the views can be updated directly inside it.
            mFunctions
                    .getHttpsCallable("getPageInfo")
                    .call(pageInfoData)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try{
                            if (task.isSuccessful()) {
                                // The reply is expected to be a map. A different type makes this
                                // cast throw into the catch at the end of the listener.
                                HashMap<String, Object> hashMapResult =  (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@PageInfoDebug",String.valueOf(hashMapResult));

                                // "ok" is matched case-sensitively here. A reply without a
                                // "status" entry makes toString throw, which ends in the error
                                // toast from the inner catch.
                                if (hashMapResult!=null && hashMapResult.get("status").toString().equals("ok")) {

                                    String shareUrl=hashMapResult.get("share_url").toString();

                                    List<RapoChannelTeam> teamList=new ArrayList<>();
                                    // Keys are team ids and each value is a map of that team's
                                    // fields. Every field read below must be present, or toString
                                    // throws and the whole reply is dropped.
                                    Map<String, Object> teams = (HashMap) hashMapResult.get("teams");


                                    for (Map.Entry<String, Object> team : teams.entrySet()) {
                                        String teamFBId=team.getKey();
                                        Map<String, Object> teamInfo = (HashMap) team.getValue();
                                        RapoChannelTeam channelTeam=new RapoChannelTeam();
                                        channelTeam.setChId(channel.getId());
                                        channelTeam.setChKey(channel.getKey());
                                        channelTeam.setKey(teamFBId);
                                        // Every team built from this reply is tagged with service
                                        // code 2.
                                        channelTeam.setService(2);
                                        channelTeam.setName(teamInfo.get("title").toString());
                                        channelTeam.setColorCode(teamInfo.get("color_code").toString());

                                        // These four fields are stored as the toString text of
                                        // whatever structure the reply holds; they are not parsed
                                        // here.
                                        channelTeam.setLocationsData(teamInfo.get("countries").toString());
                                        channelTeam.setLanguagesData(teamInfo.get("languages").toString());
                                        channelTeam.setWebsitesData(teamInfo.get("visitors").toString());
                                        channelTeam.setTimeslotsData(teamInfo.get("timeslots").toString());

                                        Map<String, Object> teamMembers = (HashMap) teamInfo.get("members");
                                        for (Map.Entry<String, Object> teamMember : teamMembers.entrySet()) {
                                            String memberFBID=teamMember.getKey();

                                            Map<String, Object> teamMemInfo = (HashMap) teamMember.getValue();
                                            RapoChannelTeamMember channelTeamMember=new RapoChannelTeamMember();
                                            channelTeamMember.setKey(memberFBID);
                                            channelTeamMember.setTeamKey(teamFBId);
                                            channelTeamMember.setName(teamMemInfo.get("name").toString());
                                            channelTeamMember.setColorCode(teamMemInfo.get("color_code").toString());
                                            // availability, status and role must be integer text,
                                            // for example "1". Any other value throws
                                            // NumberFormatException and aborts the whole result,
                                            // not just this member.
                                            channelTeamMember.setAvailability(Integer.parseInt(teamMemInfo.get("availability").toString()));
                                            channelTeamMember.setStatus(Integer.parseInt(teamMemInfo.get("status").toString()));
                                            channelTeamMember.setLogoUrl(teamMemInfo.get("logo_url").toString());
                                            // Each member's picture is looked up in order, and
                                            // each step runs only while the logo is still null.
                                            // The order is the session account photo for the
                                            // current user, then the contact thumbnail by key,
                                            // then a stored team member's logo, and last a network
                                            // download.
                                            if(channelTeamMember.getKey().equals(loggedInUserId)){
                                                if(userAccount.getPhoto()!=null){
                                                    channelTeamMember.setLogo(userAccount.getPhoto());
                                                }
                                            }
                                            if(channelTeamMember.getLogo()==null){
                                                Contact contact=contactDAO.getContactByRuId(channelTeamMember.getKey());
                                                if(contact!=null && contact.getPhotoThumbnail()!=null){
                                                    channelTeamMember.setLogo(contact.getPhotoThumbnail());
                                                }
                                            }
                                            if(channelTeamMember.getLogo()==null){
                                                RapoChannelTeamMember teamMemberInfo=channelDAO.getRapoChannelTeamMemberByKey(channelTeamMember.getKey());
                                                if(teamMemberInfo!=null && teamMemberInfo.getLogo()!=null){
                                                    channelTeamMember.setLogo(teamMemberInfo.getLogo());
                                                }
                                            }
                                            if(channelTeamMember.getLogo()==null){
                                                // The download is asynchronous, so the member is
                                                // added below with a null logo that is filled in
                                                // later.
                                                downloadMemberImage(channelTeamMember);
                                            }
                                            channelTeamMember.setRole(Integer.parseInt(teamMemInfo.get("role").toString()));
                                            channelTeam.getMemberList().add(channelTeamMember);
                                        }

                                        // Members are sorted within each team. The teams are
                                        // sorted only after the count label is set, which does not
                                        // depend on order.
                                        Collections.sort(channelTeam.getMemberList(), RapoChannelTeamMember.OrderByNameASC);
                                        teamList.add(channelTeam);
                                    }

                                    labelClick2ChatURL.setText(shareUrl);
                                    // The count is the number of entries in "teams"; for example,
                                    // three teams give "THIS PAGE IS SERVED BY TEAMS(3)".
                                    labelPageServedTeams.setText("THIS PAGE IS SERVED BY TEAMS("+teamList.size()+")");
                                    Collections.sort(teamList, RapoChannelTeam.OrderByNameDESC);
                                    rapoPageTeamsAdapter = new RapoPageTeamsAdapter(RapoPageCallHistory.this, loggedInUserId, timeZones, teamList);
                                    listPageTeams.setAdapter(rapoPageTeamsAdapter);

                                    // The QR image address is the fixed prefix, the page key and a
                                    // fixed suffix, and the WebView loads it.
                                    String qrCodeUrl="https://console.vendor.example/pagecallqrcode/"+channelPage.getKey()+".96";
                                    webviewScan2ChatQRCode.loadUrl(qrCodeUrl);

                                    // On success the share button is hidden, while the no-calls
                                    // panel and the share panel are shown.
                                    btnCallShare.setVisibility(View.GONE);
                                    panelNoCalls.setVisibility(View.VISIBLE);
                                    panelShareThisPage.setVisibility(View.VISIBLE);
                                    chatListProgressbar.setVisibility(View.GONE);

                                } else {
                                    chatListProgressbar.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Error : page info unavailable", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                chatListProgressbar.setVisibility(View.GONE);
                                // Reached when the callable itself fails, for example on a network
                                // or function error; the exception message is shown in the toast.
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception ex){
                            chatListProgressbar.setVisibility(View.GONE);
                            ex.printStackTrace();
                            Toast.makeText(mContext, "Error :"+ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        }
                    });
        }catch (Exception ex){
            chatListProgressbar.setVisibility(View.GONE);
            ex.printStackTrace();
            Toast.makeText(mContext, "Error :"+ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches a member's logo from its logo_url with the shared OkHttp client; a null or empty URL
     * is skipped. The callbacks run on an OkHttp worker thread, so the bitmap is set there and
     * only the adapter refresh is posted to the UI thread. Because the member object is the same
     * one held in the adapter's team list, notifying the adapter shows the new picture.
     */
    private void downloadMemberImage(final RapoChannelTeamMember channelTeamMember) {

        try{
            if(channelTeamMember.getLogoUrl()!=null && channelTeamMember.getLogoUrl().length()>0){
                Request imageRequest = new Request.Builder()
                        .url(channelTeamMember.getLogoUrl())
                        .build();

                Call imageDwnCall = OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(imageRequest);
                imageDwnCall.enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {

                    }

                    // This is called for any HTTP response, including error codes. The body is
                    // decoded either way.
                    @Override public void onResponse(Call call, Response response) throws IOException {

                        try{
                            InputStream inputStream = response.body().byteStream();
                            // decodeStream returns null for bytes that are not an image, and in
                            // that case the member keeps a null logo.
                            final Bitmap logoBmp =  BitmapFactory.decodeStream(inputStream);
                            channelTeamMember.setLogo(logoBmp);
                            RapoPageCallHistory.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(rapoPageTeamsAdapter!=null){
                                        rapoPageTeamsAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            inputStream.close();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try{
            // Sets the banner from the current connectivity state, so the screen is correct before
            // any broadcast arrives.
            if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                labelNoInternet.setVisibility(View.VISIBLE);
            } else {
                labelNoInternet.setVisibility(View.GONE);
            }

            // Registered as not exported, so only broadcasts from this app with this action reach
            // the receiver. It stays registered only between onResume and onPause.
            ContextCompat.registerReceiver(this, pageCallReceiver, new IntentFilter("io.garronex.call"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
        try{
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // for example when registration failed in onResume; the catch absorbs it.
            unregisterReceiver(pageCallReceiver);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
