/*
 * Shows a conversation's users as RecyclerView rows in one of two modes chosen at construction. In
 * member mode each row shows the user's name, or "You" for the logged-in user. In typing mode
 * names are hidden and a typing label marks users whose open flag is 2. Each row shows the user's
 * thumbnail or, failing that, two initials on a background tinted with the user's colour code. The
 * photo ring and window panel are then styled from the user's status and open flag. Taps on a row
 * are forwarded with that row's user to the RapoChatUserHandler the caller supplies.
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
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.util.List;

public class RapoChatActiveMemberAdapter extends RecyclerView.Adapter<RapoChatActiveMemberAdapter.ActiveContactHolder>{
	
	private Context mContext;
	private String loggedInUserId;
	private List<RapoChatUser> channelConversationUsers;
	private boolean isForTyping = false;
	private RapoChatUserHandler rapoChatUserHandler;

	public RapoChatActiveMemberAdapter(Context ctx, String loggedInUserId, List<RapoChatUser> channelConversationUsers, boolean isForTyping, RapoChatUserHandler chatUserHandler) {
		this.mContext = ctx;
		this.loggedInUserId = loggedInUserId;
		this.channelConversationUsers = channelConversationUsers;
		this.isForTyping = isForTyping;	
		this.rapoChatUserHandler = chatUserHandler;
	}
	
	@Override
	public ActiveContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view	= LayoutInflater.from(parent.getContext()).inflate(R.layout.group_online_member_item, parent, false);
		return new ActiveContactHolder(view);
	}

	@Override
	public void onBindViewHolder(ActiveContactHolder holder, int position) {
		final RapoChatUser channelConversationUser = channelConversationUsers.get(position); 
		// A bitmap 1 pixel wide or narrower counts as no photo. For example, a 1-pixel-wide
		// thumbnail falls back to initials.
		if(channelConversationUser.getThumbnail() !=null && channelConversationUser.getThumbnail().getWidth() > 1){
			holder.activeContactPhoto.setImageBitmap(channelConversationUser.getThumbnail());
			holder.activeContactPhoto.setVisibility(View.VISIBLE);
			holder.txtConvUserDefault.setVisibility(View.GONE);
		}else{
			holder.activeContactPhoto.setVisibility(View.GONE);
			String userDefaultLabel = Helper.getFirstTwoChars(channelConversationUser.getUserName());
			holder.txtConvUserDefault.setText(userDefaultLabel);
			holder.txtConvUserDefault.setVisibility(View.VISIBLE);
			if(channelConversationUser.getColorCode() != null){
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse,
				// such as one without a leading "#".
				holder.txtConvUserDefault.getBackground().setColorFilter(Color.parseColor(channelConversationUser.getColorCode()), PorterDuff.Mode.SRC);
			}
		}
		
		// status: 0 offline, 2/3 live, 1 away
		if(channelConversationUser.getStatus() == 0){
			// Offline users get no ring and no window panel highlight.
			holder.activeContactPhoto.setBackgroundResource(android.R.color.transparent);
			holder.item.setVisibility(View.VISIBLE);
			holder.panelWindowStatus.setBackgroundResource(android.R.color.transparent);
			
		}else if(channelConversationUser.getStatus() == 2 || channelConversationUser.getStatus() == 3){
			// For live users any open flag of 1 or more highlights the window, so 2 also counts.
			// Away users below need exactly 1, so an away user with flag 2 gets a transparent
			// panel. Statuses outside 0 to 3 change neither background.
			if(channelConversationUser.getIsOpen() >= 1){
				holder.panelWindowStatus.setBackgroundResource(R.drawable.bg_live_window);
			}else{
				holder.panelWindowStatus.setBackgroundResource(android.R.color.transparent);
			}
			holder.activeContactPhoto.setBackgroundResource(R.drawable.bg_live);
			holder.item.setVisibility(View.VISIBLE);
			
		}else if(channelConversationUser.getStatus() == 1){
			if(channelConversationUser.getIsOpen() == 1){
				holder.panelWindowStatus.setBackgroundResource(R.drawable.bg_away_window);
			}else{
				holder.panelWindowStatus.setBackgroundResource(android.R.color.transparent);
			}
			holder.activeContactPhoto.setBackgroundResource(R.drawable.bg_away);
			holder.item.setVisibility(View.VISIBLE);
			
		}	
		
		if(isForTyping){
			// In typing mode an open flag of exactly 2 shows the typing label. Values 0 and 1 hide
			// it.
			if(channelConversationUser.getIsOpen() == 2){
				holder.activeContactTyping.setVisibility(View.VISIBLE);
			}else{
				holder.activeContactTyping.setVisibility(View.GONE);
			}
			holder.labelRapoUserName.setVisibility(View.GONE);
		}else{
			// If a user key is null, equals throws NullPointerException.
			if(channelConversationUser.getUserKey().equals(loggedInUserId)){
				holder.labelRapoUserName.setText("You");
			}else{
				holder.labelRapoUserName.setText(channelConversationUser.getUserName());
			}
			holder.labelRapoUserName.setVisibility(View.VISIBLE);
		}	
		
		holder.item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener captures this row's user object rather than its position.
				rapoChatUserHandler.onChatUserClick(channelConversationUser);
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty, giving zero rows instead of a NullPointerException.
		return (channelConversationUsers == null)?0:channelConversationUsers.size();
	}
	
	class ActiveContactHolder extends RecyclerView.ViewHolder  {
		ImageView activeContactPhoto;
		TextView activeContactTyping, labelRapoUserName, txtConvUserDefault;
		View item;
		RelativeLayout panelWindowStatus;
	 
		public ActiveContactHolder(View itemView) {
			super(itemView);
			// The whole row view is kept, so the visibility changes and the click listener apply
			// to the entire row.
			item                    = itemView;
			panelWindowStatus       = itemView.findViewById(R.id.panelWindowStatus);
			activeContactPhoto		= itemView.findViewById(R.id.imgOnlineMember);
			activeContactTyping		= itemView.findViewById(R.id.labelMemberTyping);
			txtConvUserDefault = itemView.findViewById(R.id.txtConvUserDefault);
			labelRapoUserName = itemView.findViewById(R.id.labelRapoUserName);
		}
	}
	
	/**
	 * Receives the user of the row the user tapped.
	 */
	public interface RapoChatUserHandler {
		public void onChatUserClick(RapoChatUser rapoChatUser);
	}

}
