/*
 * Shows selected team members as avatar rows, where each item is either a channel team member
 * (type 1) or a contact (type 2), and lets the user remove the removable ones. A removal edits the
 * shared selection list and redraws this list and the companion TeamAddMemberStickyListAdapter. It
 * refreshes that adapter's selection toolbar once the list is empty and calls its showUpdate after
 * every removal. Items with role 0 or 3, or whose team member has a nonzero super admin status,
 * get neither a close icon nor an avatar click handler.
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
import io.garronex.dao.ContactDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoTeamMemberSearchItem;
import io.garronex.util.Helper;

import java.util.List;

public class TeamSelectMemberListAdapter extends RecyclerView.Adapter<TeamSelectMemberListAdapter.SelectGroupMemberHolder> {

    private Context mContext;
    /**
     * Held by reference and edited in place, so removals and clearSelections change the caller's
     * list.
     */
    private List<RapoTeamMemberSearchItem> selectedGroupMemberSearchItemList;
    private String[] colors;
    private String loggedInUserId;
    private ContactDAO contactDAO;
    private TeamAddMemberStickyListAdapter teamAddMemberStickyListAdapter;

    public TeamSelectMemberListAdapter(Context mContext, List<RapoTeamMemberSearchItem> selectedGroupMemberSearchItemList,
                                       String loggedInUserId, ContactDAO contactDAO,
                                       TeamAddMemberStickyListAdapter teamAddMemberStickyListAdapter) {
        this.mContext = mContext;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedGroupMemberSearchItemList = selectedGroupMemberSearchItemList;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.teamAddMemberStickyListAdapter = teamAddMemberStickyListAdapter;
    }

    @Override
    public SelectGroupMemberHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.select_group_member, viewGroup, false);
        return new SelectGroupMemberHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SelectGroupMemberHolder holder, int i) {
        // The item type decides which builder fills the row. Types other than 1 and 2 leave the
        // recycled holder's old content, though tags, visibility and listeners below are still
        // set.
        final RapoTeamMemberSearchItem groupMemberSearchItem = selectedGroupMemberSearchItemList.get(i);

        if(groupMemberSearchItem!=null){
            if(groupMemberSearchItem.getItemType()==1){
                buildChannelMemberRow(holder, groupMemberSearchItem.getTeamMember(), i);
            }else if(groupMemberSearchItem.getItemType()==2){
                buildContactRow(holder, groupMemberSearchItem.getContact(), i);
            }
        }
        // Bound positions stored as tags for the click handlers. Each removal triggers a full
        // rebind, so they stay aligned with list indexes.
        holder.imgSelectionClose.setTag(i);
        holder.imgGroupMember.setTag(i);

        // members with these roles or a super admin status cannot be removed
        if(groupMemberSearchItem.getRole() == 0 || groupMemberSearchItem.getRole() == 3 ||
                (groupMemberSearchItem.getTeamMember()!=null &&
                        groupMemberSearchItem.getTeamMember().getSuperAdminStatus() != 0)) {
            // Holders are recycled, so a locked row must explicitly drop the avatar listener.
            // Otherwise a click handler left from an earlier, removable binding would still remove
            // it.
            holder.imgSelectionClose.setVisibility(View.GONE);
            holder.imgGroupMember.setOnClickListener(null);
        } else {
            // Set explicitly because a recycled holder may arrive with the icon hidden from a
            // locked item.
            holder.imgSelectionClose.setVisibility(View.VISIBLE);

            holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove the selected member from the list
                    RapoTeamMemberSearchItem searchItem = selectedGroupMemberSearchItemList.get((int) view.getTag());
                    // remove(Object) deletes the first element equal to this item by equals.
                    selectedGroupMemberSearchItemList.remove(searchItem);
                    notifyDataSetChanged();

                    // reset the selection in other adapter
                    if (teamAddMemberStickyListAdapter != null) {
                        teamAddMemberStickyListAdapter.notifyDataSetChanged();

                        // Example: with two selections, the first removal skips this refresh and
                        // the second triggers it.
                        if (selectedGroupMemberSearchItemList.size() == 0) {
                            teamAddMemberStickyListAdapter.updateSelectionToolbar();
                        }

                        // Unlike the toolbar refresh, showUpdate runs on every removal.
                        teamAddMemberStickyListAdapter.showUpdate();
                    }
                }
            });
            // Identical removal logic to the avatar click, attached only for removable items.
            holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove the selected member from the list
                    RapoTeamMemberSearchItem searchItem = selectedGroupMemberSearchItemList.get((int) view.getTag());
                    selectedGroupMemberSearchItemList.remove(searchItem);
                    notifyDataSetChanged();

                    // reset the selection in other adapter
                    if (teamAddMemberStickyListAdapter != null) {
                        teamAddMemberStickyListAdapter.notifyDataSetChanged();

                        if (selectedGroupMemberSearchItemList.size() == 0) {
                            teamAddMemberStickyListAdapter.updateSelectionToolbar();
                        }

                        teamAddMemberStickyListAdapter.showUpdate();
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return selectedGroupMemberSearchItemList == null? 0 : selectedGroupMemberSearchItemList.size();
    }

    /**
     * clear() removes every item, including the locked role 0, role 3 and super admin ones. Only
     * this adapter is redrawn; the sticky adapter is not told.
     */
    public void clearSelections(){
        selectedGroupMemberSearchItemList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RapoTeamMemberSearchItem> getSelectedChannelGroupMemberSearchItemList(){
        return selectedGroupMemberSearchItemList;
    }

    class SelectGroupMemberHolder extends RecyclerView.ViewHolder{

        private ImageView imgGroupMember;
        private TextView txtGroupMemberInit;

        private ImageView imgSelectionClose;
        private TextView labelSelMemberName;

        public SelectGroupMemberHolder(View itemView){
            super(itemView);

            imgGroupMember   = (ImageView) itemView.findViewById(R.id.imgGroupMember);
            txtGroupMemberInit  = (TextView) itemView.findViewById(R.id.txtGroupMemberInit);
            imgSelectionClose = (ImageView) itemView.findViewById(R.id.imgSelectionClose);
            labelSelMemberName = (TextView) itemView.findViewById(R.id.labelSelMemberName);
        }
    }

    /**
     * Fills a row from a channel team member's logo and name. The fallback rules match the contact
     * variant below, and any exception is printed, leaving the name label unset.
     */
    private void buildChannelMemberRow(TeamSelectMemberListAdapter.SelectGroupMemberHolder holder,
                                       RapoChannelTeamMember teamMember, int position){
        try{
            // A logo 1 pixel wide or less is treated as missing and initials are shown.
            if(teamMember.getLogo()!=null && teamMember.getLogo().getWidth()>1){
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(teamMember.getLogo());
            }else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(teamMember.getName()));

                // Palette wrap: with 5 colours, position 7 uses index 7 % 5 = 2.
                if(position >= colors.length){
                    position = position % colors.length;
                }

                if(teamMember.getColorCode()!=null && !teamMember.getColorCode().equals("")){
                    // The member's own non-empty colour code wins over the position-based palette
                    // colour.
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(teamMember.getColorCode()), PorterDuff.Mode.SRC);
                }else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }

            holder.labelSelMemberName.setText(teamMember.getName());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same photo-or-initials logic as buildChannelMemberRow, using the contact's thumbnail,
     * display name and colour code.
     */
    private void buildContactRow(TeamSelectMemberListAdapter.SelectGroupMemberHolder holder, Contact contact, int position){
        try{
            if(contact.getPhotoThumbnail()!=null && contact.getPhotoThumbnail().getWidth()>1){
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            }else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));

                if(position >= colors.length){
                    position = position % colors.length;
                }

                if(contact.getColorCode()!=null && !contact.getColorCode().equals("")){
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                }else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }

            holder.labelSelMemberName.setText(contact.getDispName());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
