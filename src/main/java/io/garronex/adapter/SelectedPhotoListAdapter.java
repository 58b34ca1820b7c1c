/*
 * Shows a strip of selected photos, loading each from its file path through Glide as a small
 * bitmap, and marks one row as current. prevPosition starts at 0, so the first photo is
 * highlighted until another is tapped. A tap highlights the row, passes its file, the tapped index
 * and the previous index to PhotoGalleryActivity.loadImageForEdit, then stores the tapped index.
 * The context must be a PhotoGalleryActivity or the cast throws ClassCastException.
 */
package io.garronex.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.garronex.GlideApp;
import io.garronex.PhotoGalleryActivity;
import io.garronex.R;
import io.garronex.model.PhotosModel;

import java.io.File;
import java.util.List;

public class SelectedPhotoListAdapter extends RecyclerView.Adapter<SelectedPhotoListAdapter.SelectedPhotoHolder> {
    private Context context;
    private List<PhotosModel> photosModelList;
    /**
     * Index of the current row, compared on every bind to show or hide the highlight.
     */
    private int prevPosition = 0;

    public SelectedPhotoListAdapter(Context context, List<PhotosModel> photosModelList) {
        this.context = context;
        this.photosModelList = photosModelList;
    }

    @NonNull
    @Override
    public SelectedPhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.photo_selected_item, parent, false);
        return new SelectedPhotoHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedPhotoHolder holder, int position) {
        PhotosModel photosModel = photosModelList.get(position);
        // Drops any bitmap left on a recycled view so the old photo does not show while Glide
        // loads the new one.
        if (holder.imgSelectedPhoto.getDrawable() != null)
            holder.imgSelectedPhoto.setImageBitmap(null);

        // The image path must be non-null; new File(null) throws NullPointerException.
        File file = new File(photosModel.getImagePath());

        // Decodes the photo to fit inside 58×58 pixels and caches both the source and the resized
        // result on disk, so rebinding a row does not decode the full file again.
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .override(58, 58).diskCacheStrategy(DiskCacheStrategy.ALL);
        // The request is tied to the context given, and into() replaces any earlier request still
        // pending on the same ImageView.
        GlideApp.with(context)
                .asBitmap()
                .apply(options)
                .load(Uri.fromFile(file))
                .into(holder.imgSelectedPhoto);

        if (prevPosition == position) {
            holder.selectBGView.setVisibility(View.VISIBLE);
        } else {
            holder.selectBGView.setVisibility(View.GONE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tapped view gets the highlight; the old row loses it when it is next
                // bound.
                holder.selectBGView.setVisibility(View.VISIBLE);
                ((PhotoGalleryActivity) context).loadImageForEdit(new File(photosModel.getImagePath()), position, prevPosition);
                // Set after the activity call, so loadImageForEdit sees the index that was current
                // before the tap.
                prevPosition = position;
            }
        });
    }

    @Override
    public int getItemCount() {
        return photosModelList == null ? 0 : photosModelList.size();
    }

    public class SelectedPhotoHolder extends RecyclerView.ViewHolder {
        private View row, selectBGView;
        private ImageView imgSelectedPhoto;


        public SelectedPhotoHolder(View itemView) {
            super(itemView);
            this.row = itemView;
            selectBGView = itemView.findViewById(R.id.selectBGView);
            imgSelectedPhoto = itemView.findViewById(R.id.imgSelectedPhoto);
        }
    }
}
