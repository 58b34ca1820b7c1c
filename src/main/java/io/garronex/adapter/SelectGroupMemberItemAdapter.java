/*
 * Shows the current selection of search results, where each item holds either a channel or group
 * member (type 1) or a contact (type 2). Each row shows a logo or photo, or initials on a tinted
 * badge, and a name. Tapping the close icon or the picture removes that item from the list passed
 * in, which is the same object getSelectedChannelGroupMemberSearchItemList returns. After a
 * removal the adapter redraws itself and, when a GroupMemberAddStickyListAdapter was supplied,
 * redraws that adapter too and calls its updateSelectionToolbar once the selection becomes empty.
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
import io.garronex.model.ChannelGroupMemberSearchItem;
import io.garronex.model.ChannelMember;
import io.garronex.model.Contact;
import io.garronex.util.Helper;

import java.util.List;

public class SelectGroupMemberItemAdapter extends RecyclerView.Adapter<SelectGroupMemberItemAdapter.SelectGroupMemberHolder>{
    /**
     * Shared with the caller and edited in place by the click handlers and clearSelections.
     */
    private List<ChannelGroupMemberSearchItem> selectedChannelGroupMemberSearchItemList;
    private String loggedInUserId;
    private ContactDAO contactDAO;
    /**
     * Each entry goes through Color.parseColor when a row has no color code of its own; the array
     * must not be empty for the modulo wrap.
     */
    private String[] colors;//List of stings contain color codes.
    /**
     * May be null; every use is guarded by a null check.
     */
    private GroupMemberAddStickyListAdapter groupMemberAddStickyListAdapter;
    private Context mContext;

    public SelectGroupMemberItemAdapter(Context mContext, List<ChannelGroupMemberSearchItem> selectedChannelGroupMemberSearchItemList,
                                        String loggedInUserId, ContactDAO contactDAO, GroupMemberAddStickyListAdapter groupMemberAddStickyListAdapter) {
        this.mContext = mContext;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedChannelGroupMemberSearchItemList = selectedChannelGroupMemberSearchItemList;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.groupMemberAddStickyListAdapter = groupMemberAddStickyListAdapter;
    }

    @NonNull
    @Override
    public SelectGroupMemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_group_member, parent, false);
        return new SelectGroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectGroupMemberHolder holder, int position) {
        ChannelGroupMemberSearchItem channelGroupMemberSearchItem = selectedChannelGroupMemberSearchItemList.get(position);
        // A null item, or a type other than 1 or 2, sets no row content, so a recycled view keeps
        // what it showed before.
        if (channelGroupMemberSearchItem != null) {
            if (channelGroupMemberSearchItem.getItemType() == 1) {
                // Channel or Group Member List
                ChannelMember channelMember = channelGroupMemberSearchItem.getChannelMember();
                buildChannelMemberRow(holder, channelMember, position);
            } else if (channelGroupMemberSearchItem.getItemType() == 2) {
                // Contact List
                Contact contact = channelGroupMemberSearchItem.getContact();
                buildContactRow(holder, contact, position);
            }
        }

        // Both clickable views carry the bind-time index, which their handlers use to find the
        // item to remove.
        holder.imgSelectionClose.setTag(position);
        holder.imgGroupMember.setTag(position);
        // Click listener for Selected Search Items
        holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the first element equal to the item at the tagged index; the full rebind
                // that follows renumbers the tags.
                selectedChannelGroupMemberSearchItemList.remove(selectedChannelGroupMemberSearchItemList.get(((Integer) view.getTag())));
                SelectGroupMemberItemAdapter.this.notifyDataSetChanged();
                if(groupMemberAddStickyListAdapter != null) {
                    groupMemberAddStickyListAdapter.notifyDataSetChanged();
                    // The toolbar callback fires only when the last selected item is removed, not
                    // on every removal.
                    if(selectedChannelGroupMemberSearchItemList.size() == 0)
                        groupMemberAddStickyListAdapter.updateSelectionToolbar();
                }
            }
        });
        // Behaves exactly like the picture tap above, so either view removes the item.
        holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedChannelGroupMemberSearchItemList.remove(selectedChannelGroupMemberSearchItemList.get(((Integer) view.getTag())));
                SelectGroupMemberItemAdapter.this.notifyDataSetChanged();
                if(groupMemberAddStickyListAdapter != null) {
                    groupMemberAddStickyListAdapter.notifyDataSetChanged();
                    if(selectedChannelGroupMemberSearchItemList.size() == 0)
                        groupMemberAddStickyListAdapter.updateSelectionToolbar();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return selectedChannelGroupMemberSearchItemList == null ? 0 : selectedChannelGroupMemberSearchItemList.size();
    }

    /**
     * Empties the shared list and redraws this adapter only; the sticky-list adapter is neither
     * redrawn nor told to update its toolbar.
     */
    public void clearSelections(){
        selectedChannelGroupMemberSearchItemList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the same list object the adapter edits, so later removals show through it.
     */
    public List<ChannelGroupMemberSearchItem> getSelectedChannelGroupMemberSearchItemList() {
        return selectedChannelGroupMemberSearchItemList;
    }

    /**
     * Fills a row from a channel member: a logo wider than 1 pixel is shown as is, otherwise the
     * first two characters of the name go on a badge tinted with the member's color code or a
     * palette color.
     */
    private void buildChannelMemberRow(SelectGroupMemberHolder selectGroupMemberHolder, ChannelMember channelMember, int position) {
        try{
            if (channelMember.getLogo() != null && channelMember.getLogo().getWidth() > 1) {
                selectGroupMemberHolder.imgGroupMember.setVisibility(View.VISIBLE);
                selectGroupMemberHolder.txtGroupMemberInit.setVisibility(View.GONE);
                selectGroupMemberHolder.imgGroupMember.setImageBitmap(channelMember.getLogo());
            } else {
                selectGroupMemberHolder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                selectGroupMemberHolder.imgGroupMember.setVisibility(View.GONE);
                selectGroupMemberHolder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(channelMember.getName()));
                // Reassigns only the local copy of position, e.g. with 12 colors position 25
                // becomes 1; the caller's index is unchanged.
                position = (position >= colors.length) ? position % colors.length : position;
                // A non-empty color code from the member takes priority over the palette entry.
                if(channelMember.getColorCode() == null || channelMember.getColorCode().equals("")){
                    selectGroupMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }else{
                    selectGroupMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(channelMember.getColorCode()), PorterDuff.Mode.SRC);
                }
            }
            selectGroupMemberHolder.labelSelMemberName.setText(channelMember.getName());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does the same as buildChannelMemberRow for a contact, using its thumbnail, display name and
     * color code.
     */
    private void buildContactRow(SelectGroupMemberHolder selectGroupMemberHolder, Contact contact, int position) {
        try{
            if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                selectGroupMemberHolder.imgGroupMember.setVisibility(View.VISIBLE);
                selectGroupMemberHolder.txtGroupMemberInit.setVisibility(View.GONE);
                selectGroupMemberHolder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            } else {
                selectGroupMemberHolder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                selectGroupMemberHolder.imgGroupMember.setVisibility(View.GONE);
                selectGroupMemberHolder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));
                // Same wrap as above: with 12 colors, position 12 becomes 0.
                position = (position >= colors.length) ? position % colors.length : position;
                if(contact.getColorCode() == null || contact.getColorCode().equals("")){
                    selectGroupMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }else{
                    selectGroupMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                }
            }
            selectGroupMemberHolder.labelSelMemberName.setText(contact.getDispName());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    class SelectGroupMemberHolder extends RecyclerView.ViewHolder {
        private ImageView imgGroupMember;
        private TextView txtGroupMemberInit;
        private ImageView imgSelectionClose;
        private TextView labelSelMemberName;

        public SelectGroupMemberHolder(View itemView) {
            super(itemView);

            imgGroupMember = itemView.findViewById(R.id.imgGroupMember);
            txtGroupMemberInit = itemView.findViewById(R.id.txtGroupMemberInit);
            imgSelectionClose = itemView.findViewById(R.id.imgSelectionClose);
            labelSelMemberName = itemView.findViewById(R.id.labelSelMemberName);
        }
    }
}
