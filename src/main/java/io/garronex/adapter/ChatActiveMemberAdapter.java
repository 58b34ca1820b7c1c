/*
 * Binds channel conversation users to small avatar rows, showing a photo or a tinted text
 * fallback, a presence ring, a window-status frame and a typing label. Presence codes 0 to 3 drive
 * both the ring and whether the row is shown. Offline users stay in the adapter's list and count
 * but their row view is hidden. The list is read by position and never changed here.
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

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.ChannelConversationUser;
import io.garronex.util.Helper;

import java.util.List;

public class ChatActiveMemberAdapter extends RecyclerView.Adapter<ChatActiveMemberAdapter.ActiveContactHolder> {

    private Context mContext;
    private List<ChannelConversationUser> channelConversationUsers;

    public ChatActiveMemberAdapter(Context applicationContext, List<ChannelConversationUser> channelConversationUsers) {
        this.mContext = applicationContext;
        this.channelConversationUsers = channelConversationUsers;
    }

    @Override
    public ActiveContactHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_online_member_item, viewGroup, false);
        return new ActiveContactHolder(view);
    }

    @Override
    public void onBindViewHolder(ActiveContactHolder holder, int position) {

        ChannelConversationUser conversationUser = channelConversationUsers.get(position);

        // A thumbnail 0 or 1 pixels wide counts as missing, and the two-character text fallback is
        // shown instead.
        if(conversationUser.getPhotoThumbnail()!=null && conversationUser.getPhotoThumbnail().getWidth() > 1 ){
            holder.activeContactPhoto.setImageBitmap(conversationUser.getPhotoThumbnail());
            holder.txtConvUserDefault.setVisibility(View.GONE);
        }else{
            holder.txtConvUserDefault.setText(Helper.getFirstTwoChars(conversationUser.getName()));
            holder.txtConvUserDefault.setVisibility(View.VISIBLE);
            // Without a colour code the tint is left as is, so a recycled badge keeps the previous
            // user's colour. A malformed code makes parseColor throw.
            if(conversationUser.getColorCode()!=null)
                holder.txtConvUserDefault.getBackground().setColorFilter(Color.parseColor(conversationUser.getColorCode()), PorterDuff.Mode.SRC);
        }

        // status: 0 offline, 1 away, 2 online, 3 typing
        if (conversationUser.getStatus() == 0) {
            // Offline rows are hidden with GONE instead of removed, so they still occupy a
            // position. Their window-status background is not reset here.
            holder.activeContactPhoto.setBackgroundResource(android.R.color.transparent);
            holder.item.setVisibility(View.GONE);

        } else if (conversationUser.getStatus() == 2 || conversationUser.getStatus() == 3) {
            // Window status 1 draws a live frame behind the avatar; any other value clears it.
            if (conversationUser.getWindowStatus() == 1) {
                holder.panelWindowStatus.setBackgroundResource(R.drawable.bg_live_window);
            } else {
                holder.panelWindowStatus.setBackgroundResource(android.R.color.transparent);
            }
            holder.activeContactPhoto.setBackgroundResource(R.drawable.bg_live);
            holder.item.setVisibility(View.VISIBLE);
        } else if (conversationUser.getStatus() == 1) {
            // Away users get the away frame when window status is 1, mirroring the online branch
            // with away drawables.
            if (conversationUser.getWindowStatus() == 1) {
                holder.panelWindowStatus.setBackgroundResource(R.drawable.bg_away_window);
            } else {
                holder.panelWindowStatus.setBackgroundResource(android.R.color.transparent);
            }
            holder.activeContactPhoto.setBackgroundResource(R.drawable.bg_away);
            holder.item.setVisibility(View.VISIBLE);
        }

        // Checked on its own so status 3 gets both the live ring above and the typing label. For
        // statuses outside 0 to 3, only this label is updated.
        if (conversationUser.getStatus() == 3) {
            holder.activeContactTyping.setVisibility(View.VISIBLE);
        } else {
            holder.activeContactTyping.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return channelConversationUsers == null ? 0 : channelConversationUsers.size();
    }

    /**
     * Holds the avatar, typing label, fallback text and frame panel found once per inflated row.
     * The root view is kept so binding can hide the whole row.
     */
    class ActiveContactHolder extends RecyclerView.ViewHolder {

        ImageView activeContactPhoto;
        TextView activeContactTyping, txtConvUserDefault;
        View item;
        RelativeLayout panelWindowStatus;

        public ActiveContactHolder(View itemView) {
            super(itemView);
            item = itemView;
            panelWindowStatus = (RelativeLayout) itemView.findViewById(R.id.panelWindowStatus);
            activeContactPhoto = (ImageView) itemView.findViewById(R.id.imgOnlineMember);
            activeContactTyping = (TextView) itemView.findViewById(R.id.labelMemberTyping);
            txtConvUserDefault = (TextView) itemView.findViewById(R.id.txtConvUserDefault);
        }
    }
}
