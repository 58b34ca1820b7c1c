/*
 * Shows name and value pairs from a list, one row each, writing each pair's name and value into
 * two text views of a row it inflates.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.NameAndValue;

import java.util.List;

public class NameValueAdapter extends RecyclerView.Adapter<NameValueAdapter.NameValueHolder>{
    private Context mContext;
    /**
     * Kept as given and may be null; getItemCount then reports 0 and no row is bound.
     */
    private List<NameAndValue> nameAndValueList;

    public NameValueAdapter(Context context, List<NameAndValue> nameAndValueList) {
        this.mContext = context;
        this.nameAndValueList = nameAndValueList;
    }

    @Override
    public NameValueAdapter.NameValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A new inflater comes from the stored context on each call. attachToRoot is false so
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.name_value_item, parent, false);
        return new NameValueAdapter.NameValueHolder(view);
    }

    @Override
    public void onBindViewHolder(NameValueAdapter.NameValueHolder holder, int position) {
        NameAndValue nameAndValue = nameAndValueList.get(position);
        // A null entry leaves the row's text views as they were instead of throwing.
        if (holder != null && nameAndValue != null) {
            holder.txtName.setText(nameAndValue.getName());
            holder.txtValue.setText(nameAndValue.getValue());
        }
    }

    @Override
    public int getItemCount() {
        // Null means an empty list: 0 items, so onBindViewHolder never runs.
        return (nameAndValueList == null)?0:nameAndValueList.size();
    }

    class NameValueHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtValue;
        public NameValueHolder(View itemView) {
            super(itemView);
            // Both views are found once per holder, so binding only sets text.
            this.txtName = (TextView)itemView.findViewById(R.id.txtItemName);
            this.txtValue = (TextView)itemView.findViewById(R.id.txtItemValue);
        }
    }
}
