/*
 * Shows the dialpad's websites, each with a remove button and a separator below it except under
 * the last row. Removing deletes the entry from the list the caller passed in, so the caller sees
 * the change directly.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.DialpadWebsite;

import java.util.ArrayList;
import java.util.List;

public class DialpadWebsiteListAdapter extends RecyclerView.Adapter<DialpadWebsiteListAdapter.DialpadWebsiteHolder> {
    private Context mContext;
    private List<DialpadWebsite> dialpadWebsiteList = new ArrayList<>();
    private LayoutInflater inflater;

    public DialpadWebsiteListAdapter(Context mContext, List<DialpadWebsite> dialpadWebsiteList) {
        this.mContext = mContext;
        // Kept by reference; removals below change this list for its owner too.
        this.dialpadWebsiteList = dialpadWebsiteList;

        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public DialpadWebsiteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.dialpad_website_item, parent, false);
        return new DialpadWebsiteHolder(view);
    }

    @Override
    public void onBindViewHolder(final DialpadWebsiteHolder holder, int position) {
        final DialpadWebsite dialpadWebsite = dialpadWebsiteList.get(position);
        holder.labelDialpadWebsite.setText(dialpadWebsite.getWebsite());

        // Hides the divider under the last row; it is set both ways because holders are recycled.
        if (position == dialpadWebsiteList.size() - 1) {
            holder.sepDialpadWebsite.setVisibility(View.GONE);
        }
        else {
            holder.sepDialpadWebsite.setVisibility(View.VISIBLE);
        }

        holder.btnRemoveDialpadWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the first entry equal to this website under equals. A full
                // notifyDataSetChanged then rebinds every row, so positions update and the new
                // last row loses its separator.
                dialpadWebsiteList.remove(dialpadWebsite);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dialpadWebsiteList.size();
    }

    public class DialpadWebsiteHolder extends RecyclerView.ViewHolder {
        private TextView labelDialpadWebsite;
        private ImageView btnRemoveDialpadWebsite;
        private View sepDialpadWebsite;

        public DialpadWebsiteHolder(View itemView) {
            super(itemView);
            labelDialpadWebsite = (TextView) itemView.findViewById(R.id.labelDialpadWebsite);
            btnRemoveDialpadWebsite = (ImageView) itemView.findViewById(R.id.btnRemoveDialpadWebsite);
            sepDialpadWebsite = (View) itemView.findViewById(R.id.sepDialpadWebsite);
        }
    }
}
