/*
 * Shows one row per contact in the list handed to the constructor: a photo, or two initials on a
 * tinted badge, plus the name and a remove icon. The adapter keeps that same list object and edits
 * it in place, so the caller's list shrinks too when the remove icon is tapped or clearSelections
 * runs. After a tap removal it passes the shortened list to the hosting screen's
 * updateSelectionToolbar, if the context is one of three known activity types.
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

public class SelectContactAdapter extends RecyclerView.Adapter<SelectContactAdapter.SelectContactHolder>{
    /**
     * Loaded once from R.array.colors; each entry later goes through Color.parseColor, so every
     * entry must be a color string that method accepts, and the array must not be empty for the
     * wrap-around below.
     */
    private String[] colors;//List of stings contain color codes.
    private List<Contact> selContacts;
    private Context mContext;

    public SelectContactAdapter(Context mContext, List<Contact> selContacts) {
        this.mContext = mContext;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selContacts = selContacts;
    }

    class SelectContactHolder extends RecyclerView.ViewHolder {
        ImageView selContactPhoto;
        TextView txtContactDefault;
        ImageView selContactRemove;
        TextView selContactName;
        public SelectContactHolder(View itemView) {
            super(itemView);
            selContactPhoto = itemView.findViewById(R.id.imgSelectImage);
            txtContactDefault = itemView.findViewById(R.id.txtChannelPageInit);
            selContactRemove = itemView.findViewById(R.id.imgSelectionClose);
            selContactName = itemView.findViewById(R.id.labelSelContactName);
        }
    }

    @NonNull
    @Override
    public SelectContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_contact,parent,false);
        return new SelectContactHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectContactHolder holder, int position) {
        int colorPosition;
        Contact contact = selContacts.get(position);
        // A thumbnail is shown only when it exists and is wider than 1 pixel; a 1-pixel-wide
        // bitmap falls through to the initials badge.
        if(contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1){
            holder.selContactPhoto.setImageBitmap(contact.getPhotoThumbnail());
            holder.selContactPhoto.setVisibility(View.VISIBLE);
            holder.txtContactDefault.setVisibility(View.GONE);
        }else{
            holder.selContactPhoto.setVisibility(View.GONE);
            holder.txtContactDefault.setVisibility(View.VISIBLE);
            holder.txtContactDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
            // Wraps the row index into the palette: with 12 colors, position 5 stays 5 and
            // position 14 becomes 14 % 12 = 2.
            colorPosition = (position < colors.length) ? position : position % colors.length;
            Log.d("@ContactsLIS",  "Contact Color CODE:"+ contact.getColorCode());
            // A contact's own non-empty color code wins over the palette color; either value must
            // parse, or Color.parseColor throws IllegalArgumentException.
            if(contact.getColorCode() == null || contact.getColorCode().equals("")){
                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(colors[colorPosition]), PorterDuff.Mode.SRC);
            }else{
                holder.txtContactDefault.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
            }
        }
        holder.selContactName.setText(contact.getDispName());
        // Role 2 members cannot be removed from the selection
        if(contact.getRole() == 2) {
            holder.selContactRemove.setVisibility(View.GONE);
        } else {
            holder.selContactRemove.setVisibility(View.VISIBLE);
        }
        // Stores the index at bind time; the click handler reads it back to find which list entry
        // to remove.
        holder.selContactRemove.setTag(position);
        holder.selContactRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the entry at the tagged index, then removes the first element equal to
                // it; notifyDataSetChanged rebinds every row, so the remaining tags are
                // renumbered.
                selContacts.remove(selContacts.get(((Integer) view.getTag())));
                notifyDataSetChanged();
                // A context of any other type gets no callback, and the toolbar is then not
                // refreshed.
                if(mContext instanceof NewChatActivity){
                    ((NewChatActivity)mContext).updateSelectionToolbar(selContacts);
                } else if(mContext instanceof ChannelPagePermissions){
                    ((ChannelPagePermissions)mContext).updateSelectionToolbar(selContacts);
                }else if(mContext instanceof ManageCLOGMembers){
                    ((ManageCLOGMembers)mContext).updateSelectionToolbar(selContacts);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return selContacts == null ? 0 : selContacts.size();
    }

    /**
     * Empties the shared list and redraws, but unlike a tap removal it sends no toolbar update to
     * the host.
     */
    public void clearSelections(){
        selContacts.clear();
        notifyDataSetChanged();
    }
}
