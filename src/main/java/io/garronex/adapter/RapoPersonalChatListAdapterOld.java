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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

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

public class RapoPersonalChatListAdapterOld extends RecyclerView.Adapter<RapoPersonalChatListAdapterOld.ConversationViewHolder> {

    private ContactDAO contactDAO;
    private String loggedInUserId;
    private Context mContext;
    private SharedPreferences mSession;
    List<ChannelConversation> mListData;
    private RapoPersonalChatCallbacks rapoPersonalChatCallbacks;

    private String[] colors;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public interface RapoPersonalChatCallbacks {
        void onConversationClickHandler(ChannelConversation channelConversation);

        void deleteTempConversationHandler(ChannelConversation channelConversation);
    }

    public RapoPersonalChatListAdapterOld(Context context, ContactDAO contactDAO, String loggedInUserId,
                                          List<ChannelConversation> listData, RapoPersonalChatCallbacks rapoPersonalChatCallbacks) {
        this.mContext = context;
        this.contactDAO = contactDAO;
        this.loggedInUserId = loggedInUserId;

        colors = mContext.getResources().getStringArray(R.array.colors);

        this.mListData = listData;

        SessionManager sessionManager = new SessionManager(mContext);
        this.mSession = sessionManager.getSharedPreferences();

        this.rapoPersonalChatCallbacks = rapoPersonalChatCallbacks;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        try {

            final ChannelConversation conversation = mListData.get(position);

            String conversationTitle = conversation.getTitle();

            String color = null;

            //Sort list by type
            Collections.sort(conversation.getConversationUserList(), ChannelConversationUser.SORT_BY_TYPE_NAME_DESC);

            //Sort list by status
            Collections.sort(conversation.getConversationUserList(), ChannelConversationUser.ChatUserStatusComparator);

            color = getConversationColor(conversation.getConversationUserList());

            if (conversation.getType() == 1) {
                conversationTitle = getConversationMembersStr(conversation.getConversationUserList());
            }

            Log.d("@PersonalChats", "Conversation TITLE:" + conversationTitle + "#" + conversation.getType() + "#" + color);

            // Count the other members; the single contact is only kept for two-member conversations
            int contactCount=0;
            ChannelConversationUser contactConversationUser = null;
            for(ChannelConversationUser chatConversationUser : conversation.getConversationUserList()){

                if(!chatConversationUser.getUserRapoId().equals(loggedInUserId)){

                    if(conversation.getConversationUserList().size() ==2){
                        contactConversationUser = chatConversationUser;
                    }
                    contactCount ++;
                }

            }

            //Conversation Exit Type
            if(conversation.getExitType()!=null && !conversation.getExitType().equals(""))
            {
                holder.panelConversationExit.setVisibility(View.VISIBLE);

                if(conversation.getExitType().equals("a")){
                    holder.imgConversationExit.setImageResource(R.drawable.ic_agent_exit);
                }else if(conversation.getExitType().equals("u")){
                    holder.imgConversationExit.setImageResource(R.drawable.ic_user_exit);
                }

            }else{
                holder.panelConversationExit.setVisibility(View.GONE);
            }

            //Delete Conversation button
            if(conversation.getType() ==3 && conversation.getExitType()!=null && conversation.getExitType().equals("a")){
                holder.btnDeleteTempConversation.setVisibility(View.VISIBLE);
            }else {
                holder.btnDeleteTempConversation.setVisibility(View.GONE);
            }

            holder.btnDeleteTempConversation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rapoPersonalChatCallbacks.deleteTempConversationHandler(conversation);
                }
            });

            Log.d("@PersonalChats", "Count :" + contactCount);

            if(contactCount ==1){

                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                if(conversation.getType()==1){

                    Contact contact = contactDAO.getContactByRuId(contactConversationUser != null ? contactConversationUser.getUserRapoId() : null);
                    if(contact != null && contact.getPhotoThumbnail() !=null){
                        conversation.setConvThumbnail(contact.getPhotoThumbnail());
                        Log.d("@PersonalChats", "Contact Thumbnail set!!!");
                    }

                    //Conversation Thumbnail
                    if(conversation.getConvThumbnail() !=null && conversation.getConvThumbnail().getWidth() > 1){
                        holder.imgPhoto.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setVisibility(View.GONE);
                        holder.imgPhoto.setImageBitmap(conversation.getConvThumbnail());
                        Log.d("@PersonalChats", "User Thumbnail set!!!");
                    }else{

                        holder.txtImgDefault.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setText(Helper.getFirstTwoChars(conversationTitle));

                        if (color == null) {
                            int clpos = position;
                            if (clpos >= colors.length) {
                                clpos = clpos % colors.length;
                            }
                            color = colors[clpos];
                        }

                        Log.d("@PersonalChats", "Color:" + color);

                        holder.panelImgDefaultInit.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
                    }

                    if (contactConversationUser == null || contactConversationUser.getStatus() == 0) {
                        holder.imgStatus.setVisibility(View.GONE);
                    } else if (contactConversationUser.getStatus() == 2 ||
                            contactConversationUser.getStatus() == 3) {
                        holder.imgStatus.setImageResource(R.drawable.ic_live);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    } else if (contactConversationUser.getStatus() == 1) {
                        holder.imgStatus.setImageResource(R.drawable.ic_away);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    }

                }else{

                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setVisibility(View.GONE);
                    holder.imgStatus.setVisibility(View.GONE);

                    holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
                }


            }else if(contactCount ==0 && conversation.getType()==1){

                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);

                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_user_default));

            }else if(contactCount ==0 && conversation.getType()==2){

                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);

                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));

            } else if(contactCount ==2){

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.VISIBLE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                int i=1;
                for(int k=0; k < conversation.getConversationUserList().size(); k++){

                    ChannelConversationUser chatConversationUser = conversation.getConversationUserList().get(k);

                    if(!chatConversationUser.getUserRapoId().equals(loggedInUserId)){

                        if(i == 1){
                            if(chatConversationUser.getPhotoThumbnail() !=null && chatConversationUser.getPhotoThumbnail().getWidth() > 1){
                                holder.imgContact2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setVisibility(View.GONE);
                                holder.imgContact2TL.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            }else{
                                holder.txtContactDefault2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if(chatConversationUser.getColorCode()!=null){
                                    holder.txtContactDefault2TL.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus2TL.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            }

                            i++;
                        }else if (i == 2){
                            if(chatConversationUser.getPhotoThumbnail() !=null && chatConversationUser.getPhotoThumbnail().getWidth() > 1){
                                holder.imgContact2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setVisibility(View.GONE);
                                holder.imgContact2BR.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            }else{
                                holder.txtContactDefault2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if(chatConversationUser.getColorCode()!=null){
                                    holder.txtContactDefault2BR.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus2BR.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            }

                            i++;
                        }

                    }

                }

            }else if(contactCount==3){

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.VISIBLE);
                holder.panelUserList4.setVisibility(View.GONE);

                int i=1;
                for(int k=0; k < conversation.getConversationUserList().size(); k++){

                    ChannelConversationUser chatConversationUser = conversation.getConversationUserList().get(k);

                    if(!chatConversationUser.getUserRapoId().equals(loggedInUserId)){

                        if(i == 1){
                            if(chatConversationUser.getPhotoThumbnail() !=null && chatConversationUser.getPhotoThumbnail().getWidth() > 1){
                                holder.imgContact3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setVisibility(View.GONE);
                                holder.imgContact3TL.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            }else{
                                holder.txtContactDefault3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if(chatConversationUser.getColorCode()!=null){
                                    holder.txtContactDefault3TL.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus3TL.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            }

                            i++;
                        }else if (i == 2){
                            if(chatConversationUser.getPhotoThumbnail() !=null && chatConversationUser.getPhotoThumbnail().getWidth() > 1){
                                holder.imgContact3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setVisibility(View.GONE);
                                holder.imgContact3BL.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            }else{
                                holder.txtContactDefault3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if(chatConversationUser.getColorCode()!=null){
                                    holder.txtContactDefault3BL.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus3BL.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            }

                            i++;
                        }else if (i == 3){
                            if(chatConversationUser.getPhotoThumbnail() !=null && chatConversationUser.getPhotoThumbnail().getWidth() > 1){
                                holder.imgContact3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setVisibility(View.GONE);
                                holder.imgContact3BR.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            }else{
                                holder.txtContactDefault3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if(chatConversationUser.getColorCode()!=null){
                                    holder.txtContactDefault3BR.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus3BR.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            }

                            i++;
                        }

                    }

                }

            }else if (contactCount == 4 || contactCount > 4) {

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.VISIBLE);

                int i = 1;
                for (int k = 0; k < conversation.getConversationUserList().size(); k++) {

                    ChannelConversationUser chatConversationUser = conversation.getConversationUserList().get(k);

                    if (!chatConversationUser.getUserRapoId().equals(loggedInUserId)) {

                        if (i == 1) {
                            if (chatConversationUser.getPhotoThumbnail() != null && chatConversationUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setVisibility(View.GONE);
                                holder.imgContact4TL.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if (chatConversationUser.getColorCode() != null) {
                                    holder.txtContactDefault4TL.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus4TL.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            }

                            i++;
                        } else if (i == 2) {
                            if (chatConversationUser.getPhotoThumbnail() != null && chatConversationUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setVisibility(View.GONE);
                                holder.imgContact4TR.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if (chatConversationUser.getColorCode() != null) {
                                    holder.txtContactDefault4TR.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus4TR.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            }

                            i++;
                        } else if (i == 3) {
                            if (chatConversationUser.getPhotoThumbnail() != null && chatConversationUser.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setVisibility(View.GONE);
                                holder.imgContact4BL.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                if (chatConversationUser.getColorCode() != null) {
                                    holder.txtContactDefault4BL.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if (chatConversationUser.getStatus() == 0) {
                                holder.imgStatus4BL.setVisibility(View.GONE);
                            } else if (chatConversationUser.getStatus() == 2 ||
                                    chatConversationUser.getStatus() == 3) {
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            } else if (chatConversationUser.getStatus() == 1) {
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            }

                            i++;
                        } else if (i == 4) {

                            if (contactCount > 4) {

                                holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BR.setText("" + contactCount);
                                holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor("#212121"), PorterDuff.Mode.SRC);

                            } else {

                                if (chatConversationUser.getPhotoThumbnail() != null && chatConversationUser.getPhotoThumbnail().getWidth() > 1) {
                                    holder.imgContact4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setVisibility(View.GONE);
                                    holder.imgContact4BR.setImageBitmap(chatConversationUser.getPhotoThumbnail());
                                } else {
                                    holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setText(Helper.getFirstTwoChars(chatConversationUser.getName()));
                                    if (chatConversationUser.getColorCode() != null) {
                                        holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor(chatConversationUser.getColorCode()), PorterDuff.Mode.SRC);
                                    }
                                }

                                if (chatConversationUser.getStatus() == 0) {
                                    holder.imgStatus4BR.setVisibility(View.GONE);
                                } else if (chatConversationUser.getStatus() == 2 ||
                                        chatConversationUser.getStatus() == 3) {
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_live);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                } else if (chatConversationUser.getStatus() == 1) {
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_away);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                }

                            }

                            i++;
                        }

                    }

                }

            }

            holder.txtName.setText(conversationTitle);

            Message message = null;
            boolean hasEmailUser = false;
            if (conversation.getMessageList() != null && conversation.getMessageList().size() > 0) {
                message = conversation.getMessageList().get(conversation.getMessageList().size() - 1);
                hasEmailUser = hasConversationEmailChatUser(conversation.getConversationUserList());
            }

            if (message != null) {
                try {
                    JSONObject metaDataJSON = new JSONObject(message.getMetaData());
                    holder.txtLastMsg.setText(metaDataJSON.getString("msg"));
                    Date date = sdf.parse(Helper.getDateStr(message.getMsgDate()));

                    Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
                    yesterday.add(Calendar.DATE, -1);

                    String dateStr = dateFormat.format(date).toString() + " " + timeFormat.format(date);
                    if (dateFormat.parse(dateFormat.format(date)).compareTo(
                            dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                        dateStr = "Today " + timeFormat.format(date);
                    } else if (dateFormat.parse(dateFormat.format(date)).compareTo(
                            dateFormat.parse(dateFormat.format(yesterday.getTime()))) == 0) {
                        dateStr = "Yesterday " + timeFormat.format(date);
                    }

                    holder.txtLastMsgTime.setText(dateStr);

                    Log.d("@ChannelChatList", "UNREAD COUNT:" + String.valueOf(conversation.getUnreadMsgCount()) + "@@" + conversation.getType());
                    if (conversation.getUnreadMsgCount() > 0) {

                        if(conversation.getType()==1 || conversation.getType()==2) {
                            holder.txtUnReadMsgCount.setBackgroundResource(R.drawable.ic_active_unread);
                            holder.txtUnReadMsgCount.setTextColor(ContextCompat.getColor(mContext, R.color.clr_active));
                        }
                        holder.txtUnReadMsgCount.setText(String.valueOf(conversation.getUnreadMsgCount()));
                        holder.txtUnReadMsgCount.setVisibility(View.VISIBLE);
                        holder.statusMsgType.setVisibility(View.GONE);

                    } else {

                        if (conversation.getType() == 1) {

                            if (message.getReadReceiptsStatus() == 0) {
                                holder.statusMsgType.setImageResource(R.drawable.ic_pending);
                            } else if (message.getReadReceiptsStatus() == 1) {

                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_single_undelivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_mail_gray);
                                }

                            } else if (message.getReadReceiptsStatus() == 3 || message.getReadReceiptsStatus() == 5) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_single_delivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_mail);
                                }

                            } else if (message.getReadReceiptsStatus() == 6) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_single_read);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_mail_read);
                                }
                            }

                        } else if (conversation.getType() == 2) {

                            if (message.getReadReceiptsStatus() == 0) {
                                holder.statusMsgType.setImageResource(R.drawable.ic_pending);
                            } else if (message.getReadReceiptsStatus() == 1) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_undelivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_undelivered_email);
                                }
                            } else if (message.getReadReceiptsStatus() == 2) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered_email);
                                }
                            } else if (message.getReadReceiptsStatus() == 3) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all_email);
                                }
                            } else if (message.getReadReceiptsStatus() == 4) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered_some_read);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_some_delivered_some_read_email);
                                }
                            } else if (message.getReadReceiptsStatus() == 5) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all_some_read);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_delivered_to_all_some_read_email);
                                }
                            } else if (message.getReadReceiptsStatus() == 6) {
                                if (!hasEmailUser) {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_read_all);
                                } else {
                                    holder.statusMsgType.setImageResource(R.drawable.ic_group_read_all_email);
                                }
                            }  else if (message.getReadReceiptsStatus() == 7) {
                                holder.statusMsgType.setImageResource(R.drawable.ic_mail_gray);
                            }  else if (message.getReadReceiptsStatus() == 8) {
                                holder.statusMsgType.setImageResource(R.drawable.ic_mail);
                            }
                        }

                        holder.txtUnReadMsgCount.setVisibility(View.GONE);

                        if(message.getCreatedBy().equalsIgnoreCase(mSession.getString("rapoAccountKey", ""))){
                            holder.statusMsgType.setVisibility(View.VISIBLE);
                        }else{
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
                if(conversation.getTypingStatus()!=null) {
                    holder.labelTyping.setText(conversation.getTypingStatus());
                    holder.txtLastMsg.setVisibility(View.GONE);
                    holder.labelTyping.setVisibility(View.VISIBLE);
                }else {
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
                    rapoPersonalChatCallbacks.onConversationClickHandler(conversation);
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

        for (ChannelConversationUser chatConversationUser : conversationUserList) {
            if (chatConversationUser.getCategory() != null && chatConversationUser.getCategory().equals("E")) {
                hasEmailUser = true;
                break;
            }
        }

        return hasEmailUser;
    }


    private String getConversationColor(List<ChannelConversationUser> conversationUserList) {

        String color = null;

        for (ChannelConversationUser chatConversationUser : conversationUserList) {
            if (!chatConversationUser.getUserRapoId().equals(loggedInUserId)) {
                Contact contact = contactDAO.getContactByRuId(chatConversationUser.getUserRapoId());
                if (contact != null) {
                    color = contact.getColorCode();
                }
            }
        }

        return color;
    }

    private String getConversationMembersStr(List<ChannelConversationUser> conversationUserList) {

        StringBuilder names = null;
        try {
            if (conversationUserList != null) {

                if (conversationUserList.size() > 2) {
                    names = new StringBuilder("You,");
                } else {
                    names = new StringBuilder("");
                }


                Log.d("@ChatList", "Conv User Count:" + String.valueOf(conversationUserList.size()));
                for (ChannelConversationUser chatConversationUser : conversationUserList) {

                    Log.d("@ChatList", chatConversationUser.getUserRapoId() + "##" + chatConversationUser.getName());

                    if (!chatConversationUser.getUserRapoId().equals(loggedInUserId)) {
                        names.append(chatConversationUser.getName() + ",");
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return names.length() > 0 ? names.substring(0, names.length() - 1) : "";
    }

    private String getTypingStr(JSONArray typingJsonArr) {

        StringBuilder typingStrArray = new StringBuilder();
        try {

            if (typingJsonArr != null) {
                for (int i = 0; i < typingJsonArr.length(); i++) {

                    String typingUser = typingJsonArr.getString(i);
                    String typingUserName = typingUser.split("_")[1];

                    typingStrArray.append(typingUserName + ",");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return typingStrArray.length() > 1 ? typingStrArray.substring(0, typingStrArray.length() - 1) : null;
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {

        LinearLayout myRapoItem;
        ImageView imgPhoto;
        RelativeLayout panelImgDefaultInit;
        TextView txtImgDefault;
        ImageView imgStatus;
        ImageView sepRowSeparator;
        TextView txtName;
        TextView txtLastMsg;
        TextView txtLastMsgTime;
        TextView txtUnReadMsgCount;
        ImageView msgType;
        ImageView statusMsgType;
        TextView labelTyping;


        RelativeLayout panelUserList1;
        LinearLayout panelUserList2;

        ImageView imgContact2TL;
        TextView txtContactDefault2TL;
        ImageView imgStatus2TL;

        ImageView imgContact2BR;
        TextView txtContactDefault2BR;
        ImageView imgStatus2BR;

        LinearLayout panelUserList3;

        ImageView imgContact3TL;
        TextView txtContactDefault3TL;
        ImageView imgStatus3TL;

        ImageView imgContact3BL;
        TextView txtContactDefault3BL;
        ImageView imgStatus3BL;

        ImageView imgContact3BR;
        TextView txtContactDefault3BR;
        ImageView imgStatus3BR;


        LinearLayout panelUserList4;

        ImageView imgContact4TL;
        TextView txtContactDefault4TL;
        ImageView imgStatus4TL;

        ImageView imgContact4TR;
        TextView txtContactDefault4TR;
        ImageView imgStatus4TR;

        ImageView imgContact4BL;
        TextView txtContactDefault4BL;
        ImageView imgStatus4BL;

        ImageView imgContact4BR;
        TextView txtContactDefault4BR;
        ImageView imgStatus4BR;

        RelativeLayout panelConversationExit;
        ImageView imgConversationExit;

        ImageView btnDeleteTempConversation;


        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);

            myRapoItem = itemView.findViewById(R.id.myRapoItem);

            panelConversationExit = itemView.findViewById(R.id.panelConversationExit);
            imgConversationExit = itemView.findViewById(R.id.imgConversationExit);

            panelUserList1 = itemView.findViewById(R.id.panelUserList1);
            imgPhoto = itemView.findViewById(R.id.img_contact);
            panelImgDefaultInit = itemView.findViewById(R.id.panelImgDefaultInit);
            txtImgDefault = itemView.findViewById(R.id.txtImgDefault);
            imgStatus = itemView.findViewById(R.id.imgStatus);
            sepRowSeparator = itemView.findViewById(R.id.sepRowSeparator);

            panelUserList2 = itemView.findViewById(R.id.panelUserList2);
            imgContact2TL = itemView.findViewById(R.id.imgContact2TL);
            txtContactDefault2TL = itemView.findViewById(R.id.txtContactDefault2TL);
            imgStatus2TL = itemView.findViewById(R.id.imgStatus2TL);
            imgContact2BR = itemView.findViewById(R.id.imgContact2BR);
            txtContactDefault2BR = itemView.findViewById(R.id.txtContactDefault2BR);
            imgStatus2BR = itemView.findViewById(R.id.imgStatus2BR);

            panelUserList3 = itemView.findViewById(R.id.panelUserList3);
            imgContact3TL = itemView.findViewById(R.id.imgContact3TL);
            txtContactDefault3TL = itemView.findViewById(R.id.txtContactDefault3TL);
            imgStatus3TL = itemView.findViewById(R.id.imgStatus3TL);
            imgContact3BL = itemView.findViewById(R.id.imgContact3BL);
            txtContactDefault3BL = itemView.findViewById(R.id.txtContactDefault3BL);
            imgStatus3BL = itemView.findViewById(R.id.imgStatus3BL);
            imgContact3BR = itemView.findViewById(R.id.imgContact3BR);
            txtContactDefault3BR = itemView.findViewById(R.id.txtContactDefault3BR);
            imgStatus3BR = itemView.findViewById(R.id.imgStatus3BR);

            panelUserList4 = itemView.findViewById(R.id.panelUserList4);
            imgContact4TL = itemView.findViewById(R.id.imgContact4TL);
            txtContactDefault4TL = itemView.findViewById(R.id.txtContactDefault4TL);
            imgStatus4TL = itemView.findViewById(R.id.imgStatus4TL);
            imgContact4TR = itemView.findViewById(R.id.imgContact4TR);
            txtContactDefault4TR = itemView.findViewById(R.id.txtContactDefault4TR);
            imgStatus4TR = itemView.findViewById(R.id.imgStatus4TR);
            imgContact4BL = itemView.findViewById(R.id.imgContact4BL);
            txtContactDefault4BL = itemView.findViewById(R.id.txtContactDefault4BL);
            imgStatus4BL = itemView.findViewById(R.id.imgStatus4BL);
            imgContact4BR = itemView.findViewById(R.id.imgContact4BR);
            txtContactDefault4BR = itemView.findViewById(R.id.txtContactDefault4BR);
            imgStatus4BR = itemView.findViewById(R.id.imgStatus4BR);

            txtName = itemView.findViewById(R.id.txt_contact_name);
            txtLastMsg = itemView.findViewById(R.id.txt_contact_last_msg);
            txtLastMsgTime = itemView.findViewById(R.id.txt_last_msg_time);
            txtUnReadMsgCount = itemView.findViewById(R.id.txt_unread_msg_count);
            msgType = itemView.findViewById(R.id.img_msg_type_icon);
            statusMsgType = itemView.findViewById(R.id.img_msg_status);
            labelTyping = itemView.findViewById(R.id.labelTypingStatus);

            btnDeleteTempConversation = itemView.findViewById(R.id.btnDeleteTempConversation);

        }
    }
}
