/*
 * Lets the user pick chats, contacts or a new email address and forward a set of locally stored
 * chat messages to them. The message ids arrive in the launching intent. The candidate list is
 * rebuilt from the local database whenever the search text changes, and each pick is mirrored into
 * a horizontal strip whose adapter is read when the forward button is pressed.
 * checkAndForwardMessages then routes each pick in one of three ways: an SMS send, a direct
 * Firestore post, or a Firebase Functions call that finds or creates a personal chat, downloads it
 * into the local database and posts the messages into it. Results return to the caller with result
 * code 7687, and SMS sending waits on a SEND_SMS request with code 7686.
 */
package io.garronex;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.ForwardStickyListAdapter;
import io.garronex.adapter.SelectForwardItemAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.Message;
import io.garronex.model.MessageForwardItem;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.model.UserAccount;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Much of the asynchronous work here ends in UI calls. Firebase task listeners and Realtime
 * Database listeners deliver on the main thread, but OkHttp enqueue callbacks run on a worker
 * thread, which is why those paths go through runOnUiThread.
 */
public class MessageForwardActivity extends BaseAppCompatActivity {

    private static final String LOG_TAG = "@MessageForward";
    private Context mContext;
    private SharedPreferences mSession;
    private StickyListHeadersListView listConversations;
    private UserAccountDAO userAccountDAO;
    private FirebaseHelper firebaseHelper;
    private RapoDBHelper dbHelper;
    private FirebaseFunctions mFunctions;
    /**
     * Session key of the signed-in user, read once in onCreate, with an empty string as the
     * fallback. It excludes the user when picking the other member of a chat, and it is sent as
     * crBy on every posted message.
     */
    private String loggedInUserId;
    private ChannelPage channelPage;
    private Toolbar messageForwardToolbar, toolbarCustomSearch;
    private int[] queueExpValues, otherExpValues;
    private ImageView imgGoBack, imgSearchContact, btnCloseForwardMessageSearch;
    private EditText txtForwardSearch;
    private UserAccount myAccount;
    /**
     * Messages being forwarded, loaded once in onCreate from the ids in the intent. Every forward
     * path walks this list in order, and createNewConversationAndSendMessages relies on element 0
     * being the opening message of a new chat.
     */
    private List<RapoChatMessage> selMessageList = new ArrayList<>();
    private DatabaseReference rapoFirebaseRef;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Chats of type "2" that match the current search. getForwardUsers rebuilds this list, and
     * getContactGroupList also uses its size as the group-chat count.
     */
    private List<RapoChat> channelConversationList = new ArrayList<>();
    /**
     * Recreated on every search change, so code that selects an item must go through this field
     * after any search reset rather than through a reference saved earlier.
     */
    private ForwardStickyListAdapter messageForwardAdapter;
    private List<Contact> contactList = new ArrayList<>();
    /**
     * Flat list behind the sticky list, rebuilt for each search; its size also seeds the id given
     * to an item added by email.
     */
    private List<MessageForwardItem> messageForwardItemList = new ArrayList<>();
    private RecyclerView listSelForward;
    /**
     * Null until the first selection is made. Once it is set, its selection list is what the
     * forward button, checkAndForwardMessages, responseBack and sendSMSMsgs read, and what each
     * rebuilt main adapter is seeded with.
     */
    private SelectForwardItemAdapter selectForwardItemAdapter;
    private LinearLayout panelForwardSelection;
    private FloatingActionButton btnForwardMessage;
    private Button btnAddToForward;
    private ContactDAO contactDAO;
    private RapoChannelDAO channelDAO;
    private String personalChannelFBID;
    /**
     * The whole search text must match this pattern for the add-by-email button to appear; the
     * final dot label must be at least two letters.
     */
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = MessageForwardActivity.this;
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.message_forward_activity);

        // The account key defaults to an empty string, so a missing session still loads the
        // screen, but then no chat member matches the user as self.
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        mFunctions = FirebaseFunctions.getInstance();

        messageForwardToolbar = (Toolbar) findViewById(R.id.messageForwardToolbar);
        queueExpValues = getResources().getIntArray(R.array.queue_expiration_values);
        otherExpValues = getResources().getIntArray(R.array.other_expiration_values);
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        imgSearchContact = (ImageView) findViewById(R.id.imgSearchContact);
        toolbarCustomSearch = (Toolbar) findViewById(R.id.toolbarCustomSearch);
        txtForwardSearch = (EditText) findViewById(R.id.txtForwardSearch);
        btnAddToForward = (Button) findViewById(R.id.btnAddToForward);
        btnCloseForwardMessageSearch = (ImageView) findViewById(R.id.btnCloseForwardMessageSearch);
        listConversations = (StickyListHeadersListView) findViewById(R.id.listConversations);
        panelForwardSelection = (LinearLayout) findViewById(R.id.panelForwardSelection);
        listSelForward = (RecyclerView) findViewById(R.id.listSelForward);
        // Horizontal, non-reversed layout for the strip of chosen recipients above the forward
        // button.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        listSelForward.setLayoutManager(layoutManager);
        btnForwardMessage = (FloatingActionButton) findViewById(R.id.btnForwardMessage);

        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }

        firebaseHelper = new FirebaseHelper(mContext);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);


        // Without extras nothing is loaded and the list stays empty. With extras but no msgIds the
        // list is still built, so recipients can be picked while selMessageList stays empty.
        Bundle bundle = getIntent().getExtras();
        String selMessageIds[];
        if (bundle != null) {
            selMessageIds = bundle.getStringArray("msgIds");
            if (selMessageIds != null) {
                Log.d(LOG_TAG, "SEL MSG LIST:" + selMessageIds.length + "#" + selMessageIds[0]);
                // The order the DAO returns is the order in which the messages are later
                // forwarded.
                selMessageList = channelDAO.getConversationMessageList(selMessageIds);
                Log.d(LOG_TAG, "Selected message size:" + selMessageList.size());
            }

            // An empty search string lists every candidate.
            getForwardUsers("");
        }

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imgSearchContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search mode only swaps the toolbars; the list is not filtered until the
                // text changes.
                messageForwardToolbar.setVisibility(View.GONE);
                toolbarCustomSearch.setVisibility(View.VISIBLE);
            }
        });

        btnCloseForwardMessageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which rebuilds the full list with
                // getForwardUsers(""), before the toolbars swap back. Other code clicks this
                // button programmatically to get exactly this reset.
                txtForwardSearch.setText("");
                messageForwardToolbar.setVisibility(View.VISIBLE);
                toolbarCustomSearch.setVisibility(View.GONE);
            }
        });

        txtForwardSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    try {
                        Log.d(LOG_TAG, "Search String:" + s.toString());
                        // The clear button shows only while there is text. Every change, including
                        // clearing, rebuilds the list with the new filter, and earlier picks carry
                        // over through the strip adapter.
                        if (s.length() > 0) {
                            btnCloseForwardMessageSearch.setVisibility(View.VISIBLE);
                        } else {
                            btnCloseForwardMessageSearch.setVisibility(View.GONE);
                        }
                        getForwardUsers(s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnAddToForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and greyed before the network call, so further taps
                // cannot start a second lookup for the same address. The success and failure paths
                // of addNewEmailContact restore bg_btn3 and clickability.
                btnAddToForward.setClickable(false);
                btnAddToForward.setBackgroundResource(R.drawable.bg_btn6);
                addNewEmailContact(txtForwardSearch.getText().toString());
            }
        });

        btnForwardMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection does nothing. Type 3 contacts are SMS recipients, so their
                // numbers are listed in a confirmation dialog before anything is sent. With no SMS
                // recipients, forwarding starts at once.
                if (selectForwardItemAdapter.getSelContacts().size() > 0) {
                    List<Contact> smsContacts = getSmsContacts(selectForwardItemAdapter.getSelContacts());
                    if (smsContacts.size() > 0) {
                        String smsContactsStr = getSmsListStr(smsContacts);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MessageForwardActivity.this.mContext);
                        builder.setTitle("SMS Message");
                        builder.setMessage("SMS charges are apply for these " + smsContactsStr + " contacts. Do you want to proceed ?");

                        builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On API 23 and above, forwarding waits for
                                // onRequestPermissionsResult with code 7686, which calls
                                // checkAndForwardMessages when the permission is granted. Older
                                // versions hold the permission from install time and forward
                                // directly.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestPermissions(new String[]{Manifest.permission.SEND_SMS
                                    }, 7686);
                                } else {
                                    checkAndForwardMessages();
                                }
                            }
                        });

                        // Cancelling the dialog cancels the whole forward, including picks that
                        // are not SMS recipients.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    } else {
                        checkAndForwardMessages();
                    }
                }
            }
        });
    }

    /**
     * Joins the mobile numbers with commas and then drops the trailing comma. For numbers X and Y
     * the loop builds "X,Y," and the method returns "X,Y". An empty list returns an empty string.
     */
    public String getSmsListStr(List<Contact> smsContacts) {
        String contactsStr = "";
        for (Contact smsContact : smsContacts) {
            contactsStr += smsContact.getMobileNo() + ",";
        }
        if (!contactsStr.equals("")) {
            contactsStr = contactsStr.substring(0, contactsStr.length() - 1);
        }
        return contactsStr;
    }

    private void sendMessageToSMSContacts(List<Contact> smsContacts) {
        try {
            for (RapoChatMessage selMessage : selMessageList) {
                for (Contact contact : smsContacts) {
                    Log.d(LOG_TAG, contact.getMobileNo() + "#" + selMessage.getMsg());
                    sendSMS(contact.getMobileNo(), selMessage.getMsg());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends every selected message to one number, in list order, through sendSMS, which catches
     * its own errors, so one failed send does not stop the rest.
     */
    public void sendSMSMsgs(String number, List<RapoChatMessage> selMessageList) {
        try {
            for (RapoChatMessage selMessage : selMessageList) {
                sendSMS(number, selMessage.getMsg());
            }
            // A lone SMS pick is finished here, with action clear_selections, because responseBack
            // handles a single pick only when it is a type 1 contact or a chat.
            if (selectForwardItemAdapter.getSelContacts().size() == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Messages forwarded successfully!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                Intent resultIntent = new Intent();
                resultIntent.putExtra("status", "ok");
                resultIntent.putExtra("action", "clear_selections");
                setResult(7687, resultIntent);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSMS(String phoneNumber, String message) {
        try {
            // divideMessage splits text that is too long for one SMS into parts. More than one
            // part needs the multipart call so the text is sent as one multipart message. No sent
            // or delivery intents are passed, so the outcome of the send is never reported back.
            SmsManager sms = SmsManager.getDefault();
            ArrayList<String> parts = sms.divideMessage(message);
            if (parts.size() > 1)
                sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
            else
                sms.sendTextMessage(phoneNumber, null, message, null, null);
        } catch (Exception e) {
            // Failures such as a missing permission are shown as a long toast with the exception's
            // message.
            Toast.makeText(getApplicationContext(),
                    e.getMessage().toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Keeps only contact items (item type 1) whose contact has type 3; chat items and other
     * contact types are dropped. Example: picks of a type 1 contact, a chat and a type 3 contact
     * yield a list holding only the type 3 contact.
     */
    private List<Contact> getSmsContacts(List<MessageForwardItem> selContacts) {
        List<Contact> smsContacts = new ArrayList<>();
        for (MessageForwardItem selContact : selContacts) {
            if (selContact.getItemType() == 1) {
                if (selContact.getContact().getType() == 3) {
                    smsContacts.add(selContact.getContact());
                }
            }
        }

        return smsContacts;
    }

    /**
     * Creates or fetches a server user for the typed email, then selects it as a forward target.
     * The add button stays disabled and greyed until the lookup completes or fails, which
     * re-enables it.
     */
    private void addNewEmailContact(final String toEmailChatId) {
        try {
            // The request body is one form field named data, holding a one-element JSON array with
            // the email and an empty thumb.
            JSONArray jsonRequestArr = new JSONArray();
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("email", toEmailChatId);
            jsonRequest.put("thumb", "");
            jsonRequestArr.put(jsonRequest);

            FormBody formBody = new FormBody.Builder()
                    .add("data", jsonRequestArr.toString()).build();
            Request request = new Request.Builder().url("https://www.messenger.example/user/createEmailUser").post(formBody)
                    .build();
            // enqueue runs these callbacks on an OkHttp worker thread, so they restore the button
            // through enableAddToForward, which posts to the UI thread.
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@EmailChat", "ERROR:" + e.getMessage());
                    e.printStackTrace();
                    enableAddToForward();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null) {
                        // A non-2xx reply restores the button before the exception ends this
                        // callback.
                        if (!response.isSuccessful()) {
                            enableAddToForward();
                            throw new IOException("Unexpected code " + response);
                        }
                        try {
                            String responseData = response.body().string();
                            JSONObject responseObj = new JSONObject(responseData);
                            Log.d("@EmailChat", "Reponse:" + responseObj);
                            // The reply must carry status ok and a data array whose first object
                            // has key and type. A missing field throws a JSONException, and the
                            // catch below turns it into re-enabling the button. Any other status
                            // also just re-enables it.
                            if (responseObj.getString("status").equalsIgnoreCase("ok")) {
                                Log.d("@EmailChat", "Now you can continue!!!");
                                JSONArray dataArr = responseObj.getJSONArray("data");
                                if (dataArr != null) {
                                    JSONObject dataObj = dataArr.getJSONObject(0);
                                    if (dataObj != null) {
                                        final String newContactId = dataObj.getString("key");
                                        final String contactType = dataObj.getString("type");
                                        // If the returned key already belongs to a local contact,
                                        // that contact is reused and only gains the email when it
                                        // had none. Otherwise a new contact of type 4 is built,
                                        // which sends it through
                                        // createNewConversationAndSendMessages when forwarding.
                                        final Contact existContact = contactDAO.getContactByRuId(newContactId);
                                        if (existContact != null) {
                                            Log.d("@EmailChat", "Contact already exist locally");
                                            Log.d("@EmailChat", existContact.getDispName() + "#" + existContact.getRapoUserId() + "#"
                                                    + existContact.getColorCode() + "#" + existContact.getEmail() + "#" + existContact.getHasEmailChat() + "#" + existContact.getPersonalChannelFBID());

                                            if (existContact.getEmail() == null) {
                                                existContact.setEmail(toEmailChatId);
                                            }
                                        }

                                        final Contact finalEmailContact = (existContact != null) ? existContact : new Contact();
                                        if (existContact == null) {
                                            finalEmailContact.setType(4);
                                        }
                                        final MessageForwardItem emailMessageForwardItem = new MessageForwardItem();
                                        // One past the current list size. The add button only
                                        // shows when the search matched nothing, so this is
                                        // normally 0 + 1 = 1.
                                        emailMessageForwardItem.setId(messageForwardItemList.size() + 1);
                                        emailMessageForwardItem.setItemType(1);
                                        emailMessageForwardItem.setType(0);
                                        // get user info and fill contact data
                                        rapoFirebaseRef.child("user_status/" + newContactId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                    HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                                                    if (map != null) {
                                                        emailMessageForwardItem.setuId(newContactId);
                                                        finalEmailContact.setRapoUserId(newContactId);
                                                        // Without a stored name, the display name becomes
                                                        // the text before the first @ of the typed email.
                                                        finalEmailContact.setDispName(map.containsKey("name") ? map.get("name").toString() : toEmailChatId.split("@")[0]);
                                                        finalEmailContact.setThumbUrl(map.containsKey("thumbnail") ? map.get("thumbnail").toString() : null);
                                                        finalEmailContact.setColorCode(map.containsKey("color_code") ? map.get("color_code").toString() : null);
                                                        finalEmailContact.setEmail(toEmailChatId);
                                                        // A server type of "E" marks the contact as an
                                                        // email-chat user, which makes
                                                        // createNewConversationAndSendMessages key the
                                                        // contact by email instead of by user id.
                                                        finalEmailContact.setHasEmailChat(contactType.equals("E") ? 1 : 0);
                                                        finalEmailContact.setLogoutTime(0L);
                                                        // get user personal channel
                                                        rapoFirebaseRef.child("rapo_channels/" + newContactId).orderByChild("type").equalTo("p").addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                                    for (DataSnapshot chSnapshot : dataSnapshot.getChildren()) {
                                                                        String userPersonalChannelFBID = chSnapshot.getKey();
                                                                        Log.d("@EmailChat", "Contact Personal Channel id:" + userPersonalChannelFBID);
                                                                        if (userPersonalChannelFBID != null) {
                                                                            finalEmailContact.setPersonalChannelFBID(userPersonalChannelFBID);
                                                                            // Clicking close resets the search, which rebuilds
                                                                            // messageForwardAdapter. The selection is then
                                                                            // applied to that new adapter; in the reverse order
                                                                            // it would land on an adapter that is about to be
                                                                            // replaced.
                                                                            btnCloseForwardMessageSearch.performClick();
                                                                            btnAddToForward.setBackgroundResource(R.drawable.bg_btn3);
                                                                            btnAddToForward.setClickable(true);
                                                                            emailMessageForwardItem.setContact(finalEmailContact);
                                                                            // Marks the item as selected in the list adapter,
                                                                            // and updateSelectionToolbar then copies the
                                                                            // adapter's picks into the strip adapter that the
                                                                            // forward button reads.
                                                                            messageForwardAdapter.updateSelection(true, emailMessageForwardItem);
                                                                            updateSelectionToolbar(messageForwardAdapter.getSelContacts());

                                                                        }
                                                                    }
                                                                } else {
                                                                    // Without a personal channel the contact is still
                                                                    // selected, only without a channel id.
                                                                    Log.d("@EmailChat", "No Personal channel id not created for this contact!!!");
                                                                    btnCloseForwardMessageSearch.performClick();
                                                                    btnAddToForward.setBackgroundResource(R.drawable.bg_btn3);
                                                                    btnAddToForward.setClickable(true);
                                                                    emailMessageForwardItem.setContact(finalEmailContact);
                                                                    messageForwardAdapter.updateSelection(true, emailMessageForwardItem);
                                                                    updateSelectionToolbar(messageForwardAdapter.getSelContacts());

                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                                enableAddToForward();
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // When the status node is missing, the contact gets
                                                    // only the user id and the email, with no display
                                                    // name, and is then selected the same way.
                                                    Log.d("@EmailChat", "User data not found!!!");
                                                    emailMessageForwardItem.setuId(newContactId);
                                                    finalEmailContact.setRapoUserId(newContactId);
                                                    finalEmailContact.setEmail(toEmailChatId);
                                                    btnCloseForwardMessageSearch.performClick();
                                                    btnAddToForward.setBackgroundResource(R.drawable.bg_btn3);
                                                    btnAddToForward.setClickable(true);
                                                    emailMessageForwardItem.setContact(finalEmailContact);
                                                    messageForwardAdapter.updateSelection(true, emailMessageForwardItem);
                                                    updateSelectionToolbar(messageForwardAdapter.getSelContacts());
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // A cancelled read selects nothing and only restores
                                                // the button.
                                                enableAddToForward();
                                            }
                                        });
                                    }
                                }
                            } else {
                                enableAddToForward();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("@EmailChat", "ERROR:" + e.getMessage());
                            enableAddToForward();
                        }

                    } else {
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the active background and clickability on the main thread, so it can be called from
     * OkHttp's worker thread as well as from listeners.
     */
    private void enableAddToForward() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnAddToForward.setBackgroundResource(R.drawable.bg_btn3);
                btnAddToForward.setClickable(true);
            }
        });
    }

    /**
     * Rebuilds the whole candidate list for one search string. The DAOs filter chats of type "2"
     * and contacts of types 1, 2 and 3; getMessageForwardList flattens them and
     * getContactGroupList counts them for the headers.
     */
    private void getForwardUsers(String searchText) {
        try {
            Log.d(LOG_TAG, "Personal Channel ID:" + personalChannelFBID);
            channelConversationList = channelDAO.getPersonalConversationsByType(searchText, new String[]{"2"});
            contactList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2", "3"}, searchText);
            messageForwardItemList = getMessageForwardList();
            ArrayList<ListGroup> groupList = getContactGroupList(contactList);
            // A new adapter is created on each call and seeded with the strip adapter's current
            // picks, so changing the search keeps earlier selections. An exception is only printed
            // and leaves the previous adapter showing.
            List<MessageForwardItem> selForwardList = new ArrayList<>();
            if (selectForwardItemAdapter != null) {
                selForwardList = selectForwardItemAdapter.getSelContacts();
                Log.d(LOG_TAG, "Sel Items size:" + selForwardList.size());
            }

            Log.d(LOG_TAG, channelConversationList.size() + "##" + contactList.size() + "##" + messageForwardItemList.size());
            messageForwardAdapter = new ForwardStickyListAdapter(mContext, messageForwardItemList, groupList, searchText, selForwardList, loggedInUserId, contactDAO);
            listConversations.setAdapter(messageForwardAdapter);

            // The add button appears only for a full email match that found nothing. A complete
            // address with no stored contact or chat shows it; a partial address, or any hit,
            // hides it.
            if ((searchText != null && searchText.matches(emailPattern)) && messageForwardItemList.size() == 0) {
                btnAddToForward.setVisibility(View.VISIBLE);
            } else {
                btnAddToForward.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders the items in three passes: type 1 contacts, then chats, then every other contact
     * type. Ids are numbered from 1 across all passes. Example: two type 1 contacts, one chat and
     * one type 3 contact get ids 1 and 2, then 3 for the chat, then 4 for the type 3 contact.
     */
    private List<MessageForwardItem> getMessageForwardList() {
        List<MessageForwardItem> messageForwardItemList = new ArrayList<>();

        try {
            int i = 1;
            for (Contact contact : contactList) {
                if (contact.getType() == 1) {
                    MessageForwardItem messageForwardItem = new MessageForwardItem();
                    messageForwardItem.setId(i);
                    if (contact.getType() == 1) {
                        messageForwardItem.setuId(contact.getRapoUserId());
                    }
                    messageForwardItem.setItemType(1);
                    messageForwardItem.setType(0);
                    messageForwardItem.setContact(contact);
                    messageForwardItemList.add(messageForwardItem);
                    i++;
                }
            }

            for (RapoChat channelConversation : channelConversationList) {
                MessageForwardItem messageForwardItem = new MessageForwardItem();
                messageForwardItem.setId(i);
                // A chat becomes item type 2 with type 1, and its chat key serves as the uId.
                messageForwardItem.setuId(channelConversation.getChatKey());
                messageForwardItem.setItemType(2);
                messageForwardItem.setType(1);
                messageForwardItem.setChannelConversation(channelConversation);
                messageForwardItemList.add(messageForwardItem);
                i++;
            }

            for (Contact contact : contactList) {
                if (contact.getType() != 1) {
                    MessageForwardItem messageForwardItem = new MessageForwardItem();
                    messageForwardItem.setId(i);
                    // The uId depends on the contact type: user id for type 2, mobile number for
                    // type 3 and email for type 4. Any other type leaves it unset. The item type
                    // stays 1, and type copies the contact's type.
                    if (contact.getType() == 2) {
                        messageForwardItem.setuId(contact.getRapoUserId());
                    } else if (contact.getType() == 3) {
                        messageForwardItem.setuId(contact.getMobileNo());
                    } else if (contact.getType() == 4) {
                        messageForwardItem.setuId(contact.getEmail());
                    }
                    messageForwardItem.setItemType(1);
                    messageForwardItem.setType(contact.getType());
                    messageForwardItem.setContact(contact);
                    messageForwardItemList.add(messageForwardItem);
                    i++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return messageForwardItemList;
    }

    /**
     * Builds one header per heading, using its index as both id and position. Index 1 counts the
     * loaded chats; the others count contacts whose type equals the index, with index 0 mapped to
     * type 1. For two type 1 contacts, one chat, no type 2 contacts and three type 3 contacts, the
     * counts are 2, 1, 0 and 3.
     */
    private ArrayList<ListGroup> getContactGroupList(List<Contact> contactList) {
        ArrayList<ListGroup> groupList = new ArrayList<>();

        String[] contactTypes = new String[]{"PERSONAL CHATS", "GROUP CHATS", "PEOPLE ON RAPO", "PEOPLE YOU MAY KNOW"};
        int contactTypesCount = 0;
        for (int i = 0; i < contactTypes.length; i++) {
            if (i == 1) {
                contactTypesCount = channelConversationList.size();
            } else {
                // With no list passed, the counts come from the database instead of the filtered
                // list.
                if (contactList == null) {
                    contactTypesCount = contactDAO.getContactsTypeCount(i == 0 ? String.valueOf(1) : String.valueOf(i));
                } else {
                    contactTypesCount = getContactsTypeCount(i == 0 ? 1 : i, contactList);
                }
            }

            Log.d(LOG_TAG, i + "#" + contactTypes[i] + "#" + contactTypesCount);
            groupList.add(new ListGroup(i, i, contactTypes[i], contactTypesCount));
        }
        return groupList;
    }

    /**
     * Linear count of contacts whose type equals the given one; an empty list gives 0.
     */
    private int getContactsTypeCount(int type, List<Contact> contactList) {
        int typeCount = 0;
        for (int i = 0; i < contactList.size(); i++) {
            if (contactList.get(i).getType() == type) {
                typeCount++;
            }
        }
        return typeCount;
    }

    /**
     * Called with the main adapter's picks. It pushes them back into that adapter and redraws it,
     * then builds a new strip adapter around the same list, so the forward button reads the
     * current picks. With no picks the panel and the forward button are hidden, and the strip
     * adapter is left unchanged.
     */
    public void updateSelectionToolbar(List<MessageForwardItem> selContacts) {
        try {
            messageForwardAdapter.updateSelectionContacts(selContacts);
            messageForwardAdapter.notifyDataSetChanged();

            if (selContacts.size() > 0) {
                panelForwardSelection.setVisibility(View.VISIBLE);
                selectForwardItemAdapter = new SelectForwardItemAdapter(mContext, selContacts, loggedInUserId, contactDAO);
                listSelForward.setAdapter(selectForwardItemAdapter);
                btnForwardMessage.show();
            } else {
                panelForwardSelection.setVisibility(View.GONE);
                btnForwardMessage.hide();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While search mode is open, back only leaves search and restores the full list; a second
        // back closes the screen.
        if (toolbarCustomSearch.getVisibility() == View.VISIBLE) {
            btnCloseForwardMessageSearch.performClick();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the SMS request code 7686 is handled, and only the first result is read, since one
        // permission was asked for. A denial shows a toast only when the system still offers a
        // rationale; after a permanent denial nothing is shown and nothing is forwarded.
        if (requestCode == 7686) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_TAG, "Permissions granted!!!");
                checkAndForwardMessages();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
                    Toast.makeText(mContext, "SEND SMS permission is required to use this feature", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns the local contact of the first chat member who is not the signed-in user. It returns
     * null when every member is the user or when that member has no local contact. Only that first
     * other member is looked up, even in a chat with more.
     */
    private Contact getConversationContact(RapoChat rapoChat) {
        Contact contact = null;
        for (RapoChatUser rapoChatUser : rapoChat.getRapoChatUserList()) {
            if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                contact = contactDAO.getContactByRuId(rapoChatUser.getUserKey());
                break;
            }
        }
        return contact;
    }

    /**
     * Routes each selected item. Type 1 contacts post into their known conversation, or fetch its
     * key first. Type 2 contacts with a conversation fetch its key; those without one and type 4
     * (email) contacts get a new chat. Type 3 contacts get SMS, and chat items post directly.
     * Posting is asynchronous, so responseBack runs before the posts complete.
     */
    private void checkAndForwardMessages() {
        try {
            Log.d(LOG_TAG, "Sel messages count:" + selMessageList.size());
            // Walks the strip adapter's picks, which updateSelectionToolbar keeps in step with the
            // list's selection.
            for (MessageForwardItem messageForwardItem : selectForwardItemAdapter.getSelContacts()) {
                Log.d(LOG_TAG, "Sel message type:" + messageForwardItem.getItemType());
                if (messageForwardItem.getItemType() == 1) {
                    Contact contact = messageForwardItem.getContact();
                    Log.d(LOG_TAG, "Sel Contact type:" + contact.getType());
                    if (contact.getType() == 1) {
                        Log.d(LOG_TAG, "TYPE :UMR " + messageForwardItem.getContact().getConversationId());
                        // A stored conversation id lets the messages be posted straight into the
                        // locally saved chat without any server call.
                        if (contact.getConversationId() != null) {
                            RapoChat chat = channelDAO.getPageConversationByKey(messageForwardItem.getContact().getConversationId());
                            postMessages(selMessageList, chat);
                        } else {
                            getConversationKeyAndForwardMessages(contact, messageForwardItem);
                        }

                    } else if (contact.getType() == 2) {
                        Log.d(LOG_TAG, "TYPE :UR " + messageForwardItem.getContact().getConversationId());
                        // A type 2 contact without a conversation gets a new chat. One with an id
                        // goes through getPersonalConv, so the chat is downloaded and saved before
                        // posting.
                        if (contact.getConversationId() == null) {
                            createNewConversationAndSendMessages(contact, messageForwardItem);
                        } else {
                            getConversationKeyAndForwardMessages(contact, messageForwardItem);
                        }
                    } else if (contact.getType() == 4) {
                        Log.d(LOG_TAG, "TYPE :UE " + messageForwardItem.getContact().getEmail() + "#" + personalChannelFBID);
                        createNewConversationAndSendMessages(contact, messageForwardItem);
                    } else if (contact.getType() == 3) {
                        Log.d(LOG_TAG, "TYPE :UM " + messageForwardItem.getContact().getMobileNo());
                        // SMS goes out synchronously here. For a single pick, sendSMSMsgs finishes
                        // the activity itself.
                        sendSMSMsgs(contact.getMobileNo(), selMessageList);

                    }

                } else if (messageForwardItem.getItemType() == 2) {
                    Log.d(LOG_TAG, "TYPE :C " + messageForwardItem.getChannelConversation().getChatKey());
                    // Chat picks are reloaded from the database by key so that the member list
                    // postMessage needs is present. A chat missing locally is skipped.
                    RapoChat rapoChat = channelDAO.getPageConversationByKey(messageForwardItem.getChannelConversation().getChatKey());
                    if (rapoChat != null) {
                        postMessages(selMessageList, rapoChat);
                    }
                }

            }

            responseBack();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the getPersonalConv callable for the existing personal chat with this contact's user
     * id. On status ok with a conkey, the key is stored on the contact and in the database, then
     * the chat is downloaded and all selected messages are posted. On status ok without a conkey,
     * a new chat is created instead. A failed call or a non-ok status sends nothing.
     */
    private void getConversationKeyAndForwardMessages(final Contact contact, final MessageForwardItem messageForwardItem) {
        try {
            Map<String, Object> callData = new HashMap<>();
            callData.put("user", contact.getRapoUserId());
            Log.d("@ContactDebug", "#Send:" + callData);
            mFunctions
                    .getHttpsCallable("getPersonalConv")
                    .call(callData)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                Log.d("@ContactDebug", "#" + result);
                                if (result != null && result.get("status") != null && result.get("status").toString().equals("ok")) {
                                    if (result.containsKey("conkey")) {
                                        final String conversationKey = result.get("conkey").toString();
                                        contact.setConversationId(conversationKey);
                                        // Forwarding only goes ahead when the contact row was
                                        // updated; a false return sends nothing.
                                        if (contactDAO.updateContactConversationId(contact)) {
                                            Log.d("@ContactChat", "Contact conversation id updated!!!");
                                            downloadChatAndMessages(conversationKey, "personal_conversations", true, false);
                                        }
                                    } else {
                                        createNewConversationAndSendMessages(contact, messageForwardItem);
                                    }
                                }
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a personal chat through the AddPersonalChat callable. It passes the one-member users
     * map as a JSON string, an empty group name and the first selected message as the opening msg.
     * The callable delivers that first message, so the follow-up download uses firstSent and only
     * the rest are posted. Example: with three messages, the first goes through the callable and
     * the second and third are posted afterwards.
     */
    private void createNewConversationAndSendMessages(Contact contact, MessageForwardItem messageForwardItem) {
        try {
            JSONObject usersObject = new JSONObject();
            if (contact.getHasEmailChat() == 1) {
                // The user is keyed by email for an email-chat contact and by user id otherwise.
                // The value is the contact's role.
                usersObject.put(contact.getEmail(), contact.getRole());
            } else {
                usersObject.put(contact.getRapoUserId(), contact.getRole());
            }

            Map<String, Object> callData = new HashMap<>();
            callData.put("users", String.valueOf(usersObject));
            callData.put("gname", "");
            // Needs at least one selected message; an empty list throws here, and the outer catch
            // drops the whole request.
            callData.put("msg", selMessageList.get(0).getMsg());
            Log.d("@NewChat", String.valueOf(usersObject));
            mFunctions
                    .getHttpsCallable("AddPersonalChat")
                    .call(callData)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                try {
                                    // The reply data is converted to a string and parsed again as
                                    // JSON, and it must hold status ok and a conkey.
                                    JSONObject result = new JSONObject(task.getResult().getData().toString());
                                    Log.d("@NewChat", String.valueOf(result));
                                    if (result.getString("status").equals("ok")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The same is_personal_chat_updated flag that
                                                // postMessage sets after a post to a personal chat;
                                                // commit writes it synchronously.
                                                mSession.edit().putBoolean("is_personal_chat_updated", true).commit();
                                            }
                                        });

                                        String conversationFBID = result.getString("conkey");
                                        Log.d("@NewChat", "New Conversation FBID:" + conversationFBID);
                                        downloadChatAndMessages(conversationFBID, "personal_conversations", true, true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Creating new chat failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "Creating new chat failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one chat document from the given Firestore collection, maps it into a RapoChat, and
     * saves the chat and each member to the local database. If forwardMessages is set, it then
     * posts the selected messages into the chat. Members must be saved and added to the chat
     * first, because postMessage sends their keys as users_e.
     */
    private void downloadChatAndMessages(final String chatKey, final String collectionName, final boolean forwardMessages, final boolean firstSent) {
        try {
            DocumentReference documentReference;
            final StringBuffer userNameBuffer = new StringBuffer();

            final JSONObject messageObject = new JSONObject();
            documentReference = firebaseFirestore.collection(collectionName)
                    .document(chatKey);
            documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        Log.d("@RapoChat", "Download chat task complete!!!");
                        try {
                            Map<String, Object> chatMap = (HashMap<String, Object>) task.getResult().getData();
                            if (chatMap != null) {
                                Log.d("@RapoChat", chatKey + "##" + chatMap.get("title"));
                                final RapoChat rapoChat = new RapoChat();
                                rapoChat.setChatKey(chatKey);
                                // title is read before the type check and must be present. An
                                // empty title makes the chat type 1; any other title makes it type
                                // 2.
                                rapoChat.setTitle(chatMap.get("title").toString());

                                if (rapoChat.getTitle() == null || rapoChat.getTitle().equals("") || rapoChat.getTitle().length() <= 0) {
                                    rapoChat.setType(1);
                                } else {
                                    rapoChat.setType(2);
                                }
                                // Optional string fields default to an empty string when absent.
                                rapoChat.setAccessType(chatMap.containsKey("access_type") ? chatMap.get("access_type").toString() : "");
                                rapoChat.setBrowser(chatMap.containsKey("browser") ? chatMap.get("browser").toString() : "");
                                rapoChat.setBrowser_version(chatMap.containsKey("browser_version") ? chatMap.get("browser_version").toString() : "");
                                rapoChat.setChKey(chatMap.containsKey("channel_id") ? chatMap.get("channel_id").toString() : "");
                                rapoChat.setColorCode(chatMap.containsKey("color_code") ? chatMap.get("color_code").toString() : "");
                                rapoChat.setCountry(chatMap.containsKey("country") ? chatMap.get("country").toString() : "");
                                rapoChat.setCrBy(chatMap.containsKey("cr_by") ? chatMap.get("cr_by").toString() : "");

                                // cr_date must arrive as a Timestamp, and cr_name and last_msg_id must
                                // be present. Otherwise the exception ends the download in the
                                // catch below, and nothing is saved or posted.
                                rapoChat.setCrDate(((Timestamp) chatMap.get("cr_date")).toDate().getTime());
                                rapoChat.setCrName(chatMap.get("cr_name").toString());
                                rapoChat.setDevice(chatMap.containsKey("device") ? chatMap.get("device").toString() : "");
                                rapoChat.setFrom(chatMap.containsKey("from") ? chatMap.get("from").toString() : "");
                                rapoChat.setLastMsgId(chatMap.get("last_msg_id").toString());
                                // last_update_date is accepted either as a Timestamp or as a Long
                                // stored as is. Any other type leaves it unset.
                                if (chatMap.get("last_update_date") instanceof Timestamp) {
                                    rapoChat.setLastUpdateDate(((Timestamp) chatMap.get("last_update_date")).toDate().getTime());
                                } else if (chatMap.get("last_update_date") instanceof Long) {
                                    rapoChat.setLastUpdateDate(Long.parseLong(chatMap.get("last_update_date").toString()));
                                }

                                rapoChat.setOs(chatMap.containsKey("os") ? chatMap.get("os").toString() : "");
                                rapoChat.setOsVersion(chatMap.containsKey("os_version") ? chatMap.get("os_version").toString() : "");
                                rapoChat.setReferralUrl(chatMap.containsKey("refferal_url") ? chatMap.get("refferal_url").toString() : "");
                                rapoChat.setRegion(chatMap.containsKey("region") ? chatMap.get("region").toString() : "");
                                // status defaults to 1 when absent; otherwise it must parse as an
                                // integer.
                                rapoChat.setStatus(chatMap.containsKey("status") ? Integer.parseInt(chatMap.get("status").toString()) : 1);
                                rapoChat.setTitle(chatMap.containsKey("title") ? chatMap.get("title").toString() : "");

                                // Forwarding depends on a positive row id; a failed save ends the
                                // download here, and nothing is posted.
                                long chatId = channelDAO.addOrUpdatePageConversation(rapoChat);
                                if (chatId > 0) {
                                    rapoChat.setId(chatId);
                                    Log.d(LOG_TAG, "Chat saved in database!!!" + rapoChat.getId());
                                    // Members are keyed by user id; an entry with a null value is
                                    // skipped.
                                    HashMap<String, HashMap<String, Object>> conversationUsers = (HashMap<String, HashMap<String, Object>>) chatMap.get("users");
                                    if (conversationUsers != null) {
                                        for (Map.Entry<String, HashMap<String, Object>> entry : conversationUsers.entrySet()) {
                                            String userId = entry.getKey();
                                            HashMap<String, Object> userInfo = entry.getValue();
                                            if (userInfo != null) {
                                                // The existing row is consulted only for its cached
                                                // thumbnail, so downloading the chat again keeps an
                                                // image already stored.
                                                final RapoChatUser existRapoChatUser = channelDAO.getConversationUser(userId);
                                                RapoChatUser rapoChatUser = new RapoChatUser();
                                                rapoChatUser.setUserKey(userId);
                                                rapoChatUser.setChatKey(chatKey);
                                                rapoChatUser.setChatId(chatId);
                                                // color_code and user_type are required, and
                                                // join_date, when present, must be a Timestamp. A
                                                // failure for any member aborts the remaining
                                                // members and the forward through the catch below.
                                                rapoChatUser.setColorCode(userInfo.get("color_code").toString());
                                                if (userInfo.containsKey("isOpen")) {
                                                    rapoChatUser.setIsOpen(Integer.parseInt(userInfo.get("isOpen").toString()));
                                                }
                                                if (userInfo.containsKey("logo") && userInfo.get("logo").toString().length() > 0) {
                                                    rapoChatUser.setThumbURL(userInfo.get("logo").toString());
                                                }

                                                if (existRapoChatUser != null && existRapoChatUser.getThumbnail() != null) {
                                                    rapoChatUser.setThumbnail(existRapoChatUser.getThumbnail());
                                                }
                                                if (userInfo.containsKey("join_date")) {
                                                    rapoChatUser.setJoiningDate(((Timestamp) userInfo.get("join_date")).toDate().getTime());
                                                }
                                                if (userInfo.containsKey("uc")) {
                                                    rapoChatUser.setUc(Integer.parseInt(userInfo.get("uc").toString()));
                                                }
                                                rapoChatUser.setUserCategory(userInfo.containsKey("user_cat") ? userInfo.get("user_cat").toString() : "");
                                                // user_name is preferred, with name as the fallback;
                                                // with neither, the user name stays unset.
                                                if (userInfo.containsKey("user_name")) {
                                                    rapoChatUser.setUserName(userInfo.get("user_name").toString());
                                                } else if (userInfo.containsKey("name")) {
                                                    rapoChatUser.setUserName(userInfo.get("name").toString());
                                                }
                                                rapoChatUser.setUserType(Integer.parseInt(userInfo.get("user_type").toString()));

                                                long chatUserId = channelDAO.addOrUpdateConversationUser(rapoChatUser);
                                                if (chatUserId > 0) {
                                                    rapoChatUser.setId(chatUserId);
                                                    Log.d(LOG_TAG, "Chat user saved!!!" + rapoChatUser.getId());
                                                    rapoChat.getRapoChatUserList().add(rapoChatUser);
                                                    if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                                                        userNameBuffer.append(rapoChatUser.getUserName() + ",");
                                                    }

                                                    // A thumbnail is fetched in the background only when
                                                    // the member has a logo URL and no cached image.
                                                    if (rapoChatUser.getThumbnail() == null && rapoChatUser.getThumbURL() != null) {
                                                        AsyncTaskManager.downloadConversationUserThumbnail(getApplicationContext(), rapoChatUser, channelDAO);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // the first message was already sent when the chat was just created (firstSent)
                                    if (forwardMessages) {
                                        for (RapoChatMessage selMessage : selMessageList) {
                                            // With firstSent, an entry for which equals with
                                            // element 0 returns true is skipped. For example,
                                            // messages A, B and C with firstSent post only B and
                                            // C; without it, all three are posted.
                                            if (!firstSent || !selMessageList.get(0).equals(selMessage)) {
                                                postMessage(selMessage, rapoChat);
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.d("@RapoChat", "Download chat error :" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void responseBack() {
        // Reports to the caller according to how many picks there are.
        if (selectForwardItemAdapter.getSelContacts().size() == 1) {
            MessageForwardItem selMessageForwardItem = selectForwardItemAdapter.getSelContacts().get(0);
            if (selMessageForwardItem != null) {
                // With one pick, only a type 1 contact or a chat finishes here, with action reload
                // and the data the caller needs to open that chat. A single type 2 or type 4
                // contact matches neither branch and leaves the screen open. A single type 3
                // contact was already finished by sendSMSMsgs.
                if ((selMessageForwardItem.getItemType() == 1 && selMessageForwardItem.getContact().getType() == 1)
                        || selMessageForwardItem.getItemType() == 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Messages forwarded successfully!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("status", "ok");
                    resultIntent.putExtra("action", "reload");
                    if (selMessageForwardItem.getItemType() == 1) {
                        resultIntent.putExtra("channel_conv_type", 1);
                        resultIntent.putExtra("contactObj", selMessageForwardItem.getContact());
                        resultIntent.putExtra("channel_fbid", selMessageForwardItem.getContact().getChannelFBID());
                        resultIntent.putExtra("channel_conv_fbid", selMessageForwardItem.getContact().getConversationId());
                        resultIntent.putExtra("from", "contacts");
                    } else if (selMessageForwardItem.getItemType() == 2) {
                        // A type 1 chat is personal, so the other member's contact is attached and
                        // from is contacts. Otherwise contactObj is an empty string and from is
                        // groups.
                        if (selMessageForwardItem.getChannelConversation().getType() == 1) {
                            resultIntent.putExtra("contactObj", getConversationContact(selMessageForwardItem.getChannelConversation()));
                            resultIntent.putExtra("from", "contacts");
                        } else {
                            resultIntent.putExtra("contactObj", "");
                            resultIntent.putExtra("from", "groups");
                        }
                        resultIntent.putExtra("channel_conv_type", selMessageForwardItem.getChannelConversation().getType());
                        resultIntent.putExtra("channel_fbid", selMessageForwardItem.getChannelConversation().getChKey());
                        resultIntent.putExtra("channel_conv_fbid", selMessageForwardItem.getChannelConversation().getChatKey());
                    }
                    setResult(7687, resultIntent);
                    finish();
                }
            }

        } else if (selectForwardItemAdapter.getSelContacts().size() > 1) {
            // With several picks the screen finishes after 500 ms per pick, for example 1500 ms
            // for three, with action clear_selections. The delay gives pending sends a head start
            // but does not wait for them.
            int delayMillis = selectForwardItemAdapter.getSelContacts().size() * 500;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Messages forwarded successfully!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("status", "ok");
                    resultIntent.putExtra("action", "clear_selections");
                    setResult(7687, resultIntent);
                    finish();
                }
            }, delayMillis);

        }
    }

    /**
     * Posts each message in list order. postMessage catches its own errors, so one failing post
     * does not stop the rest.
     */
    private void postMessages(List<RapoChatMessage> selMessageList, RapoChat rapoChat) {
        try {
            for (RapoChatMessage chatMessage : selMessageList) {
                postMessage(chatMessage, rapoChat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one message document to the target chat's messages subcollection. Chats of type 1 or 2
     * live in personal_conversations, and every other type in page_conversations.
     */
    private void postMessage(final RapoChatMessage chatMessage, final RapoChat rapoChat) {
        try {
            String collectionName = "page_conversations";
            if (rapoChat.getType() == 1 || rapoChat.getType() == 2) {
                collectionName = "personal_conversations";
            }
            Map<String, Object> messageInfo = new HashMap<>();
            // conkey and the forward object both come from the source message, so the new document
            // records where it was forwarded from, including the source message id.
            messageInfo.put("conkey", chatMessage.getChatKey());
            messageInfo.put("crBy", loggedInUserId);
            messageInfo.put("ed", "");
            messageInfo.put("msg", chatMessage.getMsg());
            messageInfo.put("rrs", 0);
            // A server timestamp placeholder, filled in by Firestore when the write is stored.
            messageInfo.put("time", FieldValue.serverTimestamp());
            messageInfo.put("tp", chatMessage.getTp());

            Map<String, Object> forwardObject = new HashMap<>();
            forwardObject.put("ckey", chatMessage.getChatKey());
            forwardObject.put("mid", chatMessage.getId());

            messageInfo.put("forward", forwardObject);
            // Reply references are copied only when the source message has them. Each holds the
            // referenced key and its text.
            if (chatMessage.getFirstMessageFBID() != null) {
                Map<String, Object> firstMessage = new HashMap<>();
                firstMessage.put("key", chatMessage.getFirstMessageFBID());
                firstMessage.put("msg", chatMessage.getReplyFirstMessage());
                messageInfo.put("fmkey", firstMessage);
            }

            if (chatMessage.getLastMessageFBID() != null) {
                Map<String, Object> lastMessage = new HashMap<>();
                lastMessage.put("key", chatMessage.getLastMessageFBID());
                lastMessage.put("msg", chatMessage.getReplyLastMessage());
                messageInfo.put("lmkey", lastMessage);
            }

            // users_e lists the key of every member loaded into the chat; a chat with an empty
            // member list gets an empty list.
            List<String> userIds = new ArrayList<>();
            for (RapoChatUser rapoChatUser : rapoChat.getRapoChatUserList()) {
                userIds.add(rapoChatUser.getUserKey());
            }
            messageInfo.put("users_e", userIds);
            Log.d(LOG_TAG, messageInfo.toString());

            firebaseFirestore.collection(collectionName)
                    .document(rapoChat.getChatKey())
                    .collection("messages")
                    .add(messageInfo)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            // After the add, the document is read back so the resolved server time
                            // can be converted to epoch milliseconds in the map that was read.
                            firebaseFirestore.document(documentReference.getPath())
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (task.isSuccessful()) {
                                                try {
                                                    Map<String, Object> messageMap = (HashMap<String, Object>) task.getResult().getData();
                                                    if (messageMap != null) {
                                                        Log.d(LOG_TAG, "Msg date :" + messageMap.get("time"));
                                                        messageMap.put("time", ((Timestamp) messageMap.get("time")).toDate().getTime());
                                                    } else {
                                                        Log.d(LOG_TAG, "Msg data error null!!!");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                            Log.d(LOG_TAG, "Message added successfully!!!" + documentReference.getId() + "#");
                            // Posts to personal chats set the session flag that marks personal
                            // chats as updated.
                            if (rapoChat.getType() == 1 || rapoChat.getType() == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSession.edit().putBoolean("is_personal_chat_updated", true).commit();
                                    }
                                });
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed write is only logged; no retry is made and the user is not
                            // told.
                            Log.d(LOG_TAG, "Message add failed!!!" + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateChatData(String updateType, Map<String, Object> messageInfo, String chatKey, String collectionName) {
        try {
            Map<String, Object> chatInfo = new HashMap<>();
            chatInfo.put("last_msg_id", updateType);
            chatInfo.put("last_update_date", messageInfo.get("time"));
            chatInfo.put("msg", messageInfo.get("msg"));

            firebaseFirestore.collection(collectionName)
                    .document(chatKey)
                    .update(chatInfo)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(LOG_TAG, "DocumentSnapshot successfully updated!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(LOG_TAG, "Error updating document");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasConversationEmailChatUser(List<ChannelConversationUser> conversationUserList) {
        for (ChannelConversationUser channelConversationUser : conversationUserList) {
            if (channelConversationUser.getCategory() != null) {
                if (channelConversationUser.getCategory().equals("E")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins with commas the ids of members whose category is "E", skipping members whose category
     * is null. For members A with "E", B with null and C with "E", the result is "A,C"; with no
     * such member it is an empty string.
     */
    private String getEmailChatUsersStr(List<ChannelConversationUser> conversationUserList) {
        String emailChatUserIds = "";
        for (ChannelConversationUser channelConversationUser : conversationUserList) {
            if (channelConversationUser.getCategory() != null) {
                if (channelConversationUser.getCategory().equals("E")) {
                    emailChatUserIds += channelConversationUser.getUserRapoId() + ",";
                }
            }
        }

        if (emailChatUserIds.length() > 0) {
            emailChatUserIds = emailChatUserIds.substring(0, emailChatUserIds.length() - 1);
        }

        return emailChatUserIds;
    }

    private void sendChatEmailRequest(ChannelConversation conversation) {
        try {

            Log.d("@EmailChat", "Send now request!!!" + conversation.getConvCrBy());
            String emailUsers = getEmailChatUsersStr(conversation.getConversationUserList());

            FormBody formBody = new FormBody.Builder()
                    .add("ochkey", conversation.getDataChannelFBID())
                    .add("chkey", personalChannelFBID)
                    .add("conkey", conversation.getFbId())
                    .add("userIds", emailUsers)
                    .build();

            Log.d("@EmailChat", conversation.getDataChannelFBID() + "#" + personalChannelFBID + "#" + conversation.getFbId() + "#" + emailUsers);
            Request request = new Request.Builder().url("https://www.messenger.example/user/sendMsgEmail").post(formBody)
                    .build();
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    try {
                        String responseData = response.body().string();
                        JSONObject responseObj = new JSONObject(responseData);
                        Log.d("@EmailChat", "Reponse:" + responseObj);
                        if (responseObj.getString("status").equalsIgnoreCase("ok")) {
                            Log.d("@EmailChat", "Email chat has been sent successfully!!!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkRapoContactHasConversationAndForward(final List<Message> messageList, final Contact contact, final MessageForwardItem messageForwardItem) {
    }

    public void loadConversationFromLastLeave(final String chatKey, final String channelKey, final Channel channel, final int position, final List<Message> messageList, final Contact contact) {
    }

    private void resumeLeaveConversationAndForwardMessage(final List<Message> messageList, final Contact contact, final ChannelConversation channelConversation, final Channel channel) {
    }

    private void createNewConversation(final List<Message> messageList, final Contact contact, final Channel channel) {
    }

    private void getChannelConversationMessages(final Channel channel, final ChannelConversation channelConversation, final List<Message> messageList, final Contact contact) {
    }
}
