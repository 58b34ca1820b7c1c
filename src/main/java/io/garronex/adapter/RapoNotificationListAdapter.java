/*
 * Turns each Notification's JSON data into a row. The row shows the channel name as its title and
 * a sentence chosen from the type and from whether the signed-in user created the request. It also
 * shows coloured initials and two buttons whose labels and callback follow the same ownership
 * test. The colour is taken from the notification's color_code, then from the locally stored
 * channel, then from a fixed default. Data that cannot be parsed blanks the row and detaches both
 * buttons.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.Notification;
import io.garronex.model.RapoChannel;
import io.garronex.util.Helper;

import java.util.List;

import org.json.JSONObject;

/**
 * Pending requests and invitations. Requests to the user (agentrequest, circlerequest) and team
 * invitations are accepted (1) or declined (0) through notificationActionClick; requests the user
 * sent (cr_by is the user) are withdrawn (1) or cleared (0) through joinRequestActionHandler.
 */
public class RapoNotificationListAdapter extends RecyclerView.Adapter<RapoNotificationListAdapter.NotificationHolder> {

    private Context mContext;
    /**
     * Compared with the data's cr_by to decide whether a row is the user's own request; when it is
     * null, every row counts as someone else's.
     */
    private String loggedInUserId;
    private RapoChannelDAO channelDAO;
    private List<Notification> notificationList;
    private NotificationCallBack notificationCallBack;

    public RapoNotificationListAdapter(Context context, String loggedInUserId, RapoChannelDAO channelDAO, List<Notification> notificationList, NotificationCallBack notificationCallBack) {
        this.mContext = context;
        this.loggedInUserId = loggedInUserId;
        this.channelDAO = channelDAO;
        this.notificationList = notificationList;
        this.notificationCallBack = notificationCallBack;
    }

    @NonNull
    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rapo_notification_list_item, parent, false);
        return new NotificationHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationHolder holder, int position) {
        final Notification notification = notificationList.get(position);
        try {
            // notification.getData() must hold a JSON object string; anything else throws, and the
            // catch below blanks the row.
            JSONObject data = new JSONObject(notification.getData());
            String chName = data.optString("chname", "");
            String userName = data.optString("cr_name", "");
            // Computed once and captured by both click listeners, so labels and actions always
            // agree.
            final boolean ownRequest = loggedInUserId != null && loggedInUserId.equals(data.optString("cr_by"));
            String type = notification.getType() != null ? notification.getType() : "";
            String title;
            // The order of checks matters: a team invitation wins even when cr_by is the user, and
            // ownership wins over the request types, so an agentrequest the user sent reads as
            // pending.
            if (type.equals("ChannelTeamInvitation")) {
                title = "You are invited to join a team of " + chName;
            } else if (ownRequest) {
                title = "Your request to join " + chName + " is pending";
            } else if (type.equals("agentrequest")) {
                title = userName + " wants to join " + chName + " as an agent";
            } else if (type.equals("circlerequest")) {
                title = userName + " wants to join a circle of " + chName;
            } else {
                // Unknown types show the raw type string as the message.
                title = type;
            }
            // The title line is the channel name for every type; the sentence goes in the message
            // line.
            holder.txtNotificationTitle.setText(chName);
            holder.txtNotificationMsg.setText(title);
            // Initials come from the channel for the user's own requests or when cr_name is
            // missing, and from the requester's name otherwise.
            holder.labelNotificationInit.setText(Helper.getFirstTwoChars(ownRequest || userName.length() == 0 ? chName : userName));
            String color = data.optString("color_code", "");
            // A missing or shorter-than-7 color_code is not used; the channel stored locally under
            // chkey is tried next.
            if (color.length() < 7) {
                RapoChannel channel = channelDAO.getRapoChannelByKey(data.optString("chkey"));
                // #336699 is the last fallback when neither the notification nor the stored
                // channel has a long enough code.
                color = channel != null && channel.getColorCode() != null && channel.getColorCode().length() >= 7 ? channel.getColorCode() : "#336699";
            }
            // SRC mode makes the label background take the chosen colour outright.
            holder.labelNotificationInit.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
            // Both kinds of row share the same buttons, relabelled on each bind because holders
            // are recycled.
            holder.btnNotificationAccept.setText(ownRequest ? "Withdraw" : "Accept");
            holder.btnNotificationDecline.setText(ownRequest ? "Clear" : "Decline");
            holder.btnNotificationAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ownRequest) notificationCallBack.joinRequestActionHandler(notification, 1);
                    else notificationCallBack.notificationActionClick(notification, 1);
                }
            });
            holder.btnNotificationDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ownRequest) notificationCallBack.joinRequestActionHandler(notification, 0);
                    else notificationCallBack.notificationActionClick(notification, 0);
                }
            });
        } catch (Exception e) {
            // Clearing the texts and listeners stops a recycled holder from showing the previous
            // row's notification or acting on it.
            e.printStackTrace();
            holder.txtNotificationTitle.setText("");
            holder.txtNotificationMsg.setText("");
            holder.labelNotificationInit.setText("");
            holder.btnNotificationAccept.setOnClickListener(null);
            holder.btnNotificationDecline.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return notificationList == null ? 0 : notificationList.size();
    }

    class NotificationHolder extends RecyclerView.ViewHolder {
        TextView labelNotificationInit, txtNotificationTitle, txtNotificationMsg;
        Button btnNotificationAccept, btnNotificationDecline;

        public NotificationHolder(@NonNull View itemView) {
            super(itemView);
            labelNotificationInit = itemView.findViewById(R.id.labelNotificationInit);
            txtNotificationTitle = itemView.findViewById(R.id.txtNotificationTitle);
            txtNotificationMsg = itemView.findViewById(R.id.txtNotificationMsg);
            btnNotificationAccept = itemView.findViewById(R.id.btnNotificationAccept);
            btnNotificationDecline = itemView.findViewById(R.id.btnNotificationDecline);
        }
    }

    /**
     * Implemented by RapoNotificationsDialogFragment. getNotificationOrder is its sort order
     * (0 oldest first, 1 newest first).
     */
    public interface NotificationCallBack {
        void notificationActionClick(Notification notification, int action);
        void joinRequestActionHandler(Notification notification, int action);
        int getNotificationOrder();
    }
}
