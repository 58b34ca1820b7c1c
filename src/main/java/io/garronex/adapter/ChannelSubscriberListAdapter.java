/*
 * Binds a list of Subscriber objects to rows of a RecyclerView, showing each one's logo or a
 * tinted initial letter, a presence ring, and a status colour strip. The row's subscription type
 * decides which accept, reject and delete buttons and which popup menu appear. Button taps and
 * menu picks are passed to the hosting context, which is cast to SubscriberChannelList, so the
 * adapter only works when that activity is its context. The popup path shares the selSubscriber
 * field: it is set when the menu opens and cleared when the menu is dismissed.
 */
package io.garronex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.SubscriberChannelList;
import io.garronex.model.Subscriber;
import io.garronex.util.SessionManager;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;

public class ChannelSubscriberListAdapter extends RecyclerView.Adapter<ChannelSubscriberListAdapter.SubscriberViewHolder> {

    Context mContext;
    List<Subscriber> subscriberList;
    /**
     * Subscriber whose popup menu is open, read by PopupMenuItemClickHandler; null once the menu
     * is dismissed.
     */
    private Subscriber selSubscriber;
    private PopupMenu popupMenu;
    private SharedPreferences mSession;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Colour strings for the letter badges, read once from resources and reused by position for
     * every row.
     */
    private String[] colors;

    public ChannelSubscriberListAdapter(Context context, List<Subscriber> list) {
        this.mContext = context;
        // Must not be empty, because binding a row without a logo takes a position modulo its
        // length.
        colors = mContext.getResources().getStringArray(R.array.colors);
        this.subscriberList = list;
        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
    }

