/*
 * Listens to one channel's queue node in the Realtime Database and keeps a shared list of
 * ChannelQueue entries for the adapter to draw. onCreate reads the channel id from the intent and
 * builds the adapter over channelQueueList. It starts listenToQueue only when an id is present.
 * Every added, changed or removed rule child goes through onRuleQueue, which replaces that rule's
 * entries, re-sorts the list and refreshes it. Each new entry then fetches its newest message once
 * through loadLastMessage, which fills the entry in later and refreshes again. onDestroy detaches
 * the queue listener added in listenToQueue.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.ChannelQueListAdapter;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelQueue;
import io.garronex.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A channel's waiting conversations: the entries of "channel_q/<channel>/<rule>/<entry>"
 * (conversation_id, user_id, user_name, cr_date), oldest first, each with its newest message from
 * "c_messages/<conversation>". Tapping one opens it in ChannelChatConversation.
 */
public class ChannelPageConversationList extends AppCompatActivity {
    private static final String LOG_TAG = "@ChannelQueList";
    private Context mContext;
    /**
     * Root reference; the channel_q and c_messages paths are both resolved as children of it.
     */
    private DatabaseReference rapoFirebaseRef;
    private String channelFBID;
    /**
     * Kept with the listener below so onDestroy can detach the same listener from the same
     * reference; both stay null when no channel id was passed.
     */
    private DatabaseReference channelQueRef;
    private ChildEventListener channelQueListener;

