/*
 * Binds contacts into a sticky-header list where rows are grouped by contact type and each row can
 * be toggled in or out of a selection. Each row shows a photo or a colored initials badge, panels
 * for the login sources the contact has, a presence background, and the first match of the search
 * text highlighted in the email, name and mobile number. Tapping a row flips its membership in
 * selContacts, records deselected type-0 contacts in delContacts, and reports every change to the
 * hosting context, which must be a ChannelPagePermissions. Header lookup and last-row detection
 * both assume that rapoTypeList lists the groups in type order with counts matching mListData.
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

import io.garronex.ChannelPagePermissions;
import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PagerPermissionsContactsStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {


    /**
     * Currently ticked contacts; the constructor and updateSelectionContacts store the caller's
     * list itself, so updateSelection changes that same list.
     */
    private List<Contact> selContacts = new ArrayList<>();
    /**
     * Type-0 contacts that were deselected; only updateSelection adds or removes entries, and
     * clearSelections leaves it as is.
     */
    private List<Contact> delContacts = new ArrayList();
    /**
     * Filled with the codes 0 and 1 by the constructor.
     */
    private List<Integer> permissionTypes = new ArrayList<Integer>();
    private Context mContext;
    /**
     * Palette of color strings for Color.parseColor, used as the badge color when a contact has no
     * color code of its own.
     */
    private String[] colors;
    List<Contact> mListData;
    List<ListGroup> rapoTypeList;
    private String searchText;
    /**
     * Running totals of group sizes from getGroupCounts, indexed by contact type.
     */
    private long[] groupCounts;

    public PagerPermissionsContactsStickyListAdapter(Context mContext, List<Contact> mData, List<ListGroup> rapoTypeList, String searchText, List<Contact> selContacts) {
        this.mContext = mContext;
        this.colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.mListData = mData;
        this.rapoTypeList = rapoTypeList;
        this.searchText = searchText;
        // Computed once from rapoTypeList, so rapoTypeList must be non-null here and later count
        // changes are not picked up.
        this.groupCounts = getGroupCounts();
        this.selContacts = selContacts;
        permissionTypes.add(new Integer(0));
        permissionTypes.add(new Integer(1));
    }

    /**
     * Reuses the header view through its holder tag, then fills icon, title and count from the
     * first group whose type equals the row's type; types 0 to 4 each have an icon and any other
     * type keeps the recycled image.
     */
    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        ContactHeaderViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_header, viewGroup, false);
            viewHolder = new ContactHeaderViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ContactHeaderViewHolder) view.getTag();
        }

        // find the group matching this item's type
        ListGroup rapoHeaderObj = null;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            if (rapoTypeList.get(i).getType() == mListData.get(position).getType()) {
                rapoHeaderObj = rapoTypeList.get(i);
                break;
            }
        }

        // With no matching group, a recycled header keeps the title, count and icon it showed
        // before.
        if (rapoHeaderObj != null) {
            if (rapoHeaderObj.getType() == 0) {
                viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_tick_complete));
            } else if (rapoHeaderObj.getType() == 2) {
                viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            } else if (rapoHeaderObj.getType() == 1) {
                viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if (rapoHeaderObj.getType() == 3) {
                viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            } else if (rapoHeaderObj.getType() == 4) {
                viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_group));
            }

            viewHolder.name.setText(rapoHeaderObj.getGroupTitle());
            viewHolder.count.setText(String.valueOf(rapoHeaderObj.getCount()));
        }
        return view;
    }


    /**
     * Fills one contact row from a recycled or newly inflated view; each field is set on both
     * branches where possible because the view may still hold another contact's data.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        boolean isSelected[] = new boolean[1];
        isSelected[0] = false;

        ContactViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.page_permission_contact_row, viewGroup, false);
            holder = new ContactViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }


        Contact contactData = mListData.get(position);
        // Update status 0 shows the generic profile icon; otherwise a thumbnail wider than 1 pixel
        // counts as a real photo, and anything else falls back to the initials badge.
        if (contactData.getUpdateStatus() == 0) {
            holder.txtContactDefault.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
        } else if (contactData.getPhotoThumbnail() != null && contactData.getPhotoThumbnail().getWidth() > 1) {
            {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtContactDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(contactData.getPhotoThumbnail());
            }
        } else {
            holder.txtContactDefault.setVisibility(View.VISIBLE);
            holder.txtContactDefault.setText(Helper.getFirstTwoChars(contactData.getDispName()));

            int colorPos;
            // Cycles through the palette by position; with 10 colors, row 13 uses color 3, and
            // rows below 10 use their own index.
            if (position < colors.length) {
                colorPos = position;
            } else {
                colorPos = position % colors.length;
            }

            Log.d("@ContactsLIS", "Contact Color CODE:" + contactData.getColorCode());
            // A non-empty color code on the contact takes priority; it must be a format
            // Color.parseColor accepts or it throws IllegalArgumentException. SRC mode replaces
            // the badge background's pixels with the chosen color.
            if (contactData.getColorCode() != null && !contactData.getColorCode().equals("")) {
                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(contactData.getColorCode()), PorterDuff.Mode.SRC);
            } else {
                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(colors[colorPos]), PorterDuff.Mode.SRC);
            }
        }

        // Each login flag counts only when equal to 1; both the Google and Facebook panels show
        // the same getEmail value, and a null email leaves the recycled text in place.
        if (contactData.getHasEmailOrGPLoggedIn() == 1) {
            holder.panelHasGoogle.setVisibility(View.VISIBLE);
            if (contactData.getEmail() != null) {
                holder.txtGoogleEmailId.setText(contactData.getEmail());
            }
        } else {
            holder.panelHasGoogle.setVisibility(View.GONE);
        }

        if (contactData.getHasFacebookLoggedIn() == 1) {
            holder.panelHasFacebook.setVisibility(View.VISIBLE);
            if (contactData.getEmail() != null) {
                holder.txtFacebookEmailId.setText(contactData.getEmail());
            }
        } else {
            holder.panelHasFacebook.setVisibility(View.GONE);
        }

        if (contactData.getHasMobileLoggedIn() == 1) {
            holder.panelHasMobile.setVisibility(View.VISIBLE);
        } else {
            holder.panelHasMobile.setVisibility(View.GONE);
        }


        // Status 0 clears the ring, 1 draws the away background, 2 or 3 the live background; other
        // values keep the recycled background.
        if (contactData.getStatus() == 0) {
            holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
        } else if (contactData.getStatus() == 1) { // Away
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
        } else if (contactData.getStatus() == 2 || contactData.getStatus() == 3) { //Live
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);

        }

        if (contactData.getHasEmailChat() == 1) {
            holder.panelHasEmailChat.setVisibility(View.VISIBLE);
            if (contactData.getEmail() != null && !contactData.getEmail().equals("")) {
                Spannable WordtoSpan = new SpannableString(contactData.getEmail());


                int start = 0;
                int end = 0;

                // searchText must be non-null because equals is called on it; an empty search
                // leaves start and end at 0.
                if (!searchText.equals("")) {
                    start = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    end = start + searchText.length();
                }


                // indexOf gives -1 on no match, which is reset to the empty range 0..0 so setSpan
                // gets valid bounds and colors nothing.
                if (start < 0) {
                    start = 0;
                    end = 0;
                }


                WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                holder.txtEmailChatId.setText(WordtoSpan);
            } else {
                holder.txtEmailChatId.setText("");
            }
        } else {
            holder.panelHasEmailChat.setVisibility(View.GONE);
        }

        // The display name gets the same first-match highlight, and is highlighted even when the
        // search is empty, as an empty span.
        Spannable WordtoSpan = new SpannableString(contactData.getDispName());

        int start = 0;
        int end = 0;

        if (!searchText.equals("")) {
            start = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
            end = start + searchText.length();
        }


        if (start < 0) {
            start = 0;
            end = 0;
        }

        WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        holder.txtName.setText(WordtoSpan);

        //Mobile number
        if (contactData.getMobileNo() != null) {

            // The mobile number is highlighted only when present; a null number clears the field
            // so a recycled row shows nothing.
            WordtoSpan = new SpannableString(contactData.getMobileNo());

            start = 0;
            end = 0;

            if (!this.searchText.equals("")) {
                start = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                end = start + searchText.length();
            }

            if (start < 0) {
                start = 0;
                end = 0;
            }

            WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            holder.txtMobileNo.setText(WordtoSpan);
        } else {
            holder.txtMobileNo.setText("");
        }


        new PermissionTypeAdapter(mContext, android.R.layout.simple_spinner_item, permissionTypes);
        // Membership is tested with Contact equality, so the tick appears for any equal contact in
        // selContacts.
        if (selContacts!=null && selContacts.contains(contactData)) {
            Contact selContact  = selContacts.get(selContacts.indexOf(contactData));
            holder.imgSelectedContact.setVisibility(View.VISIBLE);
        } else {
            holder.imgSelectedContact.setVisibility(View.GONE);
        }

        // Storing the position in the tag lets the click listener find the contact without holding
        // on to the row's data.
        holder.row.setTag(position);
        holder.imgSelectedContact.setTag(position);


        // Hides the separator under each group's last row. With group counts 3 and 5, groupCounts
        // is [3, 8]; the type-1 row at position 7 gives 7 + 1 == 8 and loses its separator.
        // Contact types must be valid indexes into groupCounts.
        if (groupCounts[contactData.getType()] == position + 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }


        // Tapping toggles the contact: add when not yet selected, remove when selected. The
        // activity is told about the touch first, then updateSelection applies the change and
        // reports it.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                Contact con = mListData.get(pos);
                boolean addToSel = selContacts.contains(con)? false: true;
                ((ChannelPagePermissions) mContext).customSharingTouchUpdate();
                updateSelection(addToSel, con);
            }
        });

        return view;
    }


    /**
     * Adds or removes one contact, keeps delContacts in step for type-0 contacts, forwards the
     * change to the activity, and always finishes by sending the current selection to
     * updateSelectionToolbar. It does not call notifyDataSetChanged.
     */
    public void updateSelection(boolean addToSel, Contact contact){
        if(addToSel){
            Log.d("@CustomSharing","Contact added");
            // The contains check keeps the same contact from being listed twice.
            if(!selContacts.contains(contact))
                selContacts.add(contact);

            // Remove from delete selection
            if(contact.getType() == 0 && delContacts.contains(contact)) {
                delContacts.remove(contact);
            }

            ((ChannelPagePermissions)mContext).addCustomSharing(contact);
        }else {
            // Deselecting a type-0 contact records it once in delContacts before it leaves
            // selContacts.
            Log.d("@CustomSharing","Contact removed");

            // Add select contact as deleted
            if (contact.getType() == 0 && !delContacts.contains(contact))
                delContacts.add(contact);

            // remove uses Contact equality and drops only the first equal entry.
            selContacts.remove(contact);
            ((ChannelPagePermissions)mContext).deleteCustomSharing(contact);
        }

        ((ChannelPagePermissions)mContext).updateSelectionToolbar(selContacts);
    }

    /**
     * Swaps in another list without refreshing; rows show the new ticks only after they are next
     * bound.
     */
    public void updateSelectionContacts(List<Contact> conList){
        this.selContacts = conList;
    }

    /**
     * Points selContacts at a fresh empty list, so a list returned earlier by getSelContacts keeps
     * its old entries; delContacts is not touched.
     */
    public void clearSelections(){
        selContacts = new ArrayList<Contact>();
        Log.d("@GroupSelAdap","Clear selections!!!");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Contact> getSelContacts(){
        return selContacts;
    }

    public List<Contact> getDelContacts() {
        return delContacts;
    }

    /**
     * The header library starts a new header wherever this id differs between neighboring rows, so
     * each type appears under one header only while its rows are contiguous.
     */
    @Override
    public long getHeaderId(int position) {
        // headers are grouped by contact type
        return mListData == null ? 0 : mListData.get(position).getType();
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }


    @Override
    public Object getItem(int position) {
        return mListData == null ? null : mListData.get(position);
    }

    /**
     * An empty section array gives fast scroll no labels; the two section lookup methods below
     * just echo their argument.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }


    /**
     * Caches the row's child view lookups so getView does not call findViewById on every bind.
     */
    class ContactViewHolder {
        LinearLayout row;
        TextView txtContactDefault, txtName, txtMobileNo, txtGoogleEmailId, txtFacebookEmailId, txtEmailChatId;
        ImageView imgPhoto, contactConversationStatus, imgSelectedContact;
        LinearLayout panelHasMobile, panelHasGoogle, panelHasFacebook, panelHasEmailChat;
        public ImageView separator;


        public ContactViewHolder(View v) {
            row = (LinearLayout) v.findViewById(R.id.contactRow);
            imgPhoto = (ImageView) v.findViewById(R.id.img_contact);
            txtContactDefault = v.findViewById(R.id.txtChannelPageInit);
            txtName = (TextView) v.findViewById(R.id.txt_contact_name);
            txtMobileNo = (TextView) v.findViewById(R.id.txt_contact_number);
            imgSelectedContact = v.findViewById(R.id.imgSelectedContact);
            contactConversationStatus = v.findViewById(R.id.contactConversationStatus);
            panelHasMobile = (LinearLayout) v.findViewById(R.id.panelHasMobile);
            panelHasGoogle = v.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) v.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = (LinearLayout) v.findViewById(R.id.panelHasEmailChat);
            txtEmailChatId = (TextView) v.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) v.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) v.findViewById(R.id.txtFacebookEmailId);
            separator = (ImageView) v.findViewById(R.id.sepContactListItem);
        }


    }


    /**
     * Caches the header's child views; getHeaderView fills name, count and image.
     */
    class ContactHeaderViewHolder {
        public TextView name;
        public TextView count;
        public ImageView image;
        public RelativeLayout headerView;

        public ContactHeaderViewHolder(View v) {
            count = (TextView) v.findViewById(R.id.count_view);
            name = (TextView) v.findViewById(R.id.title_view);
            image = (ImageView) v.findViewById(R.id.thumbnail);
            headerView = (RelativeLayout) v.findViewById(R.id.header);
        }
    }


    // Cumulative item counts per group, used to find each group's last row
    private long[] getGroupCounts(){
        // Builds running totals of the group counts in list order: counts [2, 4, 1] give [2, 6,
        // 7]. An empty group list gives an empty array.
        long[] countArr = new long[rapoTypeList.size()];
        long tempCount = 0;

        for(int i=0;i< rapoTypeList.size();i++){
            tempCount = tempCount + rapoTypeList.get(i).getCount();
            countArr[i] = tempCount;
        }

        return  countArr;
    }

    /**
     * Row ids are the positions themselves, so they do not stay with a contact if the list is
     * reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int i) {
        return i;
    }

    @Override
    public int getSectionForPosition(int i) {
        return i;
    }
}
