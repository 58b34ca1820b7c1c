/*
 * Shows a list of photo thumbnails loaded from local file paths and lets the user tick them,
 * keeping the selection in each PhotosModel's checked flag. Each bind loads the image through
 * Glide at 120 by 120, cached on disk, and shows the tick overlay to match the flag. A tap flips
 * the flag, adjusts the running selCount and reports the count plus the previously tapped position
 * to the hosting PhotoGalleryActivity. When isMultiple is 0, tapping a new photo also unticks the
 * last one. getSelectedPhotos rebuilds the selection by scanning the flags.
 */
package io.garronex.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.garronex.GlideApp;
import io.garronex.PhotoGalleryActivity;
import io.garronex.R;
import io.garronex.model.PhotosModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryThumbListAdapter extends RecyclerView.Adapter<PhotoGalleryThumbListAdapter.PhotoGalleryThumbHolder> {

    // Variable declarations
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Backing rows, replaced whole by setData; each item's checked flag is the selection state
     * that getSelectedPhotos reads back.
     */
    private List<PhotosModel> data = new ArrayList<>();
    /**
     * Running count of ticked photos, moved by one per tap rather than recounted; setData sets it
     * to zero without touching the items' flags.
     */
    private int selCount;
    /**
     * Selection mode: 0 allows a single ticked photo, any other value allows many; the constructor
     * always overwrites this default.
     */
    private int isMultiple = 1;
    /**
     * Adapter position of the most recent tap, -1 before the first one; the activity receives it
     * before it is updated.
     */
    private int lastPosition = -1;
    /**
     * Item tapped last; in single mode it is the one unticked when a different photo is tapped.
     */
    private PhotosModel lastSelected;

    // Constructor
    public PhotoGalleryThumbListAdapter(Context mContext, int isMultiple) {
        this.mContext = mContext;
        this.isMultiple = isMultiple;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    // Set value for recycler view
    public void setData(List<PhotosModel> data) {
        this.data = data;
        this.selCount = 0;

        notifyDataSetChanged();
    }

    @Override
    public PhotoGalleryThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.media_gallery_item, parent, false);
        return new PhotoGalleryThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoGalleryThumbHolder holder, final int position) {
        // Any exception while binding is caught and printed, leaving the row with whatever had
        // been set before the failure.
        try {
            // Get file model
            final PhotosModel photosModel = data.get(position);

            // Clear previous image
            if (holder.imgGalleryThumb.getDrawable() != null)
                holder.imgGalleryThumb.setImageBitmap(null);

            // Update image thumb
            File file = new File(photosModel.getImagePath());

            // Set thumb image
            RequestOptions requestOptions = new RequestOptions()
                    .fitCenter()
                    .override(120, 120)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // Now we are ready with our request. Use GlideApp instead of Glide. Prepare complete request.
            GlideApp.with(mContext)
                    .asBitmap()
                    .apply(requestOptions)
                    .load(Uri.fromFile(file))
                    .into(holder.imgGalleryThumb);

            // Check if selected file
            if(photosModel.getIsChecked() == 1)
                holder.imgGalleryCheck.setVisibility(View.VISIBLE);
            else
                holder.imgGalleryCheck.setVisibility(View.GONE);

            // Click action
            holder.imgGalleryThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag and the tick overlay together and moves selCount by one, so
                    // the count follows the number of flags set to 1.
                    if (photosModel.getIsChecked() == 0) {
                        photosModel.setIsChecked(1);
                        holder.imgGalleryCheck.setVisibility(View.VISIBLE);

                        // ----------------------------
                        // update selected image count
                        // ----------------------------
                        selCount++;
                    } else {
                        photosModel.setIsChecked(0);
                        holder.imgGalleryCheck.setVisibility(View.GONE);

                        // ----------------------------
                        // update selected image count
                        // ----------------------------
                        selCount--;
                    }

                    // If its not multiple selection
                    if (isMultiple == 0 && lastSelected != null) {
                        // if different image is selected then unselect previous image
                        if (!lastSelected.getImagePath().equals(photosModel.getImagePath())) {
                            // Only a still-ticked previous item is unticked and counted off.
                            // Example in single mode: tap A (count 1), then tap B; B raises the
                            // count to 2, A is unticked and the count drops back to 1.
                            if (lastSelected.getIsChecked() == 1) {
                                lastSelected.setIsChecked(0);

                                // Update selected image count
                                selCount--;
                            }
                        }
                    }

                    // Debug trace joining mode, last position and whether the last item matches
                    // this one. mContext must be a PhotoGalleryActivity, or the cast in the next
                    // call fails on the first tap.
                    Log.d("@PhotoGallery",
                            isMultiple + "#" + lastPosition + "@@" + (lastSelected != null ?
                                    (lastSelected.getImagePath().equals(photosModel.getImagePath()) + "##"
                                            + lastSelected.getIsChecked()) : ""));

                    ((PhotoGalleryActivity) mContext).updateSelectedImageCount(selCount, lastPosition);

                    // Preserve last position
                    lastSelected = photosModel;
                    // Recorded only after the activity call, so the activity is given the position
                    // of the tap before this one.
                    lastPosition = position;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // Get selected photos
    public List<PhotosModel> getSelectedPhotos() {
        // Builds a new list by checking every item's flag in list order; it is empty when nothing
        // is ticked.
        List<PhotosModel> selData = new ArrayList<>();
        for (PhotosModel photosModel : data) {
            if (photosModel.getIsChecked() == 1)
                selData.add(photosModel);
        }

        return selData;
    }

    public class PhotoGalleryThumbHolder extends RecyclerView.ViewHolder {

        private ImageView imgGalleryThumb, imgGalleryCheck;

        public PhotoGalleryThumbHolder(View itemView) {
            super(itemView);

            // The item layout must hold both ids; the thumbnail takes the taps and the check image
            // is the overlay shown for ticked photos.
            imgGalleryThumb = (ImageView) itemView.findViewById(R.id.imgGalleryThumb);
            imgGalleryCheck = (ImageView) itemView.findViewById(R.id.imgGalleryCheck);
        }
    }
}
