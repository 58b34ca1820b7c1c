/*
 * Shows the selected contacts in a RecyclerView, each with a photo or colored initials and a name,
 * and lets the user remove entries. It works on the list it is given, so every removal changes the
 * caller's list. Entries with role 2 hide their remove button and ignore taps on the photo or
 * initials. The position stored in each view's tag picks the entry to remove, and a full redraw
 * after each removal rebinds those tags.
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

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.util.Helper;

import java.util.List;

public class GroupSelectContactAdapter extends RecyclerView.Adapter<GroupSelectContactAdapter.SelectContactHolder> {

    private Context mContext;
    private String[] colors;
    /**
     * Held by reference and changed in place by removals and clearSelections.
     */
    private List<Contact> selContacts;

    public GroupSelectContactAdapter(Context c, List<Contact> list) {
        mContext = c;
        colors = mContext.getResources().getStringArray(R.array.colors);
        selContacts = list;
    }

    @Override
    public int getItemCount() {
        return selContacts == null ? 0 : selContacts.size();
    }

    @Override
    public GroupSelectContactAdapter.SelectContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_select_contact, parent, false);
        return new SelectContactHolder(view);
    }

    @Override
    public void onBindViewHolder(final SelectContactHolder holder, final int position) {
        Contact sContact = selContacts.get(position);
        // A thumbnail wider than 1 pixel is shown; otherwise the two-character initials stand in
        // for it.
        if (sContact.getPhotoThumbnail() != null && sContact.getPhotoThumbnail().getWidth() > 1) {
            holder.selContactPhoto.setImageBitmap(sContact.getPhotoThumbnail());
            holder.selContactPhoto.setVisibility(View.VISIBLE);
            holder.txtContactDefault.setVisibility(View.GONE);
        } else {
            holder.selContactPhoto.setVisibility(View.GONE);
            holder.txtContactDefault.setVisibility(View.VISIBLE);
            holder.txtContactDefault.setText(Helper.getFirstTwoChars(sContact.getDispName()));
            // Cycles the palette by position: with 10 colors, position 13 gives index 3.
            int colorIndex;
            if (position < colors.length) {
                colorIndex = position;
            } else {
                colorIndex = position % colors.length;
            }
            Log.d("@ContactsLIS", "Contact Color CODE:" + sContact.getColorCode());
            // A non-empty color code from the contact overrides the palette color.
            if (sContact.getColorCode() != null && !sContact.getColorCode().equals("")) {
                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(sContact.getColorCode()), PorterDuff.Mode.SRC);
            } else {
                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);
            }
        }

        holder.selContactName.setText(sContact.getDispName());
        // Role 2 entries cannot be removed from this view, so their remove button is hidden.
        if (sContact.getRole() == 2) {
            holder.selContactRemove.setVisibility(View.GONE);
        } else {
            holder.selContactRemove.setVisibility(View.VISIBLE);
        }
        // Tags carry the bound position so the click handlers know which entry was tapped.
        holder.selContactRemove.setTag(Integer.valueOf(position));
        holder.selContactPhoto.setTag(Integer.valueOf(position));
        holder.txtContactDefault.setTag(Integer.valueOf(position));

        holder.selContactRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(v.getTag().toString());
                // Removes the first entry equal to the one at that position, then redraws
                // everything so each row's tag is rebound: removing index 1 of 3 makes the old
                // index 2 rebind with tag 1.
                selContacts.remove(selContacts.get(position));
                notifyDataSetChanged();
            }
        });
        // Tapping the photo or the initials removes the entry the same way the remove button does,
        // except for entries with role 2.
        holder.selContactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(v.getTag().toString());
                // Role 2 entries return early, matching the hidden remove button.
                if (selContacts.get(position).getRole() == 2) {
                    return;
                }
                selContacts.remove(selContacts.get(position));
                notifyDataSetChanged();
            }
        });
        holder.txtContactDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(v.getTag().toString());
                if (selContacts.get(position).getRole() == 2) {
                    return;
                }
                selContacts.remove(selContacts.get(position));
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Empties the shared list itself, so the caller's list is cleared too.
     */
    public void clearSelections() {
        selContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Caches the photo, initials, remove button and name views of one entry.
     */
    class SelectContactHolder extends RecyclerView.ViewHolder {
        ImageView selContactPhoto;
        TextView txtContactDefault;
        ImageView selContactRemove;
        TextView selContactName;

        public SelectContactHolder(View m) {
            super(m);
            selContactPhoto = (ImageView) m.findViewById(R.id.imgSelectImage);
            txtContactDefault = m.findViewById(R.id.txtChannelPageInit);
            selContactRemove = m.findViewById(R.id.imgSelectionClose);
            selContactName = m.findViewById(R.id.labelSelContactName);
        }
    }


}
