/*
 * Binds each ChannelConversation to a conversation_list_item row. A row shows a title, an initials
 * badge coloured from the colors resource, the place, an exit icon, a delete button and a
 * last-message preview with a day label. The hosting activity builds a title from the members when
 * none is set and handles deletion. Rows are recycled, so every view is set again on each bind.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelConversationExitList;
import io.garronex.R;
import io.garronex.model.ChannelConversation;
import io.garronex.model.Message;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Rows of conversations that were exited (del_status "a" by the agent or "u" by the user), with
 * their last message; agent-exited ones offer a delete button handled by the hosting activity.
 */
public class ChannelConversationExitListAdapter extends RecyclerView.Adapter<ChannelConversationExitListAdapter.ConversationViewHolder> {

    private Context mContext;
    private String loggedInUserId;
    private List<ChannelConversation> mListData;
    private String colors[];
    /**
     * Parses the full timestamps returned by Helper.getDateStr; the two formats below turn the
     * parsed date into a day and a 12-hour time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public ChannelConversationExitListAdapter(Context context, String loggedInUserId, List<ChannelConversation> mListData) {
        this.mContext = context;
        this.loggedInUserId = loggedInUserId;
        this.mListData = mListData;
        colors = mContext.getResources().getStringArray(R.array.colors);
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPhoto, imgConversationExit, btnDeleteTempConversation;
        RelativeLayout panelConversationExit;
        View panelImgDefaultInit;
        TextView txtImgDefault, txtName, txtRequestFrom, txtLastMsg, txtLastMsgTime;

        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            imgPhoto = itemView.findViewById(R.id.img_contact);
            panelImgDefaultInit = itemView.findViewById(R.id.panelImgDefaultInit);
            txtImgDefault = itemView.findViewById(R.id.txtImgDefault);
            txtName = itemView.findViewById(R.id.txt_contact_name);
            txtRequestFrom = itemView.findViewById(R.id.txtRequestFrom);
            txtLastMsg = itemView.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = itemView.findViewById(R.id.txt_last_msg_time);
            panelConversationExit = itemView.findViewById(R.id.panelConversationExit);
            imgConversationExit = itemView.findViewById(R.id.imgConversationExit);
            btnDeleteTempConversation = itemView.findViewById(R.id.btnDeleteTempConversation);
        }
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        return new ConversationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        final ChannelConversation conversation = mListData.get(position);
        // The cast runs on every bind, so using this adapter with any other context throws
        // ClassCastException.
        final ChannelConversationExitList activity = (ChannelConversationExitList) mContext;
        // The title is read with String.valueOf upstream, so a missing one arrives as "null".
        String title = conversation.getTitle();
        if (title == null || title.equals("") || title.equals("null"))
            title = activity.getConversationMembersStr(conversation.getConversationUserList());
        holder.txtName.setText(title);
        holder.imgPhoto.setVisibility(View.GONE);
        holder.txtImgDefault.setVisibility(View.VISIBLE);
        holder.txtImgDefault.setText(Helper.getFirstTwoChars(title));
        // The badge colour follows the row position, not the conversation: with five colours,
        // position 7 uses colors[2].
        holder.panelImgDefaultInit.getBackground().setColorFilter(Color.parseColor(colors[position % colors.length]), PorterDuff.Mode.SRC);
        holder.txtRequestFrom.setText(conversation.getPlace() != null ? conversation.getPlace() : "");

        // Only "a" and "u" show an exit icon, and any other value hides the panel. The delete
        // button below appears for "a" alone.
        if ("a".equals(conversation.getExitType()) || "u".equals(conversation.getExitType())) {
            holder.panelConversationExit.setVisibility(View.VISIBLE);
            holder.imgConversationExit.setImageResource("a".equals(conversation.getExitType()) ? R.drawable.ic_agent_exit : R.drawable.ic_user_exit);
        } else {
            holder.panelConversationExit.setVisibility(View.GONE);
        }
        holder.btnDeleteTempConversation.setVisibility("a".equals(conversation.getExitType()) ? View.VISIBLE : View.GONE);
        // The listener is set on every bind, even when the button is hidden, so it always holds
        // the conversation at this position.
        holder.btnDeleteTempConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.deleteTempConversationHandler(conversation);
            }
        });

        // The last message (added by the activity once loaded) gives the preview and the time;
        // until then the conversation's last update is shown.
        List<Message> messages = conversation.getMessageList();
        // The last element is taken as the latest message, so the list must be in send order.
        Message lastMessage = messages != null && messages.size() > 0 ? messages.get(messages.size() - 1) : null;
        // Cleared first so a recycled row never keeps another conversation's preview when this one
        // has no message.
        holder.txtLastMsg.setText("");
        try {
            if (lastMessage != null)
                holder.txtLastMsg.setText(new JSONObject(lastMessage.getMetaData()).getString("msg"));
            Date date = sdf.parse(Helper.getDateStr(lastMessage != null ? lastMessage.getMsgDate() : conversation.getUpdatedDate()));
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            String day = dateFormat.format(date);
            // Days are compared as formatted dd-MM-yyyy strings, so the clock time does not
            // matter. A message at 14:05 today reads "Today 02:05 PM", and older ones show their
            // date.
            if (day.equals(dateFormat.format(new Date()))) day = "Today";
            else if (day.equals(dateFormat.format(yesterday.getTime()))) day = "Yesterday";
            holder.txtLastMsgTime.setText(day + " " + timeFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return mListData == null ? 0 : mListData.size();
    }
}
