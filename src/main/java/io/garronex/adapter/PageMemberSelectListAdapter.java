/*
 * Shows the contacts currently picked for a page as removable chips, each with a photo or coloured
 * initials badge and a display name. The constructor keeps the caller's list, and removals change
 * it in place. Tapping a chip's photo or its close icon deletes that contact, refreshes this list
 * and refreshes the companion AddPageMemberStickyListAdapter. The companion is also told to update
 * its selection toolbar once the list becomes empty. clearSelections empties the same list, and
 * getSelectedMemberList returns that same list object.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.util.Helper;

import java.util.List;

public class PageMemberSelectListAdapter extends RecyclerView.Adapter<PageMemberSelectListAdapter.SelectGroupMemberHolder> {
	
	private Context mContext;
	private String[] colors;
	private List<Contact> selectedMemberList;
	/**
	 * The companion adapter is optional; when it is null, its refresh steps are skipped.
	 */
	private AddPageMemberStickyListAdapter addPageMemberStickyListAdapter;
	
	public PageMemberSelectListAdapter(Context context, List<Contact> selectedMemberList, AddPageMemberStickyListAdapter addPageMemberStickyListAdapter) {
		mContext = context;
		colors = context.getResources().getStringArray(R.array.colors);
		this.selectedMemberList = selectedMemberList;
		this.addPageMemberStickyListAdapter = addPageMemberStickyListAdapter;
	}
	
	@Override
	public SelectGroupMemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View viewMember = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_group_member, parent, false);
		return new SelectGroupMemberHolder(viewMember);
	}
	
	@Override
	public void onBindViewHolder(SelectGroupMemberHolder holder, int position) {
		// A null entry skips the row contents but still gets its position tags and click handlers.
		Contact contact = selectedMemberList.get(position);
		if (contact != null) {
			buildContactRow(holder, contact, position);
		}
		
		// The bound position is stored as a tag so the click handlers can read which entry to
		// delete. The full notifyDataSetChanged after each removal rebinds every row and rewrites
		// these tags.
		holder.imgSelectionClose.setTag(position);
		holder.imgGroupMember.setTag(position);
		holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Integer selectedPosition = (Integer) view.getTag();
				Contact deleteContact = selectedMemberList.get(selectedPosition);
				// Removal is by object, so if the same Contact appears more than once, the first
				// occurrence is removed.
				selectedMemberList.remove(deleteContact);
				notifyDataSetChanged();
				if (addPageMemberStickyListAdapter != null) {
					addPageMemberStickyListAdapter.notifyDataSetChanged();
					// The toolbar update is requested only when the last selection has been
					// removed.
					if (selectedMemberList.size() == 0) {
						addPageMemberStickyListAdapter.updateSelectionToolbar();
					}
				}
			}
		});
		holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Integer selectedPosition = (Integer) view.getTag();
				Contact deleteContact = selectedMemberList.get(selectedPosition);
				selectedMemberList.remove(deleteContact);
				notifyDataSetChanged();
				if (addPageMemberStickyListAdapter != null) {
					addPageMemberStickyListAdapter.notifyDataSetChanged();
					if (selectedMemberList.size() == 0) {
						addPageMemberStickyListAdapter.updateSelectionToolbar();
					}
				}
			}
		});
	}
	
	@Override
	public int getItemCount() {
		// A null list counts as zero rows.
		return selectedMemberList == null ? 0 : selectedMemberList.size();
	}
	
	/**
	 * Empties the shared list in place, so the caller's list is emptied too. Only this adapter is
	 * notified; the companion adapter is not.
	 */
	public void clearSelections() {
		selectedMemberList.clear();
		notifyDataSetChanged();
	}
	
	public List<Contact> getSelectedMemberList() {
		return selectedMemberList;
	}
	
	private void buildContactRow(SelectGroupMemberHolder holder, Contact contact, int pos) {
		// Any exception while filling the row, such as Color.parseColor rejecting a colour code,
		// is printed and swallowed. The row then stays partly filled.
		try {
			// A thumbnail counts as a photo only when it is at least 2 pixels wide; otherwise the
			// initials badge is shown.
			if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
				holder.imgGroupMember.setVisibility(View.VISIBLE);
				holder.txtGroupMemberInit.setVisibility(View.GONE);
				holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
			} else {
				holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
				holder.imgGroupMember.setVisibility(View.GONE);
				holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));
				// Wraps the position into the palette range. For example, with 5 colours position
				// 7 uses colors[2].
				if (pos >= colors.length) {
					pos = pos % colors.length;
				}
				if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
					holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
				} else {
					holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[pos]), PorterDuff.Mode.SRC);
				}
			}
			holder.labelSelMemberName.setText(contact.getDispName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	class SelectGroupMemberHolder extends RecyclerView.ViewHolder {
		private ImageView imgGroupMember;
		private TextView txtGroupMemberInit;
		private ImageView imgSelectionClose;
		private TextView labelSelMemberName;
		
		public SelectGroupMemberHolder(View itemView) {
			super(itemView);
			imgGroupMember = (ImageView) itemView.findViewById(R.id.imgGroupMember);
			txtGroupMemberInit = (TextView) itemView.findViewById(R.id.txtGroupMemberInit);
			imgSelectionClose = (ImageView) itemView.findViewById(R.id.imgSelectionClose);
			labelSelMemberName = (TextView) itemView.findViewById(R.id.labelSelMemberName);
		}
	}
}
