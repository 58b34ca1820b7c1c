package io.garronex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

import io.garronex.PersonalChatListFragment;
import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.Contact;
import io.garronex.model.Message;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalChatListAdapter extends RecyclerView.Adapter<PersonalChatListAdapter.ConversationViewHolder> {

    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:m a");


    private ContactDAO contactDAO;
    private PersonalChatListFragment personalChatListFragment;
    private String loggedInUserId;
    private String[] colors;
    List<ChannelConversation> mListData;
    private Context mContext;
    private SharedPreferences mSession;

    public PersonalChatListAdapter(Context context, ContactDAO contactDB, PersonalChatListFragment personalChatListFragment, String loggedInUserId, List<ChannelConversation> listData) {
        mContext = context;
        contactDAO = contactDB;
        this.personalChatListFragment = personalChatListFragment;
        this.loggedInUserId = loggedInUserId;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        mListData = listData;
        mSession = new SessionManager(mContext).getSharedPreferences();

    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        return new ConversationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        try {

            final ChannelConversation conversation = mListData.get(position);
            String conversationTitle = conversation.getTitle();

            Collections.sort(conversation.getConversationUserList(), ChannelConversationUser.SORT_BY_TYPE_NAME_DESC);
            Collections.sort(conversation.getConversationUserList(), ChannelConversationUser.ChatUserStatusComparator);

            String conversationColor = getConversationColor(conversation.getConversationUserList());

            if (conversation.getType() == 1) {
                conversationTitle = getConversationMembersStr(conversation.getConversationUserList());
            }

            Log.d("@PersonalChats", "Conversation TITLE:" + conversationTitle + "#" + conversation.getType() + "#" + conversationColor);

            int otherUserCount = 0;
            ChannelConversationUser firstOtherUser = null;

            // the first other user is remembered for one-to-one conversations
            for (ChannelConversationUser convUser : conversation.getConversationUserList()) {
                if (!convUser.getUserRapoId().equals(loggedInUserId)) {
                    if (otherUserCount == 0) {
                        firstOtherUser = convUser;
                    }
                    otherUserCount++;
                }
            }

            if (conversation.getExitType() != null && !conversation.getExitType().equals("")) {
                holder.panelConversationExit.setVisibility(View.VISIBLE);
                if (conversation.getExitType().equals("a")) {
                    holder.imgConversationExit.setImageResource(R.drawable.ic_agent_exit);
                } else if (conversation.getExitType().equals("u")) {
                    holder.imgConversationExit.setImageResource(R.drawable.ic_user_exit);
                }
            } else {
                holder.panelConversationExit.setVisibility(View.GONE);
            }

            if (conversation.getType() == 3 && conversation.getExitType() != null && conversation.getExitType().equals("a")) {
                holder.btnDeleteTempConversation.setVisibility(View.VISIBLE);
            } else
                holder.btnDeleteTempConversation.setVisibility(View.GONE);

            holder.btnDeleteTempConversation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    personalChatListFragment.deleteTempConversationHandler(conversation);
                }
            });

            if (otherUserCount == 1) { //contact
                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                if (conversation.getType() == 1) {
                    Contact conversationContact = contactDAO.getContactByRuId((firstOtherUser != null) ? firstOtherUser.getUserRapoId() : null);
                    if (conversationContact != null && conversationContact.getPhotoThumbnail() != null) {
                        conversation.setConvThumbnail(conversationContact.getPhotoThumbnail());
                    }

                    if (conversation.getConvThumbnail() != null && conversation.getConvThumbnail().getWidth() > 1) {
                        holder.imgPhoto.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setVisibility(View.GONE);
                        holder.imgPhoto.setImageBitmap(conversation.getConvThumbnail());
                    } else {
                        holder.txtImgDefault.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setText(Helper.getFirstTwoChars(conversationTitle));
                        int color = position;
                        if (conversationColor == null) {
                            if (position >= colors.length) color = position % colors.length;
                            conversationColor = colors[color];
                        }
                        Log.d("@PersonalChats", "Color:" + conversationColor);
                        holder.panelImgDefaultInit.getBackground().setColorFilter(Color.parseColor(conversationColor), PorterDuff.Mode.SRC);
                    }

                    if (firstOtherUser.getStatus() == 0) {
                        holder.imgStatus.setVisibility(View.GONE);
                    } else if (firstOtherUser.getStatus() == 2 || firstOtherUser.getStatus() == 3) {
                        holder.imgStatus.setImageResource(R.drawable.ic_live);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    } else if (firstOtherUser.getStatus() == 1) {
                        holder.imgStatus.setImageResource(R.drawable.ic_away);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setVisibility(View.GONE);
                    holder.imgStatus.setVisibility(View.GONE);
                    holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
                }

            } else if (otherUserCount == 0 && conversation.getType() == 1) {
                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_user_default));

            } else if (otherUserCount == 0 && conversation.getType() == 2) { //channel group
                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));

            } else if (otherUserCount == 2) { //group 2

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.VISIBLE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                int groupCellIndex = 1;

                for (int i = 0; i < conversation.getConversationUserList().size(); i++) {
                    ChannelConversationUser convUser = conversation.getConversationUserList().get(i);

                    if (!convUser.getUserRapoId().equals(loggedInUserId)) {
                        if (groupCellIndex == 1) {

                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setVisibility(View.GONE);
                                holder.imgContact2TL.setImageBitmap(convUser.getPhotoThumbnail());

                            } else {
                                holder.txtContactDefault2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault2TL.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);

                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus2TL.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            }

                            groupCellIndex++;
                        } else if (groupCellIndex == 2) {

                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setVisibility(View.GONE);
                                holder.imgContact2BR.setImageBitmap(convUser.getPhotoThumbnail());

                            } else {
                                holder.txtContactDefault2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault2BR.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);

                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus2BR.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            }
                            groupCellIndex++;
                        }
                    }
                }

            } else if (otherUserCount == 3) { //group 3

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.VISIBLE);
                holder.panelUserList4.setVisibility(View.GONE);

                int groupCellIndex = 1;

                for (int i = 0; i < conversation.getConversationUserList().size(); i++) {
                    ChannelConversationUser convUser = conversation.getConversationUserList().get(i);

                    if (!convUser.getUserRapoId().equals(loggedInUserId)) {
                        if (groupCellIndex == 1) {
                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setVisibility(View.GONE);
                                holder.imgContact3TL.setImageBitmap(convUser.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault3TL.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);
                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus3TL.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            }
                            groupCellIndex++;

                        } else if (groupCellIndex == 2) {
                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setVisibility(View.GONE);
                                holder.imgContact3BL.setImageBitmap(convUser.getPhotoThumbnail());

                            } else {
                                holder.txtContactDefault3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault3BL.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);

                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus3BL.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            }

                            groupCellIndex++;

                        } else if (groupCellIndex == 3) {
                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setVisibility(View.GONE);
                                holder.imgContact3BR.setImageBitmap(convUser.getPhotoThumbnail());

                            } else {
                                holder.txtContactDefault3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault3BR.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);
                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus3BR.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            }

                            groupCellIndex++;
                        }
                    }
                }

            } else if (otherUserCount >= 4) { //group >=4

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.VISIBLE);

                int groupCellIndex = 1;
                for (int i = 0; i < conversation.getConversationUserList().size(); i++) {
                    ChannelConversationUser convUser = conversation.getConversationUserList().get(i);

                    if (!convUser.getUserRapoId().equals(loggedInUserId)) {
                        if (groupCellIndex == 1) {
                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setVisibility(View.GONE);
                                holder.imgContact4TL.setImageBitmap(convUser.getPhotoThumbnail());

                            } else {
                                holder.txtContactDefault4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault4TL.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);
                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus4TL.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            }

                            groupCellIndex++;
                        } else if (groupCellIndex == 2) {

                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setVisibility(View.GONE);
                                holder.imgContact4TR.setImageBitmap(convUser.getPhotoThumbnail());

                            } else {
                                holder.txtContactDefault4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault4TR.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);

                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus4TR.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            }

                            groupCellIndex++;
                        } else if (groupCellIndex == 3) {
                            if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setVisibility(View.GONE);
                                holder.imgContact4BL.setImageBitmap(convUser.getPhotoThumbnail());

                            } else {
                                holder.txtContactDefault4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setText(Helper.getFirstTwoChars(convUser.getName()));
                                if (convUser.getColorCode() != null)
                                    holder.txtContactDefault4BL.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);

                            }
                            if (convUser.getStatus() == 0) {
                                holder.imgStatus4BL.setVisibility(View.GONE);
                            } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            } else if (convUser.getStatus() == 1) {
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            }

                            groupCellIndex++;
                        } else if (groupCellIndex == 4) {

                            // with more than four other users the last cell shows the count
                            if (otherUserCount > 4) {
                                holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BR.setText(otherUserCount + "");
                                holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor("#212121"), PorterDuff.Mode.SRC);
                            } else {
                                if (convUser.getPhotoThumbnail() != null && convUser.getPhotoThumbnail().getWidth() > 1) {
                                    holder.imgContact4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setVisibility(View.GONE);
                                    holder.imgContact4BR.setImageBitmap(convUser.getPhotoThumbnail());

                                } else {
                                    holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setText(Helper.getFirstTwoChars(convUser.getName()));
                                    if (convUser.getColorCode() != null)
                                        holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor(convUser.getColorCode()), PorterDuff.Mode.SRC);


                                }
                                if (convUser.getStatus() == 0) {
                                    holder.imgStatus4BR.setVisibility(View.GONE);
                                } else if (convUser.getStatus() == 2 || convUser.getStatus() == 3) {
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_live);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                } else if (convUser.getStatus() == 1) {
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_away);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                }
                            }
                            groupCellIndex++;
                        }
                    }
                }
            }


            holder.txtName.setText(conversationTitle);
            Message msgObj = null;
            boolean hasEmailUser = false;
            if (conversation.getMessageList() != null && conversation.getMessageList().size() > 0) {
                msgObj = conversation.getMessageList().get(conversation.getMessageList().size() - 1);
                hasEmailUser = hasConversationEmailChatUser(conversation.getConversationUserList());

            }

            if (msgObj != null) {
                try {
                    JSONObject metaDataObj = new JSONObject(msgObj.getMetaData());
                    String msg = metaDataObj.getString("msg");
                    holder.txtLastMsg.setText(msg);

                    Date date = sdf.parse(Helper.getDateStr(msgObj.getMsgDate()));

                    Calendar yesterdayCal = Calendar.getInstance(TimeZone.getDefault());
                    yesterdayCal.add(Calendar.DATE, -1);

                    String datestr = dateFormat.format(date).toString() + " " + timeFormat.format(date);

                    Date msgDay = dateFormat.parse(dateFormat.format(date));
                    Date todays = dateFormat.parse(dateFormat.format(new Date()));

                    Date yesterday = dateFormat.parse(dateFormat.format(yesterdayCal.getTime()));

                    if (msgDay.compareTo(todays) == 0) {
                        datestr = timeFormat.format(date);
                    } else if (msgDay.compareTo(yesterday) == 0) {
                        //yesterday
                        datestr = "Yesterday " + timeFormat.format(date);
                    }
                    holder.txtLastMsgTime.setText(datestr);

                    Log.d("@ChannelChatList", "UNREAD COUNT:" + String.valueOf(conversation.getUnreadMsgCount()) + "@@" + conversation.getType());
                    if (conversation.getUnreadMsgCount() > 0) {
                        if (conversation.getType() == 1 || conversation.getType() == 2) {
                            holder.txtUnReadMsgCount.setBackgroundResource(R.drawable.ic_active_unread);
                            holder.txtUnReadMsgCount.setTextColor(ContextCompat.getColor(mContext, R.color.clr_active));
                        }

                        holder.txtUnReadMsgCount.setText(String.valueOf(conversation.getUnreadMsgCount()));
                        holder.txtUnReadMsgCount.setVisibility(View.VISIBLE);
                        holder.statusMsgType.setVisibility(View.GONE);

                    } else {
                        if (conversation.getType() == 1) { //contact


                            if (msgObj.getReadReceiptsStatus() == 0) { //pending
                                holder.statusMsgType.setImageResource(R.drawable.ic_pending);

                            } else if (msgObj.getReadReceiptsStatus() == 1) { //send
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_single_undelivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_mail_gray);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 3 || msgObj.getReadReceiptsStatus() == 5) { //delivered
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_single_delivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_mail);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 6 && !hasEmailUser) { //read
                                holder.statusMsgType.setImageResource(R.drawable.ic_single_read);
                            } else if (msgObj.getReadReceiptsStatus() == 6 && hasEmailUser) { //read
                                holder.statusMsgType.setImageResource(R.drawable.ic_mail_read);
                            }

                        } else if (conversation.getType() == 2) {
                            if (msgObj.getReadReceiptsStatus() == 0) { //pending
                                holder.statusMsgType.setImageResource(R.drawable.ic_pending);

                            } else if (msgObj.getReadReceiptsStatus() == 1) { //send
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_undelivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_undelivered_email);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 2) { //some delivered
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered_email);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 3) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all_email);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 4) { //some delivered,some read
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered_some_read);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered_some_read_email);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 5) { //delivered to all, some read
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all_some_read);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all_some_read_email);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 6) { //read all
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_read_all);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_read_all_email);
                                }
                            } else if (msgObj.getReadReceiptsStatus() == 7) { //sending email
                                holder.statusMsgType.setImageResource(R.drawable.ic_mail_gray);
                            } else if (msgObj.getReadReceiptsStatus() == 8) { //sent email
                                holder.statusMsgType.setImageResource(R.drawable.ic_mail);
                            }

                        }
                        holder.txtUnReadMsgCount.setVisibility(View.GONE);
                        if (msgObj.getCreatedBy().equalsIgnoreCase(mSession.getString("rapoAccountKey", ""))) {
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
                holder.txtLastMsgTime.setText("");
                holder.txtUnReadMsgCount.setVisibility(View.GONE);
            }

            try {
                if (conversation.getTypingStatus() != null) {
                    holder.labelTyping.setText(conversation.getTypingStatus());
                    holder.txtLastMsg.setVisibility(View.GONE);
                    holder.labelTyping.setVisibility(View.VISIBLE);
                } else {
                    holder.txtLastMsg.setVisibility(View.VISIBLE);
                    holder.labelTyping.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.msgType.setVisibility(View.GONE);

            holder.myRapoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (personalChatListFragment != null) {
                        personalChatListFragment.onConversationClickHandler(conversation);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    private boolean hasConversationEmailChatUser(List<ChannelConversationUser> conversationUserList) {
        boolean hasEmailUser = false;

        for (ChannelConversationUser convUser : conversationUserList) {
            if (convUser.getCategory() != null && convUser.getCategory().equals("E")) {
                hasEmailUser = true;
                break;
            }
        }

        return hasEmailUser;
    }

    private String getConversationColor(List<ChannelConversationUser> conversationUserList) {
        String color = null;

        for (ChannelConversationUser convUser : conversationUserList) {
            if (!convUser.getUserRapoId().equals(loggedInUserId)) {
                Contact convUserContact = contactDAO.getContactByRuId(convUser.getUserRapoId());
                if (convUserContact != null) {
                    color = convUserContact.getColorCode();
                }
            }
        }

        return color;
    }

    private String getConversationMembersStr(List<ChannelConversationUser> conversationUserList) {
        StringBuilder membersNm = null;
        try {
            if (conversationUserList != null) {
                if (conversationUserList.size() > 2)
                    membersNm = new StringBuilder("You,");
                else
                    membersNm = new StringBuilder("");

                Log.d("@ChatList", "Conv User Count:" + String.valueOf(conversationUserList.size()));

                for (ChannelConversationUser convUser : conversationUserList) {
                    Log.d("@ChatList", convUser.getUserRapoId() + "##" + convUser.getName());

                    if (!convUser.getUserRapoId().equals(loggedInUserId)) {
                        membersNm.append(convUser.getName() + ",");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return membersNm.length() > 0 ? membersNm.substring(0, membersNm.length() - 1) : "";
    }

    private String getTypingStr(JSONArray typingStatusArr) {
        StringBuilder sb = new StringBuilder();

        if (typingStatusArr != null) {
            try {
                for (int index = 0; index < typingStatusArr.length(); index++) {
                    String str = typingStatusArr.getString(index);
                    sb.append(str.split("_")[1] + ",");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.length() > 1 ? sb.substring(0, sb.length() - 1) : null;
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {

        LinearLayout myRapoItem;

        RelativeLayout panelConversationExit;
        ImageView imgConversationExit;

        RelativeLayout panelUserList1;
        ImageView imgPhoto;
        RelativeLayout panelImgDefaultInit;
        TextView txtImgDefault;
        ImageView imgStatus;


        ImageView sepRowSeparator;

        LinearLayout panelUserList2;
        //row 1 group
        ImageView imgContact2TL;
        TextView txtContactDefault2TL;
        ImageView imgStatus2TL;

        //row 2
        ImageView imgContact2BR;
        TextView txtContactDefault2BR;
        ImageView imgStatus2BR;

        LinearLayout panelUserList3;
        //row 1 group
        ImageView imgContact3TL;
        TextView txtContactDefault3TL;
        ImageView imgStatus3TL;

        // row 2
        ImageView imgContact3BL;
        TextView txtContactDefault3BL;
        ImageView imgStatus3BL;

        ImageView imgContact3BR;
        TextView txtContactDefault3BR;
        ImageView imgStatus3BR;

        LinearLayout panelUserList4;
        //row 1 group
        ImageView imgContact4TL;
        TextView txtContactDefault4TL;
        ImageView imgStatus4TL;

        ImageView imgContact4TR;
        TextView txtContactDefault4TR;
        ImageView imgStatus4TR;

        // row 2
        ImageView imgContact4BL;
        TextView txtContactDefault4BL;
        ImageView imgStatus4BL;

        ImageView imgContact4BR;
        TextView txtContactDefault4BR;
        ImageView imgStatus4BR;


        TextView txtName;
        TextView txtLastMsg;
        TextView txtLastMsgTime;
        TextView txtUnReadMsgCount;
        ImageView msgType;
        ImageView statusMsgType;
        TextView labelTyping;

        ImageView btnDeleteTempConversation;

        public ConversationViewHolder(View itemView) {
            super(itemView);

            myRapoItem = (LinearLayout) itemView.findViewById(R.id.myRapoItem);

            panelConversationExit = (RelativeLayout) itemView.findViewById(R.id.panelConversationExit);
            imgConversationExit = (ImageView) itemView.findViewById(R.id.imgConversationExit);

            panelUserList1 = (RelativeLayout) itemView.findViewById(R.id.panelUserList1);

            imgPhoto = (ImageView) itemView.findViewById(R.id.img_contact);
            panelImgDefaultInit = (RelativeLayout) itemView.findViewById(R.id.panelImgDefaultInit);
            txtImgDefault = (TextView) itemView.findViewById(R.id.txtImgDefault);
            imgStatus = (ImageView) itemView.findViewById(R.id.imgStatus);

            sepRowSeparator = (ImageView) itemView.findViewById(R.id.sepRowSeparator);

            panelUserList2 = (LinearLayout) itemView.findViewById(R.id.panelUserList2);
            //row 1
            imgContact2TL = (ImageView) itemView.findViewById(R.id.imgContact2TL);
            txtContactDefault2TL = (TextView) itemView.findViewById(R.id.txtContactDefault2TL);
            imgStatus2TL = (ImageView) itemView.findViewById(R.id.imgStatus2TL);

            //row 2

            imgContact2BR = (ImageView) itemView.findViewById(R.id.imgContact2BR);
            txtContactDefault2BR = (TextView) itemView.findViewById(R.id.txtContactDefault2BR);
            imgStatus2BR = (ImageView) itemView.findViewById(R.id.imgStatus2BR);

            panelUserList3 = (LinearLayout) itemView.findViewById(R.id.panelUserList3);
            //row 1
            imgContact3TL = (ImageView) itemView.findViewById(R.id.imgContact3TL);
            txtContactDefault3TL = (TextView) itemView.findViewById(R.id.txtContactDefault3TL);
            imgStatus3TL = (ImageView) itemView.findViewById(R.id.imgStatus3TL);

            // row 2

            imgContact3BL = (ImageView) itemView.findViewById(R.id.imgContact3BL);
            txtContactDefault3BL = (TextView) itemView.findViewById(R.id.txtContactDefault3BL);
            imgStatus3BL = (ImageView) itemView.findViewById(R.id.imgStatus3BL);

            imgContact3BR = (ImageView) itemView.findViewById(R.id.imgContact3BR);
            txtContactDefault3BR = (TextView) itemView.findViewById(R.id.txtContactDefault3BR);
            imgStatus3BR = (ImageView) itemView.findViewById(R.id.imgStatus3BR);

            panelUserList4 = (LinearLayout) itemView.findViewById(R.id.panelUserList4);
            //row 1
            imgContact4TL = (ImageView) itemView.findViewById(R.id.imgContact4TL);
            txtContactDefault4TL = (TextView) itemView.findViewById(R.id.txtContactDefault4TL);
            imgStatus4TL = (ImageView) itemView.findViewById(R.id.imgStatus4TL);

            imgContact4TR = (ImageView) itemView.findViewById(R.id.imgContact4TR);
            txtContactDefault4TR = (TextView) itemView.findViewById(R.id.txtContactDefault4TR);
            imgStatus4TR = (ImageView) itemView.findViewById(R.id.imgStatus4TR);

            // row 2

            imgContact4BL = (ImageView) itemView.findViewById(R.id.imgContact4BL);
            txtContactDefault4BL = (TextView) itemView.findViewById(R.id.txtContactDefault4BL);
            imgStatus4BL = (ImageView) itemView.findViewById(R.id.imgStatus4BL);

            imgContact4BR = (ImageView) itemView.findViewById(R.id.imgContact4BR);
            txtContactDefault4BR = (TextView) itemView.findViewById(R.id.txtContactDefault4BR);
            imgStatus4BR = (ImageView) itemView.findViewById(R.id.imgStatus4BR);

            txtName = (TextView) itemView.findViewById(R.id.txt_contact_name);
            txtLastMsg = (TextView) itemView.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = (TextView) itemView.findViewById(R.id.txt_last_msg_time);
            txtUnReadMsgCount = (TextView) itemView.findViewById(R.id.txt_unread_msg_count);
            msgType = (ImageView) itemView.findViewById(R.id.img_msg_type_icon);
            statusMsgType = (ImageView) itemView.findViewById(R.id.img_msg_status);
            labelTyping = (TextView) itemView.findViewById(R.id.labelTypingStatus);

            btnDeleteTempConversation = (ImageView) itemView.findViewById(R.id.btnDeleteTempConversation);

        }
    }
}
