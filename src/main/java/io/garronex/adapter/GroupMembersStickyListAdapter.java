/*
 * Feeds a sticky-header list of contacts grouped by type, where each row can be ticked and each
 * ticked contact gets a member role through a switch. Each header is filled from the ListGroup
 * whose type matches the row's contact, giving its icon, title and count. Selection lives in
 * selContacts, a list the caller passes in and can replace, and deselected type-0 contacts are
 * collected in delContacts. Separators are hidden on the last row of each group using running
 * totals built once in the constructor, so mListData must be ordered by group in the same order as
 * the ListGroup list.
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

import androidx.appcompat.widget.SwitchCompat;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupMembersStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private Context mContext;
    List<Contact> mListData;
    List<ListGroup> rapoTypeList;
    /**
     * End position (1-based) of each group, indexed by contact type: group counts 3 and 5 give {3,
     * 8}.
     */
    private long[] groupCounts;
    /**
     * Palette cycled by row position for contacts that have no color code of their own.
     */
    private String[] colors;
    /**
     * Held by reference, so row taps and role switches change the caller's list directly.
     */
    private List<Contact> selContacts;
    /**
     * Contacts of type 0 that were unticked, kept so the caller can act on removals.
     */
    private List<Contact> delContacts;
    /**
     * Compared with equals in getView, so it must be non-null; an empty string turns highlighting
     * off.
     */
    private String searchText;

    public GroupMembersStickyListAdapter(Context context, List<Contact> list, List<ListGroup> listGroups, String searchText, List<Contact> selectedContacts) {
        selContacts = new ArrayList<>();
        delContacts = new ArrayList<>();
        mContext = context;
        colors = mContext.getResources().getStringArray(R.array.colors);
        mListData = list;
        rapoTypeList = listGroups;
        this.searchText = searchText;
        // Must run after rapoTypeList is assigned, since getGroupCounts reads it.
        groupCounts = getGroupCounts();
        // Replaces the empty list made above with the caller's list; getView tolerates null here,
        // but row taps and updateSelection do not.
        selContacts = selectedContacts;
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
        // Takes the first ListGroup whose type equals the contact's type; if none matches, the
        // recycled header keeps whatever it showed before.
        ListGroup listGroup = null;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            if (rapoTypeList.get(i).getType() == mListData.get(position).getType()) {
                listGroup = rapoTypeList.get(i);
                break;
            }
        }
        if (listGroup != null) {
            // Types 0 to 4 each pick an icon; any other type leaves the image unchanged.
            if (listGroup.getType() == 0) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_tick_complete));
            } else if (listGroup.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            } else if (listGroup.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if (listGroup.getType() == 3) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            } else if (listGroup.getType() == 4) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_group));
            }

            holder.name.setText(listGroup.getGroupTitle());
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean hasSelected = false;
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_group_member_row, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        Contact sLObject = mListData.get(position);
        // An update status of 0 always shows the generic profile icon, with no initials.
        if (sLObject.getUpdateStatus() == 0) {
            holder.txtContactDefault.setVisibility(View.GONE);
            holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
        } else {
            // A bitmap 1 pixel wide or less counts as no photo, so the initials are shown instead.
            if (sLObject.getPhotoThumbnail() != null && sLObject.getPhotoThumbnail().getWidth() > 1) {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtContactDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(sLObject.getPhotoThumbnail());
            } else {
                holder.txtContactDefault.setVisibility(View.VISIBLE);
                holder.txtContactDefault.setText(Helper.getFirstTwoChars(sLObject.getDispName()));
                // Cycles the palette by row: with 10 colors, position 13 gives index 3.
                int colorIndex;
                if (position < colors.length) {
                    colorIndex = position;
                } else {
                    colorIndex = position % colors.length;
                }
                Log.d("@ContactsLIS", "Contact Color CODE:" + sLObject.getColorCode());
                // The contact's own color code wins over the palette; Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                if (sLObject.getColorCode() != null && !sLObject.getColorCode().equals("")) {
                    holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(sLObject.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);
                }
            }
        }
        if (sLObject.getHasMobileLoggedIn() == 1) {
            holder.panelHasMobile.setVisibility(View.VISIBLE);
        } else {
            holder.panelHasMobile.setVisibility(View.GONE);
        }

        // Status 0 shows no ring, 1 the away ring, 2 and 3 the live ring; any other status keeps
        // the background of the recycled view.
        if (sLObject.getStatus() == 0) {
            holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
        } else if (sLObject.getStatus() == 2 || sLObject.getStatus() == 3) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
        } else if (sLObject.getStatus() == 1) {
            holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
        }
        int startIndex = 0, endIndex = 0;
        SpannableString name = new SpannableString(sLObject.getDispName());
        // Finds the first case-insensitive match: name "Anna Lee" with search "lee" gives span 5
        // to 8.
        if (!searchText.equals("")) {
            startIndex = name.toString().toLowerCase().indexOf(searchText.toLowerCase());
            endIndex = startIndex + searchText.length();
        }
        // With no match the span becomes 0 to 0, which colors nothing.
        if (startIndex < 0) {
            startIndex = 0;
            endIndex = 0;
        }
        name.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txtName.setText(name);
        if (sLObject.getMobileNo() != null) {
            SpannableString mobileNo = new SpannableString(sLObject.getMobileNo());
            // When searchText is empty both indices are still 0 from above, so again nothing is
            // colored.
            if (!searchText.equals("")) {
                startIndex = mobileNo.toString().toLowerCase().indexOf(searchText.toLowerCase());
                endIndex = startIndex + searchText.length();
            }
            if (startIndex < 0) {
                startIndex = 0;
                endIndex = 0;
            }
            mobileNo.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtMobileNo.setText(mobileNo);
        } else {
            holder.txtMobileNo.setText("");
        }
        // Lookup relies on Contact.equals; the role is read from the entry held in selContacts,
        // which can be a different object from the row's contact.
        if (selContacts != null && selContacts.contains(sLObject)) {
            Contact scObject = selContacts.get(selContacts.indexOf(sLObject));
            holder.imgSelectedContact.setVisibility(View.VISIBLE);
            holder.panelMemberRoles.setVisibility(View.VISIBLE);
            // Role 1 shows the switch off; any other role shows it on.
            if (scObject.getRole() == 1) {
                holder.switchMemberRole.setChecked(false);
            } else {
                holder.switchMemberRole.setChecked(true);
            }
        } else {
            holder.imgSelectedContact.setVisibility(View.GONE);
            holder.panelMemberRoles.setVisibility(View.GONE);
            holder.switchMemberRole.setChecked(false);
        }

        final ContactViewHolder viewItem = holder;
        // Checked sets role 2 and unchecked sets role 1 on the selected entry; for a contact not
        // in selContacts the tap changes nothing. Each bind replaces the listener, so it always
        // acts on the contact last bound to this view.
        holder.switchMemberRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewItem.switchMemberRole.isChecked()) {
                    if (selContacts != null && selContacts.contains(sLObject)) {
                        Contact scObject = selContacts.get(selContacts.indexOf(sLObject));
                        scObject.setRole(2);
                    }
                } else {
                    if (selContacts != null && selContacts.contains(sLObject)) {
                        Contact scObject = selContacts.get(selContacts.indexOf(sLObject));
                        scObject.setRole(1);
                    }
                }
            }
        });
        // The row's current position is read back from this tag by the click handler, so recycled
        // views act on the right contact.
        holder.row.setTag(Integer.valueOf(position));
        holder.imgSelectedContact.setTag(Integer.valueOf(position));
        // The last row of a group has position + 1 equal to that group's running total: with
        // groups of 3 and 5, positions 2 and 7 hide the separator. The contact's type must be a
        // valid index into groupCounts.
        if (groupCounts[sLObject.getType()] == position + 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(v.getTag().toString());
                Contact sLObject = mListData.get(position);
                // A tap toggles: a contact not yet in selContacts is added, otherwise it is
                // removed.
                boolean isSelected = !selContacts.contains(sLObject);
                updateSelection(isSelected, sLObject);
            }
        });
        return convertView;
    }

    /**
     * Adding gives the contact role 1 and skips duplicates, and a type-0 contact re-ticked is
     * taken back off delContacts. Removing puts a type-0 contact on delContacts once and drops it
     * from selContacts. Either way the whole list is redrawn.
     */
    public void updateSelection(boolean isSelected, Contact sLObject) {
        if (isSelected) {
            Log.d("@CustomSharing", "Contact added");
            if (!selContacts.contains(sLObject)) {
                sLObject.setRole(1);
                selContacts.add(sLObject);
            }
            if (sLObject.getType() == 0 && delContacts.contains(sLObject)) {
                delContacts.remove(sLObject);
            }
        } else {
            Log.d("@CustomSharing", "Contact removed");
            if (sLObject.getType() == 0 && !delContacts.contains(sLObject)) {
                delContacts.add(sLObject);
            }
            selContacts.remove(sLObject);
        }
        notifyDataSetChanged();
    }

    public void updateSelectionContacts(List<Contact> contacts) {
        // Swaps the reference without a redraw, so the caller must call notifyDataSetChanged to
        // see it.
        selContacts = contacts;
    }

    public void clearSelections() {
        // Points at a fresh list, so a list the caller still holds keeps its old entries.
        selContacts = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Contact> getSelContacts() {
        return selContacts;
    }

    public void setSelContacts(List<Contact> selContacts) {
        this.selContacts = selContacts;
    }

    public List<Contact> getDelContacts() {
        return delContacts;
    }

    @Override
    public long getHeaderId(int position) {
        if (mListData == null) {
            return 0;
        }
        return mListData.get(position).getType();
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData == null ? null : mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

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

    // Running total of group sizes, i.e. the end position of each group
    private long[] getGroupCounts() {
        // An empty group repeats the previous total: counts 3, 0, 5 give {3, 3, 8}.
        long counts[] = new long[rapoTypeList.size()];
        long count = 0;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            count += rapoTypeList.get(i).getCount();
            counts[i] = count;
        }
        return counts;
    }

    /**
     * Caches the row's child views so getView looks them up only when a row is first inflated.
     */
    class ContactViewHolder {
        LinearLayout row;
        ImageView imgPhoto;
        TextView txtContactDefault;
        TextView txtName;
        TextView txtMobileNo;
        ImageView imgSelectedContact;
        ImageView contactConversationStatus;
        LinearLayout panelHasMobile;
        LinearLayout panelMemberRoles;
        public ImageView separator;
        SwitchCompat switchMemberRole;

        public ContactViewHolder(View convertView) {
            row = (LinearLayout) convertView.findViewById(R.id.contactRow);
            imgPhoto = (ImageView) convertView.findViewById(R.id.img_contact);
            txtContactDefault = (TextView) convertView.findViewById(R.id.txtChannelPageInit);
            txtName = (TextView) convertView.findViewById(R.id.txt_contact_name);
            txtMobileNo = (TextView) convertView.findViewById(R.id.txt_contact_number);
            imgSelectedContact = (ImageView) convertView.findViewById(R.id.imgSelectedContact);
            contactConversationStatus = (ImageView) convertView.findViewById(R.id.contactConversationStatus);
            panelHasMobile = (LinearLayout) convertView.findViewById(R.id.panelHasMobile);
            separator = (ImageView) convertView.findViewById(R.id.sepContactListItem);
            panelMemberRoles = (LinearLayout) convertView.findViewById(R.id.panelMemberRoles);
            switchMemberRole = (SwitchCompat) convertView.findViewById(R.id.switchMemberRole);
        }
    }

    /**
     * Caches the header's icon, title and count views for reuse across headers.
     */
    class ContactHeaderViewHolder {
        public TextView count;
        public TextView name;
        public ImageView image;
        public RelativeLayout headerView;

        public ContactHeaderViewHolder(View convertView) {
            count = (TextView) convertView.findViewById(R.id.count_view);
            name = (TextView) convertView.findViewById(R.id.title_view);
            image = (ImageView) convertView.findViewById(R.id.thumbnail);
            RelativeLayout header = (RelativeLayout) convertView.findViewById(R.id.header);
        }
    }
}
