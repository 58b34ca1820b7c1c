/*
 * Binds each RapoChat to a conversation row. It first splits the participants into the signed-in
 * user and the others, and from the others derives the row name, the avatar (a thumbnail or
 * coloured initials) and its colour. The unread badge, the last-message text and a timestamp
 * follow. The timestamp is shown as a time for today, as Yesterday, or as a date. A tap on the row
 * is handed to the callback. An exception during a bind is logged, and binding of that row stops
 * at the failing step.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Personal chat rows (type 1 one-to-one, type 2 group) of RapoMainPersonalFragment: the other
 * participants or the group title, the last message, an unread count and a relative timestamp.
 */
public class RapoPersonalChatListAdapter extends RecyclerView.Adapter<RapoPersonalChatListAdapter.RapoChatListItemHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's list, shared and not copied; getItemCount
     * needs it non-null.
     */
    private List<RapoChat> rapoChatList = new ArrayList<RapoChat>();
    private RapoChatCallback rapoChatCallback;
    private String loggedInUserId;
    /**
     * Must match the text Helper.getDateStr returns; a mismatch throws inside the bind, and the
     * timestamp and click listener are then not set.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Dates compared through this day-level text decide whether a stamp is today or yesterday,
     * whatever its time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

    public RapoPersonalChatListAdapter(Context context, String loggedInUserKey, List<RapoChat> rapoChatList, RapoChatCallback callback) {
        this.mContext = context;
        this.loggedInUserId = loggedInUserKey;
        this.rapoChatList = rapoChatList;
        this.rapoChatCallback = callback;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public RapoChatListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.conversation_list_item, parent, false);
        return new RapoChatListItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RapoChatListItemHolder holder, int position) {
        try {
            final RapoChat rapoChat = rapoChatList.get(position);
            List<RapoChatUser> others = new ArrayList<RapoChatUser>();
            StringBuilder names = new StringBuilder();
            // Skips only the signed-in user; a participant with a null key is kept among the
            // others.
            for (RapoChatUser chatUser : rapoChat.getRapoChatUserList()) {
                if (chatUser.getUserKey() != null && chatUser.getUserKey().equals(loggedInUserId)) continue;
                others.add(chatUser);
                if (names.length() > 0) names.append(", ");
                names.append(chatUser.getUserName());
            }
            // A type 2 chat with a title shows it; otherwise the other names are joined with
            // commas, e.g. users X and Y give X, Y, and a chat with no others shows You.
            String name = (rapoChat.getType() == 2 && rapoChat.getTitle() != null && rapoChat.getTitle().length() > 0)
                    ? rapoChat.getTitle() : (others.size() == 0 ? "You" : names.toString());
            holder.txtName.setText(name);
            // One-to-one chats show the other user's thumbnail; groups their own, else initials.
            Bitmap thumb = rapoChat.getType() == 2 ? rapoChat.getConvThumbnail()
                    : (others.size() == 1 ? others.get(0).getThumbnail() : null);
            // A width of 1 or less counts as no image, so 1-pixel bitmaps fall back to initials.
            if (thumb != null && thumb.getWidth() > 1) {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.panelPageInit.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(thumb);
            } else {
                holder.imgPhoto.setVisibility(View.GONE);
                holder.panelPageInit.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setText(Helper.getFirstTwoChars(name));
                // A non-group chat with exactly one other participant uses that user's colour;
                // every other case uses the chat's colour.
                String colorCode = rapoChat.getType() != 2 && others.size() == 1 ? others.get(0).getColorCode() : rapoChat.getColorCode();
                // Exactly 7 characters is required here, unlike the at-least-7 checks of the other
                // adapters; anything else falls back to #336699.
                if (colorCode == null || colorCode.length() != 7) colorCode = "#336699";
                holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC);
            }
            if (rapoChat.getUnreadCount() > 0) {
                holder.txtUnReadMsgCount.setVisibility(View.VISIBLE);
                // Joining with an empty string makes the count text; setText with a bare int would
                // be read as a resource id.
                holder.txtUnReadMsgCount.setText("" + rapoChat.getUnreadCount());
            } else {
                holder.txtUnReadMsgCount.setVisibility(View.GONE);
            }
            // The sync stores messages but not the chat's last text: the newest stored message stands in.
            List<RapoChatMessage> messages = rapoChat.getRapoChatMessageList();
            String lastMsg = rapoChat.getLastMsgText() != null && rapoChat.getLastMsgText().length() > 0 ? rapoChat.getLastMsgText()
                    : (messages.size() > 0 ? messages.get(messages.size() - 1).getMsg() : "");
            holder.txtLastMsg.setText(lastMsg);
            // The last update date is parsed into a Date that feeds both the day comparison and
            // the time shown.
            Date stamp = sdf.parse(Helper.getDateStr(rapoChat.getLastUpdateDate()));
            // Yesterday is this moment minus one calendar day, used only for its day text.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            String dateStr = dateFormat.format(stamp);
            // A stamp from today shows its time, e.g. 14:05 as 2:05 PM; one from yesterday shows
            // Yesterday; older ones keep the d MMM yyyy text.
            if (dateStr.equals(dateFormat.format(new Date()))) {
                dateStr = timeFormat.format(stamp);
            } else if (dateStr.equals(dateFormat.format(yesterday.getTime()))) {
                dateStr = "Yesterday";
            }
            holder.txtLastMsgTime.setText(dateStr);
            // The listener sits on the inner myRapoItem layout, not on itemView, so only taps on
            // that layout reach the callback.
            holder.myRapoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rapoChatCallback.onChatClick(rapoChat);
                }
            });
        } catch (Exception e) {
            // Only logged: views already set on this bind keep their new values and the rest keep
            // the recycled ones.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return rapoChatList.size();
    }

    public class RapoChatListItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout myRapoItem;
        private RelativeLayout panelPageInit;
        private ImageView imgPhoto;
        private TextView txtName, txtLastMsg, txtLastMsgTime, txtUnReadMsgCount, txtImgDefault, labelUserDefaultBG;

        public RapoChatListItemHolder(View itemView) {
            super(itemView);
            myRapoItem = itemView.findViewById(R.id.myRapoItem);
            imgPhoto = itemView.findViewById(R.id.img_contact);
            panelPageInit = itemView.findViewById(R.id.panelImgDefaultInit);
            txtImgDefault = itemView.findViewById(R.id.txtImgDefault);
            labelUserDefaultBG = itemView.findViewById(R.id.labelUserDefaultBG);
            txtName = itemView.findViewById(R.id.txt_contact_name);
            txtLastMsg = itemView.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = itemView.findViewById(R.id.txt_last_msg_time);
            txtUnReadMsgCount = itemView.findViewById(R.id.txt_unread_msg_count);
        }
    }

    /**
     * Receives the conversation of a tapped row.
     */
    public interface RapoChatCallback {
        public void onChatClick(RapoChat rapoChat);
    }

}
