/*
 * Lists the users in a message's read receipts. For each RapoChatUser, the bind step looks up the
 * stored Contact by user key through ContactDAO and uses both to show an avatar or tinted
 * initials, the name, the contact's presence icon, a receipt time and, for email users, the
 * contact's email. rrsType, set at construction, chooses which time is shown or hides it. Tapping
 * a row passes the looked-up contact to ChatMessageDetails.loadConversation, so the context must
 * be that activity.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChatMessageDetails;
import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReadReceiptUsersAdapter extends  RecyclerView.Adapter<ReadReceiptUsersAdapter.ReadReceiptUserHolder> {

    private Context mContext;
    private List<RapoChatUser> readReceiptUserList;
    private ContactDAO contactDAO;
    /**
     * sdf parses the string returned by Helper.getDateStr. dateFormat and timeFormat build the
     * displayed text, and dateFormat also cuts a date down to its day for the comparisons.
     */
    private SimpleDateFormat sdf =  new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private int rrsType;

    public ReadReceiptUsersAdapter(Context mContext, int rrsType,List<RapoChatUser> readReceiptUserList, ContactDAO contactDAO) {
        this.mContext = mContext;
        this.rrsType = rrsType;
        this.readReceiptUserList = readReceiptUserList;
        this.contactDAO = contactDAO;
        Log.d("@ChatMessageDetails","Adapter size:"+readReceiptUserList.size());
    }

    @Override
    public ReadReceiptUsersAdapter.ReadReceiptUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.read_receipt_list_item, parent, false);
        return new ReadReceiptUsersAdapter.ReadReceiptUserHolder(v);
    }

    @Override
    public void onBindViewHolder(ReadReceiptUsersAdapter.ReadReceiptUserHolder holder, int position) {
        RapoChatUser user = readReceiptUserList.get(position);
        if(user!=null) {
            Log.d("@ReadReceipts", user.getLt() + "#" + user.getRt() + "#" + user.getUserName());
            // One DAO lookup per bind. The result, which may be null, feeds the colour fallback,
            // the status icon, the email panel and the click handler.
            Contact userContact = contactDAO.getContactByRuId(user.getUserKey());
            //Setting User Thumbnail or Initials Letter
            //Thumbnail from the user object; colour code from the user object, else from the stored contact
            if (user.getThumbnail() != null && user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
                // Reached only for a bitmap wider than 1 pixel; a narrower one falls through to
                // the initials branch.
                holder.imgReadReceiptUser.setImageBitmap(user.getThumbnail());
                holder.imgReadReceiptUser.setVisibility(View.VISIBLE);
                holder.txtReadReceiptUser.setVisibility(View.GONE);
            } else {//If thumbnail is not there in read receipt user object
                // The user's own colour code wins, and the contact's is used only when the user
                // has none. With neither, no tint is applied.
                if (user.getColorCode() != null) {
                    holder.txtReadReceiptUser.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                } else if (userContact != null && userContact.getColorCode() != null) {
                    holder.txtReadReceiptUser.getBackground().setColorFilter(Color.parseColor(userContact.getColorCode()), PorterDuff.Mode.SRC);
                }
                holder.txtReadReceiptUser.setText(Helper.getFirstTwoChars(user.getUserName()));
                holder.imgReadReceiptUser.setVisibility(View.GONE);
                holder.txtReadReceiptUser.setVisibility(View.VISIBLE);
            }

            //Set User Name
            holder.txtReadReceiptUserName.setText(user.getUserName());

            //Setting Seperator Status
            if (position == (readReceiptUserList.size() - 1)) {
                // The last row has no separator below it.
                holder.sepReadReceiptUserItem.setVisibility(View.GONE);
            } else {
                holder.sepReadReceiptUserItem.setVisibility(View.VISIBLE);
            }

            //Setting User Contact Status
            if (userContact != null) {
                // Status 0 hides the icon, 1 shows the away icon, and 2 or 3 shows the live icon.
                // Other values, or a missing contact, leave the icon untouched.
                if (userContact.getStatus() == 0) {
                    holder.imgReadReceiptUserStatus.setVisibility(View.GONE);
                } else if (userContact.getStatus() == 2 || userContact.getStatus() == 3) {
                    holder.imgReadReceiptUserStatus.setImageResource(R.drawable.ic_live);
                    holder.imgReadReceiptUserStatus.setVisibility(View.VISIBLE);
                } else if (userContact.getStatus() == 1) {
                    holder.imgReadReceiptUserStatus.setImageResource(R.drawable.ic_away);
                    holder.imgReadReceiptUserStatus.setVisibility(View.VISIBLE);
                }
            }

            //Set Time Received or Read in Millisecond
            try {
                // rrsType 3 and 5 never show a time. Type 4 uses the email time, and every other
                // type uses the read time from getRt.
                if(rrsType==3 || rrsType==5){
                    holder.txtReadReceiptTime.setVisibility(View.GONE);
                }else {
                    // The check accepts either timestamp, but only the one chosen by rrsType is
                    // formatted.
                    if (user.getRt() > 0 || user.getEmailTime()>0) {
                        // The millisecond value goes through Helper.getDateStr and is parsed back
                        // with sdf, so the helper's output must match dd-MM-yyyy HH:mm:ss. A
                        // ParseException lands in the catch below and leaves the time view as it
                        // was.
                        Date date = sdf.parse(Helper.getDateStr(rrsType!=4?user.getRt():user.getEmailTime()));
                        // One day back from now, in the default time zone, for the Yesterday
                        // check.
                        Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
                        yesterday.add(Calendar.DATE, -1);
                        String dateStr = dateFormat.format(date).toString() + " " + timeFormat.format(date);
                        // Formatting to dd MMMM yyyy and parsing back drops the time of day, so
                        // equality means the same calendar day. A receipt at 9:05 PM on the
                        // previous day becomes Yesterday at 09:05 PM, while one from last week
                        // keeps the full date and time.
                        if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                            dateStr = "Today at " + timeFormat.format(date);
                        } else if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(yesterday.getTime()))) == 0) {
                            dateStr = "Yesterday at " + timeFormat.format(date);
                        }
                        holder.txtReadReceiptTime.setText(dateStr);
                        holder.txtReadReceiptTime.setVisibility(View.VISIBLE);
                    } else {
                        holder.txtReadReceiptTime.setVisibility(View.GONE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            //For Showing Email Message Conversation Panel following if condition
            if(user.getUserCategory()!=null && user.getUserCategory().equals("E")){
                // For email-category users, the panel and address appear only when a contact was
                // found.
                if(userContact!=null){
                    holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                    holder.txtEmailChatId.setText(userContact.getEmail());
                }
            }else{
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }
            // The listener captures userContact, which may be null, and casts mContext to
            // ChatMessageDetails on every tap.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChatMessageDetails)mContext).loadConversation(userContact);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return readReceiptUserList==null?0:readReceiptUserList.size();
    }

    public class ReadReceiptUserHolder extends RecyclerView.ViewHolder {
        private View row;
        private ImageView imgReadReceiptUser;
        private TextView txtReadReceiptUser;
        private ImageView imgReadReceiptUserStatus;
        private TextView txtReadReceiptUserName;
        private TextView txtReadReceiptTime;
        private View sepReadReceiptUserItem;
        private ImageView imgEmailSend;
        private TextView txtMessageTime;
        private LinearLayout panelHasEmailChat;
        private TextView txtEmailChatId;
        private TextView txtReadReceiptMobileNo;
        private LinearLayout panelHasMobile;

        public ReadReceiptUserHolder(View v) {
            super(v);
            this.row = v;
            imgReadReceiptUser = (ImageView) v.findViewById(R.id.imgReadReceiptUser);
            txtReadReceiptUser = (TextView) v.findViewById(R.id.txtReadReceiptUser);
            imgReadReceiptUserStatus = (ImageView) v.findViewById(R.id.imgReadReceiptUserStatus);
            txtReadReceiptUserName = (TextView) v.findViewById(R.id.txtReadReceiptUserName);
            // The time label is the layout's txtMessageTime view.
            txtReadReceiptTime = (TextView) v.findViewById(R.id.txtMessageTime);
            sepReadReceiptUserItem = v.findViewById(R.id.sepReadReceiptUserItem);
            //Email Read Receipt Attributes
            imgEmailSend = (ImageView)v.findViewById(R.id.imgEmailSend);
            panelHasEmailChat = (LinearLayout)v.findViewById(R.id.panelHasEmailChat);
            txtEmailChatId = (TextView)v.findViewById(R.id.txtEmailChatId);
        }
    }
}
