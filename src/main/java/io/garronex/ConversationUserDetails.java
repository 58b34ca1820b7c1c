/*
 * Shows details of one participant of a locally stored conversation. onCreate reads a user id and
 * a conversation key from the intent extras, loads the matching Contact and RapoChat from the
 * database, and finds the participant in the chat's user list with getChannelConversationUser.
 * Conversation type 1 or 2 fills the personal panel (photo, presence, name, email, phone,
 * last-seen text), and any other type fills the channel panel (photo, presence, name, start date).
 * onResume and onPause mark the open conversation in the session preferences.
 * generateChatFormDetails turns the top-level keys of a JSON object into name/value rows for the
 * form card.
 */
package io.garronex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.adapter.NameValueAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.NameAndValue;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class ConversationUserDetails extends BaseAppCompatActivity {
    private Context mContext;
    /**
     * Session preferences from SessionManager, written in onResume and onPause to mark which
     * conversation is open.
     */
    private SharedPreferences mSession;
    private FirebaseHelper firebaseHelper;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;

    private LinearLayout panelPersonalChannelUserDetails;
    private ImageView imgPersonalUserLogo;
    private TextView txtPersonalUserDefault;
    private ImageView imgPersonalUserStatus;
    private TextView txtPersonalUserDetailsName;
    private TextView txtPersonalUserDetailsEmail;
    private TextView txtPersonalUserDetailsPhone;
    private TextView txtPersonalUserDetailsUserStatus;

    private LinearLayout panelChannelConversationUserDetails;
    private ImageView imgUserLogo;
    private TextView txtUserDefault;
    private TextView txtUserDetailsName;
    private ImageView imgUserStatus;
    private TextView txtUserDetailsStartDate;
    private TextView txtUserLocationName;
    private TextView txtUserLocationState;
    private TextView txtUserLocationCountry;

    private CardView cardChatFormDetails;
    private RecyclerView listChatFormDetails;
    private NameValueAdapter nameValueAdapter;
    /**
     * Rows for the form card. generateChatFormDetails appends to this list and never clears it, so
     * each call adds its keys after the rows already there.
     */
    private List<NameAndValue> nameAndValueList = new ArrayList<>();
    private ImageView btnGoBack;
    private String userId;
    /**
     * Conversation key from the chConvFBId extra. It is also written to the session on resume, so
     * it is null there if the extra was absent.
     */
    private String chConversationFBID;
    private Contact userContact;
    private RapoChatUser rapoChatUser;
    private RapoChat rapoChat;
    /**
     * Parses the strings returned by Helper.getDateStr. A string in any other layout throws
     * ParseException, which the callers catch, and then the status or start-date text is left
     * unset.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Day-level format. Formatting a date and parsing it back drops the time and gives midnight of
     * that day, which is how the Today and Yesterday checks compare calendar days.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    /**
     * 12-hour clock with an AM/PM marker, so in an English locale 21:05 prints as 09:05 PM.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.conversation_user_details);

        // Must be assigned here, since onResume, which always follows onCreate, writes through it.
        mSession = new SessionManager(mContext).getSharedPreferences();
        firebaseHelper = new FirebaseHelper(mContext);

        // Both DAOs are built on the same helper returned by getRapoDBInstance.
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = ChannelDAO.getInstance(dbHelper);

        Toolbar toolbar = (Toolbar) findViewById(R.id.chatUserDetailsToolbar);
        setSupportActionBar(toolbar);

        btnGoBack = toolbar.findViewById(R.id.imgGoBack);

        panelPersonalChannelUserDetails = findViewById(R.id.panelPersonalChannelUserDetails);
        imgPersonalUserLogo = findViewById(R.id.imgPersonalUserLogo);
        txtPersonalUserDefault = findViewById(R.id.txtPersonalUserDefault);
        imgPersonalUserStatus = findViewById(R.id.imgPersonalUserStatus);
        txtPersonalUserDetailsName = findViewById(R.id.txtPersonalUserDetailsName);
        txtPersonalUserDetailsEmail = findViewById(R.id.txtPersonalUserDetailsEmail);
        txtPersonalUserDetailsPhone = findViewById(R.id.txtPersonalUserDetailsPhone);
        txtPersonalUserDetailsUserStatus = findViewById(R.id.txtPersonalUserDetailsUserStatus);

        panelChannelConversationUserDetails = findViewById(R.id.panelChannelConversationUserDetails);
        imgUserLogo = findViewById(R.id.imgUserLogo);
        txtUserDefault = findViewById(R.id.txtUserDefault);
        txtUserDetailsName = findViewById(R.id.txtUserDetailsName);
        imgUserStatus = findViewById(R.id.imgUserStatus);
        txtUserDetailsStartDate = findViewById(R.id.txtUserDetailsStartDate);
        txtUserLocationName = findViewById(R.id.txtUserLocationName);
        txtUserLocationState = findViewById(R.id.txtUserLocationState);
        txtUserLocationCountry = findViewById(R.id.txtUserLocationCountry);

        cardChatFormDetails = findViewById(R.id.cardChatFormDetails);
        listChatFormDetails = findViewById(R.id.listChatFormDetails);
        // Vertical, non-reversed list for the form rows. An adapter is attached only when
        // generateChatFormDetails succeeds.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listChatFormDetails.setLayoutManager(layoutManager);

        // Without extras nothing is loaded and both panels keep the visibility the layout gives
        // them; only the back-button listener below is still set.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            userId = args.getString("userId");
            chConversationFBID = args.getString("chConvFBId");

            if (userId != null) {
                // Local contact for this user. It may be null, so every later use checks it.
                userContact = contactDAO.getContactByRuId(userId);
            }

            if (chConversationFBID != null) {
                // Looked up only by conversation key. If no chat is found, neither panel is
                // filled.
                rapoChat = channelDAO.getPageConversationByKey(chConversationFBID);

                if (rapoChat != null) {
                    // Null if userId is null or no participant matches. In that case names and
                    // initials fall back to the contact.
                    rapoChatUser = getChannelConversationUser(userId);

                    //For Personal Conversation
                    if ((rapoChat.getType() == 1 ||
                            rapoChat.getType() == 2)) {
                        panelChannelConversationUserDetails.setVisibility(View.GONE);
                        panelPersonalChannelUserDetails.setVisibility(View.VISIBLE);

                        // Photo order is the contact thumbnail first, then the participant
                        // thumbnail. A bitmap must be wider than 1 pixel to count; otherwise the
                        // initials badge is shown instead.
                        if (userContact != null && userContact.getPhotoThumbnail() != null &&
                                userContact.getPhotoThumbnail().getWidth() > 1) {
                            imgPersonalUserLogo.setImageBitmap(userContact.getPhotoThumbnail());
                            imgPersonalUserLogo.setVisibility(View.VISIBLE);
                            txtPersonalUserDefault.setVisibility(View.GONE);
                        } else if (rapoChatUser != null && rapoChatUser.getThumbnail() != null &&
                                rapoChatUser.getThumbnail().getWidth() > 1) {
                            imgPersonalUserLogo.setImageBitmap(rapoChatUser.getThumbnail());
                            imgPersonalUserLogo.setVisibility(View.VISIBLE);
                            txtPersonalUserDefault.setVisibility(View.GONE);
                        } else {
                            // The badge colour prefers the participant's colour code over the
                            // contact's. Color.parseColor throws IllegalArgumentException for a
                            // string it cannot read, and SRC mode replaces the background's colour
                            // with the given one.
                            if (rapoChatUser != null && rapoChatUser.getColorCode() != null)
                                txtPersonalUserDefault.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                            else if (userContact != null && userContact.getColorCode() != null)
                                txtPersonalUserDefault.getBackground().setColorFilter(Color.parseColor(userContact.getColorCode()), PorterDuff.Mode.SRC);

                            // Initials follow the same participant-first order as the name. If
                            // both sources are null, the badge keeps its layout text.
                            if (rapoChatUser != null)
                                txtPersonalUserDefault.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                            else if (userContact != null)
                                txtPersonalUserDefault.setText(Helper.getFirstTwoChars(userContact.getDispName()));
                            txtPersonalUserDefault.setVisibility(View.VISIBLE);
                            imgPersonalUserLogo.setVisibility(View.GONE);
                        }

                        // Presence defaults to 0 when there is no contact, which hides the badge.
                        // Code 2 or 3 shows the live icon and 1 shows the away icon; any other
                        // value leaves the badge as it was.
                        int status = 0;
                        if (userContact != null) status = userContact.getStatus();

                        if (status == 0) {
                            imgPersonalUserStatus.setVisibility(View.GONE);
                        } else if (status == 2 ||
                                status == 3) {
                            imgPersonalUserStatus.setImageResource(R.drawable.ic_live);
                            imgPersonalUserStatus.setVisibility(View.VISIBLE);
                        } else if (status == 1) {
                            imgPersonalUserStatus.setImageResource(R.drawable.ic_away);
                            imgPersonalUserStatus.setVisibility(View.VISIBLE);
                        }

                        // The participant's user name takes priority over the contact's display
                        // name.
                        if (rapoChatUser != null) {
                            txtPersonalUserDetailsName.setText(rapoChatUser.getUserName());
                        } else if (userContact != null){
                            txtPersonalUserDetailsName.setText(userContact.getDispName());
                        }

                        if (userContact != null) {
                            // A null email or phone shows N/A. With no contact, both fields keep
                            // their layout text.
                            txtPersonalUserDetailsEmail.setText(userContact.getEmail() != null ? userContact.getEmail() : "N/A");
                            txtPersonalUserDetailsPhone.setText(userContact.getMobileNo() != null ? userContact.getMobileNo() : "N/A");
                        }

                        if (userContact != null) {
                            try {
                                // Parsing runs before the status checks, so if it throws, the
                                // status text stays unset even for an online user.
                                Date date = sdf.parse(Helper.getDateStr(userContact.getLogoutTime()));

                                // Used only for the Yesterday comparison below.
                                Calendar cal = Calendar.getInstance(TimeZone.getDefault()); // creates calendar
                                cal.add(Calendar.DATE, -1); // and subtract 1 day

                                String userStatus = "Offline";

                                // Presence 2 or 3 reads as online and 1 as away. Only other codes
                                // fall through to the last-seen text, and only when a logout time
                                // above 0 is stored; otherwise the text stays Offline.
                                if (userContact.getStatus() == 2 ||
                                        userContact.getStatus() == 3) {
                                    userStatus = "Online now";
                                } else if (userContact.getStatus() == 1) {
                                    userStatus = "Away now";
                                } else {
                                    if (userContact.getLogoutTime() > 0) {
                                        // Starts as the full date and time, then is replaced when
                                        // the logout day is today or yesterday. For example, a
                                        // logout at 21:05 earlier today formats and parses to
                                        // today's midnight, compareTo returns 0, and the text
                                        // becomes last seen Today at 09:05 PM.
                                        userStatus = "last seen " + dateFormat.format(date).toString() + " " + timeFormat.format(date);
                                        if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                                            userStatus = "last seen Today at " + timeFormat.format(date);
                                        } else if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(cal.getTime()))) == 0) {
                                            userStatus = "last seen Yesterday at " + timeFormat.format(date);
                                        }
                                    }
                                }

                                txtPersonalUserDetailsUserStatus.setText(userStatus);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any conversation type other than 1 or 2 takes this branch.
                        panelChannelConversationUserDetails.setVisibility(View.VISIBLE);
                        panelPersonalChannelUserDetails.setVisibility(View.GONE);

                        if (userContact != null && userContact.getPhotoThumbnail() != null &&
                                userContact.getPhotoThumbnail().getWidth() > 1) {
                            imgUserLogo.setImageBitmap(userContact.getPhotoThumbnail());
                            imgUserLogo.setVisibility(View.VISIBLE);
                            txtUserDefault.setVisibility(View.GONE);
                        } else if (rapoChatUser != null && rapoChatUser.getThumbnail() != null &&
                                rapoChatUser.getThumbnail().getWidth() > 1) {
                            imgUserLogo.setImageBitmap(rapoChatUser.getThumbnail());
                            imgUserLogo.setVisibility(View.VISIBLE);
                            txtUserDefault.setVisibility(View.GONE);
                        } else {
                            if (rapoChatUser != null && rapoChatUser.getColorCode() != null)
                                txtUserDefault.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                            else if (userContact != null && userContact.getColorCode() != null)
                                txtUserDefault.getBackground().setColorFilter(Color.parseColor(userContact.getColorCode()), PorterDuff.Mode.SRC);

                            if (rapoChatUser != null)
                                txtUserDefault.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                            else if (userContact != null)
                                txtUserDefault.setText(Helper.getFirstTwoChars(userContact.getDispName()));
                            txtUserDefault.setVisibility(View.VISIBLE);
                            imgUserLogo.setVisibility(View.GONE);
                        }

                        // Unlike the personal branch, a null contact leaves the badge untouched
                        // here, as do presence codes other than 0 to 3.
                        if (userContact != null && userContact.getStatus() == 0) {
                            imgUserStatus.setVisibility(View.GONE);
                        } else if (userContact != null && (userContact.getStatus() == 2 || userContact.getStatus() == 3)) {
                            imgUserStatus.setImageResource(R.drawable.ic_live);
                            imgUserStatus.setVisibility(View.VISIBLE);
                        } else if (userContact != null && userContact.getStatus() == 1) {
                            imgUserStatus.setImageResource(R.drawable.ic_away);
                            imgUserStatus.setVisibility(View.VISIBLE);
                        }

                        if (rapoChatUser != null) {
                            txtUserDetailsName.setText(rapoChatUser.getUserName());
                        } else if (userContact != null){
                            txtUserDetailsName.setText(userContact.getDispName());
                        }

                        try {
                            // The start date comes from the chat's creation time through the same
                            // sdf parse. On failure the start-date text stays unset.
                            Date date = sdf.parse(Helper.getDateStr(rapoChat.getCrDate()));

                            Calendar cal = Calendar.getInstance(TimeZone.getDefault()); // creates calendar
                            cal.add(Calendar.DATE, -1); // and subtract 1 day

                            // Uses the same day tests as the last-seen text: a creation time today
                            // gives Today plus the time, one on the previous calendar day gives
                            // Yesterday, and anything else gives the full date and time.
                            String conversationStartDate = dateFormat.format(date).toString() + " " + timeFormat.format(date);
                            if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                                conversationStartDate = "Today " + timeFormat.format(date);
                            } else if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(cal.getTime()))) == 0) {
                                conversationStartDate = "Yesterday " + timeFormat.format(date);
                            }

                            txtUserDetailsStartDate.setText(conversationStartDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Set outside the extras checks, so the back arrow works even when no details were loaded.
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Scans rapoChat's participants for the first user key equal to UserKey; rapoChat must be
     * non-null, which onCreate ensures. A null UserKey never matches, so it yields null. An
     * exception, such as from a participant with a null key, is printed and null is returned,
     * because the assignment is followed at once by break.
     */
    private RapoChatUser getChannelConversationUser(String UserKey){
        RapoChatUser chatUser = null;

        try {
            if (rapoChat.getRapoChatUserList() != null && rapoChat.getRapoChatUserList().size() > 0) {
                for (RapoChatUser chatUserObj: rapoChat.getRapoChatUserList()) {
                    if (chatUserObj.getUserKey().equals(UserKey)) {
                        chatUser = chatUserObj;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatUser;
    }

    /**
     * Null input does nothing. On a parse or read error the stack trace is printed and this call
     * does not make the card visible, though rows added before the error stay in the list.
     */
    private void generateChatFormDetails(String jsonResponse) {
        if (jsonResponse != null) {
            try {
                JSONObject chatDetailsJSON = new JSONObject(jsonResponse.trim());
                Iterator<String> jsonIterator = chatDetailsJSON.keys();
                while(jsonIterator.hasNext()){
                    String key = jsonIterator.next();
                    if (key != null && chatDetailsJSON.has(key)) {
                        NameAndValue nameAndValue = new NameAndValue();
                        // The row id comes from Helper.getRandNum(999, 99999), not from the key's
                        // position.
                        nameAndValue.setId(Helper.getRandNum(999, 99999));
                        nameAndValue.setName(key);
                        // An empty string value is shown as N/A.
                        nameAndValue.setValue(chatDetailsJSON.getString(key).equals("") ? "N/A" : chatDetailsJSON.getString(key));

                        nameAndValueList.add(nameAndValue);
                    }
                }

                // A new adapter is built on every call, over the same shared list.
                nameValueAdapter = new NameValueAdapter(mContext, nameAndValueList);
                listChatFormDetails.setAdapter(nameValueAdapter);
                cardChatFormDetails.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this conversation as open while the activity is in the foreground. commit writes
        // synchronously before returning, and a missing conversation key is stored as null.
        mSession.edit().putBoolean("is_channel_chat_opened", true).putString("open_conversation_fbid", chConversationFBID).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the flag and stores an empty id as soon as the activity leaves the foreground, so
        // the marker covers only the resumed period.
        mSession.edit().putBoolean("is_channel_chat_opened", false).putString("open_conversation_fbid", "").commit();
    }
}
