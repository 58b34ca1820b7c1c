/*
 * Renders a sticky-header list of contacts grouped by type, so the user can pick channel members,
 * mark them admin and view their team roles. The constructor stores the contacts, the groups and
 * the shared selection list, builds cumulative group totals, and binds the add button and the
 * selection strip from the parent view. Each row bind reflects membership in the selection list,
 * highlights the search text, and attaches a team-role adapter. Row taps go through
 * updateSelection, which edits the selection list, rebinds every row and rebuilds the horizontal
 * strip of chosen members.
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannelTeam;
import io.garronex.util.Helper;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddChannelMemberStickyListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

    /**
     * Contacts in display order; rows of one type must sit next to each other, because the header
     * id is the contact type.
     */
    private List<Contact> mListData;
    /**
     * Groups whose getCount values feed getGroupCounts and whose titles and counts fill the
     * headers.
     */
    private List<ListGroup> rapoTypeList;
    private Context mContext;
    /**
     * Running totals of group sizes, so the entry for a group is the position just past its last
     * row.
     */
    private long[] groupCounts;
    /**
     * Fallback background colours for the initials badge, read from the colors string array
     * resource.
     */
    private String[] colors;
    /**
     * Text highlighted in names, emails and mobile numbers; it is dereferenced with equals in
     * getView, so it must not be null.
     */
    private String searchText;

    /**
     * parentView must contain btnAddTeamMember, panelMemberSelection and listSelMembers; all three
     * are looked up once here and reused by the selection methods.
     */
    public AddChannelMemberStickyListAdapter(Context context, List<Contact> listData, List<ListGroup> rapoTypeList, List<Contact> selMembers, String searchText, View parentView) {
        this.mContext = context;
        colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.mListData = listData;
        this.rapoTypeList = rapoTypeList;
        this.searchText = searchText;
        this.selMembers = selMembers;
        // Computed after rapoTypeList is assigned, since getGroupCounts reads it.
        this.groupCounts = getGroupCounts();
        // Keeps a reference to this adapter so updateSelectionToolbar can hand it to the strip
        // adapter.
        addChannelMemberStickyListAdapter = this;
        this.btnAddPageMember = (ImageView) parentView.findViewById(R.id.btnAddTeamMember);
        panelMemberSelection = (LinearLayout) parentView.findViewById(R.id.panelMemberSelection);
        listSelMembers = (RecyclerView) parentView.findViewById(R.id.listSelMembers);
        // Chosen members scroll horizontally in the strip above the list.
        listSelMembers.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Refers to this instance; set in the constructor.
     */
    AddChannelMemberStickyListAdapter addChannelMemberStickyListAdapter;

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        ContactHeaderViewHolder holder;
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header, parent, false);
            holder = new ContactHeaderViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ContactHeaderViewHolder) view.getTag();
        }

        ListGroup group = null;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            if (rapoTypeList.get(i).getType() == mListData.get(position).getType()) {
                group = rapoTypeList.get(i);
                break;
            }

        }

        if (group != null) {
            if (group.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            } else if (group.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if (group.getType() == 3) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            } else if (group.getType() == 4) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_group));
            }
            holder.name.setText(group.getGroupTitle());
            holder.count.setText(String.valueOf(group.getCount()));
        }

        return view;
    }


    /**
     * Binds one contact row; any exception while binding is caught and printed, and convertView is
     * still returned.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {


            ContactViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                convertView = inflater.inflate(R.layout.add_channel_member_row, parent, false);

                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            // Every branch below sets state explicitly, because convertView may still show a
            // different contact.
            Contact contact = mListData.get(position);

            /*Contacts of type 3 get no selection tick*/
            if (contact.getType() == 3) {
                holder.imgSelectedMember.setVisibility(View.GONE);
            } else {
                holder.imgSelectedMember.setVisibility(View.VISIBLE);
            }

            /*Show ticked image or empty checkBox to member*/
            if (selMembers != null && selMembers.contains(contact)) {
                holder.imgSelectedMember.setImageResource(R.drawable.ic_ok);
                holder.panelIsChannelAdmin.setVisibility(View.VISIBLE);
                holder.panelMemberTeamsAndRoles.setVisibility(View.VISIBLE);
            } else {
                holder.imgSelectedMember.setImageResource(R.drawable.ic_ok_gray);
                holder.panelIsChannelAdmin.setVisibility(View.GONE);
                holder.panelMemberTeamsAndRoles.setVisibility(View.GONE);
            }

            // An update status of 0 shows the stock profile image; otherwise a thumbnail wider
            // than one pixel is used, or else a two-character initials badge.
            if (contact.getUpdateStatus() == 0) {
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));

            } else {

                if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setVisibility(View.GONE);
                    holder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());
                } else {

                    holder.txtImgDefault.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));

                    // Picks a palette colour by cycling through it: with 10 colours, position 3
                    // uses colour 3 and position 13 uses 13 % 10 = 3.
                    int iconNumber = 0;
                    if (position < colors.length) {
                        iconNumber = position;
                    } else {
                        iconNumber = position % colors.length;
                    }

                    Log.d("@ContactsLIS", "Contact Color CODE:" + contact.getColorCode());

                    // A contact's own colour code takes precedence over the palette;
                    // Color.parseColor throws on text it cannot parse, which ends up in the outer
                    // catch.
                    if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                    } else {
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(colors[iconNumber]), PorterDuff.Mode.SRC);
                    }
                }
            }

            // The mobile panel is shown for contacts logged in on mobile and for every type 3
            // contact.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            // Email
            if (contact.getEmail() != null && !contact.getEmail().equals("")) {
                holder.panelHasEmail.setVisibility(View.VISIBLE);

                Spannable word = new SpannableString(contact.getEmail());
                int start = 0, end = 0;
                if (!searchText.equals("")) {
                    start = word.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    end = start + searchText.length();
                }

                // When the text is absent, indexOf gives -1; resetting to 0..0 keeps the span
                // valid and colours nothing.
                if (start < 0) {
                    start = 0;
                    end = 0;
                }

                word.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtEmailChatId.setText(word);
            } else {
                holder.txtEmailChatId.setText("");
                holder.panelHasEmail.setVisibility(View.GONE);
            }

            // Status picks the ring behind the photo: 0 none, 1 away, 2 or 3 live; any other value
            // leaves the recycled background.
            if (contact.getStatus() == 0) {
                holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
            } else if (contact.getStatus() == 2 || contact.getStatus() == 3) {
                holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
            } else if (contact.getStatus() == 1) {
                holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
            }

            Log.d("@MemberDebug", searchText + "###" + contact.getDispName());
            //For contact name in a row
            Spannable word = new SpannableString(contact.getDispName());
            int start = 0, end = 0;
            // Same highlighting as for email, applied to the display name.
            if (!searchText.equals("")) {
                start = word.toString().toLowerCase().indexOf(searchText.toLowerCase());
                end = start + searchText.length();
            }

            if (start < 0) {
                start = 0;
                end = 0;
            }

            word.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtName.setText(word);


            // With a null mobile number the text is cleared, so a recycled row does not keep the
            // previous contact's number.
            if (contact.getMobileNo() != null) {
                //For contact mobile number in a row
                Spannable wordMobile = new SpannableString(contact.getMobileNo());

                // start and end still hold the name's values here; when the search text is empty
                // both are 0, so nothing is coloured.
                if (!searchText.equals("")) {
                    start = wordMobile.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    end = start + searchText.length();
                }

                if (start < 0) {
                    start = 0;
                    end = 0;
                }

                wordMobile.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMobileNo.setText(wordMobile);
            } else {
                holder.txtMobileNo.setText("");
            }

            // The invite button is hidden for types 1 and 2 and shown for every other type.
            if (contact.getType() == 2) {
                holder.btnInvite.setVisibility(View.GONE);
            } else if (contact.getType() == 1) {
                holder.btnInvite.setVisibility(View.GONE);
            } else {
                holder.btnInvite.setVisibility(View.VISIBLE);
            }

            holder.row.setTag(contact);
            holder.btnInvite.setTag(contact);

            // Hides the divider on the last row of a group: with group sizes 3, 2 and 4 the totals
            // are 3, 5, 9, so a type 1 row at position 4 gives 5 == 5 and no divider.
            if (groupCounts[contact.getType()] == position + 1) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }


            // Only contacts that are not type 3 can be toggled; type 3 rows have their recycled
            // listener cleared.
            if (contact.getType() != 3) {
                holder.row.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        // Get contact at row position

                        Contact contact = mListData.get(position);

                        if (contact != null) {
                            // A tap flips membership: absent contacts are added and present ones
                            // removed.
                            boolean isSelected = !selMembers.contains(contact);

                            updateSelection(isSelected, contact);
                        }
                    }
                });
            } else {
                holder.row.setOnClickListener(null);
            }

            holder.btnInvite.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                }
            });

            /*Add Admin Options*/

            // Detach the recycled row's listener so setChecked does not change the previous contact
            holder.switchMemberIsAdmin.setOnCheckedChangeListener(null);
            // Sets the switch to match the contact while no listener is attached, so this does not
            // fire the admin handler.
            if (contact.isAdmin() == true) {
                holder.switchMemberIsAdmin.setChecked(true);
            } else {
                holder.switchMemberIsAdmin.setChecked(false);
            }

            final ContactViewHolder holderFinal = holder;
            holder.switchMemberIsAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning admin on gives every team of the contact role 2 and marks it
                    // selected; turning it off sets role 1 and unselects it.
                    if (isChecked == true) {
                        contact.setAdmin(true);
                        for (RapoChannelTeam rct : contact.getMemberTeams()) {
                            rct.setRole(2);
                            rct.setIsSelected(1);
                        }
                    } else {
                        contact.setAdmin(false);
                        for (RapoChannelTeam rct : contact.getMemberTeams()) {
                            rct.setRole(1);
                            rct.setIsSelected(0);
                        }
                    }

                    // The team list is rebuilt with the new admin flag so its rows show the roles
                    // just written.
                    RapoChannelMemberTeamWithRoleAdapter adapter = new RapoChannelMemberTeamWithRoleAdapter(mContext, contact, contact.getMemberTeams(), memberTeamRoleHandler, "add_member", contact.isAdmin());
                    holderFinal.listMemberTeamsAndRoles.setAdapter(adapter);
                }
            });

            /*ADD TEAM AND ROLE ELEMENTS*/
            RapoChannelMemberTeamWithRoleAdapter teamWithRoleAdapter = new RapoChannelMemberTeamWithRoleAdapter(mContext, contact, contact.getMemberTeams(), memberTeamRoleHandler, "add_member", contact.isAdmin());
            holder.listMemberTeamsAndRoles.setAdapter(teamWithRoleAdapter);


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    /*TEAM WITH ROLE ADAPTER*/
    private RapoChannelMemberTeamWithRoleAdapter.MemberTeamRoleHandler memberTeamRoleHandler = new RapoChannelMemberTeamWithRoleAdapter.MemberTeamRoleHandler() {
        @Override
        public void onSelect(RapoChannelTeam rapoChannelTeam, Contact contact) {
            // Only contacts held by this adapter are changed.
            if (mListData.contains(contact)) {
                if (contact.isAdmin() == true) {
                    contact.setAdmin(false);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onRoleChange(RapoChannelTeam rapoChannelTeam, Contact contact) {

        }

    };

    /**
     * Rows whose contacts share a type share one sticky header.
     */
    @Override
    public long getHeaderId(int position) {
        //headers are grouped by contact type

        return (mListData == null ? 0 : mListData.get(position).getType());

    }

    @Override
    public int getCount() {
        return (mListData == null ? 0 : mListData.size());
    }

    @Override
    public Object getItem(int i) {
        return (mListData == null ? null : mListData.get(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * No section labels are provided; both section mappings return their argument unchanged.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Shared selection list; it is the caller's list, edited in place and also passed to the strip
     * adapter.
     */
    private List<Contact> selMembers;

    @Override
    public int getPositionForSection(int i) {
        return i;
    }

    @Override
    public int getSectionForPosition(int i) {
        return i;
    }

    private LinearLayout panelMemberSelection;
    private ChannelMemberSelectListAdapter channelMemberSelectListAdapter;
    private ImageView btnAddPageMember;

    /**
     * Adds the contact if it is absent or removes it, then rebinds every row so ticks and admin
     * panels follow the list, and refreshes the strip.
     */
    public void updateSelection(boolean isSelected, Contact contact) {
        if (isSelected) {
            // Selected
            // Add to list,

            Log.d("@MemberSelAdapter", "Member added");
            if (!selMembers.contains(contact)) {
                selMembers.add(contact);
            }
        } else {
            // Removed, remove from list

            Log.d("@MemberSelAdapter", "Contact removed");
            selMembers.remove(contact);
        }

        // Shown on each change; updateSelectionToolbar hides it again when the selection becomes
        // empty.
        btnAddPageMember.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
        updateSelectionToolbar();
    }

    /**
     * With at least one member, shows the strip and gives it a new adapter over selMembers and
     * this adapter; with none, hides both the strip and the add button.
     */
    public void updateSelectionToolbar() {
        if (selMembers != null && selMembers.size() > 0) {
            panelMemberSelection.setVisibility(View.VISIBLE);
            channelMemberSelectListAdapter = new ChannelMemberSelectListAdapter(mContext, selMembers, addChannelMemberStickyListAdapter);
            listSelMembers.setAdapter(channelMemberSelectListAdapter);
        } else {
            panelMemberSelection.setVisibility(View.GONE);
            btnAddPageMember.setVisibility(View.GONE);
        }
    }

    private RecyclerView listSelMembers;

    /**
     * Adds a contact not yet selected and refreshes only the strip; unlike updateSelection it does
     * not call notifyDataSetChanged.
     */
    public void addChannelMember(Contact contact) {
        //Only if content is not present in arraylist add it.
        if (!selMembers.contains(contact)) {
            selMembers.add(contact);
            updateSelectionToolbar();

        }
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public List<Contact> getSelMembers() {
        return selMembers;
    }

    public ChannelMemberSelectListAdapter getChannelMemberSelectListAdapter() {
        return channelMemberSelectListAdapter;
    }

    /**
     * Builds running totals in rapoTypeList order: counts 3, 2 and 4 give [3, 5, 9].
     */
    private long[] getGroupCounts() {
        long[] counts = new long[rapoTypeList.size()];

        long count = 0;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            count += rapoTypeList.get(i).getCount();
            counts[i] = count;
        }
        return counts;
    }

    /**
     * Caches the row's views so a recycled row skips findViewById; the team list gets its
     * horizontal layout manager once, when the row is inflated.
     */
    class ContactViewHolder {

        LinearLayout row;
        ImageView imgPhoto;
        TextView txtName, txtImgDefault;
        LinearLayout panelHasMobile, panelHasGoogle, panelHasFacebook, panelHasEmail;
        TextView txtEmailChatId, txtGoogleEmailId, txtFacebookEmailId;
        TextView txtMobileNo;
        Button btnInvite;
        public ImageView separator;
        public ImageView imgSelectedMember;
        private LinearLayout panelIsChannelAdmin;
        private Switch switchMemberIsAdmin;
        private LinearLayout panelMemberTeamsAndRoles;
        private RecyclerView listMemberTeamsAndRoles;

        public ContactViewHolder(View view) {
            row = (LinearLayout) view.findViewById(R.id.contactRow);
            imgPhoto = (ImageView) view.findViewById(R.id.img_contact);
            txtImgDefault = (TextView) view.findViewById(R.id.txtChannelPageInit);
            txtName = (TextView) view.findViewById(R.id.txt_contact_name);
            panelHasMobile = (LinearLayout) view.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) view.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) view.findViewById(R.id.panelHasFacebook);
            panelHasEmail = (LinearLayout) view.findViewById(R.id.panelHasEmail);
            txtEmailChatId = (TextView) view.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) view.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) view.findViewById(R.id.txtFacebookEmailId);
            txtMobileNo = (TextView) view.findViewById(R.id.txt_contact_number);
            btnInvite = (Button) view.findViewById(R.id.btn_invite_contact);
            separator = (ImageView) view.findViewById(R.id.sepContactListItem);
            imgSelectedMember = (ImageView) view.findViewById(R.id.imgSelectedMember);

            panelIsChannelAdmin = (LinearLayout) view.findViewById(R.id.panelIsChannelAdmin);
            switchMemberIsAdmin = (Switch) view.findViewById(R.id.switchMemberIsAdmin);
            panelMemberTeamsAndRoles = (LinearLayout) view.findViewById(R.id.panelMemberTeamsAndRoles);
            listMemberTeamsAndRoles = (RecyclerView) view.findViewById(R.id.listMemberTeamsAndRoles);
            listMemberTeamsAndRoles.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));

        }

    }


    /**
     * Caches a header's count, title and thumbnail views for reuse by getHeaderView.
     */
    class ContactHeaderViewHolder {

        public RelativeLayout headerView;
        public TextView name;
        public TextView count;
        public ImageView image;

        public ContactHeaderViewHolder(View view) {
            count = (TextView) view.findViewById(R.id.count_view);
            name = (TextView) view.findViewById(R.id.title_view);
            image = (ImageView) view.findViewById(R.id.thumbnail);
            RelativeLayout header = (RelativeLayout) view.findViewById(R.id.header);

        }
    }


}
