/*
 * Shows video thumbnails and tracks which videos are checked, with single or multiple selection
 * set by isMultiple. The first time a VideoModel is bound, its thumbnail is built on a background
 * task and cached on the model, so later binds reuse it. The checked state lives on each model as
 * an int flag. selCount, lastSelected and lastPosition are shared across clicks; they report the
 * count to the hosting VideoGalleryActivity and, in single mode, uncheck the previous choice.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.VideoGalleryActivity;
import io.garronex.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

public class VideoGalleryThumbListAdapter extends RecyclerView.Adapter<VideoGalleryThumbListAdapter.VideoGalleryThumbHolder> {

    private List<VideoModel> data = new ArrayList<>();
    /**
     * 0 means single selection; any other value lets several videos be checked.
     */
    private int isMultiple = 1;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Position and model of the most recently tapped video, starting as -1 and null; single mode
     * uses them to uncheck the previous video.
     */
    private int lastPosition = -1;
    private VideoModel lastSelected;
    /**
     * Running count of checked videos, changed by one per toggle; setData resets it to 0 without
     * touching the flags on the new models.
     */
    private int selCount = 0;

    public VideoGalleryThumbListAdapter(Context mContext, int isMultiple) {
        this.mContext = mContext;
        this.isMultiple = isMultiple;
        inflater = LayoutInflater.from(this.mContext);
    }

    public void setData(List<VideoModel> data) {
        this.data = data;
        selCount = 0;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VideoGalleryThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.media_gallery_item, parent, false);
        return new VideoGalleryThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoGalleryThumbHolder holder, int position) {

        try{
            final VideoModel videoModel = data.get(position);
            // The model is tagged on the image so the background task can tell whether this holder
            // still shows the same video when the thumbnail arrives.
            holder.imgGalleryThumb.setTag(videoModel);
            holder.imgVideoPlay.setVisibility(View.VISIBLE);

            // Clears any image left in a recycled holder before the new thumbnail is ready.
            if(holder.imgGalleryThumb.getDrawable() != null)
                holder.imgGalleryThumb.setImageBitmap(null);

            if(videoModel.getBitmap() == null) {
                // build the thumbnail off the UI thread and cache it on the model
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoModel.getVideoPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                            return bitmap == null ? null : bitmap;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if(bitmap != null) {
                            videoModel.setBitmap(bitmap);
                            // Compares by identity to confirm the holder was not rebound to
                            // another video in the meantime; the bitmap is cached on the model
                            // either way.
                            if(holder.imgGalleryThumb.getTag() == videoModel)
                                holder.imgGalleryThumb.setImageBitmap(bitmap);
                        }
                    }
                }.execute();

            }
            else {
                holder.imgGalleryThumb.setImageBitmap(videoModel.getBitmap());
            }

            if(videoModel.getIsChecked() == 1) {
                holder.imgGalleryCheck.setVisibility(View.VISIBLE);
            }
            else {
                holder.imgGalleryCheck.setVisibility(View.GONE);
            }

            holder.imgGalleryThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Toggles the model's flag and the check mark directly, without a rebind, and
                    // moves selCount by one.
                    if(videoModel.getIsChecked() == 0) {
                        videoModel.setIsChecked(1);
                        holder.imgGalleryCheck.setVisibility(View.VISIBLE);
                        selCount++;
                    }
                    else {
                        videoModel.setIsChecked(0);
                        holder.imgGalleryCheck.setVisibility(View.GONE);
                        selCount--;
                    }



                    // single selection: uncheck the previously selected video
                    if(isMultiple == 0){
                        // In single mode, a tap on a different video unchecks the previous one if
                        // it is still checked, lowers the count and redraws its old row. For
                        // example: video A is checked (count 1); tapping B raises the count to 2,
                        // then A is unchecked and the count returns to 1.
                        if(lastSelected != null && !lastSelected.getVideoPath().equals(videoModel.getVideoPath())
                                && lastSelected.getIsChecked() == 1) {
                            lastSelected.setIsChecked(0);
                            selCount--;
                            notifyItemChanged(lastPosition);
                        }
                    }

                    Log.d("@PhotoGallery", isMultiple+"#"+lastPosition+"@@"+(lastSelected == null ? "" : (lastSelected.getVideoPath().equals(videoModel.getVideoPath())+"##"+lastSelected.getIsChecked())));

                    ((VideoGalleryActivity)mContext).updateSelectedImageCount(selCount, lastPosition);
                    // These are updated after the activity call, so the activity receives the
                    // count after this tap along with the position of the previously tapped row,
                    // or -1 on the first tap.
                    lastSelected = videoModel;
                    lastPosition = position;
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Builds a new list of the checked models in list order; an empty result means nothing is
     * checked.
     */
    public List<VideoModel> getSelectedVideos() {
        List<VideoModel> videoModelList = new ArrayList<>();
        for(VideoModel videoModel : data) {
            if(videoModel.getIsChecked() == 1)
                videoModelList.add(videoModel);
        }
        return videoModelList;
    }

    public class VideoGalleryThumbHolder extends RecyclerView.ViewHolder {

        private ImageView imgGalleryThumb;
        private ImageView imgVideoPlay;
        private ImageView imgGalleryCheck;

        public VideoGalleryThumbHolder(@NonNull View itemView) {
            super(itemView);
            imgGalleryThumb = itemView.findViewById(R.id.imgGalleryThumb);
            imgGalleryCheck = itemView.findViewById(R.id.imgGalleryCheck);
            imgVideoPlay = itemView.findViewById(R.id.imgVideoPlay);
        }
    }
}