    @Override
    public SubscriberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_subscriber_item, viewGroup, false);
        return new SubscriberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubscriberViewHolder holder, int position) {
        // Final so the click listeners created below capture the subscriber for this position.
        final Subscriber subscriber = subscriberList.get(position);

        // A bitmap 0 or 1 pixels wide counts as no logo, so the initial-letter badge is shown
        // instead.
        if (subscriber.getLogo() != null && subscriber.getLogo().getWidth() > 1) {
            holder.imgPhoto.setVisibility(View.VISIBLE);
            holder.txtImgDefault.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(subscriber.getLogo());
        } else {
            holder.txtImgDefault.setVisibility(View.VISIBLE);
            // Takes the first character of the name, so it requires a non-empty name; an empty one
            // throws StringIndexOutOfBoundsException.
            holder.txtImgDefault.setText(subscriber.getName().substring(0, 1));
            // Wraps the position into the colour array. With 5 colours, position 3 keeps index 3
            // and position 7 becomes 7 % 5 = 2, so badges repeat the palette every 5 rows.
            int colorIndex = position >= colors.length ? position % colors.length : position;
            // parseColor throws IllegalArgumentException on a malformed string; SRC mode paints
            // the badge background entirely in the chosen colour.
            holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);
        }

        //check subscription status
        if (subscriber.getSubType() == 0) {
            // Type 0 shows accept and reject and hides the last-message panel. Each branch sets
            // both panels because holders are recycled and would otherwise keep the previous row's
            // layout.
            holder.colorCode.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_tab_new));

            holder.panelSubscriptionActions.setVisibility(View.VISIBLE);
            holder.btnAccept.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.GONE);

            holder.panelSubscriptionLastMsg.setVisibility(View.GONE);
        } else if (subscriber.getSubType() == 1) {
            // Type 1 shows only the last-message panel. The buttons inside the hidden action panel
            // keep whatever visibility they last had.
            holder.colorCode.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_tab_approved));

            holder.panelSubscriptionActions.setVisibility(View.GONE);
            holder.panelSubscriptionLastMsg.setVisibility(View.VISIBLE);
        } else if (subscriber.getSubType() >= 2) {
            // Types 2 and above show accept and delete but not reject. Negative types match no
            // branch and leave the recycled views unchanged.
            holder.colorCode.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_restricted));

            holder.panelSubscriptionActions.setVisibility(View.VISIBLE);
            holder.btnAccept.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.VISIBLE);

            holder.panelSubscriptionLastMsg.setVisibility(View.GONE);
        }

        //check online status
        if (subscriber.getOnlineStatus() == 0) {
            // Status 0 clears the ring, 2 and 3 share the live ring, and 1 uses the away ring. Any
            // other value keeps the recycled background.
            holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
        } else if (subscriber.getOnlineStatus() == 2 || subscriber.getOnlineStatus() == 3) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
        } else if (subscriber.getOnlineStatus() == 1) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
        }

        holder.txtName.setText(subscriber.getName());
        // The last-message text is always cleared on bind, so a recycled row never shows another
        // subscriber's text.
        holder.txtLastMsg.setText("");

        // Listeners are replaced on every bind so they act on this row's subscriber. The cast
        // throws ClassCastException if the context is not SubscriberChannelList.
        holder.btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SubscriberChannelList) mContext).acceptSubscriberRequest(subscriber);
            }
        });

        holder.btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SubscriberChannelList) mContext).rejectSubscriberRequest(subscriber);
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SubscriberChannelList) mContext).deleteSubscriberRequest(subscriber);
            }
        });

        // The tag carries the subscriber to SubscriberMenuClickHandler, which reads it back when
        // the menu icon is tapped.
        holder.imgMenu.setTag(subscriber);
        holder.imgMenu.setOnClickListener(new SubscriberMenuClickHandler());
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return subscriberList == null ? 0 : subscriberList.size();
    }

    /**
     * Caches the row's child views once per holder so binding avoids repeated findViewById calls.
     */
    class SubscriberViewHolder extends RecyclerView.ViewHolder {
        View row;
        TextView txtName, txtImgDefault;
        TextView txtLastMsg, labelTyping, txtLastMsgTime, txtUnReadMsgCount;
        ImageView imgPhoto, msgType, imgIndicator, statusMsgType;
        ImageView imgMenu;
        Button btnAccept, btnReject, btnDelete;
        View colorCode;
        LinearLayout panelSubscriptionActions, panelSubscriptionLastMsg;

        public SubscriberViewHolder(View itemView) {
            super(itemView);

            this.row = itemView;

            panelSubscriptionLastMsg = (LinearLayout) row.findViewById(R.id.panelSubscriberLastMsg);
            panelSubscriptionActions = (LinearLayout) row.findViewById(R.id.panelSubscriberActions);

            imgMenu = (ImageView) itemView.findViewById(R.id.btnSubscriberMenu);
            btnAccept = (Button) itemView.findViewById(R.id.btnAcceptSubscription);
            btnReject = (Button) itemView.findViewById(R.id.btnRejectSubscription);
            btnDelete = (Button) itemView.findViewById(R.id.btnDeleteSubscription);

            colorCode = itemView.findViewById(R.id.channelIndicator);

            imgPhoto = (ImageView) itemView.findViewById(R.id.img_subscriber);
            txtImgDefault = (TextView) itemView.findViewById(R.id.txtSubscriberDefault);
            imgIndicator = (ImageView) itemView.findViewById(R.id.imgIndicator);
            txtName = (TextView) itemView.findViewById(R.id.txt_subscriber_name);
            txtLastMsg = (TextView) itemView.findViewById(R.id.txt_subscriber_last_msg);
            txtLastMsgTime = (TextView) itemView.findViewById(R.id.txt_last_msg_time);
            txtUnReadMsgCount = (TextView) itemView.findViewById(R.id.txt_unread_msg_count);
            msgType = (ImageView) itemView.findViewById(R.id.img_msg_type_icon);
            statusMsgType = (ImageView) itemView.findViewById(R.id.img_msg_status);
            labelTyping = (TextView) itemView.findViewById(R.id.labelTypingStatus);
        }
    }

    private class SubscriberMenuClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Stores the tapped row's subscriber in the shared field that the item click handler
            // later reads.
            selSubscriber = (Subscriber) v.getTag();

            popupMenu = new PopupMenu(mContext, v);
            // Picks the menu resource by the same subscription-type split used when binding. A
            // negative type inflates nothing and shows an empty menu.
            if (selSubscriber.getSubType() == 0) {
                popupMenu.getMenuInflater().inflate(R.menu.menu_subscriber_new, popupMenu.getMenu());
            } else if (selSubscriber.getSubType() == 1) {
                popupMenu.getMenuInflater().inflate(R.menu.menu_subscriber_approve, popupMenu.getMenu());
            } else if (selSubscriber.getSubType() >= 2) {
                popupMenu.getMenuInflater().inflate(R.menu.menu_subscriber_reject, popupMenu.getMenu());
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenuItemClickHandler());
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    selSubscriber = null;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Sends the chosen menu action for selSubscriber to the same three host methods the row
     * buttons use. Returning false reports the click as not consumed.
     */
    private class PopupMenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_channel_subscriber_accept:
                    ((SubscriberChannelList) mContext).acceptSubscriberRequest(selSubscriber);
                    break;
                case R.id.action_channel_subscriber_reject:
                    ((SubscriberChannelList) mContext).rejectSubscriberRequest(selSubscriber);
                    break;
                case R.id.action_channel_subscriber_delete:
                    ((SubscriberChannelList) mContext).deleteSubscriberRequest(selSubscriber);
                    break;
            }
            return false;
        }
    }

    /**
     * Builds a comma-joined list from the text after the first underscore of each entry. For
     * example, ["a_Bob","b_Ann"] gives "Bob,Ann". An entry without an underscore throws inside the
     * try, which ends the loop but keeps the names already collected.
     */
    private String getTypingStr(JSONArray typing) {
        StringBuilder stringBuilder = new StringBuilder();
        if (typing != null) {
            try {
                for (int i = 0; i < typing.length(); i++) {
                    stringBuilder.append(typing.getString(i).split("_")[1] + ",");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Drops the trailing comma. Returns null when nothing was collected, including for a null
        // array.
        return stringBuilder.length() > 1 ? stringBuilder.substring(0, stringBuilder.length() - 1) : null;
    }
}
