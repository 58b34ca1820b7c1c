/*
 * Renders a chat conversation's messages in a RecyclerView, using one row layout for sent messages
 * and another for received ones. getItemViewType returns each message's msgType, and
 * onCreateViewHolder maps 0 to the send row and 1 to the receive row. onBindViewHolder then fills
 * the row: a system label, or the message body with its time, status icon or sender header, day
 * header and quoted-reply panel, plus selection tint, highlight fade and click forwarding. The
 * day-header positions (datePos) are computed from the same list object the caller passed in, so
 * after the list changes updateDateLabelPos has to run before the rows are redrawn. Selection is
 * kept as message ids and is changed through toggleSelection, selectView and removeSelection.
 */
package io.garronex.adapter;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;

import io.garronex.R;
import io.garronex.RapoChatActivity;
import io.garronex.custom.ImageScaleView;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Extends the raw RecyclerView.Adapter, so onBindViewHolder casts the holder to the type it
 * expects from msgType; a holder of the other kind would throw a ClassCastException, which the
 * catch around the bind absorbs.
 */
public class RapoChatMessageListAdapter extends RecyclerView.Adapter {

    /**
     * Tag for the debug logs written while choosing a received row's avatar and name colour.
     */
    private final String LOG_TAG = "@MsgDebug";

    /**
     * Kept so the DAO singletons can be fetched from the same helper.
     */
    private RapoDBHelper rapoDBHelper;
    /**
     * Queried by crBy each time a received row shows its sender header, so every such bind reads
     * the contact store.
     */
    private ContactDAO contactDAO;
    /**
     * Used only in the constructor, to load the logged-in user's account.
     */
    private UserAccountDAO userAccountDAO;

    private Context mContext;
    /**
     * Compared with a message's crBy to decide whose message a quoted reply came from, and with
     * participant keys so that getRRS skips the logged-in user.
     */
    private String loggedInUserId;
    /**
     * Loaded once at construction and used for the photo, name and colour when a quoted message
     * was written by the logged-in user; later account changes are not picked up.
     */
    private UserAccount myAccount;
    /**
     * Its type chooses the family of status icons for sent rows; when it is null, sent rows get
     * neither a status icon nor a reply frame.
     */
    private RapoChat rapoChat;
    /**
     * Participants of the conversation, searched linearly by getMessageUser and counted by getRRS.
     */
    private List<RapoChatUser> rapoChatUserList = new ArrayList<RapoChatUser>();
    /**
     * The same list object the caller passed in, so bind positions index straight into the
     * caller's data.
     */
    private List<RapoChatMessage> rapoChatMessageList = new ArrayList<RapoChatMessage>();
    /**
     * Positions at which a new calendar day starts; a row shows its day header only when its
     * position is in this list.
     */
    private List<Integer> datePos;
    /**
     * Ids of the selected messages, stored boxed; a row is tinted when its message id is in here.
     */
    private List<Long> selectedMsgIds;
    /**
     * Parses the string that Helper.getDateStr builds from a message timestamp, so its pattern has
     * to match that string or every parse throws.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Keeps only day, abbreviated month and year, so two timestamps on the same day format to the
     * same text; both day grouping and the Today/Yesterday test rely on this.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
    private LayoutInflater inflater;
    /**
     * Rich-text setup; each bound message editor is registered with rtManager.
     */
    private RTApi rtApi;
    private RTManager rtManager;

    /**
     * Receives clicks and long clicks on rows, together with the bound position and message.
     */
    private RapoChatMessageHandler rapoChatMessageHandler;

    /**
     * Computed once in the constructor; when true, sent-row status icons switch from tick icons to
     * mail icons.
     */
    private boolean hasEmailChatUser = false;

    /**
     * Needs mContext to be a RapoChatActivity, because both the rich-text proxies and the
     * reply-frame click cast it; any other Context makes construction throw.
     */
    public RapoChatMessageListAdapter(Context context, String loggedInUserId, RapoDBHelper rapoDBHelper, RapoChat rapoChat, List<RapoChatUser> rapoChatUserList, List<RapoChatMessage> rapoChatMessageList, RapoChatMessageHandler rapoChatMessageHandler) {
        mContext = context;
        this.loggedInUserId = loggedInUserId;
        this.rapoDBHelper = rapoDBHelper;
        this.rapoChatMessageHandler = rapoChatMessageHandler;

        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        userAccountDAO = UserAccountDAO.getInstance(rapoDBHelper);
        // A single read at construction; reply frames that quote the logged-in user use this
        // snapshot.
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        this.rapoChat = rapoChat;
        this.rapoChatUserList = rapoChatUserList;
        this.rapoChatMessageList = rapoChatMessageList;
        inflater = LayoutInflater.from(mContext);

        // The casts are evaluated here, so a Context that is not a RapoChatActivity fails at
        // construction rather than later during binding.
        rtApi = new RTApi(context, new RTProxyImpl((RapoChatActivity) mContext), new RTMediaFactoryImpl((RapoChatActivity) mContext, true));
        rtManager = new RTManager(rtApi, null);

        // Computed only from the initial list; insertions or removals later need
        // updateDateLabelPos or headers show at the wrong rows.
        datePos = getDateLabelPos(rapoChatMessageList);
        selectedMsgIds = new ArrayList<>();

        Log.d("@ChatMessageAdapter", datePos.toString());

        // The email scan runs only when a chat object exists; the size test reads the chat's own
        // user list, while the scan runs over the list passed to the constructor.
        if (rapoChat != null) {
            if (rapoChat.getRapoChatUserList().size() > 0) {
                hasEmailChatUser = hasConversationEmailChatUser(rapoChatUserList);
            }
        }
    }

