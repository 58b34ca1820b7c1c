/*
 * Backs a sticky-header list in a dialog where people are picked for a tracker. Each row is either
 * an existing tracker user (item type 1) or a contact (item type 2), and rows are grouped under
 * headers by their type, with ListGroup supplying each header's title, count and icon. Tapping a
 * row goes to updateSelection. That method toggles the item in selMembers and records removed
 * type-0 items in delMembers. It also sets the confirm button's icon and visibility from the
 * selection and the tracker name field, redraws the rows, and rebuilds the horizontal strip of
 * selected users through updateSelectionToolbar. The constructor looks up several views inside
 * dialogView and fills the strip at once, so dialogView must already contain those ids.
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
import io.garronex.model.RapoTrackerUserSearchItem;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TrackerAddUserStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

    /**
     * Holds the child views of one inflated row, each found once by id in the constructor.
     */
    class TrackerUserAddViewHolder{
        private View row;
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

        public TrackerUserAddViewHolder(View row){
            this.row = row;
            this.imgGroupMember = (ImageView) row.findViewById(R.id.imgGroupMember);
            this.txtGroupMemberInit = (TextView) row.findViewById(R.id.txtGroupMemberInit);
            this.imgSelectedMember = (ImageView) row.findViewById(R.id.imgSelectedMember);
            this.txtMemberName = (TextView) row.findViewById(R.id.txtMemberName);
            this.panelHasMobile = (LinearLayout) row.findViewById(R.id.panelHasMobile);
            this.panelHasGoogle = (LinearLayout) row.findViewById(R.id.panelHasGoogle);
            this.panelHasFacebook = (LinearLayout) row.findViewById(R.id.panelHasFacebook);
            this.panelHasEmailChat = (LinearLayout) row.findViewById(R.id.panelHasEmailChat);
            this.txtMobileNo = (TextView) row.findViewById(R.id.txt_contact_number);
            this.txtEmailChatId = (TextView) row.findViewById(R.id.txtEmailChatId);
            this.txtGoogleEmailId = (TextView) row.findViewById(R.id.txtGoogleEmailId);
            this.txtFacebookEmailId = (TextView) row.findViewById(R.id.txtFacebookEmailId);
            this.sepMemberListItem = (ImageView) row.findViewById(R.id.sepMemberListItem);
            this.panelTeamOwner = (LinearLayout) row.findViewById(R.id.panelTeamOwner);

            this.panelMemberRole = (LinearLayout)row.findViewById(R.id.panelMemberRole);
            this.switchMemberRole = (SwitchCompat)row.findViewById(R.id.switchMemberRole);
            this.labelRoleMember = (TextView)row.findViewById(R.id.labelRoleMember);
            this.labelRoleAdmin = (TextView)row.findViewById(R.id.labelRoleAdmin);

            // The role labels get fixed two-line captions here, whatever the layout defines.
            labelRoleMember.setText("Track\nPublisher");
            labelRoleAdmin.setText("Track\nManager");
        }
    }

    List<RapoTrackerUserSearchItem> trackerUserList;
    List<ListGroup> listGroupList;
    private TrackerAddUserStickyListAdapter trackerAddUserStickyListAdapter;
    private String[] colors;
    private Context mContext;
    private ContactDAO contactDAO;
    private String searchText;
    private TrackerSelectUserListAdapter selectTrackerUserListAdapter;
    private LinearLayout panelTrackerUserSelection;
    private RecyclerView listSelUsers;
    private View dialogView;
    /**
     * Replaced by the constructor argument. It is the same list object shared with the
     * selected-users strip adapter and returned by getSelectedGroupMembers.
     */
    private List<RapoTrackerUserSearchItem> selMembers = new ArrayList<RapoTrackerUserSearchItem>();
    /**
     * Starts empty and only gains type-0 items that were deselected in updateSelection.
     */
    private List<RapoTrackerUserSearchItem> delMembers = new ArrayList<RapoTrackerUserSearchItem>();
    private String loggedInUserId;
    /**
     * Cumulative end positions per group, indexed by group type. getView uses them to decide which
     * row is last in its group.
     */
    private long[] groupCounts;
    private ImageView btnClearSearch;
    private TextView txtChannelTrackerName;
    private ImageView btnUpdateChannelTracker;

    public TrackerAddUserStickyListAdapter(Context mContext, List<RapoTrackerUserSearchItem> trackerUserList, List<ListGroup> listGroupList, String searchText, List<RapoTrackerUserSearchItem> selMembers, String loggedInUserId, ContactDAO contactDAO, View dialogView, ImageView btnUpdateChannelTracker){
        this.mContext = mContext;
        // This reference is handed to every TrackerSelectUserListAdapter built in
        // updateSelectionToolbar.
        this.trackerAddUserStickyListAdapter = this;
        // Fallback palette for initials backgrounds, indexed by row position wrapped to its
        // length.
        this.colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.trackerUserList = trackerUserList;
        this.listGroupList = listGroupList;
        this.searchText = searchText;
        // getGroupCounts reads listGroupList, so this must come after listGroupList is assigned.
        this.groupCounts = getGroupCounts();
        this.selMembers = selMembers;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.dialogView = dialogView;
        this.txtChannelTrackerName = (TextView)dialogView.findViewById(R.id.txtChannelTrackerName);
       this.btnUpdateChannelTracker = btnUpdateChannelTracker;

        btnClearSearch = (ImageView)dialogView.findViewById(R.id.btnClearSearch);

        panelTrackerUserSelection = (LinearLayout) dialogView.findViewById(R.id.panelTrackerUserSelection);
        listSelUsers = (RecyclerView)dialogView.findViewById(R.id.listSelUsers);
        // The selected-users strip scrolls sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        listSelUsers.setLayoutManager(linearLayoutManager);

        // Shows or hides the strip to match any preselected members passed in.
        updateSelectionToolbar();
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

        ListGroup listGroup = null;
        for(int i = 0;i < listGroupList.size();i++){
            if(listGroupList.get(i).getType() == trackerUserList.get(position).getType()){
                listGroup = listGroupList.get(i);
                break;
            }
        }
        if(listGroup != null){
            if(listGroup.getType() == 0){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_tracking));
            }else if(listGroup.getType() == 1){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            }else if(listGroup.getType() == 2){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            }

            holder.name.setText(listGroup.getGroupTitle());
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }

        return convertView;
    }

    class ContactHeaderViewHolder {
        public RelativeLayout headerView;
        public ImageView image;
        public TextView count;
        public TextView name;

        public ContactHeaderViewHolder(View v) {

            count = (TextView) v.findViewById(R.id.count_view);
            name = (TextView) v.findViewById(R.id.title_view);
            image = (ImageView) v.findViewById(R.id.thumbnail);
            RelativeLayout header = (RelativeLayout) v.findViewById(R.id.header);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Items of equal type share one sticky header, so trackerUserList must keep each type's
        // items contiguous.
        return trackerUserList == null ? 0 : trackerUserList.get(position).getType();
    }

    @Override
    public int getCount() {
        return trackerUserList == null ? 0 : trackerUserList.size();
    }

    @Override
    public Object getItem(int position) {
        return trackerUserList == null ? null : trackerUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not survive reordering of trackerUserList.
        return position;
    }

    @Override
    public Object[] getSections() {
        // No sections are exposed, and the two mappings below return their argument unchanged.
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {

            convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.channel_group_add_member_list_item2, parent, false);

            TrackerUserAddViewHolder holder = new TrackerUserAddViewHolder(convertView);
            RapoTrackerUserSearchItem trackerUserSearchItem = trackerUserList.get(position);
            String memberName = "";
            String userKey = null;

            if(trackerUserSearchItem.getItemType() == 1){
                buildChannelMemberRow(holder, trackerUserSearchItem, position);
                memberName = trackerUserSearchItem.getTrackerUser().getUserName();
                userKey = trackerUserSearchItem.getTrackerUser().getUserKey();
            }else if(trackerUserSearchItem.getItemType() == 2){
                buildContactRow(holder, trackerUserSearchItem, position);
                memberName =  trackerUserSearchItem.getContact().getDispName();
                userKey = trackerUserSearchItem.getContact().getRapoUserId();
            }

            if(userKey != null) {
                // Adds the "(You)" suffix only when the row's user key equals the logged-in user
                // id; a null key skips the check.
                if(userKey.equals(loggedInUserId)) {
                    memberName = memberName + "(You)";
                }
            }
            // Highlight the part of the name that matches the search text
            Spannable spanText = new SpannableString(memberName);
            int foundPos = 0;
            int foundEnd = 0;
            // indexOf is case-insensitive and foundEnd is the end index, not a length. Name
            // "Alice" with search "li" gives 1..3 and colours "li". Because "(You)" is appended
            // first, a match can fall inside that suffix.
            if(!searchText.equals("")){
                foundPos = spanText.toString().toLowerCase().indexOf(searchText.toLowerCase());
                foundEnd = foundPos + searchText.length();
            }
            // indexOf returns -1 on no match, so both ends are reset to 0 and setSpan receives an
            // empty 0..0 span instead of a negative start. For example, "Bob" with search "z" ends
            // at 0..0, and an empty search also stays 0..0.
            if(foundPos < 0){
                foundPos = 0;
                foundEnd = 0;
            }
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), foundPos, foundEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtMemberName.setText(spanText);
            // The owner and role panels are hidden on every row of this list.
            holder.panelTeamOwner.setVisibility(View.GONE);

            holder.panelMemberRole.setVisibility(View.GONE);

            if(selMembers != null){
                // The tick shows when selMembers holds an item equal to this one, as decided by
                // the item's equals.
                if(selMembers.contains(trackerUserSearchItem)){
                    holder.imgSelectedMember.setVisibility(View.VISIBLE);
                }else{
                    holder.imgSelectedMember.setVisibility(View.GONE);
                }
            }else{
                holder.imgSelectedMember.setVisibility(View.GONE);
            }

            // Both tags carry the row position.
            holder.row.setTag(position);
            holder.imgSelectedMember.setTag(position);

            // Hide the separator after the last item of a group
            if(groupCounts[trackerUserSearchItem.getType()] == (position + 1)){
                holder.sepMemberListItem.setVisibility(View.GONE);
            }else{
                holder.sepMemberListItem.setVisibility(View.VISIBLE);
            }


            // The listener looks the item up again by the captured position. It selects the item
            // if it is not yet in selMembers and deselects it otherwise.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RapoTrackerUserSearchItem trackerUserSearchItem = trackerUserList.get(position);
                    if(trackerUserSearchItem != null){
                        updateSelection((selMembers.contains(trackerUserSearchItem) == false), trackerUserSearchItem);
                    }
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return convertView;
    }

    /**
     * Avatar choice: a contact with updateStatus 0 gets the default profile image. Otherwise a
     * thumbnail wider than 1 pixel is shown. Failing both, initials are shown on a background
     * tinted by the contact's colour code, or by the palette entry for the row. After that the
     * mobile, email, Google and Facebook panels are set, and the role switch listeners are wired
     * to the contact.
     */
    private void buildContactRow(TrackerUserAddViewHolder holder, RapoTrackerUserSearchItem trackerUserSearchItem, int position) {
        try {
            Contact contact = trackerUserSearchItem.getContact();
            if (contact.getUpdateStatus() == 0) {
                holder.imgGroupMember.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            } else if (contact.getPhotoThumbnail() != null && (contact.getPhotoThumbnail().getWidth() > 1)) {
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            } else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));
                // Wraps the position into the palette; with 10 colours, position 13 uses index 3.
                if (position >= colors.length) {
                    position %= colors.length;
                }
                if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }

            // The mobile panel shows for contacts logged in by mobile or of contact type 3.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
                holder.txtMobileNo.setText(contact.getMobileNo());
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            if (contact.getHasEmailChat() == 1) {
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                // The email gets the same search highlight as the name. A null email leaves the
                // panel visible with the layout's own text.
                if (contact.getEmail() != null) {
                    Spannable spanText = new SpannableString(contact.getEmail());
                    int foundPos = 0;
                    int foundEnd = 0;
                    if (!searchText.equals("")) {
                        foundPos = spanText.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        foundEnd = foundPos + searchText.length();
                    }
                    if (foundPos < 0) {
                        foundPos = 0;
                        foundEnd = 0;
                    }
                    spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), foundPos, foundEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.txtEmailChatId.setText(spanText);
                }
            } else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }

            // Google and Facebook panels are always hidden for contacts.
            holder.panelHasGoogle.setVisibility(View.GONE);
            holder.panelHasFacebook.setVisibility(View.GONE);

            // Whenever a mobile number exists, the plain text set above is replaced with a
            // highlighted copy, even when its panel is hidden.
            if (contact.getMobileNo() != null) {
                Spannable spanText = new SpannableString(contact.getMobileNo());
                int foundPos = 0;
                int foundEnd = 0;
                if (!searchText.equals("")) {
                    foundPos = spanText.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    foundEnd = foundPos + searchText.length();
                }
                if (foundPos < 0) {
                    foundPos = 0;
                    foundEnd = 0;
                }
                spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), foundPos, foundEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMobileNo.setText(spanText);
            }

            // Mark the contact so that only user-initiated switch changes update the role
            holder.switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the switch still handle the touch and toggle itself.
                    contact.setIsChecked(1);
                    return false;
                }
            });

            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes only act after a touch has set the flag. Checked sets role 2 on the
                    // row's item, and unchecked sets role 1.
                    if (contact.getIsChecked() == 1) {
                        if (isChecked) {
                            if (selMembers.contains(contact)) {
                                RapoTrackerUserSearchItem trackerUserSearchItem = selMembers.get(selMembers.indexOf(contact));
                                trackerUserSearchItem.setRole(2);
                            }
                            trackerUserSearchItem.setRole(2);
                        } else {
                            if (selMembers.contains(contact)) {
                                RapoTrackerUserSearchItem trackerUserSearchItem = selMembers.get(selMembers.indexOf(contact));
                                trackerUserSearchItem.setRole(1);
                            }
                            trackerUserSearchItem.setRole(1);
                        }
                    }
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same avatar logic as for contacts, minus the updateStatus branch, using the tracker user's
     * thumbnail, name and colour code.
     */
    private void buildChannelMemberRow(TrackerUserAddViewHolder holder, RapoTrackerUserSearchItem trackerUserSearchItem, int position){
        try {
            RapoChatUser rapoChatUser = trackerUserSearchItem.getTrackerUser();
            if(rapoChatUser.getThumbnail() != null && (rapoChatUser.getThumbnail().getWidth() > 1)) {
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(rapoChatUser.getThumbnail());
            }else{
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                if(position >= colors.length){
                    position =  position % colors.length;
                }
                if(rapoChatUser.getColorCode() != null && !rapoChatUser.getColorCode().equals("")){
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                }else{
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new strip adapter over the same selMembers list each time, and hides the strip when
     * the list is null or empty.
     */
    public void updateSelectionToolbar(){
        if(selMembers != null && selMembers.size() > 0){
            panelTrackerUserSelection.setVisibility(View.VISIBLE);
            selectTrackerUserListAdapter = new TrackerSelectUserListAdapter(mContext, selMembers, loggedInUserId, contactDAO, trackerAddUserStickyListAdapter);
            listSelUsers.setAdapter(selectTrackerUserListAdapter);
        }else{
            panelTrackerUserSelection.setVisibility(View.GONE);
        }
    }

    public void showUpdate(){
        txtChannelTrackerName.getText().toString().length();
    }

    /**
     * A true isSelectAction adds the item and a false isSelectAction removes it. getView passes "not yet selected". Type
     * 0 items that are removed are kept in delMembers, and re-adding one takes it back out.
     */
    public void updateSelection(boolean isSelectAction, RapoTrackerUserSearchItem trackerUserSearchItem){

        // The list holds no duplicates on add. Re-selecting a type-0 item takes it back out of
        // delMembers, so an item is never in both lists.
        if(isSelectAction) {
            Log.d("@GroupSelAdapter", "Member added");
            if(!selMembers.contains(trackerUserSearchItem)) {
                selMembers.add(trackerUserSearchItem);
            }
            if(trackerUserSearchItem.getType() == 0) {
                if (delMembers.contains(trackerUserSearchItem)) {
                    delMembers.remove(trackerUserSearchItem);
                }
            }
        }else{
            Log.d("@GroupSelAdapter", "Contact removed");
            // Only type-0 items are recorded as deleted; other types are simply dropped from the
            // selection.
            if(trackerUserSearchItem.getType() == 0) {
                if (!delMembers.contains(trackerUserSearchItem)) {
                    delMembers.add(trackerUserSearchItem);
                }
            }
            selMembers.remove(trackerUserSearchItem);
        }

        // The confirm icon is active only with at least one selection and a non-empty tracker
        // name; otherwise it shows grey.
        if(selMembers != null && selMembers.size() > 0 && txtChannelTrackerName.getText().toString().length() > 0) {
            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok);
        }else{
            btnUpdateChannelTracker.setImageResource(R.drawable.ic_ok_gray);
        }

        // The button is shown once a name exists, and nothing in this method hides it again.
        if(txtChannelTrackerName.getText().toString().length() > 0) {
            btnUpdateChannelTracker.setVisibility(View.VISIBLE);
        }

        // Redrawing refreshes the ticks on every row, and the strip is then rebuilt from the
        // updated list.
        notifyDataSetChanged();
        updateSelectionToolbar();

    }

    /**
     * Only swaps the list reference. Neither the rows nor the strip are redrawn here.
     */
    public void updateSelectionContacts(List<RapoTrackerUserSearchItem> selMembers){
        this.selMembers = selMembers;
    }

    /**
     * Starts a new empty list and redraws the rows. It does not call updateSelectionToolbar and
     * leaves delMembers as it was.
     */
    public void clearSelections(){
        selMembers = new ArrayList<RapoTrackerUserSearchItem>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RapoTrackerUserSearchItem> getSelectedGroupMembers(){
        return selMembers;
    }

    /**
     * Adds without duplicates and refreshes only the strip; the rows are not redrawn and
     * delMembers is untouched.
     */
    public void addTeamMember(RapoTrackerUserSearchItem trackerUserSearchItem){
        if(!selMembers.contains(trackerUserSearchItem)){
            selMembers.add(trackerUserSearchItem);
            updateSelectionToolbar();
        }
    }

    public List<RapoTrackerUserSearchItem> getDeletedGroupMembers(){
        return delMembers;
    }

    // Cumulative item counts: entry i is the position after the last item of group i
    private long[] getGroupCounts(){
        long[] groupCounts;

        groupCounts = new long[listGroupList.size()];
        long tempPrevCount = 0;
        for(int i = 0;i < listGroupList.size();i++){
            tempPrevCount += listGroupList.get(i).getCount();
            groupCounts[i] = tempPrevCount;
        }
        return groupCounts;
    }
}
