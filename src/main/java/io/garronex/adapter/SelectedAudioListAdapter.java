/*
 * Shows a strip of selected audio items as thumbnails and marks one as current with a highlight
 * view. prevPosition holds the current index and starts at 0, so the first item is highlighted on
 * first display. A tap highlights the tapped row, passes its file, the tapped index and the old
 * index to AudioGalleryActivity, then records the tapped index. The context must be that activity
 * or the cast throws ClassCastException.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.AudioGalleryActivity;
import io.garronex.R;
import io.garronex.model.AudioModel;

import java.io.File;
import java.util.List;

public class SelectedAudioListAdapter extends RecyclerView.Adapter<SelectedAudioListAdapter.SelectedAudioHolder> {
    private Context context;
    private List<AudioModel> audioModelList;
    /**
     * Index of the row treated as current; every bind compares against it to show or hide the
     * highlight.
     */
    private int prevPosition = 0;

    public SelectedAudioListAdapter(Context context, List<AudioModel> audioModelList) {
        this.context = context;
        this.audioModelList = audioModelList;
    }

    @NonNull
    @Override
    public SelectedAudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.photo_selected_item, parent, false);
        return new SelectedAudioHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedAudioHolder holder, int position) {
        AudioModel audioModel = audioModelList.get(position);
        // Clears any bitmap left on a recycled view before this item's image is set.
        if (holder.imgSelectedPhoto.getDrawable() != null)
            holder.imgSelectedPhoto.setImageBitmap(null);

        if (audioModel.getBitmap() != null) {
            holder.imgSelectedPhoto.setImageBitmap(audioModel.getBitmap());
        } else {
            // With no bitmap, the default audio art is set as the view's background rather than as
            // its image; the image was already cleared above.
            holder.imgSelectedPhoto.setBackgroundResource(R.drawable.default_audio);
        }

        if (prevPosition == position) {
            holder.selectBGView.setVisibility(View.VISIBLE);
        } else {
            holder.selectBGView.setVisibility(View.GONE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tapped view is highlighted here; other rows change their highlight when
                // they are next bound.
                holder.selectBGView.setVisibility(View.VISIBLE);
                ((AudioGalleryActivity)context).loadAudioForPreview(new File(audioModel.getAudioPath()), position, prevPosition);
                // Updated after the activity call, so the activity receives the index that was
                // current before this tap.
                prevPosition = position;
            }
        });
    }

    @Override
    public int getItemCount() {
        return audioModelList == null ? 0 : audioModelList.size();
    }

    public class SelectedAudioHolder extends RecyclerView.ViewHolder {
        private View row, selectBGView;
        private ImageView imgSelectedPhoto;


        public SelectedAudioHolder(View itemView) {
            super(itemView);
            this.row = itemView;
            selectBGView = itemView.findViewById(R.id.selectBGView);
            imgSelectedPhoto = itemView.findViewById(R.id.imgSelectedPhoto);
        }
    }
}
