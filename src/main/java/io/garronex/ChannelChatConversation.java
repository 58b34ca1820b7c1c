/*
 * Built in onCreate(), which reads the conversation ids and contact from the intent, loads the
 * local ChannelConversation, and calls initUI(). initUI() wires the views, marks local messages
 * read and starts listenToMessages(). Every Firebase child event goes through onMessage() into
 * mListData, which is kept sorted by date, and then the adapter. Send posts the plain text through
 * postMessage(); menu items call rteAction(), which edits spans through format() and
 * numberLines(). muteHistory, undoList and redoList are shared by the TextWatcher, the menu and
 * the link dialog. onDestroy() detaches the Firebase listener.
 */
package io.garronex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.onegravity.rteditor.RTEditText;

import io.garronex.adapter.ChannelPageChatMessageAdapter;
import io.garronex.adapter.RTEMenuAdapter;
import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.ChannelConversationMessageDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.ChannelConversation;
import io.garronex.model.Contact;
import io.garronex.model.Message;
import io.garronex.model.RTEMenuItem;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Legacy chat screen for one conversation (personal, group or channel). It shows the latest
 * messages of "c_messages/<conversation id>", keeps them in the local message table as read, and
 * posts new text messages there. The rich-text menu (RTEMenuAdapter) formats the editor with
 * Android spans; the message is sent as its plain text, which is how every reader of c_messages
 * shows "msg".
 */
