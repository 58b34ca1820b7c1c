/*
 * Lets the user pick videos from device storage, preview them, add captions and return the chosen
 * set to the calling screen. onCreate reads the launch options, scans external storage for files
 * whose extension is in the video_types array, and fills a three-column grid. Tapping continue
 * copies the grid adapter's selection into selVideoList and swaps the gallery panel for the editor
 * panel, which plays one video at a time. Posting writes a JPEG thumbnail for each selected video
 * and returns a JSON array of path, thumbnail, caption, size and extension entries. Back from the
 * editor returns to the gallery instead of closing.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.garronex.adapter.SelectedVideoListAdapter;
import io.garronex.adapter.VideoGalleryThumbListAdapter;
import io.garronex.model.VideoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGalleryActivity extends AppCompatActivity {

    private Context mContext;
    private List<File> fileList;
    private File root;
    /**
     * Set to "video" in onCreate; getListFiles only collects files while it holds that value.
     */
    private String type;
    /**
     * Extensions are compared with the text from the last dot onward, so each entry must include
     * the leading dot to match.
     */
    private String[] videoTypes;
    /**
     * When "card", the caption field is hidden and posting uses the card result code. Any non-null
     * value also lets single-select mode continue on its own after a tap.
     */
    private String mFor;
    /**
     * Only "4:4" switches posted thumbnails to the smaller MICRO_KIND size; null or any other
     * value uses MINI_KIND.
     */
    private String ratio;
    private List<VideoModel> videoModelList;
    /**
     * Replaced by the grid adapter's selection on each continue tap. The caption watcher and the
     * preview labels index into it through selectedVideoIndex.
     */
    private List<VideoModel> selVideoList = new ArrayList<>();
    private VideoGalleryThumbListAdapter videoGalleryThumbListAdapter;
    private SelectedVideoListAdapter selectedVideoListAdapter;
    /**
     * 0 means single selection: add-more is hidden and a tap on a video jumps straight to the
     * editor. Any other value allows several videos.
     */
    private int isMulti = 1;
    /**
     * Index into selVideoList of the video now shown in the editor; loadVideoForPreview sets it
     * before the labels and caption are refreshed.
     */
    private int selectedVideoIndex = 0;

    private Toolbar toolbarVideoGalleryThumbnails;
    private ImageView btnVideoGalleryListGoBack;
    private TextView actionBarVideoGalleryListTitle;

    private TextView labelSelectVideos;
    private Button btnGoWithSelectedVideos;
    private TextView txtSelectedVideoTitle;
    private TextView txtSelectedVideoDescription;

    private LinearLayout panelVideoGallery;
    private RecyclerView gridVideoGallery;

    private RelativeLayout panelVideoEditor;
    private RelativeLayout panelVideoPreview;
    private VideoView imgCaptureVideo;
    private ImageView btnVideoEditorGoBack;
    private RelativeLayout panelVideoCaption;
    private ImageView btnAddMoreVideos;
    private View sepVideoCaption;
    private EditText txtVideoCaption;
    private RecyclerView listSelectedVideos;

    private FloatingActionButton btnPostVideo;
    private RelativeLayout panelVideoPreviewThumbnail;
    private ImageView imgVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_gallery);
        mContext = this;
        videoModelList = new ArrayList<>();
        fileList = new ArrayList<>();
        type = "video";
        // Scanning starts at the root of external storage and walks every readable subfolder, so
        // the first load time grows with the number of files on the device.
        root = new File((Environment.getExternalStorageDirectory().getAbsolutePath()));
        videoTypes = getResources().getStringArray(R.array.video_types);
        Bundle b = getIntent().getExtras();
        // Extras are optional; missing keys leave mFor and ratio null and isMulti at 1.
        if(b != null) {
            // Retrieve data.
            if(b.containsKey("mFor")) mFor = b.getString("mFor");
            if(b.containsKey("isMulti")) isMulti = b.getInt("isMulti");
            if(b.containsKey("ratio")) ratio = b.getString("ratio");
        }
        initUI();
    }

    private void initUI(){
        toolbarVideoGalleryThumbnails = findViewById(R.id.toolbarVideoGalleryThumbnails);
        btnVideoGalleryListGoBack = findViewById(R.id.btnVideoGalleryListGoBack);
        actionBarVideoGalleryListTitle = findViewById(R.id.actionBarVideoGalleryListTitle);

        labelSelectVideos = findViewById(R.id.labelSelectVideos);
        btnGoWithSelectedVideos = findViewById(R.id.btnGoWithSelectedVideos);
        txtSelectedVideoTitle = findViewById(R.id.txtSelectedVideoTitle);
        txtSelectedVideoDescription = findViewById(R.id.txtSelectedVideoDescription);

        panelVideoGallery = findViewById(R.id.panelVideoGallery);
        gridVideoGallery = findViewById(R.id.gridVideoGallery);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
        gridVideoGallery.setLayoutManager(gridLayoutManager);

        panelVideoEditor = findViewById(R.id.panelVideoEditor);
        panelVideoPreview = findViewById(R.id.panelVideoPreview);
        imgCaptureVideo = findViewById(R.id.videoViewGallery);
        btnVideoEditorGoBack = findViewById(R.id.btnVideoEditorGoBack);
        panelVideoCaption = findViewById(R.id.panelVideoCaption);
        btnAddMoreVideos = findViewById(R.id.btnAddMoreVideos);
        sepVideoCaption = findViewById(R.id.sepVideoCaption);
        txtVideoCaption = findViewById(R.id.txtVideoCaption);
        listSelectedVideos = findViewById(R.id.listSelectedVideos);

        LinearLayoutManager listlm = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        listSelectedVideos.setLayoutManager(listlm);
        btnPostVideo = findViewById(R.id.btnPostVideo);

        panelVideoPreviewThumbnail = findViewById(R.id.panelVideoPreviewThumbnail);
        imgVideoView = findViewById(R.id.imgVideoView);

        // Card mode hides the caption field and its separator with INVISIBLE, so they keep their
        // space in the layout.
        if (mFor != null && mFor.equals("card")) {
            sepVideoCaption.setVisibility(View.INVISIBLE);
            txtVideoCaption.setVisibility(View.INVISIBLE);
        }
        // Listeners are set before the scan. getListFiles depends on type and videoTypes, which
        // onCreate assigns before calling initUI.
        initListeners();
        fileList = getListFiles(root);
        loadVideoGalleryList();
    }

    private void initListeners(){
        btnGoWithSelectedVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selection fresh on each tap, so videos added through add-more are
                // included the next time.
                selVideoList = videoGalleryThumbListAdapter.getSelectedVideos() ;
                if(selVideoList.size() > 0) {
                    Log.d("@VideoGallery" , "Selected :"+selVideoList.size());

                    selectedVideoListAdapter = new SelectedVideoListAdapter(mContext , selVideoList);
                    listSelectedVideos.setAdapter(selectedVideoListAdapter);
                    Log.d("@VideoGallery" , "#Adapter is set....");

                    // Shows the first selected video. -1 marks that there is no earlier strip item
                    // to un-highlight.
                    loadVideoForPreview(new File(selVideoList.get(0).getVideoPath()) , 0 , -1);
                    Log.d("@VideoGallery" , "#Video is loaded....");

                    // The horizontal strip for switching videos is shown only when more than one
                    // video is selected.
                    if(selVideoList.size() > 1){
                        listSelectedVideos.setVisibility(View.VISIBLE);
                    } else {
                        listSelectedVideos.setVisibility(View.GONE);
                    }
                    panelVideoGallery.setVisibility(View.GONE);
                    panelVideoEditor.setVisibility(View.VISIBLE);
                }
            }
        });

        btnVideoEditorGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnVideoGalleryListGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The cover image lies over the player. Tapping it hides the cover and starts playback.
        panelVideoPreviewThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelVideoPreviewThumbnail.setVisibility(View.GONE);
                imgCaptureVideo.start();
                Toast.makeText(mContext , "It starts..." , Toast.LENGTH_SHORT).show();
            }
        });

        // Visibility is set once here from the launch option and never changed later.
        if(isMulti == 0 ){
            btnAddMoreVideos.setVisibility(View.INVISIBLE);
        } else {
            btnAddMoreVideos.setVisibility(View.VISIBLE);
        }

        btnAddMoreVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imgCaptureVideo.isPlaying()){
                    imgCaptureVideo.stopPlayback();
                }
                // Clears the on-top Z order set in loadVideoForPreview. Otherwise the video
                // surface could still draw over the gallery.
                imgCaptureVideo.setZOrderOnTop(false);
                imgCaptureVideo.setVisibility(View.GONE);
                panelVideoGallery.setVisibility(View.VISIBLE);
                panelVideoEditor.setVisibility(View.GONE);
            }
        });

        txtVideoCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Stores each edit on the entry being shown. The setText call in
                // loadVideoForPreview also fires this, writing the entry's own caption back to it.
                selVideoList.get(selectedVideoIndex).setCaption(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnPostVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Thumbnails go to this fixed folder under external storage, which is created
                    // with any missing parents on first use.
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "RAPO" +File.separator+ "Media" + File.separator + "Images" + File.separator + "Sent");
                    if (!file.exists())
                        file.mkdirs();
                    JSONArray fileData = new JSONArray();
                    for (VideoModel vm : selVideoList) {
                        JSONObject json_obj = new JSONObject();
                        File actual = new File(vm.getVideoPath());
                        // The "mime" value is the extension including its dot, such as ".mp4", not
                        // a MIME type.
                        String mimeType = actual.getAbsolutePath().substring(actual.getAbsolutePath().lastIndexOf("."));
                        File compressFile = null;
                        FileOutputStream img_out_stream = null;
                        String compressed_file = "";
                        // The file name is built from the current time down to milliseconds, so
                        // each thumbnail written in a loop pass gets its own name.
                        String img_time = new SimpleDateFormat("yyyymmddhhmmssSSS").format(new Date());
                        String img_name = "Picture_" + img_time + ".jpg";

                        Bitmap thumb = null;
                        Log.d("@VideoGallery" , "#Path :"+vm.getVideoPath()+"###"+img_time);
                        compressed_file = file.getPath() + File.separator + img_name;
                        compressFile = new File(compressed_file);
                        img_out_stream = new FileOutputStream(compressFile);

                        // MINI_KIND unless ratio is exactly "4:4", in which case the square
                        // MICRO_KIND thumbnail is used.
                        if(ratio == null || !ratio.equals("4:4")){
                            thumb = ThumbnailUtils.createVideoThumbnail(vm.getVideoPath() , MediaStore.Images.Thumbnails.MINI_KIND);
                        } else if(ratio != null && ratio.equals("4:4")){
                            thumb = ThumbnailUtils.createVideoThumbnail(vm.getVideoPath() , MediaStore.Images.Thumbnails.MICRO_KIND);
                        }

                        // Writes the frame at full JPEG quality. The size below is read from the
                        // same stream's channel before it is closed.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, img_out_stream);
                        json_obj.put("file_path", vm.getVideoPath());
                        json_obj.put("thumb_path", compressFile.getAbsolutePath());
                        json_obj.put("caption", (vm.getCaption() != null ? vm.getCaption() : ""));
                        // Channel size is in bytes, divided by 1024 as an integer. For example,
                        // 150,000 bytes gives "146".
                        json_obj.put("size", "" + (img_out_stream.getChannel().size() / 1024));
                        json_obj.put("mime", mimeType);
                        img_out_stream.close();
                        fileData.put(json_obj);
                    }
                    Log.d("@VideoGallery" ,""+fileData);
                    Intent intent = new Intent();
                    intent.putExtra("status", "ok");
                    // The caller receives the JSON array as a string under "data" and must parse
                    // it back.
                    intent.putExtra("data", "" + fileData);
                    // The result code tells the caller whether the videos were picked for a card
                    // or for the other path.
                    if (mFor != null && mFor.equals("card")) {
                        setResult(56463, intent);
                    } else {
                        setResult(56464, intent);
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns the scanned files into VideoModel entries with a readable size. It sets a new adapter
     * only when at least one file was found, so with no videos the grid has no adapter.
     */
    private void loadVideoGalleryList(){
        if (fileList.size() > 0) {
            for (File f : fileList) {
                // getListFiles only returns names containing a dot, so lastIndexOf never gives -1
                // here.
                String fExt = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("."));
                DecimalFormat df = new DecimalFormat("0.00");
                // The byte count is divided as an integer before the double steps. For example,
                // 3,500,000 bytes becomes 3417 KB. That is over 1024, so it becomes 3417/1024 ≈
                // 3.34 and is shown as "3.34 MB".
                double size = f.length() / 1024;
                String symbol = "KB";
                if (size > 1024) {
                    size /= 1024;
                    symbol = "MB";
                }
                if (size > 1024) {
                    size /= 1024;
                    symbol = "GB";
                }
                VideoModel vm = new VideoModel();
                vm.setId(f.getAbsolutePath());
                vm.setVideoPath(f.getAbsolutePath());
                vm.setVideoName(f.getName());
                vm.setExt(fExt);
                vm.setSize(df.format(size) + " " + symbol);
                // Duplicate check relies on VideoModel's equals; the id is the absolute path.
                if (!videoModelList.contains(vm)) {
                    videoModelList.add(vm);
                }
            }

            videoGalleryThumbListAdapter = new VideoGalleryThumbListAdapter(mContext , isMulti);
            videoGalleryThumbListAdapter.setData(videoModelList);
            gridVideoGallery.setAdapter(videoGalleryThumbListAdapter);
        }
    }

    /**
     * Walks the folder tree depth first and keeps files whose extension is listed in videoTypes.
     * The final sort compares file names only, ignoring case and folders, so "b.mp4" in one folder
     * sorts after "A.mp4" in another.
     */
    private List<File> getListFiles(File parentDir) {
        List<File> inFiles = new ArrayList<File>();
        // listFiles returns null for folders it cannot read; those are skipped by the null check.
        File[] files = parentDir.listFiles();
        String ext = "";
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    // Files with no dot in their path are skipped, so they never reach the
                    // extension lookup.
                    if (file.getAbsolutePath().lastIndexOf(".") != -1) {
                        Log.d("@DocDebug" , "File :"+file.getAbsolutePath());
                        ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                        Log.d("@DocDebug" , "Ext :"+ext);
                        if(type.equals("video")){
                            if(Arrays.asList(videoTypes).contains(ext)){
                                inFiles.add(file);
                            }
                        }
                    }
                }
            }
        }
        // Sorting at each level is repeated by the caller, so only the outermost sort decides the
        // final order.
        if (inFiles.size() > 1) {
            Collections.sort(inFiles, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
        }
        return inFiles;
    }

    /**
     * Refreshes the count label and the continue button after a selection change. In single mode
     * with mFor set, it clears the old cell's check mark and continues at once.
     */
    public void updateSelectedImageCount(int totalSelectedImg , int previouslySelectedPosition){
        if(totalSelectedImg == 0){
            labelSelectVideos.setText("Tap video to select");
            btnGoWithSelectedVideos.setVisibility(View.GONE);
        } else {
            labelSelectVideos.setText(totalSelectedImg + " selected");
            btnGoWithSelectedVideos.setVisibility(View.VISIBLE);
            if(mFor != null && isMulti == 0){
                if(previouslySelectedPosition != -1) {
                    // findViewByPosition only finds cells that are on screen. A previous choice
                    // that has scrolled away keeps whatever check state its view shows.
                    View itemView = gridVideoGallery.getLayoutManager().findViewByPosition(previouslySelectedPosition);
                    if (itemView != null) {
                        ImageView checkView = itemView.findViewById(R.id.imgGalleryCheck);
                        if (checkView != null) {
                            checkView.setVisibility(View.GONE);
                        }
                    }
                }
                // Runs the continue handler at once, so a single tap opens the editor without
                // pressing the button.
                btnGoWithSelectedVideos.performClick();
            }
        }
    }

    /**
     * Shows the video at selectedPosition of selVideoList in the editor. The cover frame is
     * decoded off the main thread while the player is prepared right away. It also moves the
     * highlight in the strip away from previouslySelectedPosition.
     */
    public void loadVideoForPreview(final File videoFile , int selectedPosition , int previouslySelectedPosition){
        selectedVideoIndex = selectedPosition;
        if(videoFile != null && videoFile.exists()){
            Log.d("@VideoGallery" , "PATH :"+videoFile.getAbsolutePath());
            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    try {
                        // Takes the frame near one second into the video. A failure leaves the old
                        // cover image in place.
                        bitmap = createThumbnailAtTime(videoFile.getAbsolutePath() , 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    if(bitmap != null)
                        return bitmap;
                    else
                        return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread, so the image view can be updated here.
                    if(bitmap != null) imgVideoView.setImageBitmap(bitmap);
                }
            };

            task.execute();

            // The plain file path is parsed as a Uri with no scheme; playback starts only when the
            // cover is tapped.
            imgCaptureVideo.setVideoURI(Uri.parse(videoFile.getAbsolutePath()));
            imgCaptureVideo.setMediaController(new MediaController(this));
            // Puts the video surface above the window so the player is visible inside the editor
            // panel.
            imgCaptureVideo.setZOrderOnTop(true);
            imgCaptureVideo.setVisibility(View.VISIBLE);
        }
        // Needs selVideoList to hold an entry at selectedVideoIndex. Labels update even when the
        // file is missing and the player is not reloaded.
        txtSelectedVideoTitle.setText((selVideoList.get(selectedVideoIndex).getVideoName() != null ? selVideoList.get(selectedVideoIndex).getVideoName() : ""));
        // Removes every dot from the extension, so ".mp4" shows as "Ext : mp4 , Size : 3.34 MB".
        txtSelectedVideoDescription.setText("Ext : "+selVideoList.get(selectedVideoIndex).getExt().replace(".","")+" , Size : "+ selVideoList.get(selectedVideoIndex).getSize());
        txtVideoCaption.setText((selVideoList.get(selectedVideoIndex).getCaption() != null ? selVideoList.get(selectedVideoIndex).getCaption() : ""));
        // Un-highlights the old strip item only when the position actually changed and its view is
        // on screen.
        if(previouslySelectedPosition != selectedPosition) {
            View itemView = listSelectedVideos.getLayoutManager().findViewByPosition(previouslySelectedPosition);
            if (itemView != null) {
                View selectBGView = itemView.findViewById(R.id.selectBGView);
                if (selectBGView != null) selectBGView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * getFrameAtTime takes microseconds, so 1 second becomes 1,000,000. OPTION_CLOSEST_SYNC
     * returns the nearest key frame rather than an exact frame.
     */
    private Bitmap createThumbnailAtTime(String filePath, int timeInSeconds){
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(filePath);
        return mediaMetadataRetriever.getFrameAtTime(timeInSeconds * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Override
    public void onBackPressed() {
        // From the editor, stops playback, lowers the video surface and shows the gallery again
        // with its selection kept. Only from the gallery does back close the activity.
        if(panelVideoEditor.getVisibility() == View.VISIBLE){
            if(imgCaptureVideo.isPlaying()){
                imgCaptureVideo.stopPlayback();
            }
            imgCaptureVideo.setZOrderOnTop(false);
            imgCaptureVideo.setVisibility(View.GONE);
            panelVideoGallery.setVisibility(View.VISIBLE);
            panelVideoEditor.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
