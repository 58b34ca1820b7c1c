/*
 * Fetches a signed-in agent's pending channel and page assignments from Firebase Realtime
 * Database, stores the ones missing locally through ChannelDAO, then broadcasts a result.
 * onHandleIntent picks one of three entry points from the intent extras: every pending channel of
 * the user, one channel with all its pages, or one page of a channel already stored. Each entry
 * point reads under agent_pending_channels/<user>, and the chain continues in nested single-value
 * listeners: channel_details and rapo_channels to build a missing channel, then channel_pages to
 * build each page. Only the page step can broadcast, and only for a chain flagged as last. The
 * collected channel keys and the result code live in instance fields that all callbacks share.
 */
package io.garronex.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Runs as an IntentService, but the Firebase reads it starts finish asynchronously in listener
 * callbacks rather than inside onHandleIntent.
 */
public class DownloadPendingPageRequestService extends IntentService {
    private boolean isDownloadInit=false;
    /**
     * Copied from the intent extras on each onHandleIntent call; loggedInUserId forms every
     * agent_pending_channels path.
     */
    private String loggedInUserId,channelFBID,pageFBID;
    private String fbToken,type;
    private DatabaseReference databaseReference;
    private String personalChannelFBID;
    private final String LOG_TAG="@DwnPendChannelPages";
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private RapoDBHelper rapoDBHelper;
    private ChannelDAO channelDAO;
    /**
     * Starts as RESULT_CANCELED (0) and is set to RESULT_OK just before a broadcast; it is never
     * reset, so it stays OK for any later broadcast from the same instance.
     */
    private int result=Activity.RESULT_CANCELED;
    /**
     * Collects every channel key seen by downloadAllPendingChannelPages and is sent as the pdata
     * extra, so on the pcpa paths it stays an empty array.
     */
    private JSONArray pendingChannels=new JSONArray();

