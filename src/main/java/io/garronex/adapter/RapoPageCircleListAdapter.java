package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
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

public class RapoPageCircleListAdapter extends RecyclerView.Adapter<RapoPageCircleListAdapter.RapoChatListItemHolder>{

    /**
     * sdf parses the string built by Helper.getDateStr, so this pattern has to match that output.
     * A mismatch makes parse throw, and the rest of that row's binding is skipped.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    private Context mContext;
    private List<RapoChat> rapoChatList = new ArrayList<>();
    private LayoutInflater inflater;
    private String loggedInUserId ;
    private RapoPageCircleCallback rapoPageCircleCallback;

    public RapoPageCircleListAdapter(Context mContext,
                                     String loggedInUserId,
                                     List<RapoChat> rapoChatList,
                                     RapoPageCircleCallback rapoPageCircleCallback) {
        this.mContext = mContext;
        this.loggedInUserId = loggedInUserId;
        this.rapoChatList = rapoChatList;
        this.rapoPageCircleCallback = rapoPageCircleCallback;
        this.inflater = LayoutInflater.from(mContext);
    }

    /**
     * Linear scan that returns the first user whose key equals userId, or null when none matches.
     */
    private RapoChatUser getUserById(String userId, List<RapoChatUser> oldRapoChatUserList) {

        RapoChatUser rapoChatUser = null;

        for (RapoChatUser tempChatUser : oldRapoChatUserList) {
            if(tempChatUser.getUserKey().equals(userId)){
                rapoChatUser = tempChatUser;
                break;
            }
        }

        return rapoChatUser;
    }

