/*
 * Shows a list of status strings, highlights the one equal to selMsg, and lets a tap pick a new
 * status. A tap passes the string to the hosting SettingsActivity, records it as selMsg and
 * redraws so the highlight moves to the tapped row.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.SettingsActivity;

import java.util.List;

public class UserStatusAdapter extends RecyclerView.Adapter<UserStatusAdapter.StatusHolder> {

    private List<String> statusList;
    private Context mContext;
    /**
     * The currently chosen status; when it is null, no row is highlighted.
     */
    private String selMsg;

    public UserStatusAdapter(Context mContext, List<String> statusList, String selMsg) {
        this.mContext = mContext;
        this.statusList = statusList;
        this.selMsg = selMsg;
    }

    @Override
    public StatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.text_item, parent, false);
        return new StatusHolder(view);
    }

    @Override
    public void onBindViewHolder(StatusHolder holder, int position) {

        final String status = statusList.get(position);
        // A null entry is skipped entirely, so no text, background or click handler is set for
        // that row.
        if(status != null){
            holder.txtUserStatus.setText(status);
            if(selMsg != null && status.equals(selMsg)){
                holder.txtUserStatus.setBackgroundColor(Color.parseColor("#25673AB7"));
            }else{
                // A non-matching row gets a transparent background explicitly, so a recycled,
                // highlighted row does not keep its highlight.
                holder.txtUserStatus.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            }

            // The context given to the constructor must be a SettingsActivity, because the click
            // handler casts it to one.
            holder.txtUserStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SettingsActivity)mContext).updateUserStatusMessage(status);
                    selMsg = status;
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return statusList == null ? 0 : statusList.size();
    }

    public class StatusHolder extends RecyclerView.ViewHolder {

        TextView txtUserStatus;

        public StatusHolder(View itemView) {
            super(itemView);
            txtUserStatus = itemView.findViewById(R.id.txtItemName);

        }

    }
}
