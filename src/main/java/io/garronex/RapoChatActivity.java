/*
 * Shows one conversation and keeps it in step with Firestore and the local RapoChannelDAO store.
 * The stored chat, users and messages are loaded first, then a snapshot listener on the
 * conversation document stores each change through saveConversation and calls fetchMessages, which
 * merges new message documents into chatMessages, stores them and reports the read time. Sending
 * goes through sendMessage; while convKey is empty it hands the text to createConversation, whose
 * callable function supplies the key and starts the listener. Attachments are picked, uploaded to
 * Storage by uploadAndSend and sent as links. The field lists chatUsers, chatMessages and rapoChat
 * are shared by all these steps and by the two adapters.
 */
package io.garronex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.garronex.adapter.RapoChatActiveMemberAdapter;
import io.garronex.adapter.RapoChatMessageListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat screen of one conversation: personal or group (Firestore personal_conversations), page
 * (page_conversations, also the page team chat "clog") or circle (circle_conversations). Messages
 * are read from and written to <collection>/<conv_key>/messages and kept in RapoChannelDAO.
 * Extras: conv_key (empty while the conversation does not exist yet), from, channel_key, page_key,
 * contact_id, new_conv_users (JSON array), group_title, channel_title, page_title.
 */
public class RapoChatActivity extends BaseAppCompatActivity implements RapoChatMessageListAdapter.RapoChatMessageHandler,
        RapoChatActiveMemberAdapter.RapoChatUserHandler, RapoPersonalGroupInviteDialogFragment.PersonalGroupInviteHandler {

    /**
     * Tag for the Log.d line written when a messages read fails.
     */
    private static final String LOG_TAG = "@RapoChat";
    /**
     * The camera, gallery, file, contact and location pickers answer with these result codes; they
     * are used as the request codes too. MessageForwardActivity answers with 7687.
     */
    private static final int REQ_CAMERA = 56456, REQ_GALLERY = 56457, REQ_FILE = 56458, REQ_CONTACT = 56459,
            REQ_LOCATION = 56460, REQ_CROP = 56461, REQ_REPLY = 56463, REQ_FORWARD = 7687, REQ_MEMBERS = 4433;
    /**
     * Message kinds sent in "tp": text, image, document, contact card, location.
     */
    private static final int TP_TEXT = 1, TP_IMAGE = 2, TP_FILE = 3, TP_CONTACT = 4, TP_LOCATION = 5;

    private Context mContext;
    /**
     * Holds rapoAccountKey, read once in onCreate, and receives the is_personal_chat_updated flag
     * after a personal send or a chat creation.
     */
    private SharedPreferences mSession;
    /**
     * Empty when no account key is stored; compared with crBy to tell outgoing (0) from incoming
     * (1) messages and to leave the own user out of titles and clicks.
     */
    private String loggedInUserId;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseFunctions mFunctions;
    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;

    /**
     * convKey is empty until the chat exists and is set from the callable's answer in
     * createConversation; from defaults to personal; contactId, channelTitle and pageTitle stay
     * null when their extras are absent.
     */
    private String convKey, from, channelKey, pageKey, contactId, groupTitle, channelTitle, pageTitle;
    /**
     * Read in initData for the members of a chat not yet stored, and in createConversation for the
     * users sent to AddPersonalChat.
     */
    private JSONArray newConvUsers = new JSONArray();
    /**
     * Null until a stored row or the first snapshot is known; chatType falls back to
     * conversationType while it is null.
     */
    private RapoChat rapoChat;
    /**
     * Both lists are final and only changed in place (clear, addAll, add, set, sort), each time
     * followed by a notify call on the adapter they were handed to.
     */
    private final List<RapoChatUser> chatUsers = new ArrayList<>();
    private final List<RapoChatMessage> chatMessages = new ArrayList<>();
    private RapoChatMessageListAdapter messageListAdapter;
    private RapoChatActiveMemberAdapter memberAdapter;
    /**
     * Set when listenToChat runs, at start for a given conv_key or after createConversation
     * succeeds, and removed in onDestroy.
     */
    private ListenerRegistration chatRegistration;
    /**
     * isCreatingChat drops a second creation request while the callable is running; messagesRead
     * false makes the next fetchMessages read every message.
     */
    private boolean isCreatingChat = false, messagesRead = false;
    /**
     * Remembered when a reply is started and used when EditReplyMsgActivity answers; cleared after
     * that answer whatever it holds.
     */
    private RapoChatMessage replyFirstMessage, replyLastMessage;

    private ImageView imgChatGoBack, btnChatGroupInvite, btnReplyMessage, btnForwardMessage, btnMessageInfo,
            btnClearMsgSelection, btnAttachGallery, btnAttachCamera, btnAttachFile, btnAttachContact,
            btnAttachLocation, btnChatAttach, btnSendChatMessage;
    private TextView labelChatTitle, labelChatSubTitle, labelSelectedMsgCount;
    private RecyclerView listChatMembers, listChatMessages;
    private LinearLayout panelMessageSelection, panelChatAttachments;
    private EditText txtChatMessage;
    private ProgressBar chatProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Session, Firestore and the DAOs are set before initUI and initData because initData
        // reads the stored chat through channelDAO.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_chat_activity);
        mContext = RapoChatActivity.this;

        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        // An empty string when no key is stored, so no message or user will match it.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        firebaseFirestore = FirebaseFirestore.getInstance();
        mFunctions = FirebaseFunctions.getInstance();
        RapoDBHelper dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);

        // initUI must come first: initData sets adapters on the RecyclerViews and writes the
        // header labels that initUI looks up.
        initUI();
        initData();
    }

    private void initUI() {
        imgChatGoBack = (ImageView) findViewById(R.id.imgChatGoBack);
        labelChatTitle = (TextView) findViewById(R.id.labelChatTitle);
        labelChatSubTitle = (TextView) findViewById(R.id.labelChatSubTitle);
        btnChatGroupInvite = (ImageView) findViewById(R.id.btnChatGroupInvite);
        listChatMembers = (RecyclerView) findViewById(R.id.listChatMembers);
        listChatMessages = (RecyclerView) findViewById(R.id.listChatMessages);
        panelMessageSelection = (LinearLayout) findViewById(R.id.panelMessageSelection);
        labelSelectedMsgCount = (TextView) findViewById(R.id.labelSelectedMsgCount);
        btnReplyMessage = (ImageView) findViewById(R.id.btnReplyMessage);
        btnForwardMessage = (ImageView) findViewById(R.id.btnForwardMessage);
        btnMessageInfo = (ImageView) findViewById(R.id.btnMessageInfo);
        btnClearMsgSelection = (ImageView) findViewById(R.id.btnClearMsgSelection);
        panelChatAttachments = (LinearLayout) findViewById(R.id.panelChatAttachments);
        btnAttachGallery = (ImageView) findViewById(R.id.btnAttachGallery);
        btnAttachCamera = (ImageView) findViewById(R.id.btnAttachCamera);
        btnAttachFile = (ImageView) findViewById(R.id.btnAttachFile);
        btnAttachContact = (ImageView) findViewById(R.id.btnAttachContact);
        btnAttachLocation = (ImageView) findViewById(R.id.btnAttachLocation);
        btnChatAttach = (ImageView) findViewById(R.id.btnChatAttach);
        txtChatMessage = (EditText) findViewById(R.id.txtChatMessage);
        btnSendChatMessage = (ImageView) findViewById(R.id.btnSendChatMessage);
        chatProgressbar = (ProgressBar) findViewById(R.id.chatProgressbar);

        // Members are shown as a horizontal strip; messages as a vertical list.
        listChatMembers.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        LinearLayoutManager messagesLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        // Stacking from the end keeps a short message list at the bottom, next to the input, as
        // new messages arrive.
        messagesLayoutManager.setStackFromEnd(true);
        listChatMessages.setLayoutManager(messagesLayoutManager);

        imgChatGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        labelChatTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChatDetails();
            }
        });
        // A group's members are changed in NewChatActivity's edit mode, which answers 4433.
        labelChatTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (rapoChat != null && rapoChat.getType() == 2) {
                    startActivityForResult(new Intent(mContext, NewChatActivity.class).putExtra("conv_id", convKey), REQ_MEMBERS);
                }
                return true;
            }
        });
        btnChatGroupInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown under the tag group_invite, which
                // closePersonalGroupInviteDialog uses to find and dismiss it.
                RapoPersonalGroupInviteDialogFragment inviteDialog = new RapoPersonalGroupInviteDialogFragment();
                Bundle args = new Bundle();
                args.putString("chat_key", convKey);
                inviteDialog.setArguments(args);
                inviteDialog.setHandler(RapoChatActivity.this);
                inviteDialog.show(getSupportFragmentManager(), "group_invite");
            }
        });
        btnSendChatMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input sends nothing; the field is cleared before the
                // send starts.
                String text = txtChatMessage.getText().toString().trim();
                if (text.length() > 0) {
                    txtChatMessage.setText("");
                    sendMessage(text, TP_TEXT, null, null);
                }
            }
        });
        btnChatAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the attachment panel; startPicker hides it again whenever a picker is
                // chosen.
                panelChatAttachments.setVisibility(panelChatAttachments.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        btnAttachGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every picker goes through startPicker, which refuses while the chat has no key.
                startPicker(new Intent(mContext, PhotoGalleryActivity.class)
                        .putExtra("title", "Send photos").putExtra("isMulti", 1), REQ_GALLERY);
            }
        });
        btnAttachCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPicker(new Intent(mContext, CaptureCameraActivity2.class).putExtra("title", "Send photo"), REQ_CAMERA);
            }
        });
        btnAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPicker(new Intent(mContext, FileGalleryActivity.class)
                        .putExtra("title", "Send documents").putExtra("type", "doc"), REQ_FILE);
            }
        });
        btnAttachContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPicker(new Intent(mContext, ContactPickerActivity.class), REQ_CONTACT);
            }
        });
        btnAttachLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPicker(new Intent(mContext, LocationMapActivity.class), REQ_LOCATION);
            }
        });

        btnClearMsgSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
            }
        });
        btnReplyMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection comes back in chat order, not click order, so selecting messages
                // at positions 3, 5 and 8 quotes 3 as first and 8 as last, and 5 is not quoted; a
                // single selection leaves the last quote null.
                List<RapoChatMessage> selected = getSelectedMessages();
                if (selected.size() > 0) {
                    replyFirstMessage = selected.get(0);
                    replyLastMessage = selected.size() > 1 ? selected.get(selected.size() - 1) : null;
                    // The text already typed is handed over as the reply draft; the edited reply
                    // comes back in onActivityResult under REQ_REPLY.
                    startActivityForResult(new Intent(mContext, EditReplyMsgActivity.class)
                            .putExtra("reply_msg", txtChatMessage.getText().toString()), REQ_REPLY);
                }
            }
        });
        btnForwardMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<RapoChatMessage> selected = getSelectedMessages();
                // Forwarding passes the local row ids of the selected messages as strings.
                String[] msgIds = new String[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    msgIds[i] = String.valueOf(selected.get(i).getId());
                }
                if (msgIds.length > 0) {
                    startActivityForResult(new Intent(mContext, MessageForwardActivity.class).putExtra("msgIds", msgIds), REQ_FORWARD);
                }
            }
        });
        btnMessageInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<RapoChatMessage> selected = getSelectedMessages();
                // Details are shown only for exactly one selected message, matching the visibility
                // rule for btnMessageInfo in updateSelectionBar.
                if (selected.size() == 1) {
                    startActivity(new Intent(mContext, ChatMessageDetails.class)
                            .putExtra("conversationFBID", convKey)
                            .putExtra("msgFBID", selected.get(0).getMsgKey())
                            .putExtra("msgTime", selected.get(0).getTime()));
                }
            }
        });
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Every extra may be missing; the missing ones are given defaults below except
            // contactId and the page and channel titles, which the header checks for null.
            convKey = extras.getString("conv_key");
            from = extras.getString("from");
            channelKey = extras.getString("channel_key");
            pageKey = extras.getString("page_key");
            contactId = extras.getString("contact_id");
            groupTitle = extras.getString("group_title");
            channelTitle = extras.getString("channel_title");
            pageTitle = extras.getString("page_title");
            try {
                String users = extras.getString("new_conv_users");
                if (users != null && users.length() > 0) {
                    // A malformed new_conv_users value is printed and leaves the array empty, so
                    // no provisional members are shown.
                    newConvUsers = new JSONArray(users);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        convKey = convKey == null ? "" : convKey;
        from = from == null ? "personal" : from;
        channelKey = channelKey == null ? "" : channelKey;
        pageKey = pageKey == null ? "" : pageKey;
        groupTitle = groupTitle == null ? "" : groupTitle;

        // Every chat type is read from the one stored table by its key.
        if (convKey.length() > 0) {
            rapoChat = channelDAO.getPageConversationByKey(convKey);
        }
        if (rapoChat != null) {
            // A stored chat fills the lists from local data, so the screen shows something before
            // the first snapshot arrives.
            chatUsers.addAll(rapoChat.getRapoChatUserList());
            chatMessages.addAll(rapoChat.getRapoChatMessageList());
        } else {
            // The people of a chat that is not created yet, as the caller listed them.
            for (int i = 0; i < newConvUsers.length(); i++) {
                JSONObject userObject = newConvUsers.optJSONObject(i);
                if (userObject != null && userObject.optString("id").length() > 0) {
                    RapoChatUser chatUser = new RapoChatUser();
                    chatUser.setUserKey(userObject.optString("id"));
                    // The name falls back from user_name to name, and the thumbnail from thumb to
                    // logo to null.
                    chatUser.setUserName(userObject.optString("user_name", userObject.optString("name")));
                    chatUser.setColorCode(userObject.optString("color_code", null));
                    chatUser.setThumbURL(userObject.optString("thumb", userObject.optString("logo", null)));
                    // Duplicates, as RapoChatUser.equals judges them, are added once.
                    if (!chatUsers.contains(chatUser)) {
                        chatUsers.add(chatUser);
                    }
                }
            }
        }
        // The member adapter gets this activity as its click handler (onChatUserClick).
        memberAdapter = new RapoChatActiveMemberAdapter(mContext, loggedInUserId, chatUsers, false, this);
        listChatMembers.setAdapter(memberAdapter);
        bindMessageAdapter();
        updateHeader();
        // A chat without a key gets no listener here; createConversation starts it once the key is
        // known.
        if (convKey.length() > 0) {
            listenToChat();
        }
    }

    /**
     * A new adapter is made when the chat first becomes known, because the adapter reads the
     * chat's type for its status icons.
     */
    private void bindMessageAdapter() {
        // rapoChat may still be null here for a new chat; listenToChat binds a fresh adapter on
        // the first stored snapshot.
        messageListAdapter = new RapoChatMessageListAdapter(mContext, loggedInUserId, RapoDBHelper.getRapoDBInstance(mContext),
                rapoChat, chatUsers, chatMessages, this);
        listChatMessages.setAdapter(messageListAdapter);
        // Jumps to the newest message after binding.
        if (chatMessages.size() > 0) {
            listChatMessages.scrollToPosition(chatMessages.size() - 1);
        }
    }

    /**
     * The type a conversation gets from where the chat was opened; 0 is personal (1, or 2 with a
     * title).
     */
    private int conversationType() {
        // For example, opening from clog gives 4, which chatDocument maps to page_conversations;
        // any unknown origin gives 0, the personal default.
        if ("circle".equals(from)) return 5;
        if ("business".equals(from)) return 3;
        if ("clog".equals(from)) return 4;
        return 0;
    }

    /**
     * The stored chat's type, or while it is not known yet, the type from where it was opened.
     */
    private int chatType() {
        return rapoChat != null ? rapoChat.getType() : conversationType();
    }

    private DocumentReference chatDocument() {
        // Types 5 go to circle_conversations, 3 and 4 to page_conversations, everything else (0,
        // 1, 2) to personal_conversations, all keyed by convKey.
        int type = chatType();
        String collectionName = "personal_conversations";
        if (type == 5) {
            collectionName = "circle_conversations";
        } else if (type == 3 || type == 4) {
            collectionName = "page_conversations";
        }
        return firebaseFirestore.collection(collectionName).document(convKey);
    }

    /**
     * Every change of the conversation document (users, read times, last message) is stored and
     * followed by a read of the messages newer than the last one shown.
     */
    private void listenToChat() {
        // The listener lives until onDestroy removes it; each event runs on the main thread and
        // may rebind adapters and rewrite the header.
        chatRegistration = chatDocument().addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                try {
                    if (snapshot != null && snapshot.exists()) {
                        // While rapoChat is null the type comes from where the chat was opened, so
                        // a first personal snapshot is stored as 1 or 2 by its title.
                        RapoChat chat = saveConversation(channelDAO, convKey, chatType(), snapshot.getData());
                        if (chat != null) {
                            // Only the first stored snapshot rebinds the message adapter, since
                            // the adapter takes the chat when it is built.
                            boolean isFirst = rapoChat == null;
                            rapoChat = chat;
                            chatUsers.clear();
                            chatUsers.addAll(chat.getRapoChatUserList());
                            memberAdapter.notifyDataSetChanged();
                            if (isFirst) {
                                bindMessageAdapter();
                            }
                            updateHeader();
                        }
                    }
                    // fetchMessages runs after every event, also when the snapshot is null or the
                    // document is missing, so each document change leads to a messages read.
                    fetchMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void fetchMessages() {
        // A chat without a key has no messages collection to read.
        if (convKey.length() == 0) return;
        // The first read takes every message: the sync stores them without their quotes.
        long lastTime = chatMessages.isEmpty() || !messagesRead ? 0 : chatMessages.get(chatMessages.size() - 1).getTime();
        messagesRead = true;
        Query query = chatDocument().collection("messages");
        if (lastTime > 0) {
            // The bound is strict, so the message already shown last is not read again.
            query = query.whereGreaterThan("time", new Date(lastTime));
        }
        // Ascending order keeps appended messages in time order before the sort below.
        query.orderBy("time", Query.Direction.ASCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // A failed read is only logged; the next listener event tries again.
                if (!task.isSuccessful()) {
                    Log.d(LOG_TAG, "Messages read failed :" + task.getException());
                    return;
                }
                int added = 0;
                for (QueryDocumentSnapshot document : task.getResult()) {
                    RapoChatMessage message = toMessage(document);
                    // Documents without crBy are skipped by toMessage.
                    if (message == null) continue;
                    // The stored row id replaces the message's id only when the store returns a
                    // positive one; selection depends on that id.
                    long msgId = channelDAO.addOrUpdateMessage(message);
                    if (msgId > 0) {
                        message.setId(msgId);
                    }
                    // A message already in the list, as RapoChatMessage.equals judges it, is
                    // replaced; a new one is appended; both count as added.
                    int known = chatMessages.indexOf(message);
                    if (known >= 0) {
                        chatMessages.set(known, message);
                    } else {
                        chatMessages.add(message);
                    }
                    added++;
                }
                if (added > 0) {
                    // Sorting, date labels and the scroll happen once per read, and only when
                    // something changed.
                    Collections.sort(chatMessages, RapoChatMessage.sortByTimestampAsc);
                    messageListAdapter.updateDateLabelPos(chatMessages);
                    messageListAdapter.notifyDataSetChanged();
                    listChatMessages.scrollToPosition(chatMessages.size() - 1);
                }
                // Read: an incoming message newer than my read time (also one the sync stored) clears
                // the local unread count and sends the read time to the chat.
                long lastIncoming = 0, myReadTime = 0;
                for (RapoChatMessage message : chatMessages) {
                    // msgType 1 marks a message from someone else.
                    if (message.getMsgType() == 1) lastIncoming = Math.max(lastIncoming, message.getTime());
                }
                for (RapoChatUser chatUser : chatUsers) {
                    // myReadTime stays 0 when the own user is not among chatUsers, so any incoming
                    // message counts as unread.
                    if (chatUser.getUserKey().equals(loggedInUserId)) myReadTime = chatUser.getRt();
                }
                // For example, a last incoming message at 5,000 ms and a read time of 4,000 ms
                // resets the local unread count and sets users.<me>.rt to the server time; that
                // document change fires the listener again.
                if (lastIncoming > myReadTime) {
                    channelDAO.updatePageChatCount(convKey, 0);
                    Map<String, Object> readInfo = new HashMap<>();
                    readInfo.put("users." + loggedInUserId + ".rt", FieldValue.serverTimestamp());
                    chatDocument().update(readInfo);
                }
            }
        });
    }

    private RapoChatMessage toMessage(DocumentSnapshot document) {
        Map<String, Object> msgMap = document.getData();
        // A document with no data or no crBy gives null, and callers skip it.
        if (msgMap == null || msgMap.get("crBy") == null) return null;
        RapoChatMessage message = new RapoChatMessage();
        message.setMsgKey(document.getId());
        message.setChatKey(convKey);
        // The chat id is 0 while the chat row is not known yet.
        message.setChatId(rapoChat != null ? rapoChat.getId() : 0);
        // An empty page key is stored as null.
        message.setPageKey(pageKey.length() > 0 ? pageKey : null);
        message.setCrBy(msgMap.get("crBy").toString());
        message.setMsg(text(msgMap.get("msg")));
        // number gives the defaults when a field is missing or unreadable: rrs 0 and tp as text.
        message.setRrs(number(msgMap.get("rrs"), 0));
        message.setTp(number(msgMap.get("tp"), TP_TEXT));
        // A missing or unrecognised time becomes 0.
        message.setTime(millis(msgMap.get("time")));
        message.setMsgType(message.getCrBy().equals(loggedInUserId) ? 0 : 1);
        // The quote maps hold key and msg, the same shape replyInfo writes.
        if (msgMap.get("fmkey") instanceof Map) {
            Map<String, Object> first = (Map<String, Object>) msgMap.get("fmkey");
            message.setFirstMessageFBID(text(first.get("key")));
            message.setReplyFirstMessage(text(first.get("msg")));
        }
        if (msgMap.get("lmkey") instanceof Map) {
            Map<String, Object> last = (Map<String, Object>) msgMap.get("lmkey");
            message.setLastMessageFBID(text(last.get("key")));
            message.setReplyLastMessage(text(last.get("msg")));
        }
        // The forward value is kept as its toString text.
        if (msgMap.get("forward") != null) {
            message.setForwardDetails(msgMap.get("forward").toString());
        }
        return message;
    }

    /**
     * Posts the message (as MessageForwardActivity does) and records it as the chat's last
     * message. A chat that does not exist yet is created first.
     */
    private void sendMessage(final String text, int tp, RapoChatMessage firstMessage, RapoChatMessage lastMessage) {
        // Only text reaches createConversation; the kind and quotes are not passed on, since
        // pickers and selections need an existing chat.
        if (convKey.length() == 0) {
            createConversation(text);
            return;
        }
        Map<String, Object> messageInfo = new HashMap<>();
        messageInfo.put("conkey", convKey);
        messageInfo.put("crBy", loggedInUserId);
        // Every message is written with these fields; ed starts empty and rrs at 0.
        messageInfo.put("ed", "");
        messageInfo.put("msg", text);
        messageInfo.put("rrs", 0);
        // The server sets the time, so ordering and the read-time check use server time.
        messageInfo.put("time", FieldValue.serverTimestamp());
        messageInfo.put("tp", tp);
        if (firstMessage != null) {
            messageInfo.put("fmkey", replyInfo(firstMessage));
        }
        if (lastMessage != null) {
            messageInfo.put("lmkey", replyInfo(lastMessage));
        }
        // users_e lists every member plus the sender; for example members A and B with the sender
        // C missing give [A, B, C].
        List<String> userIds = new ArrayList<>();
        for (RapoChatUser chatUser : chatUsers) {
            userIds.add(chatUser.getUserKey());
        }
        if (!userIds.contains(loggedInUserId)) {
            userIds.add(loggedInUserId);
        }
        messageInfo.put("users_e", userIds);
        chatDocument().collection("messages").add(messageInfo).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(mContext, "Message not sent!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // After the message is stored, the conversation document gets its id and text as
                // the last message, which fires the listener and a further read.
                Map<String, Object> chatInfo = new HashMap<>();
                chatInfo.put("last_msg_id", task.getResult().getId());
                chatInfo.put("last_update_date", FieldValue.serverTimestamp());
                chatInfo.put("msg", text);
                chatDocument().update(chatInfo);
                // Personal and group chats, or a chat not yet known, set the flag that personal
                // chat data has changed.
                if (rapoChat == null || rapoChat.getType() == 1 || rapoChat.getType() == 2) {
                    mSession.edit().putBoolean("is_personal_chat_updated", true).apply();
                }
                // The sent message is read back directly too, so it shows even before the listener
                // fires.
                fetchMessages();
            }
        });
    }

    private Map<String, Object> replyInfo(RapoChatMessage message) {
        // Same key and msg shape that toMessage reads back from fmkey and lmkey.
        Map<String, Object> reply = new HashMap<>();
        reply.put("key", message.getMsgKey());
        reply.put("msg", message.getMsg());
        return reply;
    }

    /**
     * A page chat is asked for with getPageConversation and the message then posted; a personal or
     * group chat is made by AddPersonalChat, which posts the first message itself.
     */
    private void createConversation(final String text) {
        // A request already running drops this call together with its text.
        if (isCreatingChat) return;
        Map<String, Object> params = new HashMap<>();
        String functionName;
        if ("business".equals(from) && pageKey.length() > 0) {
            Locale userLocale = Locale.getDefault();
            functionName = "getPageConversation";
            params.put("pagekey", pageKey);
            // The page function gets an empty message because the text is posted afterwards
            // through sendMessage.
            params.put("msg", "");
            params.put("con", userLocale.getCountry());
            // The time zone's display name is sent with its spaces replaced by underscores.
            params.put("tz", java.util.TimeZone.getDefault().getDisplayName().replace(" ", "_"));
            params.put("lan", userLocale.getLanguage());
        } else if ("contacts".equals(from) || "group".equals(from)) {
            functionName = "AddPersonalChat";
            try {
                JSONObject users = new JSONObject();
                // users maps each other member's id to its role, the own user left out; for
                // example [{id:u1, role:1}, {id:me}] gives {"u1":1}.
                for (int i = 0; i < newConvUsers.length(); i++) {
                    JSONObject userObject = newConvUsers.optJSONObject(i);
                    String userId = userObject != null ? userObject.optString("id") : "";
                    if (userId.length() > 0 && !userId.equals(loggedInUserId)) {
                        users.put(userId, userObject.optInt("role", 0));
                    }
                }
                // With no listed users the contact_id extra becomes the only member, with role 0.
                if (users.length() == 0 && contactId != null && contactId.length() > 0) {
                    users.put(contactId, 0);
                }
                params.put("users", users.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The group name is empty for a one-to-one chat, since groupTitle defaults to empty.
            params.put("gname", groupTitle);
            params.put("msg", text);
        } else {
            Toast.makeText(mContext, "This conversation is not available!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag and the progress bar are set just before the call and reset on any completion.
        isCreatingChat = true;
        chatProgressbar.setVisibility(View.VISIBLE);
        // Only the page function needs the message posted afterwards; AddPersonalChat posts it
        // itself.
        final boolean postAfter = functionName.equals("getPageConversation");
        mFunctions.getHttpsCallable(functionName).call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                isCreatingChat = false;
                chatProgressbar.setVisibility(View.GONE);
                try {
                    Map<String, Object> result = task.isSuccessful() ? (Map<String, Object>) task.getResult().getData() : null;
                    // Success needs status ok and a non-empty conkey; anything else, or an
                    // unexpected result shape, shows the failure toast.
                    if (result != null && "ok".equals(text(result.get("status"))) && text(result.get("conkey")).length() > 0) {
                        convKey = text(result.get("conkey"));
                        mSession.edit().putBoolean("is_personal_chat_updated", true).apply();
                        // Starting the listener now lets the first snapshot store the chat, bind
                        // the message adapter and read the first message.
                        listenToChat();
                        if (postAfter) {
                            sendMessage(text, TP_TEXT, null, null);
                        }
                    } else {
                        Toast.makeText(mContext, "Creating new chat failed!!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Creating new chat failed!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void startPicker(Intent intent, int requestCode) {
        // The attachment panel is hidden whether or not the picker opens.
        panelChatAttachments.setVisibility(View.GONE);
        if (convKey.length() == 0) {
            Toast.makeText(mContext, "Send a message first!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Uploads the file under chats/<conv_key>/ in Storage and sends its download link.
     */
    private void uploadAndSend(String filePath, final String label, final int tp) {
        try {
            // The whole file is read into memory and sent with putBytes.
            File file = new File(filePath);
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Files go under chats/<convKey>/ with Helper.getRandomString(8) and an underscore
            // before the file name.
            final StorageReference fileRef = FirebaseStorage.getInstance().getReference()
                    .child("chats/" + convKey + "/" + Helper.getRandomString(8) + "_" + file.getName());
            chatProgressbar.setVisibility(View.VISIBLE);
            fileRef.putBytes(bytes.toByteArray()).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    if (!task.isSuccessful()) {
                        chatProgressbar.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Upload failed!!!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The download link is asked for only after the upload succeeds, and the
                    // progress bar is hidden when that answer comes.
                    fileRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> urlTask) {
                            chatProgressbar.setVisibility(View.GONE);
                            if (urlTask.isSuccessful()) {
                                // The message text is the label, a line break and the link, or the
                                // link alone when the label is empty, e.g. a file named report.pdf
                                // gives "report.pdf\n<link>".
                                sendMessage((label.length() > 0 ? label + "\n" : "") + urlTask.getResult(), tp, null, null);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A file that cannot be opened or read shows a toast and sends nothing.
            e.printStackTrace();
            Toast.makeText(mContext, "File not readable!!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without data does nothing.
        if (data == null) return;
        try {
            // Each gallery photo is uploaded and sent as its own message with its caption as
            // label.
            if (requestCode == REQ_GALLERY && resultCode == 56457) {
                JSONArray photos = new JSONArray(data.getStringExtra("data"));
                for (int i = 0; i < photos.length(); i++) {
                    uploadAndSend(photos.getJSONObject(i).getString("file_path"), photos.getJSONObject(i).optString("caption"), TP_IMAGE);
                }
            } else if (requestCode == REQ_CAMERA && "ok".equals(data.getStringExtra("status")) && data.getStringExtra("filepath") != null) {
                // A camera photo is first sent to the crop editor; its answer comes back under
                // REQ_CROP and is uploaded without a label.
                startActivityForResult(new Intent(mContext, ImageCropEditor.class)
                        .putExtra("image_url", data.getStringExtra("filepath"))
                        .putExtra("file_name", "chat_" + Helper.getRandomString(6)), REQ_CROP);
            } else if (requestCode == REQ_CROP && resultCode == Activity.RESULT_OK && data.getStringExtra("img_path") != null) {
                uploadAndSend(data.getStringExtra("img_path"), "", TP_IMAGE);
            } else if (requestCode == REQ_FILE && resultCode == 56458) {
                // Each picked document is uploaded from file_url with its name as label.
                JSONArray files = new JSONArray(data.getStringExtra("data"));
                for (int i = 0; i < files.length(); i++) {
                    uploadAndSend(files.getJSONObject(i).getString("file_url"), files.getJSONObject(i).optString("name"), TP_FILE);
                }
            } else if (requestCode == REQ_CONTACT && resultCode == 56459) {
                JSONArray contacts = new JSONArray(data.getStringExtra("data"));
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    // A contact becomes a text card: the name, then one line per number as
                    // "<number> (<type>)", e.g. a mobile number gives "Ann\n<number> (mobile)".
                    StringBuilder card = new StringBuilder(contact.optString("name"));
                    JSONArray numbers = contact.optJSONArray("numbers");
                    for (int j = 0; numbers != null && j < numbers.length(); j++) {
                        card.append("\n").append(numbers.getJSONObject(j).optString("number"))
                                .append(" (").append(numbers.getJSONObject(j).optString("type")).append(")");
                    }
                    sendMessage(card.toString(), TP_CONTACT, null, null);
                }
            } else if (requestCode == REQ_LOCATION && resultCode == 56460) {
                // A location is sent as name, address and, when present, "lat,lng" on separate
                // lines.
                JSONObject place = new JSONObject(data.getStringExtra("data"));
                JSONObject latLng = place.optJSONObject("latlng");
                sendMessage(place.optString("name") + "\n" + place.optString("address")
                        + (latLng != null ? "\n" + latLng.optDouble("lat") + "," + latLng.optDouble("lng") : ""), TP_LOCATION, null, null);
            } else if (requestCode == REQ_REPLY && resultCode == Activity.RESULT_OK) {
                String reply = data.getStringExtra("reply_msg");
                // An empty reply or a lost first quote sends nothing, but the quotes and the
                // selection are cleared either way.
                if (reply != null && reply.trim().length() > 0 && replyFirstMessage != null) {
                    txtChatMessage.setText("");
                    sendMessage(reply.trim(), TP_TEXT, replyFirstMessage, replyLastMessage);
                }
                replyFirstMessage = replyLastMessage = null;
                clearSelection();
            } else if (requestCode == REQ_FORWARD && resultCode == 7687) {
                clearSelection();
                // "reload" names the one chat the messages went to; that chat is opened.
                String forwardConvKey = data.getStringExtra("channel_conv_fbid");
                if ("reload".equals(data.getStringExtra("action")) && forwardConvKey != null
                        && forwardConvKey.length() > 0 && !forwardConvKey.equals(convKey)) {
                    startActivity(new Intent(mContext, RapoChatActivity.class)
                            .putExtra("channel_key", "").putExtra("page_key", "")
                            .putExtra("conv_key", forwardConvKey).putExtra("from", "personal"));
                    // The current screen is closed so going back does not return to it.
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<RapoChatMessage> getSelectedMessages() {
        List<RapoChatMessage> selected = new ArrayList<>();
        for (RapoChatMessage message : chatMessages) {
            // Matching is by local row id against the adapter's selected ids, so the result
            // follows chat order.
            if (messageListAdapter.getSelectedIds().contains(message.getId())) {
                selected.add(message);
            }
        }
        return selected;
    }

    private void updateSelectionBar() {
        int count = messageListAdapter.getSelectedCount();
        // The bar shows only while something is selected, and the info button only for a single
        // message.
        panelMessageSelection.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        labelSelectedMsgCount.setText(String.valueOf(count));
        btnMessageInfo.setVisibility(count == 1 ? View.VISIBLE : View.GONE);
    }

    private void clearSelection() {
        // Clears the adapter's selection and hides the bar with the new count of 0.
        messageListAdapter.removeSelection();
        updateSelectionBar();
    }

    @Override
    public void onClick(int index, RapoChatMessage message) {
        // A tap only toggles selection once selection mode is on, i.e. at least one message is
        // selected.
        if (messageListAdapter.getSelectedCount() > 0) {
            onLongClick(index, message);
        }
    }

    @Override
    public void onLongClick(int index, RapoChatMessage message) {
        // Messages without a stored row id and system messages cannot be selected.
        if (message.getId() <= 0 || "system".equals(message.getCrBy())) return;
        messageListAdapter.toggleSelection(index, message.getId());
        updateSelectionBar();
    }

    /**
     * Called with the message whose quote frame was tapped: the quoted message is scrolled to and
     * flashed.
     */
    public void selectReplyMessage(RapoChatMessage rapoChatMessage) {
        // The first quoted message is looked for first, the last one only when there is no first.
        String quotedKey = rapoChatMessage.getFirstMessageFBID() != null ? rapoChatMessage.getFirstMessageFBID() : rapoChatMessage.getLastMessageFBID();
        for (int i = 0; quotedKey != null && i < chatMessages.size(); i++) {
            if (quotedKey.equals(chatMessages.get(i).getMsgKey())) {
                // The quoted message gets a background color and is redrawn and scrolled to; the
                // search stops at the first match.
                chatMessages.get(i).setBgColor("#25673AB7");
                messageListAdapter.notifyItemChanged(i);
                listChatMessages.scrollToPosition(i);
                return;
            }
        }
        // Only messages already in chatMessages can be found.
        Toast.makeText(mContext, "The quoted message is not loaded!!!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onChatUserClick(RapoChatUser rapoChatUser) {
        // Tapping oneself, or anyone before the chat has a key, opens nothing.
        if (!rapoChatUser.getUserKey().equals(loggedInUserId) && convKey.length() > 0) {
            startActivity(new Intent(mContext, ConversationUserDetails.class)
                    .putExtra("userId", rapoChatUser.getUserKey()).putExtra("chConvFBId", convKey));
        }
    }

    /**
     * The team chat opens its member manager, a one-to-one chat the other user, any other chat its
     * member list.
     */
    private void showChatDetails() {
        // Nothing opens before the chat is stored.
        if (rapoChat == null) return;
        if (rapoChat.getType() == 4) {
            startActivity(new Intent(mContext, ManageCLOGMembers.class).putExtra("conv_id", convKey));
        } else if (rapoChat.getType() == 1) {
            // A one-to-one chat opens the details of the first user who is not the own user.
            for (RapoChatUser chatUser : chatUsers) {
                if (!chatUser.getUserKey().equals(loggedInUserId)) {
                    onChatUserClick(chatUser);
                    return;
                }
            }
        } else {
            startActivity(new Intent(mContext, GroupUserDetails.class).putExtra("conversationFBID", convKey));
        }
    }

    @Override
    public void closePersonalGroupInviteDialog() {
        // Finds the dialog by the tag used when it was shown.
        Fragment inviteDialog = getSupportFragmentManager().findFragmentByTag("group_invite");
        if (inviteDialog instanceof DialogFragment) {
            ((DialogFragment) inviteDialog).dismiss();
        }
    }

    private void updateHeader() {
        int type = chatType();
        // Without a stored chat the title comes from group_title.
        String title = rapoChat != null ? rapoChat.getTitle() : groupTitle;
        if (type == 3 || type == 4) {
            // Page chats prefer the page_title extra, then the stored page title, then the chat
            // title.
            title = pageTitle != null ? pageTitle : (rapoChat != null && rapoChat.getPageTitle() != null ? rapoChat.getPageTitle() : title);
        } else if (type == 1 || title == null || title.length() == 0) {
            StringBuilder names = new StringBuilder();
            for (RapoChatUser chatUser : chatUsers) {
                if (!chatUser.getUserKey().equals(loggedInUserId) && chatUser.getUserName() != null) {
                    names.append(names.length() > 0 ? ", " : "").append(chatUser.getUserName());
                }
            }
            if (names.length() == 0 && contactId != null) {
                Contact contact = contactDAO.getContactByRuId(contactId);
                if (contact != null) names.append(contact.getDispName());
            }
            title = names.toString();
        }
        labelChatTitle.setText(title);
        // The subtitle shows the channel title and is hidden when it is missing or empty.
        labelChatSubTitle.setText(channelTitle != null ? channelTitle : "");
        labelChatSubTitle.setVisibility(channelTitle != null && channelTitle.length() > 0 ? View.VISIBLE : View.GONE);
        // The invite button shows only for a stored group (type 2).
        btnChatGroupInvite.setVisibility(rapoChat != null && type == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // With messages selected, back clears the selection instead of leaving.
        if (messageListAdapter != null && messageListAdapter.getSelectedCount() > 0) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops snapshot events from reaching this destroyed screen.
        if (chatRegistration != null) {
            chatRegistration.remove();
        }
        super.onDestroy();
    }

    /**
     * Stores a conversation document (personal, page or circle) over its stored row, with its
     * users, and returns the stored conversation. type 0 is personal: 2 with a title, else 1; any
     * other type is kept for a conversation already stored. Used by RapoChatList and RapoCircleList.
     */
    static RapoChat saveConversation(RapoChannelDAO dao, String key, int type, Map<String, Object> data) {
        // A null document stores nothing.
        if (data == null) return null;
        RapoChat chat = dao.getPageConversationByKey(key);
        // A new row starts with status 1 and all pages set to 1; an existing row is updated field
        // by field.
        if (chat == null) {
            chat = new RapoChat();
            chat.setChatKey(key);
            chat.setStatus(1);
            chat.setIsAllPages(1);
        }
        // Only fields present in the document overwrite the row; the title comes from title, else
        // from name.
        if (data.containsKey("title")) chat.setTitle(text(data.get("title")));
        else if (data.containsKey("name")) chat.setTitle(text(data.get("name")));
        // For example, type 0 with the title "Trip" stores 2 and with no title stores 1; for other
        // types the given type is written only while the row's type is still 0.
        if (type == 0) chat.setType(chat.getTitle() != null && chat.getTitle().length() > 0 ? 2 : 1);
        else if (chat.getType() == 0) chat.setType(type);
        // The channel key comes from channel_id, else from chkey.
        if (data.containsKey("channel_id")) chat.setChKey(text(data.get("channel_id")));
        else if (data.containsKey("chkey")) chat.setChKey(text(data.get("chkey")));
        if (data.containsKey("pagekey")) chat.setPageKey(text(data.get("pagekey")));
        if (data.containsKey("page_title")) chat.setPageTitle(text(data.get("page_title")));
        if (data.containsKey("color_code")) chat.setColorCode(text(data.get("color_code")));
        if (data.containsKey("cr_by")) chat.setCrBy(text(data.get("cr_by")));
        if (data.containsKey("cr_name")) chat.setCrName(text(data.get("cr_name")));
        if (data.containsKey("cr_date")) chat.setCrDate(millis(data.get("cr_date")));
        if (data.containsKey("from")) chat.setFrom(text(data.get("from")));
        if (data.containsKey("country")) chat.setCountry(text(data.get("country")));
        if (data.containsKey("last_msg_id")) chat.setLastMsgId(text(data.get("last_msg_id")));
        if (data.containsKey("msg")) chat.setLastMsgText(text(data.get("msg")));
        if (data.containsKey("last_update_date")) chat.setLastUpdateDate(millis(data.get("last_update_date")));
        // A status that cannot be read as a number stores 1.
        if (data.containsKey("status")) chat.setStatus(number(data.get("status"), 1));
        // Circles keep their invite key in circle_invite, other chats in invite_key.
        if (data.containsKey(chat.getType() == 5 ? "circle_invite" : "invite_key"))
            chat.setInviteKey(text(data.get(chat.getType() == 5 ? "circle_invite" : "invite_key")));
        if (data.containsKey("invite_msg")) chat.setInviteMessage(text(data.get("invite_msg")));
        // Lists such as pages and email_domains are stored as JSON array text.
        if (data.containsKey("pages")) chat.setCirclePageData(json(data.get("pages")));
        if (data.containsKey("ctype")) chat.setCircleType(number(data.get("ctype"), 0));
        if (data.containsKey("canjoin")) chat.setWhoJoinCircle(number(data.get("canjoin"), 0));
        if (data.containsKey("howjoin")) chat.setHowJoinCircle(number(data.get("howjoin"), 0));
        if (data.containsKey("allpages")) chat.setIsAllPages(number(data.get("allpages"), 1));
        if (data.containsKey("email_domains")) chat.setCircleEmailDomainsData(json(data.get("email_domains")));
        // The row is written before its users because each user needs the chat id; a failed write
        // returns null.
        long chatId = dao.addOrUpdatePageConversation(chat);
        if (chatId <= 0) return null;
        if (data.get("users") instanceof Map) {
            // Users still in the document are taken out of this copy; those left over are deleted
            // below.
            List<RapoChatUser> oldUsers = new ArrayList<>(chat.getRapoChatUserList());
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) data.get("users")).entrySet()) {
                if (!(entry.getValue() instanceof Map)) continue;
                Map<String, Object> userMap = (Map<String, Object>) entry.getValue();
                RapoChatUser chatUser = new RapoChatUser();
                chatUser.setUserKey(entry.getKey());
                int oldIdx = oldUsers.indexOf(chatUser);
                // A known user is found by RapoChatUser.equals against a user holding only the
                // key, and keeps its stored values unless the document gives new ones.
                if (oldIdx >= 0) chatUser = oldUsers.remove(oldIdx);
                chatUser.setChatKey(key);
                chatUser.setChatId(chatId);
                if (userMap.containsKey("color_code")) chatUser.setColorCode(text(userMap.get("color_code")));
                if (userMap.containsKey("isOpen")) chatUser.setIsOpen(number(userMap.get("isOpen"), 0));
                // An empty or missing logo keeps the stored thumbnail.
                if (text(userMap.get("logo")).length() > 0) chatUser.setThumbURL(text(userMap.get("logo")));
                if (userMap.containsKey("join_date")) chatUser.setJoiningDate(millis(userMap.get("join_date")));
                if (userMap.containsKey("uc")) chatUser.setUc(number(userMap.get("uc"), 0));
                if (userMap.containsKey("user_cat")) chatUser.setUserCategory(text(userMap.get("user_cat")));
                // The name comes from user_name, else from name.
                if (userMap.containsKey("user_name")) chatUser.setUserName(text(userMap.get("user_name")));
                else if (userMap.containsKey("name")) chatUser.setUserName(text(userMap.get("name")));
                if (userMap.containsKey("user_type")) chatUser.setUserType(number(userMap.get("user_type"), 0));
                if (userMap.containsKey("rt")) chatUser.setRt(millis(userMap.get("rt")));
                if (userMap.containsKey("lt")) chatUser.setLt(millis(userMap.get("lt")));
                dao.addOrUpdateConversationUser(chatUser);
            }
            // For example, stored users A, B and C with document users A, C and D delete B and add
            // D.
            for (RapoChatUser oldUser : oldUsers) {
                dao.deletePageConversationUser(key, oldUser.getUserKey());
            }
        }
        // The row is read again so the caller gets the stored chat with its updated user list.
        return dao.getPageConversationByKey(key);
    }

    private static String text(Object value) {
        // Null becomes an empty string; anything else its toString.
        return value == null ? "" : value.toString();
    }

    private static String json(Object value) {
        // A collection becomes JSON array text; anything else goes through text.
        return value instanceof Collection ? new JSONArray((Collection<?>) value).toString() : text(value);
    }

    private static int number(Object value, int defaultValue) {
        // Numbers are cut to int, e.g. 2.9 gives 2; strings are parsed after trimming, e.g. " 3 "
        // gives 3; anything unreadable, including null, gives the default.
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(text(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Epoch milliseconds of a Firestore time (Timestamp, Date or a number of milliseconds).
     */
    private static long millis(Object value) {
        // Any other value, including null, gives 0.
        if (value instanceof Timestamp) return ((Timestamp) value).toDate().getTime();
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Number) return ((Number) value).longValue();
        return 0;
    }
}
