package io.garronex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.ChannelConversation;

/**
 * Started by DownloadChannelPagesService with the extras channel_key (channel FBID) and
 * loggedInUserId. Reads the agent's conversation index of the channel,
 * c_agent_conversations/<uid>/status:<0|1>/<channel>/<conversation>, whose unread_count
 * DownloadPersonalChats reads too, and stores each changed count in channel_conversation, which
 * the page lists sum per page (ChannelDAO.getPageUnreadCount). Each change is broadcast on
 * io.garronex.channel as "ch_conv_count_upd" with channel_fbid and channel_conv_fbid.
 */
public class UpdateChannelPageUnreadCounts extends IntentService {
    private final String LOG_TAG = "@UpdatePageUnreadCounts";

    public UpdateChannelPageUnreadCounts() {
        super("UpdateChannelPageUnreadCounts");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        final String loggedInUserId = intent != null ? intent.getStringExtra("loggedInUserId") : null;
        final String channelFBID = intent != null ? intent.getStringExtra("channel_key") : null;
        if (loggedInUserId == null || channelFBID == null) {
            return;
        }
        // The reads answer on the main thread, after this method has returned.
        final Context context = getApplicationContext();
        final ChannelConversationDAO conversationDAO = ChannelConversationDAO.getInstance(RapoDBHelper.getRapoDBInstance(context));
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        for (int status = 0; status <= 1; status++) {
            root.child("c_agent_conversations/" + loggedInUserId + "/status:" + status + "/" + channelFBID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot conversationSnapshot : dataSnapshot.getChildren()) {
                                try {
                                    if (!(conversationSnapshot.getValue() instanceof Map)) {
                                        continue;
                                    }
                                    Object count = ((Map<?, ?>) conversationSnapshot.getValue()).get("unread_count");
                                    int unreadCount = count != null ? Integer.parseInt(String.valueOf(count)) : 0;
                                    ChannelConversation conversation = conversationDAO.getChannelConversationByFBId(conversationSnapshot.getKey());
                                    if (conversation == null || conversation.getUnreadMsgCount() == unreadCount) {
                                        continue;
                                    }
                                    conversation.setUnreadMsgCount(unreadCount);
                                    if (conversationDAO.updateChannelConversationUnreadMsgCount(conversation)) {
                                        Bundle data = new Bundle();
                                        data.putString("channel_fbid", channelFBID);
                                        data.putString("channel_conv_fbid", conversationSnapshot.getKey());
                                        Intent intent = new Intent("io.garronex.channel");
                                        intent.putExtra("receiver", "ch_conv_count_upd");
                                        intent.putExtra("data", data);
                                        context.sendBroadcast(intent);
                                    }
                                } catch (Exception e) {
                                    Log.d(LOG_TAG, "Error :" + e.getMessage());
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
