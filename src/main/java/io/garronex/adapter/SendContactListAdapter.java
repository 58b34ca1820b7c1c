/*
 * Lists the contacts picked in ContactPickerActivity, each with its photo or a default profile
 * icon and its name. Tapping a row's remove icon does not change the list here; it calls the
 * activity's addOrRemoveContact with the contact and true. The list changes only through
 * addContact and removeContact, which skip duplicates and missing entries by equals and redraw
 * only after a real change, or through the caller's own reference to it.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ContactPickerActivity;
import io.garronex.R;
import io.garronex.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class SendContactListAdapter extends RecyclerView.Adapter<SendContactListAdapter.SendContactHolder>{
    /**
     * The empty ArrayList is replaced by the constructor's argument, which must be non-null
     * because getItemCount reads its size without a check.
     */
    private List<Contact> contactList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;

    public SendContactListAdapter(Context mContext, List<Contact> contactList) {
        this.mContext = mContext;
        this.contactList = contactList;
        this.inflater = LayoutInflater.from(mContext);
    }

    public class SendContactHolder extends RecyclerView.ViewHolder {
        ImageView selContactPhoto;
        TextView txtContactDefault;
        ImageView selContactRemove;
        TextView selContactName;

        public SendContactHolder(View itemView) {
            super(itemView);
            selContactPhoto = itemView.findViewById(R.id.imgSelectImage);
            txtContactDefault = itemView.findViewById(R.id.txtChannelPageInit);
            selContactRemove = itemView.findViewById(R.id.imgSelectionClose);
            selContactName = itemView.findViewById(R.id.labelSelContactName);
        }
    }

    @NonNull
    @Override
    public SendContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.select_contact,parent,false);
        return new SendContactHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SendContactHolder holder, int position) {
        final Contact contact = contactList.get(position);
        holder.selContactName.setText(contact.getDispName());
        // Any non-null thumbnail is shown, whatever its size; without one the default profile icon
        // is used.
        if(contact.getPhotoThumbnail() != null){
            holder.selContactPhoto.setImageBitmap(contact.getPhotoThumbnail());
        } else {
            holder.selContactPhoto.setImageResource(R.drawable.ic_profile);
        }

        // The handler keeps the contact bound at this time rather than an index, so it needs no
        // tag lookup.
        holder.selContactRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ContactPickerActivity)mContext).addOrRemoveContact(contact, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * A contact already present, by equals, is ignored and causes no redraw.
     */
    public void addContact(Contact contact){
        if(!contactList.contains(contact)){
            contactList.add(contact);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first equal entry; an absent contact leaves the list and view untouched.
     */
    public void removeContact(Contact contact){
        if(contactList.contains(contact)){
            contactList.remove(contact);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the same list object this adapter displays and edits.
     */
    public List<Contact> getContactList() {
        return contactList;
    }
}
