/*
 * Binds each waiting chat request to a queue row. Each row has an avatar, which is the thumbnail
 * or coloured initials, the visitor name, and the channel and page titles tinted with the locally
 * stored page colour. It also shows the creation time and a #position worked out from the
 * callback's sort order. The callback supplies that order and receives every tap, and the DAO is
 * queried on each bind to find the page. The adapter keeps a reference to the caller's list rather
 * than a copy, so changes the caller makes to that list show after the caller notifies the
 * adapter.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChatQueue;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Waiting chat requests: the visitor, channel and page, the last message and the waiting position.
 * Accept ("1") and reject ("0") go to chatQueueActionClick, a tap on the row to onChatItemClick.
 */
public class RapoChatQueueListAdapter extends RecyclerView.Adapter<RapoChatQueueListAdapter.ChatQueueHolder> {

    private Context mContext;
    private RapoChannelDAO channelDAO;
    private List<RapoChatQueue> chatQueueList;
    private ChatQueueCallback chatQueueCallback;
    /**
     * Fallback avatar colours from R.array.colors, loaded once in the constructor; each entry must
     * be a string Color.parseColor accepts.
     */
    private String colors[];
    /**
     * Must match the text Helper.getDateStr returns; any other shape makes parse throw, and the
     * time is left blank.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("d MMM hh:mm a");

    public RapoChatQueueListAdapter(Context context, RapoChannelDAO channelDAO, List<RapoChatQueue> chatQueueList, ChatQueueCallback chatQueueCallback) {
        this.mContext = context;
        this.channelDAO = channelDAO;
        this.chatQueueList = chatQueueList;
        this.chatQueueCallback = chatQueueCallback;
        // Reads the context's resources at construction; the array must not be empty, since a row
        // without thumbnail or user colour takes position % colors.length.
        colors = mContext.getResources().getStringArray(R.array.colors);
    }

    @NonNull
    @Override
    public ChatQueueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rapo_chat_queue_list_item, parent, false);
        return new ChatQueueHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatQueueHolder holder, int position) {
        final RapoChatQueue chatQueue = chatQueueList.get(position);
        // A zero-width bitmap counts as no thumbnail, so the initials panel is shown instead.
        if (chatQueue.getUserThumbnail() != null && chatQueue.getUserThumbnail().getWidth() > 0) {
            holder.imgPhoto.setVisibility(View.VISIBLE);
            holder.panelQueueInit.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(chatQueue.getUserThumbnail());
        } else {
            holder.imgPhoto.setVisibility(View.GONE);
            holder.panelQueueInit.setVisibility(View.VISIBLE);
            holder.txtImgDefault.setText(Helper.getFirstTwoChars(chatQueue.getUserName()));
            // A user colour needs at least 7 characters, the length of #RRGGBB; otherwise colours
            // cycle by position, e.g. position 5 with 4 colours takes colors[1].
            String color = chatQueue.getUserColor() != null && chatQueue.getUserColor().length() >= 7 ? chatQueue.getUserColor() : colors[position % colors.length];
            // SRC mode makes the panel background take the chosen colour outright instead of
            // blending with it.
            holder.panelQueueInit.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
        }
        holder.txtName.setText(chatQueue.getUserName());
        holder.txtRequestFrom.setText(chatQueue.getChanneTitle() + " / " + chatQueue.getPageTitle());
        // The page colour marks which page the request came in on, when the page is stored locally.
        RapoChannelPage page = chatQueue.getPageKey() != null ? channelDAO.getRapoChannelPageByKey(chatQueue.getPageKey()) : null;
        // The length check keeps missing or too-short codes away from Color.parseColor; without a
        // stored page the text colour is not set on this bind.
        if (page != null && page.getColorCode() != null && page.getColorCode().length() >= 7)
            holder.txtRequestFrom.setTextColor(Color.parseColor(page.getColorCode()));
        holder.txtLastMsg.setText(chatQueue.getLastMsg() != null ? chatQueue.getLastMsg() : "");
        try {
            // Reformats the stored date into d MMM hh:mm a, a 12-hour clock, so a time of 14:30
            // shows as 02:30 PM.
            holder.txtLastMsgTime.setText(timeFormat.format(sdf.parse(Helper.getDateStr(chatQueue.getCrDate()))));
        } catch (Exception e) {
            holder.txtLastMsgTime.setText("");
        }
        // Waiting position: the list is oldest first for order 0 and newest first for order 1.
        int waiting = chatQueueCallback.getQueueOrder() == 0 ? position + 1 : chatQueueList.size() - position;
        // With 4 waiting requests, position 0 shows #1 in order 0 and #4 in order 1, so the oldest
        // request is #1 either way.
        holder.txtQueuePosition.setText("#" + waiting);

        // Listeners are set again on every bind so a recycled holder acts on the request it now
        // shows, held in the final chatQueue.
        holder.btnAcceptChatQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatQueueCallback.chatQueueActionClick(chatQueue, "1");
            }
        });
        holder.btnRejectChatQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatQueueCallback.chatQueueActionClick(chatQueue, "0");
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatQueueCallback.onChatItemClick(chatQueue);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return chatQueueList == null ? 0 : chatQueueList.size();
    }

    /**
     * Looks up the row's views once per inflated layout so every later bind reuses them.
     */
    class ChatQueueHolder extends RecyclerView.ViewHolder {
        ImageView imgPhoto, btnAcceptChatQueue, btnRejectChatQueue;
        View panelQueueInit;
        TextView txtImgDefault, txtName, txtRequestFrom, txtLastMsg, txtLastMsgTime, txtQueuePosition;

        public ChatQueueHolder(@NonNull View itemView) {
            super(itemView);
            imgPhoto = itemView.findViewById(R.id.img_contact);
            panelQueueInit = itemView.findViewById(R.id.panelQueueInit);
            // The initials text uses the layout's txtChannelPageInit id.
            txtImgDefault = itemView.findViewById(R.id.txtChannelPageInit);
            txtName = itemView.findViewById(R.id.txt_contact_name);
            txtRequestFrom = itemView.findViewById(R.id.txtRequestFrom);
            txtLastMsg = itemView.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = itemView.findViewById(R.id.txt_last_msg_time);
            txtQueuePosition = itemView.findViewById(R.id.txtQueuePosition);
            btnAcceptChatQueue = itemView.findViewById(R.id.btnAcceptChatQueue);
            btnRejectChatQueue = itemView.findViewById(R.id.btnRejectChatQueue);
        }
    }

    /**
     * Implemented by RapoChatQueueDialogFragment. getQueueOrder is 0 for oldest first, 1 for
     * newest first.
     */
    public interface ChatQueueCallback {
        void chatQueueActionClick(RapoChatQueue chatQueue, String action);
        void onChatItemClick(RapoChatQueue chatQueue);
        int getQueueOrder();
    }
}
