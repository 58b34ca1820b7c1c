/*
 * Lists the members of one group conversation, found in the local channel store by the
 * "conversationFBID" intent extra, and can open a personal chat with one of them. onCreate filters
 * and sorts the members and hands them, together with contactDAO, to GroupUserDetailsAdapter.
 * loadConversation reuses a contact's stored conversation key, or asks the "getPersonalConv"
 * Firebase callable function for one. openChat then launches RapoChatActivity with that key. While
 * this screen is resumed, the session records that this conversation is open.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.GroupUserDetailsAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupUserDetails extends BaseAppCompatActivity {
    private FirebaseFunctions mFunctions;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;
    private Context mContext;
    private SharedPreferences mSession;
    private TextView txtGroupMemberCount, labelGroupTitle;
    private RecyclerView listGroupMembers;
    private ImageView btnGoBack;
    private FirebaseHelper firebaseHelper;
    /**
     * conversationFBID is null when the intent has no extras or no such key; onResume stores it in
     * the session either way.
     */
    private String loggedInUserId, conversationFBID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.group_users_list);

        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        //Create DB Handler
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        //Create Contact Instance
        contactDAO = ContactDAO.getInstance(dbHelper);
        //Create Channel Instance
        channelDAO = ChannelDAO.getInstance(dbHelper);

        loggedInUserId = mSession.getString("rapoAccountKey", null);

        firebaseHelper = new FirebaseHelper(mContext);
        mFunctions = FirebaseFunctions.getInstance();

        //App action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.chatUsersToolbar);
        setSupportActionBar(toolbar);

        btnGoBack = (ImageView)toolbar.findViewById(R.id.imgGoBack);

        txtGroupMemberCount = (TextView)findViewById(R.id.txtGroupMemberCount);
        listGroupMembers = (RecyclerView)findViewById(R.id.listGroupMembers);
        LinearLayoutManager verticalLayoutManager
                = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listGroupMembers.setLayoutManager(verticalLayoutManager);
        labelGroupTitle = (TextView)findViewById(R.id.labelGroupTitle);

        Bundle extras = getIntent().getExtras();
        // If there are no extras, no key or no matching local chat, the list stays empty, but the
        // back button is still wired below.
        if(extras != null){
            conversationFBID = extras.getString("conversationFBID");
            if(conversationFBID != null){
                RapoChat chat = channelDAO.getPageConversationByKey(conversationFBID);
                if(chat != null){
                    final List<RapoChatUser> rapoChatUsers = new ArrayList<>();
                    for (RapoChatUser rapoChatUser : chat.getRapoChatUserList()){
                        // Members with a leave status of -1 are left out, and the header count
                        // covers only the remaining members.
                        if(rapoChatUser.getLeaveStatus() != -1)
                            rapoChatUsers.add(rapoChatUser);
                    }

                    // Collections.sort is stable, so sorting by name first and then by status
                    // descending gives status order, with names ascending within each status.
                    Collections.sort(rapoChatUsers, RapoChatUser.SORT_BY_NAME_ASC);
                    Collections.sort(rapoChatUsers, RapoChatUser.SORT_BY_STATUS_DESC);
                    //Created filtered adapter
                    GroupUserDetailsAdapter rapoChatUserRecyclerViewAdapter
                            = new GroupUserDetailsAdapter(mContext,
                            rapoChatUsers, contactDAO);
                    listGroupMembers.setAdapter(rapoChatUserRecyclerViewAdapter);

                    // Concatenating with an empty string passes text to setText, because setText
                    // with a bare int would be treated as a resource id.
                    txtGroupMemberCount.setText(""+rapoChatUsers.size());

                    labelGroupTitle.setText(chat.getTitle());
                }
            }
        }

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this conversation as the open channel chat while the screen is visible. onPause
        // resets both keys, so the flag holds only between resume and pause.
        mSession.edit().putBoolean("is_channel_chat_opened", true).putString("open_conversation_fbid", conversationFBID).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mSession.edit().putBoolean("is_channel_chat_opened", false).putString("open_conversation_fbid", "").commit();
    }

    /**
     * Does nothing for a contact without a user id or for the logged-in user. A stored
     * conversation id that is present and not empty is used directly; otherwise the callable
     * function is asked for one.
     */
    public void loadConversation(final Contact selContact){
        try {
            if(selContact.getRapoUserId() != null
                    && !selContact.getRapoUserId().equals(loggedInUserId)) {
                //Check for conversation key
                if(selContact.getConversationId() != null &&
                        (selContact.getConversationId() == null
                                || selContact.getConversationId().length() != 0)) {
                    Log.d("@ContactDebug", "Has key" + selContact.getConversationId());
                    openChat(selContact.getConversationId(), selContact);
                }
                else {
                    Map<String, Object> send = new HashMap<>();
                    send.put("user", selContact.getRapoUserId());

                    Log.d("@ContactDebug", "#Send:" + send);

                    // The callable receives a map holding the contact's user id under "user". The
                    // completion listener, added without an executor, runs on the main thread, so
                    // the toast and startActivityForResult can be called from it.
                    mFunctions.getHttpsCallable("getPersonalConv")
                            .call(send)
                            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    if (task.isSuccessful()) {
                                        // conversationKey starts empty and is replaced only by a
                                        // usable response. openChat is called after every
                                        // successful call, so an unusable response still opens the
                                        // chat, but with an empty key.
                                        String conversationKey = "";
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        Log.d("@ContactDebug", "#" + result);

                                        // Only a status of "ok" together with a "conkey" entry
                                        // updates the contact and persists the key through
                                        // contactDAO, so later taps reuse the key.
                                        if (result != null && result.get("status") != null && result.get("status").toString().equals("ok")
                                                && result.containsKey("conkey")) {
                                            conversationKey = result.get("conkey").toString();

                                            //Update conversation id in contact
                                            selContact.setConversationId(conversationKey);
                                            //Update local db
                                            if (contactDAO.updateContactConversationId(selContact)) {
                                                Log.d("@ContactChat", "Contact conversation id updated!!!");
                                            }
                                        }

                                        //Create and open conversation
                                        openChat(conversationKey, selContact);

                                    } else {
                                        // When the call fails, only this toast appears and no chat
                                        // is opened.
                                        Toast.makeText(GroupUserDetails.this, "Creating personal chat failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands RapoChatActivity the conversation key and a one-element JSON array describing the
     * contact. A null thumbnail URL is sent as an empty string. The channel, page, title and email
     * extras are passed empty, and the activity is started for a result with request code 1117.
     */
    private void openChat(String conversationId, Contact selContact){
        try {
            JSONArray newConvUsers = new JSONArray();
            JSONObject user = new JSONObject();
            user.put("category", "R");
            user.put("type", "R");
            user.put("id", selContact.getRapoUserId());
            user.put("name", selContact.getDispName());
            user.put("color_code", selContact.getColorCode());
            user.put("thumb", selContact.getThumbUrl() != null ? selContact.getThumbUrl() : "");
            user.put("role", 0);
            newConvUsers.put(user);

            Intent conversationIntent = new Intent(GroupUserDetails.this, RapoChatActivity.class);

            conversationIntent.putExtra("channel_key", "");
            conversationIntent.putExtra("page_key", "");
            conversationIntent.putExtra("contact_id", selContact.getRapoUserId());
            conversationIntent.putExtra("conv_key", conversationId);
            conversationIntent.putExtra("new_conv_users", newConvUsers.toString());
            conversationIntent.putExtra("group_title", "");
            conversationIntent.putExtra("from", "contacts");
            conversationIntent.putExtra("email_id", "");

            startActivityForResult(conversationIntent, 1117);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
