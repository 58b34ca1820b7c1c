/*
 * Lists contacts under sticky group headers and lets the user pick team members from them. Each
 * row's type picks its header group from rapoTypeList, and rows of type 3 cannot be picked.
 * Tapping a selectable row toggles it in selMembers through updateSelection, which redraws the
 * list and rebuilds the horizontal strip of chosen members in the host view; addTeamMember adds to
 * the same list from outside. selMembers is shared with each TeamMemberSelectListAdapter built
 * here, and the role switch writes role 1 or 2 straight into the row's Contact.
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
import android.widget.Button;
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
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannelTeam;
import io.garronex.util.Helper;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddTeamMemberStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private Context mContext;
    private List<Contact> mListData;
    private List<ListGroup> rapoTypeList;
    private List<Contact> selMembers;
    private String[] colors;

    private String searchText = "";
    /**
     * Running totals of the group counts in rapoTypeList, computed once in the constructor;
     * getView compares them with row positions to hide the separator under each group's last row.
     */
    private long[] groupCounts;
    /**
     * Reference to this adapter, handed to each TeamMemberSelectListAdapter created in
     * updateSelectionToolbar.
     */
    AddTeamMemberStickyListAdapter  addTeamMemberStickyListAdapter;

    /**
     * These three views are looked up in the host view given to the constructor; the update button
     * and the selection panel are shown or hidden as selMembers changes.
     */
    private ImageView btnUpdateChannelTeam;
    private LinearLayout panelTeamMemberSelection;
    private RecyclerView listSelMembers;
    private TeamMemberSelectListAdapter teamMemberSelectListAdapter;

    private RapoChannelMemberTeamWithRoleAdapter.MemberTeamRoleHandler memberTeamRoleHandler =  new RapoChannelMemberTeamWithRoleAdapter.MemberTeamRoleHandler() {
    @Override
    public void onSelect(RapoChannelTeam rapoChannelTeam, Contact contact) {

    }

    @Override
    public void onRoleChange(RapoChannelTeam rapoChannelTeam, Contact contact) {

    }
};

    private View addMemberView;


    /**
     * The view must contain btnUpdateChannelTeam, panelTeamMemberSelection and listSelMembers, and
     * searchText must not be null because getView calls equals on it. Group counts are taken once
     * here, so later changes to the counts in rapoTypeList are not seen by the separator logic.
     */
    public AddTeamMemberStickyListAdapter(Context mContext,
                                          List<Contact> mListData, List<ListGroup> rapoTypeList,
                                          List<Contact> selMembers, String searchText , View view) {
        this.mContext = mContext;
        colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.mListData = mListData;
        this.rapoTypeList = rapoTypeList;
        this.searchText = searchText;
        this.selMembers = selMembers;
        groupCounts = getGroupCounts();

        addTeamMemberStickyListAdapter=this;

        btnUpdateChannelTeam=(ImageView) view.findViewById(R.id.btnUpdateChannelTeam);
        panelTeamMemberSelection=(LinearLayout) view.findViewById(R.id.panelTeamMemberSelection);
        listSelMembers=(RecyclerView)view.findViewById(R.id.listSelMembers);

        // Selected members are laid out in a single horizontal row.
        listSelMembers.setLayoutManager(new LinearLayoutManager(this.mContext, LinearLayoutManager.HORIZONTAL, false));


    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        // Set up the ViewHolder.
        final ContactHeaderViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.group_header, parent, false);
            holder = new ContactHeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactHeaderViewHolder) convertView.getTag();
        }

        // Finds the first group whose type equals the row's type; with no match the header view is
        // returned without being rebound.
        ListGroup group = null;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            if (rapoTypeList.get(i).getType() == mListData.get(position).getType()) {
                group = rapoTypeList.get(i);
                break;
            }
        }
        if (group != null) {

            // Types 1 to 4 each pick a header icon; any other type leaves the image as it was.
            if (group.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            } else if (group.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if(group.getType() ==3){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            } else if(group.getType()==4 ){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),  R.drawable.ic_people_on_group));
            }

            holder.name.setText(group.getGroupTitle());
            // The header shows the count stored on the group, not the number of rows of that type
            // in mListData.
            holder.count.setText(String.valueOf(group.getCount()));

        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The library starts a new header wherever this id changes between neighbouring rows, so
        // each type forms one section only while its rows stay together in mListData.
        if (mListData == null) return 0;
        return mListData.get(position).getType();
    }

    @Override
    public int getCount() {
        if (mListData == null) return 0;
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        if (mListData == null) return null;
        return mListData.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {

            // Set up the ViewHolder.
            final ContactViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.team_member_row, parent, false);
                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            final Contact contact = mListData.get(position);

            // Type 3 entries are phone book contacts and cannot be selected
            if (contact.getType() == 3) {
                holder.imgSelectedMember.setVisibility(View.GONE);
            } else {
                holder.imgSelectedMember.setVisibility(View.VISIBLE);
            }

            // contains relies on Contact equality; a selected row shows the filled tick and the
            // role panel, any other shows the gray tick and hides the panel.
            if (selMembers != null && selMembers.contains(contact)) {
                holder.imgSelectedMember.setImageResource(R.drawable.ic_ok);
                holder.panelMemberRole.setVisibility(View.VISIBLE);
            } else {
                holder.imgSelectedMember.setImageResource(R.drawable.ic_ok_gray);
                holder.panelMemberRole.setVisibility(View.GONE);
            }

            // Detach the recycled row's listener so setChecked does not change the previous contact's role
            holder.switchMemberRole.setOnCheckedChangeListener(null);
            // Role 2 maps to the switch's on state; any other role shows it off.
            if (contact.getRole() == 2) {
                holder.switchMemberRole.setChecked(true);
            } else {
                holder.switchMemberRole.setChecked(false);
            }


            // Photo choice: update status 0 shows the stock profile image; otherwise a thumbnail
            // wider than 1 pixel is used; otherwise the initials badge is shown and tinted.
            if(contact.getUpdateStatus()==0)
            {
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            }
            else if(contact.getPhotoThumbnail()!=null && contact.getPhotoThumbnail().getWidth()>1)
            {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());
            }
            else {

                holder.txtImgDefault.setVisibility(View.VISIBLE);
                holder.txtImgDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));

                // Same result as position modulo colors.length; with 10 colors, position 13 gives
                // 3, so badges cycle through the palette.
                int defaultColorIndex = position < colors.length ? position : position%colors.length;
                Log.d("@ContactsLIS", "Contact Color CODE:"+contact.getColorCode());
                // A stored color code wins over the palette. Color.parseColor throws on a
                // malformed code, and the outer catch then leaves the row partly bound.
                if(contact.getColorCode()!=null && !contact.getColorCode().equals(""))
                {
                    holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                }
                else
                {
                    holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(colors[defaultColorIndex]), PorterDuff.Mode.SRC);
                }
            }

            // Phone book contacts of type 3 show the mobile panel whatever their login flag.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            if (contact.getEmail() != null && !contact.getEmail().equals("")) {
                {
                    holder.panelHasEmail.setVisibility(View.VISIBLE);


                    Spannable WordtoSpan = new SpannableString(contact.getEmail());

                    // Highlights the first case-insensitive match of searchText; an empty search
                    // or no match leaves an empty 0 to 0 span, which colors nothing.
                    int iStartPos = 0;
                    int iEndPos = 0;
                    if (!searchText.equals("")) {
                        iStartPos = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        iEndPos = iStartPos + searchText.length();
                    }
                    if (iStartPos < 0) {
                        iStartPos = 0;
                        iEndPos = 0;
                    }
                    WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), iStartPos, iEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    holder.txtEmailChatId.setText(WordtoSpan);
                }

            } else {
                holder.txtEmailChatId.setText("");
                holder.panelHasEmail.setVisibility(View.GONE);
            }




            // Status sets the ring behind the photo: 0 none, 1 away, 2 or 3 live; other values
            // keep the recycled background.
            if (contact.getStatus() == 0) {
                holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
            } else if (contact.getStatus() == 2 || contact.getStatus() == 3) {
                holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
            } else if (contact.getStatus() == 1) {
                holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
            }
            Log.d("@MemberDebug", searchText + "###" + contact.getDispName());
            Spannable WordtoSpan = new SpannableString(contact.getDispName());

            // Same highlighting for the name: with searchText "an" and name "Daniel", indexOf on
            // the lowercased text gives 1, so characters 1 to 3 are colored.
            int iStartPos = 0;
            int iEndPos = 0;
            if (!searchText.equals("")) {
                iStartPos = WordtoSpan.toString().toLowerCase().indexOf(searchText.toLowerCase());
                iEndPos = iStartPos + searchText.length();
            }
            if (iStartPos < 0) {
                iStartPos = 0;
                iEndPos = 0;
            }
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), iStartPos, iEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtName.setText(WordtoSpan);


            // When searchText is empty, the 0/0 offsets left from the name are reused. A null
            // number clears the text.
            if (contact.getMobileNo() != null) {
                Spannable WordtoSpanMobile = new SpannableString(contact.getMobileNo());
                if (!searchText.equals("")) {
                    iStartPos = WordtoSpanMobile.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    iEndPos = iStartPos + searchText.length();
                }
                if (iStartPos < 0) {
                    iStartPos = 0;
                    iEndPos = 0;
                }
                WordtoSpanMobile.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), iStartPos, iEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMobileNo.setText(WordtoSpanMobile);

            } else {
                holder.txtMobileNo.setText("");
            }


            // The invite button shows only for types other than 1 and 2; its click listener below
            // does nothing.
            if (contact.getType() == 2) {
                holder.btnInvite.setVisibility(View.GONE);
            } else if (contact.getType() == 1) {
                holder.btnInvite.setVisibility(View.GONE);
            } else {
                holder.btnInvite.setVisibility(View.VISIBLE);
            }
            // Both the row and its invite button carry the bound Contact as their tag.
            holder.row.setTag(contact);
            holder.btnInvite.setTag(contact);

            // The running total stored at the index of the contact's group in rapoTypeList is
            // compared with the 1-based position. When they match, the row counts as the last of
            // its group and loses its separator. A type with no group keeps the separator.
            int groupIndex = -1;
            for (int i = 0; i < rapoTypeList.size(); i++) {
                if (rapoTypeList.get(i).getType() == contact.getType()) {
                    groupIndex = i;
                    break;
                }
            }
            // With group counts 3 and 2, groupCounts is {3, 5}, so the rows at positions 2 and 4
            // hide their separator and all others show it.
            if (groupIndex >= 0 && groupIndex < groupCounts.length && groupCounts[groupIndex] == position + 1) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }


            if(contact.getType()!=3){

                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reads the contact again by the captured position instead of the row's
                        // tag, then flips its membership; selMembers must not be null here.
                        Contact contact = mListData.get(position);
                        if (contact == null) return;

                        boolean newChecked = !selMembers.contains(contact);

                        updateSelection(newChecked, contact);
                    }
                });
            } else {
                // A recycled row must not keep the listener of a selectable contact
                holder.row.setOnClickListener(null);
            }

            holder.btnInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Attached only after setChecked above, so binding does not fire it; a user toggle
            // writes role 2 when on and 1 when off onto this row's contact.
            holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked){
                        contact.setRole(2);
                    }else{
                        contact.setRole(1);
                    }


                }
            });


        }catch(Exception e){
            // Any failure while binding is logged and the view is returned as far as it got bound.
            e.printStackTrace();
        }

        return convertView;

    }


    /**
     * Adds the contact if absent or removes it, then shows the update button, redraws rows so
     * ticks and role panels match, and rebuilds the selection strip. selMembers must be non-null,
     * and removal relies on Contact equality.
     */
    public void updateSelection(boolean newChecked, Contact contact){


        if (newChecked) {
            Log.d("@MemberSelAdapter","Member added");
            if(!selMembers.contains(contact)){
                selMembers.add(contact);
            }
        } else {
            Log.d("@MemberSelAdapter","Contact removed");
            selMembers.remove(contact);
        }

        // Shown on every change, even when the list has just become empty.
        btnUpdateChannelTeam.setVisibility(View.VISIBLE);

        notifyDataSetChanged();

        // Runs after the button is shown, so an empty selection ends with the button hidden again.
        updateSelectionToolbar();

    }

    public void updateSelectionToolbar()
    {

        // A new TeamMemberSelectListAdapter is built on every call over the same selMembers list.
        // A null or empty list hides both the panel and the update button.
        if(selMembers!=null && selMembers.size()>0) {
            panelTeamMemberSelection.setVisibility(View.VISIBLE);
            teamMemberSelectListAdapter = new TeamMemberSelectListAdapter(mContext, selMembers, addTeamMemberStickyListAdapter);
            listSelMembers.setAdapter(teamMemberSelectListAdapter);
        }
        else
        {


            panelTeamMemberSelection.setVisibility(View.GONE);
            btnUpdateChannelTeam.setVisibility(View.GONE);

        }


    }

    /**
     * Adds only when absent. Unlike updateSelection it neither redraws the rows nor shows the
     * update button; it only rebuilds the selection strip.
     */
    public void addTeamMember(Contact contact){


        if(!selMembers.contains(contact)){
            selMembers.add(contact);
            updateSelectionToolbar();
        }

    }


    /**
     * Returns the list held by this adapter, so changes made by callers show up in the rows on the
     * next redraw.
     */
    public List<Contact> getSelMembers() {
        return selMembers;
    }

    public TeamMemberSelectListAdapter getTeamMemberSelectListAdapter() {
        return teamMemberSelectListAdapter;
    }

    /**
     * No sections are offered, and the two mapping methods below return the index they are given.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    /**
     * Caches a row's subviews once per inflated row; it is stored as the row's tag and reused when
     * the row is recycled.
     */
    class ContactViewHolder {
        ImageView imgPhoto;
        TextView txtImgDefault;
        TextView txtName;
        LinearLayout panelHasMobile;
        LinearLayout panelHasGoogle;
        LinearLayout panelHasFacebook;
        LinearLayout panelHasEmail;
        TextView txtEmailChatId;
        TextView txtGoogleEmailId;
        TextView txtFacebookEmailId;
        TextView txtMobileNo;
        Button btnInvite;
        public ImageView separator;
        LinearLayout row;
        private LinearLayout panelMemberRole;
        public ImageView imgSelectedMember;
        private SwitchCompat switchMemberRole;


        public ContactViewHolder(View base) {
            this.row = (LinearLayout) base.findViewById(R.id.contactRow);
            this.imgPhoto = (ImageView) base.findViewById(R.id.img_contact);
            this.txtImgDefault = (TextView) base.findViewById(R.id.txtChannelPageInit);
            this.txtName = (TextView) base.findViewById(R.id.txt_contact_name);
            this.panelHasMobile = (LinearLayout) base.findViewById(R.id.panelHasMobile);
            this.panelHasGoogle = (LinearLayout) base.findViewById(R.id.panelHasGoogle);
            this.panelHasFacebook = (LinearLayout) base.findViewById(R.id.panelHasFacebook);
            this.panelHasEmail = (LinearLayout) base.findViewById(R.id.panelHasEmail);
            this.txtEmailChatId = (TextView) base.findViewById(R.id.txtEmailChatId);
            this.txtGoogleEmailId = (TextView) base.findViewById(R.id.txtGoogleEmailId);
            this.txtFacebookEmailId = (TextView) base.findViewById(R.id.txtFacebookEmailId);
            this.txtMobileNo = (TextView) base.findViewById(R.id.txt_contact_number);
            this.btnInvite = (Button) base.findViewById(R.id.btn_invite_contact);
            this.separator = (ImageView) base.findViewById(R.id.sepContactListItem);
            this.imgSelectedMember = (ImageView) base.findViewById(R.id.imgSelectedMember);
            this.panelMemberRole = (LinearLayout) base.findViewById(R.id.panelMemberRole);
            this.switchMemberRole = (SwitchCompat) base.findViewById(R.id.switchMemberRole);
        }

    }

    /**
     * Caches the header's count, title and icon views for reuse on recycled headers.
     */
    class ContactHeaderViewHolder {
        public TextView count;
        public TextView name;
        public ImageView image;
        public RelativeLayout headerView;

        public ContactHeaderViewHolder(View base) {
            this.count = (TextView) base.findViewById(R.id.count_view);
            this.name = (TextView) base.findViewById(R.id.title_view);
            this.image = (ImageView) base.findViewById(R.id.thumbnail);
            RelativeLayout header = (RelativeLayout) base.findViewById(R.id.header);
        }
    }


    /**
     * Prefix sums of the group counts: counts 3, 2 and 4 give {3, 5, 9}, the 1-based position of
     * each group's last row when mListData lists the groups in rapoTypeList order. An empty
     * rapoTypeList gives an empty array.
     */
    private long[] getGroupCounts() {
        long total = 0;
        long[] counts = new long[rapoTypeList.size()];
        for (int i = 0; i < rapoTypeList.size(); i++) {
            total += rapoTypeList.get(i).getCount();
            counts[i] = total;
        }
        return counts;
    }

}
