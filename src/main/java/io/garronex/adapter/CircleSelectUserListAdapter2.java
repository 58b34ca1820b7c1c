/*
 * Lists the selected circle search items as rows, each built from a chat user (type 1) or a
 * contact (type 2), showing a photo or a tinted initials badge and a name. The caller hands in the
 * list itself, so both sides share one selection. Tapping a row's image or close icon removes the
 * item, refreshes this adapter and the linked CircleManageUserStickyListAdapter, and calls that
 * adapter's updateSelectionToolbar once the list is empty. Nothing else is notified after a
 * removal.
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
 * Owns no copy of the selection; whatever the caller adds to the shared list appears once this
 * adapter is notified.
 */
public class CircleSelectUserListAdapter2 extends RecyclerView.Adapter<CircleSelectUserListAdapter2.SelectGroupMemberHolder> {
    private Context mContext;
    /**
     * Colors read from R.array.colors for badges whose model has no color code; each must parse
     * with Color.parseColor.
     */
    private String[] colors;
    private String loggedInUserId;
    private ContactDAO contactDAO;
    private List<RapoCircleUserSearchItem> selectedCircleUserSearchItemList;
    /**
     * Optional; when null, a removal refreshes only this adapter.
     */
    private CircleManageUserStickyListAdapter circleManageUserStickyListAdapter;

    public CircleSelectUserListAdapter2(Context context, List<RapoCircleUserSearchItem> selectedCircleUserSearchItemList, String loggedInUserId, ContactDAO contactDAO, CircleManageUserStickyListAdapter circleManageUserStickyListAdapter) {
        this.mContext = context;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedCircleUserSearchItemList = selectedCircleUserSearchItemList;
        this.loggedInUserId = loggedInUserId;
        this.contactDAO = contactDAO;
        this.circleManageUserStickyListAdapter = circleManageUserStickyListAdapter;
    }

    @NonNull
    @Override
    public SelectGroupMemberHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated against the parent with attachToRoot false, so layout params apply while
        // RecyclerView does the attaching.
        View view =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.select_group_member, viewGroup, false);
        return new SelectGroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectGroupMemberHolder holder, final int position) {
        // getItemType selects the source: 1 means getCircleUser, 2 means getContact. A null item
        // or an unknown type leaves the previous binding's views untouched.
        RapoCircleUserSearchItem rapoCircleUserSearchItem = selectedCircleUserSearchItemList.get(position);
        if (rapoCircleUserSearchItem != null) {
            if (rapoCircleUserSearchItem.getItemType() == 1) {
                buildChannelMemberRow(holder, rapoCircleUserSearchItem.getCircleUser(), position);
            } else if (rapoCircleUserSearchItem.getItemType() == 2) {
                buildContactRow(holder, rapoCircleUserSearchItem.getContact(), position);
            }
        }

        // Tags hold the position at bind time; the click handlers below read them to decide which
        // element to take out.
        holder.imgSelectionClose.setTag(position);
        holder.imgGroupMember.setTag(position);
        holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the item up by index, then removes it by equality, so if two elements are
                // equal, the earlier one is the one removed.
                selectedCircleUserSearchItemList.remove(selectedCircleUserSearchItemList.get((Integer) v.getTag()));
                // Refreshing the whole list rebinds every row, which also resets each row's stored
                // position to its new index.
                notifyDataSetChanged();
                if(circleManageUserStickyListAdapter != null) {
                    circleManageUserStickyListAdapter.notifyDataSetChanged();
                    // Only a removal that leaves zero items refreshes the toolbar; taking one out
                    // of two items does not.
                    if (selectedCircleUserSearchItemList.size() == 0) {
                        circleManageUserStickyListAdapter.updateSelectionToolbar();
                    }

                }

            }
        });

        // Behaves exactly like the image tap above, so the close icon and the image are two ways
        // to deselect.
        holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCircleUserSearchItemList.remove(selectedCircleUserSearchItemList.get((Integer) v.getTag()));
                notifyDataSetChanged();
                if(circleManageUserStickyListAdapter != null) {
                    circleManageUserStickyListAdapter.notifyDataSetChanged();
                    if (selectedCircleUserSearchItemList.size() == 0) {
                        circleManageUserStickyListAdapter.updateSelectionToolbar();
                    }
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports zero rows for a null list instead of failing.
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
     * Clears the shared list in place and refreshes only this adapter; the linked adapter and its
     * toolbar are not told.
     */
    public void clearSelections() {
        selectedCircleUserSearchItemList.clear();
        notifyDataSetChanged();
    }

    /**
     * Hands back the live shared list; edits made through it need a notifyDataSetChanged call on
     * this adapter to show.
     */
    public List<RapoCircleUserSearchItem> getSelectedChannelCircleUserSearchItemList() {
        return selectedCircleUserSearchItemList;
    }


    /**
     * A usable thumbnail is shown as an image; otherwise the initials badge is shown with a
     * background tinted from the user's color code or the palette. Exceptions, such as an
     * unparseable color string or a null user, are only printed, so the row may be half bound.
     */
    private void buildChannelMemberRow(final SelectGroupMemberHolder holder, RapoChatUser rapoChatUser, int position) {
        try {
            // Bitmaps no wider than 1 pixel are treated as missing, so the initials badge is shown
            // instead.
            if (rapoChatUser.getThumbnail() != null && rapoChatUser.getThumbnail().getWidth() > 1) {
                // Visibility is set in both directions each time because holders are reused for
                // other items.
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(rapoChatUser.getThumbnail());
            } else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(rapoChatUser.getUserName()));
                // Keeps the palette index in range: with 5 colors, position 7 gives 7 % 5 = 2,
                // while positions below 5 are used unchanged.
                if (position >= colors.length) {
                    position = position % colors.length;
                }
                //Use the user's own color code if set, else a palette color
                if (rapoChatUser.getColorCode() != null && !rapoChatUser.getColorCode().equals("")) {
                    // SRC replaces the background's color with the parsed one outright, with no
                    // blending.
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
     * Same layout rule as for chat users, but it draws on the contact's photo thumbnail, display
     * name and color code.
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
