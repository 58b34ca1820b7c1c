/*
 * Drives a sticky-header list of member search results for a dialog where a team's members are
 * chosen and assigned roles. Each row is either a team member (item type 1) or a contact (item
 * type 2), and each belongs to a group keyed by getType(). The getHeaderId and getHeaderView
 * methods turn that group key into a section header with an icon, title and count. Tapping an
 * editable row goes through updateSelection, which edits the shared selection and deletion lists,
 * refreshes the rows and rebuilds a horizontal strip of selected members in the dialog. Whenever
 * the team-name field is non-empty, role switches and selection changes reveal the save button.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoTeamMemberSearchItem;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TeamAddMemberStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter,SectionIndexer {

    /**
     * Used to inflate rows, resolve resources and build the selected-members strip adapter.
     */
    private Context mContext;

    /**
     * Rows in display order, with rows of the same group kept together, because separators and
     * headers are computed from cumulative positions.
     */
    List<RapoTeamMemberSearchItem> groupMemberList;
    /**
     * Group descriptors whose list order must match the group type values, since getGroupCounts
     * indexes its result by list position while getView looks it up by item type.
     */
    List<ListGroup> listGroupList;
    /**
     * Self-reference handed to TeamSelectMemberListAdapter so the strip can call back into this
     * adapter.
     */
    private TeamAddMemberStickyListAdapter teamAddMemberStickyListAdapter;

    /**
     * Fallback palette for initials badges, picked by row position modulo its length.
     */
    private String[] colors;
    /**
     * Selects role labels: 1, 2, 3, 5 and 6 get per-service member/admin texts, and 4 shows only a
     * fixed admin panel with no role switch.
     */
    private int teamService;

    //selected members
    private List<RapoTeamMemberSearchItem> selMembers = new ArrayList<>();
    //deleted member
    private List<RapoTeamMemberSearchItem> delMembers = new ArrayList<>();

    /**
     * Horizontal list inside the dialog that shows the current selection through
     * TeamSelectMemberListAdapter.
     */
    private RecyclerView listSelMembers;
    private TeamSelectMemberListAdapter teamSelectMemberListAdapter;
    private View dialogView;
    /**
     * Compared with each row's user id to append "(You)" to that user's name.
     */
    private String loggedInUserId;
    private ImageView btnUpdateChannelGroup;
    private TextView txtChannelTeamName;
    /**
     * Query highlighted in names, emails and mobile numbers; an empty string turns highlighting
     * off, and a null value would make the highlight code throw inside its try blocks.
     */
    private String searchText;
    private LinearLayout panelGroupSelection;
    private ImageView btnClearSearch;
    private ContactDAO contactDAO;

    /**
     * Cumulative row counts per group, so entry i is the position just past the last row of group
     * i.
     */
    private long[] groupCounts;


    /**
     * Stores the data, looks up the dialog widgets and shows or hides the selection strip right
     * away, so the strip reflects any preselected members when the dialog opens.
     */
    public TeamAddMemberStickyListAdapter(Context c,int teamService, List<RapoTeamMemberSearchItem> groupMemberList,
                                          List<ListGroup> listGroupList, String searchText, List<RapoTeamMemberSearchItem> selMembers,
                                          String loggedInUserId , ContactDAO contactDAO, View dialogView,
                                          ImageView btnUpdateChannelGroup) {
        mContext = c;
        this.teamService = teamService;
        teamAddMemberStickyListAdapter = this;

        // Loaded once here and reused by every row that falls back to a palette color.
        colors = mContext.getResources().getStringArray(R.array.colors);

        this.groupMemberList = groupMemberList;
        this.listGroupList = listGroupList;
        this.searchText = searchText;
        // Must run after listGroupList is assigned, because getGroupCounts reads it to build the
        // running totals.
        this.groupCounts = getGroupCounts();
        // Keeps the caller's list itself rather than a copy, so selection changes made here are
        // visible to the caller, and the empty list from the field initializer is replaced.
        this.selMembers = selMembers;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;

        // The dialog widgets have to be resolved before updateSelectionToolbar runs, because it
        // uses panelGroupSelection and listSelMembers.
        this.dialogView = dialogView;
        this.txtChannelTeamName = this.dialogView.findViewById(R.id.txtChannelTeamName);
        this.btnUpdateChannelGroup = btnUpdateChannelGroup;
        this.btnClearSearch = dialogView.findViewById(R.id.btnClearSearch);
        panelGroupSelection = dialogView.findViewById(R.id.panelTeamMemberSelection);
        listSelMembers = dialogView.findViewById(R.id.listSelMembers);
        listSelMembers.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL,false));

        // A null or empty selection only hides the panel; otherwise the strip adapter is created
        // with the initial selection.
        updateSelectionToolbar();

    }


    /**
     * Recycles header views through the view tag, then fills the header from the first ListGroup
     * whose type equals this row's type.
     */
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
        // A linear search, because the header key is a type value, not an index into
        // listGroupList.
        ListGroup listGroup = null;
        for(int i = 0; i < listGroupList.size();i++){
            if(listGroupList.get(i).getType() == this.groupMemberList.get(position).getType()){
                listGroup = listGroupList.get(i);
                break;
            }
        }
        // If no group matches, the inflated or recycled header is returned unchanged. Types other
        // than 0, 1 and 2 keep whatever image the view already had.
        if(listGroup != null) {
            if(listGroup.getType() == 0){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group));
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

    /**
     * Using the item type as the header id makes every consecutive row of one group share a single
     * sticky header.
     */
    @Override
    public long getHeaderId(int position) {
        return groupMemberList == null ? 0 : groupMemberList.get(position).getType();
    }

    /**
     * A null list shows as empty. getItem also returns null in that case instead of throwing.
     */
    @Override
    public int getCount() {
        return groupMemberList == null ? 0 : groupMemberList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupMemberList == null ? null : groupMemberList.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable across data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds one row: avatar, name with role suffixes and search highlight, selection look, role
     * controls, separator and click handling. Any exception is printed and the row is returned
     * partly filled.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
           
            // A fresh row is inflated on every call and convertView is ignored, so listeners and
            // visibility set for earlier rows never carry over.
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.channel_group_add_member_list_item2, parent,false);
            GroupMemberAddViewHolder holder = new GroupMemberAddViewHolder(convertView);

            String memberName = "";
            String memberUserId = null;

            RapoTeamMemberSearchItem groupMemberSearchItem = groupMemberList.get(position);

            // Team-member rows take their name and key from getTeamMember(). Contact rows take
            // them from getContact(). Any other item type leaves the name empty and the user id
            // null.
            if (groupMemberSearchItem.getItemType() == 1) {
                buildChannelMemberRow(holder, groupMemberSearchItem, position);
                memberName = groupMemberSearchItem.getTeamMember().getName();
                memberUserId = groupMemberSearchItem.getTeamMember().getKey();
                //Check for pending status
                Log.d("@SuperDebug", groupMemberSearchItem.getTeamMember().getName()+ ">>" +String.valueOf(groupMemberSearchItem.getTeamMember().getSuperAdminStatus())+"##" +String.valueOf(groupMemberSearchItem.getTeamMember().getStatus()));
                // The pending label shows when both statuses are 0, or whenever the super-admin
                // status is exactly 1, whatever the member status is.
                if((groupMemberSearchItem.getTeamMember().getSuperAdminStatus() == 0 && groupMemberSearchItem.getTeamMember().getStatus() == 0)
                    ||  (groupMemberSearchItem.getTeamMember().getSuperAdminStatus() == 1) ){
                    holder.txtMemberPending.setVisibility(View.VISIBLE);
                }else{
                    holder.txtMemberPending.setVisibility(View.GONE);
                }
            } else if(groupMemberSearchItem.getItemType() == 2) {
                holder.txtMemberPending.setVisibility(View.GONE);
                buildContactRow(holder,groupMemberSearchItem,position);
                memberName = groupMemberSearchItem.getContact().getDispName();
                memberUserId = groupMemberSearchItem.getContact().getRapoUserId();
            }
            // Suffixes are added in a fixed order. For example, the logged-in owner "Ann" becomes
            // "Ann(You) : OWNER", and a super admin with status 2 gains " : SUPER ADMIN".
            if (memberUserId != null && memberUserId.equals(this.loggedInUserId)) {
                memberName = memberName + "(You)";
            }
            //Check if owner
            if(groupMemberSearchItem.getRole() == 0) {
                memberName = memberName + " : OWNER";
            }
            // Contact rows have no team member, so the super-admin suffix only applies to type-1
            // items.
            if(groupMemberSearchItem.getTeamMember() != null ) {
                //Check if he is super admin
                if (groupMemberSearchItem.getTeamMember().getSuperAdminStatus() >=1 ) {
                    memberName = memberName + " : SUPER ADMIN";
                }
            }
           
            Spannable memberNameSpan = new SpannableString(memberName);

            int searchStartPos = 0;
            int searchEndPos = 0;

            //Check if this needs to be searched!
            if(!this.searchText.equals("")){
                // A case-insensitive match. For example, searching "an" in "Ann(You)" finds index
                // 0, giving a colored span over 0..2.
                searchStartPos = memberNameSpan.toString().toLowerCase().indexOf(this.searchText.toLowerCase());
                searchEndPos = searchStartPos + searchText.length();
            }
            // With no match, indexOf gives -1, so the span collapses to the empty 0..0 range and
            // nothing is colored.
            if(searchStartPos < 0) {
                searchStartPos = 0;
                searchEndPos = 0;
            }
            memberNameSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")),searchStartPos,searchEndPos,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtMemberName.setText(memberNameSpan);
            // Only selected rows show a check mark or role panel. Membership is tested with the
            // list's equals-based contains.
            if(selMembers != null && selMembers.contains(groupMemberSearchItem)){
               
                // Editable means a role other than 0 (owner) or 3, and either no team member or a
                // super-admin status of 0. Editable selected rows get the check mark, and the rest
                // get a gray background instead.
                if( groupMemberSearchItem.getRole() != 0 && groupMemberSearchItem.getRole() != 3
                        && (groupMemberSearchItem.getTeamMember() == null || (groupMemberSearchItem.getTeamMember() != null && groupMemberSearchItem.getTeamMember().getSuperAdminStatus() == 0))) {
                    //Remove background color
                    holder.row.setBackgroundResource(0);
                    holder.imgSelectedMember.setVisibility(View.VISIBLE);
                }else{
                    holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_light_gray));
                    holder.imgSelectedMember.setVisibility(View.GONE);
                }
                // For service 4, every selected row shows the fixed owner panel, matching what the
                // view holder set up.
                if(this.teamService != 4) {
                    // This test uses super-admin status < 1 where the other editability checks use
                    // == 0, so the two agree only for non-negative statuses.
                    if (groupMemberSearchItem.getRole() != 0 && groupMemberSearchItem.getRole() != 3
                            && (groupMemberSearchItem.getTeamMember() == null || (groupMemberSearchItem.getTeamMember() != null && groupMemberSearchItem.getTeamMember().getSuperAdminStatus() < 1))) {
                        holder.panelTeamOwner.setVisibility(View.GONE);
                        
                        holder.panelMemberRole.setVisibility(View.VISIBLE);
                        // Setting the switch here, after build*Row attached its listeners, can
                        // fire those listeners. The team-member listener ignores it unless the
                        // member was touched before.
                        if(groupMemberSearchItem.getRole() == 2) {
                            holder.switchMemberRole.setChecked(true);
                        }else {
                            holder.switchMemberRole.setChecked(false);
                        }
                    } else {
                        holder.panelTeamOwner.setVisibility(View.VISIBLE);
                        holder.panelMemberRole.setVisibility(View.GONE);
                        
                        holder.imgTeamOwnerRole.setImageResource(R.drawable.ic_admin);
                        // Non-editable selected rows show an admin badge whose caption depends on
                        // the service. Service values without a branch keep the layout's default
                        // caption.
                        if (this.teamService == 1) {
                            holder.labelMemberRoleOwner.setText("Chat Support\nAdmin");
                        } else if (this.teamService == 2) {
                            holder.labelMemberRoleOwner.setText("Call Support\nAdmin");
                        } else if (this.teamService == 3) {
                            holder.labelMemberRoleOwner.setText("Board\nAdmin");
                        }else if (this.teamService == 5) {
                            holder.labelMemberRoleOwner.setText("Tracker\nAdmin");
                        }else if (this.teamService == 6) {
                            holder.labelMemberRoleOwner.setText("Sports\nAdmin");
                        }
                    }
                }else{
                    holder.panelTeamOwner.setVisibility(View.VISIBLE);
                    holder.panelMemberRole.setVisibility(View.GONE);

                }
            }else{
                
                holder.imgSelectedMember.setVisibility(View.GONE);
                holder.panelTeamOwner.setVisibility(View.GONE);
                holder.panelMemberRole.setVisibility(View.GONE);
            }

            //Set information about item in the row
            holder.row.setTag(position);
            holder.imgSelectedMember.setTag(position);

            // Hides the divider under the last row of a group. For example, group counts 3, 2 and
            // 4 give totals 3, 5 and 9, so the row at position 4 of type 1 matches 5 and gets no
            // divider.
            if(groupCounts[groupMemberSearchItem.getType()] == (position + 1)){
                holder.sepMemberListItem.setVisibility(View.GONE);
            }else{
                holder.sepMemberListItem.setVisibility(View.VISIBLE);
            }

            // Only editable rows get a click handler, so owners, role-3 rows and super admins
            // cannot be toggled from the list.
            if(groupMemberSearchItem.getRole() != 0 && groupMemberSearchItem.getRole() != 3
                    && (groupMemberSearchItem.getTeamMember() == null || (groupMemberSearchItem.getTeamMember() != null && groupMemberSearchItem.getTeamMember().getSuperAdminStatus() == 0))){
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is read again at click time from the captured position, so it
                        // reflects the list as it is then.
                        RapoTeamMemberSearchItem selGroupMemberSearchItem = groupMemberList.get(position);
                        if(selGroupMemberSearchItem != null) {

                            //Toggle the selection of this member
                            boolean action = !selMembers.contains(selGroupMemberSearchItem);
                            // updateSelection also refreshes the list and the strip, so this row
                            // is rebuilt with its new selected state.
                            updateSelection(action, selGroupMemberSearchItem);

                            if(txtChannelTeamName.getText().toString().length() > 0 )
                                //show save button
                                btnUpdateChannelGroup.setVisibility(View.VISIBLE);

                        }
                    }
                });
            }
            
        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Fills the avatar for a team member and wires the role switch so it updates the member's role
     * only after a user touch. colorIndex is the row position.
     */
    private void buildChannelMemberRow(GroupMemberAddViewHolder holder, RapoTeamMemberSearchItem groupMemberSearchItem,int colorIndex){
        try{
            RapoChannelTeamMember groupMember = groupMemberSearchItem.getTeamMember();
            // A logo wider than one pixel is shown as a picture. Anything else falls back to a
            // two-character initials badge.
            if(groupMember.getLogo() != null && groupMember.getLogo().getWidth() > 1){
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(groupMember.getLogo());
            }else{
                holder.txtGroupMemberInit.setVisibility(TextView.VISIBLE);
                holder.imgGroupMember.setVisibility(ImageView.GONE);
                String init;

                init = Helper.getFirstTwoChars(groupMember.getName());
                holder.txtGroupMemberInit.setText(init);

                //Set the color
                if (colorIndex >= colors.length) {
                    // Wraps the position into the palette. For example, with 12 colors, row 14
                    // uses index 2.
                    colorIndex = colorIndex % colors.length;
                }
                // A member's own color code wins over the palette. A string that Color.parseColor
                // rejects throws, which skips the switch listeners below because the catch ends
                // the method.
                if (groupMember.getColorCode() != null && !groupMember.getColorCode().equals("")) {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(groupMember.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);
                }
            }

            //Mark the member as changed when the role switch is touched
            holder.switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                // Returning false lets the switch still handle the touch. The flag stays set on
                // the model, so later programmatic changes for this member also pass the guard.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    groupMember.setIsChanged(1);
                    return false;
                }
            });

            // Copies the new role (2 when checked, 1 when not) both to the matching entry in the
            // selection list and to this item, because the two may be different objects that
            // compare equal.
            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switchView,boolean isChecked) {
                    // Blocks the setChecked call in getView from changing the role of a member the
                    // user never touched.
                    if(groupMember.getIsChanged() == 1) {
                        if (isChecked) {
                            if(selMembers.contains(groupMemberSearchItem)) {
                                RapoTeamMemberSearchItem selMemberSearchItem = selMembers.get(selMembers.indexOf(groupMemberSearchItem));
                                selMemberSearchItem.setRole(2);
                            }
                            groupMemberSearchItem.setRole(2);
                        } else {
                            if(selMembers.contains(groupMemberSearchItem)) {
                                RapoTeamMemberSearchItem selMemberSearchItem = selMembers.get(selMembers.indexOf(groupMemberSearchItem));
                                selMemberSearchItem.setRole(1);
                            }

                            groupMemberSearchItem.setRole(1);
                        }
                        if (groupMember.getIsChanged() == 1 && txtChannelTeamName.getText().toString().length() > 0) {
                            //show save button
                            btnUpdateChannelGroup.setVisibility(View.VISIBLE);
                        }
                    }

                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fills the avatar, mobile and email panels for a contact, with search highlights, and wires
     * its role switch. colorIndex is the row position.
     */
    private void buildContactRow(GroupMemberAddViewHolder holder,RapoTeamMemberSearchItem groupMemberSearchItem,int colorIndex){
        try{
            Contact contact = groupMemberSearchItem.getContact();
            // A contact with update status 0 always gets the generic profile image. Avatar
            // visibility is not changed in that case, so the layout's default applies.
            if(contact.getUpdateStatus() == 0){
                holder.imgGroupMember.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_profile));
            }else {
                if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                    holder.imgGroupMember.setVisibility(View.VISIBLE);
                    holder.txtGroupMemberInit.setVisibility(View.GONE);
                    holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
                } else {
                    holder.txtGroupMemberInit.setVisibility(TextView.VISIBLE);
                    holder.imgGroupMember.setVisibility(ImageView.GONE);
                    String init;

                    init = Helper.getFirstTwoChars(contact.getDispName());
                    holder.txtGroupMemberInit.setText(init);

                    //Set the color
                    if (colorIndex >= colors.length) {
                        colorIndex = colorIndex % colors.length;
                    }
                    if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                        holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                    } else {
                        holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);
                    }
                }
            }

            // The mobile panel shows for contacts whose mobile login flag is 1 or whose type is 3.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
                holder.txtMobileNo.setText(contact.getMobileNo());
            }else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }
            // The email is highlighted like the name: with an empty query or no match, the span
            // covers 0..0 and nothing is colored.
            if (contact.getHasEmailChat() == 1) {
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                if(contact.getEmail() != null) {
                    Spannable contactEmailSpan = new SpannableString(contact.getEmail());

                    int searchStartPos = 0;
                    int searchEndPos = 0;

                    //Check if this needs to be searched!
                    if(!this.searchText.equals("")){
                        searchStartPos = contactEmailSpan.toString().toLowerCase().indexOf(this.searchText.toLowerCase());
                        searchEndPos = searchStartPos + searchText.length();
                    }
                    if(searchStartPos < 0) {
                        searchStartPos = 0;
                        searchEndPos = 0;
                    }
                    contactEmailSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")),searchStartPos,searchEndPos,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.txtEmailChatId.setText(contactEmailSpan);
                }

            } else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }
            

            // Google and Facebook panels are always hidden for contacts.
            holder.panelHasGoogle.setVisibility(View.GONE);
            holder.panelHasFacebook.setVisibility(View.GONE);
            // Overwrites the plain number set above with a highlighted copy, even when the mobile
            // panel is hidden.
            if(contact.getMobileNo() != null) {
                Spannable contactMobileSpan = new SpannableString(contact.getMobileNo());

                int searchStartPos = 0;
                int searchEndPos = 0;

                //Check if this needs to be searched!
                if(!this.searchText.equals("")){
                    searchStartPos = contactMobileSpan.toString().toLowerCase().indexOf(this.searchText.toLowerCase());
                    searchEndPos = searchStartPos + searchText.length();
                }
                if(searchStartPos < 0) {
                    searchStartPos = 0;
                    searchEndPos = 0;
                }
                contactMobileSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")),searchStartPos,searchEndPos,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                 holder.txtMobileNo.setText(contactMobileSpan);
            }

            //Mark the contact as checked when the role switch is touched
            holder.switchMemberRole.setOnTouchListener(new View.OnTouchListener() {
                // Only records that the user touched the switch. The role itself changes in the
                // checked-change listener.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    contact.setIsChecked(1);
                    return false;
                }
            });

            // Unlike the team-member listener, this one has no touch guard, so a setChecked from
            // getView also writes the role; the touch flag only decides whether the save button
            // appears.
            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switchView,boolean isChecked) {

                    if (isChecked) {
                        groupMemberSearchItem.setRole(2);
                    } else {
                        groupMemberSearchItem.setRole(1);
                    }
                    if (contact.getIsChecked() == 1 && txtChannelTeamName.getText().toString().length() > 0) {
                        //show save button
                        btnUpdateChannelGroup.setVisibility(View.VISIBLE);
                    }



                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Holds the row widgets of one inflated list item. As an inner class it reads the adapter's
     * teamService to set role captions once per row.
     */
    class GroupMemberAddViewHolder {
        private View row;
        private ImageView imgGroupMember;
        private TextView txtGroupMemberInit;
        private ImageView imgSelectedMember;
        private TextView txtMemberName;
        private TextView txtMemberPending;
        

        private LinearLayout panelHasMobile;
        private LinearLayout panelHasGoogle;
        private LinearLayout panelHasFacebook;
        private LinearLayout panelHasEmailChat;

        private TextView txtMobileNo;
        private TextView txtEmailChatId;
        private TextView txtGoogleEmailId;
        private TextView txtFacebookEmailId;
        private ImageView sepMemberListItem;

        //Panel for owner
        private LinearLayout panelTeamOwner;
        private LinearLayout panelMemberRole;
        private SwitchCompat switchMemberRole;
        private TextView labelRoleMember;
        private TextView labelRoleAdmin;
        private ImageView imgRoleMember;
        private ImageView imgTeamOwnerRole;
        private TextView labelMemberRoleOwner;

        /**
         * Looks up every widget in the row and applies service-specific captions. getView later
         * overrides panel visibility depending on selection.
         */
        public GroupMemberAddViewHolder(View row){
            this.row = row;

            imgGroupMember = row.findViewById(R.id.imgGroupMember);
            txtGroupMemberInit = row.findViewById(R.id.txtGroupMemberInit);
            imgSelectedMember = row.findViewById(R.id.imgSelectedMember);
            txtMemberName = row.findViewById(R.id.txtMemberName);
            txtMemberPending = row.findViewById(R.id.txtMemberPending);

            panelHasMobile = row.findViewById(R.id.panelHasMobile);
            panelHasGoogle = row.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = row.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = row.findViewById(R.id.panelHasEmailChat);

            txtMobileNo = row.findViewById(R.id.txt_contact_number);
            txtEmailChatId = row.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = row.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = row.findViewById(R.id.txtFacebookEmailId);
            sepMemberListItem = row.findViewById(R.id.sepMemberListItem);

            //Get the design panels
            panelTeamOwner = row.findViewById(R.id.panelTeamOwner);
            panelMemberRole = row.findViewById(R.id.panelMemberRole);
            switchMemberRole = row.findViewById(R.id.switchMemberRole);
            labelRoleMember = row.findViewById(R.id.labelRoleMember);
            labelRoleAdmin = row.findViewById(R.id.labelRoleAdmin);
            imgRoleMember = row.findViewById(R.id.imgRoleMember);
            imgTeamOwnerRole = row.findViewById(R.id.imgTeamOwnerRole);
            labelMemberRoleOwner = row.findViewById(R.id.labelMemberRoleOwner);

            //adjust label according to the context
            if(teamService == 4){
                // Service 4 has only a fixed admin badge with no member/admin switch.
                panelTeamOwner.setVisibility(View.VISIBLE);
                panelMemberRole.setVisibility(View.GONE);

                imgTeamOwnerRole.setImageResource(R.drawable.ic_admin);
                if (teamService == 4) {
                    labelMemberRoleOwner.setText("Circle\nAdmin");
                }
            }else {
                // Both panels start visible, so the captions are in place before getView decides
                // which panel a selected row actually shows.
                panelTeamOwner.setVisibility(View.VISIBLE);
                panelMemberRole.setVisibility(View.VISIBLE);
                
                if (teamService == 1) {
                    labelRoleMember.setText("Chat Support\nMember");
                    labelRoleAdmin.setText("Chat Support\nAdmin");
                } else if (teamService == 2) {
                    labelRoleMember.setText("Call Support\nMember");
                    labelRoleAdmin.setText("Call Support\nAdmin");
                } else if (teamService == 3) {
                    labelRoleMember.setText("Board\nPublisher");
                    labelRoleAdmin.setText("Board\nAdmin");
                } else if (teamService == 5) {
                    labelRoleMember.setText("Tracker\nPublisher");
                    labelRoleAdmin.setText("Tracker\nAdmin");
                } else if (teamService == 6) {
                    labelRoleMember.setText("Sports\nManager");
                    labelRoleAdmin.setText("Sports\nAdmin");
                }
            }
        }
    }

    /**
     * Rebuilds the strip adapter from scratch on each call, passing the shared selection list and
     * this adapter, or hides the panel when nothing is selected.
     */
    public void updateSelectionToolbar(){
        if(selMembers != null && selMembers.size() > 0){
            //Display panel
            this.panelGroupSelection.setVisibility(LinearLayout.VISIBLE);
           
            //Set the adapter
            teamSelectMemberListAdapter = new TeamSelectMemberListAdapter(mContext,selMembers,loggedInUserId,contactDAO,
                    teamAddMemberStickyListAdapter);
            listSelMembers.setAdapter(teamSelectMemberListAdapter);
            
        }else{
            //Hide panel!
            panelGroupSelection.setVisibility(LinearLayout.GONE);
        }
    }
    
    /**
     * Reveals save only when the team-name field has text, the same rule used after selection and
     * role changes.
     */
    public void showUpdate(){
        if(this.txtChannelTeamName.getText().toString().length() > 0 )
            //show save button
            btnUpdateChannelGroup.setVisibility(View.VISIBLE);
    }
   
    /**
     * True adds the item, and for a group-type-0 item also removes it from the deleted list. False
     * removes the item, and for type 0 records it as deleted. Items of other types are never
     * tracked as deleted.
     */
    public void updateSelection(boolean action,RapoTeamMemberSearchItem selGroupMemberSearchItem){
        if(action){
            //Add as selected
            Log.d("@GroupSelAdapter","Member added");
            // Guarded so repeated selection of an equal item does not create duplicates in the
            // strip.
            if(!selMembers.contains(selGroupMemberSearchItem))
                selMembers.add(selGroupMemberSearchItem);

            if(selGroupMemberSearchItem.getType() == 0) {
                if (delMembers.contains(selGroupMemberSearchItem))
                    delMembers.remove(selGroupMemberSearchItem);
            }
        }else{
            //Delete as selected
            Log.d("@GroupSelAdapter","Contact removed");
            if(selGroupMemberSearchItem.getType() == 0) {
                if (!delMembers.contains(selGroupMemberSearchItem))
                    delMembers.add(selGroupMemberSearchItem);
            }
            // Removes the first equal entry. An item that was not selected leaves the list
            // unchanged.
            selMembers.remove(selGroupMemberSearchItem);
        }
       
        // Save appears after any toggle as long as a name exists; the later refresh and strip
        // rebuild show the new state.
        if(this.txtChannelTeamName.getText().toString().length() > 0 )
            //show save button
            btnUpdateChannelGroup.setVisibility(View.VISIBLE);
        
        //Refresh the adapter
        notifyDataSetChanged();
       
        //Update the GroupSelection toolbar
        updateSelectionToolbar();
    }

    /**
     * Swaps in a new selection list without refreshing rows or the strip, so callers need to
     * trigger those themselves.
     */
    public void updateSelectionContacts(List<RapoTeamMemberSearchItem> members){
        selMembers = members;
    }

    /**
     * Replaces the list instead of emptying it, so lists the caller obtained earlier keep their
     * old contents. The deleted list and the strip are left untouched.
     */
    public void clearSelections(){
        selMembers = new ArrayList<>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so callers see later changes.
     */
    public List<RapoTeamMemberSearchItem> getSelectedGroupMembers(){
        return selMembers;
    }
    /**
     * Adds an absent item and rebuilds the strip. The rows are not refreshed here, so a visible
     * row may keep its old unselected look until the next refresh.
     */
    public void addTeamMember(RapoTeamMemberSearchItem teamMemberSearchItem){
        if(!selMembers.contains(teamMemberSearchItem)){
            selMembers.add(teamMemberSearchItem);
            //Update the selection tool bar
            updateSelectionToolbar();
        }
    }

    //Get the deleted members
    public List<RapoTeamMemberSearchItem> getDeletedGroupMembers(){
        // Returns the live list of group-type-0 items that were deselected, for the caller to act
        // on when saving.
        return delMembers;
    }
    
    
    /**
     * No sections are exposed, and both position mappings return their argument unchanged.
     */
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

    /**
     * Holds the count, title and icon views of a group header, reused through the view tag in
     * getHeaderView.
     */
    class ContactHeaderViewHolder {
        public TextView count;

        public TextView name;

        public ImageView image;

        public RelativeLayout headerView;

        public ContactHeaderViewHolder(View headerView) {
            count = (TextView) headerView.findViewById(R.id.count_view);
            name = (TextView) headerView.findViewById(R.id.title_view);
            image = (ImageView) headerView.findViewById(R.id.thumbnail);
            RelativeLayout layout = (RelativeLayout) headerView.findViewById(R.id.header);
        }
    }

    /**
     * Builds running totals in listGroupList order. For example, counts 3, 2 and 4 give 3, 5 and
     * 9. An empty group list gives an empty array, and any later lookup then throws inside
     * getView's try block.
     */
    private long[] getGroupCounts(){
        long[] groupCnts = new long[this.listGroupList.size()];
        long prevCount = 0;
        for(int i=0;i < this.listGroupList.size();i++){
            prevCount += this.listGroupList.get(i).getCount();
            groupCnts[i] = prevCount;
        }
        return groupCnts;
    }
}
