/*
 * Binds the rows of a RecyclerView that lists the items picked as forward targets, where each
 * MessageForwardItem is either a single contact (type 1) or a conversation (type 2).
 * onBindViewHolder sends each item to buildContactRow or buildConversationThumbnail, and both fill
 * the same SelectForwardHolder. They switch between four avatar panels (one photo, or a grid of
 * two, three or four tiles) and a set of detail panels. The adapter keeps the caller's selection
 * list by reference, so the remove button and clearSelections change that same list, and the
 * remove handler then pushes it to the hosting MessageForwardActivity. Conversation rows look up
 * member contacts through ContactDAO on every bind and sort the conversation's member list in
 * place.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.MessageForwardActivity;
import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.MessageForwardItem;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.util.Collections;
import java.util.List;

public class SelectForwardItemAdapter extends RecyclerView.Adapter<SelectForwardItemAdapter.SelectForwardHolder> {
  private Context mContext;
  /**
   * The caller's list itself, not a copy: removals in the row click handler and clearSelections
   * change it directly, and getSelContacts hands the same instance back.
   */
  private List<MessageForwardItem> selContacts;
  /**
   * Compared with each member's getUserKey to leave the current user out of member counts, tiles,
   * colors and names.
   */
  private String loggedInUserId;
  /**
   * Fallback avatar palette read from the colors string array; every entry goes through
   * Color.parseColor, so each must be a color string that method accepts.
   */
  private String[] colors;

  /**
   * Used to resolve conversation members into Contact records for the avatar color, the photo and
   * the detail panels.
   */
  private ContactDAO contactDAO;

  /**
   * The palette is read from resources once here, so mContext must already have resources when the
   * adapter is built.
   */
  public SelectForwardItemAdapter(Context mContext, List<MessageForwardItem> selContacts, String loggedInUserId, ContactDAO contactDAO) {
    this.mContext = mContext;
    this.colors = mContext.getResources().getStringArray(R.array.colors);
    this.selContacts = selContacts;
    this.loggedInUserId = loggedInUserId;
    this.contactDAO = contactDAO;
  }

  @Override
  public SelectForwardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
    // only so the row's layout params are resolved against it.
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.select_forward, parent, false);
    return new SelectForwardHolder(view);
  }

  @Override
  public void onBindViewHolder(SelectForwardHolder holder, final int position) {
    // Item type 1 is drawn as a contact row and type 2 as a conversation row; a null item or any
    // other type leaves the recycled views as they were, but the remove button below is still
    // wired.
    MessageForwardItem selectedItem = selContacts.get(position);
    if (selectedItem != null) {
      if (selectedItem.getItemType() == 1) { //contact
        buildContactRow(holder, selectedItem.getContact(), position);
      } else if (selectedItem.getItemType() == 2) { //conv
        buildConversationThumbnail(holder, selectedItem.getChannelConversation(), position);
      }
    }

    // The tag stores the adapter position at bind time; notifyDataSetChanged after each removal
    // rebinds every row, which refreshes the tags so they match the shortened list.
    holder.selContactRemove.setTag(position);
    holder.selContactRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Removes by object through List.remove(Object), so the first element equal to the item at
        // the tagged position goes, and the host activity is then sent the updated list; mContext
        // must be a MessageForwardActivity or the cast fails.
        selContacts.remove(selContacts.get(((Integer) v.getTag())));
        // A full refresh rather than notifyItemRemoved, because the positions stored in every
        // later row's tag have shifted by one.
        notifyDataSetChanged();
        ((MessageForwardActivity) mContext).updateSelectionToolbar(selContacts);
      }
    });
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
    return (null == selContacts ? 0 : selContacts.size());
  }

  /**
   * Clears the caller's list in place, so anything else holding that list also sees it empty.
   */
  public void clearSelections() {
    this.selContacts.clear();
    notifyDataSetChanged();
  }

  /**
   * Returns the live list, not a snapshot; later removals in the adapter show up in it.
   */
  public List<MessageForwardItem> getSelContacts() {
    return this.selContacts;
  }

  /**
   * Caches every view one row layout can show; the numbered groups belong to the one-, two-,
   * three- and four-tile avatar panels, and the suffixes match the tile slots the conversation
   * branches fill in order.
   */
  class SelectForwardHolder extends RecyclerView.ViewHolder {
    RelativeLayout panelUserList1;
    ImageView imgPhoto;
    TextView txtImgDefault;
    ImageView imgStatus, sepRowSeparator;

    LinearLayout panelUserList2;
    ImageView imgContact2TL, imgStatus2TL;
    TextView txtContactDefault2TL;
    ImageView imgContact2BR, imgStatus2BR;
    TextView txtContactDefault2BR;

    LinearLayout panelUserList3;
    ImageView imgContact3TL, imgStatus3TL;
    TextView txtContactDefault3TL;
    ImageView imgContact3BL, imgStatus3BL;
    TextView txtContactDefault3BL;
    ImageView imgContact3BR, imgStatus3BR;
    TextView txtContactDefault3BR;

    LinearLayout panelUserList4;
    ImageView imgContact4TL, imgStatus4TL;
    TextView txtContactDefault4TL;
    ImageView imgContact4TR, imgStatus4TR;
    TextView txtContactDefault4TR;
    ImageView imgContact4BL, imgStatus4BL;
    TextView txtContactDefault4BL;
    ImageView imgContact4BR, imgStatus4BR;
    TextView txtContactDefault4BR;

    ImageView imgSelectedContact;
    ImageView selContactRemove;
    TextView selContactName, txtName, txtMobileNo;

    LinearLayout panelHasMobile, panelHasGoogle, panelHasFacebook, panelHasEmailChat;
    TextView txtEmailChatId, txtGoogleEmailId, txtFacebookEmailId;
    ImageView separator, contactConversationStatus;
    TextView txtGroupMembers;

    public SelectForwardHolder(View itemView) {
      super(itemView);
      panelUserList1 = (RelativeLayout) itemView.findViewById(R.id.panelUserList1);
      imgPhoto = (ImageView) itemView.findViewById(R.id.img_contact);
      txtImgDefault = (TextView) itemView.findViewById(R.id.txtChannelPageInit);
      imgStatus = (ImageView) itemView.findViewById(R.id.imgStatus);
      // The same id is bound again to separator further down, so both fields refer to one view.
      sepRowSeparator = itemView.findViewById(R.id.sepRowSeparator);

      panelUserList2 = (LinearLayout) itemView.findViewById(R.id.panelUserList2);
      imgContact2TL = (ImageView) itemView.findViewById(R.id.imgContact2TL);
      txtContactDefault2TL = (TextView) itemView.findViewById(R.id.txtContactDefault2TL);
      imgStatus2TL = (ImageView) itemView.findViewById(R.id.imgStatus2TL);
      imgContact2BR = (ImageView) itemView.findViewById(R.id.imgContact2BR);
      txtContactDefault2BR = (TextView) itemView.findViewById(R.id.txtContactDefault2BR);
      imgStatus2BR = (ImageView) itemView.findViewById(R.id.imgStatus2BR);

      panelUserList3 = (LinearLayout) itemView.findViewById(R.id.panelUserList3);
      imgContact3TL = (ImageView) itemView.findViewById(R.id.imgContact3TL);
      txtContactDefault3TL = (TextView) itemView.findViewById(R.id.txtContactDefault3TL);
      imgStatus3TL = (ImageView) itemView.findViewById(R.id.imgStatus3TL);
      imgContact3BL = (ImageView) itemView.findViewById(R.id.imgContact3BL);
      txtContactDefault3BL = (TextView) itemView.findViewById(R.id.txtContactDefault3BL);
      imgStatus3BL = (ImageView) itemView.findViewById(R.id.imgStatus3BL);
      imgContact3BR = (ImageView) itemView.findViewById(R.id.imgContact3BR);
      txtContactDefault3BR = (TextView) itemView.findViewById(R.id.txtContactDefault3BR);
      imgStatus3BR = (ImageView) itemView.findViewById(R.id.imgStatus3BR);

      panelUserList4 = (LinearLayout) itemView.findViewById(R.id.panelUserList4);
      imgContact4TL = (ImageView) itemView.findViewById(R.id.imgContact4TL);
      txtContactDefault4TL = (TextView) itemView.findViewById(R.id.txtContactDefault4TL);
      imgStatus4TL = (ImageView) itemView.findViewById(R.id.imgStatus4TL);
      imgContact4TR = (ImageView) itemView.findViewById(R.id.imgContact4TR);
      txtContactDefault4TR = (TextView) itemView.findViewById(R.id.txtContactDefault4TR);
      imgStatus4TR = (ImageView) itemView.findViewById(R.id.imgStatus4TR);
      imgContact4BL = (ImageView) itemView.findViewById(R.id.imgContact4BL);
      txtContactDefault4BL = (TextView) itemView.findViewById(R.id.txtContactDefault4BL);
      imgStatus4BL = (ImageView) itemView.findViewById(R.id.imgStatus4BL);
      imgContact4BR = (ImageView) itemView.findViewById(R.id.imgContact4BR);
      txtContactDefault4BR = (TextView) itemView.findViewById(R.id.txtContactDefault4BR);
      imgStatus4BR = (ImageView) itemView.findViewById(R.id.imgStatus4BR);

      // The close icon whose click listener, set in onBindViewHolder, removes this row's item from
      // the selection.
      selContactRemove = (ImageView) itemView.findViewById(R.id.imgSelectionClose);
      selContactName = (TextView) itemView.findViewById(R.id.labelSelContactName);

      txtName = itemView.findViewById(R.id.txt_contact_name);
      txtMobileNo = itemView.findViewById(R.id.txt_contact_number);

      panelHasMobile = (LinearLayout) itemView.findViewById(R.id.panelHasMobile);
      panelHasGoogle = (LinearLayout) itemView.findViewById(R.id.panelHasGoogle);
      panelHasFacebook = (LinearLayout) itemView.findViewById(R.id.panelHasFacebook);
      panelHasEmailChat = (LinearLayout) itemView.findViewById(R.id.panelHasEmailChat);

      txtEmailChatId = (TextView) itemView.findViewById(R.id.txtEmailChatId);
      txtGoogleEmailId = (TextView) itemView.findViewById(R.id.txtGoogleEmailId);
      txtFacebookEmailId = (TextView) itemView.findViewById(R.id.txtFacebookEmailId);
      separator = itemView.findViewById(R.id.sepRowSeparator);
      contactConversationStatus = itemView.findViewById(R.id.contactConversationStatus);

      txtGroupMembers = itemView.findViewById(R.id.txtGroupMembers);

    }
  }

  /**
   * Fills a row for a single contact: photo or initials avatar, only the one-photo panel visible,
   * every detail panel hidden and the display name in the selection label. Any exception is caught
   * and printed, so a failure part way leaves the row only partly updated.
   */
  private void buildContactRow(SelectForwardHolder holder, Contact contact, int position) {
    try {

      Log.d("@EmailChat", "Contact Name:" + contact.getDispName());
      // A bitmap needs a width above 1 pixel to count as a photo; otherwise the first two
      // characters of the display name are shown on a tinted background.
      if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
        holder.imgPhoto.setVisibility(View.VISIBLE);
        holder.txtImgDefault.setVisibility(View.GONE);
        holder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());
      } else {
        holder.txtImgDefault.setVisibility(View.VISIBLE);
        holder.txtImgDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
        // Wraps the position into the palette, e.g. with 10 colors position 13 uses colors[3]; the
        // change is local to this method.
        if(position >= colors.length){
          position = position % colors.length;
        }
        // The contact's own color code wins over the palette; a code that Color.parseColor rejects
        // throws and lands in the catch below.
        if(contact.getColorCode()!=null && !contact.getColorCode().equals("")){
          holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
        }
        else{
          holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
        }

      }

      // Every panel's visibility is set each time because holders are recycled and may still show
      // the layout of a conversation row bound earlier.
      holder.panelUserList1.setVisibility(View.VISIBLE);
      holder.panelUserList2.setVisibility(View.GONE);
      holder.panelUserList3.setVisibility(View.GONE);
      holder.panelUserList4.setVisibility(View.GONE);
      holder.panelHasMobile.setVisibility(View.GONE);
      holder.panelHasEmailChat.setVisibility(View.GONE);
      holder.panelHasGoogle.setVisibility(View.GONE);
      holder.panelHasFacebook.setVisibility(View.GONE);
      holder.txtGroupMembers.setVisibility(View.GONE);
      holder.contactConversationStatus.setVisibility(View.GONE);

      holder.selContactName.setText(contact.getDispName());

    } catch (Exception e) {
      // Errors are only printed, so binding goes on for the other rows.
      e.printStackTrace();
    }
  }

  /**
   * Returns the color code of the last non-current member that ContactDAO resolves to a contact.
   * Each resolved contact overwrites the value, including with a null code. It returns null when
   * the list has no other members or none resolve, and does one DAO lookup per other member.
   */
  private String getConversationColor(List<RapoChatUser> userList) {
    Contact contact;
    String color = null;
    for (RapoChatUser user : userList) {
      if (!user.getUserKey().equals(loggedInUserId)) {
        contact = contactDAO.getContactByRuId(user.getUserKey());
        if (contact != null) {
          color = contact.getColorCode();
        } 
      }
    }
    return color;
  }

  private void buildConversationThumbnail(SelectForwardHolder holder, RapoChat rapoChat, int position) {
    try {
      // Two in-place sorts of the conversation's own member list: Collections.sort is stable, so
      // after the status sort, members with equal status keep the type-and-name order from the
      // first sort. That final order decides which member fills which tile below.
      Collections.sort(rapoChat.getRapoChatUserList(), RapoChatUser.SORT_BY_TYPE_NAME_DESC);
      Collections.sort(rapoChat.getRapoChatUserList(), RapoChatUser.SORT_BY_STATUS_DESC);
      String convName = rapoChat.getTitle();

      // Worked out before the layout branches, but read only in the single-member initials
      // fallback.
      String conversationColor = getConversationColor(rapoChat.getRapoChatUserList());

      // For conversation type 2 the shown name is built from the members, e.g. "You,Ann,Bob", in
      // place of the title.
      if (rapoChat.getType() == 2) {
        convName = getConversationMembersStr(rapoChat.getRapoChatUserList());
      }

      int otherUserCount = 0;
      RapoChatUser matchedUser = null;

      // otherUserCount counts members other than the logged-in user and picks the layout: 1 shows one
      // photo, 2 to 3 show that many tiles, and 4 or more show the four-tile grid. matchedUser is
      // the first other member.
      for (RapoChatUser user : rapoChat.getRapoChatUserList()) {
        if (!user.getUserKey().equals(loggedInUserId)) {
          if (otherUserCount == 0) {
            matchedUser = user;
          }
          otherUserCount++;
        }
      }

      Contact contact = null;
      // One other member: the one-photo panel is used, and for type 1 the photo comes from that
      // member's contact record.
      if (otherUserCount == 1) {
        holder.panelUserList1.setVisibility(View.VISIBLE);
        holder.panelUserList2.setVisibility(View.GONE);
        holder.panelUserList3.setVisibility(View.GONE);
        holder.panelUserList4.setVisibility(View.GONE);

        if (rapoChat.getType() == 1) {
          String userKey = null;
          if (matchedUser != null) {
            userKey = matchedUser.getUserKey();
          }
          // matchedUser is always set when exactly one other member was counted, since the
          // counting loop assigns it on the first match.
          contact = contactDAO.getContactByRuId(userKey);
          if (contact != null && contact.getPhotoThumbnail() != null) {
            // Stores the contact's photo on the conversation model, so the thumbnail check below
            // and later binds see it even if a later lookup finds none.
            rapoChat.setConvThumbnail(contact.getPhotoThumbnail());
          }
          if (rapoChat.getConvThumbnail() != null && rapoChat.getConvThumbnail().getWidth() > 1) {
            holder.imgPhoto.setVisibility(View.VISIBLE);
            holder.txtImgDefault.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(rapoChat.getConvThumbnail());
          } else {
            holder.txtImgDefault.setVisibility(View.VISIBLE);
            holder.txtImgDefault.setText(Helper.getFirstTwoChars(convName));
            // Color precedence: the member contact's color code from getConversationColor first,
            // then the palette entry for this position.
            if(conversationColor == null){
              // Same palette wrap as in buildContactRow, e.g. position 25 with 10 colors gives
              // colors[5], used only when no member contact supplied a color.
              if(position >= colors.length){
                position = position % colors.length;
              }
              conversationColor = colors[position];
            }
            holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(conversationColor), PorterDuff.Mode.SRC);
          }

          // Status 0 hides the indicator, 2 or 3 shows the live icon and 1 the away icon; any
          // other value leaves the indicator as the recycled row had it.
          if (matchedUser.getStatus() == 0) {
            holder.imgStatus.setVisibility(View.GONE);
          } else if (matchedUser.getStatus() == 2 || matchedUser.getStatus() == 3) {
            holder.imgStatus.setImageResource(R.drawable.ic_live);
            holder.imgStatus.setVisibility(View.VISIBLE);
          } else if (matchedUser.getStatus() == 1) {
            holder.imgStatus.setImageResource(R.drawable.ic_away);
            holder.imgStatus.setVisibility(View.VISIBLE);
          }
        } else {
          // Any non-type-1 conversation with one other member gets the generic group image and no
          // status indicator.
          holder.imgPhoto.setVisibility(View.VISIBLE);
          holder.txtImgDefault.setVisibility(View.GONE);
          holder.imgStatus.setVisibility(View.GONE);
          holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
        }
      } else if (otherUserCount == 0 && rapoChat.getType() == 1) {
        // Only the current user is a member of a type 1 conversation, so the generic user image is
        // shown.
        holder.panelUserList1.setVisibility(View.VISIBLE);
        holder.panelUserList2.setVisibility(View.GONE);
        holder.panelUserList3.setVisibility(View.GONE);
        holder.panelUserList4.setVisibility(View.GONE);
        holder.imgPhoto.setVisibility(View.VISIBLE);
        holder.txtImgDefault.setVisibility(View.GONE);
        holder.imgStatus.setVisibility(View.GONE);
        holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_user_default));
      } else if (otherUserCount == 0 && rapoChat.getType() == 2) {
        // Same as above for a type 2 conversation with no other members, but with the generic
        // group image.
        holder.panelUserList1.setVisibility(View.VISIBLE);
        holder.panelUserList2.setVisibility(View.GONE);
        holder.panelUserList3.setVisibility(View.GONE);
        holder.panelUserList4.setVisibility(View.GONE);
        holder.imgPhoto.setVisibility(View.VISIBLE);
        holder.txtImgDefault.setVisibility(View.GONE);
        holder.imgStatus.setVisibility(View.GONE);
        holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
      } else if (otherUserCount == 2) {
        // i counts tiles filled so far and k walks the sorted member list; skipping the current
        // user means list order, not list index, decides the slot.
        holder.panelUserList1.setVisibility(View.GONE);
        holder.panelUserList2.setVisibility(View.VISIBLE);
        holder.panelUserList3.setVisibility(View.GONE);
        holder.panelUserList4.setVisibility(View.GONE);
        int i = 1;
        for (int k = 0; k < rapoChat.getRapoChatUserList().size(); k++) {
          RapoChatUser user = rapoChat.getRapoChatUserList().get(k);
          // The current user never takes a tile, so i only moves forward for other members.
          if (user.getUserKey().equals(loggedInUserId)) {
            continue;
          }
          if (i == 1) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact2TL.setVisibility(View.VISIBLE);
              holder.txtContactDefault2TL.setVisibility(View.GONE);
              holder.imgContact2TL.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault2TL.setVisibility(View.VISIBLE);
              holder.txtContactDefault2TL.setText(Helper.getFirstTwoChars(user.getUserName()));
              // Without a color code the tile keeps whatever tint its background already had,
              // possibly from a row bound earlier.
              if(user.getColorCode() != null) {
                holder.txtContactDefault2TL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }
            if (user.getStatus() == 0) {
              holder.imgStatus2TL.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus2TL.setImageResource(R.drawable.ic_live);
              holder.imgStatus2TL.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus2TL.setImageResource(R.drawable.ic_away);
              holder.imgStatus2TL.setVisibility(View.VISIBLE);
            }
            i++;
          } else if (i == 2) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact2BR.setVisibility(View.VISIBLE);
              holder.txtContactDefault2BR.setVisibility(View.GONE);

              holder.imgContact2BR.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault2BR.setVisibility(View.VISIBLE);
              holder.txtContactDefault2BR.setText(Helper.getFirstTwoChars(user.getUserName()));
              if(user.getColorCode() != null) {
                holder.txtContactDefault2BR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }

            if (user.getStatus() == 0) {
              holder.imgStatus2BR.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus2BR.setImageResource(R.drawable.ic_live);
              holder.imgStatus2BR.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus2BR.setImageResource(R.drawable.ic_away);
              holder.imgStatus2BR.setVisibility(View.VISIBLE);
            }
            i++;
          }
        }
      } else if (otherUserCount == 3) {
        // Three other members fill the three-tile panel in order TL, BL, BR, with the same photo,
        // initials and status rules as the two-tile case.
        holder.panelUserList1.setVisibility(View.GONE);
        holder.panelUserList2.setVisibility(View.GONE);
        holder.panelUserList3.setVisibility(View.VISIBLE);
        holder.panelUserList4.setVisibility(View.GONE);
        int i = 1;
        for (int k = 0; k < rapoChat.getRapoChatUserList().size(); k++) {
          RapoChatUser user = rapoChat.getRapoChatUserList().get(k);
          if (user.getUserKey().equals(loggedInUserId)) {
            continue;
          }
          if (i == 1) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact3TL.setVisibility(View.VISIBLE);
              holder.txtContactDefault3TL.setVisibility(View.GONE);
              holder.imgContact3TL.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault3TL.setVisibility(View.VISIBLE);
              holder.txtContactDefault3TL.setText(Helper.getFirstTwoChars(user.getUserName()));
              if(user.getColorCode() != null) {
                holder.txtContactDefault3TL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }

            if (user.getStatus() == 0) {
              holder.imgStatus3TL.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus3TL.setImageResource(R.drawable.ic_live);
              holder.imgStatus3TL.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus3TL.setImageResource(R.drawable.ic_away);
              holder.imgStatus3TL.setVisibility(View.VISIBLE);
            }
            i++;
          } else if (i == 2) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact3BL.setVisibility(View.VISIBLE);
              holder.txtContactDefault3BL.setVisibility(View.GONE);
              holder.imgContact3BL.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault3BL.setVisibility(View.VISIBLE);
              holder.txtContactDefault3BL.setText(Helper.getFirstTwoChars(user.getUserName()));
              if(user.getColorCode() != null) {
                holder.txtContactDefault3BL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }

            if (user.getStatus() == 0) {
              holder.imgStatus3BL.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus3BL.setImageResource(R.drawable.ic_live);
              holder.imgStatus3BL.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus3BL.setImageResource(R.drawable.ic_away);
              holder.imgStatus3BL.setVisibility(View.VISIBLE);
            }
            i++;
          } else if (i == 3) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact3BR.setVisibility(View.VISIBLE);
              holder.txtContactDefault3BR.setVisibility(View.GONE);
              holder.imgContact3BR.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault3BR.setVisibility(View.VISIBLE);
              holder.txtContactDefault3BR.setText(Helper.getFirstTwoChars(user.getUserName()));
              if(user.getColorCode() != null) {
                holder.txtContactDefault3BR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }

            if (user.getStatus() == 0) {
              holder.imgStatus3BR.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus3BR.setImageResource(R.drawable.ic_live);
              holder.imgStatus3BR.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus3BR.setImageResource(R.drawable.ic_away);
              holder.imgStatus3BR.setVisibility(View.VISIBLE);
            }
            i++;
          }
        }
      } else if (otherUserCount >= 4) {
        // Four or more other members use the four-tile grid, filled TL, TR, BL, BR; members after
        // the fourth reach no branch and are not drawn.
        holder.panelUserList1.setVisibility(View.GONE);
        holder.panelUserList2.setVisibility(View.GONE);
        holder.panelUserList3.setVisibility(View.GONE);
        holder.panelUserList4.setVisibility(View.VISIBLE);
        int i = 1;
        for (int k = 0; k < rapoChat.getRapoChatUserList().size(); k++) {
          RapoChatUser user = rapoChat.getRapoChatUserList().get(k);
          if (user.getUserKey().equals(loggedInUserId)) {
            continue;
          }
          if (i == 1) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact4TL.setVisibility(View.VISIBLE);
              holder.txtContactDefault4TL.setVisibility(View.GONE);
              holder.imgContact4TL.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault4TL.setVisibility(View.VISIBLE);
              holder.txtContactDefault4TL.setText(Helper.getFirstTwoChars(user.getUserName()));
              if(user.getColorCode() != null) {
                holder.txtContactDefault4TL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }
            if (user.getStatus() == 0) {
              holder.imgStatus4TL.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus4TL.setImageResource(R.drawable.ic_live);
              holder.imgStatus4TL.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus4TL.setImageResource(R.drawable.ic_away);
              holder.imgStatus4TL.setVisibility(View.VISIBLE);
            }
            i++;
          } else if (i == 2) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact4TR.setVisibility(View.VISIBLE);
              holder.txtContactDefault4TR.setVisibility(View.GONE);
              holder.imgContact4TR.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault4TR.setVisibility(View.VISIBLE);
              holder.txtContactDefault4TR.setText(Helper.getFirstTwoChars(user.getUserName()));
              if(user.getColorCode() != null) {
                holder.txtContactDefault4TR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }

            if (user.getStatus() == 0) {
              holder.imgStatus4TR.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus4TR.setImageResource(R.drawable.ic_live);
              holder.imgStatus4TR.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus4TR.setImageResource(R.drawable.ic_away);
              holder.imgStatus4TR.setVisibility(View.VISIBLE);
            }
            i++;
          } else if (i == 3) {
            if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
              holder.imgContact4BL.setVisibility(View.VISIBLE);
              holder.txtContactDefault4BL.setVisibility(View.GONE);
              holder.imgContact4BL.setImageBitmap(user.getThumbnail());
            } else {
              holder.txtContactDefault4BL.setVisibility(View.VISIBLE);
              holder.txtContactDefault4BL.setText(Helper.getFirstTwoChars(user.getUserName()));
              if(user.getColorCode() != null) {
                holder.txtContactDefault4BL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
              }
            }

            if (user.getStatus() == 0) {
              holder.imgStatus4BL.setVisibility(View.GONE);
            } else if (user.getStatus() == 2 || user.getStatus() == 3) {
              holder.imgStatus4BL.setImageResource(R.drawable.ic_live);
              holder.imgStatus4BL.setVisibility(View.VISIBLE);
            } else if (user.getStatus() == 1) {
              holder.imgStatus4BL.setImageResource(R.drawable.ic_away);
              holder.imgStatus4BL.setVisibility(View.VISIBLE);
            }
            i++;
          } else if (i == 4) {
            // With more than four other members the last tile shows the total count of other
            // members on a fixed dark tint, e.g. 6 others shows "6", instead of the fourth
            // member's avatar.
            if (otherUserCount > 4) {
              holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
              holder.txtContactDefault4BR.setText("" + otherUserCount);
              holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor("#212121"), PorterDuff.Mode.SRC);
            } else {
              if (user.getThumbnail() != null && user.getThumbnail().getWidth() > 1) {
                holder.imgContact4BR.setVisibility(View.VISIBLE);
                holder.txtContactDefault4BR.setVisibility(View.GONE);
                holder.imgContact4BR.setImageBitmap(user.getThumbnail());
              } else {
                holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                holder.txtContactDefault4BR.setText(Helper.getFirstTwoChars(user.getUserName()));
                if(user.getColorCode() != null) {
                  holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                }
              }

              if (user.getStatus() == 0) {
                holder.imgStatus4BR.setVisibility(View.GONE);
              } else if (user.getStatus() == 2 || user.getStatus() == 3) {
                holder.imgStatus4BR.setImageResource(R.drawable.ic_live);
                holder.imgStatus4BR.setVisibility(View.VISIBLE);
              } else if (user.getStatus() == 1) {
                holder.imgStatus4BR.setImageResource(R.drawable.ic_away);
                holder.imgStatus4BR.setVisibility(View.VISIBLE);
              }
            }
            i++;
          }
        }
      }

      // contact is non-null only in the single-other-member type 1 branch, so that is the only
      // case that shows the per-contact detail panels; every other case goes to the member-name
      // line.
      if (rapoChat.getType() == 1 && contact != null) {
        // A value of 1 marks the contact as signed in this way; the panel shows the contact's
        // email.
        if (contact.getHasEmailOrGPLoggedIn() == 1) {
          holder.panelHasGoogle.setVisibility(View.VISIBLE);

          if (contact.getEmail() != null) {
            String emailId = contact.getEmail();
            Spannable WordtoSpan = new SpannableString(emailId);
            // The colored range comes from an empty match string, so start stays -1, is clamped to
            // 0 and the end stays 0; the span covers zero characters and the email shows in its
            // default color.
            int startIndexOfLink = -1;
            int endIndexOfLink = 0;
            String matchStr = "";
            if (!"".equals(matchStr)) {
              startIndexOfLink = WordtoSpan.toString().toLowerCase().indexOf(matchStr.toLowerCase());
              endIndexOfLink = startIndexOfLink + matchStr.length();
            }
            if (startIndexOfLink < 0) {
              endIndexOfLink = startIndexOfLink = 0;
            }
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtGoogleEmailId.setText(WordtoSpan);
          }
        } else {
          holder.panelHasGoogle.setVisibility(View.GONE);
        }

        // The Facebook panel shows the same email field as the other panels, since the contact
        // holds a single email.
        if (contact.getHasFacebookLoggedIn() == 1) {
          holder.panelHasFacebook.setVisibility(View.VISIBLE);
          if (contact.getEmail() != null) {
            holder.txtFacebookEmailId.setText(contact.getEmail());
          }
        } else {
          holder.panelHasFacebook.setVisibility(View.GONE);
        }

        // The mobile panel also shows for contact type 3, whatever the mobile sign-in flag says.
        if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
          holder.panelHasMobile.setVisibility(View.VISIBLE);
          holder.txtMobileNo.setText(contact.getMobileNo());
        } else {
          holder.panelHasMobile.setVisibility(View.GONE);
        }

        // Unlike the Google panel, a null email here clears the text, so a recycled row doesn't
        // keep an earlier address.
        if (contact.getHasEmailChat() == 1) {
          holder.panelHasEmailChat.setVisibility(View.VISIBLE);
          if (contact.getEmail() != null) {
            String emailStr = contact.getEmail();
            Spannable WordtoSpan = new SpannableString(emailStr);
            int startIndexOfLink = -1;
            int endIndexOfLink = 0;
            String matchStr = "";
            if (!"".equals(matchStr)) {
              startIndexOfLink = WordtoSpan.toString().toLowerCase().indexOf(matchStr.toLowerCase());
              endIndexOfLink = startIndexOfLink + matchStr.length();
            }
            if (startIndexOfLink < 0) {
              endIndexOfLink = startIndexOfLink = 0;
            }
            // Same zero-length span as above: start and end are both 0, so no characters are
            // recolored.
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtEmailChatId.setText(WordtoSpan);
          } else {
            holder.txtEmailChatId.setText("");
          }
        } else {
          holder.panelHasEmailChat.setVisibility(View.GONE);
        }

        // The contact's status also sets the background behind the photo: transparent for 0, live
        // for 2 or 3, away for 1; other values leave it unchanged.
        if (contact.getStatus() == 0) {
          holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
        } else if (contact.getStatus() == 2 || contact.getStatus() == 3) {
          holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
        } else if (contact.getStatus() == 1) {
          holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
        }
        holder.txtGroupMembers.setVisibility(View.GONE);
      } else {
        // Conversations without a resolved single contact hide all detail panels and show the name
        // chosen earlier, the title or the member list, in the members line.
        holder.panelHasMobile.setVisibility(View.GONE);
        holder.panelHasEmailChat.setVisibility(View.GONE);
        holder.panelHasGoogle.setVisibility(View.GONE);
        holder.panelHasFacebook.setVisibility(View.GONE);
        holder.txtGroupMembers.setVisibility(View.VISIBLE);
        holder.txtGroupMembers.setText(convName);
      }

      // The conversation marker is set on every path that reaches here; buildContactRow hides it,
      // so the two row kinds switch it back and forth on recycled holders.
      holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
      holder.contactConversationStatus.setVisibility(View.VISIBLE);


    } catch (Exception e) {
      // As in buildContactRow, a failure is printed and the row keeps whatever state it had
      // reached.
      e.printStackTrace();
    }
  }

  /**
   * Joins the names of every member except the current user with commas and strips the last comma.
   * Members me, Ann and Bob give "You,Ann,Bob", while me and Ann give "Ann".
   */
  private String getConversationMembersStr(List<RapoChatUser> rapoChatUserList) {
    StringBuilder convName = null;
    try {
      if (rapoChatUserList != null) {
        // The size includes the current user, so "You," is added only when at least two other
        // members are expected.
        if (rapoChatUserList.size() > 2) {
          convName = new StringBuilder("You,");
        } else {
          convName = new StringBuilder("");
        }

        Log.d("@ChatList", "Conv User Count:" + String.valueOf(rapoChatUserList.size()));
        for (RapoChatUser user : rapoChatUserList) {
          Log.d("@ChatList", user.getUserKey() + "##" + user.getUserName());
          if (!user.getUserKey().equals(loggedInUserId)) {
            convName.append(user.getUserName() + ",");
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Drops the single trailing comma; a list whose only member is the current user leaves an
    // empty builder and returns "".
    return convName.length() > 0 ? convName.substring(0, convName.length() - 1) : "";
  }
}
