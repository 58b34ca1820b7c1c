/*
 * Fills a sticky-header contact list for choosing the members of a group and their roles. Rows
 * come from mListData in order. Each row's type picks its header from rapoTypeList, and running
 * totals of the group counts decide which row closes a group. Selection lives in selContacts,
 * which is held by reference: row taps add or remove a contact through updateSelection, which
 * reports the whole list to the event handler, and the row switch rewrites the role of the
 * selected copy. Search text given at construction is highlighted in names, mobile numbers and
 * emails.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ManageCLOGMembersStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
	
	private Context mContext;
	List<Contact> mListData;
	/**
	 * One entry per header group; its type is matched against Contact.getType() and its count
	 * feeds the running totals in groupCounts.
	 */
	List<ListGroup> rapoTypeList;
	/**
	 * Selected members, newest first; the constructor replaces this empty list with the one passed
	 * in, so that passed list is the one updateSelection mutates.
	 */
	private List<Contact> selContacts = new ArrayList<Contact>();
	/**
	 * Type-0 contacts deselected since creation; a contact leaves this list again if it is
	 * selected once more.
	 */
	private List<Contact> delContacts = new ArrayList<Contact>();
	/**
	 * Palette of colour strings for the initials badge, cycled by row position.
	 */
	private String[] colors;
	private String searchText;
	/**
	 * Running totals of group sizes, computed once in the constructor and indexed by contact type
	 * in getView.
	 */
	private long[] groupCounts;
	private ClogMembersEventHandler eventHandler;
	
	public ManageCLOGMembersStickyListAdapter(Context mContext, List<Contact> mListData, List<ListGroup> rapoTypeList, String searchText, List<Contact> selContacts, ClogMembersEventHandler eventHandler) {
		this.mContext = mContext;
		// Load the colors array
		this.colors = this.mContext.getResources().getStringArray(R.array.colors);
		this.mListData = mListData;
		this.rapoTypeList = rapoTypeList;
		this.searchText = searchText;
		// Must run after rapoTypeList is assigned, since getGroupCounts reads it.
		groupCounts = getGroupCounts();
		this.selContacts = selContacts;
		this.eventHandler = eventHandler;
    }
	
	@Override
	public View getHeaderView(int position, View convertView,  ViewGroup parent) {
		ContactHeaderViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header, parent, false);
			holder = new ContactHeaderViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ContactHeaderViewHolder) convertView.getTag();
		}

		ListGroup listGroup = null;
		for (int i = 0; i < rapoTypeList.size(); i++) {
			// Linear search for the group whose type equals this row's contact type; with no match
			// the recycled header keeps its previous icon and texts.
			if (rapoTypeList.get(i).getType() == mListData.get(position).getType()) {
				listGroup = rapoTypeList.get(i);
				break;
			}
		}

		if (listGroup != null) {
			// Icons exist only for types 0 to 4; any other type leaves the image the recycled
			// header already had.
			if (listGroup.getType() == 0) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_tick_complete));
			} else if (listGroup.getType() == 1) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_channel_page));
			} else if (listGroup.getType() == 2) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
			} else if (listGroup.getType() == 3) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
			} else if (listGroup.getType() == 4) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
			}
			holder.name.setText(listGroup.getGroupTitle());
			holder.count.setText(String.valueOf(listGroup.getCount()));
		}
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clog_member_row, parent, false);
			holder = new ContactViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		final Contact contact = mListData.get(position);
		// An update status of 0 shows the stock profile picture; otherwise a thumbnail wider than
		// one pixel is shown, and failing that the initials badge.
		if (contact.getUpdateStatus() == 0) {
			holder.txtContactDefault.setVisibility(View.GONE);
			holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
		} else {
			if(contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
				holder.imgPhoto.setVisibility(View.VISIBLE);
				holder.txtContactDefault.setVisibility(View.GONE);
				holder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());
			} else {
				holder.txtContactDefault.setVisibility(View.VISIBLE);
				holder.txtContactDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
				String color;
				int idx;
				// Equivalent to position modulo the palette size: with 10 colours, row 13 uses
				// colors[3] and row 4 uses colors[4].
				if (position < colors.length)
					idx = position;
				else
					idx = position % colors.length;
				Log.d("@ContactsLIS", "Contact Color CODE:" + contact.getColorCode());
				// A contact's own colour code wins over the palette; either string goes through
				// Color.parseColor, which throws on a malformed value.
				if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
					color = contact.getColorCode().toString();
					holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
				} else {
					color = colors[idx];
					holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
				}
			}
		}
		
		if (contact.getHasEmailOrGPLoggedIn() == 1) {
			holder.panelHasGoogle.setVisibility(View.VISIBLE);
			if(contact.getEmail() != null) {
				holder.txtGoogleEmailId.setText(contact.getEmail());
			}
		} else {
			holder.panelHasGoogle.setVisibility(View.GONE);
		}
		
		if (contact.getHasFacebookLoggedIn() == 1) {
			holder.panelHasFacebook.setVisibility(View.VISIBLE);
			if(contact.getEmail() != null) {
				holder.txtFacebookEmailId.setText(contact.getEmail());
			}
		} else {
			holder.panelHasFacebook.setVisibility(View.GONE);
		}
		
		if (contact.getHasMobileLoggedIn() == 1) {
			holder.panelHasMobile.setVisibility(View.VISIBLE);
		} else {
			holder.panelHasMobile.setVisibility(View.GONE);
		}
		
		// Status picks the ring behind the photo: 0 none, 1 away, 2 or 3 live; any other value
		// keeps the recycled background.
		if (contact.getStatus() == 0) { //Offline/Id State
			holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
		} else if (contact.getStatus() == 2 || contact.getStatus() == 3) { //Busy, Online
			holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
		} else if (contact.getStatus() == 1) { //Away
			holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
		}
		
		if (contact.getHasEmailChat() == 1) {
			holder.panelHasEmailChat.setVisibility(View.VISIBLE);
			if(contact.getEmail() != null && !contact.getEmail().equals("")) {
				Spannable spanText = new SpannableString(contact.getEmail());
				int start=0, end=0;
				if (!searchText.equals("")) {
					String original = spanText.toString();
					start = original.toLowerCase().indexOf(searchText.toLowerCase());
					end = start + searchText.length();
				}
				// With no match indexOf returns -1; collapsing to 0..0 makes an empty span so
				// nothing is coloured.
				if (start < 0) {
					start = end = 0;
				}
				spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.txtEmailChatId.setText(spanText);
			} else {
				holder.txtEmailChatId.setText("");
			}
		} else {
			holder.panelHasEmailChat.setVisibility(View.GONE);
		}
		
		// Same highlight rule for the display name: "Anna Bell" with search "bel" colours
		// characters 5 up to 8.
		Spannable spanText = new SpannableString(contact.getDispName());
		int start=0, end=0;
		if (!searchText.equals("")) {
			String original = spanText.toString();
			start = original.toLowerCase().indexOf(searchText.toLowerCase());
			end = start + searchText.length();
		}
		if (start < 0) {
			start = end = 0;
		}
		spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.txtName.setText(spanText);
		// Same highlight for the mobile number; start and end are reset first because they still
		// hold the name's values.
		if (contact.getMobileNo() != null) {
			Spannable spanText1 = new SpannableString(contact.getMobileNo());
			start=0;
			end=0;
			if (!searchText.equals("")) {
				String original = spanText1.toString();
				start = original.toLowerCase().indexOf(searchText.toLowerCase());
				end = start + searchText.length();
			}
			if (start < 0) {
				start = end = 0;
			}
			spanText1.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.txtMobileNo.setText(spanText1);
		} else {
			holder.txtMobileNo.setText("");
		}

		// Detach the listener of a recycled row so setChecked below doesn't change another contact's role
		holder.switchMemberRole.setOnCheckedChangeListener(null);
		if (selContacts != null) {
			// contains and indexOf rely on Contact equality, so the role shown comes from the
			// selected copy, which may be a different object from the listed contact.
			if (selContacts.contains(contact)) {
				Contact selContact = selContacts.get(selContacts.indexOf(contact));
				holder.imgSelectedContact.setVisibility(View.VISIBLE);
				// Role 1 shows the switch off and role 2 shows it on; role 0 marks the creator,
				// who gets an icon instead of the role panel.
				if (selContact != null && (selContact.getRole() == 1)) {
					holder.switchMemberRole.setChecked(false);
					holder.panelUserRole.setVisibility(View.VISIBLE);
					holder.imgCreator.setVisibility(View.GONE);
				} else if (selContact != null && (selContact.getRole() == 2)) {
					holder.switchMemberRole.setChecked(true);
					holder.panelUserRole.setVisibility(View.VISIBLE);
					holder.imgCreator.setVisibility(View.GONE);
				} else if (selContact != null && (selContact.getRole() == 0)) {
					holder.panelUserRole.setVisibility(View.GONE);
					holder.imgCreator.setVisibility(View.VISIBLE);
				}
			} else {
				holder.imgSelectedContact.setVisibility(View.GONE);
				holder.panelUserRole.setVisibility(View.GONE);
				holder.imgCreator.setVisibility(View.GONE);
			}
		} else {
			holder.imgSelectedContact.setVisibility(View.GONE);
			holder.panelUserRole.setVisibility(View.GONE);
			holder.imgCreator.setVisibility(View.GONE);
		}
		// The click listener reads the row index back from this tag to find the tapped contact.
		holder.row.setTag(position);
		holder.imgSelectedContact.setTag(position);

		// groupCounts holds running totals, so the last row of a group has position+1 equal to its
		// type's total: counts 3 and 2 give [3, 5], hiding the separator on rows 2 and 4.
		if(groupCounts[contact.getType()] == position+1) {
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}

		holder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = (Integer)view.getTag();
				Contact contact = mListData.get(i);
				// Role 0 rows cannot be toggled; the role is read from the listed contact, not
				// from the selected copy.
				if (contact != null && contact.getRole() != 0) {
					boolean sel = !selContacts.contains(contact);
					updateSelection(sel, contact);
				} else {
					Toast.makeText(mContext, "Creator can not be removed!!!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		holder.switchMemberRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Checked means role 2 and unchecked role 1; only a contact already in selContacts
				// is changed, and the handler is not told.
				if (selContacts.contains(contact)) {
					Contact selContact = selContacts.get(selContacts.indexOf(contact));
					if (selContact != null)
						selContact.setRole(b ? 2 : 1);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Selecting inserts at the front unless already present and cancels a pending removal for
	 * type-0 contacts; deselecting records type-0 contacts in delContacts. Either way
	 * eventHandler, which must be non-null, receives the full current selection.
	 */
	public void updateSelection(boolean sel, Contact contact) {
		if(sel) {
			Log.d("@GroupSelAdapter", "Contact added");
			if(!selContacts.contains(contact)) {
				selContacts.add(0, contact);
			}
			if(contact.getType() == 0 && delContacts.contains(contact)) {
				delContacts.remove(contact);
			}
		} else {
			Log.d("@GroupSelAdapter", "Contact removed");
			if(contact.getType() == 0 && !delContacts.contains(contact)) {
				delContacts.add(contact);
			}
			selContacts.remove(contact);
		}
		eventHandler.onMemberClick(selContacts);
	}

	/**
	 * Swaps in the given list by reference without redrawing; notifyDataSetChanged is needed for
	 * rows to reflect it.
	 */
	public void updateSelectionContacts(List<Contact> selContacts) {
		this.selContacts = selContacts;
	}
	
	/**
	 * Starts a new list, so the list passed to the constructor stops receiving changes;
	 * delContacts is left as it is.
	 */
	public void clearSelections() {
		selContacts =  new ArrayList<Contact>();
		Log.d("@GroupSelAdap", "Clear selections!!!");
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's own list, not a copy, so later selection changes show through it.
	 */
	public List<Contact> getSelContacts() {
		return selContacts;
	}

	public List<Contact> getDelContacts() {
		return delContacts;
	}

	@Override
	public long getHeaderId(int position) {
		if(mListData == null) {
			return 0;
		} else {
			Contact contact = mListData.get(position);
			return contact.getType();
		}
	}

	@Override
	public int getCount() {
		if(mListData == null) {
			return 0;
		} else {
			return mListData.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return mListData == null ? null : mListData.get(position);
	}

	/**
	 * No sections are exposed, and the two mappings below return their argument unchanged.
	 */
	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	/**
	 * Builds cumulative counts in rapoTypeList order: group counts 4, 0 and 3 give [4, 4, 7].
	 */
	private long[] getGroupCounts() {
		long cnt = 0L;
		long[] grpCounts = new long[this.rapoTypeList.size()];
		for (int i = 0; i < this.rapoTypeList.size(); i++) {
			cnt = cnt + this.rapoTypeList.get(i).getCount();
			grpCounts[i] = cnt;
		}
		return grpCounts;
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

	/**
	 * Callback for the hosting screen; only onMemberClick is called in this adapter.
	 */
	public interface ClogMembersEventHandler {
		public void onMemberClick(List<Contact> selContacts);
		public void onRoleChange(Contact member);
	}

	/**
	 * Caches the header's view lookups so a recycled header skips findViewById.
	 */
	class ContactHeaderViewHolder {
		public TextView count;
		public TextView name;
		public ImageView image;
		public RelativeLayout headerView;

		public ContactHeaderViewHolder(View view) {
			count = (TextView) view.findViewById(R.id.count_view);
			name = (TextView) view.findViewById(R.id.title_view);
			image = (ImageView) view.findViewById(R.id.thumbnail);
			RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.header);
		}
	}
	
	/**
	 * Looks up each row widget once per inflated row; getView gets it back through the view tag.
	 */
	class ContactViewHolder {
		LinearLayout row, panelHasMobile, panelHasGoogle, panelHasFacebook,
				panelHasEmailChat, panelRoleMember, panelRoleAdmin, panelUserRole;
		TextView txtContactDefault, txtName, txtMobileNo, txtEmailChatId, txtGoogleEmailId, txtFacebookEmailId;
		ImageView imgPhoto, imgSelectedContact, contactConversationStatus, imgCreator;
		public ImageView separator;
		SwitchCompat switchMemberRole;

		public ContactViewHolder(View view) {
			this.row = (LinearLayout) view.findViewById(R.id.contactRow);
			this.imgPhoto = (ImageView) view.findViewById(R.id.img_contact);
			this.txtContactDefault = (TextView) view.findViewById(R.id.txtChannelPageInit);
			this.txtName = (TextView) view.findViewById(R.id.txt_contact_name);
			this.txtMobileNo = (TextView) view.findViewById(R.id.txt_contact_number);
			this.imgSelectedContact = (ImageView) view.findViewById(R.id.imgSelectedContact);
			this.contactConversationStatus = (ImageView) view.findViewById(R.id.contactConversationStatus);
			this.panelHasMobile = (LinearLayout) view.findViewById(R.id.panelHasMobile);
			this.panelHasGoogle = (LinearLayout) view.findViewById(R.id.panelHasGoogle);
			this.panelHasFacebook = (LinearLayout) view.findViewById(R.id.panelHasFacebook);
			this.panelHasEmailChat = (LinearLayout) view.findViewById(R.id.panelHasEmailChat);
			this.txtEmailChatId = (TextView) view.findViewById(R.id.txtEmailChatId);
			this.txtGoogleEmailId = (TextView) view.findViewById(R.id.txtGoogleEmailId);
			this.txtFacebookEmailId = (TextView) view.findViewById(R.id.txtFacebookEmailId);
			this.separator = (ImageView) view.findViewById(R.id.sepContactListItem);
			this.imgCreator = (ImageView) view.findViewById(R.id.imgCreator);
			this.panelUserRole = (LinearLayout) view.findViewById(R.id.panelUserRole);
			this.switchMemberRole = (SwitchCompat) view.findViewById(R.id.switchMemberRole);
			this.panelRoleMember = (LinearLayout) view.findViewById(R.id.panelRoleMember);
			this.panelRoleAdmin = (LinearLayout) view.findViewById(R.id.panelRoleAdmin);
		}
	}
	
}
