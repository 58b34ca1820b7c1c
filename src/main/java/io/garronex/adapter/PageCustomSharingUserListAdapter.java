/*
 * Shows PagePermissionCustomSharing entries as RecyclerView rows, each with a user name, a photo
 * or initials badge, a permission icon and a separator. On each bind, the entry's rapo_user_id is
 * looked up through ContactDAO. A found contact's display name and thumbnail take precedence over
 * the entry's own name and color. The RecyclerView drives the calls: onCreateViewHolder inflates a
 * row into a holder, onBindViewHolder fills it, and getItemCount bounds the positions.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.PagePermissionCustomSharing;
import io.garronex.util.Helper;

import java.util.List;

public class PageCustomSharingUserListAdapter extends RecyclerView.Adapter<PageCustomSharingUserListAdapter.PageCustomLoginDomainHolder> {
    private Context mContext;
    private List<PagePermissionCustomSharing> pagePermissionCustomSharingList;
    private ContactDAO contactDAO;

    public PageCustomSharingUserListAdapter(Context mContext, List<PagePermissionCustomSharing> pagePermissionCustomSharingList, ContactDAO contactDAO) {
        this.mContext = mContext;
        this.pagePermissionCustomSharingList = pagePermissionCustomSharingList;
        this.contactDAO = contactDAO;
    }

    @NonNull
    @Override
    public PageCustomLoginDomainHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.page_permission_custom_sharing_list_item, parent, false);
        return new PageCustomLoginDomainHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PageCustomLoginDomainHolder holder, int position) {
        PagePermissionCustomSharing pagePermissionCustomSharing = pagePermissionCustomSharingList.get(position);

        // The lookup runs on every bind, including when a recycled row scrolls back into view. A
        // null result falls back to the entry's own fields.
        Contact contact = contactDAO.getContactByRuId(pagePermissionCustomSharing.getRapo_user_id());

        holder.txtPageCustomSharingUserName.setText(contact != null ? contact.getDispName() : pagePermissionCustomSharing.getName());
        // Each branch sets both visibilities, so a reused holder never shows the photo and the
        // initials together, or neither of them.
        if (contact != null && contact.getPhotoThumbnail() != null) {
            holder.imgPageCustomSharingUserLogo.setImageBitmap(contact.getPhotoThumbnail());
            holder.txtPageCustomSharingUserInit.setVisibility(View.GONE);
            holder.imgPageCustomSharingUserLogo.setVisibility(View.VISIBLE);
        } else {
            holder.txtPageCustomSharingUserInit.setVisibility(View.VISIBLE);
            holder.imgPageCustomSharingUserLogo.setVisibility(View.GONE);

            // The initials come from the same name chosen for the name text: the contact's display
            // name if a contact was found, otherwise the entry's name.
            holder.txtPageCustomSharingUserInit.setText(Helper.getFirstTwoChars(contact != null ? contact.getDispName() : pagePermissionCustomSharing.getName()));
            // A null or empty color code leaves the badge background unchanged. Any other value
            // goes to Color.parseColor, which throws IllegalArgumentException for a string it
            // cannot parse.
            if (pagePermissionCustomSharing.getColorCode() != null && !pagePermissionCustomSharing.getColorCode().equals("")) {
                holder.txtPageCustomSharingUserInit.getBackground().setColorFilter(Color.parseColor(pagePermissionCustomSharing.getColorCode()), PorterDuff.Mode.SRC);
            }
        }

        // As in the login-domain list, permission 0 shows the eye icon and every other value shows
        // the edit icon.
        if (pagePermissionCustomSharing.getPermission() == 0) {
            holder.imgPageCustomSharingPermission.setImageResource(R.drawable.ic_eye_black);
        } else {
            holder.imgPageCustomSharingPermission.setImageResource(R.drawable.ic_edit_black);
        }

        // The last position hides the separator. Setting it both ways clears state left on a
        // reused holder. For example, with 2 items, only position 1 hides it.
        if (position == pagePermissionCustomSharingList.size() - 1) {
            holder.sepRow.setVisibility(View.GONE);
        } else {
            holder.sepRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so binding never indexes into it.
        return pagePermissionCustomSharingList == null ? 0 : pagePermissionCustomSharingList.size();
    }

    class PageCustomLoginDomainHolder extends RecyclerView.ViewHolder {
        private ImageView imgPageCustomSharingUserLogo;
        private TextView txtPageCustomSharingUserInit;
        private TextView txtPageCustomSharingUserName;
        private ImageView imgPageCustomSharingPermission;
        private View sepRow;

        public PageCustomLoginDomainHolder(@NonNull View itemView) {
            super(itemView);
            imgPageCustomSharingUserLogo = itemView.findViewById(R.id.imgPageCustomSharingUserLogo);
            txtPageCustomSharingUserInit = itemView.findViewById(R.id.txtPageCustomSharingUserInit);
            txtPageCustomSharingUserName = itemView.findViewById(R.id.txtPageCustomSharingUserName);
            imgPageCustomSharingPermission = itemView.findViewById(R.id.imgPageCustomSharingPermission);
            sepRow = itemView.findViewById(R.id.sepRow);
        }
    }
}
