package io.garronex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Conversation;
import io.garronex.model.Message;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one row per conversation with its thumbnail, title, last-message preview, a date label,
 * and either the unread count or the delivery status of the last message, plus a typing indicator.
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {

    List<Conversation> groupList;
    private Context mContext;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private SharedPreferences mSession;

    public GroupsAdapter(Context mContext, List<Conversation> groupList) {
        this.mContext = mContext;
        this.groupList = groupList;
        // Preferences are fetched once here; the account key itself is re-read on every bind.
        SessionManager session = new SessionManager(mContext);
        mSession = session.getSharedPreferences();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rapo_contact_row, parent, false);

        return new GroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        final Conversation convInfo = groupList.get(position);
        if (convInfo.getConvThumbnail() != null && convInfo.getConvThumbnail().getWidth() > 1) {
            holder.imgPhoto.setImageBitmap(convInfo.getConvThumbnail());
        } else {
            holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_group_default));
        }
        holder.txtName.setText(convInfo.getTitle());
        Message lastChatMessageInfo = null;
        // The last message is the final element of the message list; a null or empty list leaves
        // the preview blank.
        if (convInfo.getMessageList() != null && convInfo.getMessageList().size() > 0) {
            lastChatMessageInfo = convInfo.getMessageList().get(convInfo.getMessageList().size() - 1);
        }

        if (lastChatMessageInfo != null) {
            JSONObject metaData = null;
            try {
                // Metadata without a "msg" string throws JSONException, which skips the date and
                // status updates in the rest of this block.
                metaData = new JSONObject(lastChatMessageInfo.getMetaData());
                holder.txtLastMsg.setText(metaData.getString("msg"));
                // The string from Helper.getDateStr must match the "dd-MM-yyyy HH:mm:ss" pattern,
                // or ParseException ends the block here.
                Date date = sdf.parse(Helper.getDateStr(lastChatMessageInfo.getMsgDate()));
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                // Moving the calendar back one day gives yesterday's date for the second
                // comparison.
                cal.add(Calendar.DATE, -1);
                String displayDate = dateFormat.format(date).toString();
                // Formatting to "dd-MM-yyyy" and parsing back drops the time of day, so only
                // calendar days are compared. A message sent at 23:50 and viewed at 00:10 is
                // labelled Yesterday.
                if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                    displayDate = "Today";
                } else if (dateFormat.parse(dateFormat.format(date)).compareTo((dateFormat.parse(dateFormat.format(cal.getTime())))) == 0) {
                    displayDate = "Yesterday";
                }
                holder.txtLastMsgTime.setText(displayDate);

                // A nonzero unread count takes the place of the delivery-status icon.
                if (convInfo.getUnreadMsgCount() > 0) {
                    holder.txtUnReadMsgCount.setText(String.valueOf(convInfo.getUnreadMsgCount()));
                    holder.txtUnReadMsgCount.setVisibility(View.VISIBLE);
                    holder.statusMsgType.setVisibility(View.GONE);
                } else {
                    if (lastChatMessageInfo.getReadReceiptsStatus() == 0) { //not send msg
                        holder.statusMsgType.setImageResource(R.drawable.ic_pending);
                    } else if (lastChatMessageInfo.getReadReceiptsStatus() == 1) { // message sent to server
                        holder.statusMsgType.setImageResource(R.drawable.ic_msg_send);
                    } else if (lastChatMessageInfo.getReadReceiptsStatus() == 2) { //message delivered
                        holder.statusMsgType.setImageResource(R.drawable.ic_msg_delivered);
                    } else if (lastChatMessageInfo.getReadReceiptsStatus() == 3) { //message read by user
                        holder.statusMsgType.setImageResource(R.drawable.ic_msg_watched);
                    }
                    holder.txtUnReadMsgCount.setVisibility(View.GONE);
                    String userKey = mSession.getString("rapoAccountKey", "");
                    // The status icon is shown only for messages the current account created,
                    // matched case-insensitively. getCreatedBy must not be null, because a
                    // NullPointerException is not among the caught exceptions.
                    if (lastChatMessageInfo.getCreatedBy().equalsIgnoreCase(userKey)) {
                        holder.statusMsgType.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusMsgType.setVisibility(View.GONE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            holder.txtLastMsg.setText("");
        }

        // typingStatus holds a JSON array string. If parsing fails, typingIds stays null and the
        // row shows the preview instead of the typing label.
        JSONArray typingIds = null;
        try {
            if (convInfo.getTypingStatus() != null)
                typingIds = new JSONArray(convInfo.getTypingStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (convInfo.getTypingStatus() != null && !convInfo.getTypingStatus().equals("") && typingIds != null && typingIds.length() > 0) {
            if (convInfo.getType() == 0)  //private
                holder.labelTyping.setText("Typing...");
            else if (convInfo.getType() == 1) { //channels
                String typingStr = getTypingStr(typingIds);
                // When no names could be extracted, the label keeps whatever text it already had.
                if (typingStr != null)
                    holder.labelTyping.setText(typingStr + "...");
            }
            holder.txtLastMsg.setVisibility(View.GONE);
            holder.labelTyping.setVisibility(View.VISIBLE);
        } else {
            holder.txtLastMsg.setVisibility(View.VISIBLE);
            holder.labelTyping.setVisibility(View.GONE);
        }

        // The message-type icon is always hidden in this list.
        holder.msgType.setVisibility(View.GONE);

        // The row is tagged with its conversation so that it can be read back from the view.
        holder.myRapoItem.setTag(convInfo);
    }

    @Override
    public int getItemCount() {
        return (groupList == null) ? 0 : groupList.size();
    }

    // Joins the part after "_" of each typing id, comma separated
    private String getTypingStr(JSONArray typingIds) {
        // An id without "_" throws ArrayIndexOutOfBoundsException, which ends the loop but keeps
        // the names gathered so far.
        StringBuilder groupTypingIds = new StringBuilder();
        if (typingIds != null) {
            try {
                for (int i = 0; i < typingIds.length(); i++) {
                    groupTypingIds.append(typingIds.getString(i).split("_")[1] + ",");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Dropping the last character removes the trailing comma, so "Bob,Ann," becomes "Bob,Ann".
        // An empty builder returns null.
        return (groupTypingIds.length() > 1) ? groupTypingIds.substring(0, groupTypingIds.length() - 1) : null;
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {

        ImageView imgPhoto, msgType, statusMsgType;
        TextView txtName, txtLastMsg, txtLastMsgTime, txtUnReadMsgCount, labelTyping;
        LinearLayout myRapoItem;

        public GroupViewHolder(View itemView) {
            super(itemView);
            myRapoItem = (LinearLayout) itemView.findViewById(R.id.myRapoItem);
            imgPhoto = (ImageView) itemView.findViewById(R.id.img_contact);
            txtName = (TextView) itemView.findViewById(R.id.txt_contact_name);
            txtLastMsg = (TextView) itemView.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = (TextView) itemView.findViewById(R.id.txt_last_msg_time);
            txtUnReadMsgCount = (TextView) itemView.findViewById(R.id.txt_unread_msg_count);
            msgType = (ImageView) itemView.findViewById(R.id.img_msg_type_icon);
            statusMsgType = (ImageView) itemView.findViewById(R.id.img_msg_status);
            labelTyping = (TextView) itemView.findViewById(R.id.labelTypingStatus);
        }

    }

}
