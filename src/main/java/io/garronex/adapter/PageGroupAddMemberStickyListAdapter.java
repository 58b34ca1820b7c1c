/*
 * Drives a grouped member picker in a dialog: a sticky-header list of items, each either a team
 * member (item type 1) or a contact (item type 2), split into groups by a numeric type that picks
 * the header. Tapping a row toggles it in a shared selection list. Each toggle redraws the rows
 * and rebuilds a horizontal strip of selected members in the dialog. Items of group type 0 that
 * are deselected are also recorded in a separate removal list, which callers read back alongside
 * the selection. The dialog views must already contain the toolbar widgets, since the constructor
 * looks them up and draws the strip at once.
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
import io.garronex.model.ChannelGroup;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamMemberSearchItem;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Headers come from getHeaderId and getHeaderView through the sticky-headers interface; the
 * section indexer reports no sections and maps positions one to one.
 */
public class PageGroupAddMemberStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * Replaced with a new instance on every toolbar refresh that has a selection, and handed this
     * adapter so the strip can call back into it.
     */
    private PageGroupSelectMemberListAdapter pageGroupSelectMemberListAdapter;
    /**
     * Items currently chosen; checked with contains, so matching relies on TeamMemberSearchItem
     * equality.
     */
    private List<TeamMemberSearchItem> selMembers = new ArrayList<>();
    /**
     * Holds group-type-0 items the user deselected; re-selecting one takes it back out.
     */
    private List<TeamMemberSearchItem> delMembers = new ArrayList<>();
    private Context mContext=null;
    private PageGroupAddMemberStickyListAdapter pageGroupAddMemberStickyListAdapter;
    /**
     * Row palette; entries go through Color.parseColor, so each must be a colour string it
     * accepts.
     */
    private String[] colors;
    List<TeamMemberSearchItem> groupMemberList;
    List<ListGroup> listGroupList;
    private String searchText;
    /**
     * Running totals of group sizes from getGroupCounts, used to spot the last row of each group.
     */
    private long[] groupCounts;
    private String loggedInUserId;
    private ContactDAO contactDAO;
    private View dialogView;

    private RecyclerView listSelMembers;
    private LinearLayout panelGroupSelection;
    private ImageView btnClearSearch;

    private ImageView btnUpdateChannelGroup;

    /**
     * Only the listed fields are wired up here; the toolbar is drawn at the end, so dialogView
     * must already hold btnClearSearch, panelGroupSelection and listSelMembers.
     */
    public PageGroupAddMemberStickyListAdapter(Context context, List<TeamMemberSearchItem> groupMemberList, List<ListGroup> listGroupList, String searchText, List<TeamMemberSearchItem> updateMembers, String loggedInUserId,
                                               ContactDAO contactDAO, View dialogView, ImageView btnUpdateChannelGroup, PageTeam group,
                                               List<ChannelGroup> channelGroupObj, ChannelPageGroupListAdapter channelPageGroupListAdapter, int[] idxSchools) {

        this.mContext     = context;
        pageGroupAddMemberStickyListAdapter=this;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.groupMemberList = groupMemberList;
        this.listGroupList = listGroupList;
        this.searchText = searchText;
        // Depends only on listGroupList, so it must be assigned first; the totals are not
        // recomputed if the groups change later.
        this.groupCounts = getGroupCounts();
        // The caller's list is kept by reference, so every later add or remove here changes that
        // same list.
        this.selMembers = updateMembers;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.dialogView = dialogView;
        this.btnUpdateChannelGroup = btnUpdateChannelGroup;

        btnClearSearch = (ImageView) dialogView.findViewById(R.id.btnClearSearch);
        panelGroupSelection = (LinearLayout) dialogView.findViewById(R.id.panelGroupSelection);
        listSelMembers = (RecyclerView) dialogView.findViewById(R.id.listSelMembers);
        listSelMembers.setLayoutManager(new LinearLayoutManager(this.mContext, LinearLayoutManager.HORIZONTAL, false));

        // Shows the strip at once when updateMembers already has entries, otherwise hides it and
        // the update button.
        updateSelectionToolbar();

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ContactHeaderViewHolder holder;
        if (convertView == null) {
            holder = new ContactHeaderViewHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_header, parent, false);
            holder.headerView = (RelativeLayout) convertView.findViewById(R.id.header);
            holder.image     = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.count     = (TextView) convertView.findViewById(R.id.count_view);
            holder.name      = (TextView) convertView.findViewById(R.id.title_view);

            convertView.setTag(holder);
        } else {
            holder = (ContactHeaderViewHolder) convertView.getTag();
        }
        ListGroup listGroupTmp = null;
        // Takes the first group whose type equals the row's type; if none matches, the recycled
        // header keeps whatever it last showed.
        for(int i=0; i<listGroupList.size();i++){
            if(listGroupList.get(i).getType()==groupMemberList.get(position).getType()){
                listGroupTmp = listGroupList.get(i);
                break;
            }
        }
        if(listGroupTmp!=null){
            // Only types 0, 1 and 2 get an icon; any other type leaves the previous image in
            // place.
            if(listGroupTmp.getType()==0){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_group));
            } else  if(listGroupTmp.getType()==1){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else  if(listGroupTmp.getType()==2){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            }

            holder.name.setText(listGroupTmp.getGroupTitle());
            holder.count.setText(String.valueOf(listGroupTmp.getCount()));
        }
        return convertView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GroupMemberAddViewHolder holder;
        try{
            // A new row is inflated on every call and convertView is ignored, so no view holder is
            // reused.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_group_add_member_list_item2, parent, false);

            holder = new GroupMemberAddViewHolder(convertView);

            TeamMemberSearchItem currItem = groupMemberList.get(position);

            String userName = "";
            String memberRapoId = null;
            // Item type 1 reads a TeamMember and type 2 a Contact; any other value leaves the name
            // empty.
            if(currItem.getItemType()==1){
                buildChannelMemberRow(holder, currItem, position);

                userName = currItem.getGroupMember().getName();
                memberRapoId = currItem.getGroupMember().getRapoId();
            } else if(currItem.getItemType()==2){
                buildContactRow(holder, currItem, position);
                userName = currItem.getContact().getDispName();
                memberRapoId = currItem.getContact().getRapoUserId();
            }

            // The suffix is added before highlighting, so a search can match inside "(You)" as
            // well.
            if(memberRapoId!=null && memberRapoId.equals(loggedInUserId)){
                userName = userName + "(You)";
            }

            Spannable wordtoSpan = new SpannableString(userName);

            int start = 0;
            int end = 0;

            // Case-insensitive match, e.g. name "Anna Bell" and search "bel" gives start 5, end 8,
            // so characters 5 to 7 are coloured.
            if(!searchText.equals("")) {
                start = wordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                end = start + searchText.length();
            }

            // No match (indexOf gives -1) becomes an empty 0..0 span, which colours nothing; an
            // empty search does the same.
            if(start<0){
                start=0;
                end=0;
            }

            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtMemberName.setText(wordtoSpan);

            if ((selMembers!=null) && selMembers.contains(currItem)) {
                holder.imgSelectedMember.setVisibility(View.VISIBLE);
            } else {
                holder.imgSelectedMember.setVisibility(View.GONE);
            }

            holder.row.setTag(position);
            holder.imgSelectedMember.setTag(position);

            // hide the separator on the last row of a group
            if (groupCounts[currItem.getType()] == position + 1) {
                // Reached when the running total at index getType() equals position + 1; e.g.
                // group counts 3, 5, 2 give totals 3, 8, 10, so a type-1 item at position 7 hides
                // its separator.
                holder.sepMemberListItem.setVisibility(View.GONE);
            } else {
                holder.sepMemberListItem.setVisibility(View.VISIBLE);
            }

            // The click reads the item again by position, so it acts on whatever sits there when
            // tapped.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeamMemberSearchItem currItem = groupMemberList.get(position);

                    if (currItem != null) {
                        // Toggle: an item not yet chosen is added, one already chosen is removed.
                        boolean isSelected = !selMembers.contains(currItem);
                        updateSelection(isSelected, currItem);
                    }
                }
            });
        } catch (Exception e){
            // Any failure while filling the row is printed, and the partly filled inflated row is
            // still returned.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Fills the avatar from the member's logo, or else shows two-letter initials on a tinted
     * background.
     */
    private void buildChannelMemberRow(GroupMemberAddViewHolder holder, TeamMemberSearchItem currItem, int position){
        try{
            TeamMember teamMember = currItem.getGroupMember();

            // A logo one pixel wide or less counts as missing and falls through to initials.
            if(teamMember.getLogo()!=null && teamMember.getLogo().getWidth()>1){
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);

                holder.imgGroupMember.setImageBitmap(teamMember.getLogo());
            } else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);

                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(teamMember.getName()));

                // Wraps the position into the palette, e.g. 10 colours and position 23 pick
                // colors[3].
                if (position >= colors.length) {
                    position = position % colors.length;
                }

                // A non-empty colour code on the member wins over the palette colour.
                if (teamMember.getColorCode() != null && !teamMember.getColorCode().equals("")) {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(teamMember.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same avatar rules as member rows, plus mobile and email lines with the search match
     * highlighted.
     */
    private void buildContactRow(GroupMemberAddViewHolder holder, TeamMemberSearchItem currItem, int position){
        try{
            Contact contact = currItem.getContact();

            // For status 0 only the default profile bitmap is set; which of image or initials is
            // visible stays as inflated.
            if (contact.getUpdateStatus()==0) {

                holder.imgGroupMember.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            } else if(contact.getPhotoThumbnail()!=null && contact.getPhotoThumbnail().getWidth()>1){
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

            // The mobile panel shows for contacts logged in on mobile or of contact type 3.
            if(contact.getHasMobileLoggedIn()==1 || contact.getType()==3){

                holder.panelHasMobile.setVisibility(View.VISIBLE);
                holder.txtMobileNo.setText(contact.getMobileNo());
            } else {

                holder.panelHasMobile.setVisibility(View.GONE);
            }

            // The email is highlighted with the same match rule as the name; a null email leaves
            // the panel visible with its inflated text.
            if(contact.getHasEmailChat()==1){
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                if(contact.getEmail()!=null) {

                    Spannable wordtoSpan = new SpannableString(contact.getEmail());

                    int start = 0;
                    int end = 0;

                    if(!searchText.equals("")) {
                        start = wordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        end = start + searchText.length();
                    }

                    if(start<0){
                        start=0;
                        end=0;
                    }

                    wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.txtEmailChatId.setText(wordtoSpan);
                }
            } else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }

            // Google and Facebook panels are hidden for every contact row.
            holder.panelHasGoogle.setVisibility(View.GONE);
            holder.panelHasFacebook.setVisibility(View.GONE);

            //when search item found from mobile
            if(contact.getMobileNo()!=null){
                // Runs whenever a number exists, replacing the plain text set above with the
                // highlighted one, even if the mobile panel is hidden.
                Spannable wordtoSpan = new SpannableString(contact.getMobileNo());

                int start = 0;
                int end = 0;

                if(!searchText.equals("")) {
                    start = wordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    end = start + searchText.length();
                }

                if(start<0){
                    start=0;
                    end=0;
                }

                wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.txtMobileNo.setText(wordtoSpan);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's child views once per inflated row; getView builds a fresh one on every
     * call.
     */
    class GroupMemberAddViewHolder {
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

        /**
         * Looks up every child by ID; the mobile number text uses the txt_contact_number ID.
         */
        public GroupMemberAddViewHolder(View view) {
            this.row = view;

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
        }
    }

    /**
     * Header parts filled by getHeaderView; headerView is stored but not otherwise used here.
     */
    class ContactHeaderViewHolder{
        public RelativeLayout headerView;
        public TextView count;
        public TextView name;
        public ImageView image;

    }

    /**
     * Re-derives strip visibility from selMembers, so call it after any change to the selection.
     */
    public void updateSelectionToolbar() {
        if (selMembers != null && selMembers.size() > 0) {
            panelGroupSelection.setVisibility(View.VISIBLE);
            // A fresh strip adapter is built over the same selMembers list each time rather than
            // refreshing the old one.
            pageGroupSelectMemberListAdapter = new PageGroupSelectMemberListAdapter(mContext, selMembers, loggedInUserId, contactDAO, pageGroupAddMemberStickyListAdapter);
            listSelMembers.setAdapter(pageGroupSelectMemberListAdapter);
        } else {
            // With nothing selected, the update button is hidden as well as the strip.
            panelGroupSelection.setVisibility(View.GONE);
            btnUpdateChannelGroup.setVisibility(View.GONE);
        }
    }

    public void showUpdate(){
        btnUpdateChannelGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Adds or removes one item, keeps the removal list in step for group type 0, then refreshes
     * the rows and the strip.
     */
    public void updateSelection(boolean isSelected, TeamMemberSearchItem selContact) {
        if (isSelected) {
            Log.d("@GroupSelAdapter", "Member added");
            // The contains check stops duplicates when the same item is selected twice.
            if (!selMembers.contains(selContact)) {
                selMembers.add(selContact);
            }
            if(selContact.getType()==0) {
                if (delMembers.contains(selContact)) {
                    delMembers.remove(selContact);
                }
            }
        } else {
            Log.d("@GroupSelAdapter", "Contact removed");
            // Only group type 0 deselections are recorded for removal; other types are simply
            // dropped from the selection.
            if(selContact.getType()==0) {
                if (!delMembers.contains(selContact)) {
                    delMembers.add(selContact);
                }
            }
            // Runs after the removal-list update; removing an item that is not selected changes
            // nothing.
            selMembers.remove(selContact);
        }

        // Shown on every toggle, but updateSelectionToolbar runs last and hides it again if the
        // selection became empty.
        btnUpdateChannelGroup.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
        updateSelectionToolbar();
    }

    /**
     * Swaps the list reference only; neither the rows nor the strip are redrawn until a later
     * notify or toolbar refresh.
     */
    public void updateSelectionContacts(List<TeamMemberSearchItem> contacts){
        this.selMembers = contacts;
    }

    /**
     * Starts a new empty list, so a list passed in earlier is left as it was; the strip and the
     * removal list are not touched.
     */
    public void clearSelections() {
        selMembers = new ArrayList <>();
        Log.d("@GroupSelAdap", "Clear selections!!!");
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes by the caller show up in this adapter.
     */
    public List<TeamMemberSearchItem> getSelectedGroupMembers() {
        return selMembers;
    }

    /**
     * Adds without redrawing the rows, so a row's check mark only updates on the next notify; the
     * strip is rebuilt.
     */
    public void addGroupMember(TeamMemberSearchItem currItem){
        if(!selMembers.contains(currItem)){
            selMembers.add(currItem);
            updateSelectionToolbar();
        }
    }

    /**
     * Returns the live removal list, filled only by deselecting group-type-0 items.
     */
    public List<TeamMemberSearchItem> getDeletedGroupMembers() {
        return delMembers;
    }

    @Override
    public long getHeaderId(int position) {
        // items with the same type share one header
        return  groupMemberList==null?0:groupMemberList.get(position).getType();
    }

    @Override
    public int getCount() {
        return groupMemberList==null?0:groupMemberList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupMemberList==null?null:groupMemberList.get(position);
    }

    /**
     * An empty section array, with the identity mappings below, leaves fast-scroll without section
     * labels.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    // running totals of the group sizes
    private long[] getGroupCounts(){
        // Index i matches the position of the group in listGroupList, and getView indexes it with
        // the item's type.
        long[] counts = new long[listGroupList.size()];
        long total = 0;

        for(int i=0; i<listGroupList.size(); i++){
            // Adds each group's count in order, e.g. counts 4 and 6 give totals 4 and 10.
            total = total + listGroupList.get(i).getCount();
            counts[i] = total;
        }

        return counts;
    }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * Identity mapping; with no sections these values are not used for labels.
     */
    @Override
    public int getPositionForSection(int section) {  return section; }

    @Override
    public int getSectionForPosition(int position) { return position; }
}
