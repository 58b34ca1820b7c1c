/*
 * Feeds a sticky-header ListView in a member-picking dialog. Items are grouped by type under the
 * ListGroup of the same type, and each row draws a channel member (item type 1) or a contact (item
 * type 2) with the search text tinted. Tapping a row toggles it through updateSelection, which
 * refreshes the check marks and rebuilds the dialog's horizontal strip of selected members.
 * Deselected items of type 0 are recorded in delMembers for getDeletedGroupMembers. selMembers is
 * the caller's list, shared by reference until clearSelections or updateSelectionContacts replaces
 * it.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.ChannelGroupMemberSearchItem;
import io.garronex.model.ChannelMember;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupMemberAddStickyListAdapter extends BaseAdapter implements
        StickyListHeadersAdapter, SectionIndexer {

    private ImageView btnClearSearch, btnUpdateChannelGroup;
    private LinearLayout panelGroupSelection;
    private ContactDAO contactDAO;
    /**
     * Dialog root. The constructor looks up the selection panel, the selected-members list and the
     * clear button inside it, so it must contain those ids.
     */
    private View dialogView;
    private String searchText;
    private RecyclerView listSelMembers;
    private Context mContext;
    /**
     * getHeaderId and the divider check in getView expect all items of one type to be contiguous
     * and to appear in listGroupList order.
     */
    List<ChannelGroupMemberSearchItem> groupMemberList;
    List<ListGroup> listGroupList;
    private String loggedInUserId;
    /**
     * Running totals of ListGroup counts, filled by getGroupCounts and indexed by item type in
     * getView to find the last row of each section.
     */
    private long[] groupCounts;
    /**
     * Palette read from R.array.colors. It colors the initials background when an item has no
     * color code of its own.
     */
    private String[] colors;
    private SelectGroupMemberItemAdapter selectGroupMemberItemAdapter;
    /**
     * Self-reference passed to each SelectGroupMemberItemAdapter built for the selection strip.
     */
    private GroupMemberAddStickyListAdapter groupMemberAddStickyListAdapter;


    //Contact selection status
    private List<ChannelGroupMemberSearchItem> selMembers = new ArrayList<>();
    /**
     * Deselected items of type 0. Re-selecting one removes it again, so the list holds only net
     * removals.
     */
    private List<ChannelGroupMemberSearchItem> delMembers = new ArrayList<>();

    /**
     * selMembers is stored by reference, so toggles here change the caller's list.
     */
    public GroupMemberAddStickyListAdapter(Context mContext, List<ChannelGroupMemberSearchItem> groupMemberList, List<ListGroup> listGroupList,
                                           String searchText,  List<ChannelGroupMemberSearchItem> selMembers, String loggedInUserId ,ContactDAO contactDAO,
                                           View dialogView, ImageView btnUpdateChannelGroup, int[] iconResIds) {
        this.mContext = mContext;
        this.groupMemberAddStickyListAdapter = this;
        // Order matters below. groupCounts needs listGroupList already assigned, and
        // updateSelectionToolbar at the end needs the dialog views, contactDAO and loggedInUserId
        // set first.
        colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.groupMemberList = groupMemberList;
        this.listGroupList = listGroupList;
        this.searchText = searchText;
        groupCounts = getGroupCounts();
        this.selMembers = selMembers;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.dialogView=dialogView;
        this.btnUpdateChannelGroup=btnUpdateChannelGroup;
        this.btnClearSearch=dialogView.findViewById(R.id.btnClearSearch);
        this.panelGroupSelection=dialogView.findViewById(R.id.panelGroupSelection);
        this.listSelMembers=dialogView.findViewById(R.id.listSelMembers);
        LinearLayoutManager linearLayoutManager=  new LinearLayoutManager(this.mContext, LinearLayoutManager.HORIZONTAL, false);
        listSelMembers.setLayoutManager(linearLayoutManager);

        // Shows the strip at once when the caller passes a non-empty preselection; otherwise it
        // hides the panel and the update button.
        updateSelectionToolbar();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final ContactHeaderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header, parent, false);
            holder = new ContactHeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactHeaderViewHolder) convertView.getTag();
        }
        ListGroup listGroup = null;
        // Linear scan for the ListGroup whose type equals the item's type. If none matches, the
        // header is returned without its icon or text being set.
        for (int i = 0; i < listGroupList.size(); i++) {
            if (listGroupList.get(i).getType() == groupMemberList.get(position).getType()) {
                listGroup = listGroupList.get(i);
                break;
            }
        }
        if (listGroup != null) {
            // Only types 0, 1 and 2 have icons; any other type leaves the image view as it was.
            if (listGroup.getType() == 0) {

                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_info));
            } else if (listGroup.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if (listGroup.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            }

            holder.name.setText(listGroup.getGroupTitle());
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the item's type, so StickyListHeaders starts a new header wherever
        // consecutive items change type.
        return groupMemberList == null ? 0 : groupMemberList.get(position).getType();
    }

    @Override
    public int getCount() {
        return groupMemberList == null ? 0 : groupMemberList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupMemberList == null ? null : groupMemberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A fresh row is inflated on every call and convertView is not reused, so no holder is
            // read back from a tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_group_add_member_list_item2, parent, false);
            final GroupMemberAddViewHolder viewHolder = new GroupMemberAddViewHolder(convertView);

            ChannelGroupMemberSearchItem channelGroupMemberSearchItem = groupMemberList.get(position);
            String nameText = "";
            // Item type 1 carries a ChannelMember and type 2 a Contact. Any other value leaves
            // nameText empty and the row without an avatar or details.
            if (channelGroupMemberSearchItem.getItemType() == 1) {
                buildChannelMemberRow(viewHolder, channelGroupMemberSearchItem, position);
                nameText = channelGroupMemberSearchItem.getChannelMember().getName();
            } else if (channelGroupMemberSearchItem.getItemType() == 2) {
                buildContactRow(viewHolder, channelGroupMemberSearchItem, position);
                nameText = channelGroupMemberSearchItem.getContact().getDispName();
            }

            String toSpan = nameText;
            Spannable spanRange = new SpannableString(toSpan);
            int start = 0, end = 0;
            // Same tint rule as for e-mail and mobile. The search "team" in "Blue Team" gives
            // start 5 and end 9; a miss or an empty search yields an empty 0..0 span.
            if (!searchText.equals("")) {
                start = spanRange.toString().toLowerCase().indexOf(searchText.toLowerCase());
                end = start + searchText.length();
            }
            if (start < 0) {
                start = 0;
                end = 0;
            }
            spanRange.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.txtMemberName.setText(spanRange);

            // Check-mark visibility relies on the search item's equals(), the same test
            // updateSelection uses to add and remove it.
            if (selMembers != null && selMembers.contains(channelGroupMemberSearchItem)) {
                viewHolder.imgSelectedMember.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgSelectedMember.setVisibility(View.GONE);
            }

            viewHolder.row.setTag(position);
            viewHolder.imgSelectedMember.setTag(position);

            // groupCounts holds cumulative section sizes, so equality marks the last row of a
            // section. With groups of 3, 5 and 2 the totals are 3, 8 and 10. A type-1 item at
            // position 7 compares 8 with 8 and hides its divider.
            if (groupCounts[channelGroupMemberSearchItem.getType()] == position + 1) {
                viewHolder.sepMemberListItem.setVisibility(View.GONE);
            } else {
                viewHolder.sepMemberListItem.setVisibility(View.VISIBLE);
            }


            // The click reads the item again by position and toggles it: if it is in selMembers it
            // is removed, otherwise it is added.
            viewHolder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChannelGroupMemberSearchItem channelGroupMemberSearchItem = groupMemberList.get(position);
                    if (channelGroupMemberSearchItem != null) {

                        boolean isAdd = !selMembers.contains(channelGroupMemberSearchItem);
                        updateSelection(isAdd, channelGroupMemberSearchItem);

                    }

                }
            });

        } catch (Exception e) {
            // Any failure while binding is only logged; the row is still returned, possibly partly
            // filled.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * groupColorPos is the row position, wrapped into the palette range below.
     */
    private void buildChannelMemberRow(GroupMemberAddViewHolder viewHolder, ChannelGroupMemberSearchItem channelGroupSearch, int groupColorPos) {
        try {
            ChannelMember channelMember = channelGroupSearch.getChannelMember();
            // A logo counts only when its width is more than 1 pixel. Otherwise the first two
            // characters of the name are shown on a tinted background.
            if (channelMember.getLogo() != null && channelMember.getLogo().getWidth() > 1) {
                viewHolder.imgGroupMember.setVisibility(View.VISIBLE);
                viewHolder.txtGroupMemberInit.setVisibility(View.GONE);
                viewHolder.imgGroupMember.setImageBitmap(channelMember.getLogo());
            } else {
                viewHolder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                viewHolder.imgGroupMember.setVisibility(View.GONE);

                viewHolder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(channelMember.getName()));

                // Wraps the position into the palette. With 8 colors, position 19 becomes 19 % 8 =
                // 3.
                if (groupColorPos >= colors.length) {
                    groupColorPos = groupColorPos % colors.length;
                }

                // A member's own non-empty color code takes precedence over the palette color.
                // Color.parseColor throws on a malformed code, and the catch below absorbs that.
                if (channelMember.getColorCode() != null && !channelMember.getColorCode().equals("")) {
                    viewHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(channelMember.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    viewHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[groupColorPos]), PorterDuff.Mode.SRC);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void buildContactRow(GroupMemberAddViewHolder viewHolder, ChannelGroupMemberSearchItem channelGroupSearch, int groupColorPos) {
        //Get initial text from contact
        try {
            Contact contact = channelGroupSearch.getContact();

            // Update status 0 gets the default profile picture; the photo and initials branches
            // apply only to other statuses.
            if (contact.getUpdateStatus() == 0) {
                viewHolder.imgGroupMember.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));

            } else {
                if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                    viewHolder.imgGroupMember.setVisibility(View.VISIBLE);
                    viewHolder.txtGroupMemberInit.setVisibility(View.GONE);
                    viewHolder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
                } else {
                    viewHolder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                    viewHolder.imgGroupMember.setVisibility(View.GONE);

                    viewHolder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));

                    if (groupColorPos >= colors.length) {
                        groupColorPos = groupColorPos % colors.length;
                    }
                    if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                        viewHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                    } else {
                        viewHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[groupColorPos]), PorterDuff.Mode.SRC);
                    }
                }
            }

            // The mobile panel appears for contacts flagged as logged in by mobile, or of type 3.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                viewHolder.panelHasMobile.setVisibility(View.VISIBLE);
                viewHolder.txtMobileNo.setText(contact.getMobileNo());
            } else {
                viewHolder.panelHasMobile.setVisibility(View.GONE);
            }

            // E-mail chat details are shown only when the flag is 1, and the address is tinted
            // with the same search rule as the name.
            if (contact.getHasEmailChat() == 1) {
                viewHolder.panelHasEmailChat.setVisibility(View.VISIBLE);
                if (contact.getEmail() != null) {
                    String toSpan = contact.getEmail();
                    Spannable spanRange = new SpannableString(toSpan);
                    int start = 0, end = 0;
                    if (!searchText.equals("")) {
                        start = spanRange.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        end = start + searchText.length();
                    }
                    if (start < 0) {
                        start = 0;
                        end = 0;
                    }
                    spanRange.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.txtEmailChatId.setText(spanRange);
                }
            } else {
                viewHolder.panelHasEmailChat.setVisibility(View.GONE);
            }

            // The Google and Facebook panels are always hidden for contacts.
            viewHolder.panelHasGoogle.setVisibility(View.GONE);

            viewHolder.panelHasFacebook.setVisibility(View.GONE);

            // Replaces the plain number set above with a tinted copy whenever a number exists,
            // even when its panel is hidden.
            if (contact.getMobileNo() != null) {
                String toSpan = contact.getMobileNo();
                Spannable spanRange = new SpannableString(toSpan);
                int start = 0, end = 0;
                if (!searchText.equals("")) {
                    start = spanRange.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    end = start + searchText.length();
                }
                if (start < 0) {
                    start = 0;
                    end = 0;
                }
                spanRange.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.txtMobileNo.setText(spanRange);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each non-empty call builds a new SelectGroupMemberItemAdapter over the live selMembers list,
     * so the strip shows the current selection. An empty or null selection hides both the panel
     * and the update button.
     */
    public void updateSelectionToolbar() {
        if (selMembers != null && selMembers.size() > 0) {
            panelGroupSelection.setVisibility(View.VISIBLE);

            selectGroupMemberItemAdapter = new SelectGroupMemberItemAdapter(mContext, selMembers, loggedInUserId, contactDAO, groupMemberAddStickyListAdapter);
            listSelMembers.setAdapter(selectGroupMemberItemAdapter);
        } else {
            panelGroupSelection.setVisibility(View.GONE);
            btnUpdateChannelGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Adding never creates a duplicate, and reselecting a type 0 item cancels its pending
     * deletion. Removing records a type 0 item in delMembers once, then drops it from selMembers.
     * In both cases the update button becomes visible afterwards.
     */
    public void updateSelection(boolean isAdd, ChannelGroupMemberSearchItem channelGroupMemberSearchItem) {
        if (isAdd) {
            Log.d("@GroupSelAdapter", "Member added");
            if (!selMembers.contains(channelGroupMemberSearchItem)) {
                selMembers.add(channelGroupMemberSearchItem);
            }
            if (channelGroupMemberSearchItem.getType() == 0 && delMembers.contains(channelGroupMemberSearchItem)) {
                delMembers.remove(channelGroupMemberSearchItem);
            }

        } else {
            Log.d("@GroupSelAdapter", "Contact removed");
            if (channelGroupMemberSearchItem.getType() == 0 && !delMembers.contains(channelGroupMemberSearchItem)) {
                delMembers.add(channelGroupMemberSearchItem);
            }
            selMembers.remove(channelGroupMemberSearchItem);

        }
        //update btnUpdateChannelGroup
        btnUpdateChannelGroup.setVisibility(View.VISIBLE);
        // Redraws the rows so the check marks follow the new selection, then rebuilds the strip.
        notifyDataSetChanged();
        updateSelectionToolbar();
    }

    /**
     * Replaces only the selection reference; it redraws neither the list nor the strip and keeps
     * delMembers.
     */
    public void updateSelectionContacts(List<ChannelGroupMemberSearchItem> newselMembers) {
        selMembers=newselMembers;
    }



    /**
     * Starts a new empty list, no longer sharing the caller's list, and redraws the rows.
     * delMembers and the strip are left unchanged.
     */
    public void clearSelections() {
        selMembers = new ArrayList<>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so later toggles change what the caller holds.
     */
    public List<ChannelGroupMemberSearchItem> getSelectedGroupMembers() {
        return selMembers;
    }

    /**
     * Adds without duplicates and rebuilds the strip. The rows are not redrawn here, so their
     * check marks change on the next redraw.
     */
    public void addGroupMember(ChannelGroupMemberSearchItem channelGroupMemberSearchItem) {
        if (!selMembers.contains(channelGroupMemberSearchItem)) {
            selMembers.add(channelGroupMemberSearchItem);
            updateSelectionToolbar();
        }

    }

    /**
     * Live list of type 0 items deselected since construction.
     */
    public List<ChannelGroupMemberSearchItem> getDeletedGroupMembers() {
        return delMembers;
    }


    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int i) {
        return i;
    }

    @Override
    public int getSectionForPosition(int i) {
        return i;
    }

    class ContactHeaderViewHolder {
        public TextView count, name;
        public RelativeLayout headerView;
        public ImageView image;

        public ContactHeaderViewHolder(View v) {
            count = (TextView) v.findViewById(R.id.count_view);
            name = (TextView) v.findViewById(R.id.title_view);
            image = (ImageView) v.findViewById(R.id.thumbnail);
            headerView = (RelativeLayout) v.findViewById(R.id.header);
        }
    }

    class GroupMemberAddViewHolder {
        private View row;
        private ImageView imgGroupMember;
        private TextView txtGroupMemberInit;
        private ImageView imgSelectedMember;
        private TextView txtMemberName;

        private LinearLayout panelHasMobile, panelHasGoogle, panelHasFacebook, panelHasEmailChat;
        private TextView txtMobileNo, txtEmailChatId, txtGoogleEmailId, txtFacebookEmailId;
        private ImageView sepMemberListItem;

        public GroupMemberAddViewHolder(View v) {
            this.row = v;
            this.imgGroupMember = v.findViewById(R.id.imgGroupMember);
            this.txtGroupMemberInit = v.findViewById(R.id.txtGroupMemberInit);
            this.imgSelectedMember = v.findViewById(R.id.imgSelectedMember);
            this.txtMemberName = v.findViewById(R.id.txtMemberName);

            this.panelHasMobile = v.findViewById(R.id.panelHasMobile);
            this.panelHasGoogle = v.findViewById(R.id.panelHasGoogle);
            this.panelHasFacebook = v.findViewById(R.id.panelHasFacebook);
            this.panelHasEmailChat = v.findViewById(R.id.panelHasEmailChat);


            this.txtMobileNo = v.findViewById(R.id.txt_contact_number);
            this.txtEmailChatId = v.findViewById(R.id.txtEmailChatId);
            this.txtGoogleEmailId = v.findViewById(R.id.txtGoogleEmailId);
            this.txtFacebookEmailId = v.findViewById(R.id.txtFacebookEmailId);
            this.sepMemberListItem = v.findViewById(R.id.sepMemberListItem);
        }
    }

    /**
     * Builds running totals in listGroupList order, so group counts 3, 5 and 2 give 3, 8 and 10.
     * An empty listGroupList yields an empty array.
     */
    private long[] getGroupCounts() {
        long[] counts = new long[listGroupList.size()];
        long counter = 0;
        for (int i = 0; i < listGroupList.size(); i++) {
            counter = counter + listGroupList.get(i).getCount();
            counts[i] = counter;
        }
        return counts;
    }

}
