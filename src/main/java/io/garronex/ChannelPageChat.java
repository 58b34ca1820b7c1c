/*
 * Shows one channel page's chat conversation and lets the signed-in user post to it. onCreate
 * reads the user id from the session and the channel, page and conversation ids from the intent
 * extras, then loads the channel and page from the local DAOs. It then chains initUI, initData and
 * initListeners, so views are bound before the header is filled and the Firebase listener is
 * attached. The child listener on the newest 20 entries under c_messages/<conversation id> turns
 * each snapshot into a Message in mListData, which the adapter and the date label both read.
 * Posting pushes a child to the same node, so sent messages appear through that listener, and
 * onDestroy detaches it.
 */
package io.garronex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

import io.garronex.adapter.ChannelPageChatMessageAdapter;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelPage;
import io.garronex.model.Message;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChannelPageChat extends AppCompatActivity {
    private final String LOG_TAG = "@CLOG";
    private Context mContext;
    private SharedPreferences mSession;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private UserAccountDAO userAccountDAO;
    private String channelFBID;
    private String channelPageFBID;
    private String conversationFBID;
    /**
     * Read from the session under "rapoAccountKey"; it is null when no key is stored, and it is
     * used for the account lookup, the adapter and the crBy field of posted messages.
     */
    private String loggedInUserId;
    private UserAccount myAccount;

    private EditText txtMessage;
    private ImageView btnPostMsg;
    private ImageView btnGoBack;
    private TextView txtChannelPageLogoText;
    private ImageView imgChannelPageLogo;
    private TextView txtPageChatName;
    private ListView listChannelChatMessages;
    private TextView scrollLabel;
    private DatabaseReference rapoFirebaseRef;
    /**
     * The query and listener are both kept so that onDestroy can detach exactly the listener that
     * initListeners attached.
     */
    private Query lastQuery;
    private ChildEventListener messagesListener;

    private Channel channel;
    private ChannelPage channelPage;
    private ChannelConversation channelConversation;

    /**
     * The one list shared by the Firebase callback, the adapter and the scroll listener; its
     * positions are the ListView's positions.
     */
    private List<Message> mListData = new ArrayList<Message>();
    private ChannelPageChatMessageAdapter channelPageChatMessageAdapter;

    /**
     * sdf parses the string from Helper.getDateStr back to a Date, and dateFormat truncates dates
     * to whole days in onScroll.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private SimpleDateFormat dateMonthFormat = new SimpleDateFormat("MM/dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide transition is set before the layout so that it applies to this activity's
        // entry.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.channel_page_conversation);
        mContext = ChannelPageChat.this;
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        mSession = new SessionManager(mContext).getSharedPreferences();
        //1. Init app session
        loggedInUserId = mSession.getString("rapoAccountKey", null);
        //App DB connection
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        //User account operations
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        //Channel opertions
        channelDAO = ChannelDAO.getInstance(dbHelper);
        //My Profile data
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        //Get bundle data
        Bundle conversationBundle = getIntent().getExtras();
        // Without extras, all three ids stay null and neither the channel nor the page is loaded.
        if (conversationBundle != null) {
            channelFBID = conversationBundle.getString("channel_id");
            channelPageFBID = conversationBundle.getString("page_id");
            conversationFBID = conversationBundle.getString("conv_fbid");
            Log.d(LOG_TAG, channelFBID + "##" + channelPageFBID + "##" + conversationFBID);

            // Each lookup runs only when its id is present; otherwise the field keeps its default
            // null.
            if (channelFBID != null)
                channel = channelDAO.getChannelByFBId(channelFBID);
            if (channelPageFBID != null)
                channelPage = channelDAO.getChannelPageByFBID(channelPageFBID);

        }
        // initUI calls initData, which calls initListeners, so every view field is set before any
        // data or callback uses it.
        initUI();
    }

    @Override
    protected void onDestroy() {
        // Both must be non-null, because an early exception in initData or initListeners can leave
        // either unset.
        if (lastQuery != null && messagesListener != null) {
            // Detaching stops Firebase from delivering children to this activity's list and
            // adapter once it is gone.
            lastQuery.removeEventListener(messagesListener);
        }
        super.onDestroy();
    }

    private void initUI() {
        txtMessage = (EditText) findViewById(R.id.edit_message);
        btnPostMsg = (ImageView) findViewById(R.id.img_send);
        btnGoBack = (ImageView) findViewById(R.id.imgGoBack);
        txtChannelPageLogoText = findViewById(R.id.txtChannelPageLogoText);
        imgChannelPageLogo = findViewById(R.id.imgChannelPageLogo);
        txtPageChatName = findViewById(R.id.txtPageChatName);
        scrollLabel = findViewById(R.id.labelScrollChatDate);
        listChannelChatMessages = findViewById(R.id.listChannelPageChatMessages);
        initData();
    }

    private void initData() {
        // The adapter gets the same list instance, so changes to mListData show after
        // notifyDataSetChanged without handing over a new list.
        channelPageChatMessageAdapter = new ChannelPageChatMessageAdapter(mContext, loggedInUserId, mListData);
        listChannelChatMessages.setAdapter(channelPageChatMessageAdapter);
        //Set ChannelPageData
        txtPageChatName.setText(channelPage.getTitle());

        txtChannelPageLogoText.setText(Helper.getFirstTwoChars(channelPage.getTitle()));
        // Color.parseColor throws IllegalArgumentException for text it cannot parse; PorterDuff
        // SRC replaces the badge background's pixels with the page colour.
        txtChannelPageLogoText.getBackground().setColorFilter(Color.parseColor(channelPage.getColorCode()), PorterDuff.Mode.SRC);
        txtChannelPageLogoText.setVisibility(View.VISIBLE);
        // The two-letter text badge is shown in place of the logo image.
        imgChannelPageLogo.setVisibility(View.GONE);

        initListeners();
    }

    private void initListeners() {
        //Listen to the latest 20 messages of the conversation
        DatabaseReference chatMessagesRef = rapoFirebaseRef.child("c_messages/" + conversationFBID);
        // limitToLast(20) with orderByChild("time") keeps the 20 children with the highest time
        // values, so older history is never loaded here.
        lastQuery = chatMessagesRef.orderByChild("time").limitToLast(20);

        messagesListener = lastQuery.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                        try {
                            //Get All Messages into Listview
                            if (snapshot != null && snapshot.getValue() != null) {
                                // Each child is expected to be a map of fields; any other value
                                // type throws a ClassCastException, which the catch below absorbs.
                                Map<String, Object> messageData = (HashMap<String, Object>) snapshot.getValue();

                                if (messageData != null) {
                                    Message message = new Message();
                                    // The local conversation id is fixed at 0; only the Firebase
                                    // key identifies the conversation on this screen.
                                    message.setConvId(0L);
                                    message.setConvFBID(conversationFBID);
                                    message.setFbId(snapshot.getKey().toString());
                                    // tp, time and crBy are required; if one is missing, the
                                    // toString call throws and the whole snapshot is skipped by
                                    // the catch.
                                    message.setType(Integer.parseInt(messageData.get("tp").toString()));
                                    message.setMsgDate(Long.parseLong(messageData.get("time").toString()));
                                    message.setCreatedBy(messageData.get("crBy").toString());

                                    //User meta data
                                    Map<String, Object> userMetaData = (HashMap<String, Object>) messageData.get("user_meta");
                                    if (userMetaData != null) {
                                        //Read receipt status
                                        Map<String, Object> rrsData = (HashMap<String, Object>) userMetaData.get("rrs");
                                        Log.d("@Message", "RRS DATA :" + rrsData.toString());
                                    }
                                    //Receipt status and read status are fixed values
                                    int[] msgReceiptStatus = {6, 1};
                                    // The values from rrs are only logged; every message gets the
                                    // same pair, 6 for receipt status and 1 for read status.
                                    message.setReadReceiptsStatus(msgReceiptStatus[0]);
                                    message.setReadStatus(msgReceiptStatus[1]);

                                    //Create metadata
                                    JSONObject metaData = new JSONObject();
                                    metaData.put("msg", messageData.get("msg").toString());
                                    metaData.put("crBy", messageData.get("crBy").toString());
                                    message.setMetaData(metaData.toString());

                                    //Add First Message Key if Exists
                                    if ( messageData.containsKey("fmkey") &&
                                            messageData.get("fmkey") instanceof HashMap) {
                                        // fmkey is read only when it is a map, and its key and msg
                                        // values fill the first-message fields.
                                        Map<String, String> firstMessageKey = (HashMap<String, String>) messageData.get("fmkey");
                                        if (firstMessageKey != null) {
                                            message.setFirstMessageFBID(firstMessageKey.get("key").toString());
                                            message.setReplyFirstMessage(firstMessageKey.get("msg").toString());
                                        }
                                    }
                                    //Add Last message key if exists
                                    if(messageData.containsKey("lmkey") &&
                                            messageData.get("lmkey") instanceof HashMap) {
                                            // lmkey is treated the same way as fmkey, filling the
                                            // last-message fields.
                                            Map<String, String> lastMessageKey = (HashMap<String, String>) messageData.get("lmkey");
                                            if (lastMessageKey != null) {
                                                message.setLastMessageFBID(lastMessageKey.get("key").toString());
                                                message.setReplyLastMessage(lastMessageKey.get("msg").toString());
                                            }
                                    }

                                    // Membership and index depend on Message.equals, so an entry
                                    // already present is replaced in place rather than added
                                    // twice.
                                    if (!mListData.contains(message)) {
                                        mListData.add(message);
                                    } else {
                                        mListData.set(mListData.indexOf(message), message);
                                    }

                                }

                                //Sort by date in descending
                                Collections.sort(mListData, Message.SortByMsgDateAscComparator);
                                // Sorting after every child keeps the list in time order even when
                                // children arrive out of order; the notify then redraws the
                                // adapter.
                                channelPageChatMessageAdapter.notifyDataSetChanged();

                            }
                        } catch (Exception ex) {
                            // A failure drops only the current snapshot, and later children are
                            // still processed.
                            ex.printStackTrace();
                        }
                    }

                    // Edits in Firebase are ignored, so an entry keeps the values it had when
                    // first added.
                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    // Removed children, including those that leave the 20-item window, stay in
                    // mListData.
                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    // Query errors such as a denied read are not reported to the user.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // ALWAYS_SCROLL together with stacking from the bottom keeps the newest messages in view
        // at the bottom as items are added.
        listChannelChatMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listChannelChatMessages.setStackFromBottom(true);

        //Listener to keep the scroll label updated
        listChannelChatMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                try {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // When scrolling stops, the label slides up by its own height over 200 ms
                        // and is hidden once the animation ends.
                        scrollLabel.animate()
                                .translationY(-scrollLabel.getHeight())
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        scrollLabel.setVisibility(View.GONE);
                                    }
                                });
                    }

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        // When a touch scroll starts, the label slides back to 0 over 100 ms and
                        // is set visible when the animation ends.
                        scrollLabel.animate()
                                .translationY(0)
                                .setDuration(100)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        scrollLabel.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
                try {
                    // The list's first visible position is used directly as an index into
                    // mListData, which relies on the adapter showing the list in the same order.
                    int firstVisibleItem = listChannelChatMessages.getFirstVisiblePosition();

                    if (firstVisibleItem >= 0 && mListData != null) {
                        if (mListData.size() > 0) {
                            Message topMessage = mListData.get(firstVisibleItem);

                            // The millisecond time is turned into a string by Helper and parsed
                            // back with the dd-MM-yyyy HH:mm:ss pattern.
                            Date msgDate = sdf.parse(Helper.getDateStr(topMessage.getMsgDate()));
                            Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
                            yesterday.add(Calendar.DATE, -1);

                            String formattedDate = dateFormat.format(msgDate).toString();
                            // Formatting then parsing with dd MMMM yyyy drops the time, leaving
                            // midnight of that day; a message at 14:30 and the current time of
                            // 09:00 on the same day both become that midnight, so compareTo
                            // returns 0.
                            Date formattedMsgDate = dateFormat.parse(dateFormat.format(msgDate));
                            Date todayDate = dateFormat.parse(dateFormat.format(new Date()));

                            if (formattedMsgDate.compareTo(todayDate) == 0) {
                                formattedDate = "Today";
                            } else if (formattedMsgDate.compareTo(dateFormat.parse(dateFormat.format(yesterday.getTime()))) == 0) {
                                formattedDate = "YESTERDAY";
                            }
                            scrollLabel.setText(formattedDate);
                        }
                    }
                } catch (Exception ex) {
                    // A parse failure leaves the label showing its previous text.
                    ex.printStackTrace();
                }
            }
        });

        //Handle post message button click
        btnPostMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only non-empty input is sent; whitespace-only text still has a length above zero
                // and is posted.
                if (txtMessage.getText().toString() != null && txtMessage.getText().toString().length() > 0) {
                    postMessage(txtMessage.getText().toString());
                    // The box is cleared as soon as the write is started, before Firebase reports
                    // the result.
                    txtMessage.setText("");
                }
            }
        });
    }


    private void postMessage(String message) {
        String uid = loggedInUserId;

        Map<String, Object> mapMessage = new HashMap<String, Object>();
        mapMessage.put("msg", message);
        // ServerValue.TIMESTAMP is replaced by the server's time in milliseconds, so the time
        // ordering in initListeners follows server time.
        mapMessage.put("time", ServerValue.TIMESTAMP);
        mapMessage.put("crBy", uid);
        // Type 1 is the only type this screen writes.
        mapMessage.put("tp", 1);//default text Message

        // push() creates a new, time-ordered unique key under the conversation node, so each post
        // is a new child.
        DatabaseReference messageNode = rapoFirebaseRef.child("c_messages/" + conversationFBID).push();
        // The message is not added to mListData here; the child listener on the same node delivers
        // it to onChildAdded.
        messageNode.updateChildren(mapMessage, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // Success is only logged; on failure a toast is shown, and the cleared text is not
                // restored.
                if (error == null) {
                    Log.d("@ChannelConvMsgW", "Message added to Firebase!!!" + messageNode.getKey());
                } else {
                    //Show error message for failure
                    Toast.makeText(mContext, "Sending message failed!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
