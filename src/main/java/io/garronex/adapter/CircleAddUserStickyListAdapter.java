/*
 * Adapts a flat list of search results into a sticky-header list where each row is a member to
 * add, and tracks which rows are selected. Items are grouped by their type: getHeaderId returns
 * the type, getHeaderView draws that group's title, icon and count, and getView draws a row as
 * either a channel user (item type 1) or a local contact (item type 2). The selection list is
 * shared with the caller and with a horizontal chip list inside the dialog view. Tapping a row
 * goes through updateSelection, which updates that list and the removal list, sets the confirm
 * button's icon, redraws the rows and rebuilds the chips.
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

public class CircleAddUserStickyListAdapter extends BaseAdapter  implements StickyListHeadersAdapter, SectionIndexer {
    /**
     * Currently selected items; the constructor replaces this with the caller's list by reference,
     * so adds and removes here change the caller's list too.
     */
    private List<RapoCircleUserSearchItem> selMembers = new ArrayList<RapoCircleUserSearchItem>();
    /**
     * Items of type 0 that were deselected, kept so the caller can learn which existing circle
     * members to remove; reselecting an item takes it back out.
     */
    private List<RapoCircleUserSearchItem> delMembers = new ArrayList<RapoCircleUserSearchItem>();;
    private Context mContext;
    /**
     * Holds this adapter so it can be passed to the chip adapter when the toolbar is rebuilt.
     */
    private CircleAddUserStickyListAdapter circleAddUserStickyListAdapter;
    private String[] colors;
    List<RapoCircleUserSearchItem> circleUserList;
    List<ListGroup> listGroupList;
    /**
     * Running totals of group sizes, indexed by item type; built once in the constructor from
     * listGroupList.
     */
    private long[] groupCounts;

    private String searchText, loggedInUserId;
    private ContactDAO contactDAO;

    private View dialogView;
    private TextView txtChannelCircleName;
    private ImageView btnUpdateChannelCircle, btnClearSearch;

    private LinearLayout panelCircleUserSelection;
    private RecyclerView listSelUsers;
    private CircleSelectUserListAdapter selectCircleUserListAdapter;


    public CircleAddUserStickyListAdapter(Context context, List<RapoCircleUserSearchItem> circleUserList, List<ListGroup> listGroupList, String searchText, List<RapoCircleUserSearchItem> selectedMembers, String loggedInUserId, ContactDAO contactDAO, View dialogView, ImageView btnUpdateChannelCircle) {
        this.mContext = context;
        this.circleAddUserStickyListAdapter = this;

        this.colors = this.mContext.getResources().getStringArray(R.array.colors);

        this.circleUserList = circleUserList;
        this.listGroupList = listGroupList;

        this.searchText = searchText;

        // Must run after listGroupList is assigned, and getView relies on it, so the totals
        // reflect only the groups given at construction.
        groupCounts = getGroupCounts();

        this.selMembers = selectedMembers;
        this.loggedInUserId = loggedInUserId;

        this.contactDAO = contactDAO;

        this.dialogView = dialogView;
        // The dialog view must contain every id looked up here; the circle name field is read
        // later to decide the confirm button's icon and visibility.
        txtChannelCircleName = (TextView)dialogView.findViewById(R.id.txtChannelCircleName);
        this.btnUpdateChannelCircle = btnUpdateChannelCircle;

        btnClearSearch = (ImageView)dialogView.findViewById(R.id.btnClearSearch);

        panelCircleUserSelection = (LinearLayout)dialogView.findViewById(R.id.panelCircleUserSelection);
        listSelUsers = (RecyclerView)dialogView.findViewById(R.id.listSelUsers);

        // use a linear layout manager
        listSelUsers.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));

        // Shows or hides the chip panel to match the initial selection.
        updateSelectionToolbar();
    }

    /**
     * Rows with equal types share one header, so circleUserList must already be ordered by type
     * for each group to get a single header.
     */
    @Override
    public long getHeaderId(int position) {
        // headers are grouped by the item type
        return circleUserList == null ? 0 : circleUserList.get(position).getType();
    }

    /**
     * Reuses the header view and holder when one is passed in; otherwise inflates a new one and
     * stores the holder in its tag.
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

        ListGroup listGroup = null;

        // Linear search for the group whose type matches this row's type; the first match wins.
        for(int i = 0; i < listGroupList.size(); i++) {
            if(listGroupList.get(i).getType() == circleUserList.get(position).getType()) {
                listGroup = listGroupList.get(i);

                break;
            }
        }

        if(listGroup != null) {
            // Types 0, 1 and 2 each get their own icon; for any other type the image is left
            // unchanged, so a reused header keeps whatever icon it showed before.
            if(listGroup.getType() == 0) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_circle));
            } else if(listGroup.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_my_rapos));
            } else if(listGroup.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_people_on_rapo));
            }

            holder.name.setText(listGroup.getGroupTitle());

            // The count shown comes from the group itself, not from counting rows in
            // circleUserList.
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return circleUserList == null ? 0 : circleUserList.size();
    }

    @Override
    public Object getItem(int position) {
        return circleUserList == null ? null : circleUserList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever the list is reordered.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        try {
            // A fresh row is inflated on every call and the passed-in view is ignored, so nothing
            // from an earlier row carries over.
            view = LayoutInflater.from(mContext).inflate(R.layout.channel_group_add_member_list_item2, parent, false);
            final CircleUserAddViewHolder holder = new CircleUserAddViewHolder(view);

            RapoCircleUserSearchItem circleUserSearchItem = circleUserList.get(position);

            String displayText = "";
            String userId = null;

            // Item type 1 is a channel user and item type 2 a local contact; for any other value
            // the row stays unfilled, with empty text and no user id.
            if(circleUserSearchItem.getItemType() == 1) {
                // show channel user
                buildChannelMemberRow(holder, circleUserSearchItem, position);

                displayText = circleUserSearchItem.getCircleUser().getUserName();
                userId = circleUserSearchItem.getCircleUser().getUserKey();
            } else if(circleUserSearchItem.getItemType() == 2) {
                // show local contact
                buildContactRow(holder, circleUserSearchItem, position);

                displayText = circleUserSearchItem.getContact().getDispName();
                userId = circleUserSearchItem.getContact().getRapoUserId();
            }

            // The logged-in user's own row gets "(You)" appended with no space, and that suffix is
            // part of the text searched for highlighting.
            if(userId != null && userId.equals(loggedInUserId)) {
                displayText += "(You)";
            }

            Spannable WordtoSpan = new SpannableString(displayText);
            int startPosn = 0, endPosn = 0;

            // Highlights the first case-insensitive match of searchText; for "Alice(You)" and
            // search "li", start is 1 and end is 3. searchText must not be null, since equals is
            // called on it.
            if(!searchText.equals("")) {
                startPosn = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                endPosn = startPosn + searchText.length();
            }

            // With no match, indexOf gives -1; resetting both ends to 0 makes an empty span, so
            // nothing is coloured.
            if(startPosn < 0) {
                startPosn = 0;
                endPosn = 0;
            }

            WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPosn, endPosn, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtMemberName.setText(WordtoSpan);

            // Selected rows show the tick and the role switch, with the switch on for role 2. The
            // row's switch listener is already attached at this point, so setChecked here also
            // fires it.
            if (selMembers != null && selMembers.contains(circleUserSearchItem)) {
                holder.imgSelectedMember.setVisibility(View.VISIBLE);
                holder.panelTeamOwner.setVisibility(View.GONE);

                holder.panelMemberRole.setVisibility(View.VISIBLE);
                if(circleUserSearchItem.getRole() == 2) {
                    holder.switchMemberRole.setChecked(true);
                } else {
                    holder.switchMemberRole.setChecked(false);
                }
            } else {
                holder.imgSelectedMember.setVisibility(View.GONE);
                holder.panelTeamOwner.setVisibility(View.GONE);

                holder.panelMemberRole.setVisibility(View.GONE);
            }

            holder.row.setTag(position);
            holder.imgSelectedMember.setTag(position);

            // groupCounts holds running totals, so a row is last in its group when position + 1
            // equals the total for its type. With group sizes 3, 5 and 2 the totals are 3, 8 and
            // 10, so position 7 of type 1 hides its separator.
            if(groupCounts[circleUserSearchItem.getType()] == position + 1) {
                holder.sepMemberListItem.setVisibility(View.GONE);
            } else {
                holder.sepMemberListItem.setVisibility(View.VISIBLE);
            }

            // A tap toggles selection: the item is selected if it was not already in selMembers
            // and deselected otherwise. position is captured as final for the listener.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RapoCircleUserSearchItem circleUser = circleUserList.get(position);

                    if(circleUser != null) {
                        boolean isSelected = !selMembers.contains(circleUser);

                        updateSelection(isSelected, circleUser);
                    }
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * Draws a channel user's avatar and wires the role switch so that the switch's on/off state
     * sets the item's role to 2 or 1.
     */
    private void buildChannelMemberRow(final CircleUserAddViewHolder holder, final RapoCircleUserSearchItem circleUserSearchItem, final int position) {
        try {
            final RapoChatUser circleUser = circleUserSearchItem.getCircleUser();

            // A missing thumbnail, or one at most 1 pixel wide, counts as no photo and falls back
            // to the first two characters of the name on a coloured badge.
            if (circleUser.getThumbnail() == null || circleUser.getThumbnail().getWidth() <= 1) {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);

                holder.imgGroupMember.setVisibility(View.GONE);

                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(circleUser.getUserName()));

                // Cycles through the palette by position; with 5 colours, position 7 uses index 2.
                // The user's own colour code takes precedence when it is non-empty.
                int idx = position % colors.length;

                if (circleUser.getColorCode() != null && !circleUser.getColorCode().equals("")) {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(circleUser.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[idx]), PorterDuff.Mode.SRC);
                }
            } else {
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);

                holder.imgGroupMember.setImageBitmap(circleUser.getThumbnail());
            }

            // A touch marks the user as changed, and returning false lets the switch still handle
            // the touch and toggle.
            holder.switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    circleUser.setIsChanged(1);

                    return false;
                }
            });

            // Sets the role on every change, including the programmatic setChecked in getView;
            // that call passes the current role back (2 when on, 1 when off), so the role is not
            // altered by it.
            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b) {
                        circleUserSearchItem.setRole(2);
                    } else {
                        circleUserSearchItem.setRole(1);
                    }
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a contact row: its avatar, a mobile panel, an email-chat panel with highlighted text,
     * and a role switch that only changes the role after the user has touched it.
     */
    private void buildContactRow(final CircleUserAddViewHolder holder, final RapoCircleUserSearchItem circleUserSearchItem, final int position) {
        try {
            final Contact contact = circleUserSearchItem.getContact();

            // An update status of 0 shows the default profile image and leaves the initials and
            // image visibility as they were in the new layout.
            if (contact.getUpdateStatus() == 0) {
                holder.imgGroupMember.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            } else {
                if (contact.getPhotoThumbnail() == null || contact.getPhotoThumbnail().getWidth() <= 1) {
                    holder.txtGroupMemberInit.setVisibility(View.VISIBLE);

                    holder.imgGroupMember.setVisibility(View.GONE);

                    holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));

                    int idx = position % colors.length;

                    if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                        holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                    } else {
                        holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[idx]), PorterDuff.Mode.SRC);
                    }
                } else {
                    holder.imgGroupMember.setVisibility(View.VISIBLE);
                    holder.txtGroupMemberInit.setVisibility(View.GONE);

                    holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
                }
            }

            // The mobile panel shows when the contact has logged in on mobile or has type 3; the
            // plain number set here is replaced further down by the highlighted copy whenever the
            // number is not null.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
                holder.txtMobileNo.setText(contact.getMobileNo());
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            if (contact.getHasEmailChat() == 1) {
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);

                // The email is highlighted by the same first-match rule as the row name.
                if (contact.getEmail() != null) {
                    Spannable WordtoSpan = new SpannableString(contact.getEmail());
                    int startPosn = 0, endPosn = 0;
                    if(!searchText.equals("")) {
                        startPosn = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        endPosn = startPosn + searchText.length();
                    }

                    if(startPosn < 0) {
                        startPosn = 0;
                        endPosn = 0;
                    }

                    WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPosn, endPosn, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.txtEmailChatId.setText(WordtoSpan);
                }
            } else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }

            // The Google and Facebook panels are hidden for every contact.
            holder.panelHasGoogle.setVisibility(View.GONE);

            holder.panelHasFacebook.setVisibility(View.GONE);

            // Replaces the mobile text with a copy that highlights the search match; a number that
            // does not contain the search text gets an empty span.
            if (contact.getMobileNo() != null) {
                Spannable WordtoSpan = new SpannableString(contact.getMobileNo());
                int startPosn = 0, endPosn = 0;
                if(!searchText.equals("")) {
                    startPosn = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    endPosn = startPosn + searchText.length();
                }

                if(startPosn < 0) {
                    startPosn = 0;
                    endPosn = 0;
                }

                WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPosn, endPosn, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.txtMobileNo.setText(WordtoSpan);
            }

            // A touch sets the contact's checked flag to 1, which enables the checked-change
            // listener below; returning false keeps the switch's own toggle behaviour.
            holder.switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    contact.setIsChecked(1);

                    return false;
                }
            });
            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Role changes apply only once the flag is 1, so the programmatic setChecked
                    // in getView leaves the role alone for a contact the user has never touched.
                    // The flag stays on the contact, so later rebinds also pass.
                    if (contact.getIsChecked() == 1) {
                        if (b) {
                            if(selMembers.contains(contact)) {
                                RapoCircleUserSearchItem circleUserSearchItem = selMembers.get(selMembers.indexOf(contact));

                                circleUserSearchItem.setRole(2);
                            }

                            circleUserSearchItem.setRole(2);
                        } else {
                            if(selMembers.contains(contact)) {
                                RapoCircleUserSearchItem circleUserSearchItem = selMembers.get(selMembers.indexOf(contact));

                                circleUserSearchItem.setRole(1);
                            }

                            circleUserSearchItem.setRole(1);
                        }
                    }
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the chip panel only when something is selected, building a new chip adapter over the
     * shared selection list each time; with nothing selected the panel is hidden and its old
     * adapter stays attached.
     */
    public void updateSelectionToolbar() {
        if(selMembers != null && selMembers.size() > 0) {
            panelCircleUserSelection.setVisibility(View.VISIBLE);

            selectCircleUserListAdapter = new CircleSelectUserListAdapter(mContext, selMembers, loggedInUserId, contactDAO, circleAddUserStickyListAdapter);
            listSelUsers.setAdapter(selectCircleUserListAdapter);
        } else {
            panelCircleUserSelection.setVisibility(View.GONE);
        }
    }

    public void showUpdate() {
        boolean showUpdate = false;

        if(txtChannelCircleName.getText().toString().length() > 0) {
            showUpdate = true;
        }
    }

    /**
     * Adding ignores duplicates. For type 0 items, deselecting records the item in delMembers and
     * reselecting removes that record, so an item appears in at most one of the two lists after
     * each call.
     */
    public void updateSelection(boolean isSelected, RapoCircleUserSearchItem circleUser) {
            if (isSelected) {
                Log.d("@GroupSelAdapter", "Member added");

                if(!selMembers.contains(circleUser)) {
                    selMembers.add(circleUser);
                }

                // if contact was marked for deletion, remove it
                if(circleUser.getType() == 0) {
                    if(delMembers.contains(circleUser)) {
                        delMembers.remove(circleUser);
                    }
                }

            } else {
                Log.d("@GroupSelAdapter", "Contact removed");

                // if contact was not marked for deletion earlier, mark for deletion
                if(circleUser.getType() == 0) {
                    if(!delMembers.contains(circleUser)) {
                        delMembers.add(circleUser);
                    }
                }

                selMembers.remove(circleUser);
            }

            // The confirm icon turns active only when at least one item is selected and the circle
            // name field is not empty; otherwise the grey icon is shown.
            if(selMembers.size() > 0 && txtChannelCircleName.getText().toString().length() > 0) {
                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok);
            } else {
                btnUpdateChannelCircle.setImageResource(R.drawable.ic_ok_gray);
            }

            // The button is made visible whenever a name is present, and this method never hides
            // it.
            if(txtChannelCircleName.getText().toString().length() > 0) {
                btnUpdateChannelCircle.setVisibility(View.VISIBLE);
            }


            // Re-create the chips view
            notifyDataSetChanged();
            updateSelectionToolbar();
    }

    /**
     * Only swaps the list reference; rows and chips keep showing the old selection until the
     * caller triggers a redraw.
     */
    public void updateSelectionContacts(List<RapoCircleUserSearchItem> selContacts) {
        this.selMembers = selContacts;
    }

    /**
     * Assigns a new empty list instead of clearing the old one, so a list handed out earlier by
     * getSelectedGroupMembers keeps its contents.
     */
    public void clearSelections() {
        selMembers = new ArrayList<RapoCircleUserSearchItem>();

        Log.d("@GroupSelAdap", "Clear selections!!!") ;

        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so the caller sees later changes and its own changes show
     * up here.
     */
    public List<RapoCircleUserSearchItem> getSelectedGroupMembers() {
        return selMembers;
    }

    /**
     * Adds without redrawing the rows; only the chip toolbar is rebuilt, and an item already
     * selected causes no change at all.
     */
    public void addCircleUser(RapoCircleUserSearchItem circleUser) {
        if(!selMembers.contains(circleUser)) {
            selMembers.add(circleUser);

            updateSelectionToolbar();
        }
    }

    public List<RapoCircleUserSearchItem> getDeletedGroupMembers() {
        return delMembers;
    }

    /**
     * Sections map one-to-one onto positions, and since getSections returns an empty array there
     * are no section labels.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // just the index of that section
        return sectionIndex;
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
     * Each entry is the sum of the group sizes up to and including that index; for sizes 3, 5 and
     * 2 it gives 3, 8 and 10. An empty group list gives an empty array.
     */
    private long[] getGroupCounts() {
        long[] counts = new long[listGroupList.size()];
        long total = 0;

        for(int i = 0; i < listGroupList.size(); i++) {
            total += listGroupList.get(i).getCount();
            counts[i] = total;
        }

        return counts;
    }

    /**
     * Caches the header's count text, title text and icon so a reused header does not look them up
     * again.
     */
    class ContactHeaderViewHolder {
        public RelativeLayout headerView;
        public TextView count, name;
        public ImageView image;

        public ContactHeaderViewHolder(View v) {
            count = (TextView) v.findViewById(R.id.count_view);
            name = (TextView) v.findViewById(R.id.title_view);
            image = (ImageView) v.findViewById(R.id.thumbnail);
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.header);
        }
    }

    /**
     * Holds every view a member row touches, looked up once when the row is inflated.
     */
    class CircleUserAddViewHolder {
        private View row;

        private ImageView imgGroupMember;
        private TextView txtGroupMemberInit;

        private ImageView imgSelectedMember;

        private TextView txtMemberName;

        // has mobile
        private LinearLayout panelHasMobile;

        // has google
        private LinearLayout panelHasGoogle;

        // has facebook
        private LinearLayout panelHasFacebook;

        // has emailchat
        private LinearLayout panelHasEmailChat;

        private TextView txtMobileNo;
        private TextView txtEmailChatId;
        private TextView txtGoogleEmailId;
        private TextView txtFacebookEmailId;

        private ImageView sepMemberListItem;

        private LinearLayout panelTeamOwner;

        private LinearLayout panelMemberRole;
        private SwitchCompat switchMemberRole;
        private TextView labelRoleMember, labelRoleAdmin;


        /**
         * All ids must exist in the row layout, because labelRoleMember and labelRoleAdmin are
         * used straight away and are not null-checked.
         */
        public CircleUserAddViewHolder(View row) {
            this.row = row;

            imgGroupMember = (ImageView) row.findViewById(R.id.imgGroupMember);
            txtGroupMemberInit = (TextView) row.findViewById(R.id.txtGroupMemberInit);

            imgSelectedMember = (ImageView) row.findViewById(R.id.imgSelectedMember);

            txtMemberName = (TextView) row.findViewById(R.id.txtMemberName);

            // has mobile
            panelHasMobile = (LinearLayout) row.findViewById(R.id.panelHasMobile);

            // has google
            panelHasGoogle = (LinearLayout) row.findViewById(R.id.panelHasGoogle);

            // has facebook
            panelHasFacebook = (LinearLayout) row.findViewById(R.id.panelHasFacebook);

            // has emailchat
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

            // The role labels are set in code as two-line text, overriding whatever text the
            // layout gives them.
            labelRoleMember.setText("Room\nUser");
            labelRoleAdmin.setText("Room\nModerator");
        }
    }
}
