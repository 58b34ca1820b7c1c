/*
 * Displays contacts as rows with a name, a photo or a default profile icon, and a nested vertical
 * list of that contact's numbers. Each inner RecyclerView gets its layout manager once, when its
 * holder is created. Each bind then creates a new ContactNumberListAdapter from the contact's
 * getContactNumberList and attaches it to that inner list.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Contact;

import java.util.List;

public class ContactMessageListAdapter extends RecyclerView.Adapter<ContactMessageListAdapter.ContactMessageHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<Contact> contactList;

    public ContactMessageListAdapter(Context context, List<Contact> contactList) {
        this.mContext = context;
        this.contactList = contactList;
        // The inflater is built once from the adapter's context and reused for every row.
        this.inflater = LayoutInflater.from(mContext);
    }

    @NonNull
    @Override
    public ContactMessageHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.contact_message_item, viewGroup, false);
        return new ContactMessageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactMessageHolder holder, int position) {
        Contact contact = this.contactList.get(position);

        holder.txtContactName.setText(contact.getDispName());
        // Any non-null thumbnail is used, whatever its size; otherwise the icon is reset
        // explicitly so a recycled row does not keep an earlier contact's photo.
        if (contact.getPhotoThumbnail() != null) {
            holder.imgContact.setImageBitmap(contact.getPhotoThumbnail());
        } else {
            holder.imgContact.setImageResource(R.drawable.ic_profile);
        }

        // A fresh adapter on every bind means a recycled row always shows the numbers of the
        // contact now bound to it.
        ContactNumberListAdapter contactNumberListAdapter = new ContactNumberListAdapter(mContext, contact.getContactNumberList());
        holder.listContactNumbers.setAdapter(contactNumberListAdapter);
    }

    @Override
    public int getItemCount() {
        // No null guard here, so contactList must be non-null from construction on.
        return this.contactList.size();
    }

    /**
     * Returns the live list the adapter reads from, not a copy.
     */
    public List<Contact> getContactList() {
        return contactList;
    }

    /**
     * Declared as an inner, non-static class so it can read mContext when creating the nested
     * layout manager.
     */
    public class ContactMessageHolder extends RecyclerView.ViewHolder {
        private ImageView imgContact;
        private TextView txtContactName;
        private RecyclerView listContactNumbers;

        public ContactMessageHolder(View itemView) {
            super(itemView);

            imgContact = itemView.findViewById(R.id.imgContact);
            txtContactName = itemView.findViewById(R.id.txtContactName);
            listContactNumbers = itemView.findViewById(R.id.listContactNumbers);
            // Without a layout manager, the inner RecyclerView lays out no rows, so it is set here
            // once per holder instead of on every bind.
            listContactNumbers.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        }
    }
}
