package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;

import io.garronex.R;
import io.garronex.RapoChatList;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatMessage;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Conversation list rows. Each row shows the other participants, the last message, an unread count
 * and a relative timestamp.
 */
public class RapoChatListAdapter extends RecyclerView.Adapter<RapoChatListAdapter.RapoChatListItemHolder>{

	private Context mContext; 
	private LayoutInflater inflater;
	private List<RapoChat> rapoChatList = new ArrayList<RapoChat>();
	private RapoChatCallback rapoChatCallback;
	private RTApi rtApi;
	private RTManager rtManager;
	private String loggedInUserId; 
	/**
	 * Parses the string returned by Helper.getDateStr. If that string does not match this pattern,
	 * a ParseException is thrown and caught in onBindViewHolder after part of the row is bound.
	 * SimpleDateFormat is not thread-safe, and these instances are reused on every bind.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

	public RapoChatListAdapter(Context context, String loggedInUserKey, List<RapoChat> rapoChatList, RapoChatCallback callback){
		this.mContext = context;
		this.loggedInUserId = loggedInUserKey;
		this.rapoChatList = rapoChatList;
		this.rapoChatCallback = callback;
		inflater = LayoutInflater.from(mContext);
		// The context must be a RapoChatList activity, because the rich-text proxy and media
		// factory need it. Any other context throws ClassCastException during construction.
		RapoChatList chatListActivity = (RapoChatList) context;
		rtApi = new RTApi(context, new RTProxyImpl(chatListActivity), new RTMediaFactoryImpl(chatListActivity, true));
		rtManager = new RTManager(rtApi, null);
	}

	@Override
	public RapoChatListItemHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View itemView = inflater.inflate(R.layout.conversation_list_item, parent, false);
		return new RapoChatListItemHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RapoChatListItemHolder holder, int position) {
		// Any exception during binding is only printed. The row keeps whatever was bound before
		// the failure plus the holder's earlier contents.
		try{
			final RapoChat rapoChat = rapoChatList.get(position);
			List<RapoChatUser> rapoChatUserList = new ArrayList<RapoChatUser>();
			// The logged-in user is left out, so the list holds only the other participants.
			for(RapoChatUser chatUser:rapoChat.getRapoChatUserList()){
				if(chatUser.getUserKey().equals(loggedInUserId))continue;
				rapoChatUserList.add(chatUser);
			}
			// A conversation with no other participants is labelled "You".
			if(rapoChatUserList.size() == 0){
				holder.txtImgDefault.setText("You");
			}else if(rapoChatUserList.size() == 1){
				holder.panelUserList1.setVisibility(View.VISIBLE);
				holder.panelUserList2.setVisibility(View.GONE);
				holder.panelUserList3.setVisibility(View.GONE);
				holder.panelUserList4.setVisibility(View.GONE);
				if(rapoChatUserList.get(0).getThumbnail() !=null && rapoChatUserList.get(0).getThumbnail().getWidth() > 1){
					holder.imgPhoto.setVisibility(View.VISIBLE);
					holder.panelPageInit.setVisibility(View.GONE);
					holder.imgPhoto.setImageBitmap(rapoChatUserList.get(0).getThumbnail());
				}else{
					holder.imgPhoto.setVisibility(View.GONE);
					holder.panelPageInit.setVisibility(View.VISIBLE);
					String txt = Helper.getFirstTwoChars(rapoChatUserList.get(0).getUserName());
					holder.txtImgDefault.setText(txt);
					String colorCode = "#336699";
					// Only codes of up to 7 characters, such as "#RRGGBB", are used. A 9-character
					// "#AARRGGBB" code falls back to #336699.
					if(rapoChatUserList.get(0).getColorCode()!=null && rapoChatUserList.get(0).getColorCode().length() <= 7){
						colorCode = rapoChatUserList.get(0).getColorCode();
					}
					holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC);
				}
				holder.txtName.setText(rapoChatUserList.get(0).getUserName());

				// A conversation with status 2 shows its name in bold italic dark red. Any other
				// status shows bold black.
				if(rapoChat.getStatus() == 2){
					holder.txtName.setTypeface(holder.txtName.getTypeface(), Typeface.BOLD_ITALIC);	
					holder.txtName.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_red));
				}else{
					holder.txtName.setTypeface(holder.txtName.getTypeface(), Typeface.BOLD);
					holder.txtName.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackText));
				}

				if(rapoChat.getUnreadCount() > 0){
					holder.txtUnReadMsgCount.setVisibility(View.VISIBLE);
					holder.txtUnReadMsgCount.setText(""+rapoChat.getUnreadCount());
				}else{
					holder.txtUnReadMsgCount.setVisibility(View.GONE);
				}
			}
			
			if(rapoChat.getCountry()!=null && rapoChat.getCountry().length() > 0){
				holder.txtRequestFrom.setText("Country: " + rapoChat.getCountry());
				holder.txtRequestFrom.setVisibility(View.VISIBLE);
			}else{
				holder.txtRequestFrom.setVisibility(View.GONE);
			}
			Date stamp = sdf.parse(Helper.getDateStr(rapoChat.getLastUpdateDate()));

			// Yesterday at the current time. Only its calendar day matters for the comparison
			// below.
			Calendar threshold = Calendar.getInstance(TimeZone.getDefault());
			threshold.add(Calendar.DATE, -1);
			String dateStr = dateFormat.format(stamp).toString();
			// Formatting and reparsing with "d MMM yyyy" drops the time of day, so stamps are
			// compared by calendar day. A stamp from today at 9:05 shows "9:05 AM", one from the
			// previous day shows "Yesterday", and older ones keep the "d MMM yyyy" form.
			if(dateFormat.parse(dateFormat.format(stamp)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0){
				dateStr = timeFormat.format(stamp);
			}else if(dateFormat.parse(dateFormat.format(stamp)).compareTo(dateFormat.parse(dateFormat.format(threshold.getTime()))) == 0){
				dateStr = "Yesterday";
			}
			if(rapoChat.getRapoChatMessageList().size() > 0){
				// Sorts the chat's own message list in place, oldest first, each time the row is
				// bound.
				Collections.sort(rapoChat.getRapoChatMessageList(), RapoChatMessage.sortByTimestampAsc);
			}
			// A null or empty last message clears the text so a recycled row shows nothing stale.
			if(rapoChat.getLastMsgText()!=null && rapoChat.getLastMsgText().length() > 0){
				holder.txtLastMsg.setText(rapoChat.getLastMsgText());
			}else{
				holder.txtLastMsg.setText("");
			}
			holder.txtLastMsgTime.setText(dateStr);

			holder.myRapoItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hands the conversation bound on this pass to the callback.
					rapoChatCallback.onChatClick(rapoChat);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return rapoChatList.size();
	}


	public class RapoChatListItemHolder extends RecyclerView.ViewHolder {
		private LinearLayout myRapoItem;
		private	ImageView imgPhoto, msgType, statusMsgType, sepRowSeparator, btnDeleteTempConversation, imgContact2TL, imgContact2BR, imgContact3TL, imgContact3BL, imgContact3BR, imgContact4TL, imgContact4TR, imgContact4BL, imgContact4BR;
		private	TextView txtName, txtLastMsg, txtLastMsgTime, txtUnReadMsgCount, labelTyping, txtRequestFrom, txtImgDefault, labelUserDefaultBG, txtContactDefault2TL, txtContactDefault2BR, txtContactDefault3TL, txtContactDefault3BL, txtContactDefault3BR, txtContactDefault4TL,
				txtContactDefault4TR, txtContactDefault4BL, txtContactDefault4BR;
		private	LinearLayout panelUserList2, panelUserList3, panelUserList4;
		private	RelativeLayout panelUserList1, panelConversationExit, panelPageInit;
		private ImageView imgConversationExit, imgUserDefaultBG;

		public RapoChatListItemHolder(View itemView) {
			super(itemView);
			myRapoItem = itemView.findViewById(R.id.myRapoItem);
			panelConversationExit = itemView.findViewById(R.id.panelConversationExit);
			imgConversationExit = itemView.findViewById(R.id.imgConversationExit);
			
			panelUserList1 = itemView.findViewById(R.id.panelUserList1);
			imgPhoto = (ImageView) itemView.findViewById(R.id.img_contact);
			panelPageInit = itemView.findViewById(R.id.panelImgDefaultInit);
			txtImgDefault = itemView.findViewById(R.id.txtImgDefault);
			labelUserDefaultBG = itemView.findViewById(R.id.labelUserDefaultBG);
			imgUserDefaultBG = itemView.findViewById(R.id.imgUserDefaultBG);
			
			panelUserList2 = itemView.findViewById(R.id.panelUserList2);
			imgContact2TL = (ImageView) itemView.findViewById(R.id.imgContact2TL);
			txtContactDefault2TL = itemView.findViewById(R.id.txtContactDefault2TL);
			imgContact2BR = (ImageView) itemView.findViewById(R.id.imgContact2BR);
			txtContactDefault2BR = itemView.findViewById(R.id.txtContactDefault2BR);
			
			panelUserList3 = itemView.findViewById(R.id.panelUserList3);
			imgContact3TL = (ImageView) itemView.findViewById(R.id.imgContact3TL);
			txtContactDefault3TL = itemView.findViewById(R.id.txtContactDefault3TL);
			imgContact3BL = (ImageView) itemView.findViewById(R.id.imgContact3BL);
			txtContactDefault3BL = itemView.findViewById(R.id.txtContactDefault3BL);
			imgContact3BR = (ImageView) itemView.findViewById(R.id.imgContact3BR);
			txtContactDefault3BR = itemView.findViewById(R.id.txtContactDefault3BR);
			
			panelUserList4 = itemView.findViewById(R.id.panelUserList4);
			imgContact4TL = (ImageView) itemView.findViewById(R.id.imgContact4TL);
			txtContactDefault4TL = itemView.findViewById(R.id.txtContactDefault4TL);
			imgContact4TR = (ImageView) itemView.findViewById(R.id.imgContact4TR);
			txtContactDefault4TR = itemView.findViewById(R.id.txtContactDefault4TR);
			imgContact4BL = (ImageView) itemView.findViewById(R.id.imgContact4BL);
			txtContactDefault4BL = itemView.findViewById(R.id.txtContactDefault4BL);
			imgContact4BR = (ImageView) itemView.findViewById(R.id.imgContact4BR);
			txtContactDefault4BR = itemView.findViewById(R.id.txtContactDefault4BR);
			
			
			txtName = (TextView) itemView.findViewById(R.id.txt_contact_name);
			txtLastMsg = (TextView) itemView.findViewById(R.id.txt_contact_last_msg);
			txtLastMsgTime = (TextView) itemView.findViewById(R.id.txt_last_msg_time);
			txtUnReadMsgCount = (TextView) itemView.findViewById(R.id.txt_unread_msg_count);
			msgType = (ImageView) itemView.findViewById(R.id.img_msg_type_icon);
			statusMsgType = (ImageView) itemView.findViewById(R.id.img_msg_status);
			labelTyping = (TextView) itemView.findViewById(R.id.labelTypingStatus);
			txtRequestFrom = (TextView) itemView.findViewById(R.id.txtRequestFrom);
			sepRowSeparator = (ImageView) itemView.findViewById(R.id.sepRowSeparator);
			btnDeleteTempConversation = (ImageView) itemView.findViewById(R.id.btnDeleteTempConversation);
		}   
	}

	/**
	 * Receives the conversation of a tapped row.
	 */
	public interface RapoChatCallback{
		public void onChatClick(RapoChat rapoChat);
	}

}
