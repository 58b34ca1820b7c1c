/*
 * Backs a sticky-header contact list for picking members of a new chat or group: each Contact row
 * shows an avatar, presence, linked-account panels, the search match highlighted, and, once
 * selected, a member or admin role switch. Headers come from the ListGroup entry whose type
 * matches the row's contact type, and the header id is that type, so contacts of one type must sit
 * together in mListData. Tapping a row calls updateSelection, which in group mode edits the shared
 * selection list and a list of removed type 0 contacts, and otherwise asks the hosting
 * NewChatActivity to open a chat. The context must be a NewChatActivity, because updateSelection
 * casts it.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import io.garronex.NewChatActivity;
import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private Context mContext;
    /**
     * Color strings parsed with Color.parseColor for avatar backgrounds of contacts that have no
     * color code of their own.
     */
    private String[] colors;
    /**
     * Replaced by the caller's list in the constructor, so selections made here are seen by
     * whoever holds that list until clearSelections swaps in a fresh one.
     */
    private List<Contact> selContacts = new ArrayList<Contact>();
    /**
     * Collects type 0 contacts that were deselected in group mode; a contact is added once and
     * removed again if reselected.
     */
    private List<Contact> delContacts = new ArrayList<Contact>();
    /**
     * Must not be null: getView calls equals on it; an empty string turns highlighting off.
     */
    private String searchText;
    /**
     * Computed once in the constructor, so later changes to the ListGroup counts are not reflected
     * until a new adapter is built.
     */
    private long[] groupCounts;
    List<Contact> mListData ; // Model
    List<ListGroup> rapoTypeList;// Model


    /**
     * Assigns the lists by reference; rapoTypeList must already be set when getGroupCounts runs,
     * which is why that call follows the assignments.
     */
    public GroupStickyListAdapter(Context context, List<Contact> mListData, List<ListGroup> rapoTypeList,String searchText,List<Contact> selContacts) {
        mContext = context;
        colors=mContext.getResources().getStringArray(R.array.colors);
        this.mListData = mListData;
        this.rapoTypeList = rapoTypeList;
        this.searchText = searchText;
        groupCounts =  getGroupCounts();
        this.selContacts = selContacts;
    }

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
        ListGroup header = null;
        // Linear scan taking the first ListGroup with a matching type; if none matches, the
        // recycled view keeps whatever text and image it showed before.
        for(int i=0;i<rapoTypeList.size();i++){
            if(rapoTypeList.get(i).getType() == mListData.get(position).getType()){
                header = rapoTypeList.get(i);
                break;
            }
        }
        if(header!=null) {
            // Types 0 to 4 each map to one icon; any other type leaves the image untouched.
            if (header.getType() == 0) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_tick_complete));
            } else if (header.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            } else if (header.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if (header.getType() == 3) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            } else if (header.getType() == 4) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_group));
            }
            holder.name.setText(header.getGroupTitle());
            // Shows the group's stored count, not the number of rows actually present for that
            // type.
            holder.count.setText(String.valueOf(header.getCount()));
        }
        return convertView;
    }

    /**
     * Caches the header's child views so findViewById runs only when a header view is first
     * inflated.
     */
    class ContactHeaderViewHolder {
        public RelativeLayout headerView;
        public TextView count;
        public TextView name;
        public ImageView image;
        public ContactHeaderViewHolder(View v) {
            count = (TextView) v.findViewById(R.id.count_view);
            name = (TextView) v.findViewById(R.id.title_view);
            image = (ImageView) v.findViewById(R.id.thumbnail);
            RelativeLayout headerView = (RelativeLayout) v.findViewById(R.id.header);
        }
    }

    // Cumulative item counts: entry i is the position just past the last item of group i
    private long[] getGroupCounts() {
        // Example: group counts 3 and 5 give [3, 8], so the second group occupies positions 3 to
        // 7.
        long[] groupCounts = new long[rapoTypeList.size()];
        long total = 0;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            total += rapoTypeList.get(i).getCount();
            groupCounts[i] = total;
        }
        return groupCounts;
    }


    @Override
    public long getHeaderId(int position) {
        //Return the header id for this position. Contacts of the same type share the same header id.
        return mListData==null?0:mListData.get(position).getType();
    }

    @Override
    public int getCount() {
        return mListData==null?0:mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData==null?null:mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * Holds every child of a contact row; fields are package-visible so the click handler and
     * updateSelection can reach them through the holder.
     */
    public class ContactViewHolder {
        LinearLayout row;
        ImageView imgPhoto;
        RelativeLayout panelUserLogoDefault;
        TextView labelUserDefaultBG;
        TextView txtImgDefault;
        TextView txtName;
        TextView txtMobileNo;
        ImageView imgSelectedContact;
        ImageView contactConversationStatus;
        LinearLayout panelHasMobile,panelHasGoogle,panelHasFacebook,panelHasEmailChat;
        TextView txtEmailChatId,txtGoogleEmailId,txtFacebookEmailId;
        public ImageView separator;
        LinearLayout panelRoleCreator;
        ImageView imgCreator;
        LinearLayout panelUserRole;
        SwitchCompat switchMemberRole;
        LinearLayout panelRoleMember;
        LinearLayout panelRoleAdmin;
        ProgressBar progressContact;

        /**
         * Each lookup assumes the group_contact_row layout defines that id; a missing id leaves
         * the field null and getView would fail on it.
         */
        public ContactViewHolder(View v) {
            row = (LinearLayout) v.findViewById(R.id.contactRow);
            imgPhoto = (ImageView) v.findViewById(R.id.img_contact);
            panelUserLogoDefault = (RelativeLayout) v.findViewById(R.id.panelUserLogoDefault);
            labelUserDefaultBG = (TextView) v.findViewById(R.id.labelUserDefaultBG);
            txtImgDefault = (TextView) v.findViewById(R.id.txtImgDefault);
            txtName = (TextView) v.findViewById(R.id.txt_contact_name);
            txtMobileNo = (TextView) v.findViewById(R.id.txt_contact_number);
            imgSelectedContact = (ImageView) v.findViewById(R.id.imgSelectedContact);
            contactConversationStatus = (ImageView) v.findViewById(R.id.contactConversationStatus);
            panelHasMobile = (LinearLayout) v.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) v.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) v.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = (LinearLayout) v.findViewById(R.id.panelHasEmailChat);
            txtEmailChatId = (TextView) v.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) v.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) v.findViewById(R.id.txtFacebookEmailId);
            separator = (ImageView) v.findViewById(R.id.sepContactListItem);
            panelRoleCreator = (LinearLayout) v.findViewById(R.id.panelRoleCreator);
            imgCreator = (ImageView) v.findViewById(R.id.imgCreator);
            panelUserRole = (LinearLayout) v.findViewById(R.id.panelUserRole);
            switchMemberRole = (SwitchCompat) v.findViewById(R.id.switchMemberRole);
            panelRoleMember = (LinearLayout) v.findViewById(R.id.panelRoleMember);
            panelRoleAdmin = (LinearLayout) v.findViewById(R.id.panelRoleAdmin);
            progressContact =(ProgressBar) v.findViewById(R.id.progressContact);
        }
    }

    @Override
    public View getView(final int position, View convertView, android.view.ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_contact_row, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        final Contact contact = mListData.get(position);
        // An update status of 0 shows the generic profile icon and hides the initials panel.
        if (contact.getUpdateStatus() == 0) {
            Bitmap userProfilePic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile);
            holder.panelUserLogoDefault.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(userProfilePic);
        } else {
            // A thumbnail of width 1 or less is treated as no photo and falls through to the
            // initials avatar.
            if (contact.getPhotoThumbnail() != null  && contact.getPhotoThumbnail().getWidth() > 1) {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.panelUserLogoDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());
            } else {
                holder.panelUserLogoDefault.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
                // Same as position modulo the palette length, e.g. 10 colors and position 13 give
                // index 3.
                int colorIndex = (position < colors.length) ? position : position % colors.length;
                Log.d("@ContactsLIS", "Contact Color CODE:" + contact.getColorCode());

                // The SRC mode makes the filter color replace the background drawable's own color,
                // so the contact's code, or else the palette entry, fills the shape.
                if (contact.getColorCode()!=null && !contact.getColorCode().equals("")) holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                else holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);
            }
        }
        // A role of 2 is the one the click handler refuses to deselect; such rows hide the
        // presence icon. Otherwise the icon is green for type 1, or for type 0 with a conversation
        // id, and gray for the rest.
        if(contact.getRole()!= 2) {
            if (contact.getType() == 1 || (contact.getType() == 0 && contact.getConversationId() != null))
                holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
            else
                holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_gray);
            holder.contactConversationStatus.setVisibility(View.VISIBLE);
        }
        else {
            holder.contactConversationStatus.setVisibility(View.GONE);
        }
        if(contact.getHasEmailOrGPLoggedIn()==1) {
            holder.panelHasGoogle.setVisibility(View.VISIBLE);
            // When the email is null the label keeps the text of the previously bound contact.
            if(contact.getEmail()!=null)
                holder.txtGoogleEmailId.setText(contact.getEmail());
        }
        else{
            holder.panelHasGoogle.setVisibility(View.GONE);
        }
        if(contact.getHasFacebookLoggedIn()==1){
            holder.panelHasFacebook.setVisibility(View.VISIBLE);
            if(contact.getEmail()!=null)
                holder.txtFacebookEmailId.setText(contact.getEmail());
        }
        else{
            holder.panelHasFacebook.setVisibility(View.GONE);
        }
        if(contact.getHasMobileLoggedIn()==1){
            holder.panelHasMobile.setVisibility(View.VISIBLE);
        }
        else{
            holder.panelHasMobile.setVisibility(View.GONE);
        }
        // Status 0 clears the ring, 2 and 3 share the live ring, 1 shows away; other values keep
        // the recycled background.
        if (contact.getStatus() == 0){
            holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
        }
        else if (contact.getStatus() == 2 || contact.getStatus()== 3) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
        }
        else if (contact.getStatus() == 1) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
        }
        if(contact.getHasEmailChat()==1){
            holder.panelHasEmailChat.setVisibility(View.VISIBLE);
            if(contact.getEmail()!=null && !contact.getEmail().equals("")) {
                Spannable emailSpannable = new SpannableString(contact.getEmail());
                int start = 0,end = 0;
                if (!searchText.equals("")) {
                    start = emailSpannable.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    end = start + searchText.length();
                }
                // When the search text is absent, indexOf returns -1 and end becomes length minus
                // one, so both are reset to 0 and the span below covers nothing.
                if(start<0 || end<0){
                    start = 0;
                    end = 0;
                }
                // A zero-length span is allowed, so the same setSpan call serves both the match
                // and the no-match case.
                emailSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtEmailChatId.setText(emailSpannable);
            }
            else{
                holder.txtEmailChatId.setText("");
            }
        }
        else{
            holder.panelHasEmailChat.setVisibility(View.GONE);
        }
        Spannable fullName = new SpannableString(contact.getDispName());
        // Example: name "Alice Brown" and search "bro" give start 6 and end 9, coloring "Bro";
        // search "xyz" gives -1 and end 2, reset to 0 and 0.
        int start = 0,end = 0;
        if(!searchText.equals("")) {
            start = fullName.toString().toLowerCase().indexOf(searchText.toLowerCase());
            end = start + searchText.length();
        }
        if(start<0 || end<0){
            start = 0;
            end = 0;
        }
        fullName.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txtName.setText(fullName);
        // start and end carry over from the name; with an empty search they are both 0, otherwise
        // they are recomputed for the number.
        if(contact.getMobileNo()!=null) {
            Spannable numberSpannable = new SpannableString(contact.getMobileNo());
            if (!searchText.equals("")) {
                start = numberSpannable.toString().toLowerCase().indexOf(searchText.toLowerCase());
                end = start + searchText.length();
            }
            if(start<0 || end<0){
                start = 0;
                end = 0;
            }
            numberSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtMobileNo.setText(numberSpannable);
        }
        else {
            holder.txtMobileNo.setText("");
        }
        // Detach the listener of a recycled row so setChecked below does not change the previous contact's role
        holder.switchMemberRole.setOnCheckedChangeListener(null);
        // Lookup relies on Contact equality; the role is read from the stored selected instance,
        // which may differ from the object in mListData.
        if (selContacts != null && selContacts.contains(contact)) {
            Contact selCon = selContacts.get(selContacts.indexOf(contact));
            holder.imgSelectedContact.setVisibility(View.VISIBLE);
            // Role 0 leaves the switch off and role 1 turns it on; role 2 shows the creator panel
            // instead of the switch. Any other role leaves both panels as the recycled view had
            // them.
            if(selCon!=null && selCon.getRole()== 0){
                holder.switchMemberRole.setChecked(false);
                holder.panelUserRole.setVisibility(View.VISIBLE);
                holder.panelRoleCreator.setVisibility(View.GONE);
            }
            else if(selCon!=null && selCon.getRole()== 1){
                holder.switchMemberRole.setChecked(true);
                holder.panelUserRole.setVisibility(View.VISIBLE);
                holder.panelRoleCreator.setVisibility(View.GONE);
            }
            else if(selCon!=null && selCon.getRole()== 2) {
                holder.panelUserRole.setVisibility(View.GONE);
                holder.panelRoleCreator.setVisibility(View.VISIBLE);
            }
        }
        else {
            holder.imgSelectedContact.setVisibility(View.GONE);
            holder.panelUserRole.setVisibility(View.GONE);
            holder.panelRoleCreator.setVisibility(View.GONE);
        }
        // The position is kept as a tag so the click handler can find the contact from the clicked
        // view.
        holder.row.setTag(position);
        holder.imgSelectedContact.setTag(position);
        // If this is the last element of its group type, do not show the separator
        if (groupCounts[contact.getType()]==position +1 ) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
        // Hidden on every bind because updateSelection shows it in single-chat mode and a recycled
        // row would otherwise keep the spinner.
        holder.progressContact.setVisibility(View.GONE);
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselection is decided by current membership in selContacts, so a tap toggles
                // the contact in or out.
                Contact selectedContact = mListData.get((int) v.getTag());
                if(selectedContact!=null && selectedContact.getRole()!= 2) {
                    boolean isSelected = !selContacts.contains(selectedContact);
                    updateSelection(isSelected, selectedContact,holder);
                }
                else{
                    Toast.makeText(mContext,"Creator can not be removed!!!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Registered only after setChecked above, so binding never fires it. It writes the role to
        // the selected copy of the contact: checked gives 1 (admin panel), unchecked gives 0.
        holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (selContacts.contains(contact)) {
                    Contact selCon = selContacts.get(selContacts.indexOf(contact));
                    if(selCon!=null) {
                        selCon.setRole(isChecked? 1:0);
                    }
                }

            }
        });
        return convertView;
    }

    /**
     * In group mode adds or removes the contact, keeps delContacts in step for type 0 contacts,
     * and pushes the new selection to the activity's toolbar. In single-chat mode it shows the
     * row's spinner and opens a chat with that contact; holder may be null when called from
     * outside a row.
     */
    public void updateSelection(boolean isSelected, Contact selectedContact,ContactViewHolder holder) {
        if (((NewChatActivity)mContext).isGroupChat()) {
            if (isSelected) {
                Log.d("@GroupSelAdapter", "Contact added");
                // The contains check keeps the selection free of duplicates when the same contact
                // is added twice.
                if(!selContacts.contains(selectedContact)) selContacts.add(selectedContact);
                if(selectedContact.getType() == 0) {
                    if (delContacts.contains(selectedContact)) {
                        delContacts.remove(selectedContact);
                    }
                }
            } else {
                Log.d("@GroupSelAdapter", "Contact removed");
                if(selectedContact.getType() == 0){
                    if (!delContacts.contains(selectedContact)) {
                        delContacts.add(selectedContact);
                    }
                }
                // Removes by equality, so a no-op if the contact was never selected.
                selContacts.remove(selectedContact);
            }
            ((NewChatActivity)mContext).updateSelectionToolbar(selContacts);
        } else {
            if( holder!=null){
                holder.progressContact.setVisibility(View.VISIBLE);
            }
            ((NewChatActivity)mContext).openChatWindow(selectedContact);
        }
    }






    /**
     * Section indexes map one to one onto positions, and getSections returns no labels, so the
     * fast-scroll index shows no section letters.
     */
    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Only replaces the list; the caller must call notifyDataSetChanged for rows to show the new
     * selection.
     */
    public void updateSelectionContacts(List<Contact> selContacts){
        this.selContacts = selContacts;
    }

    public void clearSelections() {
        // Uses a new list rather than clearing the old one, so the caller's list keeps its
        // entries; delContacts is left as it was.
        selContacts = new ArrayList<Contact>();
        Log.d("@GroupSelAdap","Clear selections!!!");
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes by the caller affect what the rows show on the next bind.
     */
    public List<Contact> getSelContacts() {
        return selContacts;
    }

    /**
     * Lists the type 0 contacts deselected in group mode, for the caller to act on.
     */
    public List<Contact> getDelContacts() {
        return delContacts;
    }

}