    private ImageView btnGoBack;
    private TextView txtPageTitle;
    private TextView labelNoQue;
    private RecyclerView listChannelQue;
    /**
     * Shared with the adapter and changed in place.
     */
    private List<ChannelQueue> channelQueueList = new ArrayList<>();
    private ChannelQueListAdapter channelQueListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.channel_page_conversation_list);
        mContext = this;
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();

        btnGoBack = findViewById(R.id.imgGoBack);
        txtPageTitle = findViewById(R.id.txtPageTitle);
        labelNoQue = findViewById(R.id.labelNoQue);
        listChannelQue = findViewById(R.id.listChannelQue);
        listChannelQue.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // Without extras channelFBID stays null: the title is empty, the list stays empty and no
        // listener is attached.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            channelFBID = extras.getString("channel_fbid");
        // The title comes from the local channel table, not from the database; a channel missing
        // locally gives an empty title.
        Channel channel = channelFBID != null ? ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(mContext)).getChannelByFBId(channelFBID) : null;
        txtPageTitle.setText(channel != null ? channel.getTitle() : "");

        // The adapter holds this very list instance, so every in-place change below has to be
        // followed by notifyDataSetChanged to keep rows and data in step.
        channelQueListAdapter = new ChannelQueListAdapter(mContext, channelFBID, channelQueueList);
        listChannelQue.setAdapter(channelQueListAdapter);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The empty label shows until the first rule snapshot with entries arrives.
        updateEmptyLabel();
        if (channelFBID != null)
            listenToQueue();
    }

    /**
     * Each child of channel_q/<channel> is one rule's queue; its entries are rebuilt on every
     * change.
     */
    private void listenToQueue() {
        // Listening on the channel node, not on each entry, means any change under one rule
        // delivers that rule's whole subtree as one child snapshot.
        channelQueRef = rapoFirebaseRef.child("channel_q/" + channelFBID);
        // addChildEventListener returns the listener it was given, which is stored for removal in
        // onDestroy.
        channelQueListener = channelQueRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                // Added and changed rules are handled alike: the rule's entries are rebuilt from
                // its full snapshot.
                onRuleQueue(snapshot, false);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String prevChildKey) {
                onRuleQueue(snapshot, false);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // A removed rule only drops its entries; the snapshot's children are not read.
                onRuleQueue(snapshot, true);
            }

            // Display order comes from the local sort, so a moved child needs no handling.
            @Override
            public void onChildMoved(DataSnapshot snapshot, String prevChildKey) {
            }

            // On a cancelled listen the list keeps whatever it last showed.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Replaces every entry of one rule with the entries now in its snapshot, so repeated change
     * events never leave duplicates. Example: a rule holding q1 and q2 that changes to q2 and q3
     * first loses both old entries and then gains q2 and q3, while other rules' entries stay
     * untouched.
     */
    private void onRuleQueue(DataSnapshot ruleSnapshot, boolean removed) {
        String ruleFBID = ruleSnapshot.getKey();
        Iterator<ChannelQueue> iterator = channelQueueList.iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator deletes while walking the list without a
            // ConcurrentModificationException.
            if (ruleFBID.equals(iterator.next().getConversationRuleId())) iterator.remove();
        }
        if (!removed) {
            for (DataSnapshot queSnapshot : ruleSnapshot.getChildren()) {
                // Children that are not objects, such as a plain string or number stored under the
                // rule, are skipped.
                if (!(queSnapshot.getValue() instanceof Map)) continue;
                Map<String, Object> queData = (Map<String, Object>) queSnapshot.getValue();
                // An entry without conversation_id has nothing to open, so it is left out of the
                // list.
                if (queData.get("conversation_id") == null) continue;
                ChannelQueue channelQueue = new ChannelQueue();
                channelQueue.setChannelFBID(channelFBID);
                channelQueue.setConversationRuleId(ruleFBID);
                channelQueue.setQueFBID(queSnapshot.getKey());
                channelQueue.setConversationId(queData.get("conversation_id").toString());
                // A missing user id or name becomes an empty string rather than null.
                channelQueue.setMemberId(queData.get("user_id") != null ? queData.get("user_id").toString() : "");
                channelQueue.setMemberName(queData.get("user_name") != null ? queData.get("user_name").toString() : "");
                // cr_date is used only when numeric; Number covers both whole and decimal values,
                // and a missing or text value becomes 0.
                channelQueue.setCrDate(queData.get("cr_date") instanceof Number ? ((Number) queData.get("cr_date")).longValue() : 0L);
                channelQueueList.add(channelQueue);
                // Called per entry on every rebuild, so each change to a rule asks again for the
                // newest message of each of its conversations.
                loadLastMessage(channelQueue);
            }
        }
        // Sorting runs after each rule update so entries from different rules interleave by date.
        Collections.sort(channelQueueList, ChannelQueue.QueByDateComparatorOldest);
        // A full refresh, because rows may have been removed, added and reordered in one pass.
        channelQueListAdapter.notifyDataSetChanged();
        updateEmptyLabel();
    }

    /**
     * Reads, once, the single message with the largest "time" under the conversation and stores it
     * as the entry's one-item message list. The answer arrives after onRuleQueue has already
     * refreshed, so the adapter is refreshed again when it lands.
     */
    private void loadLastMessage(final ChannelQueue channelQueue) {
        rapoFirebaseRef.child("c_messages/" + channelQueue.getConversationId()).orderByChild("time").limitToLast(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // The limit makes this loop run at most once; a conversation with no
                            // messages leaves the entry's message list unset.
                            for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                Map<String, Object> messageData = (Map<String, Object>) messageSnapshot.getValue();
                                Message message = new Message();
                                message.setFbId(messageSnapshot.getKey());
                                message.setConvFBID(channelQueue.getConversationId());
                                // A missing time, crBy or msg field, or a time that does not parse
                                // as a long, throws here; the catch below then leaves the entry
                                // without a message.
                                message.setMsgDate(Long.parseLong(messageData.get("time").toString()));
                                message.setCreatedBy(messageData.get("crBy").toString());
                                // The text and its author are packed as a JSON string into the
                                // message's metadata.
                                JSONObject metaData = new JSONObject();
                                metaData.put("msg", messageData.get("msg").toString());
                                metaData.put("crBy", messageData.get("crBy").toString());
                                message.setMetaData(metaData.toString());
                                List<Message> messageList = new ArrayList<>();
                                messageList.add(message);
                                channelQueue.setMessageList(messageList);
                                channelQueListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "Last message error:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private void updateEmptyLabel() {
        // Called after every list change so the label tracks whether any entry is left.
        labelNoQue.setVisibility(channelQueueList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the chosen waiting conversation (a channel conversation, type 0).
     */
    public void onChannelQueClickHandler(ChannelQueue channelQueue, String channelFBID) {
        Intent intent = new Intent(mContext, ChannelChatConversation.class);
        intent.putExtra("channel_fbid", channelFBID);
        intent.putExtra("channel_conv_fbid", channelQueue.getConversationId());
        intent.putExtra("channel_conv_type", 0);
        intent.putExtra("channel_conv_rule_fbid", channelQueue.getConversationRuleId());
        intent.putExtra("from", "que");
        intent.putExtra("que_fbid", channelQueue.getQueFBID());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // channelQueRef is set only when listenToQueue ran, so this check skips removal when no
        // listener was ever attached.
        if (channelQueRef != null) channelQueRef.removeEventListener(channelQueListener);
        super.onDestroy();
    }
}
