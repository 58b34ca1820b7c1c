/*
 * Binds a list of selected search items, each either a tracker user or a contact, into rows
 * showing an avatar or a two-letter badge plus a name. onBindViewHolder picks the row builder by
 * item type, and both builders fall back from a bitmap to coloured initials, tinted with the
 * item's own colour code or a palette entry chosen by row position. Tapping the avatar or the
 * close icon removes that item from the shared list and redraws this adapter. When a sticky list
 * adapter is supplied, it is also redrawn, refreshes its toolbar once the list is empty, and shows
 * the update.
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
import io.garronex.model.RapoChatUser;
import io.garronex.model.RapoTrackerUserSearchItem;
import io.garronex.util.Helper;

import java.util.List;

/**
 * Shows the currently selected search items as removable rows. The list passed in is kept by
 * reference, so removals here change the caller's list, and
 * getSelectedTrackerUserSearchItemList returns that same list.
 */
public class TrackerSelectUserListAdapter extends RecyclerView.Adapter<TrackerSelectUserListAdapter.SelectGroupMemberHolder>{

    private List<RapoTrackerUserSearchItem> selectedTrackerUserSearchItemList;
    /**
     * Optional partner adapter; when it is null, a removal here only redraws this list.
     */
    private TrackerAddUserStickyListAdapter trackerAddUserStickyListAdapter;
    private Context mContext;
    /**
     * Palette loaded once in the constructor from R.array.colors; a row whose item has no colour
     * code takes the entry at its position wrapped to the palette's length.
     */
    private String[]colors;
    private String loggedInUserId ;
    private ContactDAO contactDAO;

    public TrackerSelectUserListAdapter(Context mContext, List<RapoTrackerUserSearchItem> selectedTrackerUserSearchItemList,
                                        String loggedInUserId, ContactDAO contactDAO, TrackerAddUserStickyListAdapter trackerAddUserStickyListAdapter) {
        this.mContext = mContext;
        colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedTrackerUserSearchItemList = selectedTrackerUserSearchItemList;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.trackerAddUserStickyListAdapter = trackerAddUserStickyListAdapter;
    }

    @NonNull
    @Override
    public SelectGroupMemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_group_member, parent, false);
        return new SelectGroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectGroupMemberHolder holder, int position) {

        // A null entry skips both row builders but still gets its tags and click handlers below;
        // item types other than 1 or 2 are handled the same way.
        RapoTrackerUserSearchItem trackerUserSearchItem = selectedTrackerUserSearchItemList.get(position);

        if(trackerUserSearchItem != null) {

            // item type 1 is a tracker user, 2 is a contact
            if(trackerUserSearchItem.getItemType() == 1) {
                buildChannelMemberRow(holder, trackerUserSearchItem.getTrackerUser(),  position);
            } else if(trackerUserSearchItem.getItemType() == 2) {
                buildContactRow(holder, trackerUserSearchItem.getContact(), position);
            }
        }

        // The adapter position is stored as a tag so the click handlers can find which item to
        // remove; every bind refreshes the tag.
        holder.imgSelectionClose.setTag(Integer.valueOf(position));
        holder.imgGroupMember.setTag(Integer.valueOf(position));

        holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (Integer) view.getTag();
                // The element at the tagged position is removed, so the list shrinks by one;
                // redrawing the whole list then re-tags each remaining row with its new position.
                selectedTrackerUserSearchItemList.remove(selectedTrackerUserSearchItemList.get(pos));
                notifyDataSetChanged();

                //update the data from contact list
                if(trackerAddUserStickyListAdapter != null){
                    trackerAddUserStickyListAdapter.notifyDataSetChanged();

                    // The partner updates its selection toolbar only when the last selection has
                    // just been removed, while showUpdate runs after every removal.
                    if(selectedTrackerUserSearchItemList.size() == 0)
                        trackerAddUserStickyListAdapter.updateSelectionToolbar();

                    trackerAddUserStickyListAdapter.showUpdate();
                }
            }
        });

        // The close icon removes the item exactly as an avatar tap does, with the same partner
        // updates.
        holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (Integer) view.getTag();
                selectedTrackerUserSearchItemList.remove(selectedTrackerUserSearchItemList.get(pos));
                notifyDataSetChanged();

                //update the data from contact list
                if(trackerAddUserStickyListAdapter != null){
                    trackerAddUserStickyListAdapter.notifyDataSetChanged();

                    if(selectedTrackerUserSearchItemList.size() == 0)
                        trackerAddUserStickyListAdapter.updateSelectionToolbar();

                    trackerAddUserStickyListAdapter.showUpdate();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, though the click handlers and clearSelections need a
        // non-null list.
        return selectedTrackerUserSearchItemList == null ? 0 : selectedTrackerUserSearchItemList.size();
    }

    /**
     * Empties the caller's list in place, because it is held by reference, and redraws this list;
     * the partner adapter is not notified.
     */
    public void clearSelections(){
        selectedTrackerUserSearchItemList.clear();
        notifyDataSetChanged();
    }

    public List<RapoTrackerUserSearchItem> getSelectedTrackerUserSearchItemList() {
        return selectedTrackerUserSearchItemList;
    }


    /**
     * Fills a row from a tracker user. A thumbnail wider than 1 pixel is shown as the avatar;
     * otherwise the first two characters of the user name go on a badge tinted by the user's
     * colour code or by the palette. Any exception, such as Color.parseColor rejecting a colour
     * string, is printed and leaves the row partly filled.
     */
    private void buildChannelMemberRow(@NonNull SelectGroupMemberHolder holder, RapoChatUser rapoChatUser, int position) {

        try {
            if(rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(rapoChatUser.getThumbnail());
            }  else {

                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));

                // Wraps the position into the palette. For example, with 8 colours, position 10
                // uses colors[2]. Only this local copy changes, not the row's tag.
                if(position >= colors.length)
                    position = position % colors.length;

                if(rapoChatUser.getColorCode() != null && !rapoChatUser.getColorCode().equals("")) {
                    // Mode.SRC paints every pixel the badge background draws in the chosen colour,
                    // replacing its own colour.
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(rapoChatUser.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }

            holder.labelSelMemberName.setText(rapoChatUser.getUserName());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same rules as buildChannelMemberRow, but takes the photo thumbnail, display name
     * and colour code from the contact.
     */
    private void buildContactRow(@NonNull SelectGroupMemberHolder holder, Contact contact, int position) {

        try {
            if(contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            }  else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));

                if(position >= colors.length)
                    position = position % colors.length;

                if(contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);
                } else {
                    holder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
            }

            holder.labelSelMemberName.setText(contact.getDispName());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class SelectGroupMemberHolder extends RecyclerView.ViewHolder{

        private ImageView imgGroupMember;
        private TextView txtGroupMemberInit;
        private ImageView imgSelectionClose;
        private TextView labelSelMemberName;

        public SelectGroupMemberHolder(@NonNull View itemView) {
            super(itemView);

            imgGroupMember = itemView.findViewById(R.id.imgGroupMember);
            txtGroupMemberInit = itemView.findViewById(R.id.txtGroupMemberInit);
            imgSelectionClose = itemView.findViewById(R.id.imgSelectionClose);
            labelSelMemberName = itemView.findViewById(R.id.labelSelMemberName);
        }
    }

}