    /**
     * Returns true at the first participant whose category is exactly "E" (case-sensitive);
     * participants with a null category are skipped, and an empty list yields false.
     */
    private boolean hasConversationEmailChatUser(List<RapoChatUser> rapoChatUserList) {
        for (RapoChatUser rapoChatUser : rapoChatUserList) {
            if (rapoChatUser.getUserCategory() != null) {
                if (rapoChatUser.getUserCategory().equals("E")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * viewType comes from getItemViewType, so it is the message's msgType; 0 builds a
     * SenderViewHolder, 1 a ReceiverViewHolder, and any other value falls through to return null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0:
                // inflate row_send layout
                view = inflater.inflate(R.layout.row_send, parent, false);
                return new SenderViewHolder(view);
            case 1:
                // inflate row_receive layout
                view = inflater.inflate(R.layout.row_receive, parent, false);
                return new ReceiverViewHolder(view);
        }
        return null;
    }

    /**
     * Fills one row in this order: message body and per-type header, rich text, day header,
     * selection tint, highlight fade, then click listeners. The whole bind sits in one try, so an
     * exception is only printed, and everything after the failing step keeps what the recycled
     * view last held, including earlier click listeners.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            RapoChatUser rapoChatUser = null;
            RTEditText tvMessage = null;
            TextView tvDate = null;
            // The position indexes the live list the caller owns.
            RapoChatMessage rapoChatMessage = rapoChatMessageList.get(position);

            // The previous message lets the reply frame collapse when neighbouring messages quote
            // the same thing; the top row has none.
            RapoChatMessage previousRapoChatMessage = position != 0 ? rapoChatMessageList.get(position - 1) : null;

            if (rapoChatMessage != null) {
                // Null when the author is not in the participant list; then the reply frame is not
                // drawn and a received row's header falls back to the contact lookup.
                rapoChatUser = getMessageUser(rapoChatMessage.getCrBy());

                // Reads the same msgType that getItemViewType returned, so the cast in each case
                // matches the holder built for it; any other type fills no body and only the tint
                // and listeners apply.
                switch (rapoChatMessage.getMsgType()) {
                    case 0:
                        // Messages whose crBy is the literal "system" show only the label;
                        // tvMessage and tvDate stay null, so no rich text and no day header are
                        // set for them.
                        if (rapoChatMessage.getCrBy().equals("system")) {
                            ((SenderViewHolder) holder).labelSystemMessage.setText(rapoChatMessage.getMsg());
                            ((SenderViewHolder) holder).labelSystemMessage.setVisibility(View.VISIBLE);
                            ((SenderViewHolder) holder).panelMsg.setVisibility(View.GONE);
                        } else {
                            ((SenderViewHolder) holder).labelSystemMessage.setVisibility(View.GONE);
                            ((SenderViewHolder) holder).panelMsg.setVisibility(View.VISIBLE);
                            // Assigned only for non-system rows, so the shared rich-text and
                            // day-header steps after the switch run only for real messages.
                            tvMessage = ((SenderViewHolder) holder).txtMessage;
                            ((SenderViewHolder) holder).txt_date.setText(getMsgTime(rapoChatMessage.getTime()));
                            tvDate = ((SenderViewHolder) holder).labelChatDate;

                            // The forward strip is shown exactly when forward details are present
                            // and hidden otherwise, so a recycled row never keeps it by mistake.
                            if (rapoChatMessage.getForwardDetails() != null) {
                                ((SenderViewHolder) holder).panelForward.setVisibility(View.VISIBLE);
                            } else {
                                ((SenderViewHolder) holder).panelForward.setVisibility(View.GONE);
                            }

                            // status icon depends on the chat type and the read receipt state (rrs)
                            int rrs = rapoChatMessage.getRrs();
                            // Debug trace of message key and read state.
                            Log.d("@MsgDebugRRS", rapoChatMessage.getMsgKey()+"#"+rrs);
                            // Both the status icon and the reply frame for sent rows depend on a
                            // known chat.
                            if (rapoChat != null) {
                                // Chat type 1 uses the single-tick icons. rrs 0 is pending; rrs 1
                                // is also pending while isOffline is 1, so rrs 1 with isOffline 0
                                // shows undelivered; 3 or 5 show delivered and 6 read. Any other
                                // rrs leaves the icon the recycled view already had.
                                if (rapoChat.getType() == 1) {
                                    // Example: rrs 1 with isOffline 1 takes this branch and shows
                                    // the pending icon; the same rrs with isOffline 0 drops to the
                                    // next branch.
                                    if (rrs == 0 || (rrs == 1 && rapoChatMessage.getIsOffline() == 1)) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_pending);
                                    } else if (rrs == 1) {
                                        // With any participant of category "E", each of these
                                        // states uses a mail icon instead of a tick icon.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_single_undelivered);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_mail_gray);
                                        }
                                    } else if (rrs == 3 || rrs == 5) {
                                        // Example: rrs 5 here gives the same icon as rrs 3, single
                                        // delivered, because this chat type has no partly-read
                                        // state.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_single_delivered);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_mail);
                                        }
                                    } else if (rrs == 6 && !hasEmailChatUser) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_single_read);
                                    } else if (rrs == 6 && hasEmailChatUser) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_mail_read);
                                    }

                                } else if (rapoChat.getType() == 2 || rapoChat.getType() == 5) {
                                    // Chat types 2 and 5 use the group icons: rrs 0 to 6 each have
                                    // their own icon, with an email variant where hasEmailChatUser
                                    // is set, and rrs 7 and 8 show mail icons whatever the email
                                    // flag is.
                                    if (rrs == 0) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_pending);
                                    } else if (rrs == 1) {
                                        // rrs 1 here means nobody has received it yet.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_undelivered);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_undelivered_email);
                                        }
                                    } else if (rrs == 2) {
                                        // rrs 2 means some recipients have it and none has read
                                        // it, matching what getRRS returns for delivered plus
                                        // not-yet-reached recipients.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered_email);
                                        }
                                    } else if (rrs == 3) {
                                        // rrs 3 means all recipients have it and none has read it.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all_email);
                                        }
                                    } else if (rrs == 4) {
                                        // rrs 4 means some have read it while others have not
                                        // received it.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered_some_read);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_some_delivered_some_read_email);
                                        }
                                    } else if (rrs == 5) {
                                        // rrs 5 means everyone has it and some have read it.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all_some_read);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_delivered_to_all_some_read_email);
                                        }
                                    } else if (rrs == 6) {
                                        // rrs 6 means every recipient has read it.
                                        if (!hasEmailChatUser) {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_read_all);
                                        } else {
                                            ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_group_read_all_email);
                                        }
                                    } else if (rrs == 7) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_mail_gray);
                                    } else if (rrs == 8) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_mail);
                                    }

                                } else if (rapoChat.getType() == 3 || rapoChat.getType() == 4) {
                                    // Chat types 3 and 4 use plain send, delivered and watched
                                    // icons for rrs 0, 1, 3 and 6, and mail icons for 7 and 8; the
                                    // email flag is not consulted, and other values leave the icon
                                    // unchanged.
                                    if (rrs == 0) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_pending);
                                    } else if (rrs == 1) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_msg_send);
                                    } else if (rrs == 3) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_msg_delivered);
                                    } else if (rrs == 6) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_msg_watched);
                                    } else if (rrs == 7) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_mail_gray);
                                    } else if (rrs == 8) {
                                        ((SenderViewHolder) holder).imgSendMsgStatus.setImageResource(R.drawable.ic_mail);
                                    }
                                }

                                // When the author is not a participant the reply frame is not
                                // touched, so it keeps whatever visibility the recycled row had.
                                if (rapoChatUser != null) {
                                    // Debug trace of message key and author name.
                                    Log.d("@MsgDebugReply", rapoChatMessage.getMsgKey()+"#"+rapoChatUser.getUserName());
                                    // Passes the whole row view, because showMsgReplyFrame finds
                                    // its views by id so that both row layouts can share it.
                                    showMsgReplyFrame(rapoChatMessage, previousRapoChatMessage, holder.itemView, rapoChatUser, "S");
                                }
                            }
                        }

                        break;
                    // Received message rows, built from the receive layout.
                    case 1:

                        // Same system-message handling as for sent rows, which also leaves tvDate
                        // unset.
                        if (rapoChatMessage.getCrBy().equals("system")) {
                            ((ReceiverViewHolder) holder).labelSystemMessage.setText(rapoChatMessage.getMsg());
                            ((ReceiverViewHolder) holder).labelSystemMessage.setVisibility(View.VISIBLE);
                            ((ReceiverViewHolder) holder).panelMsg.setVisibility(View.GONE);
                        } else {
                            ((ReceiverViewHolder) holder).labelSystemMessage.setVisibility(View.GONE);
                            ((ReceiverViewHolder) holder).panelMsg.setVisibility(View.VISIBLE);


                            // The forward strip is shown or hidden on every bind, as for sent
                            // rows.
                            if (rapoChatMessage.getForwardDetails() != null) {
                                ((ReceiverViewHolder) holder).panelForward.setVisibility(View.VISIBLE);
                            } else {
                                ((ReceiverViewHolder) holder).panelForward.setVisibility(View.GONE);
                            }

                            // Pre-fills the header from the participant, but only when a colour
                            // code exists; the header block below overwrites these views when it
                            // is visible.
                            if (rapoChatUser != null) {
                                if (rapoChatUser.getColorCode() != null) {
                                    ((ReceiverViewHolder) holder).txtReceiverNameInit.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                    ((ReceiverViewHolder) holder).txt_receiver_name.setText(rapoChatUser.getUserName());
                                    if (rapoChatUser.getColorCode() != null)
                                        ((ReceiverViewHolder) holder).txt_receiver_name.setTextColor(Color.parseColor(rapoChatUser.getColorCode()));
                                    ((ReceiverViewHolder) holder).txtReceiverNameInit.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));

                                    // A bitmap of width 1 or less counts as no photo, so the
                                    // initials circle is shown instead.
                                    if (rapoChatUser.getThumbnail() != null) {
                                        // Example: a 1x1 bitmap fails this test and the initials
                                        // stay visible; a 48-pixel-wide thumbnail replaces them.
                                        if (rapoChatUser.getThumbnail().getWidth() > 1) {
                                            ((ReceiverViewHolder) holder).img_receiver_profile.setImageBitmap(rapoChatUser.getThumbnail());
                                            ((ReceiverViewHolder) holder).txtReceiverNameInit.setVisibility(View.GONE);
                                        } else {
                                            ((ReceiverViewHolder) holder).txtReceiverNameInit.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        ((ReceiverViewHolder) holder).txtReceiverNameInit.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Picks the rich-text view and date for the shared steps after the
                            // switch.
                            tvMessage = ((ReceiverViewHolder) holder).txtMessage;
                            ((ReceiverViewHolder) holder).txt_date.setText(getMsgTime(rapoChatMessage.getTime()));
                            tvDate = ((ReceiverViewHolder) holder).labelChatDate;
                            // Recomputes the same neighbour as previousRapoChatMessage, for the
                            // sender-header decision.
                            RapoChatMessage previousMessage = null;
                            // Only rows after the first have a neighbour to compare against.
                            if (position > 0) {
                                previousMessage = rapoChatMessageList.get(position - 1);
                            }

                            // The header is hidden when this row follows a message by the same
                            // crBy, so a run from one sender shows one header. Example: rows 4 and
                            // 5 both from one user, so row 5 hides it; row 0 always shows it. A
                            // previous sent row by someone else also makes the header appear.
                            if (position != 0 && (previousMessage == null || rapoChatMessage.getCrBy().equals(previousMessage.getCrBy()))) {
                                ((ReceiverViewHolder) holder).panel_group.setVisibility(View.GONE);
                            } else {
                                ((ReceiverViewHolder) holder).panel_group.setVisibility(View.VISIBLE);


                                // The local contact is consulted in addition to the participant,
                                // so a sender known only from contacts still gets a name and
                                // photo.
                                Contact contact = contactDAO.getContactByRuId(rapoChatMessage.getCrBy());

                                // When neither lookup finds the sender, the header becomes visible
                                // but keeps the texts and images of the recycled row.
                                if (rapoChatUser == null && contact == null) {
                                    Log.d(LOG_TAG, "user contact and conv user is null!!!");
                                } else {
                                    // Debug trace that at least one source for the sender was
                                    // found.
                                    Log.d(LOG_TAG, "It is here!!!");
                                    // Photo priority: a contact photo wider than 1 pixel, then the
                                    // participant thumbnail, then initials.
                                    if (contact != null && contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                                        // Debug trace of the contact colour used.
                                        Log.d(LOG_TAG, "Updating with user contact!!!" + contact.getColorCode());
                                        ((ReceiverViewHolder) holder).img_receiver_profile.setImageBitmap(contact.getPhotoThumbnail());
                                        ((ReceiverViewHolder) holder).img_receiver_profile.setVisibility(View.VISIBLE);
                                        ((ReceiverViewHolder) holder).txtReceiverNameInit.setVisibility(View.GONE);

                                        // The name colour follows the source whose photo was used.
                                        if (contact.getColorCode() != null)
                                            ((ReceiverViewHolder) holder).txt_receiver_name.setTextColor(Color.parseColor(contact.getColorCode()));
                                    } else if (rapoChatUser != null && rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                        // Debug trace of the participant colour used.
                                        Log.d(LOG_TAG, "Updating with conv user :" + rapoChatUser.getColorCode());
                                        ((ReceiverViewHolder) holder).img_receiver_profile.setImageBitmap(rapoChatUser.getThumbnail());
                                        ((ReceiverViewHolder) holder).img_receiver_profile.setVisibility(View.VISIBLE);
                                        ((ReceiverViewHolder) holder).txtReceiverNameInit.setVisibility(View.GONE);

                                        // As above, the name colour follows the participant whose
                                        // thumbnail was used.
                                        if (rapoChatUser.getColorCode() != null)
                                            ((ReceiverViewHolder) holder).txt_receiver_name.setTextColor(Color.parseColor(rapoChatUser.getColorCode()));
                                    } else {
                                        // Debug trace for the case where neither source has a
                                        // usable photo.
                                        Log.d(LOG_TAG, "contact and conv user has no thumbnail!!!");
                                        // With no photo, the initials background and name colour
                                        // come from the participant's colour first and the
                                        // contact's second; with neither, they keep their previous
                                        // tint.
                                        if (rapoChatUser != null && rapoChatUser.getColorCode() != null) {
                                            // Debug trace of the participant colour used.
                                            Log.d(LOG_TAG, "#Color code 1:" + rapoChatUser.getColorCode());
                                            ((ReceiverViewHolder) holder).txtReceiverNameInit.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                            // The name colour uses the same participant colour as
                                            // the initials circle.
                                            if (rapoChatUser.getColorCode() != null)
                                                ((ReceiverViewHolder) holder).txt_receiver_name.setTextColor(Color.parseColor(rapoChatUser.getColorCode()));
                                        } else if (contact != null && contact.getColorCode() != null) {
                                            // Debug trace of the contact colour used.
                                            Log.d(LOG_TAG, "#Color code 2:" + contact.getColorCode());
                                            ((ReceiverViewHolder) holder).txtReceiverNameInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                                            // The name colour uses the same contact colour as the
                                            // initials circle.
                                            if (contact.getColorCode() != null)
                                                ((ReceiverViewHolder) holder).txt_receiver_name.setTextColor(Color.parseColor(contact.getColorCode()));
                                        }
                                        ((ReceiverViewHolder) holder).txtReceiverNameInit.setText(Helper.getFirstTwoChars(rapoChatUser != null ? rapoChatUser.getUserName() : (contact != null ? contact.getDispName() : "")));
                                        ((ReceiverViewHolder) holder).img_receiver_profile.setVisibility(View.GONE);
                                        ((ReceiverViewHolder) holder).txtReceiverNameInit.setVisibility(View.VISIBLE);
                                    }
                                    ((ReceiverViewHolder) holder).txt_receiver_name.setText(rapoChatUser != null ? rapoChatUser.getUserName() : (contact != null ? contact.getDispName() : ""));
                                }
                            }

                            // The email marker is hidden first, because showMsgReplyFrame is the
                            // only place that turns it on.
                            ((ReceiverViewHolder) holder).imgReceiverHasEmailChat.setVisibility(View.GONE);
                            // Draws the quoted-reply panel; this may also turn the email marker
                            // back on.
                            if (rapoChatUser != null) {
                                // Passes "R" and the whole row view; the panel's views are reached
                                // by id.
                                showMsgReplyFrame(rapoChatMessage, previousRapoChatMessage, holder.itemView, rapoChatUser, "R");
                            }

                            // The lowercase "e" is a per-message category, distinct from the
                            // uppercase "E" user category; the comparison is case-sensitive.
                            if (rapoChatMessage.getUserCat() != null && rapoChatMessage.getUserCat().equals("e")) {
                                ((ReceiverViewHolder) holder).imgReceiverReplyMsg.setVisibility(View.VISIBLE);
                            } else {
                                ((ReceiverViewHolder) holder).imgReceiverReplyMsg.setVisibility(View.GONE);
                            }

                        }
                        break;
                }
                // Registers the row's editor on each bind, and converts the message HTML to plain
                // text with Html.fromHtml(...).toString() before passing it on, so markup in the
                // stored message does not reach the editor as tags.
                if (tvMessage != null) {
                    rtManager.registerEditor(tvMessage, true);
                    // From API 24 the flagged overload is used; older versions only have the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvMessage.setRichTextEditing(true, Html.fromHtml(rapoChatMessage.getMsg(), Html.FROM_HTML_MODE_LEGACY).toString());
                    } else {
                        tvMessage.setRichTextEditing(true, Html.fromHtml(rapoChatMessage.getMsg()).toString());
                    }
                }

                if (tvDate != null) {

                    // Turns the timestamp into a string and parses it back; if the parse fails,
                    // the exception skips the selection tint and the new click listeners as well.
                    Date d = sdf.parse(Helper.getDateStr(rapoChatMessage.getTime()));

                    // Linear search, so a row shows the header only when getDateLabelPos recorded
                    // its position.
                    if (datePos.contains(position)) {

                        // Now minus one calendar day in the default time zone, used for the
                        // Yesterday test.
                        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                        calendar.add(Calendar.DATE, -1);

                        // Default label is the formatted day, used for anything older than
                        // yesterday.
                        String dateLabel = dateFormat.format(d).toString();
                        // Debug trace of the message day next to today.
                        Log.d("@ChatMessage", dateFormat.format(d).toString() + "#@#" + dateFormat.format(new Date()).toString());

                        // Formatting and parsing again drops the time of day, so equal dates mean
                        // the same calendar day. Example: a message at 09:15 and a current time of
                        // 18:40 on the same day both come back as that day's midnight, so the
                        // label becomes Today.
                        if (dateFormat.parse(dateFormat.format(d)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                            dateLabel = "Today";
                        } else if (dateFormat.parse(dateFormat.format(d)).compareTo(dateFormat.parse(dateFormat.format(calendar.getTime()))) == 0) {
                            dateLabel = "Yesterday";
                        }
                        tvDate.setText(dateLabel);
                        tvDate.setVisibility(View.VISIBLE);
                    } else {
                        // Rows that do not start a day hide the header, so recycled views do not
                        // carry one over.
                        tvDate.setVisibility(View.GONE);
                    }
                }

                // Every bind sets the background, tinted when selected and transparent otherwise,
                // so a recycled row never keeps another message's selection.
                holder.itemView.setBackgroundColor(selectedMsgIds.contains(rapoChatMessage.getId()) ? Color.parseColor("#25673AB7") : Color.TRANSPARENT);

                // A non-null bgColor triggers a five-second fade of the row background from the
                // tint to transparent. ArgbEvaluator blends each colour channel; animating raw
                // ints would pass through unrelated colours.
                if (rapoChatMessage.getBgColor() != null) {
                    // Animates the row view's backgroundColor property, starting from the same
                    // tint used for selection.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofInt(holder.itemView, "backgroundColor", Color.parseColor("#25673AB7"), Color.TRANSPARENT).setDuration(5000);
                    objectAnimator.setEvaluator(new ArgbEvaluator());
                    // The listener is attached after start, but the end callback still arrives
                    // because the animation lasts 5000 ms.
                    objectAnimator.start();
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Clearing bgColor at the end stops later binds from replaying the
                            // fade; a cancelled animation leaves it set, so the fade runs again on
                            // the next bind.
                            rapoChatMessage.setBgColor(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }

            }

            // The index given to the handler is the position this bind received and captured, not
            // a position looked up at click time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rapoChatMessageHandler.onClick(position, rapoChatMessage);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    rapoChatMessageHandler.onLongClick(position, rapoChatMessage);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the quoted-reply panel inside a row view found by id, in this order: email marker,
     * body colour, show-or-collapse decision, first quoted section, last quoted section,
     * in-between marker, then frame visibility and click. The decision uses crBy against
     * loggedInUserId, not userType. An exception is printed and leaves the panel partly updated.
     */
    private void showMsgReplyFrame(RapoChatMessage rapoChatMessage, RapoChatMessage previousRapoChatMessage, View view, RapoChatUser conversationUser, String userType) {
        try {
            // This only ever turns the marker on; received rows hide it just before calling here,
            // so it reflects the current author.
            if (conversationUser != null && conversationUser.getUserCategory() != null && conversationUser.getUserCategory().equals("E")) {
                view.findViewById(R.id.imgReceiverHasEmailChat).setVisibility(View.VISIBLE);
            }

            // Null-checked before use, because the row may have no view with this id.
            TextView txtMessage = view.findViewById(R.id.txt_message);

            // A message that quotes anything gets a distinct body colour, and the rest get the
            // default black text resource, so recycled rows are reset.
            if (rapoChatMessage.getFirstMessageFBID() != null || (rapoChatMessage.getLastMessageFBID() != null)) {
                if (txtMessage != null)
                    txtMessage.setTextColor(Color.parseColor("#3c2a97"));
            } else {
                if (txtMessage != null)
                    txtMessage.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackText));
            }

            boolean showReplyFrame = false;

            // With no quoted keys the panel is hidden.
            if (rapoChatMessage.getFirstMessageFBID() == null && rapoChatMessage.getLastMessageFBID() == null) {
                showReplyFrame = false;
            } else {

                // Own messages collapse when the previous message quotes the same range. Example:
                // previous quotes first key K with no last key and this one quotes K, so it is
                // hidden; previous quotes K to L and this quotes K to L, hidden; previous K to L
                // and this K to M, shown.
                if (rapoChatMessage.getCrBy().equals(loggedInUserId)) { // If sender view :

                    // hidden when the previous message quotes the same first message without a last one,
                    // or quotes the same first and last messages
                    if ((previousRapoChatMessage != null && previousRapoChatMessage.getFirstMessageFBID() != null && previousRapoChatMessage.getFirstMessageFBID().equals(rapoChatMessage.getFirstMessageFBID()) && previousRapoChatMessage.getLastMessageFBID() == null)) {
                        showReplyFrame = false;
                    } else if (previousRapoChatMessage != null && previousRapoChatMessage.getFirstMessageFBID() != null && previousRapoChatMessage.getFirstMessageFBID().equals(rapoChatMessage.getFirstMessageFBID()) && previousRapoChatMessage.getLastMessageFBID() != null && rapoChatMessage.getLastMessageFBID() != null && previousRapoChatMessage.getLastMessageFBID().equals(rapoChatMessage.getLastMessageFBID())) {
                        showReplyFrame = false;
                    } else {
                        showReplyFrame = true;
                    }

                } else { // If receiver view :

                    // hidden when the quoted first message is the previous message,
                    // or the previous message quotes the same first message
                    if ((previousRapoChatMessage != null) && (rapoChatMessage.getFirstMessageFBID() != null && rapoChatMessage.getFirstMessageFBID().equals(previousRapoChatMessage.getMsgKey()))) {
                        showReplyFrame = false;
                    } else if ((previousRapoChatMessage != null) && (rapoChatMessage.getFirstMessageFBID() != null && previousRapoChatMessage.getFirstMessageFBID() != null && rapoChatMessage.getFirstMessageFBID().equals(previousRapoChatMessage.getFirstMessageFBID()))) {
                        showReplyFrame = false;
                    } else {
                        showReplyFrame = true;
                    }

                }
            }
            // Debug trace of whether the panel is drawn.
            Log.d("@MsgDebugReply", rapoChatMessage.getMsgKey() + ">>" + showReplyFrame);
            if (!showReplyFrame) {
                // Stores the result on the message model (0 hidden, 1 shown), so code holding the
                // message can read whether the panel was drawn.
                rapoChatMessage.setIsReplyShown(0);
                view.findViewById(R.id.panelReceiverReplyFrame).setVisibility(View.GONE);
            } else {
                // Views are found by id on each call, because this method serves both row layouts
                // without their holders.
                LinearLayout panelReplyFirstMsgUserLogo = view.findViewById(R.id.panelReplyFirstMsgUserLogo);
                ImageView imgFirstUserLogo = view.findViewById(R.id.imgReplyFirstMsgUserLogo);
                TextView txtFirstUserLogoInit = view.findViewById(R.id.txtReplyFirstMsgUserLogoInit);
                TextView txtFirstUserName = view.findViewById(R.id.txtReplyFirstMsgUserName);
                TextView txtFirstMessage = view.findViewById(R.id.txtReplyFirstMessage);
                ImageView imgFirstUserHasEmailChat = view.findViewById(R.id.imgReplyFirstMsgUserHasEmailChat);

                ImageView imgMoreInBetween = view.findViewById(R.id.imgReplyMessageMoreInBetween);

                LinearLayout panelReplyLastMsgUserLogo = view.findViewById(R.id.panelReplyLastMsgUserLogo);
                ImageView imgLastUserLogo = view.findViewById(R.id.imgReplyLastMsgUserLogo);
                TextView txtLastUserLogoInit = view.findViewById(R.id.txtReplyLastMsgUserLogoInit);
                TextView txtLastUserName = view.findViewById(R.id.txtReplyLastMsgUserName);
                TextView txtLastMessage = view.findViewById(R.id.txtReplyLastMessage);
                ImageView imgLastUserHasEmailChat = view.findViewById(R.id.imgReplyLastMsgUserHasEmailChat);

                String userName = null;
                String displayName = null;
                RapoChatUser conversationUser1 = null;
                String colorCode = null;
                // -1 means that quoted message is not in the list; the in-between test below uses
                // these values.
                int firstMsgIdx = -1, lastMsgIdx = -1;
                Bitmap thumbnail = null;
                RapoChatMessage firstRapoChatMessage = null;
                String firstMsgUserId = null;

                // First quoted section: avatar, name and text of the first quoted message.
                if (rapoChatMessage.getFirstMessageFBID() != null) {
                    txtFirstMessage.setVisibility(View.VISIBLE);
                    // indexOf compares each entry with a probe carrying only the quoted key, so
                    // whether it matches depends on how RapoChatMessage defines equals; it is a
                    // linear scan of the whole list.
                    RapoChatMessage tempMsg = new RapoChatMessage();
                    tempMsg.setMsgKey(rapoChatMessage.getFirstMessageFBID());
                    firstMsgIdx = rapoChatMessageList.indexOf(tempMsg);
                    if (firstMsgIdx >= 0) {
                        firstRapoChatMessage = rapoChatMessageList.get(firstMsgIdx);
                    }
                    // Found in the list: text and author come from the loaded message. Not found:
                    // the text copy stored on the reply is shown and the avatar strip is hidden.
                    if (firstRapoChatMessage != null) {
                        firstMsgUserId = firstRapoChatMessage.getCrBy();
                        txtFirstMessage.setText(firstRapoChatMessage.getMsg());

                        // A quote of the logged-in user's own message shows "You" with the
                        // account's photo and colour, and never the email marker.
                        if (firstRapoChatMessage.getCrBy().equals(loggedInUserId)) {
                            thumbnail = myAccount.getPhoto();
                            userName = myAccount.getUserName();
                            colorCode = myAccount.getColorCode();
                            imgFirstUserHasEmailChat.setVisibility(View.GONE);
                            displayName = "You";
                        } else {
                            // For someone else's message, a non-participant author leaves
                            // thumbnail, name and colour null, so initials come from a null name
                            // and the visible name is empty.
                            conversationUser1 = getMessageUser(firstRapoChatMessage.getCrBy());

                            if (conversationUser1 != null) {
                                if (conversationUser1.getThumbnail() != null)
                                    thumbnail = conversationUser1.getThumbnail();
                                userName = conversationUser1.getUserName();
                                displayName = userName;
                                colorCode = conversationUser1.getColorCode();
                                // Written with the constant first so a null category simply counts
                                // as not email.
                                if ("E".equals(conversationUser1.getUserCategory())) {
                                    imgFirstUserHasEmailChat.setVisibility(View.VISIBLE);
                                } else {
                                    imgFirstUserHasEmailChat.setVisibility(View.GONE);
                                }
                            }
                        }

                        // A photo replaces the initials; otherwise initials are tinted with the
                        // author colour when one exists.
                        if (thumbnail != null) {
                            imgFirstUserLogo.setImageBitmap(thumbnail);
                            imgFirstUserLogo.setVisibility(View.VISIBLE);
                            txtFirstUserLogoInit.setVisibility(View.GONE);
                        } else {
                            if (colorCode != null) {
                                txtFirstUserLogoInit.getBackground().setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC);
                                txtFirstUserName.setTextColor(Color.parseColor(colorCode));
                            }
                            txtFirstUserLogoInit.setText(Helper.getFirstTwoChars(userName));
                            imgFirstUserLogo.setVisibility(View.GONE);
                            txtFirstUserLogoInit.setVisibility(View.VISIBLE);
                        }

                        // The name shows "You" for the logged-in user and the participant name
                        // otherwise.
                        txtFirstUserName.setText(displayName);

                        panelReplyFirstMsgUserLogo.setVisibility(View.VISIBLE);


                    } else {
                        // Falls back to the text copy stored on the reply when the quoted message
                        // is not loaded.
                        txtFirstMessage.setText(rapoChatMessage.getReplyFirstMessage());
                        panelReplyFirstMsgUserLogo.setVisibility(View.GONE);
                    }
                } else {
                    // No first key: both the text and the avatar strip of the first section are
                    // hidden.
                    panelReplyFirstMsgUserLogo.setVisibility(View.GONE);
                    txtFirstMessage.setVisibility(View.GONE);
                }


                // Last quoted section; unlike the first, its text always comes from the copy
                // stored on the reply, even when the quoted message is found.
                if (rapoChatMessage.getLastMessageFBID() != null) {
                    txtLastMessage.setVisibility(View.VISIBLE);
                    RapoChatMessage tempMsg = new RapoChatMessage();
                    tempMsg.setMsgKey(rapoChatMessage.getLastMessageFBID());
                    lastMsgIdx = rapoChatMessageList.indexOf(tempMsg);
                    // Stays null when the last quoted message is not loaded.
                    RapoChatMessage lastRapoChatMessage = null;
                    if (lastMsgIdx >= 0) {
                        lastRapoChatMessage = rapoChatMessageList.get(lastMsgIdx);
                    }
                    if (lastRapoChatMessage != null) {
                        // Author of the last quoted message, compared with the first section's
                        // author below.
                        final String lastMsgUserId = lastRapoChatMessage.getCrBy();
                        txtLastMessage.setText(rapoChatMessage.getReplyLastMessage());

                        // The second avatar is hidden when the first author is unknown (first key
                        // absent or not loaded) or equals the last author, so a quote from one
                        // person shows a single avatar.
                        if (firstMsgUserId == null || firstMsgUserId.equals(lastMsgUserId)) {
                            panelReplyLastMsgUserLogo.setVisibility(View.GONE);
                        } else {
                            // the last message's user is resolved afresh
                            thumbnail = null;
                            userName = null;
                            displayName = null;
                            colorCode = null;

                            // Resolved the same way as the first section: "You" for the logged-in
                            // user, else the participant.
                            if (lastRapoChatMessage.getCrBy().equals(loggedInUserId)) {
                                thumbnail = myAccount.getPhoto();
                                userName = myAccount.getUserName();
                                colorCode = myAccount.getColorCode();
                                imgLastUserHasEmailChat.setVisibility(View.GONE);
                                displayName = "You";
                            } else {
                                // Looks up the last author among participants; a non-participant
                                // leaves the values null.
                                conversationUser1 = getMessageUser(lastRapoChatMessage.getCrBy());

                                if (conversationUser1 != null) {
                                    if (conversationUser1.getThumbnail() != null)
                                        thumbnail = conversationUser1.getThumbnail();
                                    userName = conversationUser1.getUserName();
                                    displayName = userName;
                                    colorCode = conversationUser1.getColorCode();
                                    // Written with the constant first so a null category counts as
                                    // not email.
                                    if ("E".equals(conversationUser1.getUserCategory())) {
                                        imgLastUserHasEmailChat.setVisibility(View.VISIBLE);
                                    } else {
                                        imgLastUserHasEmailChat.setVisibility(View.GONE);
                                    }
                                }
                            }

                            // A photo replaces the initials; otherwise the initials are tinted
                            // when a colour exists.
                            if (thumbnail != null) {
                                imgLastUserLogo.setImageBitmap(thumbnail);
                                imgLastUserLogo.setVisibility(View.VISIBLE);
                                txtLastUserLogoInit.setVisibility(View.GONE);
                            } else {
                                if (colorCode != null) {
                                    txtLastUserLogoInit.getBackground().setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC);
                                }
                                txtLastUserLogoInit.setText(Helper.getFirstTwoChars(userName));
                                imgLastUserLogo.setVisibility(View.GONE);
                                txtLastUserLogoInit.setVisibility(View.VISIBLE);
                            }

                            // Here the name colour is applied whether or not a photo was found.
                            if (colorCode != null) {
                                txtLastUserName.setTextColor(Color.parseColor(colorCode));
                            }
                            txtLastUserName.setText(displayName);

                            panelReplyLastMsgUserLogo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Falls back to the stored text when the last quoted message is not
                        // loaded.
                        txtLastMessage.setText(rapoChatMessage.getReplyLastMessage());
                        panelReplyLastMsgUserLogo.setVisibility(View.GONE);
                    }
                } else {
                    // No last key: both the text and the avatar strip of the last section are
                    // hidden.
                    panelReplyLastMsgUserLogo.setVisibility(View.GONE);
                    txtLastMessage.setVisibility(View.GONE);
                }

                // Shown when at least one message lies strictly between the quoted ones. Example:
                // indexes 10 and 13 give 3, shown; 10 and 11 give 1, hidden. A missing first index
                // (-1) with last at 5 gives 6, shown; a first at 10 with no last gives -11,
                // hidden.
                if ((lastMsgIdx - firstMsgIdx) > 1) {
                    imgMoreInBetween.setVisibility(View.VISIBLE);
                } else {
                    imgMoreInBetween.setVisibility(View.GONE);
                }

                if (rapoChatMessage.getFirstMessageFBID() == null && rapoChatMessage.getLastMessageFBID() == null) {
                    view.findViewById(R.id.panelReceiverReplyFrame).setVisibility(View.GONE);
                } else {
                    // Records that the panel is shown; tapping it asks the activity to select this
                    // reply message, which needs mContext to be a RapoChatActivity.
                    rapoChatMessage.setIsReplyShown(1);
                    view.findViewById(R.id.panelReceiverReplyFrame).setVisibility(View.VISIBLE);
                    // The listener is replaced on each bind, so it always refers to the message
                    // now bound.
                    view.findViewById(R.id.panelReceiverReplyFrame).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((RapoChatActivity) mContext).selectReplyMessage(rapoChatMessage);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives a read-state code from participants' times: each participant other than the
     * logged-in user counts as read if rt is later than the message time, else delivered if lt is,
     * else neither. Example: three others with one read, one delivered, one neither gives 4; all
     * read gives 6.
     */
    private int getRRS(RapoChatMessage chatMessage) {

        int noOfRead = 0, noOfDelivered = 0, noOfOthers = 0, RRS = 0;

        for (RapoChatUser rapoChatUser : rapoChatUserList) {
            // Excludes the logged-in user by key, so one's own times never count.
            if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                // rt is tested first, so a participant who has read the message is not also
                // counted as delivered.
                if (rapoChatUser.getRt() > chatMessage.getTime()) {
                    noOfRead++;
                } else if (rapoChatUser.getLt() > chatMessage.getTime()) {
                    noOfDelivered++;
                } else {
                    noOfOthers++;
                }
            }
        }

        // All eight zero or non-zero combinations of the three counts are covered, so the initial
        // 0 is never returned; no other participants and no one reached both give 1.
        if (noOfRead == 0 && noOfDelivered == 0 && noOfOthers == 0) {
            RRS = 1;
        } else if (noOfRead == 0 && noOfDelivered == 0 && noOfOthers > 0) {
            RRS = 1;
        } else if (noOfRead == 0 && noOfDelivered > 0 && noOfOthers > 0) {
            // Some delivered and some not reached, with no reads, gives 2.
            RRS = 2;
        } else if (noOfRead > 0 && noOfDelivered == 0 && noOfOthers > 0) {
            // Any reads with some not reached give 4, whether or not others were delivered.
            RRS = 4;
        } else if (noOfRead == 0 && noOfDelivered > 0 && noOfOthers == 0) {
            // Delivered to everyone with no reads gives 3.
            RRS = 3;
        } else if (noOfRead > 0 && noOfDelivered > 0 && noOfOthers > 0) {
            RRS = 4;
        } else if (noOfRead > 0 && noOfDelivered > 0 && noOfOthers == 0) {
            // Everyone reached, with some read, gives 5.
            RRS = 5;
        } else if (noOfRead > 0 && noOfDelivered == 0 && noOfOthers == 0) {
            // Read by everyone gives 6.
            RRS = 6;
        }


        return RRS;
    }

    /**
     * Returns msgType unchanged, so it must be 0 or 1 to match the layouts in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        RapoChatMessage rapoChatMessage = rapoChatMessageList.get(position);
        return rapoChatMessage.getMsgType();
    }

    @Override
    public int getItemCount() {
        return rapoChatMessageList.size();
    }

    /**
     * Recomputes the day-header positions from the list given, which should be the same list the
     * adapter shows. It does not notify, so rows on screen keep their old headers until they are
     * bound again.
     */
    public void updateDateLabelPos(List<RapoChatMessage> rapoChatMessageList) {
        datePos = getDateLabelPos(rapoChatMessageList);
    }

    /**
     * Walks the list in order and records each index whose formatted day differs from the previous
     * message's. Example: days A, A, B, B, A give [0, 2, 4]; index 0 is always recorded for a
     * non-empty list. A parse failure ends the walk and keeps the positions found so far.
     */
    private List<Integer> getDateLabelPos(List<RapoChatMessage> rapoChatMessageList) {
        List<Integer> pos = new ArrayList<>();

        if (rapoChatMessageList != null && rapoChatMessageList.size() > 0) {
            String dateDiff = null;
            try {
                for (int i = 0; i < rapoChatMessageList.size(); i++) {
                    RapoChatMessage chatMessage = rapoChatMessageList.get(i);
                    Date d = sdf.parse(Helper.getDateStr(chatMessage.getTime()));

                    // Compares formatted day strings, so the time of day plays no part.
                    if (dateDiff == null || !dateDiff.equalsIgnoreCase(dateFormat.format(d).toString())) {
                        dateDiff = dateFormat.format(d).toString();
                        pos.add(i);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return pos;
    }

    /**
     * Linear search that returns the first participant whose userKey equals the id; an unknown id
     * returns null.
     */
    public RapoChatUser getMessageUser(String userId) {
        for (RapoChatUser tempUser : rapoChatUserList) {
            if (tempUser.getUserKey().equals(userId)) {
                return tempUser;
            }
        }
        return null;
    }

    /**
     * Formats a timestamp as a 12-hour hh:mm AM/PM string. Example: 13:05 gives HOUR 1 and "01:05
     * PM"; 00:30 gives HOUR 0, turned into 12, and "12:30 AM". On a parse failure it returns the
     * empty string.
     */
    private String getMsgTime(long time) {
        String date = "";

        try {

            // Uses the same string round trip through Helper.getDateStr and sdf as the day
            // headers.
            Date d = sdf.parse(Helper.getDateStr(time));
            Calendar mC = Calendar.getInstance(TimeZone.getDefault());

            mC.setTime(d);

            String mAMPM = "";
            int mHour = mC.get(Calendar.HOUR);
            int mMinute = mC.get(Calendar.MINUTE);
            int mSecond = mC.get(Calendar.SECOND);
            int aPm = mC.get(Calendar.AM_PM);

            // Calendar.HOUR reports twelve o'clock as 0
            if (mHour == 0) {
                mHour = 12;
            }

            // AM_PM gives the half of the day, since HOUR alone cannot tell morning from
            // afternoon.
            if (aPm == Calendar.PM) {
                mAMPM = "PM";
            } else {
                mAMPM = "AM";
            }

            // Pads hour and minute to two digits; seconds are not shown.
            String smHour = (mHour < 10) ? "0" + mHour : mHour + "";
            String smMinute = (mMinute < 10) ? "0" + mMinute : mMinute + "";

            date = smHour + ":" + smMinute + " " + mAMPM;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Flips the selection for one message id: an id not yet selected is added, one already
     * selected is removed, and selectView then redraws every row.
     */
    public void toggleSelection(int position, long id) {
        try {
            // Boxed Long so contains compares by value with the stored ids.
            boolean needToAnimate = (selectedMsgIds.contains(new Long(id)) ? false : true);
            Log.d("@ChatList_Sel", "To Be add :" + String.valueOf(needToAnimate));
            selectView(position, needToAnimate, id);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@Message", "Message id converstion error :" + e.getMessage());
        }
    }

    /**
     * Replaces the selection with a new empty list and redraws all rows; a list obtained earlier
     * from getSelectedIds keeps its old contents.
     */
    public void removeSelection() {
        selectedMsgIds = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * List.remove(int) removes by index in the selection list, not by message id, and does not
     * redraw; an out-of-range index is caught and printed.
     */
    public void removeSelection(int position) {
        try {
            selectedMsgIds.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the id when value is true, skipping duplicates, or removes it by value when false, then
     * redraws every row so tints match.
     */
    public void selectView(int position, boolean value, long id) {
        if (value) {
            if (!selectedMsgIds.contains(new Long(id))) {
                selectedMsgIds.add(new Long(id));
            }
        } else {
            // The boxed argument selects List.remove(Object), which removes by value rather than
            // by index.
            selectedMsgIds.remove(new Long(id));
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedMsgIds.size();
    }

    /**
     * Returns the live list itself, so changes made by the caller change the selection directly.
     */
    public List<Long> getSelectedIds() {
        return selectedMsgIds;
    }

    /**
     * Inner class, because its constructor needs mContext for the layout managers. Binding reads
     * panelMsg, labelChatDate, txtMessage, txt_date, imgSendMsgStatus, labelSystemMessage and
     * panelForward; the reply-frame views are reached again through findViewById in
     * showMsgReplyFrame.
     */
    public class SenderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout panelMsg;
        private TextView labelChatDate;
        private RelativeLayout panelReceiverReplyFrame;
        private ImageView imgReplyFirstMsgUserLogo;
        private TextView txtReplyFirstMsgUserLogoInit;
        private TextView txtReplyFirstMsgUserName;
        private ImageView imgReplyFirstMsgUserHasEmailChat;
        private TextView txtReplyFirstMessage;
        private ImageView imgReplyMessageMoreInBetween;
        private LinearLayout panelReplyLastMsgUserLogo;
        private ImageView imgReplyLastMsgUserLogo;
        private TextView txtReplyLastMsgUserLogoInit;
        private TextView txtReplyLastMsgUserName;
        private ImageView imgReplyLastMsgUserHasEmailChat;
        private TextView txtReplyLastMessage;
        private ImageScaleView imgMessage;
        private ImageView imgLocation;
        private RelativeLayout panelVideo;
        private ImageView imgVideoPlay;
        private RelativeLayout panelAudio;
        private ImageView imgAudioPlay;
        private RelativeLayout panelDocument;
        private ImageView imgDocument;
        private TextView txtSendFileExtension;
        private TextView txtSendFileName;
        private RelativeLayout panelMessageContact;
        private ImageView imgContact;
        private ImageView imgContact2;
        private TextView txtContactMessageTitle;
        private RelativeLayout panelMessageCards;
        private CardView panelT1Card;
        private TextView txtT1TagTitle;
        private ViewPager viewPagerCardT1;
        private RecyclerView listPagingPhotos;
        private TextView txtT1CardTitle;
        private TextView txtT1CardDesc;
        private CardView panelT2Card;
        private TextView txtT2TagTitle;
        private RTEditText txtT2CardTitle;
        private RTEditText txtT2CardDesc;
        private ImageView imgCardT2Photo;
        private ImageView imgT2VideoPlay;
        private CardView panelT3Card;
        private TextView txtT3TagTitle;
        private RecyclerView listCardT3Carousel;
        private CardView panelT4Card;
        private TextView labelT4TagTitle;
        private RecyclerView listCardT4;

        private RelativeLayout panelT2TitleAndPhoto;
        private RelativeLayout panelT1Photo;
        private RelativeLayout panelT2Photo;
        private RelativeLayout panelT1DetailedDesc;
        private RelativeLayout panelT1CardTitle;
        private ImageView imgT1ICO;
        private ImageView imgT2ICO;
        private ImageView imgT3ICO;
        private ImageView imgT4ICO;
        private RTEditText txtMessage;
        private TextView txt_date;
        private ImageView imgSendMsgStatus;
        private LinearLayout panelContactActions;
        private TextView labelSystemMessage;
        private LinearLayout panelForward;

        /**
         * Each cast requires the send layout's view with that id to have the matching type; a
         * wrong type throws ClassCastException when the holder is created.
         */
        public SenderViewHolder(View itemView) {
            super(itemView);

            panelMsg = (LinearLayout) itemView.findViewById(R.id.panelMsg);
            labelChatDate = (TextView) itemView.findViewById(R.id.labelChatDate);

            panelReceiverReplyFrame = (RelativeLayout) itemView.findViewById(R.id.panelReceiverReplyFrame);
            imgReplyFirstMsgUserLogo = (ImageView) itemView.findViewById(R.id.imgReplyFirstMsgUserLogo);
            txtReplyFirstMsgUserLogoInit = (TextView) itemView.findViewById(R.id.txtReplyFirstMsgUserLogoInit);
            txtReplyFirstMsgUserName = (TextView) itemView.findViewById(R.id.txtReplyFirstMsgUserName);
            imgReplyFirstMsgUserHasEmailChat = (ImageView) itemView.findViewById(R.id.imgReplyFirstMsgUserHasEmailChat);
            txtReplyFirstMessage = (TextView) itemView.findViewById(R.id.txtReplyFirstMessage);
            imgReplyMessageMoreInBetween = (ImageView) itemView.findViewById(R.id.imgReplyMessageMoreInBetween);
            panelReplyLastMsgUserLogo = (LinearLayout) itemView.findViewById(R.id.panelReplyLastMsgUserLogo);
            imgReplyLastMsgUserLogo = (ImageView) itemView.findViewById(R.id.imgReplyLastMsgUserLogo);
            txtReplyLastMsgUserLogoInit = (TextView) itemView.findViewById(R.id.txtReplyLastMsgUserLogoInit);
            txtReplyLastMsgUserName = (TextView) itemView.findViewById(R.id.txtReplyLastMsgUserName);
            imgReplyLastMsgUserHasEmailChat = (ImageView) itemView.findViewById(R.id.imgReplyLastMsgUserHasEmailChat);
            txtReplyLastMessage = (TextView) itemView.findViewById(R.id.txtReplyLastMessage);

            imgMessage = (ImageScaleView) itemView.findViewById(R.id.imgMessage);
            imgLocation = (ImageView) itemView.findViewById(R.id.imgLocation);
            panelVideo = (RelativeLayout) itemView.findViewById(R.id.panelVideo);
            imgVideoPlay = (ImageView) itemView.findViewById(R.id.imgVideoPlay);
            panelAudio = (RelativeLayout) itemView.findViewById(R.id.panelAudio);
            imgAudioPlay = (ImageView) itemView.findViewById(R.id.imgAudioPlay);

            panelDocument = (RelativeLayout) itemView.findViewById(R.id.panelDocument);
            imgDocument = (ImageView) itemView.findViewById(R.id.imgDocument);
            txtSendFileExtension = (TextView) itemView.findViewById(R.id.txtSendFileExtension);
            txtSendFileName = (TextView) itemView.findViewById(R.id.txtSendFileName);

            panelMessageContact = (RelativeLayout) itemView.findViewById(R.id.panelMessageContact);
            imgContact = (ImageView) itemView.findViewById(R.id.imgContact);
            imgContact2 = (ImageView) itemView.findViewById(R.id.imgContact2);
            txtContactMessageTitle = (TextView) itemView.findViewById(R.id.txtContactMessageTitle);

            panelMessageCards = (RelativeLayout) itemView.findViewById(R.id.panelMessageCards);
            panelT1Card = (CardView) itemView.findViewById(R.id.panelT1Card);
            txtT1TagTitle = (TextView) itemView.findViewById(R.id.txtT1TagTitle);
            viewPagerCardT1 = (ViewPager) itemView.findViewById(R.id.viewPagerCardT1);
            listPagingPhotos = (RecyclerView) itemView.findViewById(R.id.listPagingPhotos);
            // Each of the three nested lists gets its own layout manager once per holder, because
            // a RecyclerView lays out nothing without one; the send layout therefore has to
            // contain all three lists, or setLayoutManager is called on null.
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            listPagingPhotos.setLayoutManager(horizontalLayoutManager);

            txtT1CardTitle = (TextView) itemView.findViewById(R.id.txtT1CardTitle);
            txtT1CardDesc = (TextView) itemView.findViewById(R.id.txtT1CardDesc);

            panelT2Card = (CardView) itemView.findViewById(R.id.panelT2Card);

            txtT2TagTitle = (TextView) itemView.findViewById(R.id.txtT2TagTitle);
            txtT2CardTitle = (RTEditText) itemView.findViewById(R.id.txtT2CardTitle);
            txtT2CardDesc = (RTEditText) itemView.findViewById(R.id.txtT2CardDesc);
            imgCardT2Photo = (ImageView) itemView.findViewById(R.id.imgCardT2Photo);
            imgT2VideoPlay = (ImageView) itemView.findViewById(R.id.imgT2VideoPlay);

            panelT3Card = (CardView) itemView.findViewById(R.id.panelT3Card);
            txtT3TagTitle = (TextView) itemView.findViewById(R.id.txtT3TagTitle);
            listCardT3Carousel = (RecyclerView) itemView.findViewById(R.id.listCardT3Carousel);
            // Horizontal like listPagingPhotos, with its own manager instance, since a layout
            // manager serves only one RecyclerView.
            LinearLayoutManager horizontalLayoutManager2 = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            listCardT3Carousel.setLayoutManager(horizontalLayoutManager2);

            panelT4Card = (CardView) itemView.findViewById(R.id.panelT4Card);
            labelT4TagTitle = (TextView) itemView.findViewById(R.id.labelT4TagTitle);
            listCardT4 = (RecyclerView) itemView.findViewById(R.id.listCardT4);
            // Vertical, unlike the other two nested lists.
            LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            listCardT4.setLayoutManager(verticalLayoutManager);

            txtMessage = (RTEditText) itemView.findViewById(R.id.txtMessage);
            txt_date = (TextView) itemView.findViewById(R.id.txt_date);
            imgSendMsgStatus = (ImageView) itemView.findViewById(R.id.imgSendMsgStatus);
            panelContactActions = (LinearLayout) itemView.findViewById(R.id.panelContactActions);
            labelSystemMessage = (TextView) itemView.findViewById(R.id.labelSystemMessage);
            panelForward = (LinearLayout) itemView.findViewById(R.id.panelForward);
        }
    }

    /**
     * Holder for received rows; binding uses the header views (panel_group, avatar, initials,
     * name), the email and reply markers, the message, time, day header, system label and forward
     * strip.
     */
    public class ReceiverViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout panelMsg;
        private LinearLayout panelUnreadMessages;
        private TextView labelUnreadMessages;
        private TextView labelChatDate;
        private RelativeLayout panel_group;
        private ImageView img_receiver_profile;
        private TextView txtReceiverNameInit;
        private TextView
                txt_receiver_name;
        private ImageView imgReceiverHasEmailChat;
        private ImageView imgReceiverReplyMsg;
        private RelativeLayout panelReceiverReplyFrame;
        private RelativeLayout panelReplyMessageFrame;
        private ImageView imgReplyFirstMsgUserLogo;
        private TextView txtReplyFirstMsgUserLogoInit;
        private TextView txtReplyFirstMsgUserName;
        private ImageView imgReplyFirstMsgUserHasEmailChat;
        private TextView txtReplyFirstMessage;
        private ImageView imgReplyMessageMoreInBetween;
        private ImageView imgReplyLastMsgUserLogo;
        private TextView txtReplyLastMsgUserLogoInit;
        private TextView txtReplyLastMsgUserName;
        private ImageView imgReplyLastMsgUserHasEmailChat;
        private TextView txtReplyLastMessage;
        private RTEditText txtMessage;
        private TextView txt_date;
        private TextView labelSystemMessage;
        private LinearLayout panelForward;

        /**
         * Each view is looked up once, when the holder is created; the casts need the receive
         * layout's views to have these types.
         */
        public ReceiverViewHolder(View itemView) {
            super(itemView);

            panelMsg = (LinearLayout) itemView.findViewById(R.id.panelMsg);
            panelUnreadMessages = (LinearLayout) itemView.findViewById(R.id.panelUnreadMessages);
            labelUnreadMessages = (TextView) itemView.findViewById(R.id.labelUnreadMessages);
            labelChatDate = (TextView) itemView.findViewById(R.id.labelChatDate);
            panel_group = (RelativeLayout) itemView.findViewById(R.id.panel_group);
            img_receiver_profile = (ImageView) itemView.findViewById(R.id.img_receiver_profile);
            txtReceiverNameInit = (TextView) itemView.findViewById(R.id.txtReceiverNameInit);
            txt_receiver_name = (TextView) itemView.findViewById(R.id.txt_receiver_name);
            imgReceiverHasEmailChat = (ImageView) itemView.findViewById(R.id.imgReceiverHasEmailChat);
            imgReceiverReplyMsg = (ImageView) itemView.findViewById(R.id.imgReceiverReplyMsg);
            panelReceiverReplyFrame = (RelativeLayout) itemView.findViewById(R.id.panelReceiverReplyFrame);
            panelReplyMessageFrame = (RelativeLayout) itemView.findViewById(R.id.panelReplyMessageFrame);


            imgReplyFirstMsgUserLogo = (ImageView) itemView.findViewById(R.id.imgReplyFirstMsgUserLogo);
            txtReplyFirstMsgUserLogoInit = (TextView) itemView.findViewById(R.id.txtReplyFirstMsgUserLogoInit);
            txtReplyFirstMsgUserName = (TextView) itemView.findViewById(R.id.txtReplyFirstMsgUserName);
            imgReplyFirstMsgUserHasEmailChat = (ImageView) itemView.findViewById(R.id.imgReplyFirstMsgUserHasEmailChat);
            txtReplyFirstMessage = (TextView) itemView.findViewById(R.id.txtReplyFirstMessage);
            imgReplyMessageMoreInBetween = (ImageView) itemView.findViewById(R.id.imgReplyMessageMoreInBetween);

            imgReplyLastMsgUserLogo = (ImageView) itemView.findViewById(R.id.imgReplyLastMsgUserLogo);
            txtReplyLastMsgUserLogoInit = (TextView) itemView.findViewById(R.id.txtReplyLastMsgUserLogoInit);
            txtReplyLastMsgUserName = (TextView) itemView.findViewById(R.id.txtReplyLastMsgUserName);
            imgReplyLastMsgUserHasEmailChat = (ImageView) itemView.findViewById(R.id.imgReplyLastMsgUserHasEmailChat);
            txtReplyLastMessage = (TextView) itemView.findViewById(R.id.txtReplyLastMessage);

            txtMessage = (RTEditText) itemView.findViewById(R.id.txtMessage);
            txt_date = (TextView) itemView.findViewById(R.id.txt_date);
            labelSystemMessage = (TextView) itemView.findViewById(R.id.labelSystemMessage);
            panelForward = (LinearLayout) itemView.findViewById(R.id.panelForward);
        }
    }

    /**
     * Row-click callbacks given the bind-time index and the message; a long click is always
     * consumed after onLongClick returns.
     */
    public interface RapoChatMessageHandler {
        public void onClick(int index, RapoChatMessage message);

        public void onLongClick(int index, RapoChatMessage message);
    }
}
