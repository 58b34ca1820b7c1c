/*
 * Shows the delivery and read state of one sent message in a channel conversation. onCreate takes
 * the message time, message id and conversation id from the launching intent and loads the
 * conversation and message from ChannelDAO. It then fills a header with the message text, its
 * time, a combined status icon and the reply frame the message quotes. getMessageReadReceiptStatus
 * sorts every participant except the logged-in user into read, delivered, undelivered,
 * email-delivered and email-undelivered lists, and each non-empty list gets a visible card with
 * its own RecyclerView. The loaded conversation, its message list and the email-participant flag
 * are shared fields that must be set before updateMessageInfo runs, because getRRS,
 * getConversationUser and showMsgReplyFrame all read them.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.adapter.ReadReceiptUsersAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.Message;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Without a "conversationFBID" extra, or when ChannelDAO has no conversation for it, onCreate
 * fills nothing, and the header and every card keep the state the layout gives them.
 */
public class ChatMessageDetails extends BaseAppCompatActivity {

    private Context mContext;
    private SharedPreferences mSession;
    /**
     * getMsgTime parses the string from Helper.getDateStr with this pattern; a string of another
     * shape makes parse throw, and the time shown is then empty.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");

    private FirebaseHelper firebaseHelper;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;
    /**
     * Supplies photo, name and color when a quoted message was sent by the logged-in user.
     */
    private UserAccount myAccount;
    private String loggedInUserId;
    private ImageView btnGoBack;
    private CardView cardMessageReadBy;
    private RecyclerView listMessageReadBy;
    private CardView cardMessageDeliveredTo;
    private RecyclerView listMessageDeliveredTo;
    private CardView cardEmailDeliveredTo;
    private RecyclerView listEmailDeliveredTo;
    private CardView cardEmailUnDeliveredTo;
    private RecyclerView listEmailUnDeliveredTo;
    private CardView cardMessageUnDeliveredTo;
    private RecyclerView listMessageUnDeliveredTo;

    private String conversationFBID;
    private String msgFBID;
    /**
     * Cut-off for the receipt lists. Bundle.getLong gives 0 when the extra is absent, and then
     * every participant whose read time is above 0 lands in the read list.
     */
    private long msgTime;
    private RapoChat channelConversation;
    /**
     * Set in onCreate before updateMessageInfo runs, because the header icon picks mail variants
     * from it; true when any participant has user category "E".
     */
    private boolean hasEmailChatUser = false;

