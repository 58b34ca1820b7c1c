/*
 * Lists the users who have custom access to a page. For each row it looks up the local contact by
 * the user id to get a photo or a badge colour. When there is no photo, it shows initials taken
 * from the sharing record's own name. Rows alternate between two light gray backgrounds by
 * position.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.PagePermissionCustomSharing;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class PagePermissionAccessUserListAdapter extends RecyclerView.Adapter<PagePermissionAccessUserListAdapter.AccessUserListItemHolder> {
	
	private Context mContext;
	/**
	 * The empty list is replaced by the constructor argument.
	 */
	private List<PagePermissionCustomSharing> accessUserList = new ArrayList<>();
	private ContactDAO contactDAO;
	
	public PagePermissionAccessUserListAdapter(Context context, List<PagePermissionCustomSharing> accessUserList, ContactDAO contactDAO) {
		mContext = context;
		this.accessUserList = accessUserList;
		this.contactDAO = contactDAO;
	}
	
	@Override
	public AccessUserListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View view = layoutInflater.inflate(R.layout.page_permission_access_user_list_item, parent, false);
		return new AccessUserListItemHolder(view);
	}
	
	@Override
	public void onBindViewHolder(AccessUserListItemHolder holder, int position) {
		PagePermissionCustomSharing accessUser = accessUserList.get(position);
		if (accessUser != null) {
			// One contactDAO lookup runs on every bind. A null result is handled below by falling
			// back to initials.
			Contact contact = contactDAO.getContactByRuId(accessUser.getRapo_user_id());
			// Here any width above zero counts as a photo.
			if (contact != null && contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 0) {
				holder.imgAccessUser.setImageBitmap(contact.getPhotoThumbnail());
				holder.imgAccessUser.setVisibility(View.VISIBLE);
				holder.txtAccessUserInit.setVisibility(View.GONE);
			} else {
				// A colour code is applied only when it has at least 7 characters, as in
				// "#RRGGBB". Otherwise the badge keeps whatever filter its background already had.
				if (contact != null && contact.getColorCode() != null && contact.getColorCode().length() >= 7) {
					holder.txtAccessUserInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
				}
				holder.txtAccessUserInit.setText(Helper.getFirstTwoChars(accessUser.getName()));
				holder.imgAccessUser.setVisibility(View.GONE);
				holder.txtAccessUserInit.setVisibility(View.VISIBLE);
			}
			holder.labelAccessUserName.setText(accessUser.getName());
			
			// Even positions get bg_light_gray3 and odd ones get bg_light_gray4, so rows 0 and 2
			// match while row 1 differs.
			if (position % 2 == 0) {
				holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_light_gray3));
			} else {
				holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_light_gray4));
			}
		}
	}
	
	@Override
	public int getItemCount() {
		return accessUserList != null ? accessUserList.size() : 0;
	}
	
	class AccessUserListItemHolder extends RecyclerView.ViewHolder {
		private View row;
		private ImageView imgAccessUser;
		private TextView txtAccessUserInit;
		private TextView labelAccessUserName;
		
		public AccessUserListItemHolder(View itemView) {
			super(itemView);
			// Keeps the item view as row so binding can recolour the whole row.
			this.row = itemView;
			imgAccessUser = (ImageView) row.findViewById(R.id.imgAccessUser);
			txtAccessUserInit = (TextView) row.findViewById(R.id.txtAccessUserInit);
			labelAccessUserName = (TextView) row.findViewById(R.id.labelAccessUserName);
		}
	}
}
