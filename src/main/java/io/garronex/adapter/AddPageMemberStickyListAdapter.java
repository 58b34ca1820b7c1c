/*
 * Binds a contact list to a ListView with sticky group headers. Each row's header ID is the
 * contact's type, and each header shows the icon, title and count of the ListGroup with that type.
 * Rows color the current search text in the name, email and mobile number, and show a check mark
 * for contacts in the shared selection list. Tapping a row that is not type 3 toggles it in that
 * list, redraws the rows and rebuilds the horizontal strip of selected members inside the supplied
 * add-member view. The strip's adapter is given this adapter so it can call back into the
 * selection methods.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddPageMemberStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

	private Context mContext;
    private List<Contact> mListData;
    private String searchText = "";
    /**
     * Palette for the initials placeholder, used only when a contact has no color code of its own.
     */
    private String[] colors;
    /**
     * Held by reference from the caller and shared with the strip adapter, so every add and remove
     * here changes the caller's list.
     */
    private List<Contact> selMembers;
    private View addMemberView;
    private ImageView btnAddPageMember;
    private LinearLayout panelMemberSelection;
    private RecyclerView listSelMembers;
    /**
     * Null until updateSelectionToolbar runs with a non-empty selection; replaced on each such
     * call.
     */
    private PageMemberSelectListAdapter pageMemberSelectListAdapter;
    /**
     * Running totals of group counts, computed once in the constructor; later changes to the group
     * list do not update it.
     */
    private long[] groupCounts;
    private List<ListGroup> rapoTypeList;
    /**
     * Self-reference handed to each new PageMemberSelectListAdapter.
     */
    AddPageMemberStickyListAdapter addPageMemberStickyListAdapter;


    /**
     * rapoTypeList must be assigned before getGroupCounts runs, because the totals are built from
     * it. addMemberView must contain the add button, the selection panel and the RecyclerView,
     * whose layout manager is set here so the strip scrolls horizontally.
     */
    public AddPageMemberStickyListAdapter(Context context, List<Contact> listData,List<ListGroup>rapoTypeList,
    		List<Contact> selMembers,String searchText, View addMemberView) {
        this.mContext = context;
        colors = mContext.getResources().getStringArray(R.array.colors);
        this.mListData = listData;
        this.rapoTypeList = rapoTypeList;
        this.searchText = searchText;
        this.selMembers = selMembers;
        this.groupCounts = getGroupCounts();
        addPageMemberStickyListAdapter = this;

        btnAddPageMember = (ImageView) addMemberView.findViewById(R.id.btnAddTeamMember);
        panelMemberSelection = (LinearLayout) addMemberView.findViewById(R.id.panelMemberSelection);
        listSelMembers = (RecyclerView) addMemberView.findViewById(R.id.listSelMembers);
        listSelMembers.setLayoutManager(new LinearLayoutManager(mContext,RecyclerView.HORIZONTAL,false));
    }

    @Override
    public long getHeaderId(int position) {
        //headers are grouped by the contact type
        if(mListData == null)
        	return 0;
        
    	// The library starts a new header wherever the ID changes between neighboring rows, so
    	// rows of one type that are not adjacent get separate headers.
    	return mListData.get(position).getType();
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
        // Linear search for the first group whose type matches the row's contact; with no match, a
        // recycled header keeps the image, title and count it showed before.
        ListGroup listGroup = null;
        for(int i=0; i < rapoTypeList.size(); i++) {
        	if(rapoTypeList.get(i).getType() == mListData.get(position).getType()) {
        		listGroup = rapoTypeList.get(i);
        		break;
        	}
        }
        if(listGroup !=null) {
        	// Types 1 to 4 each map to a fixed icon; any other matching type keeps the previous
        	// image but still gets its title and count.
        	if(listGroup.getType() == 2) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            }else if(listGroup.getType() == 1) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            }else if(listGroup.getType() == 3) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            }else if(listGroup.getType() == 4) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_group));
            }

            holder.name.setText(listGroup.getGroupTitle());
            holder.count.setText(String.valueOf(listGroup.getCount()));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return (mListData == null) ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return (mListData == null) ? null : mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * No sections are exposed, and the two mappings below return their argument unchanged, so a
     * fast-scroll indexer has nothing to label.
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Any exception while binding is printed, and the view is still returned, possibly only
        // partly bound.
        try {
            ContactViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.page_member_row, parent, false);
                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            Spannable sText;
            final Contact data = mListData.get(position);
            int startIndex = 0;
            int endIndex = 0;

            // Type-3 contacts cannot be selected here: the check mark is hidden, and their row
            // click listener is cleared further down.
            if(data.getType()== 3) {
                holder.imgSelectedMember.setVisibility(View.GONE);
            }else {
                holder.imgSelectedMember.setVisibility(View.VISIBLE);
            }
            // contains relies on Contact's equality, so a different object that is equal to a
            // selected one also shows as checked.
            if(selMembers != null && selMembers.contains(data)) {
                holder.imgSelectedMember.setImageResource(R.drawable.ic_ok);
            }else {
                holder.imgSelectedMember.setImageResource(R.drawable.ic_ok_gray);
            }

            // Status 0 shows the default profile picture. Otherwise a thumbnail wider than one
            // pixel is shown, and if there is none the initials placeholder is shown instead.
            if (data.getUpdateStatus() == 0) {
                holder.txtImgDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            } else {
                if (data.getPhotoThumbnail() != null && data.getPhotoThumbnail().getWidth() > 1) {
                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.txtImgDefault.setVisibility(View.GONE);
                    holder.imgPhoto.setImageBitmap(data.getPhotoThumbnail());
                } else {
                    // No photo: show the initials on a colored background
                    holder.txtImgDefault.setVisibility(View.VISIBLE);

                    holder.txtImgDefault.setText(Helper.getFirstTwoChars(data.getDispName()));

                    // Cycles through the palette by position; with ten colors, row 13 uses
                    // colors[3]. A contact's own non-empty color code wins over the palette.
                    int colorPos = position;
                    if (position >= colors.length) {
                        colorPos = position % colors.length;
                    }
                    Log.d("@ContactsLIS", "Contact Color CODE:" + data.getColorCode());
                    if (data.getColorCode() != null && !data.getColorCode().equals("")) {
                        // Color.parseColor throws IllegalArgumentException for a code it cannot
                        // parse, which stops binding at the catch below.
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(data.getColorCode()), PorterDuff.Mode.SRC);
                    } else {
                        holder.txtImgDefault.getBackground().setColorFilter(Color.parseColor(colors[colorPos]), PorterDuff.Mode.SRC);
                    }

                }
            }

            // Type-3 contacts always show the mobile panel, whatever their login flag is.
            if (data.getHasMobileLoggedIn() == 1 || data.getType()==3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            // Check for email

            if (data.getEmail() != null && !data.getEmail().equals("")) {
                holder.panelHasEmail.setVisibility(View.VISIBLE);
                sText = new SpannableString(data.getEmail());

                if (!searchText.equals("")) {
                    startIndex = sText.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    endIndex = startIndex + searchText.length();
                }
                // indexOf gives -1 when there is no match; setting both ends to 0 makes a
                // zero-length span, so nothing is colored.
                if (startIndex < 0) {
                    startIndex = 0;
                    endIndex = 0;
                }
                sText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtEmailChatId.setText(sText);
            } else {
                holder.txtEmailChatId.setText("");
                holder.panelHasEmail.setVisibility(View.GONE);
            }
            // Set the status Icon
            if (data.getStatus() == 0) {
                // Status picks the ring behind the photo; any status outside 0 to 3 keeps the
                // background the recycled view already had.
                holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
            } else if (data.getStatus() == 2 ||  data.getStatus() == 3) {
                holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
            } else if (data.getStatus() == 1) {
                holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
            }

            // Reset because both indices still hold the email match.
            startIndex = 0;
            endIndex = 0;
            Log.d("@MemberDebug", searchText + "###" + data.getDispName());
            sText = new SpannableString(data.getDispName());
            if (!searchText.equals("")) {
                startIndex = sText.toString().toLowerCase().indexOf(searchText.toLowerCase());
                endIndex = startIndex + searchText.length();
            }

            if (startIndex < 0) {
                startIndex = 0;
                endIndex = 0;
            }
            sText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtName.setText(sText);
            // A null number clears the text, so a recycled row does not show the previous
            // contact's number.
            if (data.getMobileNo() != null) {
                startIndex = 0;
                endIndex = 0;

                sText = new SpannableString(data.getMobileNo());
                if (!searchText.equals("")) {
                    startIndex = sText.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    endIndex = startIndex + searchText.length();
                }
                if (startIndex < 0) {
                    startIndex = 0;
                    endIndex = 0;
                }
                sText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMobileNo.setText(sText);
            } else {
                holder.txtMobileNo.setText("");
            }

            // Only contacts whose type is neither 1 nor 2 show the invite button.
            if(data.getType() == 2) {
                holder.btnInvite.setVisibility(View.GONE);
            }else  if(data.getType() == 1) {
                holder.btnInvite.setVisibility(View.GONE);
            }else {
                holder.btnInvite.setVisibility(View.VISIBLE);
            }
            // The row and the invite button both carry the bound contact as their tag.
            holder.row.setTag(data);
            holder.btnInvite.setTag(data);

            // Hides the divider when position plus one equals the running total stored at the
            // index equal to the contact's type. For example, group counts 3 and 5 give totals [3,
            // 8], so a type-1 contact at position 7 has no divider. A type at or beyond the array
            // length throws and ends in the catch.
            if (groupCounts[data.getType()] == position+1) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }

            if(data.getType() != 3) {

                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured position is read again at click time, so the list must
                        // still hold the same contact at that index.
                        Contact member = mListData.get(position);
                        if (member != null) {
                            // Toggles: a contact that is not yet selected is added, and a selected
                            // one is removed.
                            boolean isSelected = !selMembers.contains(member);
                            updateSelection(isSelected, member);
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
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Adds only if absent, so this path never adds a duplicate; removal drops the first equal
     * entry. The add button is shown first and hidden again by updateSelectionToolbar if the
     * selection ends up empty. notifyDataSetChanged redraws the check marks before the strip is
     * rebuilt.
     */
    public void updateSelection(boolean selected, Contact member) {
        if (selected) {
        	Log.d("@MemberSelAdapter", "Member added");
        	if(!selMembers.contains(member))
        		selMembers.add(member);
        } else {
        	Log.d("@MemberSelAdapter", "Contact removed");
        	selMembers.remove(member);
        }
        btnAddPageMember.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
        updateSelectionToolbar();
    }

    public void updateSelectionToolbar() {
        if (selMembers != null && selMembers.size() > 0) {
        	panelMemberSelection.setVisibility(View.VISIBLE);
             // A new strip adapter is built on every call instead of refreshing the old one, so
             // getPageMemberSelectListAdapter returns the latest.
             pageMemberSelectListAdapter = new PageMemberSelectListAdapter(mContext, selMembers, addPageMemberStickyListAdapter);
             listSelMembers.setAdapter(pageMemberSelectListAdapter);
        } else {
        	// An empty or null selection hides both the strip panel and the add button.
        	panelMemberSelection.setVisibility(View.GONE);
        	btnAddPageMember.setVisibility(View.GONE);
        }
    }

    /**
     * Skips duplicates and refreshes only the selection strip. The rows are not redrawn, so their
     * check marks change on the next list redraw, and the add button's visibility is left as it
     * is.
     */
    public void addPageMember(Contact pageMember) {
        if (!selMembers.contains(pageMember)) {
            selMembers.add(pageMember);
            updateSelectionToolbar();
        }
    }

    /**
     * Returns the same list passed to the constructor, reflecting every edit made through this
     * adapter.
     */
    public List<Contact> getSelMembers() {
        return selMembers;
    }

    public PageMemberSelectListAdapter getPageMemberSelectListAdapter() {
        return pageMemberSelectListAdapter;
    }

    /**
     * Held in the header view's tag, so recycled headers skip the findViewById lookups.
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
            RelativeLayout headerView = (RelativeLayout) convertView.findViewById(R.id.header);
        }
    }

    /**
     * Held in the row view's tag, so getView binds a recycled row without looking its views up
     * again.
     */
    class ContactViewHolder {
        LinearLayout row;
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
        public ImageView imgSelectedMember;

        public ContactViewHolder(View convertView) {
            row = (LinearLayout) convertView.findViewById(R.id.contactRow);
            imgPhoto = (ImageView) convertView.findViewById(R.id.img_contact);
            txtImgDefault = (TextView) convertView.findViewById(R.id.txtChannelPageInit);
            txtName = (TextView) convertView.findViewById(R.id.txt_contact_name);
            panelHasMobile = (LinearLayout) convertView.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) convertView.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) convertView.findViewById(R.id.panelHasFacebook);
            panelHasEmail = (LinearLayout) convertView.findViewById(R.id.panelHasEmail);
            txtEmailChatId = (TextView) convertView.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) convertView.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) convertView.findViewById(R.id.txtFacebookEmailId);
            txtMobileNo = (TextView) convertView.findViewById(R.id.txt_contact_number);
            btnInvite = (Button) convertView.findViewById(R.id.btn_invite_contact);
            separator = (ImageView) convertView.findViewById(R.id.sepContactListItem);
            imgSelectedMember = (ImageView) convertView.findViewById(R.id.imgSelectedMember);
        }
    }

    /**
     * Returns the running total of contacts per group, so each entry holds
     * the count of all contacts up to and including that group.
     */
    private long[] getGroupCounts() {
        // Counts 3, 5 and 2 give [3, 8, 10]; an empty group list gives an empty array, so any
        // later indexing into it throws.
        long[] counts = new long[rapoTypeList.size()];
        long total = 0;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            total += rapoTypeList.get(i).getCount();
            counts[i] = total;
        }
        return counts;
    }
}
