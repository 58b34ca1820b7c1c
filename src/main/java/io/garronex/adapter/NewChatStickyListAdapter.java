/*
 * Binds a list of contacts into a sticky-header list for choosing chat members, grouping
 * consecutive rows by contact type under a header built from the matching ListGroup. getView fills
 * each row with a photo or coloured initials, sign-in badges, online status and search-term
 * highlighting. It also shows the selected mark and role switch for contacts found in selContacts.
 * A row tap does not change selContacts itself; it calls NewChatActionListener.updateSelection,
 * and a new list reaches the adapter through updateSelectionContacts or clearSelections. The role
 * switch edits the role of the matching entry in selContacts in place.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Also implements SectionIndexer, but with no sections, so fast-scroll indexing maps positions one
 * to one.
 */
public class NewChatStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    List<Contact> mListData;
    List<ListGroup> rapoTypeList;
    private String[] colors;
    private Context mContext;
    /**
     * Running totals of ListGroup counts, where entry k is the number of rows in groups 0..k, used
     * to spot the last row of each group.
     */
    private long[] groupCounts;
    private List<Contact> selContacts = new ArrayList<>();
    private List<Contact> delContacts = new ArrayList<>();
    /**
     * Must not be null, because every highlight step calls equals on it; an empty string turns
     * highlighting off.
     */
    private String searchText;
    private NewChatActionListener newChatActionListener;

    public NewChatStickyListAdapter(Context mContext, List<Contact> mListData, List<ListGroup> rapoTypeList, String searchText, List<Contact> selContacts, NewChatActionListener newChatActionListener) {
        this.mContext = mContext;
        this.colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.mListData = mListData;
        this.rapoTypeList = rapoTypeList;
        this.searchText = searchText;
        // Needs rapoTypeList to be assigned first, since getGroupCounts sizes and fills its array
        // from it.
        this.groupCounts = this.getGroupCounts();
        this.selContacts = selContacts;
        this.newChatActionListener = newChatActionListener;
    }

    /**
     * Reuses the row view through its ContactViewHolder tag, then sets every widget for the
     * contact at position i so nothing from a recycled row shows through.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {

        ContactViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.group_contact_row, viewGroup, false);
            holder = new ContactViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }

        Contact contact = mListData.get(i);

        // Update status 0 shows the stock profile image and hides the initials panel; otherwise a
        // photo wider than 1 pixel is used, or else coloured initials.
        if (contact.getUpdateStatus() == 0) {
            holder.panelUserLogoDefault.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
        } else {
            if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.panelUserLogoDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());

            } else {
                holder.panelUserLogoDefault.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
                int colorPos;
                // Both branches give i modulo the palette size; with an 8-entry palette, row 10
                // would use colors[2].
                if (i < this.colors.length) {
                    colorPos = i;
                } else {
                    colorPos = i % this.colors.length;
                }

                Log.d("@ContactsLIS", "Contact Color CODE:" + contact.getColorCode());
                // A contact's own colour code takes priority over the palette colour picked by row
                // position.
                if (contact.getColorCode() == null || contact.getColorCode().equals("")) {
                    holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(this.colors[colorPos]), PorterDuff.Mode.SRC);
                } else {
                    holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                }
            }
        }

        /*IF CONTACT OWNER HERE CONVERSATION STATUS REMOVES*/
        if (contact.getRole() != 2) {
            /*CONTACT CONVERSATION STATUS*/
            if (contact.getType() == 1 || contact.getType() == 0 && contact.getConversationId() != null) {
                // Green when the type is 1, or when the type is 0 and a conversation id exists,
                // since && binds tighter than ||; gray otherwise.
                holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_green);
            } else {
                holder.contactConversationStatus.setImageResource(R.drawable.ic_contact_gray);
            }
            holder.contactConversationStatus.setVisibility(View.VISIBLE);
        } else {
            /*REMOVE CONVERSATION STATUS*/
            holder.contactConversationStatus.setVisibility(View.GONE);
        }

        /*CONTACT GOOGLE*/
        if (contact.getHasEmailOrGPLoggedIn() == 1) {
            holder.panelHasGoogle.setVisibility(View.VISIBLE);
            if (contact.getEmail() != null) {
                holder.txtGoogleEmailId.setText(contact.getEmail());
            }
        } else {
            holder.panelHasGoogle.setVisibility(View.GONE);
        }

        /*CONTACT FACEBOOK*/
        if (contact.getHasFacebookLoggedIn() == 1) {
            holder.panelHasFacebook.setVisibility(View.VISIBLE);
            if (contact.getEmail() != null) {
                holder.txtFacebookEmailId.setText(contact.getEmail());
            }
        } else {
            holder.panelHasFacebook.setVisibility(View.GONE);
        }

        /*CONTACT MOBILE*/
        if (contact.getHasMobileLoggedIn() == 1) {
            holder.panelHasMobile.setVisibility(View.VISIBLE);
        } else {
            holder.panelHasMobile.setVisibility(View.GONE);
        }

        /*CONTACT ONLINE STATUS*/
        if (contact.getStatus() == 0) {
            // Status 0 clears the ring behind the photo, 2 or 3 gives the live ring and 1 the away
            // ring; any other value leaves whatever background the recycled view had.
            holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
        } else if (contact.getStatus() == 2 || contact.getStatus() == 3) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
        } else if (contact.getStatus() == 1) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
        }

        /*CONTACT EMAILCHAT*/
        if (contact.getHasEmailChat() == 1) {
            holder.panelHasEmailChat.setVisibility(View.VISIBLE);
            // Start and end of the highlight span; both stay 0 when there is no search text,
            // giving an empty span.
            int st = 0, et = 0;
            if (contact.getEmail() != null && !contact.getEmail().equals("")) {
                Spannable wordtoSpan = new SpannableString(contact.getEmail());
                if (!this.searchText.equals("")) {
                    int pos = wordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    st = pos;
                    et = pos + searchText.length();
                }
                // indexOf returned -1, so the span collapses to 0..0 and nothing is coloured
                // instead of setSpan getting a negative start.
                if (st < 0) {
                    st = 0;
                    et = 0;
                }

                wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), st, et, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtEmailChatId.setText(wordtoSpan);
            } else {
                holder.txtEmailChatId.setText("");
            }

        } else {
            holder.panelHasEmailChat.setVisibility(View.GONE);
        }

        // Same highlighting as the email, applied to the display name, which is always shown.
        int st = 0, et = 0;
        Spannable wordtoSpan = new SpannableString(contact.getDispName());
        if (!this.searchText.equals("")) {
            int pos = wordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
            st = pos;
            et = pos + searchText.length();
        }
        if (st < 0) {
            st = 0;
            et = 0;
        }
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), st, et, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txtName.setText(wordtoSpan);

        if (contact.getMobileNo() != null) {
            st = 0;
            et = 0;
            wordtoSpan = new SpannableString(contact.getMobileNo());
            if (!this.searchText.equals("")) {
                int pos = wordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                st = pos;
                et = pos + searchText.length();
            }
            if (st < 0) {
                st = 0;
                et = 0;
            }

            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), st, et, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtMobileNo.setText(wordtoSpan);
        } else {
            holder.txtMobileNo.setText("");
        }

        // Clears the old listener before setChecked below, so that binding a recycled row does not
        // fire the previous contact's listener and overwrite its role.
        holder.switchMemberRole.setOnCheckedChangeListener(null);

        // contains and indexOf rely on Contact's equals; the role shown comes from the stored
        // selected entry, not from the row's own Contact.
        if (this.selContacts != null && this.selContacts.contains(contact)) {
            Contact selMember = this.selContacts.get(this.selContacts.indexOf(contact));
            holder.imgSelectedContact.setVisibility(View.VISIBLE);

            // Role 0 shows the switch off, role 1 shows it on; role 2 marks the creator, who gets
            // the creator icon and no switch.
            if (selMember != null && selMember.getRole() == 0) {
                holder.switchMemberRole.setChecked(false);
                holder.panelUserRole.setVisibility(View.VISIBLE);
                holder.imgCreator.setVisibility(View.GONE);
            } else if (selMember != null && selMember.getRole() == 1) {
                holder.switchMemberRole.setChecked(true);
                holder.panelUserRole.setVisibility(View.VISIBLE);
                holder.imgCreator.setVisibility(View.GONE);
            } else if (selMember != null && selMember.getRole() == 2) {
                holder.panelUserRole.setVisibility(View.GONE);
                holder.imgCreator.setVisibility(View.VISIBLE);
            }

        } else {
            holder.imgSelectedContact.setVisibility(View.GONE);
            holder.panelUserRole.setVisibility(View.GONE);
            holder.imgCreator.setVisibility(View.GONE);
        }

        // The position is stored on the row so the shared click listener can look the contact up
        // when tapped.
        holder.row.setTag(Integer.valueOf(i));
        holder.imgSelectedContact.setTag(Integer.valueOf(i));

        /*HIDE SEPARATOR ON THE LAST ROW OF A GROUP*/
        if (this.groupCounts[contact.getType()] == i + 1) {
            // groupCounts is indexed by contact type, so this relies on each type equalling its
            // group's index in rapoTypeList and on rows being ordered group by group. With counts
            // 3 and 5, totals are [3, 8]; row 2 of type 0 and row 7 of type 1 hide their
            // separators.
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // Any spinner shown by an earlier tap is hidden whenever the row is rebound.
        holder.progressContact.setVisibility(View.GONE);

        final ContactViewHolder contactViewHolder = holder;

        holder.row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the contact from the tag rather than the captured one, so a recycled view
                // acts on the row it now shows.
                Contact n = mListData.get((int) v.getTag());
                // Creators (role 2) cannot be toggled; tapping one shows a toast instead.
                if (n != null && n.getRole() != 2) {

                    // Only chat type 0 shows a spinner on the tapped row until the next bind.
                    if (newChatActionListener.getChatType() == 0)
                        contactViewHolder.progressContact.setVisibility(View.VISIBLE);

                    // true asks to add a contact not yet selected, false asks to remove one
                    // already selected; the listener decides what happens next.
                    boolean flag = !selContacts.contains(n);
                    newChatActionListener.updateSelection(flag, n);
                } else {
                    Toast.makeText(mContext, "Creator can not be removed!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Contact contact1 = contact;

        holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Only contacts already in selContacts keep a role; switching on sets role 1,
                // switching off role 0.
                if (selContacts.contains(contact1)) {
                    Contact savedContact = selContacts.get(selContacts.indexOf(contact1));

                    if (savedContact != null) {
                        savedContact.setRole(b ? 1 : 0);
                    }
                }

            }
        });

        return view;
    }

    /**
     * Swaps the list reference without calling notifyDataSetChanged, so rows show the new
     * selection only after the caller refreshes the list.
     */
    public void updateSelectionContacts(List<Contact> contacts) {
        this.selContacts = contacts;
    }

    /**
     * Replaces the list with a fresh empty one, so lists handed out earlier by getSelContacts keep
     * their contents.
     */
    public void clearSelections() {
        this.selContacts = new ArrayList<>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        notifyDataSetChanged();
    }

    public List<Contact> getSelContacts() {
        return this.selContacts;
    }


    public List<Contact> getDelContacts() {
        return this.delContacts;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same type share one header id, so consecutive rows of one type sit under
        // one sticky header.
        return this.mListData == null ? 0 : this.mListData.get(position).getType();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ContactHeaderViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.group_header, parent, false);
            holder = new ContactHeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactHeaderViewHolder) convertView.getTag();
        }

        // Picks the first ListGroup whose type equals the row's contact type.
        ListGroup header = null;
        for (int i = 0; i < rapoTypeList.size(); i++) {

            if (rapoTypeList.get(i).getType() == this.mListData.get(position).getType()) {
                header = rapoTypeList.get(i);
                break;
            }
        }

        // With no matching group, a recycled header keeps its old icon and text.
        if (header != null) {

            /*CONTACTS HAS RAPO*/
            if (header.getType() == 0) {
                holder.image.setImageBitmap(BitmapFactory
                        .decodeResource(mContext.getResources(),
                                R.drawable.ic_tick_complete));
            /*CONTACTS RAPOED*/
            } else if (header.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory
                        .decodeResource(mContext.getResources(),
                                R.drawable.ic_people_on_rapo));
            /*MY RAPOS*/
            } else if (header.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory
                        .decodeResource(mContext.getResources(),
                                R.drawable.ic_my_rapos));

            /*LOCABLE CONTACTS*/
            } else if (header.getType() == 3) {
                holder.image.setImageBitmap(BitmapFactory
                        .decodeResource(mContext.getResources(),
                                R.drawable.ic_people_on_contacts));
            /*LOCABLE GROUPS*/
            } else if (header.getType() == 4) {
                holder.image.setImageBitmap(BitmapFactory
                        .decodeResource(mContext.getResources(),
                                R.drawable.ic_people_on_group));
            }

            holder.name.setText(header.getGroupTitle());
            // The count comes from the ListGroup, not from counting rows in mListData.
            holder.count.setText(String.valueOf(header.getCount()));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return this.mListData == null ? 0 : this.mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mListData == null ? null : this.mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        // No sections are exposed, so a fast-scroll section overlay has nothing to show.
        return new Object[0];
    }

    private long[] getGroupCounts() {
        // Builds cumulative totals; group counts 3, 5 and 2 give [3, 8, 10].
        long[] counts = new long[this.rapoTypeList.size()];
        long total = 0L;
        for (int i = 0; i < this.rapoTypeList.size(); i++) {
            total += this.rapoTypeList.get(i).getCount();
            counts[i] = Long.valueOf(total);
        }
        return counts;
    }

    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    /**
     * Implemented by the screen that owns the selection; the adapter asks it for the chat type and
     * reports each row tap.
     */
    public interface NewChatActionListener {

        int getChatType();

        void updateSelection(boolean flag, Contact contact);
    }

    /**
     * Caches header widget lookups so recycled header views skip findViewById.
     */
    class ContactHeaderViewHolder {

        public RelativeLayout headerView;
        public TextView count;
        public TextView name;
        public ImageView image;

        public ContactHeaderViewHolder(View view) {
            count = (TextView) view.findViewById(R.id.count_view);
            name = (TextView) view.findViewById(R.id.title_view);
            image = (ImageView) view.findViewById(R.id.thumbnail);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.header);
        }
    }

    /**
     * Caches every row widget so getView looks them up once per inflated view.
     */
    class ContactViewHolder {
        ImageView imgPhoto;
        TextView txtImgDefault;
        TextView txtName;
        TextView txtMobileNo;
        TextView txtEmailChatId;
        TextView txtGoogleEmailId;
        TextView txtFacebookEmailId;
        LinearLayout panelHasMobile;
        LinearLayout panelHasGoogle;
        LinearLayout panelHasFacebook;
        LinearLayout panelHasEmailChat;
        LinearLayout row;
        ImageView imgSelectedContact;
        public ImageView separator;
        RelativeLayout panelUserLogoDefault;
        TextView labelUserDefaultBG;
        ImageView contactConversationStatus;
        ProgressBar progressContact;
        ImageView imgCreator;
        LinearLayout panelUserRole;
        SwitchCompat switchMemberRole;
        LinearLayout panelRoleMember;
        LinearLayout panelRoleAdmin;

        public ContactViewHolder(View view) {
            row = (LinearLayout) view.findViewById(R.id.contactRow);
            imgPhoto = (ImageView) view.findViewById(R.id.img_contact);
            panelUserLogoDefault = (RelativeLayout) view.findViewById(R.id.panelUserLogoDefault);
            labelUserDefaultBG = (TextView) view.findViewById(R.id.labelUserDefaultBG);
            txtImgDefault = (TextView) view.findViewById(R.id.txtImgDefault);
            txtName = (TextView) view.findViewById(R.id.txt_contact_name);
            txtMobileNo = (TextView) view.findViewById(R.id.txt_contact_number);
            imgSelectedContact = (ImageView) view.findViewById(R.id.imgSelectedContact);
            contactConversationStatus = (ImageView) view.findViewById(R.id.contactConversationStatus);
            progressContact = (ProgressBar) view.findViewById(R.id.progressContact);
            panelHasMobile = (LinearLayout) view.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) view.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) view.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = (LinearLayout) view.findViewById(R.id.panelHasEmailChat);

            txtEmailChatId = (TextView) view.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) view.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) view.findViewById(R.id.txtFacebookEmailId);
            separator = (ImageView) view.findViewById(R.id.sepContactListItem);

            imgCreator = (ImageView) view.findViewById(R.id.imgCreator);

            panelUserRole = (LinearLayout) view.findViewById(R.id.panelUserRole);
            switchMemberRole = (SwitchCompat) view.findViewById(R.id.switchMemberRole);
            panelRoleMember = (LinearLayout) view.findViewById(R.id.panelRoleMember);
            panelRoleAdmin = (LinearLayout) view.findViewById(R.id.panelRoleAdmin);
        }
    }

}
