package io.garronex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.ChannelSubscriberListAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.Contact;
import io.garronex.model.Subscriber;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriberChannelList extends AppCompatActivity {

    private Context mContext;
    private DatabaseReference rapoFirebaseRef;
    private RapoDBHelper dbHelper;
    private ImageView btnGoBack;
    private Channel channel;
    private String channelFBId;
    private ChannelDAO channelDAO;
    private RecyclerView listChannelSubscribers;
    private List<Subscriber> subscriberList = new ArrayList<>();
    private ChannelSubscriberListAdapter channelSubscriberListAdapter;
    private FirebaseHelper firebaseHelper;
    private ContactDAO contactDAO;
    private TabLayout tabChannelSubscribers;
    private String[] subscribedTabs = {"All", "Approved", "Decline"};
    private int selTab;
    private ImageView imgChannelLogo;
    private TextView txtChannelLogoTitle;
    private TextView txtChannelTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        setContentView(R.layout.channel_subscriber_list);
        Toolbar toolbar = findViewById(R.id.subscriberListToolbar);
        firebaseHelper=new FirebaseHelper(mContext);
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        contactDAO = ContactDAO.getInstance(dbHelper);

        channelDAO = ChannelDAO.getInstance(dbHelper);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            channelFBId = extras.getString("channel_fbid");
            selTab=extras.getInt("sel_tab");
            channel = channelDAO.getChannelByFBId(channelFBId);
            Log.d("@Subscribers","Channel FBID :"+channelFBId+"#"+channel.getUserAccessType()+"#"+selTab);
            if(channel.getUserAccessType()==2) {
                subscribedTabs= new String[]{"All", "Approved", "New", "Decline"};
            }
        }
        setSupportActionBar(toolbar);
        btnGoBack=(ImageView)toolbar.findViewById(R.id.imgGoBack) ;
        txtChannelLogoTitle=(TextView)toolbar.findViewById(R.id.txtChannelLogoText) ;
        imgChannelLogo=(ImageView)toolbar.findViewById(R.id.imgChannelPageLogo) ;
        txtChannelTitle=(TextView)toolbar.findViewById(R.id.txtSubscriberChannelTitle);

        if(channel!=null){
            if(channel.getChannelLogo()!=null && channel.getChannelLogo().getWidth()>0){
                imgChannelLogo.setImageBitmap(channel.getChannelLogo());
                imgChannelLogo.setVisibility(View.VISIBLE);
                txtChannelLogoTitle.setVisibility(View.GONE);
            }else{
                txtChannelLogoTitle.setText(channel.getTitle().substring(0,1));
                txtChannelLogoTitle.setVisibility(View.VISIBLE);
                imgChannelLogo.setVisibility(View.GONE);
            }
            txtChannelTitle.setText(channel.getTitle());
        }
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listChannelSubscribers = (RecyclerView) findViewById(R.id.channelSubscriberListView);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listChannelSubscribers.setLayoutManager(layoutManager);
        tabChannelSubscribers=findViewById(R.id.tabChannelSubscribers);

        View customTab=null;
        View tabView = LayoutInflater.from(mContext).inflate(R.layout.tab_text_icon_item, null);

        for(int i=0;i<subscribedTabs.length;i++){
            tabChannelSubscribers.addTab(tabChannelSubscribers.newTab());
            if(subscribedTabs[i].equals("All")){
                customTab = LayoutInflater.from(mContext).inflate(R.layout.tab_all, null);
            }else {
                customTab = LayoutInflater.from(mContext).inflate(R.layout.tab_text_icon_item, null);
                TextView txtSubTabTitle=(TextView)customTab.findViewById(R.id.txtSubTabTitle);
                ImageView imgSubTabIcon=(ImageView)customTab.findViewById(R.id.imgSubTabIcon);
                TextView txtSubTabCount=(TextView)customTab.findViewById(R.id.txtSubTabCount);
                if(subscribedTabs[i].equals("Approved")){
                    txtSubTabTitle.setText("APPROVED");
                    txtSubTabTitle.setTextColor(ContextCompat.getColor(mContext,R.color.clr_allowed));
                    imgSubTabIcon.setImageResource(R.drawable.ic_allow);
                    txtSubTabCount.setText(""+channel.getChannelUsersCount());
                }else if(subscribedTabs[i].equals("New")){
                    txtSubTabTitle.setText("NEW");
                    txtSubTabTitle.setTextColor(ContextCompat.getColor(mContext,R.color.primaryColor));
                    imgSubTabIcon.setImageResource(R.drawable.ic_new);
                    txtSubTabCount.setText(""+channel.getNewUserReqCount());
                }else if(subscribedTabs[i].equals("Decline")){
                    txtSubTabTitle.setText("DECLINE");
                    txtSubTabTitle.setTextColor(ContextCompat.getColor(mContext,R.color.clr_restricted));
                    imgSubTabIcon.setImageResource(R.drawable.ic_restricted);
                    txtSubTabCount.setText(""+channel.getBlockedUsersCount());
                }
            }
            tabChannelSubscribers.getTabAt(i).setCustomView(customTab);
        }

        tabChannelSubscribers.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("@Subscriber","Tab Pos:"+tab.getPosition());
                loadTabData(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        initUI();
    }

    public void loadTabData(TabLayout.Tab tab){
        String tabTitle=subscribedTabs[tab.getPosition()];
        if(tabTitle.equals("All")){
            updateSubscribersList();
        }else {
            int subFilter=0;
            if(tabTitle.equals("Approved")){
                subFilter=1;
            }else if(tabTitle.equals("Decline")){
                subFilter=2;
            }
            List<Subscriber> selFilterSubscriberList = getSubscribedListByFilter(subFilter);
            channelSubscriberListAdapter = new ChannelSubscriberListAdapter(mContext, selFilterSubscriberList);
            listChannelSubscribers.setAdapter(channelSubscriberListAdapter);
        }
        selectTab(tab.getPosition());
    }

    public void selectTab(int tabIndex){
        try {
            for (int i = 0; i < tabChannelSubscribers.getTabCount(); i++) {
                TabLayout.Tab tabItem = tabChannelSubscribers.getTabAt(i);
                tabItem.getCustomView().findViewById(R.id.selPanel).setBackgroundResource(android.R.color.transparent);
                if(i==tabIndex){
                    tabItem.getCustomView().findViewById(R.id.selPanel).setBackgroundResource(R.drawable.bg_tab_select);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public void initUI(){
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("Channel Subscribers");
        progressDialog.setMessage("Loading channel subscribers...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        final AsyncTask<Void,Void,Void> subscriberTask= new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try{
                    rapoFirebaseRef.child("channel_subscribers/" + channelFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                Toast.makeText(mContext, "No subscriptions found for this channel!!!", Toast.LENGTH_SHORT).show();
                            } else {
                                HashMap<String, HashMap> channelSubscribers = (HashMap<String, HashMap>) dataSnapshot.getValue();
                                if (channelSubscribers != null) {
                                    Map<String, HashMap> acceptObject = (Map<String, HashMap>) channelSubscribers.get("accept");
                                    String rapoId;
                                    HashMap<String, Object> subscriberObj;
                                    Subscriber subscriber;int status;
                                    if(acceptObject!=null){
                                        for(Map.Entry<String,HashMap> subscriberEntry:acceptObject.entrySet()){
                                            rapoId=subscriberEntry.getKey();
                                            subscriberObj=subscriberEntry.getValue();
                                            if(subscriberObj!=null){
                                                status=Integer.parseInt(String.valueOf(subscriberObj.get("status")));
                                                if(channel.getUserAccessType()==1 && status==0){
                                                    continue;
                                                }
                                                subscriber=new Subscriber();
                                                subscriber.setId(Helper.getRandNum(999,99999));
                                                subscriber.setName(String.valueOf(subscriberObj.get("name")));
                                                subscriber.setRapoId(rapoId);
                                                subscriber.setSubType(status);
                                                subscriber.setIsApproved(status);
                                                Contact c=contactDAO.getContactByRuId(rapoId);
                                                if(c!=null){
                                                    subscriber.setOnlineStatus(c.getStatus());
                                                    if(c.getPhotoThumbnail()!=null && c.getPhotoThumbnail().getWidth()>1){
                                                        subscriber.setLogo(c.getPhotoThumbnail());
                                                        subscriber.setLogoUrl(c.getThumbUrl());
                                                    }
                                                }
                                                subscriberList.add(subscriber);
                                            }
                                        }
                                    }
                                    HashMap<String, HashMap> declineObject = (HashMap<String, HashMap>) channelSubscribers.get("decline");
                                    if(declineObject!=null){
                                        for(Map.Entry<String,HashMap> subscriberEntry:declineObject.entrySet()){
                                            rapoId=subscriberEntry.getKey();
                                            subscriberObj=subscriberEntry.getValue();
                                            if(subscriberObj!=null){
                                                subscriber=new Subscriber();
                                                subscriber.setId(Helper.getRandNum(999,99999));
                                                subscriber.setName(String.valueOf(subscriberObj.get("name")));
                                                subscriber.setRapoId(rapoId);
                                                subscriber.setSubType(Integer.parseInt(String.valueOf(subscriberObj.get("status"))));
                                                Contact c=contactDAO.getContactByRuId(rapoId);
                                                if(c!=null){
                                                    subscriber.setOnlineStatus(c.getStatus());
                                                    if(c.getPhotoThumbnail()!=null && c.getPhotoThumbnail().getWidth()>1){
                                                        subscriber.setLogo(c.getPhotoThumbnail());
                                                        subscriber.setLogoUrl(c.getThumbUrl());
                                                    }
                                                }
                                                subscriberList.add(subscriber);
                                            }
                                        }
                                    }
                                    updateSubscribersList();
                                    tabChannelSubscribers.getTabAt(selTab).select();
                                }else {
                                    Toast.makeText(mContext, "No subscriptions found for this channel!!!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 2000);

            }
        };
        subscriberTask.execute();
    }

    public void acceptSubscriberRequest(final Subscriber subscriber){
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("Channel Subscriber");
        progressDialog.setMessage("Subscriber request approval in progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        final Map<String, Object> subAcceptData = new HashMap<>();
        subAcceptData.put("name", subscriber.getName());
        subAcceptData.put("logo", subscriber.getLogoUrl()==null?"":subscriber.getLogoUrl());
        subAcceptData.put("date", ServerValue.TIMESTAMP);
        subAcceptData.put("status", 1);
        final AsyncTask<Void,Void,Void> approveSubscription= new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    final DatabaseReference approveChannelSubRequest = rapoFirebaseRef.child("channel_subscribers/" + channel.getFbId() + "/accept/" + subscriber.getRapoId());
                    approveChannelSubRequest.updateChildren(subAcceptData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.d("@Subscriber", "Subscription request approved!!!");

                                DatabaseReference updateUserSubScriptionStatus = rapoFirebaseRef.child("user_channels/" + subscriber.getRapoId() + "/" + channel.getFbId() + "/status");
                                updateUserSubScriptionStatus.setValue(1, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            Log.d("@Subscriber", "Subscription request approved in user channels!!!");
                                            firebaseHelper.addSubscriptionStatusApprovedNotification(channel.getFbId(),subscriber.getRapoId());
                                        }
                                    }
                                });


                                if (subscriber.getSubType() >= 2) {
                                    DatabaseReference removeFromDeclineList = rapoFirebaseRef.child("channel_subscribers/" + channel.getFbId() + "/decline/" + subscriber.getRapoId());
                                    removeFromDeclineList.removeValue(new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            if (databaseError == null) {
                                                Log.d("@ChannelAccessUser", "Delete request approved!!!!");
                                                subscriber.setSubType(1);
                                                subscriber.setIsApproved(1);
                                                loadTabData(tabChannelSubscribers.getTabAt(tabChannelSubscribers.getSelectedTabPosition()));
                                            }
                                        }
                                    });
                                }else{
                                    subscriber.setSubType(1);
                                    subscriber.setIsApproved(1);
                                    channelSubscriberListAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(mContext,"Subscriber request accepted successfully!!!",Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        };
        approveSubscription.execute();


    }

    public void rejectSubscriberRequest(final Subscriber subscriber){
        View customDialog = LayoutInflater.from(mContext).inflate(R.layout.channel_new_subscription_dialog, null);
        final CheckBox chkSpamSubscription=(CheckBox) customDialog.findViewById((R.id.checkboxSpamSubscription));
        Button btnRejectSubscription=(Button) customDialog.findViewById(R.id.btnRejectSubscription);
        Button btnCancelDeclineSubscription=(Button) customDialog.findViewById(R.id.btnCancelDeclineSubscription);
        final AlertDialog warning =new AlertDialog.Builder(mContext).setView(customDialog).create();

        btnRejectSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Map<String, Object> subDeclineData = new HashMap<>();
                subDeclineData.put("name", subscriber.getName());
                subDeclineData.put("logo", subscriber.getLogoUrl()==null?"":subscriber.getLogoUrl());
                subDeclineData.put("date", ServerValue.TIMESTAMP);
                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setTitle("Channel Subscriber");
                progressDialog.setMessage("Subscriber request reject in progress...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                AsyncTask<Void, Void, Void> rejectSubscription = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // status 3 marks the declined request as spam
                        subDeclineData.put("status", chkSpamSubscription.isChecked()?3:2);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            final DatabaseReference rejectChannelSubRequest = rapoFirebaseRef.child("channel_subscribers/" + channel.getFbId() + "/decline/" + subscriber.getRapoId());
                            rejectChannelSubRequest.updateChildren(subDeclineData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        Log.d("@Channel", "Subscriber added to channel decline list...");
                                        DatabaseReference removeFromApprovedList = rapoFirebaseRef.child("channel_subscribers/" + channel.getFbId() + "/accept/" + subscriber.getRapoId());
                                        removeFromApprovedList.removeValue(new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                if (databaseError == null) {
                                                    firebaseHelper.addSubscriptionStatusDeclinedNotification(channel.getFbId(),subscriber.getRapoId());
                                                    subscriber.setSubType(chkSpamSubscription.isChecked()?3:2);
                                                    subscriber.setIsApproved(2);
                                                    loadTabData(tabChannelSubscribers.getTabAt(tabChannelSubscribers.getSelectedTabPosition()));
                                                    Toast.makeText(mContext,"Subscriber request declined successfully!!!",Toast.LENGTH_SHORT).show();
                                                    warning.dismiss();
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                rejectSubscription.execute();

            }
        });

        btnCancelDeclineSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warning.dismiss();
            }
        });

        warning.show();

    }

    public void deleteSubscriberRequest(final Subscriber subscriber){
        new AlertDialog.Builder(mContext)
                .setTitle("Delete subscription request?")
                .setMessage("Are you sure, you want to delete channel subscription request?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }


    private void updateSubscribersList() {
        try {
            Log.d("@Subscriber", "SIZE:" + subscriberList.size());
            channelSubscriberListAdapter = new ChannelSubscriberListAdapter(mContext, subscriberList);
            listChannelSubscribers.setAdapter(channelSubscriberListAdapter);
            if (subscriberList.size() == 0) {
                Toast.makeText(mContext, "No subscriptions found for this channel!!!", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id=item.getItemId();
        if(id==android.R.id.home){
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // The decline filter (2) also includes subscribers declined as spam (3)
    private List<Subscriber> getSubscribedListByFilter(int subType){
        Log.d("@Subscriber","#"+subType);
        List<Subscriber> filteredSubscribers=new ArrayList<>();
        for(Subscriber s:subscriberList){
            if(s.getSubType()==subType || (subType==2 && s.getSubType()>=2)){
                filteredSubscribers.add(s);
            }
        }
        return filteredSubscribers;
    }
}
