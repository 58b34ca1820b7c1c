/*
 * Shows a list of TrackerMeta key/value pairs, each row with a delete button. Deleting removes the
 * entry from the list passed in by the caller, since the adapter keeps that same list object. It
 * then updates the view and notifies TrackerMetaCallBack so the owner can react. Rows alternate
 * background colour by the position they were bound at.
 */
package io.garronex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.TrackerMeta;

import java.util.ArrayList;
import java.util.List;

public class TrackerMetadataAdapter extends RecyclerView.Adapter<TrackerMetadataAdapter.TrackerMetaHolder> {

    private List<TrackerMeta> trackerMetaList = new ArrayList<TrackerMeta>();
    private TrackerMetaCallBack trackerMetaCallBack;

    public TrackerMetadataAdapter(List<TrackerMeta> trackerMetaList, TrackerMetaCallBack trackerMetaCallBack){
        // Keeps the caller's list itself, so removals made here are visible to the caller.
        this.trackerMetaList = trackerMetaList;
        this.trackerMetaCallBack = trackerMetaCallBack;
    }

    @NonNull
    @Override
    public TrackerMetaHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tracker_meta_item, viewGroup, false);
        return new TrackerMetaHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackerMetaHolder trackerMetaHolder, final int i) {
        // The bound position is passed along only to choose the row's background colour.
        trackerMetaHolder.setData(trackerMetaList.get(i),i);
    }

    @Override
    public int getItemCount() {
        return trackerMetaList.size();
    }

    public class TrackerMetaHolder extends RecyclerView.ViewHolder {

        private TextView labelMetaKey;
        private TextView labelMetaDesc;
        private ImageView btnDeleteMetaItem;

        public TrackerMetaHolder(@NonNull View itemView) {
            super(itemView);

            labelMetaKey = (TextView)itemView.findViewById(R.id.labelMetaKey);
            labelMetaDesc = (TextView)itemView.findViewById(R.id.labelMetaDesc);
            btnDeleteMetaItem = (ImageView) itemView.findViewById(R.id.btnDeleteMetaItem);
        }

        /**
         * The delete listener captures this entry object, so it removes the right item even after
         * the rows shift.
         */
        public void setData(final TrackerMeta trackerMeta, final int i){
            labelMetaKey.setText(trackerMeta.getKey());
            labelMetaDesc.setText(trackerMeta.getValue());

            btnDeleteMetaItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bound position can be stale after earlier removals
                    int position = getAdapterPosition();
                    // Removes by equality, which drops the first entry equal to this one.
                    trackerMetaList.remove(trackerMeta);
                    if (position != RecyclerView.NO_POSITION) {
                        notifyItemRemoved(position);
                    } else {
                        notifyDataSetChanged();
                    }
                    // Runs after the list and view are updated, so the callback sees the shortened
                    // list.
                    trackerMetaCallBack.onMetaChange();
                }
            });

            // Alternate row backgrounds
            if(i%2 == 0){
                // Even bound positions get the light primary colour, and odd ones get white.
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.primaryColorLight));
            }else{
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.bg_white));
            }
        }
    }

    /**
     * Called once after each deletion made through a row's delete button.
     */
    public interface TrackerMetaCallBack {
        public void onMetaChange();
    }
}
