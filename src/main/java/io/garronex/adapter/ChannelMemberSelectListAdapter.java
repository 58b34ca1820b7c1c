/*
 * Shows the contacts picked so far as removable entries, each with a photo or a coloured initials
 * badge and the contact's name. Tapping the photo or the close icon removes that contact from
 * selectedMemberList and refreshes both this adapter and the AddChannelMemberStickyListAdapter.
 * When the last contact is removed, it also asks that adapter to update its selection toolbar. The
 * list is kept by reference, so removals and clearSelections change the same list the caller
 * passed in and getSelectedMemberList returns.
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
import io.garronex.model.Contact;
import io.garronex.util.Helper;

import java.util.List;

public class ChannelMemberSelectListAdapter extends RecyclerView.Adapter<ChannelMemberSelectListAdapter.SelectGroupMemberHolder> {
    private Context mContext;
    /**
     * Loaded once from resources and used as fallback badge colours, picked by row position.
     */
    private String[] colors;
    private List<Contact> selectedMemberList;
    /**
     * May be null; each use checks it first.
     */
    private AddChannelMemberStickyListAdapter addChannelMemberStickyListAdapter;

    class SelectGroupMemberHolder extends RecyclerView.ViewHolder{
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

    public ChannelMemberSelectListAdapter(Context mContext, List<Contact> selectedMemberList, AddChannelMemberStickyListAdapter addChannelMemberStickyListAdapter) {
        this.mContext = mContext;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedMemberList = selectedMemberList;
        this.addChannelMemberStickyListAdapter = addChannelMemberStickyListAdapter;
    }

    @NonNull
    @Override
    public SelectGroupMemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_group_member, parent, false);
        return new SelectGroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectGroupMemberHolder holder, int position) {
        final Contact contact = selectedMemberList.get(position);
        if (contact != null){
            buildContactRow(holder, contact, position);
        }

        // Each row stores its position as a tag, and the click handlers read it when tapped; since
        // every removal calls notifyDataSetChanged, all rows rebind and their tags are renumbered,
        // e.g. after index 1 of 3 is removed the old index 2 rebinds with tag 1.
        holder.imgSelectionClose.setTag(position);
        holder.imgGroupMember.setTag(position);
        holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove(Object) drops the first element equal to the one at the tagged index, so
                // with two equal contacts in the list the earlier one goes.
                selectedMemberList.remove(selectedMemberList.get((Integer) view.getTag()));
                notifyDataSetChanged();
                if(addChannelMemberStickyListAdapter != null) {
                    addChannelMemberStickyListAdapter.notifyDataSetChanged();

                    // The toolbar is updated only when the removal empties the selection, not on
                    // every removal.
                    if(selectedMemberList.size() == 0)
                        addChannelMemberStickyListAdapter.updateSelectionToolbar();
                }
            }
        });

        // The close icon behaves exactly like tapping the photo.
        holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMemberList.remove(selectedMemberList.get((Integer) view.getTag()));
                notifyDataSetChanged();

                if(addChannelMemberStickyListAdapter != null) {
                    addChannelMemberStickyListAdapter.notifyDataSetChanged();

                    if(selectedMemberList.size() == 0)
                        addChannelMemberStickyListAdapter.updateSelectionToolbar();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (selectedMemberList == null) ? 0 : selectedMemberList.size();
    }

    /**
     * Only this adapter is refreshed here; the sticky list adapter is not notified.
     */
    public void clearSelections(){
        selectedMemberList.clear();
        notifyDataSetChanged();
    }

    public List<Contact> getSelectedMemberList() {
        return selectedMemberList;
    }

    /**
     * Falls back to an initials badge when there is no thumbnail or its width is at most 1 pixel,
     * otherwise shows the photo. The badge colour is the contact's own colour code when it is
     * non-empty, else colors[pos modulo its length]; with 10 colours, position 13 uses colors[3].
     */
    private void buildContactRow(SelectGroupMemberHolder selectedMemberInfo, Contact contact, int pos) {
        try{
            if(contact.getPhotoThumbnail() == null || contact.getPhotoThumbnail().getWidth() <= 1) {
                selectedMemberInfo.txtGroupMemberInit.setVisibility(View.VISIBLE);
                selectedMemberInfo.imgGroupMember.setVisibility(View.GONE);

                selectedMemberInfo.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));
                // For a non-negative position this gives the same index as pos % colors.length, so
                // positions past the array wrap around.
                if(pos >= colors.length) {
                    pos = pos % colors.length;
                }

                if(contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                    selectedMemberInfo.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    selectedMemberInfo.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[pos]), PorterDuff.Mode.SRC);
                }
            } else {
                selectedMemberInfo.imgGroupMember.setVisibility(View.VISIBLE);
                selectedMemberInfo.txtGroupMemberInit.setVisibility(View.GONE);
                selectedMemberInfo.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            }

            selectedMemberInfo.labelSelMemberName.setText(contact.getDispName());
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
