package io.garronex;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import io.garronex.model.RapoCallQueue;
import io.garronex.model.RapoCallQueueUser;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChatQueue;
import io.garronex.service.TrackMeService;
import io.garronex.util.BasicTimers;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RapoMain extends BaseAppCompatActivity  implements
        RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,
        RapoChatQueueDialogFragment.ChatQueueHandler,
        RapoCallQueueDialogFragment.CallQueueHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler,
        RapoNotificationsDialogFragment.NotificationHandler{

    private Context mContext;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private String fbToken;
    private String personalChannelId;

    private String[] mainTabs={"BUSINESS", "PERSONAL"};

    //TASK HANDLES
    private BasicTimers.TaskHandle connectedTimer;
    private TextView labelCallTimer;

    private String personalCalleeKey;
    private RapoChannelPage permissionChannelPage;
    private String permissionChTitle,permissionDelCall;

    private boolean isVersionCheckDone;

    private RapoMainViewPagerAdapter rapoMainViewPagerAdapter;

    /**
     * Drops any running timer first, so a call from a user whose platform is "a" also stops the
     * display. A user not found in the call's user list keeps the default "a" and gets no timer.
     */
    private void startCallTimerByConnectedTime(final RapoCallQueue firstCall){
        if(connectedTimer!=null){
            connectedTimer.invalidate();
            connectedTimer=null;
        }
        String myPlatform="a";
        for (RapoCallQueueUser user:firstCall.getCallQueueUserList()) {
            if(user.getUserId().equals(loggedInUserId)){
                myPlatform=user.getPlatform();
                break;
            }
        }
        if(!myPlatform.equals("a")){
            // Ticks every 1000 ms and writes nothing until the call has a positive connected
            // timestamp in the past.
            connectedTimer = BasicTimers.setInterval(new Runnable() {
                @Override
                public void run() {
                    long connectedTS=firstCall.getConnectedTimestamp();
                    if(connectedTS>0){
                        long diff=System.currentTimeMillis()-connectedTS;
                        if(diff>0){
                            long mins = TimeUnit.MILLISECONDS.toMinutes(diff);
                            // Seconds are the total minus the whole minutes. For example, diff
                            // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as
                            // "02:05".
                            long secs = TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff));
                            // Each part is zero-padded below 10. Minutes are not wrapped into
                            // hours, so 75 minutes shows as "75:xx".
                            labelCallTimer.setText((mins<10?"0"+mins:""+mins)+":"+(secs<10?"0"+secs:""+secs));
                            labelCallTimer.setVisibility(View.VISIBLE);

                        }
                    }
                }
            },1000);
        }
    }

    /**
     * The stored value is one JSON object keyed by queue key. A missing required field throws, and
     * the list keeps whatever was added before it. An empty object yields an empty list, because
     * names() returns null and the exception is caught.
     */
    private List<RapoChatQueue> getChatQueueList(){
        List<RapoChatQueue> chatQueueList=new ArrayList<>();
        try{
            String chatQueueListStr=mSession.getString("chat_queue_list",null);
            if(chatQueueListStr!=null){
                Log.w("@ChatQueue",String.valueOf(chatQueueListStr));
                JSONObject chatQueueObject=new JSONObject(chatQueueListStr);
                for(int i=0;i<chatQueueObject.names().length();i++){
                    String chatQueueKey=chatQueueObject.names().getString(i);
                    JSONObject chatQueueValueObj =chatQueueObject.getJSONObject(chatQueueObject.names().getString(i));
                    Log.d("@ChatDebug",chatQueueKey+"##"+chatQueueValueObj.toString());

                    RapoChatQueue chatQueue=new RapoChatQueue();
                    chatQueue.setKey(chatQueueKey);
                    chatQueue.setChKey(chatQueueValueObj.getString("channel_id"));
                    chatQueue.setChanneTitle(chatQueueValueObj.getString("chname"));
                    chatQueue.setPageKey(chatQueueValueObj.getString("pagekey"));
                    chatQueue.setPageTitle(chatQueueValueObj.getString("pagetitle"));
                    chatQueue.setConKey(chatQueueValueObj.getString("conversation_id"));
                    chatQueue.setUserId(chatQueueValueObj.getString("user_id"));
                    chatQueue.setUserName(chatQueueValueObj.getString("user_name"));
                    chatQueue.setUserThumbnailURL(chatQueueValueObj.getString("user_thumb"));
                    chatQueue.setUserColor(chatQueueValueObj.getString("user_color"));
                    // Action is optional and left null when absent.
                    chatQueue.setAction(chatQueueValueObj.has("action")?chatQueueValueObj.getString("action"):null);
                    chatQueueList.add(chatQueue);
                }
            }
        }catch (Exception e){e.printStackTrace();}
        return chatQueueList;
    }

    // Builds the queue sorted by start time, with the active or connected call placed first
    private List<RapoCallQueue> getCallQueueList(String act){
        List<RapoCallQueue> callQueueList=new ArrayList<>();
        try{
            String callQueueListStr;
            // The "chat" action reads the chat queue instead of the call queue, using the same
            // call-queue parsing.
            if(act!=null && act.equals("chat")){
                callQueueListStr=mSession.getString("chat_queue_list",null);
            }else{
                callQueueListStr=mSession.getString("call_queue_list",null);
            }
            if(callQueueListStr!=null){
                JSONObject callQueueObject=new JSONObject(callQueueListStr);
                RapoCallQueue activeCall=null;
                for(int i=0;i<callQueueObject.names().length();i++){
                    String callQueueKey=callQueueObject.names().getString(i);
                    JSONObject callQueueValueObj =callQueueObject.getJSONObject(callQueueObject.names().getString(i));
                    Log.d("@CallDebug",callQueueKey+"##"+callQueueValueObj.toString());

                    RapoCallQueue callQueue=new RapoCallQueue();
                    callQueue.setKey(callQueueKey);
                    callQueue.setChKey(callQueueValueObj.getString("channel_id"));
                    callQueue.setChannelTitle(callQueueValueObj.getString("chname"));
                    callQueue.setPageKey(callQueueValueObj.getString("pagekey"));
                    callQueue.setPageTitle(callQueueValueObj.getString("pagetitle"));
                    callQueue.setUserId(callQueueValueObj.getString("user_id"));
                    callQueue.setUserName(callQueueValueObj.getString("user_name"));
                    callQueue.setUserThumbnailURL(callQueueValueObj.getString("user_thumb"));
                    callQueue.setUserColor(callQueueValueObj.getString("user_color"));
                    callQueue.setConKey(callQueueValueObj.getString("conversation_id"));
                    callQueue.setStartTime(callQueueValueObj.getLong("cr_date"));
                    if(callQueueValueObj.has("call_cat")){
                        callQueue.setCallCategory(callQueueValueObj.getString("call_cat"));
                    }
                    if(callQueueValueObj.has("cts")){
                        callQueue.setConnectedTimestamp(callQueueValueObj.getLong("cts"));
                    }
                    int isRing=0;
                    // Both branches read call_cat, so it is effectively required. A missing value
                    // throws, ends parsing, and returns only the entries added so far.
                    if(callQueueValueObj.has("qstatus") && !callQueueValueObj.getString("call_cat").equals("p")){
                        JSONArray qStatusArray=callQueueValueObj.getJSONArray("qstatus");
                        for(int idx=0;idx<qStatusArray.length();idx++){
                            JSONObject qStatusObj = qStatusArray.getJSONObject(idx);
                            // The call is marked as ringing when any qstatus entry has head_staus
                            // equal to 1. The key is read exactly as spelled here.
                            if(qStatusObj.getInt("head_staus")==1){
                                isRing=1;
                                break;
                            }
                        }
                    }else{
                        callQueue.setCallCategory(callQueueValueObj.getString("call_cat"));
                    }
                    callQueue.setRingStatus(isRing);
                    if(callQueueValueObj.has("duser")){
                        callQueue.setDisconnectedBy(callQueueValueObj.getString("duser"));
                    }
                    if(callQueueValueObj.has("qcount")){
                        callQueue.setYouAreInQueue(callQueueValueObj.getInt("qcount"));
                    }
                    if(callQueueValueObj.has("status")){
                        callQueue.setCallStatus(callQueueValueObj.getString("status"));
                    }
                    if(callQueueValueObj.has("huser")){
                        callQueue.sethUser(callQueueValueObj.getString("huser"));
                    }
                    callQueue.setCallType(callQueueValueObj.getInt("call_type"));

                    JSONObject callQueueUserObj = callQueueValueObj.getJSONObject("users");
                    if(callQueueUserObj !=null){
                        for(int j = 0; j< callQueueUserObj.names().length(); j++){
                            String userKey=callQueueUserObj.names().getString(j);

                            JSONObject chatQueueUserValueObj = callQueueUserObj.getJSONObject(userKey);

                            RapoCallQueueUser user=new RapoCallQueueUser();
                            user.setUserId(userKey);
                            user.setType(chatQueueUserValueObj.getInt("type"));
                            user.setMuteStatus(chatQueueUserValueObj.has("mute")?chatQueueUserValueObj.getInt("mute"):0);
                            // Missing user fields get defaults: mute 0, platform "a", and empty
                            // strings for name, logo and colour. The startCallTimerByConnectedTime
                            // check treats "a" as its default platform.
                            user.setPlatform(chatQueueUserValueObj.has("platform")?chatQueueUserValueObj.getString("platform"):"a");
                            user.setName(chatQueueUserValueObj.has("name")?chatQueueUserValueObj.getString("name"):"");
                            user.setLogoURL(chatQueueUserValueObj.has("logo_url")?chatQueueUserValueObj.getString("logo_url"):"");
                            user.setColorCode(chatQueueUserValueObj.has("color_code")?chatQueueUserValueObj.getString("color_code"):"");

                            callQueue.getCallQueueUserList().add(user);
                        }
                    }
                    // Only one entry is kept as the pinned call. If several are "active",
                    // "connected" or call type 1, the last one parsed wins, and earlier matches
                    // appear nowhere in the returned list.
                    if(((callQueue.getCallStatus()!=null && (callQueue.getCallStatus().equals("active")||callQueue.getCallStatus().equals("connected")))||callQueue.getCallType()==1)){
                        activeCall=callQueue;
                    }else{
                        callQueueList.add(callQueue);
                    }

                    RapoChannel channel=new RapoChannel();
                    channel.setKey(callQueue.getChKey());
                }
                // Only the waiting entries are sorted by timestamp. The pinned call is inserted
                // afterwards so it stays at index 0 whatever its start time.
                if(callQueueList.size()>0){
                    Collections.sort(callQueueList, RapoCallQueue.sortByTimestampAsc);
                }
                if(activeCall!=null){
                    callQueueList.add(0,activeCall);
                }
            }
        }catch (Exception e){e.printStackTrace();Log.d("@CallDebug","Error ::"+ e.getMessage());}
        return callQueueList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("@ChannelDelete",resultCode+"#"+requestCode+" == 2122");
        // Only 2122 checks RESULT_OK. The 2123 and 5444 branches act on any result code as long as
        // data is present.
        if(requestCode == 2122 && resultCode==RESULT_OK && data!=null){
            Log.d("@ChannelDelete",String.valueOf(data));
            String action=data.getStringExtra("action");
            if(action!=null && action.equals("delete")){
                String channelFBId=data.getStringExtra("channel_fbid");
                Log.d("@ChannelDelete","#"+channelFBId);
                if(channelFBId!=null){
                    // Assumes the business tab, position 0, is currently instantiated.
                    // getRegisteredFragment returns null once the adapter has destroyed it.
                    RapoMainBusinessFragment businessFragment=(RapoMainBusinessFragment)rapoMainViewPagerAdapter.getRegisteredFragment(0);
                    businessFragment.deleteChannel(channelFBId);
                }
            }
        }else if(requestCode == 2123 && data!=null){
            String action=data.getStringExtra("action");
            if(action!=null && action.equals("delete")){
                String channelFBId=data.getStringExtra("channel_fbid");
                String pageFBId=data.getStringExtra("page_fbid");
                Log.d("@RapoMainDebug","Page deleted!!!"+channelFBId+"##"+pageFBId);
                if(channelFBId!=null && pageFBId!=null){
                    RapoMainBusinessFragment businessFragment=(RapoMainBusinessFragment)rapoMainViewPagerAdapter.getRegisteredFragment(0);
                    businessFragment.deleteChannelPage(channelFBId,pageFBId);
                }
            }
        }else if(requestCode == 5444 && data!=null){
            try{
                // The scanner returns a JSON string. Only type "join", compared
                // case-insensitively, is acted on, and its "key" goes to joinLinkHandler.
                JSONObject scanResponse=new JSONObject(data.getStringExtra("data"));
                if(scanResponse.has("type") && (scanResponse.getString("type").equalsIgnoreCase("join"))){
                    joinLinkHandler(scanResponse.getString("key"));
                }
            }catch (Exception e){e.printStackTrace();}
        }
        // Runs after local handling so the base class still routes results to fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 8888){
            if(grantResults.length==1
                    && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Intent intent=new Intent(mContext,RapoQRCodeScanner.class);
                intent.putExtra("loggedInUserId",loggedInUserId);
                intent.putExtra("for", "web");
                startActivity(intent);
            }else{
                Toast.makeText(mContext,"Permissions are needed!!!",Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == 5444){
            if(grantResults.length==1
                    && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Intent intent=new Intent(mContext,RapoScanToConnect.class);
                intent.putExtra("loggedInUserId",loggedInUserId);
                intent.putExtra("for", "scan");
                // Started for result with the same code, 5444, so the scan comes back to the 5444
                // branch of onActivityResult.
                startActivityForResult(intent,5444);
            }else{
                Toast.makeText(mContext,"Permissions are needed!!!",Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == 11111){
            // All five grants are required. The call is replayed with the title, page and delete
            // value stored in the fields before the permission request.
            if(grantResults.length==5
                    && grantResults[0]== PackageManager.PERMISSION_GRANTED
                    && grantResults[1]== PackageManager.PERMISSION_GRANTED
                    && grantResults[2]== PackageManager.PERMISSION_GRANTED
                    && grantResults[3]== PackageManager.PERMISSION_GRANTED
                    && grantResults[4]== PackageManager.PERMISSION_GRANTED){
                makeAPageCall(permissionChTitle,permissionChannelPage,permissionDelCall);
            }else{
                Toast.makeText(mContext,"Permissions are needed!!!",Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == 22222){
            if(grantResults.length==5
                    && grantResults[0]== PackageManager.PERMISSION_GRANTED
                    && grantResults[1]== PackageManager.PERMISSION_GRANTED
                    && grantResults[2]== PackageManager.PERMISSION_GRANTED
                    && grantResults[3]== PackageManager.PERMISSION_GRANTED
                    && grantResults[4]== PackageManager.PERMISSION_GRANTED){
                // Uses the callee key stored before the permission request was made.
                makePersonalCall(personalCalleeKey);
            }else{
                Toast.makeText(mContext,"Permissions are needed!!!",Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == 4325){
            // Both grants are needed, then GPS must be on before tracking starts. A denial here
            // shows no message.
            if(grantResults.length==2
                    && grantResults[0]== PackageManager.PERMISSION_GRANTED
                    && grantResults[1]== PackageManager.PERMISSION_GRANTED){
                boolean gps_enabled = false;
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if(lm!=null)
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(!gps_enabled)
                    Toast.makeText(mContext,"Turn on GPS",Toast.LENGTH_SHORT).show();
                else{
                    Intent serviceIntent=new Intent(this, TrackMeService.class);
                    serviceIntent.setAction("START_TRACK");
                    startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public void acceptChannelPageRequest(RapoChannelPage channelPage) {

    }

    @Override
    public void rejectChannelPageRequest(RapoChannelPage channelPage) {

    }

    @Override
    public void openActiveCircle(RapoChannelPage channelPage) {

    }

    @Override
    public void downloadPendingChannelPages() {

    }

    @Override
    public void ringStatusUpdate() {

    }

    @Override
    public void closePersonalInviteDialog() {

    }

    @Override
    public void reloadNotificationList() {

    }

    private class RapoMainViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * These keys index registeredFragments by position and must stay the same length and order
         * as mainTabs, which sets getCount.
         */
        String [] tabs={"business", "personal"};

        /**
         * Tracks the live fragment per tab so the activity can call into it. Entries are removed
         * in destroyItem, so a lookup can return null.
         */
        private Map<String, Fragment> registeredFragments=new HashMap<>();
        public RapoMainViewPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i){
                case 0:
                    return RapoMainBusinessFragment.newInstance(loggedInUserId,fbToken);
                case 1:
                    return RapoMainPersonalFragment.newInstance(loggedInUserId,personalChannelId);
            }
            // Unreachable while getCount returns 2, since only positions 0 and 1 are requested.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment=(Fragment) super.instantiateItem(container,position);
            // Records both newly created and restored fragments, since super.instantiateItem
            // returns whichever the FragmentManager holds.
            registeredFragments.put(tabs[position],fragment);
            return fragment;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(tabs[position]);
            super.destroyItem(container, position, object);
        }
        public Fragment getRegisteredFragment(int position){
            return registeredFragments.get(tabs[position]);
        }
        @Override
        public int getCount() {
            return mainTabs.length;
        }

        public View getTabView(final int position) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.main_tab_item, null);
            TextView txtTabCount = v.findViewById(R.id.txtTabCount);
            TextView txtSubTabTitle = v.findViewById(R.id.txtSubTabTitle);

            // The first tab starts in the selected colour.
            if(position==0){
                txtSubTabTitle.setText(mainTabs[position]);
                txtSubTabTitle.setTextColor(ContextCompat.getColor(mContext,R.color.tabSelectColor));
            }else{
                txtSubTabTitle.setText(mainTabs[position]);
            }
            return v;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mainTabs[position];
        }
    }

    private class VersionValueListener implements ValueEventListener {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                try{
                    String currentAppVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                    int currentAppVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    // Expects appversion, version, action, wdays and wts. Any missing key throws
                    // on toString and is caught below.
                    HashMap<String,Object> versionObject=(HashMap<String, Object>) dataSnapshot.getValue();
                    String appversion=versionObject.get("appversion").toString();
                    int version=Integer.parseInt(versionObject.get("version").toString());
                    int action=Integer.parseInt(versionObject.get("action").toString());
                    int wdays=Integer.parseInt(versionObject.get("wdays").toString());
                    long wts=Long.parseLong(String.valueOf(versionObject.get("wts")));

                    Log.d("@AppVersion","Server:"+appversion+"@"+currentAppVersionCode+"##"+version);
                    // Version codes: equal means no update. A difference of exactly one uses the
                    // snapshot's own action values, and a larger gap asks the server. A negative
                    // gap, where the installed build is newer, does nothing. For example,
                    // installed 41 and server 42 goes straight to the handler, while server 44
                    // posts version=41.
                    if(currentAppVersionCode!=version){
                        if(version-currentAppVersionCode==1){
                            onVersionChangeHandler(appversion,action,wdays,wts);
                        }else if(version-currentAppVersionCode>1){
                            FormBody requestBody = new FormBody.Builder()
                                    .add("version",""+currentAppVersionCode)
                                    .build();
                            Request request = new Request.Builder().url("https://www.app.example/androidapp/getStatus").post(requestBody).build();
                            OKHttpSingleTon.getInstance(mContext.getApplicationContext()).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                @Override public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                }
                                @Override public void onResponse(Call call, Response response) throws IOException {
                                    if (!response.isSuccessful()) {
                                        throw new IOException("Unexpected code " + response);
                                    }
                                    try{
                                        String responseStr=response.body().string();
                                        JSONObject responseObj=new JSONObject(responseStr);
                                        Log.d("@ChatNow",responseObj.toString());
                                        if(responseObj.getString("status").equalsIgnoreCase("ok")){
                                            int action=responseObj.getInt("action");
                                            int wdays=responseObj.getInt("wdays");
                                            long wts=responseObj.getLong("wts");
                                            // OkHttp runs this callback on a background thread, so
                                            // onVersionChangeHandler is reached off the main
                                            // thread on this path.
                                            onVersionChangeHandler(appversion,action,wdays,wts);
                                        }
                                    }catch (Exception e){e.printStackTrace();}
                                }
                            });

                        }
                    }else{
                        // When the versions match, a stored logout flag still forces a logout.
                        Log.d("@AppVersion","LOGOUT STATUS:"+mSession.getBoolean("is_version_update_logout", false));
                        if(mSession.getBoolean("is_version_update_logout", false)){
                            logoutHandler();
                        }
                    }
                    // The listener is removed and the flag set only after a full parse. Any
                    // missing key or bad number throws first, so the listener stays attached and
                    // isVersionCheckDone stays false.
                    dataSnapshot.getRef().removeEventListener(this);
                    isVersionCheckDone=true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    }
}
