/*
 * Renders the current selection of circle search items as rows, where each item is either a chat
 * user (item type 1) or a contact (item type 2), shown with a photo or a tinted two-character
 * initials badge plus a name. The list is taken by reference from the caller, so this adapter and
 * its caller edit one shared selection. Tapping a row's image or its close icon removes that item,
 * refreshes this adapter and then refreshes the linked CircleAddUserStickyListAdapter. When that
 * removal empties the list, the linked adapter's updateSelectionToolbar runs, and its showUpdate
 * runs after every removal.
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
import io.garronex.model.RapoCircleUserSearchItem;
import io.garronex.util.Helper;

import java.util.List;

/**
 * Keeps no copy of the selection, so additions made by the caller show up after the caller
 * notifies this adapter.
 */
public class CircleSelectUserListAdapter extends RecyclerView.Adapter<CircleSelectUserListAdapter.SelectGroupMemberHolder> {
    private Context mContext;
    /**
     * Palette loaded from R.array.colors; each entry goes through Color.parseColor, so every entry
     * must be a string that method accepts, such as #RRGGBB.
     */
    private String[] colors;
    private String loggedInUserId;
    private ContactDAO contactDAO;
    private List<RapoCircleUserSearchItem> selectedCircleUserSearchItemList;
    /**
     * May be null, in which case removals only refresh this adapter and skip the toolbar and
     * update calls.
     */
    private CircleAddUserStickyListAdapter circleAddUserStickyListAdapter;

    public CircleSelectUserListAdapter(Context context, List<RapoCircleUserSearchItem> selectedCircleUserSearchItemList, String loggedInUserId, ContactDAO contactDAO, CircleAddUserStickyListAdapter circleAddUserStickyListAdapter) {
        this.mContext = context;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedCircleUserSearchItemList = selectedCircleUserSearchItemList;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.circleAddUserStickyListAdapter = circleAddUserStickyListAdapter;
    }

    @NonNull
    @Override
    public SelectGroupMemberHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches item views itself; passing the
        // parent still lets the XML layout params apply.
        View view =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.select_group_member, viewGroup, false);
        return new SelectGroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectGroupMemberHolder holder, final int position) {
        // The item type picks the model: 1 builds from getCircleUser, 2 from getContact. A null
        // item or any other type leaves the recycled holder showing whatever it was last bound to.
        RapoCircleUserSearchItem rapoCircleUserSearchItem = selectedCircleUserSearchItemList.get(position);
        if (rapoCircleUserSearchItem != null) {
            if (rapoCircleUserSearchItem.getItemType() == 1) {
                buildChannelMemberRow(holder, rapoCircleUserSearchItem.getCircleUser(), position);
            } else if (rapoCircleUserSearchItem.getItemType() == 2) {
                buildContactRow(holder, rapoCircleUserSearchItem.getContact(), position);
            }
        }

        // The bound position is kept in each view's tag, because the click handlers run later and
        // read the tag to find which item to remove.
        holder.imgSelectionClose.setTag(position);
        holder.imgGroupMember.setTag(position);
        holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by object through get(index), so List.remove(Object) drops the first
                // equal element; with two equal items the first one goes.
                selectedCircleUserSearchItemList.remove(selectedCircleUserSearchItemList.get((Integer) v.getTag()));
                // A full refresh rebinds every remaining row, which also rewrites each row's tag
                // with its new position.
                notifyDataSetChanged();
                if(circleAddUserStickyListAdapter != null) {
                    circleAddUserStickyListAdapter.notifyDataSetChanged();
                    // Fires only when this removal emptied the list: removing the only item leaves
                    // size 0 and triggers it, while removing one of three does not.
                    if (selectedCircleUserSearchItemList.size() == 0) {
                        circleAddUserStickyListAdapter.updateSelectionToolbar();
                    }
                    // Runs after every removal, whether or not the list became empty.
                    circleAddUserStickyListAdapter.showUpdate();
                }

            }
        });

        // The close icon does exactly what the image tap does, so either target deselects the
        // item.
        holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCircleUserSearchItemList.remove(selectedCircleUserSearchItemList.get((Integer) v.getTag()));
                notifyDataSetChanged();
                if(circleAddUserStickyListAdapter != null) {
                    circleAddUserStickyListAdapter.notifyDataSetChanged();
                    if (selectedCircleUserSearchItemList.size() == 0) {
                        circleAddUserStickyListAdapter.updateSelectionToolbar();
                    }
                    circleAddUserStickyListAdapter.showUpdate();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (selectedCircleUserSearchItemList == null) ? 0 : selectedCircleUserSearchItemList.size();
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

    /**
     * Empties the shared list in place, so the caller's reference is empty too; unlike a tap, this
     * does not refresh the linked adapter or its toolbar.
     */
    public void clearSelections() {
        selectedCircleUserSearchItemList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy; changes made through it only show here after
     * notifyDataSetChanged.
     */
    public List<RapoCircleUserSearchItem> getSelectedChannelCircleUserSearchItemList() {
        return selectedCircleUserSearchItemList;
    }


    /**
     * Shows the user's thumbnail when usable, otherwise the initials badge with a tinted
     * background, and always the user name. Any exception, such as a null user or a color string
     * that Color.parseColor rejects, is printed and leaves the row partly filled.
     */
    private void buildChannelMemberRow(final SelectGroupMemberHolder holder, RapoChatUser rapoChatUser, int position) {
        try {
            // A bitmap 1 pixel wide or narrower counts as no photo and falls through to the
            // initials badge.
            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                // Both visibilities are set on every bind because a recycled holder may carry the
                // opposite state.
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(rapoChatUser.getThumbnail());
            } else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                // Wraps the position into the palette: with 8 colors, position 10 becomes 2, and
                // positions 0 to 7 stay as they are.
                if (position >= colors.length) {
                    position = position % colors.length;
                }
                //Use the user's own color code if set, else a palette color
                if (rapoChatUser.getColorCode() != null && !rapoChatUser.getColorCode().equals("")) {
                    // SRC mode paints the chosen color in place of the background's own color
                    // instead of blending with it.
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
     * Uses the same photo-or-badge rule as buildChannelMemberRow, but reads the contact's photo
     * thumbnail, display name and color code.
     */
    private void buildContactRow(final SelectGroupMemberHolder holder, Contact contact, int position) {
        try {
            if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            } else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));
                if (position >= colors.length) {
                    position = position % colors.length;
                }
                //Use the contact's own color code if set, else a palette color
                if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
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
}
