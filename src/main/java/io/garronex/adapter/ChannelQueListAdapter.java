/*
 * Renders queued conversations for one channel. Each row gets a coloured badge from the member
 * name, and a short id parsed from names containing "guest-". It also shows the request source, a
 * peak-user icon, and the last message text with a Today/Yesterday-style time and an unread badge.
 * Rows with no messages fall back to the queue's creation date. Tapping a row hands the queue and
 * channel id to the hosting ChannelPageConversationList activity.
 */
package io.garronex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageConversationList;
import io.garronex.R;
import io.garronex.model.ChannelQueue;
import io.garronex.model.Message;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelQueListAdapter extends RecyclerView.Adapter<ChannelQueListAdapter.ConversationViewHolder> {

    Context mContext;
    String channelFBID;

    /**
     * Queue entries shown in order; a null list gives zero rows.
     */
    List<ChannelQueue> mListData;

    private String colors[];

    private SharedPreferences mSession;
    /**
     * Full timestamp pattern used to parse the string from Helper.getDateStr.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Day-only pattern used to strip the time when comparing calendar days.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public ChannelQueListAdapter(Context context, String channelFBID, List<ChannelQueue> mListData){
        this.mContext = context;
        this.channelFBID = channelFBID;

        colors = this.mContext.getResources().getStringArray(R.array.colors);

        this.mListData = mListData;

        // Session preferences loaded once per adapter; onBindViewHolder does not read them.
        mSession = new SessionManager(mContext).getSharedPreferences();

    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        LinearLayout myRapoItem;
        ImageView imgPhoto;
        LinearLayout panelQueueInit;
        TextView txtImgDefault;
        private TextView txtQueueUniqueId;
        TextView txtName;
        TextView txtRequestFrom;
        TextView txtLastMsg;
        TextView txtLastMsgTime;
        TextView txtUnReadMsgCount;
        private ImageView imgPeakUser, sepQueue;

        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            myRapoItem = itemView.findViewById(R.id.myRapoItem);
            imgPhoto = itemView.findViewById(R.id.img_contact);
            panelQueueInit = itemView.findViewById(R.id.panelQueueInit);
            txtImgDefault = itemView.findViewById(R.id.txtChannelPageInit);
            txtQueueUniqueId = itemView.findViewById(R.id.txtQueueUniqueId);
            txtName = itemView.findViewById(R.id.txt_contact_name);
            txtRequestFrom = itemView.findViewById(R.id.txtRequestFrom);
            txtLastMsg = itemView.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = itemView.findViewById(R.id.txt_last_msg_time);
            txtUnReadMsgCount = itemView.findViewById(R.id.txt_unread_msg_count);
            imgPeakUser = itemView.findViewById(R.id.imgPeakUser);
            sepQueue = itemView.findViewById(R.id.sepQueue);
        }
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.que_list_item, parent, false);
        return new ConversationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        final ChannelQueue channelQueue = mListData.get(position);

        holder.txtImgDefault.setVisibility(View.VISIBLE);
        holder.txtImgDefault.setText(Helper.getFirstTwoChars(channelQueue.getMemberName()));

        // Guest names carry an id after "guest-" and before any "(". For "guest-4821(web)" the
        // text after the split is "4821(web)", and splitting on "(" shows "4821".
        if (channelQueue.getMemberName().contains("guest-")) {
            String uid = channelQueue.getMemberName();
            uid = uid.split("guest-")[1];
            String parts[] = uid.split("\\(");
            holder.txtQueueUniqueId.setText(parts[0]);
            holder.txtQueueUniqueId.setVisibility(View.VISIBLE);
        } else {
            holder.txtQueueUniqueId.setVisibility(View.GONE);
        }

        // Same cycling as position modulo the palette size: with 6 colours, row 8 takes index 2.
        int colorIndex = colors.length <= position ? (position % colors.length) : position;


        // A queue's own colour code wins when it is at least 7 characters long, as in "#1a2b3c".
        // Otherwise the palette colour for the row is used.
        if (channelQueue.getColorCode() != null && channelQueue.getColorCode().length() >= 7)
            holder.panelQueueInit.getBackground().setColorFilter(Color.parseColor(channelQueue.getColorCode()), PorterDuff.Mode.SRC);
        else
            holder.panelQueueInit.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);

        holder.txtName.setText(channelQueue.getMemberName());

        // The literal text "null" is treated like a missing source and shows an empty label.
        if (channelQueue.getMemberFrom() != null && !channelQueue.getMemberFrom().equals("null")){
            holder.txtRequestFrom.setText(channelQueue.getMemberFrom());
        }
        else {
            holder.txtRequestFrom.setText("");
        }

        if (channelQueue.getIsPeakUser() == 1){
            holder.imgPeakUser.setVisibility(View.VISIBLE);
        } else {
            holder.imgPeakUser.setVisibility(View.GONE);
        }

        // The last element of the message list is treated as the latest message.
        Message channelQueueLastMessage = null;
        if (channelQueue.getMessageList() != null && channelQueue.getMessageList().size() > 0)
            channelQueueLastMessage = channelQueue.getMessageList().get(channelQueue.getMessageList().size() - 1);

        if (channelQueueLastMessage != null) {
            try {
                // The message metadata is JSON whose "msg" field holds the preview text. A
                // JSONException skips the rest of this block, including the time and unread badge.
                JSONObject chat = new JSONObject(channelQueueLastMessage.getMetaData());

                holder.txtLastMsg.setText(chat.getString("msg"));

                // The message date is first turned into a "dd-MM-yyyy HH:mm:ss" string by
                // Helper.getDateStr and then parsed back to a Date.
                Date convertedDate = sdf.parse(Helper.getDateStr(channelQueueLastMessage.getMsgDate()));

                // Yesterday is the current local time moved back one calendar day; only its date
                // part is used below.
                Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
                yesterday.add(Calendar.DATE, -1);

                // Default label is the full date plus 12-hour time, such as "03-05-2024 04:15 PM",
                // replaced below for today or yesterday.
                String msgTime = dateFormat.format(convertedDate).toString() + " " + timeFormat.format(convertedDate);

                // Formatting then reparsing with the day-only pattern sets both dates to midnight,
                // so compareTo returns 0 only for the same calendar day.
                if (dateFormat.parse(dateFormat.format(convertedDate)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) { // Compare Message date with Today's date
                    msgTime = "Today" + " " + timeFormat.format(convertedDate);
                } else if (dateFormat.parse(dateFormat.format(convertedDate)).compareTo(dateFormat.parse(dateFormat.format(yesterday.getTime()))) == 0) { // Compare Message date with Yesterday's date
                    msgTime = "Yesterday" + " " + timeFormat.format(convertedDate);
                }
                holder.txtLastMsgTime.setText(msgTime);

                Log.d("@ChannelChatList", "UNREAD COUNT:"+String.valueOf(channelQueue.getMessageList().size()));
                // The badge is shown only for a positive unread count, with its own background,
                // text and colour set on each bind.
                if (channelQueue.getUnreadMsgCount() > 0) {
                    holder.txtUnReadMsgCount.setBackgroundResource(R.drawable.ic_new_unread);
                    holder.txtUnReadMsgCount.setText(String.valueOf(channelQueue.getUnreadMsgCount()));
                    holder.txtUnReadMsgCount.setTextColor(ContextCompat.getColor(mContext, R.color.clr_new));
                    holder.txtUnReadMsgCount.setVisibility(View.VISIBLE);
                }
                else {
                    holder.txtUnReadMsgCount.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            // With no messages, the row shows only the creation day as a date, "Today" or
            // "Yesterday", with an empty preview and no badge.
            try {
                Date convertedDate = sdf.parse(Helper.getDateStr(channelQueue.getCrDate()));

                Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
                yesterday.add(Calendar.DATE, -1);

                String channelCreateTime = dateFormat.format(convertedDate).toString();

                if (dateFormat.parse(dateFormat.format(convertedDate)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) { // Compare Message date with Today's date
                    channelCreateTime = "Today";
                } else if (dateFormat.parse(dateFormat.format(convertedDate)).compareTo(dateFormat.parse(dateFormat.format(yesterday.getTime()))) == 0) { // Compare Message date with Yesterday's date
                    channelCreateTime = "Yesterday";
                }

                holder.txtLastMsgTime.setText(channelCreateTime);
                holder.txtLastMsg.setText("");
                holder.txtUnReadMsgCount.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The context must be a ChannelPageConversationList, or the cast throws when a row is
        // tapped.
        holder.myRapoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChannelPageConversationList) mContext).onChannelQueClickHandler(channelQueue, channelFBID);
            }
        });

        // Every row except the last shows the separator; recycled holders reset it on each bind.
        if(position == mListData.size()-1) // remove horizontal line under the last channel de queue
           holder.sepQueue.setVisibility(View.GONE);
        else
            holder.sepQueue.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }
}
