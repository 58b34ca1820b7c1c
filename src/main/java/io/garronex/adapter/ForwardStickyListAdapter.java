/*
 * Backs a sticky-header list of contacts and conversations that the user can tick. Rows come from
 * messageForwardItemList and are grouped under headers by item type; each header's icon, title and
 * count come from the listGroupList entry with the same type. Each row is bound either as a
 * contact or as a conversation, whose avatar area switches among four panels by how many members
 * other than the logged-in user it has, and any text matching searchText is highlighted. Running
 * totals of the group counts decide which rows hide their separator line. Tapping a row toggles it
 * in the shared selection list, records deselected type-0 items separately and passes the
 * selection to the hosting MessageForwardActivity.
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
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.MessageForwardItem;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for the sticky-headers list library. getHeaderId puts rows into header groups, and
 * BaseAdapter's getView binds each row. The SectionIndexer methods give an identity mapping with
 * no section labels, so they add no fast-scroll sections.
 */
public class ForwardStickyListAdapter extends  BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    /**
     * Used to load resources and bitmaps, and cast to MessageForwardActivity in updateSelection,
     * so it must be that activity whenever a row can be tapped.
     */
    private Context mContext;

    /**
     * Fallback palette for initials backgrounds, read from R.array.colors. Each entry goes through
     * Color.parseColor, and entries are picked by row position modulo the array length, so the
     * array must not be empty.
     */
    private String[] colors;
    /**
     * Highlight filter. It must not be null, because every bind calls equals on it; the empty
     * string means nothing is highlighted.
     */
    private String searchText;
    /**
     * Running totals of listGroupList counts, where entry i is the 1-based position of the last
     * row in group i. Built once in the constructor, so it does not follow later changes to the
     * group counts.
     */
    private long[] groupCounts;
    /**
     * Key of the current user. Members with this key are skipped when counting conversation
     * members, choosing colors and filling avatar slots.
     */
    private String loggedInUserId;
    /**
     * Looked up during binding to turn a conversation member's user key into a Contact, for its
     * color and photo.
     */
    private ContactDAO contactDAO;

    /**
     * Rows in display order. Items of one type must sit next to each other, because headers and
     * separators are worked out from the type and the position.
     */
    List<MessageForwardItem> messageForwardItemList;
    /**
     * One entry per header group. The separator logic reads entry i as the group whose items have
     * type i.
     */
    List<ListGroup> listGroupList;

    /**
     * Replaced in the constructor by the caller's list, so adds and removes here change that same
     * list object.
     */
    private List<MessageForwardItem> selContacts = new ArrayList<>();
    /**
     * Items of type 0 that were deselected. They are kept apart from selContacts so the caller can
     * tell which ones were dropped.
     */
    private List<MessageForwardItem> delContacts = new ArrayList<>();

    /**
     * Keeps references to every list it is given, not copies. Later changes the caller makes to
     * these lists show on the next bind, except groupCounts, which is computed here once.
     */
    public ForwardStickyListAdapter(Context context, List<MessageForwardItem> messageForwardItemList, List<ListGroup> listGroupList, String searchText, List<MessageForwardItem> selContacts,String loggedInUserId, ContactDAO contactDAO){
        mContext = context;
        colors = mContext.getResources().getStringArray(R.array.colors);

        this.messageForwardItemList = messageForwardItemList;
        this.listGroupList = listGroupList;
        this.searchText = searchText;
        // Must run after listGroupList is assigned, because getGroupCounts reads that field.
        this.groupCounts = getGroupCounts();
        // The list given here is the one that updateSelection changes and that getView checks. It
        // may be null, and getView allows for that.
        this.selContacts = selContacts;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
    }


    /**
     * Inflates or reuses the header view with a ContactHeaderViewHolder in its tag, so a recycled
     * header skips the findViewById calls.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ContactHeaderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header, parent, false);
            holder = new ContactHeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactHeaderViewHolder) convertView.getTag();
        }
        // Linear search for the group whose type equals the type of the row at this position. The
        // first match wins, and types are matched by value, not by list index.
        ListGroup listGroup = null;
        for(int i=0; i<listGroupList.size(); i++){
            if(listGroupList.get(i).getType() == messageForwardItemList.get(position).getType()){
                listGroup = listGroupList.get(i);
                break;
            }
        }
        // With no matching group the header is not filled, so a reused view keeps the title, count
        // and icon it showed before.
        if(listGroup != null) {
            // Group types 0 to 3 each have their own icon. Any other type changes only the title
            // and count, and the icon stays as it was.
            if (listGroup.getType() == 0) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_action_start_chat_wpf));
            } else if (listGroup.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_my_rapos));
            } else if (listGroup.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_people_on_rapo));
            } else if (listGroup.getType() == 3) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_people_on_contacts));
            }
            holder.name.setText(listGroup.getGroupTitle());
            // Shows the count stored in the ListGroup, not the number of rows actually in the
            // adapter.
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }


        return convertView;
    }

    /**
     * The sticky-headers library starts a new header whenever this id changes between neighbouring
     * rows. Returning the type means that each run of same-typed rows gets one header.
     */
    @Override
    public long getHeaderId(int position) {
        return messageForwardItemList == null ? 0 :
                messageForwardItemList.get(position).getType();
    }

    /**
     * Binds one row. Shared views are filled first (name, selection mark, separator), then the
     * parts that depend on whether the item is a contact (itemType 1) or a conversation (itemType
     * 2), and then the click listener is attached.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactViewHolder holder;

        // Stays empty for any item type other than 1 or 2, so such rows show a blank name.
        String displayName = "";
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_forward_list_item, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        // Fetched once here. The click listener below reads the list again when the tap happens.
        final MessageForwardItem mfi = messageForwardItemList.get(position);
        // itemType 1 carries a Contact, and buildContactRow fills the photo, the mobile panel, the
        // email panel and the status icon.
        if(mfi.getItemType() == 1){
            final Contact contact = mfi.getContact();
            displayName = contact.getDispName();
            buildContactRow(holder, contact, position);

            // Contact rows always use the single-avatar panel. The other three panels are hidden,
            // because a reused view may come from a group conversation row.
            holder.panelUserList1.setVisibility(View.VISIBLE);
            holder.panelUserList2.setVisibility(View.GONE);
            holder.panelUserList3.setVisibility(View.GONE);
            holder.panelUserList4.setVisibility(View.GONE);
        }else if(mfi.getItemType() == 2){
            RapoChat conversation = mfi.getChannelConversation();
            displayName = conversation.getTitle();

            buildConversationThumbnail(holder, conversation, position);
            // Conversations have no phone number, so text left from a contact row is cleared.
            // buildConversationThumbnail may set it again for a one-to-one conversation with a
            // known contact.
            holder.txtMobileNo.setText("");
        }

        // Highlights the first case-insensitive match of searchText in the name. For example, the
        // name "Anna Bell" with search "bel" gives startPos 5 and endPos 8, so "Bel" is colored.
        Spannable spannableText = new SpannableString(displayName);
        int startPos = 0;
        int endPos = 0;
        if(!searchText.equals("")) {
            startPos = spannableText.toString().toLowerCase().indexOf(searchText.toLowerCase());
            endPos = startPos + searchText.length();
        }

        // indexOf returns -1 when there is no match, which would make an invalid span. Resetting
        // both ends to 0 gives a zero-length span, so nothing is colored. An empty search leaves
        // both at 0 in the same way.
        if(startPos < 0){
            startPos = 0;
            endPos = 0;
        }

        // The color is parsed from a fixed string. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from
        // growing over text inserted at either end.
        spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txtName.setText(spannableText);

        // contains and indexOf use MessageForwardItem.equals, so an equal item in the selection
        // counts as selected even if it is a different object.
        if (selContacts != null && selContacts.contains(mfi)) {
            int index = selContacts.indexOf(mfi);
            MessageForwardItem selectedContact = selContacts.get(index);
            holder.imgSelectedContact.setVisibility(View.VISIBLE);

        }else {
            holder.imgSelectedContact.setVisibility(View.GONE);
        }

        // Stores the position in the view tags so that code reading the tags can map a view back
        // to its row.
        holder.row.setTag(position);
        holder.imgSelectedContact.setTag(position);

        // Hides the separator on the last row of each group. With group counts 3, 2 and 4,
        // groupCounts is {3, 5, 9}. A type-1 row at position 4 gives 5 == 4 + 1, so its separator
        // is hidden, while position 3 gives 5 != 4 and keeps it. The item type must be less than
        // listGroupList.size(), or the array index goes out of bounds.
        if(groupCounts[mfi.getType()] == position + 1){
            holder.separator.setVisibility(View.GONE);
        } else{
            holder.separator.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on every bind, so a reused row always acts on the position it
        // was bound to most recently.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageForwardItem messageForwardItem = messageForwardItemList.get(position);
                if(messageForwardItem != null) {
                    // Toggle: a row already in selContacts is deselected, and any other row is
                    // selected.
                    boolean selected = !(selContacts.contains(messageForwardItem));
                    updateSelection(selected, messageForwardItem);
                }

            }
        });

        return convertView;
    }

    /**
     * Adds or removes one item from the selection and reports the whole list to the activity. It
     * does not call notifyDataSetChanged, so the row's check mark changes only when the list is
     * bound again.
     */
    public void updateSelection(boolean selected, MessageForwardItem messageForwardItem){
        if(selected) {
            Log.d("@GroupSelAdapter", "Contact added");
            // Guarded, so a row that is selected twice appears in the list only once.
            if(!selContacts.contains(messageForwardItem))
                selContacts.add(messageForwardItem);
            // Selecting a type-0 item again removes it from the deselected list, so delContacts
            // only holds items that are currently not selected.
            if(messageForwardItem.getType() == 0){
                if(delContacts.contains(messageForwardItem))
                    delContacts.remove(messageForwardItem);
            }
        } else {

            Log.d("@GroupSelAdapter", "Contact removed");
            // Only type-0 items are tracked as deselected. Other types are simply removed from
            // selContacts.
            if(messageForwardItem.getType() == 0) {
                if(!delContacts.contains(messageForwardItem))
                    delContacts.add(messageForwardItem);
            }
            // List.remove(Object) drops the first equal element and does nothing if there is none.
            selContacts.remove(messageForwardItem);
        }
        ((MessageForwardActivity) mContext).updateSelectionToolbar(selContacts);
    }

    /**
     * Swaps in a different list object without rebinding, so rows show the new selection only
     * after the next notifyDataSetChanged.
     */
    public void updateSelectionContacts(List<MessageForwardItem> messageForwardItemList){
        this.selContacts = messageForwardItemList;
    }

    /**
     * Starts a new empty list instead of clearing the old one, so a list the caller passed in
     * earlier keeps its items. delContacts is not touched. The redraw hides every check mark.
     */
    public void clearSelections() {
        selContacts = new ArrayList<>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so later taps change what the caller holds.
     */
    public  List<MessageForwardItem> getSelContacts(){
        return selContacts;
    }

    /**
     * Also the live list. It only ever holds type-0 items.
     */
    public  List<MessageForwardItem> getDelContacts(){
        return delContacts;
    }

    /**
     * A null row list is treated as empty, so the list shows nothing instead of failing.
     */
    @Override
    public int getCount() {
        return messageForwardItemList == null ? 0 : messageForwardItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageForwardItemList == null ? null : messageForwardItemList.get(position);
    }


    /**
     * The position is the id, so ids are not stable when rows are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Identity mapping: section n is position n.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndex;
    }

    /**
     * The inverse identity, matching getPositionForSection.
     */
    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    /**
     * No section objects, so a fast-scroll overlay has no labels to show.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Builds running totals of the group counts. Counts 3, 2 and 4 give {3, 5, 9}, and an empty
     * listGroupList gives an empty array. Entry i is compared against position + 1 in getView.
     */
    private long[] getGroupCounts() {
        long[] groupCounts = new long[listGroupList.size()];
        long tempCount = 0;
        for (int i=0; i<listGroupList.size(); i++){
            tempCount += listGroupList.get(i).getCount();
            groupCounts[i] = tempCount;
        }
        return groupCounts;
    }

    /**
     * Walks every member other than the logged-in user and looks each one up in contactDAO. The
     * color of the last member with a matching contact wins, and the result is null when no such
     * contact exists. Each call does one lookup per other member.
     */
    private String getConversationColor(List<RapoChatUser> rapoChatUserList){
        String retVal = null;
        for(RapoChatUser rapoChatUser : rapoChatUserList){
            if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                Contact contact = contactDAO.getContactByRuId(rapoChatUser.getUserKey());
                if (contact != null) {
                    retVal = contact.getColorCode();
                }
            }
        }
        return retVal;
    }

    private String getConversationMembersStr(List<RapoChatUser> rapoChatUserList){
        StringBuilder membersStr = null;
        try{
            if(rapoChatUserList != null) {
                if (rapoChatUserList.size() > 2)
                    membersStr = new StringBuilder("You,");
                else
                    membersStr = new StringBuilder("");

                Log.d("@ChatList", "Conv User Count:" + String.valueOf(rapoChatUserList.size()));
                for (RapoChatUser rapoChatUser : rapoChatUserList) {
                    Log.d("@ChatList", rapoChatUser.getUserKey() + "##" + rapoChatUser.getUserName());
                    if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                        membersStr = membersStr.append(rapoChatUser.getUserName() + ",");
                    }

                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return (membersStr.length() > 0) ? membersStr.substring(0, membersStr.length() - 1) : "";
    }

    /**
     * Fills the avatar, the mobile and email panels, the status icon and the highlighted number
     * for a contact row. Any exception is caught and logged, and the views after the failing step
     * keep their earlier content.
     */
    private void buildContactRow(ContactViewHolder contactViewHolder, Contact contact, int position) {
        try{

            // updateStatus 0 shows the default profile picture and hides the initials.
            if (contact.getUpdateStatus() == 0) {
                contactViewHolder.txtImgDefault.setVisibility(View.GONE);
                contactViewHolder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            } else if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                contactViewHolder.imgPhoto.setVisibility(View.VISIBLE);
                contactViewHolder.txtImgDefault.setVisibility(View.GONE);
                contactViewHolder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());

            } else {
                // Shows the first two characters of the display name on a colored background, in
                // place of a photo.
                contactViewHolder.txtImgDefault.setVisibility(View.VISIBLE);
                contactViewHolder.txtImgDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
                // Wraps the position into the palette. With 8 colors, position 19 becomes 19 % 8 =
                // 3. Positions are never negative, so the modulo is only needed once the position
                // reaches the length.
                if (position >= colors.length) {
                    position = position % colors.length;
                }
                // The contact's own color code, when present and not empty, takes priority over
                // the palette. SRC mode replaces the background's pixels with the color, clipped
                // to the drawable.
                if (contact.getColorCode() != null && !contact.getColorCode().equals(""))
                    contactViewHolder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                else
                    contactViewHolder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
            }

            // The mobile panel shows when the contact has logged in by mobile or has type 3. Its
            // number text is set again, with highlighting, at the end of this method.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                contactViewHolder.panelHasMobile.setVisibility(View.VISIBLE);

                contactViewHolder.txtMobileNo.setText(contact.getMobileNo());

            } else {
                contactViewHolder.panelHasMobile.setVisibility(View.GONE);
            }

            // If the email is null the panel is still shown, but its text is not set, so a reused
            // view keeps whatever text it had.
            if (contact.getHasEmailChat() == 1) {
                contactViewHolder.panelHasEmailChat.setVisibility(View.VISIBLE);
                if (contact.getEmail() != null) {
                    Spannable spannableTextEmailChat = new SpannableString(contact.getEmail());
                    int startPos = 0;
                    int endPos = 0;
                    if(!searchText.equals("")) {
                        startPos = spannableTextEmailChat.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        endPos = startPos + searchText.length();
                    }

                    if(startPos < 0){
                        startPos = 0;
                        endPos = 0;
                    }

                    // Same match-and-highlight steps as for the name, applied to the email
                    // address.
                    spannableTextEmailChat.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    contactViewHolder.txtEmailChatId.setText(spannableTextEmailChat);
                }
            } else {
                contactViewHolder.panelHasEmailChat.setVisibility(View.GONE);
            }



            // The Google, Facebook and group-member views are used only for conversation rows, so
            // a contact row always hides them.
            contactViewHolder.panelHasGoogle.setVisibility(View.GONE);
            contactViewHolder.panelHasFacebook.setVisibility(View.GONE);
            contactViewHolder.txtGroupMembers.setVisibility(View.GONE);

            // The contact type sets the status icon: type 2 uses the gray icon, type 1 the green
            // one, and any other type hides it.
            if (contact.getType() == 2) {
                contactViewHolder.contactConversationStatus.setImageResource(R.drawable.ic_contact_gray);
                contactViewHolder.contactConversationStatus.setVisibility(View.VISIBLE);
            } else if (contact.getType() == 1) {
                contactViewHolder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
                contactViewHolder.contactConversationStatus.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.contactConversationStatus.setVisibility(View.GONE);
            }

            // Overwrites the plain number set above with a copy that highlights any match of
            // searchText.
            if(contact.getMobileNo() != null){
                Spannable spannableText = new SpannableString(contact.getMobileNo());
                int startPos = 0;
                int endPos = 0;
                if(!searchText.equals("")) {
                    startPos = spannableText.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    endPos = startPos + searchText.length();
                }

                if(startPos < 0){
                    startPos = 0;
                    endPos = 0;
                }
                spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contactViewHolder.txtMobileNo.setText(spannableText);
            } else {
                contactViewHolder.txtMobileNo.setText("");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the avatar area and side panels for a conversation row. The number of members other
     * than the logged-in user picks the panel: 0 or 1 use panelUserList1, 2 uses panelUserList2, 3
     * uses panelUserList3, and 4 or more use panelUserList4. Contact details are shown only for a
     * type-1 conversation with exactly one other member who has a matching contact.
     */
    private void buildConversationThumbnail(ContactViewHolder contactViewHolder, RapoChat conversation, int position) {
        try{
            Contact contact = null;
            String convName = conversation.getTitle();

            // Collections.sort is stable, so after both sorts the users are in SORT_BY_STATUS_DESC
            // order, and users with equal status keep their SORT_BY_TYPE_NAME_DESC order. The sort
            // reorders the conversation's own list in place on every bind, and the slot loops
            // below fill the avatars in that order.
            Collections.sort(conversation.getRapoChatUserList(), RapoChatUser.SORT_BY_TYPE_NAME_DESC);
            Collections.sort(conversation.getRapoChatUserList(), RapoChatUser.SORT_BY_STATUS_DESC);
            // Computed after sorting. This only matters for the one-member, type-1 case without a
            // photo, which is the only place convColor is used.
            String convColor = getConversationColor(conversation.getRapoChatUserList());
            // Type-2 conversations use their last message text both for the initials and for the
            // txtGroupMembers line.
            if(conversation.getType() == 2){
                convName = conversation.getLastMsgText();
            }
            int memberCount = 0;
            RapoChatUser currRapoChatUser = null;
            // Counts members other than the logged-in user. The first other member is remembered.
            for(int i=0; i<conversation.getRapoChatUserList().size(); i++) {
                RapoChatUser rapoChatUser = conversation.getRapoChatUserList().get(i);
                if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                    if (memberCount == 0)
                        currRapoChatUser = rapoChatUser;
                    memberCount++;
                }
            }

            // memberCount 1 means the counting loop set currRapoChatUser, so the calls on it below
            // cannot be null.
            if(memberCount == 1){
                ContactViewHolder holder = contactViewHolder;
                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                // Only type-1 conversations look up a contact, and only in this case does the
                // contact variable become non-null, which turns on the account panels later on.
                if(conversation.getType() == 1) {
                    String userKey = null;
                    if(currRapoChatUser != null){
                        userKey = currRapoChatUser.getUserKey();
                    }
                    // The lookup key is the only other member's user key.
                    contact = contactDAO.getContactByRuId(userKey);
                    // Stores the contact's photo on the conversation object. The next check reads
                    // it from there, and a thumbnail stored on an earlier bind is still used if
                    // this lookup finds nothing.
                    if(contact != null && contact.getPhotoThumbnail() != null){
                        conversation.setConvThumbnail(contact.getPhotoThumbnail());
                    }

                    if (conversation.getConvThumbnail() != null && conversation.getConvThumbnail().getWidth() > 1) {
                        holder.imgPhoto.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setVisibility(View.GONE);
                        holder.imgPhoto.setImageBitmap(conversation.getConvThumbnail());

                    } else {
                        holder.txtImgDefault.setVisibility(View.VISIBLE);
                        holder.txtImgDefault.setText(Helper.getFirstTwoChars(convName));

                        // Palette fallback when no member maps to a contact with a color. The
                        // position wraps the same way as in buildContactRow.
                        if(convColor == null){
                            if (position >= colors.length) {
                                position = position % colors.length;
                            }
                            convColor = colors[position];
                        }
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(convColor), PorterDuff.Mode.SRC);

                    }

                    // Status 0 hides the badge, 2 or 3 shows the live icon, and 1 shows the away
                    // icon. Any other value leaves the badge as it was.
                    if(currRapoChatUser.getStatus() == 0){
                        holder.imgStatus.setVisibility(View.GONE);
                    }else if(currRapoChatUser.getStatus() == 2 ||
                            currRapoChatUser.getStatus() == 3) {
                        holder.imgStatus.setImageResource(R.drawable.ic_live);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    } else if(currRapoChatUser.getStatus() == 1){
                        holder.imgStatus.setImageResource(R.drawable.ic_away);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    }
                } else{
                    // Any conversation type other than 1 with one other member shows the default
                    // group image and no status badge.
                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setVisibility(View.GONE);
                    holder.imgStatus.setVisibility(View.GONE);
                    holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
                }

            } else if(memberCount == 0 && conversation.getType() == 1) {
                // A type-1 conversation with no other members shows the default user image.
                ContactViewHolder holder = contactViewHolder;

                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_user_default));
            } else if(memberCount == 0 && conversation.getType() == 2) {
                // A type-2 conversation with no other members shows the default group image. With
                // no members and any other type, no panel visibility is set at all.
                ContactViewHolder holder = contactViewHolder;

                holder.panelUserList1.setVisibility(View.VISIBLE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group_default));
            } else if(memberCount == 2) {
                // Two other members are shown in the imgContact2TL and imgContact2BR slots.
                ContactViewHolder holder = contactViewHolder;

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.VISIBLE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.GONE);

                // Counts only the non-logged-in members, so the first such member fills slot 1 and
                // the second fills slot 2, wherever the logged-in user sits in the sorted list.
                int chatUserIndex = 1;
                for(int i=0; i<conversation.getRapoChatUserList().size(); i++){
                    RapoChatUser rapoChatUser = conversation.getRapoChatUserList().get(i);
                    if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {

                        if(chatUserIndex == 1){
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setVisibility(View.GONE);
                                holder.imgContact2TL.setImageBitmap(rapoChatUser.getThumbnail());

                            } else {
                                holder.txtContactDefault2TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2TL.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                // A null color code skips the filter, and the background keeps
                                // whatever filter it had before.
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault2TL.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            // Same status-to-badge mapping as the single-avatar case, applied to
                            // this slot's badge.
                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus2TL.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus2TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2TL.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;
                        } else if(chatUserIndex == 2){

                            // Second slot. It uses the same rule: a thumbnail wider than 1 pixel,
                            // otherwise initials.
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setVisibility(View.GONE);
                                holder.imgContact2BR.setImageBitmap(rapoChatUser.getThumbnail());

                            } else {
                                holder.txtContactDefault2BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault2BR.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault2BR.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus2BR.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus2BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus2BR.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;

                        }
                    }
                }

            } else if(memberCount == 3) {
                // Three other members are shown in the 3TL, 3BL and 3BR slots, in sorted order.
                ContactViewHolder holder = contactViewHolder;

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.VISIBLE);
                holder.panelUserList4.setVisibility(View.GONE);

                // chatUserIndex only advances on non-logged-in members, so at most three slots are
                // filled.
                int chatUserIndex = 1;
                for(int i=0; i<conversation.getRapoChatUserList().size(); i++){
                    RapoChatUser rapoChatUser = conversation.getRapoChatUserList().get(i);
                    if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                        if(chatUserIndex == 1){
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setVisibility(View.GONE);
                                holder.imgContact3TL.setImageBitmap(rapoChatUser.getThumbnail());

                            } else {
                                holder.txtContactDefault3TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3TL.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault3TL.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus3TL.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus3TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3TL.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;
                        } else if(chatUserIndex == 2){
                            // Second of three slots.
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setVisibility(View.GONE);
                                holder.imgContact3BL.setImageBitmap(rapoChatUser.getThumbnail());

                            } else {
                                holder.txtContactDefault3BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BL.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault3BL.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus3BL.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus3BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BL.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;
                        } else if(chatUserIndex == 3){
                            // Third and last slot. No fourth member can reach this panel, because
                            // memberCount is exactly 3.
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setVisibility(View.GONE);
                                holder.imgContact3BR.setImageBitmap(rapoChatUser.getThumbnail());

                            } else {
                                holder.txtContactDefault3BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault3BR.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault3BR.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus3BR.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus3BR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus3BR.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;

                        }
                    }

                }

            } else if(memberCount >= 4){
                // Four or more other members use panelUserList4. Only the first four other members
                // reach a slot; once chatUserIndex passes 4 the rest are skipped.
                ContactViewHolder holder = contactViewHolder;

                holder.panelUserList1.setVisibility(View.GONE);
                holder.panelUserList2.setVisibility(View.GONE);
                holder.panelUserList3.setVisibility(View.GONE);
                holder.panelUserList4.setVisibility(View.VISIBLE);

                int chatUserIndex = 1;
                for(int i=0; i<conversation.getRapoChatUserList().size(); i++){
                    RapoChatUser rapoChatUser = conversation.getRapoChatUserList().get(i);
                    if (!rapoChatUser.getUserKey().equals(loggedInUserId)) {
                        if(chatUserIndex == 1){
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setVisibility(View.GONE);
                                holder.imgContact4TL.setImageBitmap(rapoChatUser.getThumbnail());
                            } else {
                                holder.txtContactDefault4TL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TL.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault4TL.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus4TL.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus4TL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TL.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;
                        } else if(chatUserIndex == 2){
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setVisibility(View.GONE);
                                holder.imgContact4TR.setImageBitmap(rapoChatUser.getThumbnail());
                            } else {
                                holder.txtContactDefault4TR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4TR.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault4TR.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus4TR.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus4TR.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4TR.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;
                        } else if(chatUserIndex == 3){
                            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                holder.imgContact4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setVisibility(View.GONE);
                                holder.imgContact4BL.setImageBitmap(rapoChatUser.getThumbnail());
                            } else {
                                holder.txtContactDefault4BL.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BL.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                if(rapoChatUser.getColorCode() != null) {
                                    holder.txtContactDefault4BL.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                }
                            }

                            if(rapoChatUser.getStatus() == 0){
                                holder.imgStatus4BL.setVisibility(View.GONE);
                            }else if(rapoChatUser.getStatus() == 2 ||
                                    rapoChatUser.getStatus() == 3) {
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_live);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            } else if(rapoChatUser.getStatus() == 1){
                                holder.imgStatus4BL.setImageResource(R.drawable.ic_away);
                                holder.imgStatus4BL.setVisibility(View.VISIBLE);
                            }

                            chatUserIndex++;
                        } else if(chatUserIndex == 4){

                            // Past four members, the last slot shows the total count instead of an
                            // avatar. With 6 other members, slots 4TL, 4TR and 4BL show the first
                            // three and 4BR shows "6", which is the total, not the number left
                            // over. This path does not change the visibility of imgContact4BR.
                            if(memberCount > 4){
                                holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                holder.txtContactDefault4BR.setText(memberCount + "");
                                holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor("#212121"), PorterDuff.Mode.SRC);
                            }else {

                                // With exactly four other members, the fourth member's own avatar
                                // and status go in the last slot.
                                if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                                    holder.imgContact4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setVisibility(View.GONE);
                                    holder.imgContact4BR.setImageBitmap(rapoChatUser.getThumbnail());
                                } else {
                                    holder.txtContactDefault4BR.setVisibility(View.VISIBLE);
                                    holder.txtContactDefault4BR.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                                    if(rapoChatUser.getColorCode() != null) {
                                        holder.txtContactDefault4BR.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                                    }
                                }

                                if(rapoChatUser.getStatus() == 0){
                                    holder.imgStatus4BR.setVisibility(View.GONE);
                                }else if(rapoChatUser.getStatus() == 2 ||
                                        rapoChatUser.getStatus() == 3) {
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_live);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                } else if(rapoChatUser.getStatus() == 1){
                                    holder.imgStatus4BR.setImageResource(R.drawable.ic_away);
                                    holder.imgStatus4BR.setVisibility(View.VISIBLE);
                                }
                            }

                            chatUserIndex++;
                        }
                    }

                }

            }

            // contact is non-null only for a type-1 conversation with one other member whose key
            // matched a contact, so only those rows show the account panels. Every other
            // conversation shows a single line of text instead.
            if(conversation.getType() == 1 && contact != null){
                // The Google panel shows the contact's email, highlighted the same way as the
                // name.
                if(contact.getHasEmailOrGPLoggedIn() == 1){
                    contactViewHolder.panelHasGoogle.setVisibility(View.VISIBLE);
                    if (contact.getEmail() != null) {
                        Spannable spannableTextGoogle = new SpannableString(contact.getEmail());
                        int startPos = 0;
                        int endPos = 0;
                        if(!searchText.equals("")) {
                            startPos = spannableTextGoogle.toString().toLowerCase().indexOf(searchText.toLowerCase());
                            endPos = startPos + searchText.length();
                        }

                        if(startPos < 0){
                            startPos = 0;
                            endPos = 0;
                        }
                        spannableTextGoogle.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        contactViewHolder.txtGoogleEmailId.setText(spannableTextGoogle);
                    }
                }else {
                    contactViewHolder.panelHasGoogle.setVisibility(View.GONE);
                }

                // The Facebook panel shows the same email field as plain text, with no
                // highlighting.
                if(contact.getHasFacebookLoggedIn() == 1){
                    contactViewHolder.panelHasFacebook.setVisibility(View.VISIBLE);
                    if (contact.getEmail() != null) {
                        contactViewHolder.txtFacebookEmailId.setText(contact.getEmail());
                    }
                }else {
                    contactViewHolder.panelHasFacebook.setVisibility(View.GONE);
                }

                // Same rule as the contact row: shown on a mobile login or for type 3. The number
                // here is plain, not highlighted.
                if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                    contactViewHolder.panelHasMobile.setVisibility(View.VISIBLE);
                    contactViewHolder.txtMobileNo.setText(contact.getMobileNo());
                } else {
                    contactViewHolder.panelHasMobile.setVisibility(View.GONE);
                }

                // Unlike the contact row, a null email clears the text, so no earlier value stays
                // in the view.
                if (contact.getHasEmailChat() == 1) {
                    contactViewHolder.panelHasEmailChat.setVisibility(View.VISIBLE);
                    if (contact.getEmail() != null) {
                        Spannable spannableTextEmailChat = new SpannableString(contact.getEmail());
                        int startPos = 0;
                        int endPos = 0;
                        if(!searchText.equals("")) {
                            startPos = spannableTextEmailChat.toString().toLowerCase().indexOf(searchText.toLowerCase());
                            endPos = startPos + searchText.length();
                        }

                        if(startPos < 0){
                            startPos = 0;
                            endPos = 0;
                        }
                        spannableTextEmailChat.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        contactViewHolder.txtEmailChatId.setText(spannableTextEmailChat);
                    } else {
                        contactViewHolder.txtEmailChatId.setText("");
                    }
                } else {
                    contactViewHolder.panelHasEmailChat.setVisibility(View.GONE);
                }

                // For one-to-one conversations the status is drawn as the photo's background:
                // transparent for 0, bg_live for 2 or 3, bg_away for 1. Other values leave the
                // background unchanged.
                if (contact.getStatus() == 0) {
                    contactViewHolder.imgPhoto.setBackgroundResource(android.R.color.transparent);
                } else if (contact.getStatus() == 2 || contact.getStatus() == 3) {
                    contactViewHolder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
                } else if (contact.getStatus() == 1) {
                    contactViewHolder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
                }

                contactViewHolder.txtGroupMembers.setVisibility(View.GONE);

            }else{
                // Hides every account panel, because a reused view may have shown them for a
                // one-to-one row.
                contactViewHolder.panelHasMobile.setVisibility(View.GONE);
                contactViewHolder.panelHasEmailChat.setVisibility(View.GONE);
                contactViewHolder.panelHasGoogle.setVisibility(View.GONE);
                contactViewHolder.panelHasFacebook.setVisibility(View.GONE);

                // convName is the title, or the last message text for type-2 conversations.
                contactViewHolder.txtGroupMembers.setVisibility(View.VISIBLE);
                contactViewHolder.txtGroupMembers.setText(convName);

            }

            // Conversation rows always show the green icon, whatever the contact type, unlike
            // contact rows, where the icon depends on the type.
            contactViewHolder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
            contactViewHolder.contactConversationStatus.setVisibility(View.VISIBLE);


        }catch (Exception e){
            // An exception here is only logged. Steps not yet run leave the row's views as they
            // were before this bind.
            e.printStackTrace();
        }
    }

    /**
     * Caches the header's views so that a reused header view skips findViewById.
     */
    class ContactHeaderViewHolder{
        public TextView count;
        public TextView name;
        public ImageView image;
        public RelativeLayout headerView;

        public ContactHeaderViewHolder(View convertView){
            count = (TextView) convertView.findViewById(R.id.count_view);
            name = (TextView) convertView.findViewById(R.id.title_view);
            image = (ImageView) convertView.findViewById(R.id.thumbnail);
            RelativeLayout headLayout = (RelativeLayout) convertView.findViewById(R.id.header);
        }
    }

    /**
     * Caches every view of a row once, when the layout is inflated, and is stored in the view's
     * tag so that a reused row gets it back directly. Views are grouped by the panel (1 to 4) they
     * belong to.
     */
    class ContactViewHolder{
        //myRapoRow1
        LinearLayout row;
        RelativeLayout panelUserList1;
        ImageView imgPhoto;
        TextView txtImgDefault;
        ImageView imgStatus;
        ImageView sepRowSeparator;

        //myRapoRow2
        LinearLayout panelUserList2;
        ImageView imgContact2TL;
        TextView txtContactDefault2TL;
        ImageView imgStatus2TL;

        ImageView imgContact2BR;
        TextView txtContactDefault2BR;
        ImageView imgStatus2BR;

        //myRapoRow3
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

        //myRapoRow4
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
        LinearLayout panelHasMobile;
        LinearLayout panelHasGoogle;
        LinearLayout panelHasFacebook;
        LinearLayout panelHasEmailChat;
        TextView txtEmailChatId;
        TextView txtGoogleEmailId;
        TextView txtFacebookEmailId;
        ImageView separator;
        ImageView contactConversationStatus;
        TextView txtGroupMembers;

        /**
         * Each lookup relies on the id being present in R.layout.message_forward_list_item with
         * the view class it is cast to; a mismatch throws ClassCastException when the holder is
         * built.
         */
        public ContactViewHolder(View convertView){
            row = (LinearLayout) convertView.findViewById(R.id.myRapoItem);
            //myRapoRow1
            panelUserList1 = (RelativeLayout) convertView.findViewById(R.id.panelUserList1);
            imgPhoto = (ImageView) convertView.findViewById(R.id.img_contact);
            txtImgDefault = (TextView) convertView.findViewById(R.id.txtChannelPageInit);
            imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            sepRowSeparator = (ImageView) convertView.findViewById(R.id.sepRowSeparator);
            //myRapoRow2
            panelUserList2 = (LinearLayout) convertView.findViewById(R.id.panelUserList2);
            imgContact2TL = (ImageView) convertView.findViewById(R.id.imgContact2TL);
            txtContactDefault2TL = (TextView) convertView.findViewById(R.id.txtContactDefault2TL);
            imgStatus2TL = (ImageView) convertView.findViewById(R.id.imgStatus2TL);

            imgContact2BR = (ImageView) convertView.findViewById(R.id.imgContact2BR);
            txtContactDefault2BR = (TextView) convertView.findViewById(R.id.txtContactDefault2BR);
            imgStatus2BR = (ImageView) convertView.findViewById(R.id.imgStatus2BR);

            //myRapoRow3
            panelUserList3 = (LinearLayout) convertView.findViewById(R.id.panelUserList3);
            imgContact3TL = (ImageView) convertView.findViewById(R.id.imgContact3TL);
            txtContactDefault3TL = (TextView) convertView.findViewById(R.id.txtContactDefault3TL);
            imgStatus3TL = (ImageView) convertView.findViewById(R.id.imgStatus3TL);

            imgContact3BL = (ImageView) convertView.findViewById(R.id.imgContact3BL);
            txtContactDefault3BL = (TextView) convertView.findViewById(R.id.txtContactDefault3BL);
            imgStatus3BL = (ImageView) convertView.findViewById(R.id.imgStatus3BL);

            imgContact3BR = (ImageView) convertView.findViewById(R.id.imgContact3BR);
            txtContactDefault3BR = (TextView) convertView.findViewById(R.id.txtContactDefault3BR);
            imgStatus3BR = (ImageView) convertView.findViewById(R.id.imgStatus3BR);

            //myRapoRow4
            panelUserList4 = (LinearLayout) convertView.findViewById(R.id.panelUserList4);
            imgContact4TL = (ImageView) convertView.findViewById(R.id.imgContact4TL);
            txtContactDefault4TL = (TextView) convertView.findViewById(R.id.txtContactDefault4TL);
            imgStatus4TL = (ImageView) convertView.findViewById(R.id.imgStatus4TL);

            imgContact4TR = (ImageView) convertView.findViewById(R.id.imgContact4TR);
            txtContactDefault4TR = (TextView) convertView.findViewById(R.id.txtContactDefault4TR);
            imgStatus4TR = (ImageView) convertView.findViewById(R.id.imgStatus4TR);

            imgContact4BL = (ImageView) convertView.findViewById(R.id.imgContact4BL);
            txtContactDefault4BL = (TextView) convertView.findViewById(R.id.txtContactDefault4BL);
            imgStatus4BL = (ImageView) convertView.findViewById(R.id.imgStatus4BL);

            imgContact4BR = (ImageView) convertView.findViewById(R.id.imgContact4BR);
            txtContactDefault4BR = (TextView) convertView.findViewById(R.id.txtContactDefault4BR);
            imgStatus4BR = (ImageView) convertView.findViewById(R.id.imgStatus4BR);

            imgSelectedContact = (ImageView) convertView.findViewById(R.id.imgSelectedContact);
            txtName = (TextView) convertView.findViewById(R.id.txt_contact_name);
            txtMobileNo = (TextView) convertView.findViewById(R.id.txt_contact_number);
            panelHasMobile = (LinearLayout) convertView.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) convertView.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) convertView.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = (LinearLayout) convertView.findViewById(R.id.panelHasEmailChat);
            txtEmailChatId = (TextView) convertView.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) convertView.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) convertView.findViewById(R.id.txtFacebookEmailId);
            // Points to the same view as sepRowSeparator, because both use R.id.sepRowSeparator;
            // getView controls it through this field.
            separator = (ImageView) convertView.findViewById(R.id.sepRowSeparator);
            contactConversationStatus = (ImageView) convertView.findViewById(R.id.contactConversationStatus);
            txtGroupMembers = (TextView) convertView.findViewById(R.id.txtGroupMembers);
        }
    }

}