    /**
     * Android creates the service from the manifest through this no-argument constructor; the name
     * labels the worker thread.
     */
    public DownloadPendingPageRequestService() {
        super("DownloadPendingPageRequestService");
    }
    public DownloadPendingPageRequestService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            // A null intent throws here and falls into the catch below, which only logs, so
            // nothing is fetched.
            loggedInUserId=intent.getStringExtra("loggedInUserId");
            channelFBID=intent.getStringExtra("channel_fbid");
            pageFBID=intent.getStringExtra("page_fbid");
            type=intent.getStringExtra("type");
            fbToken=intent.getStringExtra("fb_token");
            rapoDBHelper = RapoDBHelper.getRapoDBInstance(this.getApplicationContext());
            channelDAO=ChannelDAO.getInstance(rapoDBHelper);
            Log.d(LOG_TAG,loggedInUserId+"##"+fbToken);
            // All reads below are child paths of this root reference.
            databaseReference=FirebaseDatabase.getInstance().getReference();
            // A pcpa request targets one channel: if the channel is not stored yet, it is built
            // first along with all its pending pages; otherwise only the named page is fetched.
            // Any other type, or none, syncs all pending channels.
            if(type!=null && type.equals("pcpa")){
                Channel channel=channelDAO.getChannelByFBId(channelFBID);
                if(channel==null){
                    downloadPendingChannelAndPages(channelFBID,type);
                }else{
                    downloadPendingPages(channel,pageFBID,type);
                }
            }else{
                downloadAllPendingChannelPages();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.d(LOG_TAG,"Error :"+e.getMessage());

        }
    }

    /**
     * synchronized covers only the registration of the listener; the callback runs later, outside
     * the lock.
     */
    private synchronized void downloadAllPendingChannelPages(){
       try {
           Log.d(LOG_TAG,"Downloading pending channels :agent_pending_channels/"+loggedInUserId);
           databaseReference.child("agent_pending_channels/"+loggedInUserId).addListenerForSingleValueEvent(new ValueEventListener() {
               @Override
               public void onDataChange(DataSnapshot dataSnapshot) {
                   // Only a map-shaped node counts; a missing node or one stored as a plain value
                   // just logs that no channels are pending.
                   if (dataSnapshot!=null&& dataSnapshot.getValue()!=null&& dataSnapshot.getValue() instanceof HashMap) {
                       Map<String, Object> channels = (HashMap<String, Object>) dataSnapshot.getValue();
                       if (channels != null) {
                           ArrayList<Map.Entry<String,Object>> entries=new ArrayList<>(channels.entrySet());
                           // Copying the entry set into a list fixes one iteration order, so this
                           // element is also the last one the loop visits, and only that channel's
                           // chain gets isLast true.
                           Map.Entry<String,Object> lastEntry=entries.get(entries.size()-1);
                           boolean isLast=false;
                           for (Map.Entry<String,Object> entry:entries) {
                               String chKey = entry.getKey();

                               Channel channel = channelDAO.getChannelByFBId(chKey);
                               // Each channel's value is a map from page key to that page's
                               // pending data, which holds role and services and is passed on
                               // unchanged.
                               HashMap<String, Object> pendingChannelPages = (HashMap<String, Object>) entry.getValue();
                               if(chKey.equals(lastEntry.getKey())){
                                   isLast=true;
                               }
                               pendingChannels.put(chKey);
                               // A channel already stored locally goes straight to its pages;
                               // otherwise the channel record is fetched and inserted first.
                               if (channel != null) {
                                   getMemberPendingChannelPages(channel, pendingChannelPages,null,isLast);
                               } else {

                                   // The whole pending map is passed as channels, so the role
                                   // lookup reads a top-level "role" entry of it. type is null, so
                                   // any broadcast uses the pending_channel_pages_downloaded
                                   // receiver.
                                   getPendingChannelAndPages(chKey, channels, pendingChannelPages,null,isLast);

                               }

                           }

                       }
                   }else{
                       Log.d(LOG_TAG,"No pending channels found!!!");
                   }
               }

               @Override
               public void onCancelled(DatabaseError databaseError) {

               }
           });
       }catch (Exception e){
           e.printStackTrace();
           Log.d(LOG_TAG,"Error :"+e.getMessage());
       }

    }



    /**
     * Used for pcpa when the channel is missing locally: it reads every pending page under that
     * channel and treats this single chain as last.
     */
    private synchronized void downloadPendingChannelAndPages(String channelFBID,String type){
        databaseReference.child("agent_pending_channels/"+loggedInUserId+"/"+channelFBID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot!=null&& dataSnapshot.getValue()!=null&& dataSnapshot.getValue() instanceof HashMap) {
                    HashMap<String,Object> pendingChannelPages=(HashMap<String, Object>) dataSnapshot.getValue();
                    // channels is null here, so the new channel gets the default role 1.
                    getPendingChannelAndPages(channelFBID,null,pendingChannelPages,type,true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Used for pcpa when the channel exists: the snapshot is the page's own pending data, passed
     * as pageData, and the single page is flagged last so that its insert broadcasts.
     */
    private synchronized void downloadPendingPages(final Channel pendingChannel,final String pageFBID, final String type){
        databaseReference.child("agent_pending_channels/"+loggedInUserId+"/"+pendingChannel.getFbId()+"/"+pageFBID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot!=null&& dataSnapshot.getValue()!=null&& dataSnapshot.getValue() instanceof HashMap) {
                    HashMap<String,Object> pendingChannelPages=(HashMap<String, Object>) dataSnapshot.getValue();
                    getPendingChannelPage(pendingChannel,pageFBID,pendingChannelPages,type,true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds and stores a missing channel in two dependent reads: channel_details supplies the
     * creator id, which is needed to address rapo_channels/<creator>/<chKey>, where the channel
     * fields live.
     */
    private void getPendingChannelAndPages(final String chKey,Map<String,Object> channels,final Map<String,Object> pendingChannelPages, final String type,boolean isLast){
        int chRole=1;
         // Role defaults to 1; only a "role" entry in channels overrides it, parsed from its
         // string form, so "2" gives cType 2.
         if(channels!=null &&channels.containsKey("role")){
             chRole=Integer.parseInt(String.valueOf(channels.get("role")));
         }
        // Copied into a final local so that the anonymous listener can capture it.
        final int finalChRole = chRole;
        databaseReference.child("channel_details/"+chKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                    Map<String,Object> chDetails=(HashMap<String,Object>) dataSnapshot.getValue();
                    if(chDetails!=null){
                        String crBy=String.valueOf(chDetails.get("cr_by"));
                        databaseReference.child("rapo_channels/"+crBy+"/"+chKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                                    Map<String,Object> rapoChannel=(HashMap<String,Object>) dataSnapshot.getValue();
                                    if(rapoChannel!=null){
                                        Channel channel=new Channel();
                                        channel.setFbId(chKey);
                                        channel.setcType(finalChRole);
                                        channel.setTitle(String.valueOf(rapoChannel.get("title")));
                                        channel.setDesc(String.valueOf(rapoChannel.get("desc")));
                                        channel.setColorCode(String.valueOf(rapoChannel.get("color_code")));
                                        channel.setCrBy(String.valueOf(rapoChannel.get("cr_by")));
                                        // cr_date must be numeric text; a missing value becomes
                                        // "null", parseLong throws, and the channel is not
                                        // inserted.
                                        channel.setCrDate(Long.parseLong(String.valueOf(rapoChannel.get("cr_date"))));
                                        channel.setLastUpdatedDate(System.currentTimeMillis());
                                        String url="";
                                        if(rapoChannel.get("logo")!=null && !rapoChannel.get("logo").toString().equals("")){
                                            url=rapoChannel.get("logo").toString();
                                        }
                                        // Pages are fetched only when the insert returns a
                                        // positive row id, which is set on the channel so that
                                        // each page can take it through setChannelId.
                                        long chID= channelDAO.addChannel(channel);
                                        if(chID>0){
                                            channel.setId(chID);
                                            Log.d("@ChannelMember","@@@Member channel "+channel.getTitle()+" added for approval!!!");
                                            getMemberPendingChannelPages(channel,pendingChannelPages,type,isLast);
                                        }

                                    }
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * Skips pages whose key is already stored locally, so a rerun fetches only new pages. Every
     * remaining page gets the same isLast flag, so on the last channel each stored page can
     * broadcast.
     */
    private void getMemberPendingChannelPages(final Channel channel,Map<String,Object> pendingChannelPages,String type, boolean isLast){
        if(pendingChannelPages!=null){
            for(Map.Entry<String,Object> entry:pendingChannelPages.entrySet()){
                String page_fbid=entry.getKey();
                ChannelPage channelPage=channelDAO.getChannelPageByFBID(page_fbid);
                if(channelPage==null){
                    getPendingChannelPage(channel,page_fbid,(HashMap<String, Object>) entry.getValue(),type,isLast);
                }
            }
        }
    }

    /**
     * Reads channel_pages/<channel>/<page> for the page's display fields and combines them with
     * pageData, the role and services from the pending node. It then stores the page and, if
     * isLast, broadcasts.
     */
    private void getPendingChannelPage(final Channel pendingChannel,final String pageFBID,final Map<String,Object> pageData, final String type, final boolean isLast){
        databaseReference.child("channel_pages/"+pendingChannel.getFbId()+"/"+pageFBID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                if(dataSnapshot!=null){
                    Map<String,Object> pageDetails=(HashMap<String,Object>)dataSnapshot.getValue();
                    if(pageDetails!=null&& pageData!=null){
                        // services is expected as a list of member maps with numeric type and
                        // role; when the key is absent, channelTeam is null.
                        List<HashMap<String,Object>> channelTeam=(ArrayList<HashMap<String,Object>>) pageData.get("services");
                        ChannelPage channelPage=new ChannelPage();
                        channelPage.setChannelId(pendingChannel.getId());
                        channelPage.setChannelFBID(pendingChannel.getFbId());
                        channelPage.setFbID(pageFBID);
                        // These fields must all be present, since toString on a missing one
                        // throws. The catch below then skips only this page.
                        channelPage.setTitle(pageDetails.get("title").toString());
                        channelPage.setDesc(pageDetails.get("desc").toString());
                        channelPage.setUniqueID(pageDetails.get("unique_id").toString());
                        channelPage.setUniqueName(pageDetails.get("unique_name").toString());
                        channelPage.setColorCode(pageDetails.get("color_code").toString());
                        channelPage.setQrCodeURL(pageDetails.get("qr_code_url").toString());
                        channelPage.setPageMemberStatus(1);
                        // The pending role must parse as an int, such as "3"; a missing role
                        // throws and is caught like a missing field.
                        channelPage.setPageRole(Integer.parseInt(pageData.get("role").toString()));
                        // With services present, chat, call and CLOG each start at status 0 and
                        // role 1, and a member of type 1, 2 or 3 turns that one on. For example,
                        // [{type:2, role:3}] gives call status 1, role 3, mute 0 and leaves chat
                        // and CLOG at 0 and 1. Without services none of these setters run.
                        if(channelTeam!=null){
                            channelPage.setMemberChatStatus(0);
                            channelPage.setMemberCallStatus(0);
                            channelPage.setMemberCLOGStatus(0);
                            channelPage.setMemberChatRole(1);
                            channelPage.setMemberCallRole(1);
                            channelPage.setMemberCLOGRole(1);
                            // A later member of the same type overwrites the earlier member's role
                            // and mute.
                            for (Map<String,Object> member:channelTeam) {
                                // This int type is scoped to the loop body; after the loop, type
                                // again means the String parameter checked below.
                                int type=Integer.parseInt(member.get("type").toString());
                                int role=Integer.parseInt(member.get("role").toString());
                                int mute=0;
                                if(member.containsKey("mute")){
                                    mute=Integer.parseInt(member.get("mute").toString());
                                }
                                if(type==1){
                                    channelPage.setMemberChatStatus(1);
                                    channelPage.setMemberChatRole(role);
                                    channelPage.setMemberChatMuteStatus(mute);
                                }
                                if(type==2){
                                    channelPage.setMemberCallStatus(1);
                                    channelPage.setMemberCallRole(role);
                                    channelPage.setMemberCallMuteStatus(mute);
                                }
                                if(type==3){
                                    channelPage.setMemberCLOGStatus(1);
                                    channelPage.setMemberCLOGRole(role);
                                    channelPage.setMemberCLOGMuteStatus(mute);
                                }
                            }
                        }
                        // A non-positive id skips the broadcast entirely.
                        long id= channelDAO.addChannelPage(channelPage);
                        if(id>0){
                            Log.d("@MemberPageTeam","ID :"+id);
                            // isLast marks the final channel of the run; the broadcast carries
                            // this page's channel and page keys.
                            if(isLast){
                                result=Activity.RESULT_OK;//SUCCESS
                                Bundle bundle=new Bundle();
                                bundle.putString("channel_fbid", pendingChannel.getFbId());
                                bundle.putString("page_fbid", pageFBID);
                                // pcpa requests reply with receiver pcpa; syncs of all channels
                                // reply with pending_channel_pages_downloaded.
                                if(type!=null && type.equals("pcpa")){
                                    publishResults(type,bundle);
                                }else{
                                    publishResults("pending_channel_pages_downloaded",bundle);
                                }

                            }
                        }
                    }

                }
                } catch (Exception e) {
                    // Any missing field or bad cast above lands here and drops only this page,
                    // since each page has its own listener.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * Broadcasts on action "io.garronex.channel". The "receiver" extra is "pcpa" or
     * "pending_channel_pages_downloaded", and "result" is -1 only after a page was stored.
     */
    private void publishResults(final String type,Bundle bundle){
        // Receivers register for this action string to get the result.
        Intent intent=new Intent("io.garronex.channel");
        intent.putExtra("receiver",type);
        // pdata is the JSON text of the collected channel keys, such as ["k1","k2"], or [] on pcpa
        // requests.
        intent.putExtra("pdata",pendingChannels.toString());
        intent.putExtra("result",result);
        // The bundle keys channel_fbid and page_fbid differ from the extras set above, so nothing
        // is overwritten.
        intent.putExtras(bundle);
        sendBroadcast(intent);
        // Removes the auth listener only when both fields are set; otherwise this step does
        // nothing.
        if(mAuth!=null && mAuthListener!=null){
            mAuth.removeAuthStateListener(mAuthListener);

        }

        // The reference is kept, because reads for other pending channels may still complete
        // after this broadcast.
        Log.d(LOG_TAG,"Service data cleaned!!!");

    }


}
