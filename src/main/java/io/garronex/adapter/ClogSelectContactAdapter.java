/*
 * Shows the chosen contacts as rows with a photo or tinted initials badge, a name and a remove
 * icon that is hidden when a contact's role is 0. The contact list comes from the caller and is
 * edited in place. Tapping remove deletes that contact, refreshes the rows, and passes the updated
 * list to the hosting screen's updateSelectionToolbar. The screen is found by testing the Context
 * against NewChatActivity, ChannelPagePermissions and ManageCLOGMembers.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPagePermissions;
import io.garronex.ManageCLOGMembers;
import io.garronex.NewChatActivity;
import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.util.Helper;

import java.util.List;

public class ClogSelectContactAdapter extends RecyclerView.Adapter<ClogSelectContactAdapter.SelectContactHolder> {

    private Context mContext;
    private String[] colors;
    /**
     * The caller's own list; removals here change it for the caller too.
     */
    private List<Contact> selContacts;

    public ClogSelectContactAdapter(Context context, List<Contact> selContacts) {
        this.mContext = context;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selContacts = selContacts;
    }


    @NonNull
    @Override
    public SelectContactHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.select_contact, viewGroup, false);
        return new SelectContactHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectContactHolder holder, int position) {
        final Contact contact = selContacts.get(position);

        // A thumbnail only counts as a photo when it is wider than 1 pixel; otherwise the initials
        // badge is used.
        if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
            holder.selContactPhoto.setImageBitmap(contact.getPhotoThumbnail());
            holder.selContactPhoto.setVisibility(View.VISIBLE);
            holder.txtContactDefault.setVisibility(View.GONE);
        } else {
            holder.selContactPhoto.setVisibility(View.GONE);
            holder.txtContactDefault.setVisibility(View.VISIBLE);
            holder.txtContactDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
            // Picks a palette slot by wrapping the position: with 6 colors, position 9 gives 3,
            // and positions 0 to 5 map to themselves.
            int colorIndex = position < colors.length ? position : position % colors.length;
            Log.d("@ContactsLIS","Contact Color CODE:"+contact.getColorCode());
            // A non-empty color code from the contact wins over the palette, and it must be
            // parseable by Color.parseColor.
            if(contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
            } else {

                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);

            }
        }
        holder.selContactName.setText(contact.getDispName());
        // Contacts with role 0 get no remove icon, so they cannot be deselected from this row; the
        // visibility is reset either way because rows are recycled.
        if(contact.getRole() == 0) {
            holder.selContactRemove.setVisibility(View.GONE);
        } else {
            holder.selContactRemove.setVisibility(View.VISIBLE);
        }
        // Stores the bound position for the click handler, which reads it back when the remove
        // icon is tapped.
        holder.selContactRemove.setTag(position);
        holder.selContactRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the first element equal to the tapped contact, then redraws every row so
                // each tag holds the row's new position.
                selContacts.remove(selContacts.get((Integer) v.getTag()));
                notifyDataSetChanged();
               // Only these three activity types receive the updated list; with any other Context,
               // such as an application context, the removal happens but no screen is told.
               if(mContext instanceof NewChatActivity) {
                    ((NewChatActivity)mContext).updateSelectionToolbar(selContacts);
                } else if(mContext instanceof  ChannelPagePermissions) {
                   ((ChannelPagePermissions)mContext).updateSelectionToolbar(selContacts);
               } else if(mContext instanceof ManageCLOGMembers) {
                   ((ManageCLOGMembers)mContext).updateSelectionToolbar(selContacts);
               }
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return (selContacts == null) ? 0 : selContacts.size();
    }


    class SelectContactHolder extends RecyclerView.ViewHolder {

        ImageView selContactPhoto;
        TextView txtContactDefault;
        ImageView selContactRemove;
        TextView selContactName;
        public SelectContactHolder(@NonNull View itemView) {
            super(itemView);
            selContactPhoto = itemView.findViewById(R.id.imgSelectImage);
            txtContactDefault = itemView.findViewById(R.id.txtChannelPageInit);
            selContactRemove = itemView.findViewById(R.id.imgSelectionClose);
            selContactName = itemView.findViewById(R.id.labelSelContactName);
        }
    }


    /**
     * Clears the shared list and redraws, but it does not call the host's updateSelectionToolbar.
     */
    public void clearSelections() {
        selContacts.clear();
        notifyDataSetChanged();
    }
}
