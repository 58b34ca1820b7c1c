/*
 * Shows a strip of selected videos as thumbnails and marks one as current with a highlight view.
 * prevPosition starts at 0, so the first video is highlighted at first. A tap highlights the row,
 * passes the video file, the tapped index and the previous index to
 * VideoGalleryActivity.loadVideoForPreview, then stores the tapped index. The context must be that
 * activity or the cast throws ClassCastException.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.VideoGalleryActivity;
import io.garronex.model.VideoModel;

import java.io.File;
import java.util.List;

public class SelectedVideoListAdapter extends RecyclerView.Adapter<SelectedVideoListAdapter.SelectedVideoHolder> {
    private Context context;
    private List<VideoModel> videoModelList;
    /**
     * Index of the current row; each bind compares against it to toggle the highlight.
     */
    private int prevPosition = 0;
    public SelectedVideoListAdapter(Context context, List<VideoModel> videoModelList) {
        this.context = context;
        this.videoModelList = videoModelList;
    }

    @NonNull
    @Override
    public SelectedVideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.photo_selected_item, parent,false);
        return new SelectedVideoHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedVideoHolder holder, int position) {
        VideoModel videoModel = videoModelList.get(position);
        // Clears the bitmap a recycled view may still hold.
        if(holder.imgSelectedPhoto.getDrawable() != null)
            holder.imgSelectedPhoto.setImageBitmap(null);
        // With no bitmap the image stays cleared; no fallback picture is set.
        if(videoModel.getBitmap() != null){
            holder.imgSelectedPhoto.setImageBitmap(videoModel.getBitmap());
        }
        if(prevPosition == position) {
            holder.selectBGView.setVisibility(View.VISIBLE);
        }else{
            holder.selectBGView.setVisibility(View.GONE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this view is highlighted now; other rows update when they are rebound.
                holder.selectBGView.setVisibility(View.VISIBLE);
                ((VideoGalleryActivity) context).loadVideoForPreview(new File(videoModel.getVideoPath()), position, prevPosition);
                // Stored after the activity call, so the activity receives the prior index.
                prevPosition = position;
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoModelList == null ? 0 : videoModelList.size();
    }

    public class SelectedVideoHolder extends RecyclerView.ViewHolder {
        private View row, selectBGView;
        private ImageView imgSelectedPhoto;


        public SelectedVideoHolder(View itemView) {
            super(itemView);
            this.row = itemView;
            selectBGView = itemView.findViewById(R.id.selectBGView);
            imgSelectedPhoto = itemView.findViewById(R.id.imgSelectedPhoto);
        }
    }
}