public class ChannelChatConversation extends AppCompatActivity {
    private static final String LOG_TAG = "@ChannelChatConv";
    /**
     * Item count passed to RTEMenuAdapter.
     */
    private static final int RTE_MENU_SIZE = 25;
    // Android's own heading sizes (h1 to h6), as Html.fromHtml uses them
    private static final float[] HEADING_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};
    /**
     * A line-number prefix such as "12. ", tested with lookingAt() at a line start.
     */
    private static final Pattern LINE_NUMBER = Pattern.compile("\\d+\\. ");
    /**
     * Matches every span, for cases where the span type alone decides.
     */
    private static final Predicate<Object> ANY_SPAN = new Predicate<Object>() {
        @Override
        public boolean test(Object s) {
            return true;
        }
    };

    private Context mContext;
    private SharedPreferences mSession;
    private ChannelConversationDAO channelConversationDAO;
    private ChannelConversationMessageDAO channelConversationMessageDAO;
    private DatabaseReference rapoFirebaseRef;
    private String loggedInUserId;
    private String channelFBID;
    private String conversationFBID;
    private String conversationRuleFBID;
    /**
     * Defaults to 1 when the extra is missing; here it is only logged.
     */
    private int conversationType;
    private Contact contact;
    /**
     * Stays null when no id is given or the conversation is not stored locally. Messages are then
     * not written to the local table and get convId 0.
     */
    private ChannelConversation channelConversation;

    private ImageView btnGoBack;
    private ImageView btnSendMsg;
    private TextView txtChatLogoText;
    private TextView txtChatTitle;
    private ListView listChatMessages;
    private RecyclerView listRTEMenu;
    private RTEditText txtMessage;

    private List<Message> mListData = new ArrayList<>();
    private ChannelPageChatMessageAdapter messageAdapter;
    private Query messagesQuery;
    private ChildEventListener messagesListener;

    // Editor snapshots for the menu's undo and redo; edits made by the history itself or by a
    // menu action are not recorded again.
    private final LinkedList<CharSequence> undoList = new LinkedList<>();
    private final LinkedList<CharSequence> redoList = new LinkedList<>();
    /**
     * While true, the TextWatcher skips its snapshot. History replays and menu actions set it
     * because they record their own single snapshot.
     */
    private boolean muteHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.channel_chat_conversation);
        mContext = this;
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        mSession = new SessionManager(mContext).getSharedPreferences();
        // Stored as "crBy" on sent messages; the adapter also gets it.
        loggedInUserId = mSession.getString("rapoAccountKey", null);
        RapoDBHelper dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        channelConversationDAO = ChannelConversationDAO.getInstance(dbHelper);
        channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(dbHelper);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            channelFBID = extras.getString("channel_fbid");
            conversationFBID = extras.getString("channel_conv_fbid");
            conversationRuleFBID = extras.getString("channel_conv_rule_fbid");
            conversationType = extras.getInt("channel_conv_type", 1);
            // Personal chats pass the Contact, group chats an empty string
            Object contactObj = extras.get("contactObj");
            if (contactObj instanceof Contact)
                contact = (Contact) contactObj;
            Log.d(LOG_TAG, channelFBID + "##" + conversationFBID + "##" + conversationType + "##" + conversationRuleFBID);
        }
        if (conversationFBID != null)
            channelConversation = channelConversationDAO.getChannelConversationByFBId(conversationFBID);
        initUI();
    }

    private void initUI() {
        btnGoBack = (ImageView) findViewById(R.id.imgGoBack);
        txtChatLogoText = (TextView) findViewById(R.id.txtChatLogoText);
        txtChatTitle = (TextView) findViewById(R.id.txtChatTitle);
        listChatMessages = (ListView) findViewById(R.id.listChatMessages);
        listRTEMenu = (RecyclerView) findViewById(R.id.listRTEMenu);
        txtMessage = (RTEditText) findViewById(R.id.txtChatMessage);
        btnSendMsg = (ImageView) findViewById(R.id.imgSendMessage);

        // Uses the contact name for personal chats, otherwise the local conversation title,
        // otherwise an empty string.
        String title = contact != null ? contact.getDispName()
                : channelConversation != null ? channelConversation.getTitle() : "";
        txtChatTitle.setText(title);
        txtChatLogoText.setText(Helper.getFirstTwoChars(title));

        messageAdapter = new ChannelPageChatMessageAdapter(mContext, loggedInUserId, mListData);
        listChatMessages.setAdapter(messageAdapter);
        // Together with stack-from-bottom, this keeps the newest message in view as the list
        // grows.
        listChatMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listChatMessages.setStackFromBottom(true);

        listRTEMenu.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        listRTEMenu.setAdapter(new RTEMenuAdapter(mContext, RTE_MENU_SIZE));
        txtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A snapshot is taken before each edit, so undo returns the pre-edit text.
                // saveUndo() caps the history at 30 entries and clears redo.
                if (!muteHistory) saveUndo();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = txtMessage.getText().toString();
                // Whitespace-only input is not sent.
                if (message.trim().length() == 0) return;
                if (conversationFBID == null) {
                    Toast.makeText(mContext, "No conversation to send to!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                postMessage(message);
                // Clearing the editor is kept out of the history, and both stacks are emptied
                // afterwards.
                muteHistory = true;
                txtMessage.setText("");
                muteHistory = false;
                undoList.clear();
                redoList.clear();
            }
        });

        if (conversationFBID != null) {
            // Updates the local unread status for this conversation's id before the listener fills
            // the list.
            if (channelConversation != null)
                channelConversationMessageDAO.updateConversationMessageUnreadStatus(String.valueOf(channelConversation.getId()), 1);
            listenToMessages();
        }
    }

    /**
     * Listens to the latest 50 messages of the conversation and to every later one.
     */
    private void listenToMessages() {
        // Keeps a window of the 50 latest children by "time". A child that leaves the window
        // through a newer one arrives as onChildRemoved, even though it remains in the database.
        messagesQuery = rapoFirebaseRef.child("c_messages/" + conversationFBID).orderByChild("time").limitToLast(50);
        messagesListener = messagesQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                onMessage(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String prevChildKey) {
                onMessage(snapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // The probe carries only the key; remove() relies on Message.equals, the same test
                // onMessage's indexOf uses.
                Message message = new Message();
                message.setFbId(snapshot.getKey());
                mListData.remove(message);
                messageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String prevChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Adds or replaces one message node ("tp", "time", "crBy", "msg" and the optional reply keys
     * "fmkey"/"lmkey") in the list and in the local table. A node missing a required field is
     * skipped.
     */
    private void onMessage(DataSnapshot snapshot) {
        try {
            // Non-map children are ignored.
            if (!(snapshot.getValue() instanceof Map)) return;
            Map<String, Object> messageData = (Map<String, Object>) snapshot.getValue();
            Message message = new Message();
            message.setConvId(channelConversation != null ? channelConversation.getId() : 0L);
            message.setConvFBID(conversationFBID);
            message.setFbId(snapshot.getKey());
            // A missing "tp", "time", "crBy" or "msg" throws NullPointerException, and a
            // non-numeric value throws NumberFormatException; both end in the catch below.
            message.setType(Integer.parseInt(messageData.get("tp").toString()));
            message.setMsgDate(Long.parseLong(messageData.get("time").toString()));
            message.setCreatedBy(messageData.get("crBy").toString());
            // Every message shown here is stored as read.
            message.setReadReceiptsStatus(1);
            message.setReadStatus(1);
            JSONObject metaData = new JSONObject();
            metaData.put("msg", messageData.get("msg").toString());
            metaData.put("crBy", messageData.get("crBy").toString());
            message.setMetaData(metaData.toString());
            if (messageData.get("fmkey") instanceof Map) {
                Map<String, Object> firstMessageKey = (Map<String, Object>) messageData.get("fmkey");
                // String.valueOf yields "null" when "key" or "msg" is absent from the reply map.
                message.setFirstMessageFBID(String.valueOf(firstMessageKey.get("key")));
                message.setReplyFirstMessage(String.valueOf(firstMessageKey.get("msg")));
            }
            if (messageData.get("lmkey") instanceof Map) {
                Map<String, Object> lastMessageKey = (Map<String, Object>) messageData.get("lmkey");
                message.setLastMessageFBID(String.valueOf(lastMessageKey.get("key")));
                message.setReplyLastMessage(String.valueOf(lastMessageKey.get("msg")));
            }
            if (channelConversation != null)
                channelConversationMessageDAO.addChannelConversationMessage(message);

            // Replaces an entry the list already has, so change events do not duplicate it. The
            // whole list is then re-sorted by date.
            int index = mListData.indexOf(message);
            if (index < 0) mListData.add(message);
            else mListData.set(index, message);
            Collections.sort(mListData, Message.SortByMsgDateAscComparator);
            messageAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one text message under a new push key of the conversation.
     */
    private void postMessage(String message) {
        Map<String, Object> mapMessage = new HashMap<>();
        mapMessage.put("msg", message);
        // A server placeholder; the database writes its own time, which onMessage later parses
        // from "time".
        mapMessage.put("time", ServerValue.TIMESTAMP);
        mapMessage.put("crBy", loggedInUserId);
        mapMessage.put("tp", 1);//default text Message
        // The push key is created on the client. The completion callback reports only failures;
        // the message reaches the list through the listener.
        rapoFirebaseRef.child("c_messages/" + conversationFBID).push().updateChildren(mapMessage, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null)
                    Toast.makeText(mContext, "Sending message failed!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs one rich-text menu action on the editor. Character formats apply to the selection (or,
     * with no selection, to what is typed next); headings, lists, alignment, quotes and indents
     * apply to the whole lines of the selection. Bold, italic and underline follow the item's
     * on/off state; the other formats toggle or apply once.
     */
    public void rteAction(RTEMenuItem rteMenuItem) {
        String tag = rteMenuItem.getTag();
        if (tag == null) return;
        // Undo moves the current text onto redo and restores the top of undo; redo does the
        // reverse. muteHistory stops the TextWatcher from pushing again and from clearing redo
        // through saveUndo().
        if (tag.equals("undo") || tag.equals("redo")) {
            LinkedList<CharSequence> from = tag.equals("undo") ? undoList : redoList;
            LinkedList<CharSequence> to = tag.equals("undo") ? redoList : undoList;
            if (from.isEmpty()) return;
            to.push(new SpannableStringBuilder(txtMessage.getText()));
            muteHistory = true;
            txtMessage.setText(from.pop());
            muteHistory = false;
            // setText resets the cursor, so it is moved to the end.
            txtMessage.setSelection(txtMessage.length());
            return;
        }
        Editable text = txtMessage.getText();
        // The selection may run backwards or be -1. Example: (7,3) gives start 3, end 7, and
        // (-1,-1) gives 0,0.
        int start = Math.max(0, Math.min(txtMessage.getSelectionStart(), txtMessage.getSelectionEnd()));
        int end = Math.max(start, Math.max(txtMessage.getSelectionStart(), txtMessage.getSelectionEnd()));
        if (tag.equals("link")) {
            // The dialog takes its own snapshot, and only if OK is pressed.
            showLinkDialog(start, end);
            return;
        }
        // One snapshot for the whole action; the mute keeps span and insert edits from adding
        // more.
        saveUndo();
        muteHistory = true;
        // Paragraph range: from the start of the first selected line to after the last one's "\n"
        int pStart = text.toString().lastIndexOf('\n', start - 1) + 1;
        int pEnd = text.toString().indexOf('\n', end) < 0 ? text.length() : text.toString().indexOf('\n', end) + 1;
        // 24dp in pixels, e.g. 48 at density 2.0.
        int indent = (int) (24 * getResources().getDisplayMetrics().density);
        Predicate<Object> any = ANY_SPAN;
        boolean on = rteMenuItem.getState() == 1;

        if (tag.equals("clear")) {
            // With no selection, the whole text is cleared.
            int cStart = start < end ? start : 0, cEnd = start < end ? end : text.length();
            format(CharacterStyle.class, any, cStart, cEnd, null);
            // Paragraph spans are cleared over the same range, not widened to whole lines.
            format(ParagraphStyle.class, any, cStart, cEnd, null);
        } else if (tag.equals("bold") || tag.equals("italic")) {
            int style = tag.equals("bold") ? Typeface.BOLD : Typeface.ITALIC;
            // styleIs keeps turning bold off from removing italic, and the other way round.
            format(StyleSpan.class, styleIs(style), start, end, on ? new StyleSpan(style) : null);
        } else if (tag.equals("underline")) {
            format(UnderlineSpan.class, any, start, end, on ? new UnderlineSpan() : null);
        } else if (tag.equals("super_script")) {
            // Off when already superscript; otherwise replaces any subscript
            if (!format(SuperscriptSpan.class, any, start, end, null))
                format(SubscriptSpan.class, any, start, end, new SuperscriptSpan());
        } else if (tag.equals("sub_script")) {
            if (!format(SubscriptSpan.class, any, start, end, null))
                format(SuperscriptSpan.class, any, start, end, new SubscriptSpan());
        } else if (tag.equals("text_color")) {
            // The menu's swatch shows black while the item has no colour
            int color = rteMenuItem.getColor() != 0 ? rteMenuItem.getColor() : ContextCompat.getColor(mContext, R.color.bg_dark_black);
            format(ForegroundColorSpan.class, any, start, end, new ForegroundColorSpan(color));
        } else if (tag.equals("bg_color")) {
            // No colour (no swatch in the menu) means no highlight
            format(BackgroundColorSpan.class, any, start, end, rteMenuItem.getColor() != 0 ? new BackgroundColorSpan(rteMenuItem.getColor()) : null);
        } else if (tag.matches("h[1-6]")) {
            // Replaces any earlier relative size on those lines and adds bold. Applying it again
            // reapplies rather than toggling off.
            format(RelativeSizeSpan.class, any, pStart, pEnd, new RelativeSizeSpan(HEADING_SIZES[tag.charAt(1) - '1']));
            format(StyleSpan.class, styleIs(Typeface.BOLD), pStart, pEnd, new StyleSpan(Typeface.BOLD));
        } else if (tag.equals("list_bullets")) {
            // Toggles: existing bullets are removed, otherwise one is added.
            if (!format(BulletSpan.class, any, pStart, pEnd, null))
                format(BulletSpan.class, any, pStart, pEnd, new BulletSpan(indent));
        } else if (tag.equals("list_numbers")) {
            // Inserts or deletes text, which the mute keeps out of history.
            numberLines(text, pStart, pEnd);
        } else if (tag.startsWith("align_")) {
            Layout.Alignment alignment = tag.equals("align_center") ? Layout.Alignment.ALIGN_CENTER
                    : tag.equals("align_right") ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            format(AlignmentSpan.class, any, pStart, pEnd, new AlignmentSpan.Standard(alignment));
        } else if (tag.equals("quotes")) {
            if (!format(QuoteSpan.class, any, pStart, pEnd, null))
                format(QuoteSpan.class, any, pStart, pEnd, new QuoteSpan());
        } else if (tag.equals("indent_increase")) {
            // Adds a new span without removing any, so repeated increases stack their margins.
            text.setSpan(new LeadingMarginSpan.Standard(indent), pStart, pEnd, pStart == pEnd ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (tag.equals("indent_decrease")) {
            // Removes only the last span getSpans returns, one level per call; parts outside the
            // lines are kept by format().
            LeadingMarginSpan.Standard[] margins = text.getSpans(pStart, pEnd, LeadingMarginSpan.Standard.class);
            if (margins.length > 0)
                format(LeadingMarginSpan.Standard.class, new Predicate<Object>() {
                    @Override
                    public boolean test(Object s) {
                        return s == margins[margins.length - 1];
                    }
                }, pStart, pEnd, null);
        }
        muteHistory = false;
    }

    /**
     * Casts to StyleSpan, so it is only usable with StyleSpan.class.
     */
    private static Predicate<Object> styleIs(final int style) {
        return new Predicate<Object>() {
            @Override
            public boolean test(Object s) {
                return ((StyleSpan) s).getStyle() == style;
            }
        };
    }

    /**
     * Takes the matching spans of the given type off [start, end), keeping their parts outside
     * it, then puts span (if any) over [start, end); an empty range gets a span that grows with
     * what is typed there. Returns whether a matching span was found.
     */
    private <T> boolean format(Class<T> type, Predicate<Object> match, int start, int end, Object span) {
        Editable text = txtMessage.getText();
        boolean found = false;
        // getSpans also returns spans that only touch the range. For a non-empty range these are
        // skipped below; at a cursor (start == end) the touching spans count.
        for (T s : text.getSpans(start, end, type)) {
            int spanStart = text.getSpanStart(s), spanEnd = text.getSpanEnd(s);
            if (!match.test(s) || (start < end && (spanEnd <= start || spanStart >= end))) continue;
            found = true;
            text.removeSpan(s);
            // Example: bold over [2,10), removed over [4,6). The original moves to [2,4),
            // exclusive so typing at 4 is not bold, and a copy covers [6,10).
            if (spanStart < start) text.setSpan(s, spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A span object can be attached only once, so the right-hand part gets a fresh copy.
            Object rest = spanEnd > end ? copyOf(s) : null;
            if (rest != null) text.setSpan(rest, end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        if (span != null)
            text.setSpan(span, start, end, start == end ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return found;
    }

    /**
     * Rebuilds a span from its getters so format() can set a second piece. LeadingMarginSpan
     * copies only its first-line margin.
     */
    private static Object copyOf(Object s) {
        if (s instanceof StyleSpan) return new StyleSpan(((StyleSpan) s).getStyle());
        if (s instanceof ForegroundColorSpan) return new ForegroundColorSpan(((ForegroundColorSpan) s).getForegroundColor());
        if (s instanceof BackgroundColorSpan) return new BackgroundColorSpan(((BackgroundColorSpan) s).getBackgroundColor());
        if (s instanceof RelativeSizeSpan) return new RelativeSizeSpan(((RelativeSizeSpan) s).getSizeChange());
        if (s instanceof AlignmentSpan.Standard) return new AlignmentSpan.Standard(((AlignmentSpan.Standard) s).getAlignment());
        if (s instanceof LeadingMarginSpan.Standard) return new LeadingMarginSpan.Standard(((LeadingMarginSpan.Standard) s).getLeadingMargin(true));
        if (s instanceof URLSpan) return new URLSpan(((URLSpan) s).getURL());
        try {
            // UnderlineSpan, SuperscriptSpan, SubscriptSpan, QuoteSpan, BulletSpan
            return s.getClass().getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers the lines of [pStart, pEnd) as "1. ", "2. ", ...; when the first line is already
     * numbered, takes the numbers off instead.
     */
    private void numberLines(Editable text, int pStart, int pEnd) {
        // Example: "ab\ncd\n" over [0,6) gives line starts 0 and 3. The newline at 5 is skipped
        // because 6 is not below pEnd.
        String lines = text.subSequence(pStart, pEnd).toString();
        List<Integer> lineStarts = new ArrayList<>();
        lineStarts.add(pStart);
        for (int i = lines.indexOf('\n'); i >= 0 && pStart + i + 1 < pEnd; i = lines.indexOf('\n', i + 1))
            lineStarts.add(pStart + i + 1);
        // Only the first line decides. If it is numbered, prefixes are stripped from every line
        // that has one; otherwise every line is numbered.
        boolean numbered = LINE_NUMBER.matcher(lines).lookingAt();
        // From the last line up, so earlier offsets stay valid
        for (int k = lineStarts.size() - 1; k >= 0; k--) {
            int lineStart = lineStarts.get(k);
            if (!numbered) {
                // Example: for three lines, "3. " goes in first at the third line, then "2. ",
                // then "1. ".
                text.insert(lineStart, (k + 1) + ". ");
                continue;
            }
            // The matcher runs over the text from this line's start, so lookingAt() checks the
            // line's prefix.
            Matcher m = LINE_NUMBER.matcher(text.subSequence(lineStart, text.length()));
            if (m.lookingAt()) text.delete(lineStart, lineStart + m.end());
        }
    }

    /**
     * Asks for a URL and links the selection to it; with no selection the URL itself is inserted
     * as the link text.
     */
    private void showLinkDialog(final int start, final int end) {
        final EditText txtUrl = new EditText(mContext);
        txtUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        txtUrl.setText("https://");
        new AlertDialog.Builder(mContext)
                .setTitle("Insert link")
                .setView(txtUrl)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = txtUrl.getText().toString().trim();
                        if (url.length() == 0) return;
                        saveUndo();
                        muteHistory = true;
                        // start and end are the offsets from when the dialog opened.
                        int linkEnd = end;
                        // With no selection, the URL is inserted and linked. Example: start 5 and
                        // a 19-character URL give the link [5,24).
                        if (start == end) {
                            txtMessage.getText().insert(start, url);
                            linkEnd = start + url.length();
                        }
                        format(URLSpan.class, ANY_SPAN, start, linkEnd, new URLSpan(url));
                        muteHistory = false;
                    }
                })
                .show();
    }

    private void saveUndo() {
        // Copies the live Editable with its spans; push puts the copy at the front, so
        // removeLast() drops the oldest once there are more than 30.
        undoList.push(new SpannableStringBuilder(txtMessage.getText()));
        if (undoList.size() > 30) undoList.removeLast();
        // Any new edit ends the redo chain.
        redoList.clear();
    }

    @Override
    protected void onDestroy() {
        // Stops Firebase callbacks into this destroyed activity; messagesQuery is null when there
        // was no conversation id.
        if (messagesQuery != null) messagesQuery.removeEventListener(messagesListener);
        super.onDestroy();
    }
}
