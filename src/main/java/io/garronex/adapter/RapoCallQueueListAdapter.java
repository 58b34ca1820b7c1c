/*
 * Binds each RapoCallQueue to a rapo_call_queue_list_item row and passes button taps to the
 * CallQueueCallback given at construction. On every bind it works out a display name and chooses
 * between the caller's thumbnail and a coloured initials badge. It also looks up the page through
 * RapoChannelDAO for its colour and formats the start time. The list is kept by reference, not
 * copied, so the owner changes it and then notifies the adapter.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.RapoCallQueue;
import io.garronex.model.RapoCallQueueUser;
import io.garronex.model.RapoChannelPage;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Calls waiting behind the active one (new, received or on hold): the caller, channel and page,
 * status and start time. Answer/resume goes to callQueueActionHandler with action 1, end to
 * callEndHandler.
 */
public class RapoCallQueueListAdapter extends RecyclerView.Adapter<RapoCallQueueListAdapter.CallQueueHolder> {

    private Context mContext;
    private RapoChannelDAO channelDAO;
    private String loggedInUserId;
    private List<RapoCallQueue> callQueueList;
    private CallQueueCallback callQueueCallback;
    private String colors[];
    /**
     * Parses the start time returned by Helper.getDateStr; timeFormat then shows only the 12-hour
     * clock time, with no day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public RapoCallQueueListAdapter(Context context, RapoChannelDAO channelDAO, String loggedInUserId, List<RapoCallQueue> callQueueList, CallQueueCallback callQueueCallback) {
        this.mContext = context;
        this.channelDAO = channelDAO;
        this.loggedInUserId = loggedInUserId;
        this.callQueueList = callQueueList;
        this.callQueueCallback = callQueueCallback;
        colors = mContext.getResources().getStringArray(R.array.colors);
    }

    @NonNull
    @Override
    public CallQueueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rapo_call_queue_list_item, parent, false);
        return new CallQueueHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CallQueueHolder holder, int position) {
        final RapoCallQueue queue = callQueueList.get(position);
        // A call the logged-in user placed is labelled with the other participants.
        String name = queue.getUserName();
        // Example: for a call this user placed with members self, B and C, the row reads "B, C".
        // If no one else is listed, the caller's own name stays.
        if (loggedInUserId != null && loggedInUserId.equals(queue.getUserId())) {
            StringBuilder others = new StringBuilder();
            for (RapoCallQueueUser user : queue.getCallQueueUserList()) {
                if (loggedInUserId.equals(user.getUserId())) continue;
                // The separator is added only after a name has been appended, so the text never
                // starts with a comma.
                others.append(others.length() > 0 ? ", " : "").append(user.getName());
            }
            if (others.length() > 0) name = others.toString();
        }
        holder.txtCallUserName.setText(name);
        // A bitmap of width 0 counts as no photo, and the initials badge is used instead.
        if (queue.getUserThumbnail() != null && queue.getUserThumbnail().getWidth() > 0) {
            holder.imgCallUser.setVisibility(View.VISIBLE);
            holder.labelCallUserInit.setVisibility(View.GONE);
            holder.imgCallUser.setImageBitmap(queue.getUserThumbnail());
        } else {
            holder.imgCallUser.setVisibility(View.GONE);
            holder.labelCallUserInit.setVisibility(View.VISIBLE);
            holder.labelCallUserInit.setText(Helper.getFirstTwoChars(name));
            // The queue's own colour is used when it has at least seven characters, as in
            // "#RRGGBB". Otherwise the palette colour for this position is used; for example,
            // position 7 with five colours gives colors[2].
            String color = queue.getUserColor() != null && queue.getUserColor().length() >= 7 ? queue.getUserColor() : colors[position % colors.length];
            holder.labelCallUserInit.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
        }
        // With no channel title the whole line is blank, even if a page title exists.
        holder.txtCallPageTitle.setText(queue.getChannelTitle() != null ? queue.getChannelTitle() + " / " + queue.getPageTitle() : "");
        // The page colour marks which page the call came in on, when the page is stored locally.
        RapoChannelPage page = queue.getPageKey() != null ? channelDAO.getRapoChannelPageByKey(queue.getPageKey()) : null;
        if (page != null && page.getColorCode() != null && page.getColorCode().length() >= 7)
            holder.txtCallPageTitle.setTextColor(Color.parseColor(page.getColorCode()));

        // Any status other than "hold" (case ignored), including new and received, is shown as
        // Waiting.
        boolean onHold = "hold".equalsIgnoreCase(queue.getCallStatus());
        holder.txtCallStatus.setText(onHold ? "Hold" : "Waiting");
        holder.txtCallStatus.setTextColor(ContextCompat.getColor(mContext, onHold ? R.color.clr_call_hold : R.color.clr_call_active));
        try {
            // A missing or unparseable start time leaves the time blank instead of failing the
            // bind.
            holder.txtCallTime.setText(timeFormat.format(sdf.parse(Helper.getDateStr(queue.getStartTime()))));
        } catch (Exception e) {
            holder.txtCallTime.setText("");
        }

        holder.btnAcceptCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound queue item is captured, so a tap acts on the call shown in this row; 1
                // is the answer/resume action.
                callQueueCallback.callQueueActionHandler(queue, 1);
            }
        });
        holder.btnEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callQueueCallback.callEndHandler(queue);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return callQueueList == null ? 0 : callQueueList.size();
    }

    class CallQueueHolder extends RecyclerView.ViewHolder {
        ImageView imgCallUser, btnAcceptCall, btnEndCall;
        TextView labelCallUserInit, txtCallUserName, txtCallPageTitle, txtCallStatus, txtCallTime;

        public CallQueueHolder(@NonNull View itemView) {
            super(itemView);
            imgCallUser = itemView.findViewById(R.id.imgCallUser);
            labelCallUserInit = itemView.findViewById(R.id.labelCallUserInit);
            txtCallUserName = itemView.findViewById(R.id.txtCallUserName);
            txtCallPageTitle = itemView.findViewById(R.id.txtCallPageTitle);
            txtCallStatus = itemView.findViewById(R.id.txtCallStatus);
            txtCallTime = itemView.findViewById(R.id.txtCallTime);
            btnAcceptCall = itemView.findViewById(R.id.btnAcceptCall);
            btnEndCall = itemView.findViewById(R.id.btnEndCall);
        }
    }

    /**
     * Implemented by RapoCallQueueDialogFragment: action 1 activates the call, callEndHandler ends it.
     */
    public interface CallQueueCallback {
        void callQueueActionHandler(RapoCallQueue queue, int action);
        void callEndHandler(RapoCallQueue queue);
    }
}
