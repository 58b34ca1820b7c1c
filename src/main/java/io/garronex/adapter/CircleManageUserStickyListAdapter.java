/*
 * Feeds a sticky-header list in a member-management dialog, where each row is either a channel
 * member (item type 1) or a phone contact (item type 2), grouped under headers by the item's type.
 * Tapping a row calls updateSelection, which edits the shared selection list and the deletion
 * list, swaps the confirm button icon, redraws the list and rebuilds the horizontal strip of
 * selected users inside the dialog. The selection list comes from the caller and is changed in
 * place, so the caller, this adapter and the strip adapter all see the same additions and
 * removals. Role switches on selected rows write the chosen role straight into the row's item.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChatUser;
import io.garronex.model.RapoCircleUserSearchItem;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Serves three roles at once: row views for BaseAdapter, grouped headers for
 * StickyListHeadersAdapter, and identity section mapping for SectionIndexer.
 */
public class CircleManageUserStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private Context mContext;

    /**
     * Fallback background colours for initials badges, picked by row position modulo the array
     * length.
     */
    private String[] colors;

    /**
     * Rows in display order; every position argument indexes this list, and each item's getType()
     * picks its header group.
     */
    List<RapoCircleUserSearchItem> circleUserList;

    /**
     * Group descriptors; headers are found by matching type, while getGroupCounts reads them in
     * list order.
     */
    List<ListGroup> listGroupList;

    /**
     * Cumulative row totals per group, built only in the constructor, so later changes to either
     * list do not update them; getView indexes it by item type, which relies on types 0..n-1
     * matching group order.
     */
    private long[] groupCounts;

    /**
     * Must not be null, because getView and buildContactRow call equals on it; an empty string
     * turns highlighting off.
     */
    private String searchText;

    private String loggedInUserId;

    private ContactDAO contactDAO;

    /**
     * The constructor replaces this initial list with the caller's list, which is then shared by
     * reference.
     */
    private List<RapoCircleUserSearchItem> selMembers = new ArrayList<RapoCircleUserSearchItem>();
    /**
     * Collects deselected items whose getType() is 0; selecting the item again takes it back out.
     */
    private List<RapoCircleUserSearchItem> delMembers = new ArrayList<RapoCircleUserSearchItem>();

    private View dialogView;
    private LinearLayout panelCircleUserSelection;
    private RecyclerView listSelUsers;
    private CircleSelectUserListAdapter2 selectCircleUserListAdapter;

    private ImageView btnUpdateChannelCircle;

    /**
     * Always equal to this; it is handed to each new strip adapter that updateSelectionToolbar
     * builds.
     */
    private CircleManageUserStickyListAdapter circleManageUserStickyListAdapter;

    /**
     * Field assignment order matters: listGroupList is set before getGroupCounts runs, and
     * selMembers plus both dialog views are set before updateSelectionToolbar reads them.
     */
    public CircleManageUserStickyListAdapter(
            Context mContext,
            List<RapoCircleUserSearchItem> circleUserList,
            List<ListGroup> listGroupList,
            String sText, List<RapoCircleUserSearchItem> selMembers,
            String loggedInUserId,
            ContactDAO contactDAO,
            View dialogView,
            ImageView btnUpdateChannelCircle
    )
    {
        this.mContext = mContext;
        this.circleManageUserStickyListAdapter = this;
        this.colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.circleUserList = circleUserList;
        this.listGroupList = listGroupList;
        this.searchText = sText;

        this.groupCounts = getGroupCounts();

        this.selMembers = selMembers;

        this.loggedInUserId = loggedInUserId;

        this.contactDAO = contactDAO;
        this.dialogView = dialogView;
        this.btnUpdateChannelCircle = btnUpdateChannelCircle;

        panelCircleUserSelection = (LinearLayout)this.dialogView.findViewById(R.id.panelCircleUserSelection);

        listSelUsers = (RecyclerView)this.dialogView.findViewById(R.id.listSelUsers);
        // The selected-users strip scrolls sideways, not top to bottom.
        listSelUsers.setLayoutManager(new LinearLayoutManager(this.mContext, LinearLayoutManager.HORIZONTAL, false));

        // Shows or hides the strip right away for any members that were passed in as already
        // selected.
        updateSelectionToolbar();

    }

    /**
     * Reuses the recycled header view through its tag, so each header layout is inflated only
     * once.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        ContactHeaderViewHolder holder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header, parent, false);
            holder = new ContactHeaderViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ContactHeaderViewHolder) convertView.getTag();
        }

        ListGroup listGroup = null;

        // Takes the first group whose type matches the row; if none matches, the recycled view
        // keeps whatever it showed last.
        for(int j=0; j < listGroupList.size(); j++)
        {
            if(listGroupList.get(j).getType() == circleUserList.get(position).getType())
            {
                listGroup = listGroupList.get(j);
                break;
            }
        }

        if(listGroup != null)
        {
            // Only types 0, 1 and 2 have an icon; any other type leaves the previous image in
            // place.
            if(listGroup.getType() == 0)
            {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_circle));
            }
            else if(listGroup.getType() == 1)
            {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            }
            else if(listGroup.getType() == 2)
            {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            }
            holder.name.setText(listGroup.getGroupTitle());
            // The count shown comes from the group object and is not recounted from
            // circleUserList.
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }

        return convertView;
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so no state carries over between
     * rows. Exceptions are printed and the partly built row is still returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try {
            CircleUserAddViewHolder holder = null;
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.channel_group_add_member_list_item2, parent, false);
            holder = new CircleUserAddViewHolder(convertView);

            RapoCircleUserSearchItem circleUserSearchItem = circleUserList.get(position);

            String dispName = "";
            String userIdDB = null;

            // Any item type other than 1 or 2 leaves the name empty and skips the "(You)" check.
            if(circleUserSearchItem.getItemType() == 1)
            {
                buildChannelMemberRow(holder, circleUserSearchItem, position);
                dispName = circleUserSearchItem.getCircleUser().getUserName();
                userIdDB = circleUserSearchItem.getCircleUser().getUserKey();
            }
            else if(circleUserSearchItem.getItemType() == 2)
            {
                buildContactRow(holder, circleUserSearchItem, position);
                dispName = circleUserSearchItem.getContact().getDispName();
                userIdDB = circleUserSearchItem.getContact().getRapoUserId();
            }

            if(userIdDB != null && userIdDB.equals(loggedInUserId))
            {
                // The suffix is added before highlighting, so a search can match text inside it.
                dispName = dispName+"(You)";
            }

            Spannable wordToSpan = new SpannableString(dispName);

            int startIndex = 0;
            int endIndex = 0;

            // Example: name "Anna Lee" with search "LEE" gives start 5 and end 8 after both are
            // lower-cased; if there is no match, indexOf returns -1 and the span collapses to
            // 0..0, which colours nothing.
            if(!searchText.equals("")) {
                startIndex = wordToSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                endIndex = startIndex + this.searchText.length();
            }
            if(startIndex < 0)
            {
                startIndex = 0;
                endIndex = 0;
            }

            // Highlight the part of the name matching the search text
            wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtMemberName.setText(wordToSpan);

            // contains relies on the item's equals, so a matching object from another source also
            // counts as selected.
            if(selMembers != null && selMembers.contains(circleUserSearchItem))
            {
                holder.imgSelectedMember.setVisibility(View.VISIBLE);
                // Role 0 shows the owner panel with no switch; for other roles, only role 2 turns
                // the switch on.
                if(circleUserSearchItem.getRole() == 0){
                    holder.panelTeamOwner.setVisibility(View.VISIBLE);
                    holder.panelMemberRole.setVisibility(View.GONE);
                }
                else
                {
                    holder.panelTeamOwner.setVisibility(View.GONE);
                    holder.panelMemberRole.setVisibility(View.VISIBLE);
                    // setChecked runs the listener attached in the build method whenever it
                    // changes the switch state, which writes the matching role back to the item.
                    if(circleUserSearchItem.getRole() == 2)
                    {
                        //admin
                        holder.switchMemberRole.setChecked(true);
                    }
                    else
                    {
                        //member
                        holder.switchMemberRole.setChecked(false);
                    }
                }
            }
            else
            {
                holder.imgSelectedMember.setVisibility(View.GONE);
                holder.panelTeamOwner.setVisibility(View.GONE);
                holder.panelMemberRole.setVisibility(View.GONE);
            }

            holder.row.setTag(position);
            holder.imgSelectedMember.setTag(position);

            // Hides the divider under the last row of a group. With cumulative counts [3, 8],
            // positions 2 and 7 lose their separator.
            if(this.groupCounts[circleUserSearchItem.getType()] == (position+1))
            {
                holder.sepMemberListItem.setVisibility(View.GONE);
            }
            else
            {
                holder.sepMemberListItem.setVisibility(View.VISIBLE);
            }

            // The item is fetched again by position at click time; a tap on an unselected item
            // selects it, and a tap on a selected item deselects it.
            holder.row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RapoCircleUserSearchItem circleUserSearchItem = CircleManageUserStickyListAdapter.this.circleUserList.get(position);
                    if(circleUserSearchItem != null) {
                        boolean checked = false;
                        if (!CircleManageUserStickyListAdapter.this.selMembers.contains(circleUserSearchItem)) {
                            checked = true;
                        }
                        CircleManageUserStickyListAdapter.this.updateSelection(checked, circleUserSearchItem);
                    }
                }
            });

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Fills the avatar and role-switch behaviour for a channel member; failures such as an
     * unparsable colour string are printed and leave the row partly filled.
     */
    private void buildChannelMemberRow(CircleUserAddViewHolder holder, RapoCircleUserSearchItem circleUserSearchItem, int position)
    {
        try {

            final RapoCircleUserSearchItem circleUserSearchItemChild = circleUserSearchItem;
            final RapoChatUser circleUser = circleUserSearchItem.getCircleUser();

            // A thumbnail must be wider than one pixel to be shown; otherwise an initials badge
            // takes its place.
            if(circleUser.getThumbnail() != null && circleUser.getThumbnail().getWidth() > 1) {
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(circleUser.getThumbnail());
            }
            else
            {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(circleUser.getUserName()));

                // Changes only the local copy: with 10 colours, position 23 becomes 3.
                if(position >= colors.length) {
                    position = position%colors.length;
                }

                if(circleUser.getColorCode() != null && !circleUser.getColorCode().equals("")) {
                    // A colour code stored on the user wins over the positional fallback colour.
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(circleUser.getColorCode()), PorterDuff.Mode.SRC);
                }
                else
                {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }

            holder.switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Marks the user as changed on any touch; returning false lets the switch
                    // still handle the touch and toggle.
                    circleUser.setIsChanged(1);
                    return false;
                }
            });
            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked means role 2 and unchecked means role 1, so a switch change can
                    // never write role 0.
                    if(isChecked)
                    {
                        circleUserSearchItemChild.setRole(2);
                    }
                    else
                    {
                        circleUserSearchItemChild.setRole(1);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills a contact row: avatar, mobile and email lines with search highlighting, and the same
     * role switch as channel members.
     */
    private void buildContactRow(CircleUserAddViewHolder holder, RapoCircleUserSearchItem circleUserSearchItem, int position)
    {
        try {

            final RapoCircleUserSearchItem circleUserSearchItemChild = circleUserSearchItem;
            final Contact contact = circleUserSearchItem.getContact();

            // An update status of 0 sets the default profile image without changing view
            // visibility, so the layout's default visibility decides what shows.
            if(contact.getUpdateStatus() == 0)
            {
                holder.imgGroupMember.setImageBitmap(BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_profile));
            }
            else
            {
                if(contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                    holder.imgGroupMember.setVisibility(View.VISIBLE);
                    holder.txtGroupMemberInit.setVisibility(View.GONE);
                    holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
                } else {
                    holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                    holder.imgGroupMember.setVisibility(View.GONE);
                    holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));

                    if (position >= colors.length) {
                        position = position % colors.length;
                    }

                    if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                        holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                    } else {
                        holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                    }
                }
            }


            // Type 3 contacts show the mobile panel even when no mobile login is recorded.
            if(contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
                // This plain number is overwritten below by the highlighted copy whenever it is
                // non-null.
                holder.txtMobileNo.setText(contact.getMobileNo());
            }
            else
            {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            if(contact.getHasEmailChat() == 1) {
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                // A null email leaves the panel visible with the layout's default text.
                if(contact.getEmail() != null) {
                    Spannable wordToSpan = new SpannableString(contact.getEmail());

                    int startIndex = 0;
                    int endIndex = 0;
                    if(!searchText.equals("")) {
                        startIndex = wordToSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        endIndex = startIndex + this.searchText.length();
                    }
                    if (startIndex < 0) {
                        startIndex = 0;
                        endIndex = 0;
                    }

                    wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.txtEmailChatId.setText(wordToSpan);
                }
            }
            else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }

            // The Google and Facebook panels are always hidden for contacts.
            holder.panelHasGoogle.setVisibility(View.GONE);

            holder.panelHasFacebook.setVisibility(View.GONE);

            // Runs even when the mobile panel is hidden, so the text is set but may not be
            // visible.
            if(contact.getMobileNo() != null) {
                Spannable wordToSpan = new SpannableString(contact.getMobileNo());

                int startIndex = 0;
                int endIndex = 0;
                if(!searchText.equals("")) {
                    startIndex = wordToSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    endIndex = startIndex + this.searchText.length();
                }
                if (startIndex < 0) {
                    startIndex = 0;
                    endIndex = 0;
                }
                wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.txtMobileNo.setText(wordToSpan);
            }

            holder.switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Unlike channel members, a touch here sets the contact's isChecked flag, not
                    // an isChanged flag.
                    contact.setIsChecked(1);
                    return false;
                }
            });
            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        circleUserSearchItemChild.setRole(2);
                    }
                    else
                    {
                        circleUserSearchItemChild.setRole(1);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Builds a new strip adapter on every call, so the strip always reflects the current
     * selMembers list.
     */
    public void updateSelectionToolbar()
    {
        if(selMembers != null && selMembers.size() > 0)
        {
            panelCircleUserSelection.setVisibility(View.VISIBLE);
            selectCircleUserListAdapter = new CircleSelectUserListAdapter2(this.mContext, this.selMembers,
                    loggedInUserId, this.contactDAO, this.circleManageUserStickyListAdapter);
            listSelUsers.setAdapter(selectCircleUserListAdapter);
        }
        else
        {
            panelCircleUserSelection.setVisibility(View.GONE);
        }
    }

    /**
     * Order of steps: update both lists, set the button icon, redraw the rows, then rebuild the
     * strip. Duplicate selections are ignored, and removing an absent item does nothing.
     */
    public void updateSelection(boolean selected, RapoCircleUserSearchItem circleUserSearchItem)
    {
        if (selected)
        {
            Log.d("@GroupSelAdapter", "Member added");
            if (!selMembers.contains(circleUserSearchItem))
            {
                selMembers.add(circleUserSearchItem);
            }

            // Only type 0 items are tracked for deletion; other types are just dropped from the
            // selection.
            if(circleUserSearchItem.getType() == 0) {
                if(delMembers.contains(circleUserSearchItem))
                {
                    delMembers.remove(circleUserSearchItem);
                }
            }
        }
        else
        {
            Log.d("@GroupSelAdapter", "Contact removed");

            if(circleUserSearchItem.getType() == 0) {
                if (!delMembers.contains(circleUserSearchItem)) {
                    delMembers.add(circleUserSearchItem);
                }
            }

            selMembers.remove(circleUserSearchItem);
        }

        //enable the update button only if members are selected
        if(selMembers.size() > 0)
        {
            this.btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
        }
        else
        {
            this.btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
        }

        // Redraws the rows so selection ticks and role panels match the new lists.
        notifyDataSetChanged();
        updateSelectionToolbar();
    }

    /**
     * Swaps the list reference without redrawing or touching the strip; the caller must refresh
     * both.
     */
    public void updateSelectionContacts(List<RapoCircleUserSearchItem> cs)
    {
        selMembers = cs;
    }

    /**
     * The new list is no longer shared with the caller or the current strip adapter. delMembers,
     * the strip and the button icon are left as they were.
     */
    public void clearSelections() {
        selMembers = new ArrayList<RapoCircleUserSearchItem>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes the caller makes show up in this adapter.
     */
    public List<RapoCircleUserSearchItem> getSelectedGroupMembers() {
        return selMembers;
    }

    /**
     * Adds without redrawing the rows, changing the button icon or editing delMembers; only the
     * strip is rebuilt.
     */
    public void addCircleUser(RapoCircleUserSearchItem circleUserSearchItem)
    {
        if (!selMembers.contains(circleUserSearchItem))
        {
            this.selMembers.add(circleUserSearchItem);
            this.updateSelectionToolbar();
        }
    }

    public List<RapoCircleUserSearchItem> getDeletedGroupMembers() {
        return this.delMembers;
    }

    /**
     * Rows of one type need to sit next to each other, so that each group appears under a single
     * header.
     */
    @Override
    public long getHeaderId(int position) {
        return (this.circleUserList == null) ? 0 : this.circleUserList.get(position).getType();
    }

    @Override
    public int getCount() {

        return (this.circleUserList == null)? 0 : this.circleUserList.size();
    }

    @Override
    public Object getItem(int position) {
        return (this.circleUserList == null)? null : this.circleUserList.get(position);
    }

    /**
     * Sections map one-to-one onto positions, and getSections is empty, so fast-scroll gets no
     * labels.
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

    // Running total of item counts up to and including each group
    private long[] getGroupCounts()
    {
        long[] counts = new long[listGroupList.size()];
        long total = 0;
        for(int i=0; i < listGroupList.size(); i++)
        {
            total += listGroupList.get(i).getCount();
            counts[i] = total;
        }
        return counts;
    }

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds header views, found once per inflated header and kept in the view's tag.
     */
    class ContactHeaderViewHolder {
        public RelativeLayout headerView;
        public TextView count;
        public TextView name;
        public ImageView image;

        public ContactHeaderViewHolder(View convertView)
        {
           this.count = (TextView)convertView.findViewById(R.id.count_view);
            this.name = (TextView)convertView.findViewById(R.id.title_view);
            this.image = (ImageView)convertView.findViewById(R.id.thumbnail);
            RelativeLayout headerView = (RelativeLayout)convertView.findViewById(R.id.header);
        }

    }

    /**
     * One holder is made for each freshly inflated row; the Google and Facebook text views are
     * looked up but never filled in this adapter.
     */
    class CircleUserAddViewHolder
    {
        private ImageView imgGroupMember;
        private TextView txtGroupMemberInit;
        private ImageView imgSelectedMember;
        private TextView txtMemberName;

        private LinearLayout panelHasMobile;
        private LinearLayout panelHasGoogle;
        private LinearLayout panelHasFacebook;
        private LinearLayout panelHasEmailChat;

        private TextView txtMobileNo;
        private TextView txtEmailChatId;
        private TextView txtGoogleEmailId;
        private TextView txtFacebookEmailId;

        private ImageView sepMemberListItem;

        private LinearLayout panelTeamOwner;

        private LinearLayout panelMemberRole;

        private SwitchCompat switchMemberRole;
        private TextView labelRoleMember;
        private TextView labelRoleAdmin;

        private View row;

        public CircleUserAddViewHolder(View row)
        {
            this.row = row;

            imgGroupMember = (ImageView) row.findViewById(R.id.imgGroupMember);
            txtGroupMemberInit = (TextView) row.findViewById(R.id.txtGroupMemberInit);
            imgSelectedMember = (ImageView) row.findViewById(R.id.imgSelectedMember);
            txtMemberName = (TextView) row.findViewById(R.id.txtMemberName);

            panelHasMobile = (LinearLayout) row.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) row.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) row.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = (LinearLayout) row.findViewById(R.id.panelHasEmailChat);

            txtMobileNo = (TextView) row.findViewById(R.id.txt_contact_number);
            txtEmailChatId = (TextView) row.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) row.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) row.findViewById(R.id.txtFacebookEmailId);

            sepMemberListItem = (ImageView) row.findViewById(R.id.sepMemberListItem);
            panelTeamOwner = (LinearLayout) row.findViewById(R.id.panelTeamOwner);

            panelMemberRole = (LinearLayout) row.findViewById(R.id.panelMemberRole);
            switchMemberRole = (SwitchCompat) row.findViewById(R.id.switchMemberRole);
            labelRoleMember = (TextView) row.findViewById(R.id.labelRoleMember);
            labelRoleAdmin = (TextView) row.findViewById(R.id.labelRoleAdmin);

            // These label texts are set in code, overriding whatever the layout defines.
            labelRoleMember.setText("Circle\nUser");
            labelRoleAdmin.setText("Cricle\nModerator");
        }

    }

}