   /**
    * Messages of the loaded conversation, searched by showMsgReplyFrame to find the quoted first
    * and last messages; it stays an empty list when no conversation loads.
    */
   private List<RapoChatMessage> mListdata = new ArrayList<>();
    private TextView labelChatDate;
    private TextView txt_message;
    private TextView txt_date;
    private ImageView imgSendMsgStatus;
    private ImageView imgMessageReadBy;
    private ImageView imgMessageDeliveredTo;
    private ImageView imgMessageUnDeliveredTo;
    private ImageView imgEmailDeliveredTo;
    private ImageView imgEmailUnDeliveredTo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.chat_message_details);
        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        firebaseHelper  = new FirebaseHelper(mContext);
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = ChannelDAO.getInstance(dbHelper);

        // Excludes the current user from every receipt list and from getRRS; null when the session
        // has no "rapoAccountKey".
        loggedInUserId = mSession.getString("rapoAccountKey", null);
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.chatMessageInfoToolbar);
        setSupportActionBar(toolbar);
        btnGoBack = toolbar.findViewById(R.id.imgGoBack);

        cardMessageReadBy = findViewById(R.id.cardMessageReadBy);
        listMessageReadBy = findViewById(R.id.listMessageReadBy);
        // Each RecyclerView gets its own LinearLayoutManager because a layout manager can be
        // attached to only one RecyclerView at a time, and sharing one would throw.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listMessageReadBy.setLayoutManager(linearLayoutManager);

        cardMessageDeliveredTo = findViewById(R.id.cardMessageDeliveredTo);
        listMessageDeliveredTo = findViewById(R.id.listMessageDeliveredTo);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listMessageDeliveredTo.setLayoutManager(linearLayoutManager1);


        cardEmailDeliveredTo = findViewById(R.id.cardEmailDeliveredTo);
        listEmailDeliveredTo = findViewById(R.id.listEmailDeliveredTo);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listEmailDeliveredTo.setLayoutManager(linearLayoutManager2);

        cardEmailUnDeliveredTo = findViewById(R.id.cardEmailUnDeliveredTo);
        listEmailUnDeliveredTo = findViewById(R.id.listEmailUnDeliveredTo);
        LinearLayoutManager linearLayoutManager3 = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listEmailUnDeliveredTo.setLayoutManager(linearLayoutManager3);

        cardMessageUnDeliveredTo = findViewById(R.id.cardMessageUnDeliveredTo);
        listMessageUnDeliveredTo = findViewById(R.id.listMessageUnDeliveredTo);
        LinearLayoutManager linearLayoutManager4 = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listMessageUnDeliveredTo.setLayoutManager(linearLayoutManager4);

        // The header views are looked up in the toolbar, not in the content layout.
        labelChatDate = (TextView) toolbar.findViewById(R.id.labelChatDate);
        txt_message = toolbar.findViewById(R.id.txt_message);
        txt_date = toolbar.findViewById(R.id.txt_date);
        imgSendMsgStatus = toolbar.findViewById(R.id.imgSendMsgStatus);

        imgMessageReadBy = findViewById(R.id.imgMessageReadBy);
        imgMessageDeliveredTo = findViewById(R.id.imgMessageDeliveredTo);
        imgMessageUnDeliveredTo = findViewById(R.id.imgMessageUnDeliveredTo);
        imgEmailDeliveredTo = findViewById(R.id.imgEmailDeliveredTo);
        imgEmailUnDeliveredTo = findViewById(R.id.imgEmailUnDeliveredTo);


        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            msgTime = extras.getLong("msgTime");
            msgFBID = extras.getString("msgFBID");
            conversationFBID = extras.getString("conversationFBID");

            Log.d("@ChatMessageDetails", msgTime+"#"+conversationFBID);

            if(conversationFBID != null) {

                // If the conversation isn't stored locally, nothing below runs and the header
                // stays blank.
                channelConversation = channelDAO.getPageConversationByKey(conversationFBID);
                if(channelConversation!=null) {
                    mListdata = channelConversation.getRapoChatMessageList();
                    // Computed before updateMessageInfo because that method reads hasEmailChatUser
                    // when it picks the header icon.
                    hasEmailChatUser = hasConversationEmailChatUser(channelConversation.getRapoChatUserList());

                    if(msgFBID != null) {
                        // The header uses the stored message's own time through getRRS, while the
                        // lists below use msgTime from the intent, so the two can disagree if the
                        // extra does not match the stored message.
                        RapoChatMessage message = channelDAO.getConversationMessage(msgFBID);
                        if(message != null) {
                            updateMessageInfo(message);
                        }
                    }

                    Log.d("@ChatMessageDetails", "Has Email chat user:"+hasEmailChatUser);
                    // Example with msgTime 1000: a participant with rt 1200 and lt 1100 lands in
                    // "read", one with rt 900 and lt 1100 in "delivered", and one with both at or
                    // below 1000 in "undelivered". Category "E" users are judged only by their
                    // email time.
                    Map<String, Object> usersMap = getMessageReadReceiptStatus(loggedInUserId, msgTime, channelConversation.getRapoChatUserList());
                    if (usersMap != null) {
                        // getMessageReadReceiptStatus always puts all five keys, each with a list,
                        // so none of these gets returns null before the size calls below.
                        List<RapoChatUser> readUsers = (List<RapoChatUser>)usersMap.get("read");
                        List<RapoChatUser> deliveredUsers = (List<RapoChatUser>)usersMap.get("delivered");
                        List<RapoChatUser> undeliveredUsers = (List<RapoChatUser>)usersMap.get("undelivered");
                        List<RapoChatUser> emailDeliveredUsers =  (List<RapoChatUser>)usersMap.get("email_delivered");
                        List<RapoChatUser> emailUndeliveredUsers =  (List<RapoChatUser>)usersMap.get("email_un_delivered");

                        Log.d("@ChatMessageDetails", readUsers.size()+"#"+deliveredUsers.size()+"#"+undeliveredUsers.size()+"#"+emailDeliveredUsers.size()+"#"+emailUndeliveredUsers.size());

                        // Each section follows one pattern: a non-empty list shows its card, sets
                        // an icon and binds a fresh adapter, and an empty list hides the card.
                        // Conversation types 2 and 4 get the group icons, and every other type
                        // gets the single icons.
                        if(readUsers.size()>0) {
                            cardMessageReadBy.setVisibility(View.VISIBLE);
                            if(channelConversation.getType() == 2 || channelConversation.getType() == 4) {
                                imgMessageReadBy.setImageResource(R.drawable.ic_group_read_all);
                            } else {
                                imgMessageReadBy.setImageResource(R.drawable.ic_single_read);
                            }
                            // The int argument differs per section (1 read, 2 delivered, 3
                            // undelivered, 4 email delivered, 5 email undelivered) and is handed
                            // to ReadReceiptUsersAdapter along with contactDAO.
                            ReadReceiptUsersAdapter adapter1 = new ReadReceiptUsersAdapter(mContext, 1, readUsers, contactDAO);
                            listMessageReadBy.setAdapter(adapter1);
                        } else {
                            cardMessageReadBy.setVisibility(View.GONE);
                        }

                        if(deliveredUsers.size()>0) {
                            cardMessageDeliveredTo.setVisibility(View.VISIBLE);
                            if(channelConversation.getType() == 2 || channelConversation.getType() == 4) {
                                imgMessageDeliveredTo.setImageResource(R.drawable.ic_group_delivered_to_all);
                            } else {
                                imgMessageDeliveredTo.setImageResource(R.drawable.ic_single_delivered);
                            }
                            ReadReceiptUsersAdapter adapter1 = new ReadReceiptUsersAdapter(mContext, 2, deliveredUsers, contactDAO);
                            listMessageDeliveredTo.setAdapter(adapter1);
                        } else {
                            cardMessageDeliveredTo.setVisibility(View.GONE);
                        }

                        if(undeliveredUsers.size()>0) {
                            cardMessageUnDeliveredTo.setVisibility(View.VISIBLE);
                            if(channelConversation.getType() == 2 || channelConversation.getType() == 4) {
                                imgMessageUnDeliveredTo.setImageResource(R.drawable.ic_group_undelivered);
                            } else {
                                imgMessageUnDeliveredTo.setImageResource(R.drawable.ic_single_undelivered);
                            }
                            ReadReceiptUsersAdapter adapter1 = new ReadReceiptUsersAdapter(mContext, 3, undeliveredUsers, contactDAO);
                            listMessageUnDeliveredTo.setAdapter(adapter1);
                        } else {
                            cardMessageUnDeliveredTo.setVisibility(View.GONE);
                        }

                        // The email sections use the same mail icons for every conversation type.
                        if(emailDeliveredUsers.size()>0) {
                            cardEmailDeliveredTo.setVisibility(View.VISIBLE);
                            imgEmailDeliveredTo.setImageResource(R.drawable.ic_mail);
                            ReadReceiptUsersAdapter adapter1 = new ReadReceiptUsersAdapter(mContext, 4, emailDeliveredUsers, contactDAO);
                            listEmailDeliveredTo.setAdapter(adapter1);
                        } else {
                            cardEmailDeliveredTo.setVisibility(View.GONE);
                        }

                        // The undelivered email card uses the gray mail icon, the same one the
                        // header shows for code 1 when an email participant exists.
                        if(emailUndeliveredUsers.size()>0) {
                            cardEmailUnDeliveredTo.setVisibility(View.VISIBLE);
                            imgEmailUnDeliveredTo.setImageResource(R.drawable.ic_mail_gray);
                            ReadReceiptUsersAdapter adapter1 = new ReadReceiptUsersAdapter(mContext, 5, emailUndeliveredUsers, contactDAO);
                            listEmailUnDeliveredTo.setAdapter(adapter1);
                        } else {
                            cardEmailUnDeliveredTo.setVisibility(View.GONE);
                        }

                    }
                }

            }
        }

        // Wired after the data load, so the back button works even when the extras or the
        // conversation are missing.
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


    }

    /**
     * Folds the participants other than the logged-in user into one status code for the header
     * icon. Each is counted once: read if rt is after the message time, else delivered if lt is,
     * else undelivered. Unlike getMessageReadReceiptStatus, category "E" users are counted the
     * same way. Codes: 1 none delivered or no other participants, 2 some delivered and none read,
     * 3 all delivered and none read, 4 some read with some undelivered, 5 all delivered with some
     * read, 6 all read.
     */
    private int getRRS(RapoChatMessage message){
        int status = 0;
        int read_count = 0;
        int delivered_count = 0;
        int undelivered_count = 0;

        for(RapoChatUser user : channelConversation.getRapoChatUserList()) {
            if(!user.getUserKey().equals(loggedInUserId)) {
                // The comparison is strict, so a time equal to the message time counts as not yet
                // read or delivered.
                if(user.getRt() > message.getTime()) {
                    read_count++;
                } else if(user.getLt() > message.getTime()) {
                    delivered_count++;
                } else {
                    undelivered_count++;
                }
            }
        }

        // Example: three others, one read and two only delivered, give counts (1, 2, 0), which
        // reaches the branch returning 5; all three read give (3, 0, 0) and 6.
        if(read_count == 0 && delivered_count == 0 && undelivered_count == 0) {
            status = 1;
        } else if(read_count == 0 && delivered_count == 0 && undelivered_count > 0) {
            status = 1;
        } else if(read_count == 0 && delivered_count > 0 && undelivered_count > 0) {
            status = 2;
        } else if(read_count > 0 && delivered_count == 0 && undelivered_count > 0) {
            status = 4;
        } else if(read_count == 0 && delivered_count > 0 && undelivered_count == 0) {
            status = 3;
        } else if(read_count > 0 && delivered_count > 0 && undelivered_count > 0) {
            status = 4;
        } else if(read_count > 0 && delivered_count > 0 && undelivered_count == 0) {
            status = 5;
        } else if(read_count > 0 && delivered_count == 0 && undelivered_count == 0) {
            status = 6;
        }

        return status;

    }

    /**
     * Needs channelConversation, hasEmailChatUser and mListdata set first. Any exception is
     * printed and swallowed, so a failure partway leaves the views already set in place.
     */
    private void updateMessageInfo(RapoChatMessage message) {
        try {
            txt_message.setText(message.getMsg());
            txt_date.setText(getMsgTime(message.getTime()));
            if (imgSendMsgStatus != null) {
                int status = getRRS(message);
                // Type 1 maps codes 0, 1, 3, 5 and 6 only; codes 2 and 4 leave the icon as it was.
                // With an email participant each icon swaps to a mail variant, so code 5 gives
                // ic_mail instead of ic_single_delivered.
                if (channelConversation.getType() == 1) {

                    //Status - 3 : Delivered
                    //Status - 6 : Read

                    if (status == 0) {
                        imgSendMsgStatus.setImageResource(R.drawable.ic_pending);
                    } else if (status == 1) {
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_single_undelivered);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_mail_gray);
                        }
                    } else if (status == 3 || status == 5) {
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_single_delivered);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_mail);
                        }
                    } else if (status == 6 && !hasEmailChatUser) {
                        imgSendMsgStatus.setImageResource(R.drawable.ic_single_read);
                    } else if (status == 6 && hasEmailChatUser) {
                        imgSendMsgStatus.setImageResource(R.drawable.ic_mail_read);
                    }
                } else if (channelConversation.getType() == 2 || channelConversation.getType() == 4) {
                    if (status == 0) {
                        imgSendMsgStatus.setImageResource(R.drawable.ic_pending);
                    } else if (status == 1) {
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_undelivered);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_undelivered_email);
                        }
                    } else if (status == 2) { //Some Delivered
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered_email);
                        }
                    } else if (status == 3) {  // Delivered to all
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all_email);
                        }
                    } else if (status == 4) {  // Some delivered, some read
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered_some_read);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered_some_read_email);
                        }
                    } else if (status == 5) { //Delivered to all, some read
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all_some_read);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all_some_read_email);
                        }
                    } else if (status == 6) {  //Read by all
                        if (!hasEmailChatUser) {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_read_all);
                        } else {
                            imgSendMsgStatus.setImageResource(R.drawable.ic_group_read_all_email);
                        }
                    } else if (status == 7) {  //Pending emails
                        imgSendMsgStatus.setImageResource(R.drawable.ic_mail_gray);
                    } else if (status == 8) { //Delivered emails
                        imgSendMsgStatus.setImageResource(R.drawable.ic_mail);
                    }
                }


                // The frame gets the message's creator as the reply-to user and null as the
                // pending reply, so showMsgReplyFrame always takes its filling branch from here.
                View replyPanelFrameView = findViewById(R.id.panelReceiverReplyFrame);
                showMsgReplyFrame(message, null, replyPanelFrameView, getConversationUser(message.getCrBy()), "S");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // commit writes synchronously, so the flag and the conversation id are stored before this
        // call returns.
        mSession.edit().putBoolean("is_channel_chat_opened", true).putString("open_conversation_fbid", conversationFBID).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears with false and an empty string rather than removing the keys, so readers get ""
        // for the id after the screen leaves the foreground.
        mSession.edit().putBoolean("is_channel_chat_opened", false).putString("open_conversation_fbid", "").commit();
    }


    /**
     * Splits channelUsers, skipping logged_in_user_key, into five lists keyed "read", "delivered",
     * "undelivered", "email_delivered" and "email_un_delivered". Every key is always present,
     * possibly with an empty list, and an empty channelUsers gives five empty lists. Each user
     * lands in exactly one list, in channelUsers order.
     */
    public Map<String,Object> getMessageReadReceiptStatus(String logged_in_user_key, long msg_time, List<RapoChatUser> channelUsers) {

        Map<String,Object> statusMap = new HashMap<>();

        List<RapoChatUser> readUsers = new ArrayList<>();
        List<RapoChatUser> deliveredUsers = new ArrayList<>();
        List<RapoChatUser> undeliveredUsers = new ArrayList<>();
        List<RapoChatUser> emailDeliveredUsers = new ArrayList<>();
        List<RapoChatUser> emailUndeliveredUsers = new ArrayList<>();

        for(RapoChatUser user : channelUsers) {
            if(!user.getUserKey().equals(logged_in_user_key)) {
                // Category "E" users are judged only by email time: after msg_time counts as
                // delivered, otherwise undelivered, and their rt and lt are not consulted.
                if(user.getUserCategory() != null && user.getUserCategory().equals("E")) {
                    if(user.getEmailTime() > msg_time) {
                        emailDeliveredUsers.add(user);
                    } else {
                        emailUndeliveredUsers.add(user);
                    }

                } else {
                    long lt = user.getLt();
                    long rt = user.getRt();
                    // Read wins over delivered, so a user with both rt and lt after msg_time goes
                    // only into the read list.
                    if(rt > msg_time) {
                        readUsers.add(user);
                    } else if(lt > msg_time) {
                        deliveredUsers.add(user);
                    } else {
                        undeliveredUsers.add(user);
                    }

                    Log.d("@ReadReceipts", msg_time+" -> "+lt+"#"+rt+"@"+user.getUserKey());

                }
            }
        }

        statusMap.put("read", readUsers);
        statusMap.put("delivered", deliveredUsers);
        statusMap.put("undelivered", undeliveredUsers);
        statusMap.put("email_delivered", emailDeliveredUsers);
        statusMap.put("email_un_delivered", emailUndeliveredUsers);

        return statusMap;
    }



    /* CHANNEL CONVERSATION HELPER METHODS */
    public void loadConversation(Contact contact){

        // Opens ChannelChatConversation for a contact, ignoring null contacts and contacts of type
        // 3. The type sent is the stored conversation's type, or 1 when the contact has no
        // conversation id or ChannelDAO has none for it.
        if(contact == null || contact.getType() == 3) return;
        RapoChat channelConversation = null;
        int conversationType = 1;
        if(contact.getConversationId() != null) {
            channelConversation = channelDAO.getPageConversationByKey(contact.getConversationId());
        }

        if(channelConversation != null){
            conversationType = channelConversation.getType();
        }

        Intent intent = new Intent(mContext, ChannelChatConversation.class);
        intent.putExtra("channel_conv_type",conversationType);
        intent.putExtra("contactObj",contact);
        // The channel id comes from session key "personal_channel_fbid" and may be null; "from" is
        // always "contacts".
        intent.putExtra("channel_fbid", mSession.getString("personal_channel_fbid", null));
        intent.putExtra("channel_conv_fbid", contact.getConversationId());
        intent.putExtra("from", "contacts");
        startActivity(intent);
    }

    /**
     * Formats a millisecond time as 12-hour "hh:mm AM/PM" in the device time zone. Example: 14:05
     * gives "02:05 PM". Calendar.HOUR's 0 shows as 12, so 12:30 gives "12:30 PM". A parse failure
     * returns an empty string.
     */
    private String getMsgTime(long timeMilli) {
        String msgTime = "";
        try{
            // The time is turned into a string and parsed back with sdf, so the Calendar fields
            // come from that string read in the device's default time zone.
            String dateStr = Helper.getDateStr(timeMilli);
            Date dateTime = sdf.parse(dateStr);
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTime(dateTime);
            int hour = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
            int mins = calendar.get(Calendar.MINUTE);
            int secs = calendar.get(Calendar.SECOND);
            int am_pm = calendar.get(Calendar.AM_PM);
            String amPm = "AM";

            if(am_pm==Calendar.PM) {
                amPm = "PM";
            }

            // Hour and minute are padded to two digits, so 9:05 in the morning gives "09:05 AM".
            msgTime = (hour < 10? "0"+ hour: hour)+":"+(mins < 10? "0"+ mins: mins)+" "+amPm;

        }catch (Exception e){
            e.printStackTrace();
        }

        return msgTime;
    }


    /**
     * Returns at the first participant with category "E"; a null category is skipped rather than
     * compared, and an empty list gives false.
     */
    private boolean hasConversationEmailChatUser(List<RapoChatUser> users){
        boolean hasEmailChatUser = false;
        for(RapoChatUser u : users){
            if(u.getUserCategory() != null && u.getUserCategory().equals("E")) {
                hasEmailChatUser = true;
                break;
            }
        }

        return hasEmailChatUser;
    }



    /* Fills the reply frame with the first and last replied-to messages and their senders */
    private void showMsgReplyFrame(RapoChatMessage message, RapoChatMessage pendingReplyMessage, View replyFramePanel, RapoChatUser replyToUser, String dirn){

        // The whole body sits in one try, so a failure such as Color.parseColor rejecting a
        // malformed color code prints the trace and leaves the frame partly filled.
        try {
            // Marks the frame when the reply-to user is an email participant; this method only
            // ever makes that mark visible, never hides it.
            if(replyToUser != null && replyToUser.getUserCategory() != null && replyToUser.getUserCategory().equals("E")){
                replyFramePanel.findViewById(R.id.imgReceiverHasEmailChat).setVisibility(View.VISIBLE);
            }

            Log.d("@MsgDebugReply","###"+message.getMsgKey()+"#"+message.getFirstMessageFBID()+"#"+message.getLastMessageFBID());
            // Only a non-null pendingReplyMessage can hide the frame. It hides when the pending
            // reply matches the last quoted id, or, with no last id, when there is no first id or
            // the pending reply matches the first. With null passed, the test fails and the frame
            // is filled.
            if(pendingReplyMessage != null && (pendingReplyMessage == null || message.getLastMessageFBID() == null || pendingReplyMessage.getMsgKey().equals(message.getLastMessageFBID())) && (pendingReplyMessage == null || message.getFirstMessageFBID() == null || message.getLastMessageFBID() != null || pendingReplyMessage.getMsgKey().equals(message.getFirstMessageFBID())) ) {

                replyFramePanel.findViewById(R.id.panelReceiverReplyFrame).setVisibility(View.GONE);

            } else {

                LinearLayout replyFirstSenderPanel = (LinearLayout) replyFramePanel.findViewById(R.id.panelReplyFirstMsgUserLogo);
                ImageView replyFirstMsgUserLogo = (ImageView) replyFramePanel.findViewById(R.id.imgReplyFirstMsgUserLogo);
                TextView replyFirstMsgUserLogoInit = (TextView) replyFramePanel.findViewById(R.id.txtReplyFirstMsgUserLogoInit);
                TextView replyFirstMsgUserName = (TextView) replyFramePanel.findViewById(R.id.txtReplyFirstMsgUserName);
                TextView replyFirstMessage = (TextView) replyFramePanel.findViewById(R.id.txtReplyFirstMessage);
                ImageView replyFirstMsgUserHasEmailChat = (ImageView) replyFramePanel.findViewById(R.id.imgReplyFirstMsgUserHasEmailChat);
                ImageView replyMessageMoreInBetween = (ImageView) replyFramePanel.findViewById(R.id.imgReplyMessageMoreInBetween);

                LinearLayout replyLastSenderPanel = (LinearLayout) replyFramePanel.findViewById(R.id.panelReplyLastMsgUserLogo);
                ImageView replyLastMsgUserLogo = (ImageView) replyFramePanel.findViewById(R.id.imgReplyLastMsgUserLogo);
                TextView replyLastMsgUserLogoInit = (TextView) replyFramePanel.findViewById(R.id.txtReplyLastMsgUserLogoInit);
                TextView replyLastMsgUserName = (TextView) replyFramePanel.findViewById(R.id.txtReplyLastMsgUserName);
                TextView replyLastMessage = (TextView) replyFramePanel.findViewById(R.id.txtReplyLastMessage);
                ImageView replyLastMsgUserHasEmailChat = (ImageView) replyFramePanel.findViewById(R.id.imgReplyLastMsgUserHasEmailChat);

                RapoChatMessage firstReplyMessage = null;
                RapoChatMessage lastReplyMessage = null;

                String firstMsgSenderKey = null;

                String firstMsgSenderName = null;
                String lastMsgSenderName = null;

                // user names the logo initials are taken from
                String firstMsgUserName = null;
                String lastMsgUserName = null;

                Bitmap firstMsgUserLogo = null;
                Bitmap lastMsgUserLogo = null;

                String firstMsgColorCode = null;
                String lastMsgColorCode = null;

                // c1 and c2 stay -1 when an id is absent or not found, and their difference
                // decides the "more in between" icon below.
                int c1=-1;
                int c2=-1;

                if(message.getFirstMessageFBID() != null) {

                    Message messageForIndexSearch = new Message();
                    messageForIndexSearch.setFbId(message.getFirstMessageFBID());

                    // Finds the position with indexOf on a probe object holding only the id; a
                    // miss gives -1 and falls back to the reply text stored on the message.
                    c1 = mListdata.indexOf(messageForIndexSearch);
                    if(c1>=0) {
                        firstReplyMessage = mListdata.get(c1);
                    }
                    if (firstReplyMessage != null) {
                        firstMsgSenderKey = firstReplyMessage.getCrBy();
                        replyFirstMessage.setText(firstReplyMessage.getMsg());

                        // Own messages use myAccount's photo, name and color and show "You". Other
                        // senders are looked up among the participants, and an unknown sender
                        // leaves the name, logo and color null.
                        if (firstReplyMessage.getCrBy().equals(loggedInUserId)) {
                            firstMsgUserLogo = myAccount.getPhoto();
                            firstMsgSenderName = "You";
                            firstMsgUserName = myAccount.getUserName();
                            firstMsgColorCode = myAccount.getColorCode();
                            replyFirstMsgUserHasEmailChat.setVisibility(View.GONE);
                        } else {
                            RapoChatUser firstMsgConversationUser = getConversationUser(firstReplyMessage.getCrBy());
                            if (firstMsgConversationUser != null) {
                                if (firstMsgConversationUser.getThumbnail() != null) {
                                    firstMsgUserLogo = firstMsgConversationUser.getThumbnail();

                                }

                                firstMsgSenderName = firstMsgConversationUser.getUserName();
                                firstMsgUserName = firstMsgSenderName;
                                firstMsgColorCode = firstMsgConversationUser.getColorCode();

                                if ("E".equals(firstMsgConversationUser.getUserCategory())) {
                                    replyFirstMsgUserHasEmailChat.setVisibility(View.VISIBLE);
                                } else {
                                    replyFirstMsgUserHasEmailChat.setVisibility(View.GONE);
                                }
                            }
                        }

                        // A bitmap wins over initials. Without one, the initials badge is tinted
                        // with the color code when present and shows the first two characters of
                        // the user name.
                        if (firstMsgUserLogo != null) {
                            replyFirstMsgUserLogo.setImageBitmap(firstMsgUserLogo);
                            replyFirstMsgUserLogo.setVisibility(View.VISIBLE);
                            replyFirstMsgUserLogoInit.setVisibility(View.GONE);
                        } else {
                            if (firstMsgColorCode != null) {
                                replyFirstMsgUserLogoInit.getBackground().setColorFilter(Color.parseColor(firstMsgColorCode), PorterDuff.Mode.SRC);
                                replyFirstMsgUserName.setTextColor(Color.parseColor(firstMsgColorCode));
                            }

                            replyFirstMsgUserLogoInit.setText(Helper.getFirstTwoChars(firstMsgUserName));
                            replyFirstMsgUserLogo.setVisibility(View.GONE);
                            replyFirstMsgUserLogoInit.setVisibility(View.VISIBLE);
                        }

                        replyFirstMsgUserName.setText(firstMsgSenderName);

                        replyFirstSenderPanel.setVisibility(View.VISIBLE);

                    } else {
                        // When the quoted message is not in the loaded list, the text stored on
                        // the message is shown and the sender panel is hidden.
                        replyFirstMessage.setText(message.getReplyFirstMessage());
                        replyFirstSenderPanel.setVisibility(View.GONE);
                    }

                } else {
                    // With no first id, both the sender panel and the text are hidden.
                    replyFirstSenderPanel.setVisibility(View.GONE);
                    replyFirstMessage.setVisibility(View.GONE);
                }

                if(message.getLastMessageFBID() != null) {
                    Message messageForIndexSearch = new Message();
                    messageForIndexSearch.setFbId(message.getLastMessageFBID());

                    c2 = mListdata.indexOf(messageForIndexSearch);
                    if(c2>=0){
                        lastReplyMessage = mListdata.get(c2);
                    }

                    if (lastReplyMessage != null) {
                        // The text comes from the reply text stored on the message, not from the
                        // found message.
                        replyLastMessage.setText(message.getReplyLastMessage());
                        // The last sender panel shows only when the first quoted message was found
                        // and its sender differs from the last one's, so two quotes from one
                        // sender show that sender once.
                        if (firstMsgSenderKey != null && !firstMsgSenderKey.equals(lastReplyMessage.getCrBy())) {
                            if (lastReplyMessage.getCrBy().equals(loggedInUserId)) {
                                lastMsgUserLogo = myAccount.getPhoto();
                                lastMsgSenderName = "You";
                                lastMsgUserName = myAccount.getUserName();
                                lastMsgColorCode = myAccount.getColorCode();
                                replyLastMsgUserHasEmailChat.setVisibility(View.GONE);
                            } else {
                                RapoChatUser lastMsgConversationUser = getConversationUser(lastReplyMessage.getCrBy());
                                if (lastMsgConversationUser != null) {
                                    if (lastMsgConversationUser.getThumbnail() != null) {
                                        lastMsgUserLogo = lastMsgConversationUser.getThumbnail();
                                    }
                                    lastMsgSenderName = lastMsgConversationUser.getUserName();
                                    lastMsgColorCode = lastMsgConversationUser.getColorCode();

                                    if ("E".equals(lastMsgConversationUser.getUserCategory())) {
                                        replyLastMsgUserHasEmailChat.setVisibility(View.VISIBLE);
                                    } else {
                                        replyLastMsgUserHasEmailChat.setVisibility(View.GONE);
                                    }
                                    lastMsgUserName = lastMsgSenderName;
                                }
                            }

                            if (lastMsgUserLogo != null) {
                                replyLastMsgUserLogo.setImageBitmap(lastMsgUserLogo);
                                replyLastMsgUserLogo.setVisibility(View.VISIBLE);
                                replyLastMsgUserLogoInit.setVisibility(View.GONE);
                            } else {
                                if (lastMsgColorCode != null) {
                                    replyLastMsgUserLogoInit.getBackground().setColorFilter(Color.parseColor(lastMsgColorCode), PorterDuff.Mode.SRC);
                                }
                                replyLastMsgUserLogoInit.setText(Helper.getFirstTwoChars(lastMsgUserName));
                                replyLastMsgUserLogo.setVisibility(View.GONE);
                                replyLastMsgUserLogoInit.setVisibility(View.VISIBLE);
                            }

                            // The last sender's name color is applied whether or not a bitmap is
                            // shown.
                            if (lastMsgColorCode != null) {
                                replyLastMsgUserName.setTextColor(Color.parseColor(lastMsgColorCode));
                            }


                            replyLastMsgUserName.setText(lastMsgSenderName);
                            replyLastSenderPanel.setVisibility(View.VISIBLE);

                        } else {
                            replyLastSenderPanel.setVisibility(View.GONE);
                        }


                    } else {
                        replyLastMessage.setText(message.getReplyLastMessage());
                        replyLastSenderPanel.setVisibility(View.GONE);
                    }
                } else {
                    replyLastSenderPanel.setVisibility(View.GONE);
                    replyLastMessage.setVisibility(View.GONE);
                }


                // Example: first at index 3 and last at 6 give 3, so the icon shows; 3 and 4 give
                // 1 and it hides. A missing first (-1) with the last at 1 gives 2, so it shows.
                if((c2-c1)>1) {
                    replyMessageMoreInBetween.setVisibility(View.VISIBLE);
                } else {
                    replyMessageMoreInBetween.setVisibility(View.GONE);
                }


                // The frame shows whenever either quoted id exists, even if neither message was
                // found locally.
                if(message.getFirstMessageFBID() == null && message.getLastMessageFBID() == null){
                    replyFramePanel.findViewById(R.id.panelReceiverReplyFrame).setVisibility(View.GONE);
                } else {
                    replyFramePanel.findViewById(R.id.panelReceiverReplyFrame).setVisibility(View.VISIBLE);
                    replyFramePanel.findViewById(R.id.panelReceiverReplyFrame).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This screen is no chat: only a chat screen can show the quoted message.
                            if (mContext instanceof RapoChatActivity) ((RapoChatActivity)mContext).selectReplyMessage(message);
                        }
                    });
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scans the conversation's participants by user key and returns the first match; returns null
     * when no conversation is loaded or no key matches.
     */
    public RapoChatUser getConversationUser(String userKey){
        if(channelConversation != null){
            for(RapoChatUser u : channelConversation.getRapoChatUserList()){
                if(u.getUserKey().equals(userKey)){
                    return u;
                }
            }
        }
        return null;
    }

}
