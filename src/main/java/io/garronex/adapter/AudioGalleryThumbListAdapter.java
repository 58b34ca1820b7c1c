/*
 * Shows audio files as grid tiles with title, album artist and embedded cover art, and lets the
 * user tick them. Cover art is decoded once per AudioModel on a background task and cached on the
 * model; a tag check keeps a late result off a tile that has been rebound. Ticks live on each
 * AudioModel as isChecked, selCount tracks how many, and every tap reports the count to the
 * hosting AudioGalleryActivity. When isMultiple is 0 a new tick clears the previous one, and
 * getSelectedAudios collects the ticked models.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.AudioGalleryActivity;
import io.garronex.R;
import io.garronex.model.AudioModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioGalleryThumbListAdapter extends RecyclerView.Adapter<AudioGalleryThumbListAdapter.AudioGalleryThumbHolder> {

    private Context mContext;
    private List<AudioModel> data = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * 0 means single selection; any other value allows several ticks.
     */
    private int isMultiple = 1;
    /**
     * Position and model of the last tapped tile, updated only after the activity has been told of
     * a tap.
     */
    private int lastPosition = -1;
    private AudioModel lastSelected;
    private int selCount;

    public AudioGalleryThumbListAdapter(Context context, int isMultiple) {
        this.mContext = context;
        this.isMultiple = isMultiple;
        this.inflater = LayoutInflater.from(mContext);
    }

    /**
     * Resets selCount to 0 without clearing isChecked on the new models, so ticks already set on
     * them are not counted.
     */
    public void setData(List<AudioModel> data) {
        this.data = data;
        selCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public AudioGalleryThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_gallery_grid_thumbnail, parent, false);
        return new AudioGalleryThumbHolder(view);
    }


    @Override
    public void onBindViewHolder(AudioGalleryThumbHolder holder, final int position) {
        try {
            final AudioModel current = data.get(position);
            holder.imgGalleryThumb.setTag(current);

            holder.imgAudioPlay.setVisibility(View.VISIBLE);

            // Clears art from the recycled tile so the previous item's image does not show while
            // the new one loads.
            if (holder.imgGalleryThumb.getDrawable() != null) {
                holder.imgGalleryThumb.setImageBitmap(null);
            }

            String  audioInfo="";

            if(current.getAudioName()!=null){
                holder.txtAudioTitle.setText(current.getAudioName());
            }

            // One retriever is opened per bind and released on each path: by the background task,
            // by the cached branch, or in the catch below.
            MediaMetadataRetriever retriever=new MediaMetadataRetriever();
            try {
            retriever.setDataSource(current.getAudioPath());

            if(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)!=null)
                audioInfo= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);

            holder.txtAudioInfo.setText(audioInfo);

            // Only models without cached art start a task; the retriever is handed to it and
            // released there after the picture is read.
            if (current.getBitmap() == null) {
                new AsyncTask<MediaMetadataRetriever, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(MediaMetadataRetriever... mediaRetriever) {

                        Bitmap currentBitmap = null;
                        try {
                            InputStream inputStream=null;

                            if (mediaRetriever[0].getEmbeddedPicture() != null)
                                inputStream = new ByteArrayInputStream(mediaRetriever[0].getEmbeddedPicture());

                            mediaRetriever[0].release();


                            if(inputStream!=null){
                                currentBitmap= BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return null;
                        }
                        return currentBitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // The result is cached on the model even if the tile has moved on, so the
                        // next bind of this item skips decoding.
                        if(result!=null){
                            current.setBitmap(result);
                        }
                        // The tile's tag changes when it is rebound, so a late result for another
                        // item is not drawn on it.
                        if(holder.imgGalleryThumb.getTag()!=current)
                            return;
                        if(result!=null){
                            holder.imgGalleryThumb.setImageBitmap(result);
                        }
                        else
                        {
                            holder.imgGalleryThumb.setBackgroundResource(R.drawable.default_audio);
                        }

                    }
                }.execute(retriever);
            } else {
                retriever.release();

                holder.imgGalleryThumb.setImageBitmap(current.getBitmap());
            }
            } catch (Exception e2) {
                // A failing setDataSource or metadata read clears the info text and shows the
                // default audio image.
                e2.printStackTrace();
                retriever.release();
                holder.txtAudioInfo.setText("");
                holder.imgGalleryThumb.setBackgroundResource(R.drawable.default_audio);
            }

            if (current.getIsChecked() == 1) {
                holder.imgGalleryCheck.setVisibility(View.VISIBLE);
            } else {
                holder.imgGalleryCheck.setVisibility(View.GONE);
            }

            holder.panelMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (current.getIsChecked() == 0) {
                        current.setIsChecked(1);
                        holder.imgGalleryCheck.setVisibility(View.VISIBLE);
                        selCount = selCount + 1;
                    } else {
                        current.setIsChecked(0);
                        holder.imgGalleryCheck.setVisibility(View.GONE);
                        selCount = selCount - 1;
                    }

                    // Single selection example: tapping A gives selCount 1; tapping B ticks B for
                    // 2, then A is unticked here and the count drops to 1. Only A's model changes;
                    // its tile redraws on its next bind.
                    if (isMultiple == 0 && lastSelected != null && !lastSelected.getAudioPath().equals(current.getAudioPath()) && lastSelected.getIsChecked() == 1) {
                        lastSelected.setIsChecked(0);
                        selCount = selCount - 1;
                    }

                    Log.d("@PhotoGallery", isMultiple + "#" + lastPosition + "@@" + (lastSelected!=null?(lastSelected.getAudioPath().equals(current.getAudioPath()) + "##" + lastSelected.getIsChecked()):"") );

                    ((AudioGalleryActivity) mContext).updateSelectedImageCount(selCount, lastPosition);
                    // The activity call above casts mContext to AudioGalleryActivity on each tap
                    // and receives the previous lastPosition, since these two fields are set only
                    // after it.
                    lastSelected = current;
                    lastPosition = position;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Builds a new list of the models whose isChecked is 1, in the order of data.
     */
    public List<AudioModel> getSelectedAudios() {
        List<AudioModel> list = new ArrayList<>();

        for (AudioModel model : data) {
            if (model.getIsChecked() == 1) {
                list.add(model);
            }
        }

        return list;
    }

    public class AudioGalleryThumbHolder extends RecyclerView.ViewHolder {
        private ImageView imgGalleryThumb;
        private ImageView imgGalleryCheck;
        private ImageView imgAudioPlay;

        private TextView txtAudioTitle;
        private TextView txtAudioInfo;

        private RelativeLayout panelMediaThumbnail;

        public AudioGalleryThumbHolder(View itemView) {
            super(itemView);
            panelMediaThumbnail = (RelativeLayout) itemView.findViewById(R.id.panelMediaThumbnail);
            imgGalleryThumb = (ImageView) itemView.findViewById(R.id.imgGalleryThumb);
            imgGalleryCheck = (ImageView) itemView.findViewById(R.id.imgGalleryCheck);
            imgAudioPlay = (ImageView) itemView.findViewById(R.id.imgVideoPlay);
            txtAudioTitle = (TextView) itemView.findViewById(R.id.txtAudioTitle);
            txtAudioInfo = (TextView) itemView.findViewById(R.id.txtAudioInfo);
        }


    }

}
