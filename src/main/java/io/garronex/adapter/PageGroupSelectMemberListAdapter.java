/*
 * Shows the members currently picked for a page group as removable entries and keeps a companion
 * PageGroupAddMemberStickyListAdapter in step. Each entry wraps either a team member (item type 1)
 * or a contact (item type 2), and binding draws a photo when one is usable or else tinted
 * initials. Tapping the photo or the close icon removes that entry from the list given to the
 * constructor and redraws this adapter and, if present, the sticky adapter. On the sticky adapter,
 * updateSelectionToolbar runs once the list becomes empty and showUpdate runs after every removal.
 * getSelectedChannelGroupMemberSearchItemList returns that same list, and clearSelections empties
 * it.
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
import io.garronex.model.TeamMember;
import io.garronex.model.TeamMemberSearchItem;
import io.garronex.util.Helper;

import java.util.List;

public class PageGroupSelectMemberListAdapter extends RecyclerView.Adapter<PageGroupSelectMemberListAdapter.SelectGroupMemberHolder> {
    private Context mContext;
    /**
     * Held by reference, so removals here change the caller's list; may be null, which
     * getItemCount treats as empty.
     */
    private List<TeamMemberSearchItem> selectedGroupMemberSearchItemList;
    private String[] colors;
    private String loggedInUserId;
    private ContactDAO contactDAO;
    /**
     * May be null; removals then update only this adapter.
     */
    private PageGroupAddMemberStickyListAdapter pageGroupAddMemberStickyListAdapter;

    public PageGroupSelectMemberListAdapter(Context mContext, List<TeamMemberSearchItem> selectedGroupMemberSearchItemList, String loggedInUserId, ContactDAO contactDAO,PageGroupAddMemberStickyListAdapter pageGroupAddMemberStickyListAdapter) {
        this.mContext = mContext;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedGroupMemberSearchItemList = selectedGroupMemberSearchItemList;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.pageGroupAddMemberStickyListAdapter = pageGroupAddMemberStickyListAdapter;
    }

    @Override
    public SelectGroupMemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_group_member, parent, false);
        return new SelectGroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(final SelectGroupMemberHolder holder, int position) {
        final TeamMemberSearchItem teamMemberSearchItem = selectedGroupMemberSearchItemList.get(position);
        // A null entry or an unknown item type skips the row content, leaving whatever a recycled
        // holder showed, but the remove listeners are still attached.
        if (teamMemberSearchItem != null) {
            // 1: channel member, 2: contact
            if (teamMemberSearchItem.getItemType() == 1) {
                buildChannelMemberRow(holder, teamMemberSearchItem.getGroupMember(), position);
            } else if (teamMemberSearchItem.getItemType() == 2) {
                buildContactRow(holder, teamMemberSearchItem.getContact(), position);
            }
        }
        // Tags both tappable views with the bound position; each removal calls
        // notifyDataSetChanged, so rows are rebound and the tags stay in line with the shrunken
        // list.
        holder.imgSelectionClose.setTag(position);
        holder.imgGroupMember.setTag(position);
        holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the entry at the tagged position and removes the first entry equal to
                // it; with entries P, Q, R and a tap on position 1, Q goes and R moves to position
                // 1.
                selectedGroupMemberSearchItemList.remove(selectedGroupMemberSearchItemList.get((int) v.getTag()));
                notifyDataSetChanged();
                if (pageGroupAddMemberStickyListAdapter != null) {
                    pageGroupAddMemberStickyListAdapter.notifyDataSetChanged();
                    // The toolbar update is needed only when the last selection is gone;
                    // showUpdate runs after every removal.
                    if(selectedGroupMemberSearchItemList.size() == 0 ){
                        pageGroupAddMemberStickyListAdapter.updateSelectionToolbar();
                    }
                    pageGroupAddMemberStickyListAdapter.showUpdate();
                }
            }
        });
        holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same removal as for the photo, so tapping either view removes the entry.
                selectedGroupMemberSearchItemList.remove(selectedGroupMemberSearchItemList.get((int) v.getTag()));
                notifyDataSetChanged();
                if (pageGroupAddMemberStickyListAdapter != null) {
                    pageGroupAddMemberStickyListAdapter.notifyDataSetChanged();
                    if(selectedGroupMemberSearchItemList.size() == 0 ){
                        pageGroupAddMemberStickyListAdapter.updateSelectionToolbar();
                    }
                    pageGroupAddMemberStickyListAdapter.showUpdate();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind ever reads from it.
        return (selectedGroupMemberSearchItemList == null) ? 0 : selectedGroupMemberSearchItemList.size();
    }

    /**
     * Empties the shared list and redraws only this adapter; the sticky adapter is not notified
     * here.
     */
    public void clearSelections() {
        selectedGroupMemberSearchItemList.clear();
        notifyDataSetChanged();
    }

    public List<TeamMemberSearchItem> getSelectedChannelGroupMemberSearchItemList() {
        return selectedGroupMemberSearchItemList;
    }

    class SelectGroupMemberHolder extends RecyclerView.ViewHolder {
        private TextView txtGroupMemberInit;
        private ImageView imgGroupMember;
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

    /**
     * Uses initials when the logo is missing or at most 1 pixel wide, otherwise the logo bitmap.
     */
    private void buildChannelMemberRow(SelectGroupMemberHolder channelSelectedMemberHolder, TeamMember groupMember, int position) {
        try {
            if (groupMember.getLogo() == null || groupMember.getLogo().getWidth() <= 1) {
                channelSelectedMemberHolder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                channelSelectedMemberHolder.imgGroupMember.setVisibility(View.GONE);
                channelSelectedMemberHolder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(groupMember.getName()));
                // Palette index wraps by position, so with 8 colors position 9 uses entry 1; it
                // applies only when the member has no color code of its own.
                int pos = position;
                if (position >= colors.length)
                    pos = (position % colors.length);

                // A non-empty color code on the member takes priority over the palette.
                if(groupMember.getColorCode() != null && !groupMember.getColorCode().equals("")){
                    channelSelectedMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(groupMember.getColorCode()), PorterDuff.Mode.SRC);
                }else {
                    channelSelectedMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[pos]), PorterDuff.Mode.SRC);
                }

            } else {
                channelSelectedMemberHolder.txtGroupMemberInit.setVisibility(View.GONE);
                channelSelectedMemberHolder.imgGroupMember.setVisibility(View.VISIBLE);
                channelSelectedMemberHolder.imgGroupMember.setImageBitmap(groupMember.getLogo());
            }
            channelSelectedMemberHolder.labelSelMemberName.setText(groupMember.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout rules as buildChannelMemberRow, using the contact's photo thumbnail, display
     * name and color code.
     */
    private void buildContactRow(SelectGroupMemberHolder groupSelectedMemberHolder, Contact contact, int position) {
        try {
            if (contact.getPhotoThumbnail() == null || contact.getPhotoThumbnail().getWidth() <= 1) {
                groupSelectedMemberHolder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                groupSelectedMemberHolder.imgGroupMember.setVisibility(View.GONE);
                groupSelectedMemberHolder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));
                int pos = position;
                if (position >= colors.length)
                    pos = (position % colors.length);

                if(contact.getColorCode() != null && !contact.getColorCode().equals("")){
                    groupSelectedMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                }else {
                    groupSelectedMemberHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[pos]), PorterDuff.Mode.SRC);
                }

            } else {
                groupSelectedMemberHolder.txtGroupMemberInit.setVisibility(View.GONE);
                groupSelectedMemberHolder.imgGroupMember.setVisibility(View.VISIBLE);
                groupSelectedMemberHolder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            }
            groupSelectedMemberHolder.labelSelMemberName.setText(contact.getDispName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
