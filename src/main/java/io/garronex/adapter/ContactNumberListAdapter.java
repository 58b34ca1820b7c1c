/*
 * Shows a list of phone numbers in a RecyclerView, each row with the number, its type label and a
 * checkbox. The caller's list is stored by reference, and each checkbox writes its state back into
 * its ContactNumber as 1 or 0. The caller therefore reads the user's selection from the same list
 * it passed in.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.ContactNumber;

import java.util.ArrayList;
import java.util.List;

public class ContactNumberListAdapter extends RecyclerView.Adapter<ContactNumberListAdapter.ContactNumberHolder> {

    //Context for this adapter
    private Context mContext;
    /**
     * The constructor overwrites this with the caller's list; item count and binding both read
     * this reference, so later changes to that list show after a notify call.
     */
    private List<ContactNumber> contactNumberList = new ArrayList<ContactNumber>();
    private LayoutInflater inflater;

    public ContactNumberListAdapter(Context mContext, List<ContactNumber> contactNumberList) {
        this.mContext = mContext;
        this.contactNumberList = contactNumberList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public ContactNumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactNumberRow = inflater.inflate(R.layout.contact_number, parent, false);
        return new ContactNumberHolder(contactNumberRow);
    }

    @Override
    public void onBindViewHolder(ContactNumberHolder holder, final int position) {
        final ContactNumber contactNumber = contactNumberList.get(position);
        holder.txtContactNumber.setText(contactNumber.getContactNumber());

        // Any value other than 1 counts as unchecked. Both branches are needed because a recycled
        // holder may still show the previous row's tick.
        if(contactNumber.getIsChecked()==1)
        {
            holder.chkContactNumber.setChecked(true);
        }
        else
        {
            holder.chkContactNumber.setChecked(false);
        }

        // A null type label falls back to the fixed text Mobile.
        String strNumberType = contactNumber.getTypeLabel() != null ? contactNumber.getTypeLabel() : "Mobile";
        holder.txtNumberType.setText(strNumberType);
        // A new listener is attached on every bind so it captures this position's ContactNumber.
        // Keeping the old one would write the tick into whichever item the recycled holder showed
        // before.
        holder.chkContactNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already toggled the box, so isChecked gives the new state to
                // store.
                CheckBox cb = (CheckBox) view;
                if (cb.isChecked())
                {
                    contactNumber.setIsChecked(1);
                }
                else
                {
                    contactNumber.setIsChecked(0);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return contactNumberList.size();
    }

    /**
     * Looks up the three row views once per inflated row, so binding does no findViewById calls.
     */
    public class ContactNumberHolder extends RecyclerView.ViewHolder {
        private TextView txtContactNumber;
        private CheckBox chkContactNumber;
        private TextView txtNumberType;


        public ContactNumberHolder(View ContactNumberView) {
            super(ContactNumberView);
            this.txtContactNumber = (TextView) ContactNumberView.findViewById(R.id.txtContactNumber);
            this.chkContactNumber = (CheckBox) ContactNumberView.findViewById(R.id.chkContactNumber);
            this.txtNumberType = (TextView) ContactNumberView.findViewById(R.id.txtNumberType);
        }
    }
}
