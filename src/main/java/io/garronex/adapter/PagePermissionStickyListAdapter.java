/*
 * Binds a sectioned list of message-forward targets, contacts and chat conversations, under sticky
 * headers built from ListGroup entries, and tracks which targets the user has picked. The
 * constructor stores the item and group lists and precomputes running group totals, which getView
 * uses to hide the divider after each group's last row. getView fills a row, hands contact rows to
 * buildContactRow, highlights the search text and wires a click that toggles the item through
 * updateSelection. Selections live in selContacts and deselected type-0 items in delContacts, and
 * each toggle is passed to the hosting MessageForwardActivity's toolbar.
 * buildConversationThumbnail draws a one-to-four avatar grid for a ChannelConversation.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import io.garronex.MessageForwardActivity;
import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.MessageForwardItem;
import io.garronex.model.RapoChat;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Implements StickyListHeadersAdapter so each row carries a header id and a header view, and
 * SectionIndexer with an empty section set, so no section labels are offered.
 */
public class PagePermissionStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * Palette of color strings loaded from R.array.colors. Rows without their own color pick an
     * entry by list position, wrapping modulo the palette length.
     */
    private String[] colors;
    private Context mContext;
    /**
     * Rows in display order. Positions passed to getView, getHeaderId and getItem index straight
     * into this list, and it must stay grouped by type for headers and separators to line up.
     */
    List<MessageForwardItem> messageForwardItemList;
    /**
     * Running totals of group sizes, indexed by group position. Entry i is the position just past
     * the last row of group i when rows follow listGroupList order.
     */
    private long[] groupCounts;
    /**
     * Header metadata, matched to rows by type. The constructor reads it to build groupCounts, so
     * it must be assigned before that call.
     */
    List<ListGroup> listGroupList;
    /**
     * Text highlighted in names, emails and mobile numbers. It must be non-null because equals is
     * called on it at every bind, and an empty string turns highlighting off.
     */
    private String searchText;
    /**
     * Currently selected items. The constructor replaces this initializer with the caller's list,
     * so adapter and caller hold one list object until updateSelectionContacts or clearSelections
     * swaps it.
     */
    private List<MessageForwardItem> selContacts = new ArrayList<>();
    /**
     * Type-0 items the user has deselected. updateSelection adds an item here on deselect and
     * removes it on reselect, and nothing else in the adapter clears it.
     */
    private List<MessageForwardItem> delContacts = new ArrayList<>();
    /**
     * Id of the current user. It is compared with each member's getUserRapoId so the user is left
     * out of member counts, names, colors and avatars.
     */
    private String loggedInUserId;
    /**
     * Looks up a contact by user id, for conversation colors and one-to-one thumbnails.
     */
    private ContactDAO contactDAO;

    /**
     * Stores the inputs and precomputes groupCounts. A null contacts list leaves selContacts null;
     * getView tolerates that when drawing the check mark.
     */
    public PagePermissionStickyListAdapter(Context context, List<MessageForwardItem> messageForwardItemList, List<ListGroup> listGroupList, String searchText, List<MessageForwardItem> contacts, String loggedInUserId, ContactDAO contactDAO) {
        mContext = context;
        // Loaded once here, so each bind only indexes the array.
        colors = mContext.getResources().getStringArray(R.array.colors);
        this.messageForwardItemList = messageForwardItemList;
        this.listGroupList = listGroupList;
        this.searchText = searchText;
        // Must run after listGroupList is assigned, because getGroupCounts reads it. groupCounts
        // is never recomputed, so later changes to group counts do not move the separators.
        this.groupCounts = getGroupCounts();
        this.selContacts = contacts;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
    }

    /**
     * Builds the sticky header for the row at position, reusing the holder stored on convertView
     * when the list recycles a header view.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        PagePermissionStickyListAdapter.ContactHeaderViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.group_header, parent, false);
            holder = new PagePermissionStickyListAdapter.ContactHeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PagePermissionStickyListAdapter.ContactHeaderViewHolder) convertView.getTag();
        }

        //set title
        ListGroup listGroup = null;
        // Linear scan for the first group whose type equals the row's type. That group supplies
        // the icon, the title and the count.
        for (int i = 0; i < listGroupList.size(); i++) {
            if (listGroupList.get(i).getType() == messageForwardItemList.get(position).getType()) {
                listGroup = listGroupList.get(i);
                break;
            }
        }

        // If no group matches, the recycled header keeps whatever it last showed. Types other than
        // 0 to 3 keep the previous icon but still get a title and count.
        if (listGroup != null) {
            if (listGroup.getType() == 0) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_start_chat_wpf));
            } else if (listGroup.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if (listGroup.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            } else if (listGroup.getType() == 3) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            }
            holder.name.setText(listGroup.getGroupTitle());
            // The count comes from ListGroup.getCount rather than from counting rows, so it
            // matches the values summed into groupCounts.
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }

        return convertView;
    }

    /**
     * Uses the row type as the header id. The sticky-header library starts a new header wherever
     * this id differs between neighbouring rows, so rows of one type must be adjacent to share a
     * header. A null list yields 0.
     */
    @Override
    public long getHeaderId(int place) {
        return messageForwardItemList == null ? 0 : messageForwardItemList.get(place).getType();
    }

    /**
     * Binds one row in this order: it fills the avatar and detail panels by item kind, highlights
     * the search match in the title, shows the check mark for selected items, hides the divider on
     * a group's last row and installs the click handler that toggles selection.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PagePermissionStickyListAdapter.ContactViewHolder holder;
        // Inflates message_forward_list_item only when no view can be recycled. Recycled rows keep
        // their previous visibility states, so each branch below resets the panels it relies on.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.message_forward_list_item, parent, false);
            holder = new PagePermissionStickyListAdapter.ContactViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PagePermissionStickyListAdapter.ContactViewHolder) convertView.getTag();
        }

        // Populate the text
        MessageForwardItem messageForwardItem = messageForwardItemList.get(position);
        String title = "";

        // Item type 1 holds a Contact. buildContactRow fills its avatar and contact panels, and
        // only the single-avatar panel is shown.
        if (messageForwardItem.getItemType() == 1) {
            Contact contact = messageForwardItem.getContact();
            title = contact.getDispName();
            buildContactRow(holder, contact, position);
            holder.panelUserList1.setVisibility(View.VISIBLE);
            holder.panelUserList2.setVisibility(View.GONE);
            holder.panelUserList3.setVisibility(View.GONE);
            holder.panelUserList4.setVisibility(View.GONE);
        } else if (messageForwardItem.getItemType() == 2){
            RapoChat channelConversation = messageForwardItem.getChannelConversation();
            title = channelConversation.getTitle();
            holder.panelUserList1.setVisibility(View.VISIBLE);
            holder.panelUserList2.setVisibility(View.GONE);
            holder.panelUserList3.setVisibility(View.GONE);
            holder.panelUserList4.setVisibility(View.GONE);
            holder.imgPhoto.setVisibility(View.VISIBLE);
            holder.txtImgDefault.setVisibility(View.GONE);
            holder.imgStatus.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
            holder.panelHasMobile.setVisibility(View.GONE);
            holder.panelHasEmailChat.setVisibility(View.GONE);
            holder.panelHasGoogle.setVisibility(View.GONE);
            holder.panelHasFacebook.setVisibility(View.GONE);
            holder.txtGroupMembers.setVisibility(View.GONE);
            // Cleared because a recycled contact row may have left a number in this view.
            holder.txtMobileNo.setText("");
            holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
            holder.contactConversationStatus.setVisibility(View.VISIBLE);
        }

        // Highlights the first case-insensitive occurrence of searchText in the title. For the
        // title "Janet" and the search "an", indexOf on "janet" gives 1, so characters 1 and 2 are
        // colored. With no match or an empty search, the span covers the zero-length range 0..0
        // and colors nothing.
        Spannable span = new SpannableString(title);
        int startIndex=0;
        int lastIndex=0;

        if(!searchText.equals("")) {
            startIndex = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
            lastIndex = startIndex + searchText.length();
        }

        // indexOf returns -1 on a miss; resetting both ends keeps setSpan from receiving a
        // negative start.
        if(startIndex<0) {
            startIndex = 0;
            lastIndex = 0;
        }

        span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.txtName.setText(span);

        // contains uses MessageForwardItem.equals, so an equal but distinct item object also
        // counts as selected.
        if(selContacts!=null && selContacts.contains(messageForwardItem)) {
            MessageForwardItem contactSelObj = selContacts.get(selContacts.indexOf(messageForwardItem));
            holder.imgSelectedContact.setVisibility(View.VISIBLE);
        }
        else {
            holder.imgSelectedContact.setVisibility(View.GONE);
        }
        // Tag the row and the selection marker with the position
        holder.row.setTag(position);
        holder.imgSelectedContact.setTag(position);

        // groupCounts holds running totals, so a row is last in its group when position + 1 equals
        // its group's total. This indexes groupCounts by item type, so group index must equal
        // type. With group sizes 3 and 5 the totals are [3, 8], so row 2 (type 0) and row 7 (type
        // 1) hide their divider.
        if (groupCounts[messageForwardItem.getType()]==position+1) {
            holder.separator.setVisibility(View.GONE);
        }
        else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // A new handler is created at every bind and captures this bind's position. At click time
        // it reads the item at that position again and toggles it: absent from selContacts means
        // select, present means deselect.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageForwardItem messageForwardItem = messageForwardItemList.get(position);
                if(messageForwardItem!=null) {
                    boolean isSelectAction = !selContacts.contains(messageForwardItem);

                    // updateSelection does not call notifyDataSetChanged, so the check mark
                    // changes only when the list rebinds the row.
                    updateSelection(isSelectAction, messageForwardItem);
                }
            }
        });

        return convertView;
    }

    /**
     * Adds the item to selContacts or removes it, without creating duplicates. It records type-0
     * deselections in delContacts and drops them from it when they are selected again, then passes
     * the current selection to the hosting activity. mContext must be a MessageForwardActivity, or
     * the cast throws ClassCastException.
     */
    public void updateSelection(boolean isSelectAction, MessageForwardItem messageForwardItem) {
        if(isSelectAction) {
            Log.d("@GroupSelAdapter", "Contact added");
            // Keeps selContacts free of duplicates when a caller invokes this directly with
            // isSelectAction true for an item that is already selected.
            if(!selContacts.contains(messageForwardItem))
                selContacts.add(messageForwardItem);

            if(messageForwardItem.getType()==0 && delContacts.contains(messageForwardItem)) {
                delContacts.remove(messageForwardItem);
            }
        }
        else {
            Log.d("@GroupSelAdapter", "Contact removed");
            // Only type-0 items are tracked as deleted. Deselecting an item of any other type just
            // drops it from the selection.
            if(messageForwardItem.getType()==0 && !delContacts.contains(messageForwardItem)) {
                delContacts.add(messageForwardItem);
            }

            // List.remove(Object) removes the first equal element and does nothing when the item
            // is absent.
            selContacts.remove(messageForwardItem);
        }

        ((MessageForwardActivity)mContext).updateSelectionToolbar(selContacts);
    }

    /**
     * Swaps in the caller's list object without refreshing rows or notifying the activity. The
     * caller must call notifyDataSetChanged to redraw the check marks.
     */
    public void updateSelectionContacts(List<MessageForwardItem> selContacts) {
        this.selContacts = selContacts;
    }
    /**
     * Starts a fresh empty list instead of clearing the current one, so a list shared through the
     * constructor or updateSelectionContacts keeps its elements. delContacts is not touched and
     * the activity toolbar is not updated.
     */
    public void clearSelections() {
        selContacts = new ArrayList<>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        // Rebinds every visible row so all check marks disappear.
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so later selection changes appear in it until
     * clearSelections or updateSelectionContacts replaces it.
     */
    public List<MessageForwardItem> getSelContacts() {
        return selContacts;
    }
    /**
     * Returns the adapter's own list of type-0 items deselected since the adapter was built.
     */
    public List<MessageForwardItem> getDelContacts() {
        return delContacts;
    }


    /**
     * Reports zero rows when the item list is null.
     */
    @Override
    public int getCount() {
        return messageForwardItemList == null ? 0 : messageForwardItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return messageForwardItemList == null ? null : messageForwardItemList.get(i);
    }

    /**
     * The position doubles as the id, so an item's id changes whenever rows before it are added or
     * removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * An empty section array means no section labels are shown.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Identity mappings between section and position; with no sections they carry no grouping.
     */
    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }


    // View holder containing references to all views
    class ContactHeaderViewHolder {
        public TextView count;
        public TextView name;
        public ImageView image;
        public RelativeLayout headerView;

        /**
         * Looks up the header views once per inflated header, so getHeaderView avoids repeated
         * findViewById calls.
         */
        public ContactHeaderViewHolder(View view) {
            count = (TextView) view.findViewById(R.id.count_view);
            name = (TextView) view.findViewById(R.id.title_view);
            image = (ImageView)view.findViewById(R.id.thumbnail);
            RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.header);
        }
    }

    /**
     * Builds running totals of the ListGroup counts in list order. Group sizes [2, 0, 4] give [2,
     * 2, 6]; an empty group repeats the previous total.
     */
    private long[] getGroupCounts(){
        long[] counts = new long[listGroupList.size()];
        long oldCount = 0;
        for (int i = 0; i < listGroupList.size(); i++) {
            long newCount=oldCount+listGroupList.get(i).getCount();
            counts[i] = newCount;
            oldCount = newCount;
        }
        return counts;
    }

    /**
     * Caches every view of a forward row, including the two-, three- and four-slot avatar panels,
     * each slot with its own image, initials and status views, which buildConversationThumbnail
     * fills.
     */
    class ContactViewHolder {
        LinearLayout row;
        RelativeLayout panelUserList1;
        ImageView imgPhoto;
        TextView txtImgDefault;
        ImageView imgStatus, sepRowSeparator;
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
        ImageView imgSelectedContact;
        TextView txtName;
        TextView txtMobileNo;
        LinearLayout panelHasMobile, panelHasGoogle, panelHasFacebook, panelHasEmailChat;
        TextView txtEmailChatId, txtGoogleEmailId, txtFacebookEmailId;
        ImageView separator;
        ImageView contactConversationStatus;
        TextView txtGroupMembers;

        /**
         * separator and sepRowSeparator are both bound to R.id.sepRowSeparator, so they refer to
         * the same view. getView toggles that view through separator.
         */
        public ContactViewHolder(View view) {
            row = (LinearLayout) view.findViewById(R.id.myRapoItem);
            panelUserList1 = (RelativeLayout) view.findViewById(R.id.panelUserList1);
            imgPhoto = (ImageView) view.findViewById(R.id.img_contact);
            txtImgDefault = (TextView) view.findViewById(R.id.txtChannelPageInit);
            imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
            sepRowSeparator = (ImageView) view.findViewById(R.id.sepRowSeparator);
            panelUserList2 = (LinearLayout) view.findViewById(R.id.panelUserList2);
            imgContact2TL = (ImageView) view.findViewById(R.id.imgContact2TL);
            txtContactDefault2TL = (TextView) view.findViewById(R.id.txtContactDefault2TL);
            imgStatus2TL = (ImageView) view.findViewById(R.id.imgStatus2TL);
            imgContact2BR = (ImageView) view.findViewById(R.id.imgContact2BR);
            txtContactDefault2BR = (TextView) view.findViewById(R.id.txtContactDefault2BR);
            imgStatus2BR = (ImageView) view.findViewById(R.id.imgStatus2BR);
            panelUserList3 = (LinearLayout) view.findViewById(R.id.panelUserList3);
            imgContact3TL = (ImageView) view.findViewById(R.id.imgContact3TL);
            txtContactDefault3TL = (TextView) view.findViewById(R.id.txtContactDefault3TL);
            imgStatus3TL = (ImageView) view.findViewById(R.id.imgStatus3TL);
            imgContact3BL = (ImageView) view.findViewById(R.id.imgContact3BL);
            txtContactDefault3BL = (TextView) view.findViewById(R.id.txtContactDefault3BL);
            imgStatus3BL = (ImageView) view.findViewById(R.id.imgStatus3BL);
            imgContact3BR = (ImageView) view.findViewById(R.id.imgContact3BR);
            txtContactDefault3BR = (TextView) view.findViewById(R.id.txtContactDefault3BR);
            imgStatus3BR = (ImageView) view.findViewById(R.id.imgStatus3BR);
            panelUserList4 = (LinearLayout) view.findViewById(R.id.panelUserList4);
            imgContact4TL = (ImageView) view.findViewById(R.id.imgContact4TL);
            txtContactDefault4TL = (TextView) view.findViewById(R.id.txtContactDefault4TL);
            imgStatus4TL = (ImageView) view.findViewById(R.id.imgStatus4TL);
            imgContact4TR = (ImageView) view.findViewById(R.id.imgContact4TR);
            txtContactDefault4TR = (TextView) view.findViewById(R.id.txtContactDefault4TR);
            imgStatus4TR = (ImageView) view.findViewById(R.id.imgStatus4TR);
            imgContact4BL = (ImageView) view.findViewById(R.id.imgContact4BL);
            txtContactDefault4BL = (TextView) view.findViewById(R.id.txtContactDefault4BL);
            imgStatus4BL = (ImageView) view.findViewById(R.id.imgStatus4BL);
            imgContact4BR = (ImageView) view.findViewById(R.id.imgContact4BR);
            txtContactDefault4BR = (TextView) view.findViewById(R.id.txtContactDefault4BR);
            imgStatus4BR = (ImageView) view.findViewById(R.id.imgStatus4BR);
            imgSelectedContact = (ImageView) view.findViewById(R.id.imgSelectedContact);
            txtName = (TextView) view.findViewById(R.id.txt_contact_name);
            txtMobileNo = (TextView) view.findViewById(R.id.txt_contact_number);
            panelHasMobile = (LinearLayout) view.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) view.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) view.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = (LinearLayout) view.findViewById(R.id.panelHasEmailChat);
            txtEmailChatId = (TextView) view.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) view.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) view.findViewById(R.id.txtFacebookEmailId);
            separator = (ImageView) view.findViewById(R.id.sepRowSeparator);
            contactConversationStatus = (ImageView) view.findViewById(R.id.contactConversationStatus);
            txtGroupMembers = (TextView) view.findViewById(R.id.txtGroupMembers);
        }
    }

    /**
     * Returns the color code of the last member, other than the current user, that contactDAO
     * resolves to a contact; later matches overwrite earlier ones. Returns null when no member
     * resolves. Runs one DAO lookup per other member on every call.
     */
    private String getConversationColor(List<ChannelConversationUser> conversationUserList) {
        String colorCode = null;
        for (ChannelConversationUser conversationUser: conversationUserList) {
            // Skips the current user so the color follows the other participants.
            if(!conversationUser.getUserRapoId().equals(loggedInUserId)) {
                Contact contact = contactDAO.getContactByRuId(conversationUser.getUserRapoId());
                if(contact!=null) colorCode = contact.getColorCode();
            }
        }
        return colorCode;
    }

    /**
     * Builds a comma-separated list of the other members' names, prefixed with "You," when the
     * list has more than two entries. For entries [self, A, B] it builds "You,A,B," and trims that
     * to "You,A,B"; for [self, A] it returns "A".
     */
    private String getConversationMembersStr(List<ChannelConversationUser> conversationUserList) {
        StringBuilder users = null;
        if(conversationUserList!=null) {
            try {
                // Exactly two entries are treated as a one-to-one chat, so the current user is
                // named only in larger groups.
                if (conversationUserList.size() > 2) {
                    users = new StringBuilder("You,");
                } else {
                    users = new StringBuilder("");
                }

                Log.d("@ChatList", "Conv User Count:" + String.valueOf(conversationUserList.size()));

                for (ChannelConversationUser conversationUser : conversationUserList) {
                    Log.d("@ChatList", conversationUser.getUserRapoId() + "##" + conversationUser.getName());
                    if (!conversationUser.getUserRapoId().equals(loggedInUserId)) {
                        users.append(conversationUser.getName() + ",");
                    }
                }
            }
            catch (Exception e) {
                // An exception mid-loop is printed, and the names appended so far are still
                // returned.
                e.printStackTrace();
            }
        }

        // Drops the trailing comma that each appended name carries; an empty builder gives the
        // empty string.
        return users.length() > 0 ? users.substring(0, users.length() - 1) : "";
    }

    /**
     * Fills the single-avatar panel and the contact detail panels for a contact row. It shows a
     * photo or tinted initials, the mobile and email-chat panels with search highlighting, and a
     * status marker chosen by contact type. Any exception is printed and leaves the row partly
     * updated.
     */
    private void buildContactRow(PagePermissionStickyListAdapter.ContactViewHolder holder, Contact contactNew, int position) {
        try {
            // An update status of 0 shows the generic profile image instead of the contact's own
            // photo or initials.
            if (contactNew.getUpdateStatus() == 0) {
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            } else {
                //set contact image
                if (contactNew.getPhotoThumbnail() != null && contactNew.getPhotoThumbnail().getWidth() > 1) {
                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setVisibility(View.GONE);
                    holder.imgPhoto.setImageBitmap(contactNew.getPhotoThumbnail());
                } else {
                    // Without a usable photo (a missing bitmap, or one of width 1 or less, counts
                    // as none) the avatar shows the first two characters of the display name.
                    holder.txtImgDefault.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setText(Helper.getFirstTwoChars(contactNew.getDispName()));

                    // The palette fallback wraps by position: with 10 colors, row 13 uses entry 3.
                    int colorPos = position;
                    if (colorPos >= this.colors.length) {
                        colorPos = colorPos % this.colors.length;
                    }

                    // A non-empty contact color wins over the palette. Color.parseColor throws
                    // IllegalArgumentException on an unknown color string, which the outer catch
                    // absorbs.
                    if (contactNew.getColorCode() != null && !contactNew.getColorCode().equals("")) {
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(contactNew.getColorCode()), PorterDuff.Mode.SRC);
                    } else {
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(this.colors[colorPos]), PorterDuff.Mode.SRC);
                    }
                }
            }


            // The mobile panel appears when the contact is logged in by mobile or has type 3. The
            // number set here is replaced by the highlighted version further down.
            if (contactNew.getHasMobileLoggedIn() == 1 || contactNew.getType()==3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
                holder.txtMobileNo.setText(contactNew.getMobileNo());
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            // The email-chat panel shows the contact's email with the search match highlighted by
            // the same rule as the row title.
            if (contactNew.getHasEmailChat() == 1) {
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                if(contactNew.getEmail()!=null) {
                    Spannable span = new SpannableString(contactNew.getEmail());
                    int startIndex=0;
                    int lastIndex=0;

                    if(!searchText.equals("")) {
                        startIndex = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        lastIndex = startIndex + searchText.length();
                    }

                    if(startIndex<0) {
                        startIndex = 0;
                        lastIndex = 0;
                    }

                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.txtEmailChatId.setText(span);
                }
            } else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }

            // Google, Facebook and member-list views never apply to a contact row, so they are
            // hidden at every bind and a recycled row cannot show them.
            holder.panelHasGoogle.setVisibility(View.GONE);
            holder.panelHasFacebook.setVisibility(View.GONE);
            holder.txtGroupMembers.setVisibility(View.GONE);
            // Contact type 2 gets a gray marker, type 1 a green one, and any other type none.
            if (contactNew.getType() == 2) {
                holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_gray);
                holder.contactConversationStatus.setVisibility(View.VISIBLE);
            } else if (contactNew.getType() == 1) {
                holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
                holder.contactConversationStatus.setVisibility(View.VISIBLE);
            } else {
                holder.contactConversationStatus.setVisibility(View.GONE);
            }

            // Last write to txtMobileNo. The highlighted number, or an empty string when there is
            // none, overrides the plain text set above.
            if (contactNew.getMobileNo() != null) {
                Spannable span = new SpannableString(contactNew.getMobileNo());
                int startIndex=0;
                int lastIndex=0;

                if(!searchText.equals("")) {
                    startIndex = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    lastIndex = startIndex + searchText.length();
                }

                if(startIndex<0) {
                    startIndex = 0;
                    lastIndex = 0;
                }

                span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMobileNo.setText(span);
            } else {
                holder.txtMobileNo.setText("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses an avatar layout for a conversation by counting the members other than the current
     * user: one avatar, a default icon when there are none, or a two-, three- or four-slot grid.
     * It then fills the detail panels. It sorts the conversation's user list in place, so the
     * list's order changes for every holder of it. Exceptions are printed and leave the row partly
     * drawn.
     */
    private void buildConversationThumbnail(PagePermissionStickyListAdapter.ContactViewHolder holder, ChannelConversation chItem, int position) {
        try {
            // Collections.sort is stable, so after the second sort members are ordered by status,
            // with ties still in the type-and-name order from the first sort.
            Collections.sort(chItem.getConversationUserList(), ChannelConversationUser.SORT_BY_TYPE_NAME_DESC);
            Collections.sort(chItem.getConversationUserList(), ChannelConversationUser.ChatUserStatusComparator);

            int cnt = 0;
            ChannelConversationUser otherUser = null;
            String title = chItem.getTitle();
            // The color is resolved up front so it can tint an initials avatar when the
            // conversation has no thumbnail.
            String colorCode = getConversationColor(chItem.getConversationUserList());
            // For conversation type 2 the title becomes the member list, which then feeds the
            // initials and the member line.
            if(chItem.getType()==2) {
                title = getConversationMembersStr(chItem.getConversationUserList());
            }

            // cnt counts members other than the logged-in user. otherUser is set only when the list
            // has exactly two entries, which is the one-other-member case used by the
            // single-avatar branch below.
            for (ChannelConversationUser user : chItem.getConversationUserList()) {
                if (!user.getUserRapoId().equals(loggedInUserId)) {
                    if (chItem.getConversationUserList().size() == 2) {
                        otherUser = user;
                    }
                    cnt++;
                }
            }

            Contact contactNew = null;

            // One other member: type 1 shows that member's photo or initials and presence; other
            // types show the default group icon.
            if (cnt == 1) {
                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                if(chItem.getType()==1) {
                    // otherUser is set only when the list has exactly two entries, so in any other
                    // case the lookup is given null.
                    contactNew = contactDAO.getContactByRuId(otherUser != null ? otherUser.getUserRapoId() : null);

                    // Caches the contact's photo on the conversation through setConvThumbnail. The
                    // check below reads the conversation's thumbnail, so a photo stored at an
                    // earlier bind still shows when this lookup finds nothing.
                    if(contactNew!=null && contactNew.getPhotoThumbnail()!=null) {
                        chItem.setConvThumbnail(contactNew.getPhotoThumbnail());
                    }
                    if (chItem.getConvThumbnail()!=null && chItem.getConvThumbnail().getWidth() > 1) {
                        holder.imgPhoto.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setVisibility(View.GONE);
                        holder.imgPhoto.setImageBitmap(chItem.getConvThumbnail());
                    } else {
                        holder.txtImgDefault.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setText(Helper.getFirstTwoChars(title));

                        // The initials tint prefers the conversation color and falls back to this
                        // position's palette entry, wrapped modulo the palette size.
                        String colTmp = colorCode;
                        if(colorCode==null) {
                            int posTmp = position;
                            if (posTmp >= this.colors.length) {
                                posTmp = posTmp % this.colors.length;
                            }
                            colTmp = this.colors[posTmp];
                        }
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(colTmp), PorterDuff.Mode.SRC);
                    }
                    // Presence mapping used for every avatar: 0 hides the badge, 2 or 3 shows the
                    // live icon, 1 shows the away icon, and any other value leaves the badge as it
                    // was.
                    if (otherUser.getStatus()==0) {
                        holder.imgStatus.setVisibility(View.GONE);
                    } else if (otherUser.getStatus()==2 || otherUser.getStatus()==3) {
                        holder.imgStatus.setImageResource(R.drawable.ic_live);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    } else if (otherUser.getStatus()==1) {
                        holder.imgStatus.setImageResource(R.drawable.ic_away);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setVisibility(View.GONE);
                    holder.imgStatus.setVisibility(View.GONE);
                    holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
                }
            } else if(cnt==0 && chItem.getType()==1) {
                // A type-1 conversation with no other members shows the default user icon.
                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_user_default));
            }
            else if(cnt==0 && chItem.getType()==2) {
                // A type-2 conversation with no other members shows the default group icon.
                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
            }
            else if (cnt == 2) {
                // Two other members fill the two-slot panel in sorted order. colCnt counts only
                // non-self members, so the current user never takes a slot.
                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.VISIBLE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                int colCnt = 1;
                for (int i = 0; i < chItem.getConversationUserList().size(); i++) {
                    ChannelConversationUser user = chItem.getConversationUserList().get(i);
                    if (!user.getUserRapoId().equals(loggedInUserId)) {
                        if (colCnt == 1) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setVisibility(View.GONE);
                                holder.imgContact2TL.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault2TL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus2TL.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        } else if (colCnt==2) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setVisibility(View.GONE);
                                holder.imgContact2BR.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault2BR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus2BR.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        }
                    }
                }
            } else if (cnt == 3) {
                // Three other members fill the three slots in sorted order, skipping the current
                // user the same way.
                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.VISIBLE);
                holder.panelUserList4.setVisibility(View.GONE);

                int colCnt = 1;
                for (int i = 0; i < chItem.getConversationUserList().size(); i++) {
                    ChannelConversationUser user = chItem.getConversationUserList().get(i);
                    if (!user.getUserRapoId().equals(loggedInUserId)) {
                        if (colCnt == 1) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setVisibility(View.GONE);
                                holder.imgContact3TL.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault3TL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus3TL.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        } else if (colCnt == 2) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setVisibility(View.GONE);
                                holder.imgContact3BL.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault3BL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus3BL.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        } else if (colCnt == 3) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setVisibility(View.GONE);
                                holder.imgContact3BR.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault3BR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus3BR.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        }
                    }
                }
            } else if (cnt >= 4) {
                // Four or more other members use the four-slot panel. Members after the fourth are
                // skipped because colCnt matches no slot once it passes 4.
                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.VISIBLE);

                int colCnt = 1;
                for (int i = 0; i < chItem.getConversationUserList().size(); i++) {
                    ChannelConversationUser user = chItem.getConversationUserList().get(i);
                    if (!user.getUserRapoId().equals(loggedInUserId)) {
                        if (colCnt == 1) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setVisibility(View.GONE);
                                holder.imgContact4TL.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault4TL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus4TL.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        } else if (colCnt == 2) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setVisibility(View.GONE);
                                holder.imgContact4TR.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault4TR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus4TR.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        } else if (colCnt == 3) {
                            if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                holder.imgContact4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setVisibility(View.GONE);
                                holder.imgContact4BL.setImageBitmap(user.getPhotoThumbnail());
                            } else {
                                holder.txtContactDefault4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setText(Helper.getFirstTwoChars(user.getName()));
                                if (user.getColorCode() != null)
                                    holder.txtContactDefault4BL.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);

                            }

                            if (user.getStatus()==0) {
                                holder.imgStatus4BL.setVisibility(View.GONE);
                            } else if (user.getStatus()==2 || user.getStatus()==3) {
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            } else if (user.getStatus()==1) {
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            }

                            colCnt++;
                        } else if (colCnt == 4) {
                            // With more than four other members, the last slot shows the total
                            // other-member count on a dark circle instead of a fourth face: for 6
                            // others it reads "6".
                            if (cnt > 4) {
                                holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BR.setText(cnt+"");
                                holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor("#212121"), PorterDuff.Mode.SRC);
                            } else {
                                if (user.getPhotoThumbnail()!=null && user.getPhotoThumbnail().getWidth() > 1) {
                                    holder.imgContact4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setVisibility(View.GONE);
                                    holder.imgContact4BR.setImageBitmap(user.getPhotoThumbnail());
                                } else {
                                    holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setText(Helper.getFirstTwoChars(user.getName()));
                                    if (user.getColorCode() != null)
                                        holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor(user.getColorCode()), PorterDuff.Mode.SRC);
                                }

                                if (user.getStatus()==0) {
                                    holder.imgStatus4BR.setVisibility(View.GONE);
                                } else if (user.getStatus()==2 || user.getStatus()==3) {
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_live);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                } else if (user.getStatus()==1) {
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_away);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                }
                            }

                            colCnt++;
                        }
                    }
                }
            }

            // Detail panels come only from the contact found for a type-1 conversation with one
            // other member. Every other case hides them and shows the member line with the title.
            if(chItem.getType()==1 && contactNew!=null) {
                // The Google panel shows the contact's email with the search match highlighted by
                // the same rule as row titles.
                if(contactNew.getHasEmailOrGPLoggedIn() == 1) {
                    holder.panelHasGoogle.setVisibility(View.VISIBLE);
                    if(contactNew.getEmail()!=null) {
                        Spannable span = new SpannableString(contactNew.getEmail());
                        int startIndex=0;
                        int lastIndex=0;

                        if(!searchText.equals("")) {
                            startIndex = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
                            lastIndex = startIndex + searchText.length();
                        }

                        if(startIndex<0) {
                            startIndex = 0;
                            lastIndex = 0;
                        }

                        span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.txtGoogleEmailId.setText(span);
                    }
                }
                else {
                    holder.panelHasGoogle.setVisibility(View.GONE);
                }

                // The Facebook panel shows the same email field, without highlighting.
                if(contactNew.getHasFacebookLoggedIn()==1) {
                    holder.panelHasFacebook.setVisibility(View.VISIBLE);
                    if(contactNew.getEmail()!=null) {
                        holder.txtFacebookEmailId.setText(contactNew.getEmail());
                    }
                }
                else {
                    holder.panelHasFacebook.setVisibility(View.GONE);
                }

                // Same mobile rule as buildContactRow: logged in by mobile, or contact type 3.
                if (contactNew.getHasMobileLoggedIn() == 1 || contactNew.getType()==3) {
                    holder.panelHasMobile.setVisibility(View.VISIBLE);
                    holder.txtMobileNo.setText(contactNew.getMobileNo());
                } else {
                    holder.panelHasMobile.setVisibility(View.GONE);
                }
                if(contactNew.getHasEmailChat()==1) {
                    holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                    if(contactNew.getEmail()!=null) {
                        Spannable span = new SpannableString(contactNew.getEmail());
                        int startIndex=0;
                        int lastIndex=0;

                        if(!searchText.equals("")) {
                            startIndex = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
                            lastIndex = startIndex + searchText.length();
                        }

                        if(startIndex<0) {
                            startIndex = 0;
                            lastIndex = 0;
                        }

                        span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.txtEmailChatId.setText(span);
                    }
                    else {
                        // Cleared so a recycled row does not keep an address from the previous
                        // binding.
                        holder.txtEmailChatId.setText("");
                    }
                } else {
                    holder.panelHasEmailChat.setVisibility(View.GONE);
                }

                // The photo background reflects the contact's presence with the same 0, 1, 2 and 3
                // mapping as the badges.
                if(contactNew.getStatus()==0) {
                    holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
                } else if (contactNew.getStatus()==2 || contactNew.getStatus()==3) {
                    holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
                } else if (contactNew.getStatus()==1) {
                    holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
                }
                holder.txtGroupMembers.setVisibility(View.GONE);
            } else {
                // Group conversations, and type-1 chats whose contact was not found, show the
                // member names or title in place of the contact panels.
                holder.panelHasMobile.setVisibility(View.GONE);
                holder.panelHasEmailChat.setVisibility(View.GONE);
                holder.panelHasGoogle.setVisibility(View.GONE);
                holder.panelHasFacebook.setVisibility(View.GONE);
                holder.txtGroupMembers.setVisibility(View.VISIBLE);
                holder.txtGroupMembers.setText(title);
            }

            // Every conversation row ends with the green marker, whatever its avatar layout.
            holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
            holder.contactConversationStatus.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
