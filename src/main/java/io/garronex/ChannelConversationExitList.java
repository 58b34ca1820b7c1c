/*
 * Lists the conversations recorded for one channel under the Firebase node c_agent_conversations,
 * and offers a confirmed delete for each one. onCreate finds the channel from the "channel_fbid"
 * extra through the local ChannelDAO, fills the toolbar and starts loadExitConversations. That
 * method reads the conversation keys once and calls getChannelConversationData for each key. Each
 * call reads the conversation from c_conversations, builds a ChannelConversation with its users,
 * adds it to channelConversationExitList, and then asks getChannelConversationLastMessage to
 * attach the newest message from c_messages. That list is the shared state: callbacks add to it or
 * remove from it and then call notifyDataSetChanged on the adapter built over it.
 */
package io.garronex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.ChannelConversationExitListAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.ChannelConversationMessageDAO;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.Message;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChannelConversationExitList extends AppCompatActivity {

    /**
     * Preferences from SessionManager, read in onCreate only to get the logged-in account key.
     */
    private SharedPreferences mSession;
    /**
     * Loading overlay. It is shown before the first Firebase read, then hidden at once on an empty
     * result or 1000 ms after the conversation keys arrive.
     */
    private RelativeLayout panelChannelConversationExitListLoading;
    /**
     * Root reference of the default Firebase database. Reads and deletes in this class use child
     * paths of it, except getChannelConversationData, which gets its own root reference.
     */
    private DatabaseReference rapoFirebaseRef;
    private Toolbar mainToolBar;
    private Context mContext;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;
    private UserAccountDAO userAccountDAO;
    private ChannelConversationDAO channelConversationDAO;
    private ChannelConversationMessageDAO channelConversationMessageDAO;
    private ImageView btnGoBack;
    /**
     * Channel key from the intent extras. Without extras it stays null, channel also stays null,
     * and nothing is loaded.
     */
    private String channelFBId;
    /**
     * Account key of the logged-in user, null if the session has no "rapoAccountKey". It is used
     * to leave that user out of member names and is passed to the adapter.
     */
    private String loggedInUserId;
    private Channel channel;
    private TextView txtChannelLogoTitle;
    private ImageView imgChannelLogo;

    private UserAccount myAccount;
    private TextView txtChannelTitle;
    private FirebaseHelper firebaseHelper;
    private RecyclerView listChannelExitConversation;
    private static final String LOG_TAG = "@ExitConversations";
    /**
     * Rows shown in the RecyclerView. Firebase callbacks add to it as their results arrive, and
     * the delete flow removes from it. Each change is followed by notifyDataSetChanged.
     */
    private List<ChannelConversation> channelConversationExitList = new ArrayList<>();
    private ChannelConversationExitListAdapter channelConversationExitListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in transition applied as this screen opens.
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);
        setContentView(R.layout.channel_conversation_exit_list);

        this.mContext = this;

        //Initialize Firebase instance
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();

        // Session manager
        mSession =  new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", null);

        //Database Helper Object
        this.dbHelper = RapoDBHelper.getRapoDBInstance(this.mContext);

        // ContactDAO instance
        this.contactDAO = ContactDAO.getInstance(this.dbHelper);

        // ChannelDAO instance
        this.channelDAO = ChannelDAO.getInstance(this.dbHelper);

        // ConversationDAO instance
        this.channelConversationDAO = ChannelConversationDAO.getInstance(this.dbHelper);

        // ConversationMessageDAO instance
        this.channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);

        this.userAccountDAO = UserAccountDAO.getInstance(this.dbHelper);
        this.myAccount = this.userAccountDAO.getUserAccount(loggedInUserId);

        this.firebaseHelper = new FirebaseHelper(this.mContext);

        // Setting Toolbar
        mainToolBar = (Toolbar) findViewById(R.id.conversationExitListToolbar);
        // Makes the custom toolbar the action bar. The back button, logo and title views are then
        // looked up inside the toolbar, not in the whole layout.
        setSupportActionBar(mainToolBar);
        btnGoBack = (ImageView) mainToolBar.findViewById(R.id.imgGoBack);
        txtChannelLogoTitle = (TextView) mainToolBar.findViewById(R.id.txtChannelLogoText);
        imgChannelLogo = (ImageView) mainToolBar.findViewById(R.id.imgChannelPageLogo);

        txtChannelTitle = (TextView) mainToolBar.findViewById(R.id.txtConversationChannelTitle);

        // Getting conversation view reference
        this.listChannelExitConversation = (RecyclerView) findViewById(R.id.channelConversationExitListView);
        // Vertical list, not reversed, so rows appear in the order they are added to the list.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.mContext, LinearLayoutManager.VERTICAL, false);
        this.listChannelExitConversation.setLayoutManager(mLayoutManager);
        // The adapter is built over channelConversationExitList. Every later change to that list
        // in this class is followed by notifyDataSetChanged.
        this.channelConversationExitListAdapter = new ChannelConversationExitListAdapter(this.mContext, this.loggedInUserId, channelConversationExitList);
        this.listChannelExitConversation.setAdapter(this.channelConversationExitListAdapter);
        this.panelChannelConversationExitListLoading = (RelativeLayout) findViewById(R.id.panelChannelConversationExitListLoading);

        // Capture channel selection
        Bundle b = getIntent().getExtras();
        // Without extras, channelFBId and channel stay null. The block below is then skipped, and
        // the loading panel is never turned on here.
        if (b != null) {
            this.channelFBId = b.getString("channel_fbid");
            Log.d(LOG_TAG, "Channel ID:" + this.channelFBId);
            this.channel = this.channelDAO.getChannelByFBId(this.channelFBId);
        }

        if (this.channel != null) {
            try {
                // A logo is used only when it is a non-null bitmap with positive width. Otherwise
                // the first two characters of the title are shown on the channel's colour.
                if (this.channel.getChannelLogo() != null && (this.channel.getChannelLogo().getWidth() > 0)) {
                    this.imgChannelLogo.setImageBitmap(channel.getChannelLogo());
                    this.imgChannelLogo.setVisibility(View.VISIBLE);
                    this.txtChannelLogoTitle.setVisibility(View.GONE);
                } else {
                    this.txtChannelLogoTitle.setText(Helper.getFirstTwoChars(this.channel.getTitle()));
                    // Color.parseColor throws on a colour code it cannot parse. The catch below
                    // then skips setting the title, but loading still starts because it comes
                    // after the try.
                    this.txtChannelLogoTitle.setBackgroundColor(Color.parseColor(this.channel.getColorCode()));
                    this.txtChannelLogoTitle.setVisibility(View.VISIBLE);
                    this.imgChannelLogo.setVisibility(View.GONE);
                }

                this.txtChannelTitle.setText(this.channel.getTitle());

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the channel is known. The panel is shown before the asynchronous
            // read begins.
            this.panelChannelConversationExitListLoading.setVisibility(View.VISIBLE);
            loadExitConversations();
        }

        this.btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back button uses the normal back handling, so it behaves like the system back
                // key.
                onBackPressed();
            }
        });
    }


    /* Return Conversation members as string separated by comma*/
    public String getConversationMembersStr(List<ChannelConversationUser> channelConversationUserList) {
        // Builds a comma list of every member other than the logged-in user, starting with "You,"
        // when there are more than two members. Example: members me, Ann and Bob give
        // "You,Ann,Bob,". Members me and Ann give "Ann,". A null or empty list returns "".
        StringBuilder conversationMembers = null;
        if (channelConversationUserList != null) {
            try {

                if (channelConversationUserList != null && channelConversationUserList.size() > 2) {
                    conversationMembers = new StringBuilder("You,");
                } else {
                    conversationMembers = new StringBuilder("");
                }

                Log.d("@ChatList", "Conv User Count:" + String.valueOf(channelConversationUserList.size()));
                for (ChannelConversationUser channelConversationUser: channelConversationUserList) {
                    // If loggedInUserId is null, every member is appended, because equals(null) is
                    // false.
                    if (!channelConversationUser.getUserRapoId().equals(this.loggedInUserId)) {
                        conversationMembers.append(channelConversationUser.getName() + ",") ;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Cuts off the last character, which is always the trailing comma of a non-empty builder.
        // Example: "You,Ann,Bob," becomes "You,Ann,Bob", and a three-member list made only of the
        // logged-in user gives "You".
        return conversationMembers != null && conversationMembers.length() > 0 ? conversationMembers.substring(0, conversationMembers.length()-1) : "";
    }


    /**
     * Reads the channel's entry under c_agent_conversations once. Each child key is a conversation
     * id, and its value map carries exit details such as del_status.
     */
    private void loadExitConversations() {
        try {
            Log.d(LOG_TAG, "Loading Exit List :c_agent_conversations/" + channelFBId);
            // The surrounding try covers only building and registering the query. onDataChange
            // runs later as a callback.
            this.rapoFirebaseRef.child("c_agent_conversations/" + channelFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            String conversationFBId = ds.getKey();
                            // Each child value must be a JSON object for this cast to a map to
                            // succeed.
                            Map<String, Object> convExitData = (HashMap<String, Object>)ds.getValue();
                            Log.d(LOG_TAG, "Conversation ID:" + conversationFBId );
                            if (conversationFBId != null && convExitData != null) {
                                // Starts a separate read for each conversation. Results can arrive
                                // in any order, and rows are added as they come.
                                getChannelConversationData(channelFBId, conversationFBId, convExitData);
                            }
                        }

                        // Wait for 1 sec to showing progress bar and load all converation
                        (new Handler()).postDelayed(new Runnable() {
                            public void run() {
                                panelChannelConversationExitListLoading.setVisibility(View.GONE);
                            }
                        }, 1000);

                    } else {
                        // The channel has no entry: hide the panel at once and tell the user.
                        panelChannelConversationExitListLoading.setVisibility(View.GONE);
                        Toast.makeText(mContext, "No Exit conversation found!!!", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads c_conversations/<channel>/<conversation> once and turns it into a ChannelConversation
     * of type 3. convExitData is the conversation's value from the agent listing and supplies only
     * the exit type. The conversation is listed, and its last message requested, only when its
     * data has a "users" key.
     */
    public void getChannelConversationData(String channelFBId, String channelConversationFBId, Map<String, Object> convExitData) {
        try {
            Log.d(LOG_TAG, "PATH:c_conversations/" + channelFBId + "/" + channelConversationFBId);

            // A fresh root reference from the default instance. It points at the same database
            // root as rapoFirebaseRef.
            FirebaseDatabase rapoFirebaseDb = FirebaseDatabase.getInstance();
            DatabaseReference myRef = rapoFirebaseDb.getReference();
            // Attach a listener to read the data from Firebase
            myRef.child("c_conversations/" + channelFBId + "/" + channelConversationFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Map<String, Object> rapoConversationData = (HashMap<String, Object>)dataSnapshot.getValue();
                        if (rapoConversationData != null) {
                            Log.d(LOG_TAG, "Last Msg ID:" + rapoConversationData.get("last_msg_id"));

                            ChannelConversation channelConversation =  new ChannelConversation();

                            channelConversation.setFbId(channelConversationFBId);
                            channelConversation.setChannelFBID(channelFBId);
                            // String.valueOf turns a missing key into the text "null", so these
                            // string fields are never set to null.
                            channelConversation.setCustomInputVal(String.valueOf(rapoConversationData.get("custom_input_val")));
                            channelConversation.setCustomerMetadata(String.valueOf(rapoConversationData.get("customer_metadata")));

                            channelConversation.setType(3);
                            channelConversation.setConvCrBy(String.valueOf(rapoConversationData.get("cr_by")));
                            channelConversation.setConvCrName(String.valueOf(rapoConversationData.get("cr_name")));
                            channelConversation.setTitle(String.valueOf(rapoConversationData.get("title")));
                            // cr_date is required. A missing or non-numeric value makes parseLong
                            // throw, and the catch below drops the whole conversation before it is
                            // listed.
                            channelConversation.setCreatedDate(Long.parseLong(String.valueOf(rapoConversationData.get("cr_date"))));
                            // A missing last_update_date falls back to the current time in
                            // milliseconds. Missing rule_key and from fall back to empty strings.
                            channelConversation.setUpdatedDate(rapoConversationData.containsKey("last_update_date") ? Long.parseLong(String.valueOf(rapoConversationData.get("last_update_date"))) : System.currentTimeMillis());
                            channelConversation.setRuleFBID(rapoConversationData.containsKey("rule_key") ? String.valueOf(rapoConversationData.get("rule_key")) : "");
                            channelConversation.setPlace(rapoConversationData.containsKey("from") ? String.valueOf(rapoConversationData.get("from")) : "");

                            // Exit entries start with no unread messages.
                            channelConversation.setUnreadMsgCount(0);
                            // del_status is read from the agent listing entry passed in, not from
                            // the conversation node. Without it the exit type is null.
                            channelConversation.setExitType(convExitData.containsKey("del_status") ? String.valueOf(convExitData.get("del_status")) : null);

                            Log.d(LOG_TAG, "Channel Conversation saved in db!!!");
                            // All users are collected before the conversation is added to the
                            // list, so the first refresh already has its members.
                            if (rapoConversationData.containsKey("users")) {
                                Map<String, Object> userList = (HashMap<String, Object>)rapoConversationData.get("users");
                                if (userList != null) {
                                    for (Map.Entry<String, Object> userEntry : userList.entrySet()) {
                                        //Getting key
                                        String userRapoId = userEntry.getKey();
                                        // The key is the user's id. The value map is read for
                                        // user_name, user_type and logo.
                                        Map<String, Object> userData = (HashMap<String, Object>)userEntry.getValue();
                                        if (userData != null) {
                                            ChannelConversationUser channelConversationUser = new ChannelConversationUser();
                                            channelConversationUser.setConvFBId(channelConversationFBId);
                                            channelConversationUser.setUserRapoId(userRapoId);
                                            channelConversationUser.setName(String.valueOf(userData.get("user_name")));
                                            // user_type must parse as an integer. Otherwise
                                            // parseInt throws, the outer catch runs, and the
                                            // conversation is never listed.
                                            channelConversationUser.setType(Integer.parseInt(String.valueOf(userData.get("user_type"))));

                                            // Add user image url
                                            if (String.valueOf(userData.get("logo")) != null && !String.valueOf(userData.get("logo")).equals("")) {
                                                channelConversationUser.setPhotoThumbnailUrl(String.valueOf(userData.get("logo")));
                                            }

                                            channelConversation.getConversationUserList().add(channelConversationUser);
                                            Log.d(LOG_TAG,channelConversationUser.getName() + " User added to Channel Conversation saved in db!!!");
                                        }

                                    }
                                }

                                // The duplicate check relies on ChannelConversation.equals.
                                // Loading the same conversation twice adds it once only if equals
                                // treats the two objects as equal.
                                if (!channelConversationExitList.contains(channelConversation)) {
                                    channelConversationExitList.add(channelConversation);
                                    channelConversationExitListAdapter.notifyDataSetChanged();
                                }
                                // The last-message read is chained here, so it runs only for a
                                // conversation that got this far, and it attaches its result to
                                // this same object.
                                getChannelConversationLastMessage(channelFBId, channelConversation);
                            }
                        }
                    }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Only null checks are applied to channelFBId. The query path uses the conversation's own id.
     */
    private void getChannelConversationLastMessage(String channelFBId, final ChannelConversation channelConversation) {
        // orderByKey with limitToLast(1) keeps only the child with the greatest key, so the loop
        // below sees at most one message.
        if (channelFBId != null && channelConversation != null) {
            Log.d(LOG_TAG, "PATH:c_messages/" + channelConversation.getFbId());
            this.rapoFirebaseRef.child("c_messages/" + channelConversation.getFbId()).orderByKey().limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(LOG_TAG, String.valueOf(dataSnapshot.getValue()));
                    // The value is logged before this check. An empty message node gives a null
                    // value, and nothing is added.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        try {
                            for (DataSnapshot ms : dataSnapshot.getChildren()) {

                                Map<String, Object> data = (HashMap<String, Object>)ms.getValue();
                                if (data != null) {
                                    Message message = new Message();
                                    message.setConvId(channelConversation.getId());
                                    message.setConvFBID(channelConversation.getChannelFBID());

                                    // Save Message FBId from last message key
                                    message.setFbId(ms.getKey().toString());

                                    // tp, time, crBy, rrs and msg are all required. If any is
                                    // missing, toString throws and the catch skips the message,
                                    // leaving the conversation without a last message.
                                    message.setType(Integer.parseInt(data.get("tp").toString()));
                                    message.setMsgDate(Long.parseLong((data.get("time").toString())));
                                    message.setCreatedBy(data.get("crBy").toString());

                                    // user_meta is only logged and does not change the message
                                    // being built.
                                    if (data.containsKey("user_meta")) {
                                        Map<String, Object> userMetaData = (HashMap<String, Object>)data.get("user_meta");
                                        if (userMetaData != null) {
                                            Log.d(LOG_TAG, "RRS DATA :" + ((HashMap<String, Object>)userMetaData.get("rrs")).toString());
                                        }
                                    }

                                        message.setReadReceiptsStatus(Integer.parseInt(data.get("rrs").toString()));
                                        // These messages always start with read status 0.
                                        message.setReadStatus(0);

                                        // Metadata is stored as a JSON string holding the text and
                                        // the creator, for example {"msg":"hi","crBy":"u1"}.
                                        JSONObject metaData = new JSONObject();
                                        metaData.put("msg", data.get("msg").toString());
                                        metaData.put("crBy", data.get("crBy").toString());
                                        message.setMetaData(metaData.toString());
                                        Log.d(LOG_TAG, String.valueOf(metaData));
                                        Log.d(LOG_TAG, "Message added to channel conversation in db!!!");

                                    // Add Message into Conversation Object
                                    if (!channelConversation.getMessageList().contains(message)) {
                                        channelConversation.getMessageList().add(message);
                                        channelConversationExitListAdapter.notifyDataSetChanged();
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * Asks for confirmation, then deletes in three chained steps: the node under c_conversations,
     * the messages under c_messages, then the entry under c_agent_conversations. Each step starts
     * only if the previous one reported no error. The row leaves the list only after all three
     * succeed, so a failed step stops the chain and keeps the row.
     */
    public void deleteTempConversationHandler(final ChannelConversation channelConversation) {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(this.mContext)
                    .setTitle("Delete conversation")
                    .setMessage("Are you sure, do you want to delete this conversation?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // Delete the conversation, then its messages, then its agent path entry

                            rapoFirebaseRef.child("c_conversations/" + channel.getFbId() + "/" + channelConversation.getFbId()).removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError convError, DatabaseReference ref) {
                                    if (convError == null) {
                                        Log.d("@ConversationDelete", "Conversation deleted!!!!");

                                        rapoFirebaseRef.child("c_messages/" + channelConversation.getFbId()).removeValue(new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError messageError, DatabaseReference ref) {
                                                if (messageError == null) {
                                                    Log.d("@ConversationDelete", "Conversation messages deleted!!!");

                                                    // Remove Data from system path
                                                    rapoFirebaseRef.child("c_agent_conversations/" + channelFBId + "/" + channelConversation.getFbId()).removeValue(new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                            if (databaseError == null) {
                                                                Log.d("@ConversationDelete", "System path data removed!!!");

                                                                // Remove Conversation from list
                                                                channelConversationExitList.remove(channelConversation);
                                                                channelConversationExitListAdapter.notifyDataSetChanged();

                                                                Toast.makeText(mContext, "Conversation deleted successfully!!!", Toast.LENGTH_SHORT).show();

                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // No only closes the dialog and leaves Firebase untouched.
                            di.dismiss();
                        }
                    }).create();
            // Button colours are set in the show listener because getButton returns the buttons
            // only once the dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                }
            });
            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
