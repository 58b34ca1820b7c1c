/*
 * Shows a list of RapoChatUser entries as rows of the read_receipt_list_item layout in a
 * RecyclerView, adding to each row the Contact that ContactDAO returns for the user's key.
 * onCreateViewHolder inflates a row, and GroupUserHolder looks up its child views once.
 * onBindViewHolder then fills those views from the user and its contact: avatar or initials,
 * presence icon, contact-channel panels and badges. Tapping a row passes the contact to the
 * hosting screen, and the tap only does something when that screen is a ChatMessageDetails or
 * GroupUserDetails.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChatMessageDetails;
import io.garronex.GroupUserDetails;
import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.List;

public class GroupUserDetailsAdapter extends RecyclerView.Adapter<GroupUserDetailsAdapter.GroupUserHolder> {

    private Context mContext;
    private List<RapoChatUser> readReceiptUserList;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private ContactDAO contactDAO;

    /**
     * The list is kept by reference, not copied, so the caller must notify the adapter after
     * changing it. A null list is allowed and counts as zero rows.
     */
    public GroupUserDetailsAdapter(Context mContext, List<RapoChatUser> readReceiptUserList, ContactDAO contactDAO) {
        this.mContext = mContext;
        this.readReceiptUserList = readReceiptUserList;
        this.contactDAO = contactDAO;
    }

    @Override
    public GroupUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row take the parent's layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.read_receipt_list_item, parent, false);
        return new GroupUserHolder(view);
    }

    @Override
    public void onBindViewHolder(final GroupUserHolder holder, final int position) {
        // A null entry skips all binding for that row, including the click listener.
        final RapoChatUser user = readReceiptUserList.get(position);
        if (user != null) {
            // The lookup runs again on every bind and may return null. Each section below that
            // uses the contact checks for null first.
            final Contact userContact = contactDAO.getContactByRuId(user.getUserKey());
            // Only a thumbnail wider than 1 pixel counts as a real picture. For example, a
            // 1-pixel-wide bitmap falls back to the initials badge.
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
                holder.imgReadReceiptUser.setImageBitmap(user.getThumbnail());
                holder.imgReadReceiptUser.setVisibility(View.VISIBLE);
                holder.txtReadReceiptUser.setVisibility(View.GONE);
            } else {
                // The user's own colour takes priority over the contact's. Color.parseColor throws
                // IllegalArgumentException for a string it cannot parse, so both colour codes must
                // be valid colour strings such as "#3F51B5".
                if (user.getColorCode() != null) {
                    holder.txtReadReceiptUser.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                } else if (userContact != null && userContact.getColorCode() != null) {
                    holder.txtReadReceiptUser.getBackground().setColorFilter(Color.parseColor(userContact.getColorCode()), PorterDuff.Mode.SRC);
                }
                holder.txtReadReceiptUser.setText(Helper.getFirstTwoChars(user.getUserName()));
                holder.imgReadReceiptUser.setVisibility(View.GONE);
                holder.txtReadReceiptUser.setVisibility(View.VISIBLE);
            }

            holder.txtReadReceiptUserName.setText(user.getUserName());

            // Rows are recycled, so the separator must be set in both branches. With 3 users, only
            // position 2 hides it.
            if (position == (readReceiptUserList.size() - 1)) {
                holder.sepReadReceiptUserItem.setVisibility(View.GONE);
            } else {
                holder.sepReadReceiptUserItem.setVisibility(View.VISIBLE);
            }

            if (userContact != null) {
                // Status 0 hides the icon, 2 or 3 shows ic_live, and 1 shows ic_away.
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

            // The mobile panel needs a non-null, non-empty number. An empty string hides the panel
            // the same way a missing contact does.
            if (userContact != null && userContact.getMobileNo() != null && !userContact.getMobileNo().equals("")) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
                holder.txtReadReceiptMobileNo.setText(userContact.getMobileNo() + "");
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            // The Google panel and the email-chat panel both display getEmail, so the same address
            // can appear in several panels on one row.
            if (userContact != null && userContact.getHasEmailOrGPLoggedIn() == 1) {
                holder.panelHasGoogle.setVisibility(View.VISIBLE);
                holder.txtGoogleEmailId.setText(userContact.getEmail());
            } else {
                holder.panelHasGoogle.setVisibility(View.GONE);
            }

            if (userContact != null && userContact.getHasFacebookLoggedIn() == 1) {
                holder.panelHasFacebook.setVisibility(View.VISIBLE);
                // The Facebook text is only written when an email exists; otherwise the TextView
                // keeps whatever text it already had.
                if (userContact.getEmail() != null)
                    holder.txtFacebookEmailId.setText(userContact.getEmail());
            } else {
                holder.panelHasFacebook.setVisibility(View.GONE);
            }

            if (userContact != null && userContact.getHasEmailChat() == 1) {
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                holder.txtEmailChatId.setText(userContact.getEmail());
            } else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }

            // Any userType other than 2 hides the owner panel.
            if (user.getUserType() == 2) {
                //group creator
                holder.contactRoleOwner.setVisibility(View.VISIBLE);
            } else {
                holder.contactRoleOwner.setVisibility(View.GONE);
            }

            // A missing contact falls into the else branch, so an unknown user always gets the
            // gray badge.
            if (userContact != null && userContact.getType() == 1) {
                //rapo verified
                holder.contactStatusGreen.setVisibility(View.VISIBLE);
                holder.contactStatusGray.setVisibility(View.GONE);
            } else {
                holder.contactStatusGreen.setVisibility(View.GONE);
                holder.contactStatusGray.setVisibility(View.VISIBLE);
            }


            //load conversation
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check tests the Context object itself. A Context that wraps one of these
                    // activities fails both instanceof tests, and the tap is ignored. userContact
                    // can be null here when the DAO found no contact.
                    if (mContext instanceof ChatMessageDetails) {
                        ChatMessageDetails chatMessageDetails = (ChatMessageDetails) mContext;
                        chatMessageDetails.loadConversation(userContact);
                    } else if (mContext instanceof GroupUserDetails) {
                        GroupUserDetails groupUserDetails = (GroupUserDetails) mContext;
                        groupUserDetails.loadConversation(userContact);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // This check lets a null list produce an empty RecyclerView instead of a
        // NullPointerException.
        return (readReceiptUserList == null) ? 0 : readReceiptUserList.size();
    }

    /**
     * Caches the row's child views so that each bind avoids findViewById. Each id must exist in
     * read_receipt_list_item with the type it is cast to; otherwise construction throws
     * ClassCastException, or the field stays null and binding fails later.
     */
    public class GroupUserHolder extends RecyclerView.ViewHolder {
        private TextView txtReadReceiptUser, txtFacebookEmailId, txtEmailChatId;
        private TextView txtReadReceiptUserName, txtReadReceiptMobileNo, txtGoogleEmailId;
        private ImageView imgReadReceiptUser, imgReadReceiptUserStatus, contactStatusGreen, contactStatusGray;
        private View sepReadReceiptUserItem;
        private LinearLayout panelHasMobile, panelHasGoogle, panelHasFacebook, panelHasEmailChat, contactRoleOwner;
        private View row;

        public GroupUserHolder(View itemView) {
            super(itemView);
            // The whole inflated row is kept as the click target for opening a conversation.
            row = itemView;

            imgReadReceiptUser = (ImageView) itemView.findViewById(R.id.imgReadReceiptUser);
            txtReadReceiptUser = (TextView) itemView.findViewById(R.id.txtReadReceiptUser);
            imgReadReceiptUserStatus = (ImageView) itemView.findViewById(R.id.imgReadReceiptUserStatus);
            txtReadReceiptUserName = (TextView) itemView.findViewById(R.id.txtReadReceiptUserName);
            panelHasMobile = (LinearLayout) itemView.findViewById(R.id.panelHasMobile);
            txtReadReceiptMobileNo = (TextView) itemView.findViewById(R.id.txtReadReceiptMobileNo);

            panelHasGoogle = (LinearLayout) itemView.findViewById(R.id.panelHasGoogle);
            txtGoogleEmailId = (TextView) itemView.findViewById(R.id.txtGoogleEmailId);

            panelHasFacebook = (LinearLayout) itemView.findViewById(R.id.panelHasFacebook);
            txtFacebookEmailId = (TextView) itemView.findViewById(R.id.txtFacebookEmailId);

            panelHasEmailChat = (LinearLayout) itemView.findViewById(R.id.panelHasEmailChat);
            txtEmailChatId = (TextView) itemView.findViewById(R.id.txtEmailChatId);

            contactRoleOwner = (LinearLayout) itemView.findViewById(R.id.contactRoleOwner);

            contactStatusGreen = (ImageView) itemView.findViewById(R.id.contactStatusGreen);
            contactStatusGray = (ImageView) itemView.findViewById(R.id.contactStatusGray);

            sepReadReceiptUserItem = itemView.findViewById(R.id.sepReadReceiptUserItem);

        }
    }

}