    @Override
    public RapoChatListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.conversation_list_item, parent, false);
        return new RapoChatListItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RapoChatListItemHolder holder, int position) {

        try {

            RapoChat rapoChat = rapoChatList.get(position);

            List<RapoChatUser> rapoChatUserList = new ArrayList<RapoChatUser>();

            String title = rapoChat.getTitle();

            // Builds the other members, never the logged-in user. Type 2 drops users whose leave
            // status is 1. Types 1 and 5 keep everyone, and any other type adds no one.
            for (RapoChatUser tempRapoChatUser : rapoChat.getRapoChatUserList()) {

                if(!tempRapoChatUser.getUserKey().equals(loggedInUserId)) {

                    if (rapoChat.getType() == 2) {
                        if(tempRapoChatUser.getLeaveStatus() != 1)
                            rapoChatUserList.add(tempRapoChatUser);
                    } else if(rapoChat.getType() == 1 || rapoChat.getType() == 5 ) {
                        rapoChatUserList.add(tempRapoChatUser);
                    }
                }
            }

            // Collections.sort is stable, so sorting by name first and then by status gives status
            // descending, with names ascending inside each status. Swapping the two calls would
            // lose the name order.
            Collections.sort(rapoChatUserList, RapoChatUser.SORT_BY_NAME_ASC);
            Collections.sort(rapoChatUserList, RapoChatUser.SORT_BY_STATUS_DESC);

            // Type 1 rows take their title from the full member list; getConversationMembersStr
            // leaves out the logged-in user itself.
            if (rapoChat.getType() == 1 ) {
                title = getConversationMembersStr(rapoChat.getRapoChatUserList());
            }

            holder.txtName.setText(rapoChat.getCirclePageData()+"#"+title);

            Log.d("@CircleDebug","Name:"+title+"#"+rapoChat.getType()+"#"+rapoChatUserList.size());

            // The colour is applied only for codes of at least 7 characters, such as "#RRGGBB".
            // Shorter or null codes leave the background's filter as it is. A code
            // Color.parseColor rejects throws, and the catch below ends the bind.
            if(rapoChat.getColorCode() != null && rapoChat.getColorCode().length() >= 7) {
                holder.txtCircleInitLetter.getBackground().setColorFilter(Color.parseColor(rapoChat.getColorCode()), PorterDuff.Mode.SRC);
            }

            // Rows are recycled, so every bind resets the panels: the circle logo is shown and all
            // four user-list layouts are hidden.
            holder.panelCircleLogo.setVisibility(View.VISIBLE);
            holder.panelUserList1.setVisibility(View.GONE);
            holder.panelUserList2.setVisibility(View.GONE);
            holder.panelUserList3.setVisibility(View.GONE);
            holder.panelUserList4.setVisibility(View.GONE);

            holder.txtName.setText(title);

            if (rapoChat.getUnreadCount() > 0) {
                holder.txtUnReadMsgCount.setVisibility(View.VISIBLE);
                holder.txtUnReadMsgCount.setText(rapoChat.getUnreadCount() + "");
            } else {
                holder.txtUnReadMsgCount.setVisibility(View.GONE);
            }

            // Null when the logged-in user is not in the chat's user list. In that case the
            // last-message time is always shown.
            RapoChatUser rapoChatUser = getUserById(loggedInUserId, rapoChat.getRapoChatUserList());

            // Activity from before the logged-in user joined is not shown
            if(rapoChatUser != null && rapoChat.getLastUpdateDate() < rapoChatUser.getJoiningDate()){
                holder.txtLastMsg.setText("");
                holder.txtLastMsgTime.setText("");

            } else {

                Date date = sdf.parse(Helper.getDateStr(rapoChat.getLastUpdateDate()));

                // Now minus one calendar day in the device zone. This is the reference for the
                // "Yesterday" check.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.add(Calendar.DATE, -1);

                String messageDate = dateFormat.format(date).toString();

                // Formatting with "d MMM yyyy" and parsing back drops the time of day, so
                // compareTo == 0 means the same calendar day. In an English locale, a message at
                // 14:05 today shows "2:05 PM", one from yesterday shows "Yesterday", and older
                // ones keep the "d MMM yyyy" form.
                if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                    messageDate = timeFormat.format(date);
                } else if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(cal.getTime()))) == 0) {
                    messageDate = "Yesterday";
                }

                // Null or empty text leaves txtLastMsg as it is.
                if(rapoChat.getLastMsgText() != null && rapoChat.getLastMsgText().length() > 0)
                    holder.txtLastMsg.setText(rapoChat.getLastMsgText());
                holder.txtLastMsgTime.setText(messageDate + "");
            }

            holder.txtRequestFrom.setText(rapoChat.getFrom());

            // The "from" line is visible only when it has text.
            if(rapoChat.getFrom() != null && rapoChat.getFrom().length() > 0) {
                holder.txtRequestFrom.setVisibility(View.VISIBLE);
                holder.txtRequestFrom.setText(rapoChat.getFrom());
            } else {
                holder.txtRequestFrom.setVisibility(View.GONE);
            }

            // Only type 1 chats with status 2 get italic grey text and the exit icon. The else
            // branch restores the default style and hides the exit panel, which a recycled row
            // needs.
            if(rapoChat.getStatus() == 2 && rapoChat.getType() == 1 ){
                holder.txtName.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                holder.txtName.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));

                holder.txtLastMsg.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

                holder.panelConversationExit.setVisibility(View.VISIBLE);
                holder.imgConversationExit.setImageResource(R.drawable.ic_user_exit);

            } else {
                holder.txtName.setTypeface(Typeface.DEFAULT);
                holder.txtLastMsg.setTypeface(Typeface.DEFAULT);

                holder.txtName.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackText));

                holder.panelConversationExit.setVisibility(View.GONE);
            }

            holder.imgCircleType.setVisibility(View.VISIBLE);

            // Circle type 1 shows the lock icon; every other value shows the public icon.
            if(rapoChat.getCircleType() == 1){

                holder.imgCircleType.setImageResource(R.drawable.ic_lock_close);

            } else {

                holder.imgCircleType.setImageResource(R.drawable.ic_public);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return rapoChatList.size();
    }

    /**
     * The last message is the final entry of the chat's message list; an empty list leaves the row
     * untouched. Rrs values 0 to 8 each pick an icon, and any other value keeps the previous icon.
     * Whenever a last message exists, the unread badge is hidden. The status icon shows only when
     * the logged-in user created that message, compared case-insensitively.
     */
    private void updateLastMessageReadReceipt(RapoChat rapoChat, RapoChatListItemHolder holder){

        RapoChatMessage lastMessage = null;

        if (rapoChat != null && rapoChat.getRapoChatMessageList().size() > 0) {
            lastMessage = rapoChat.getRapoChatMessageList().get(rapoChat.getRapoChatMessageList().size() - 1);
        }

        if (lastMessage != null) {

            // Read receipt status of the last message
            if (lastMessage.getRrs() == 0) {
                holder.statusMsgType.setImageResource(R.drawable.ic_pending);
            } else if (lastMessage.getRrs() == 1) {
                holder.statusMsgType.setImageResource(R.drawable.ic_group_undelivered);
            } else if (lastMessage.getRrs() == 2) {
                holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered);
            } else if (lastMessage.getRrs() == 3) {
                holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all);
            } else if (lastMessage.getRrs() == 4) {
                holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered_some_read);
            } else if (lastMessage.getRrs() == 5) {
                holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all_some_read);
            } else if (lastMessage.getRrs() == 6) {
                holder.statusMsgType.setImageResource(R.drawable.ic_group_read_all);
            } else if (lastMessage.getRrs() == 7) {
                holder.statusMsgType.setImageResource(R.drawable.ic_mail_gray);
            } else if (lastMessage.getRrs() == 8) {
                holder.statusMsgType.setImageResource(R.drawable.ic_mail);
            }

            holder.txtUnReadMsgCount.setVisibility(View.GONE);

            if (lastMessage.getCrBy().equalsIgnoreCase(loggedInUserId)) {
                holder.statusMsgType.setVisibility(View.VISIBLE);
            } else {
                holder.statusMsgType.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up every view once per holder. The row separator is always hidden, and a tap on the
     * row goes to onClick.
     */
    public class RapoChatListItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View row;

        private RelativeLayout panelConversationExit;

        private ImageView imgConversationExit;

        private RelativeLayout panelCircleLogo;
        private TextView txtCircleInitLetter;

        private RelativeLayout panelUserList1;

        private ImageView imgPhoto;

        private RelativeLayout panelPageInit;
        private TextView txtImgDefault;
        private TextView labelUserDefaultBG;
        private ImageView imgUserDefaultBG;
        private ImageView imgStatus;

        private LinearLayout panelUserList2;

        private ImageView imgContact2TL;
        private TextView txtContactDefault2TL;
        private ImageView imgStatus2TL;

        private ImageView imgContact2BR;
        private TextView txtContactDefault2BR;
        private ImageView imgStatus2BR;

        private LinearLayout panelUserList3;

        private ImageView imgContact3TL;
        private TextView txtContactDefault3TL;
        private ImageView imgStatus3TL;

        private ImageView imgContact3BL;
        private TextView txtContactDefault3BL;
        private ImageView imgStatus3BL;

        private ImageView imgContact3BR;
        private TextView txtContactDefault3BR;
        private ImageView imgStatus3BR;

        private LinearLayout panelUserList4;

        private ImageView imgContact4TL;
        private TextView txtContactDefault4TL;
        private ImageView imgStatus4TL;

        private ImageView imgContact4TR;
        private TextView txtContactDefault4TR;
        private ImageView imgStatus4TR;

        private ImageView imgContact4BL;
        private TextView txtContactDefault4BL;
        private ImageView imgStatus4BL;

        private ImageView imgContact4BR;
        private TextView txtContactDefault4BR;
        private ImageView imgStatus4BR;

        private TextView txtName;

        private TextView txtLastMsg;
        private TextView txtLastMsgTime;

        private TextView txtUnReadMsgCount;
        private ImageView msgType;
        private ImageView statusMsgType;

        private TextView labelTyping;

        private TextView txtRequestFrom;

        private ImageView sepRowSeparator;

        private ImageView btnDeleteTempConversation;

        private ImageView imgCircleType;

        public RapoChatListItemHolder(View view) {
            super(view);

            this.row = view;

            panelConversationExit = row.findViewById(R.id.panelConversationExit);
            imgConversationExit = row.findViewById(R.id.imgConversationExit);

            panelCircleLogo = row.findViewById(R.id.panelCircleLogo);
            txtCircleInitLetter = row.findViewById(R.id.txtCircleInitLetter);


            panelUserList1 = row.findViewById(R.id.panelUserList1);
            imgPhoto = row.findViewById(R.id.img_contact);
            panelPageInit = row.findViewById(R.id.panelImgDefaultInit);
            txtImgDefault = row.findViewById(R.id.txtImgDefault);
            labelUserDefaultBG = row.findViewById(R.id.labelUserDefaultBG);
            imgUserDefaultBG = row.findViewById(R.id.imgUserDefaultBG);
            imgStatus = row.findViewById(R.id.imgStatus);


            panelUserList2 = row.findViewById(R.id.panelUserList2);
            imgContact2TL = row.findViewById(R.id.imgContact2TL);
            txtContactDefault2TL = row.findViewById(R.id.txtContactDefault2TL);
            imgStatus2TL = row.findViewById(R.id.imgStatus2TL);

            imgContact2BR = row.findViewById(R.id.imgContact2BR);
            txtContactDefault2BR = row.findViewById(R.id.txtContactDefault2BR);
            imgStatus2BR = row.findViewById(R.id.imgStatus2BR);

            panelUserList3 = row.findViewById(R.id.panelUserList3);
            imgContact3TL = row.findViewById(R.id.imgContact3TL);
            txtContactDefault3TL = row.findViewById(R.id.txtContactDefault3TL);
            imgStatus3TL = row.findViewById(R.id.imgStatus3TL);

            imgContact3BL = row.findViewById(R.id.imgContact3BL);
            txtContactDefault3BL = row.findViewById(R.id.txtContactDefault3BL);
            imgStatus3BL = row.findViewById(R.id.imgStatus3BL);

            imgContact3BR = row.findViewById(R.id.imgContact3BR);
            txtContactDefault3BR = row.findViewById(R.id.txtContactDefault3BR);
            imgStatus3BR = row.findViewById(R.id.imgStatus3BR);

            panelUserList4 = row.findViewById(R.id.panelUserList4);

            imgContact4TL = row.findViewById(R.id.imgContact4TL);
            txtContactDefault4TL = row.findViewById(R.id.txtContactDefault4TL);
            imgStatus4TL = row.findViewById(R.id.imgStatus4TL);

            imgContact4TR = row.findViewById(R.id.imgContact4TR);
            txtContactDefault4TR = row.findViewById(R.id.txtContactDefault4TR);
            imgStatus4TR = row.findViewById(R.id.imgStatus4TR);

            imgContact4BL = row.findViewById(R.id.imgContact4BL);
            txtContactDefault4BL = row.findViewById(R.id.txtContactDefault4BL);
            imgStatus4BL = row.findViewById(R.id.imgStatus4BL);

            imgContact4BR = row.findViewById(R.id.imgContact4BR);
            txtContactDefault4BR = row.findViewById(R.id.txtContactDefault4BR);
            imgStatus4BR = row.findViewById(R.id.imgStatus4BR);

            txtName = row.findViewById(R.id.txt_contact_name);
            txtLastMsg = row.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = row.findViewById(R.id.txt_last_msg_time);
            txtUnReadMsgCount = row.findViewById(R.id.txt_unread_msg_count);
            msgType = row.findViewById(R.id.img_msg_type_icon);
            statusMsgType = row.findViewById(R.id.img_msg_status);
            labelTyping = row.findViewById(R.id.labelTypingStatus);
            txtRequestFrom = row.findViewById(R.id.txtRequestFrom);
            sepRowSeparator = row.findViewById(R.id.sepRowSeparator);

            sepRowSeparator.setVisibility(View.GONE);

            btnDeleteTempConversation = row.findViewById(R.id.btnDeleteTempConversation);

            imgUserDefaultBG.setImageResource(R.drawable.ic_personal_user_default);

            imgCircleType = row.findViewById(R.id.imgCircleType);

            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Indexes rapoChatList with the position as currently laid out, so the callback gets
            // the chat shown under the tap.
            int position = getLayoutPosition();

            rapoPageCircleCallback.onCircleClick(rapoChatList.get(position));
        }
    }

    /**
     * Joins the names of every member except the logged-in user with commas and strips the final
     * comma. With more than two members the text starts with "You,". For example, members me, A
     * and B give "You,A,B", while me and A give "A".
     */
    private String getConversationMembersStr(List<RapoChatUser> recipientUsers){
        StringBuilder membersSb = null;
        try {

            if(recipientUsers != null){

                if(recipientUsers.size() > 2)
                    membersSb = new StringBuilder("You,");
                else
                    membersSb = new StringBuilder("");

                for (RapoChatUser chatUser : recipientUsers) {
                    if(!chatUser.getUserKey().equals(loggedInUserId))
                        membersSb.append(chatUser.getUserName() + ",");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return membersSb.length() > 0 ? membersSb.substring(0, membersSb.length()-1) : "";
    }

    /**
     * Receives the chat of the row that was tapped.
     */
    public interface RapoPageCircleCallback{
        void onCircleClick(RapoChat rapoChat);
    }
}
