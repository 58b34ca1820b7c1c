/*
 * Shows gallery images in a grid, each loaded by Glide from its file path into a thumbnail of at
 * most 180 by 180 pixels. setData replaces the whole list and redraws it. When the shared
 * PhotosData.dir flag is true, each tile also shows a title, a count and a camera or folder icon;
 * when it is false those labels are cleared. A tap passes the tile's PhotosModel to
 * PhotoGalleryActivity.showBucketThumbnails, so the context must be that activity.
 */
package io.garronex.adapter;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.garronex.GlideApp;
import io.garronex.PhotoGalleryActivity;
import io.garronex.R;
import io.garronex.model.PhotosData;
import io.garronex.model.PhotosModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryBucketListAdapter extends RecyclerView.Adapter<PhotoGalleryBucketListAdapter.PhotoGalleryHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<PhotosModel> data = new ArrayList<>();

    /**
     * Query settings for external images: the columns are id, file path, bucket name, bucket id
     * and display name, sorted newest first by date added.
     */
    public static final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final String[] projections = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DISPLAY_NAME};
    public static String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

    public PhotoGalleryBucketListAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself and redraws every tile; pPhotoData must be non-null because
     * its size is logged.
     */
    public void setData(List<PhotosModel> pPhotoData){
        this.data = pPhotoData;
        notifyDataSetChanged();
        Log.d("@PhotoGallery","Photo gallery data updated!!!"+pPhotoData.size());
    }

    @Override
    public PhotoGalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.gallery_grid_item, parent, false);
        return new PhotoGalleryHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoGalleryHolder holder, int position) {
        PhotosModel photosModel = data.get(position);

        // Clears the recycled tile's old bitmap so it does not show while Glide loads the new
        // image.
        if (holder.iv_grid.getDrawable() != null) {
            holder.iv_grid.setImageBitmap(null);
        }
        // getImagePath must be non-null, since the File constructor throws NullPointerException on
        // a null path.
        File  image = new File(photosModel.getImagePath());
        // fitCenter scales the image to fit within the 180 by 180 target, and
        // DiskCacheStrategy.ALL caches both the source and the resized result on disk.
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .override(180, 180)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        GlideApp.with(context)
                .asBitmap()
                .apply(options)
                .load(Uri.fromFile(image))
                .into(holder.iv_grid);

        // PhotosData.dir is a static flag shared with other code, so its value at bind time
        // decides whether tiles show folder labels.
        if (PhotosData.dir) {
            String bucket_name;
            // The image name is used as the title when present; otherwise the bucket name.
            if (photosModel.getImageName() == null) {
                bucket_name = photosModel.getImageBucket();
            } else {
                bucket_name = photosModel.getImageName();
            }

            holder.tv_grid.setText(bucket_name);
            holder.tv_grid.setVisibility(View.VISIBLE);
            holder.gv_count.setText("" + photosModel.getBucketCount());

            // A title equal to "camera" in any letter case gets the camera icon and every other
            // title gets the folder icon; a null title also gets the folder icon.
            if (bucket_name != null && bucket_name.equalsIgnoreCase("camera")) {
                holder.gv_icon.setImageResource(R.drawable.ic_camera_white);
            } else {
                holder.gv_icon.setImageResource(R.drawable.ic_folder_white);
            }

        } else {
            // Clears the title, count and icon so a recycled folder tile shows no leftover labels.
            holder.tv_grid.setVisibility(View.GONE);
            holder.gv_count.setText("");
            holder.gv_icon.setImageDrawable(null);
        }

        // The listener captures this bind's photosModel, so each tap reports the item that was
        // last bound to the tile.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PhotoGalleryActivity)context).showBucketThumbnails(photosModel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class PhotoGalleryHolder extends RecyclerView.ViewHolder{
        private View row;
        private ImageView iv_grid, gv_icon;
        private TextView tv_grid;
        private TextView gv_count;

        public PhotoGalleryHolder(View itemView) {
            super(itemView);
            this.row = itemView;
            iv_grid = (ImageView) this.row.findViewById(R.id.gv_image);
            tv_grid = (TextView) this.row.findViewById(R.id.gv_title);
            gv_count = (TextView) this.row.findViewById(R.id.gv_count);
            gv_icon = (ImageView) this.row.findViewById(R.id.gv_icon);
        }
    }
}
