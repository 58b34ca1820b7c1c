/*
 * Shows the currently selected contacts as avatar rows and lets the user deselect one by tapping
 * either its avatar or its close icon. Each tap removes that contact from the selection list,
 * redraws this list, and redraws the companion AddTeamMemberStickyListAdapter. When the list
 * becomes empty, it also asks that adapter to refresh its selection toolbar. The list is kept by
 * reference, so the caller's list shares every removal and clear. Each avatar is the contact's
 * photo, or else initials on a tinted background.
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
import io.garronex.model.Contact;
import io.garronex.util.Helper;

import java.util.List;

public class TeamMemberSelectListAdapter extends RecyclerView.Adapter<TeamMemberSelectListAdapter.SelectGroupMemberHolder> {

    private Context mContext;
    /**
     * Colour strings from the R.array.colors resource, used as fallback avatar backgrounds picked
     * by row position.
     */
    private String[] colors;
    /**
     * Stored by reference and edited in place. getItemCount treats null as empty, but binding,
     * clicks and clearSelections call methods on it directly.
     */
    private List<Contact> selectedMemberList;
    private AddTeamMemberStickyListAdapter addTeamMemberStickyListAdapter;

    public TeamMemberSelectListAdapter(Context mContext, List<Contact> selectedMemberList, AddTeamMemberStickyListAdapter addTeamMemberStickyListAdapter) {
        this.mContext = mContext;
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.selectedMemberList = selectedMemberList;
        this.addTeamMemberStickyListAdapter = addTeamMemberStickyListAdapter;
    }

    @Override
    public SelectGroupMemberHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.select_group_member, viewGroup, false);
        return new SelectGroupMemberHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SelectGroupMemberHolder holder, int i) {
        // If the entry is null, the row content is not rebuilt, so a recycled holder keeps its old
        // picture and name; the tags and listeners below are still reset.
        final Contact contact = selectedMemberList.get(i);

        if(contact!=null){
            buildContactRow(holder, contact, i);
        }
        // The tag holds the bound position and is read back on click. Every removal calls
        // notifyDataSetChanged, which rebinds all rows, so the tags keep matching list indexes
        // after a removal.
        holder.imgSelectionClose.setTag(i);
        holder.imgGroupMember.setTag(i);
        holder.imgGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove the selected member from the list
                Contact contact = selectedMemberList.get((int)view.getTag());
                // remove(Object) drops the first element equal to the looked-up contact by equals.
                selectedMemberList.remove(contact);
                notifyDataSetChanged();

                // reset the selection in other adapter
                if(addTeamMemberStickyListAdapter!=null){
                    addTeamMemberStickyListAdapter.notifyDataSetChanged();

                    // The toolbar refresh runs only once the last selection is gone, not on every
                    // removal.
                    if (selectedMemberList.size() == 0) {
                        addTeamMemberStickyListAdapter.updateSelectionToolbar();
                    }
                }
            }
        });
        // Same removal path as the avatar click, so both targets behave identically.
        holder.imgSelectionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove the selected member from the list
                Contact contact = selectedMemberList.get((int)view.getTag());
                selectedMemberList.remove(contact);
                notifyDataSetChanged();

                // reset the selection in other adapter
                if(addTeamMemberStickyListAdapter!=null){
                    addTeamMemberStickyListAdapter.notifyDataSetChanged();

                    if (selectedMemberList.size() == 0) {
                        addTeamMemberStickyListAdapter.updateSelectionToolbar();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return selectedMemberList == null? 0 : selectedMemberList.size();
    }

    /**
     * Empties the shared list in place and redraws only this adapter. Unlike the click handlers,
     * it does not notify the sticky list adapter or its toolbar.
     */
    public void clearSelections(){
        selectedMemberList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the same list instance this adapter edits, not a copy.
     */
    public List<Contact> getSelectedMemberList(){
        return selectedMemberList;
    }

    /**
     * Caches the four row views, looked up once per inflated row and reused on every rebind.
     */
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
     * Picks photo or initials for the avatar, then sets the name label. Any exception, such as an
     * unparseable colour string, is printed and ends the method early, so the name label keeps its
     * previous text.
     */
    private void buildContactRow(TeamMemberSelectListAdapter.SelectGroupMemberHolder holder, Contact contact, int position){
        try{
            // A bitmap only 1 pixel wide or less counts as no photo and falls through to initials.
            if(contact.getPhotoThumbnail()!=null && contact.getPhotoThumbnail().getWidth()>1){
                holder.imgGroupMember.setVisibility(View.VISIBLE);
                holder.txtGroupMemberInit.setVisibility(View.GONE);
                holder.imgGroupMember.setImageBitmap(contact.getPhotoThumbnail());
            }else {
                holder.txtGroupMemberInit.setVisibility(View.VISIBLE);
                holder.imgGroupMember.setVisibility(View.GONE);
                holder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(contact.getDispName()));

                // Wraps the position onto the palette; with 8 colours, position 10 becomes 10 % 8
                // = 2. Positions below the length are used unchanged.
                if(position >= colors.length){
                    position = position % colors.length;
                }
                if(contact.getColorCode()!=null && !contact.getColorCode().equals("")){
                    // A non-empty colour code on the contact takes precedence over the palette.
                    // Color.parseColor throws on an unrecognised format, which lands in the catch
                    // below.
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
