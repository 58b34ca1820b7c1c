/*
 * Lets the user pick audio files from external storage, preview them one at a time and return them
 * to the caller as JSON. onCreate reads the mFor, isMulti and ratio extras. initUI then binds the
 * views, wires the listeners, scans storage recursively with getListFiles and fills the
 * three-column grid through loadAudioGalleryList. Tapping the go button copies the adapter's
 * selection into selAudioList and swaps the gallery panel for the editor panel, where
 * loadAudioForPreview shows one entry. The caption field writes into the entry at
 * selectedAudioIndex, and the post button turns selAudioList into a JSON array in the result
 * intent before finishing.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.garronex.adapter.AudioGalleryThumbListAdapter;
import io.garronex.adapter.SelectedAudioListAdapter;
import io.garronex.model.AudioModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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

public class AudioGalleryActivity extends BaseAppCompatActivity {
    private Context mContext;

    /**
     * Caller-supplied mode from the mFor extra. When it equals "card", the caption field is hidden
     * and a different result code is used. Any non-null value also enables auto-advance in
     * single-select mode.
     */
    private String mFor;
    /**
     * Files chosen in the grid, filled from the thumbnail adapter when the go button is tapped.
     * The preview, the caption watcher and the post button all index into this list.
     */
    private List<AudioModel> selAudioList = new ArrayList<>();
    /*UI Elements*/
    private SelectedAudioListAdapter selectedAudioListAdapter;
    private LinearLayout panelAudioGallery;
    private RelativeLayout panelAudioEditor, panelAudioPreview;
    private EditText txtAudioCaption;
    private Toolbar toolbarAudioGalleryThumbnails;

    private TextView actionBarAudioGalleryListTitle, labelSelectAudios;
    private Button btnGoWithSelectedAudios;

    private ImageView btnAudioGalleryListGoBack, btnAudioEditorGoBack, btnAddMoreAudios;
    private RecyclerView gridAudioGallery;
    private TextView txtSelectedAudioTitle, txtSelectedAudioDescription;
    private FloatingActionButton btnPostAudio;
    private View sepAudioCaption;
    private String type = "audio";
    private VideoView imgCaptureAudio;
    private ImageView imgAudioView;
    private String[] audioTypes;
    private File root;
    private String ratio;
    /**
     * Selection mode handed to the thumbnail adapter. It defaults to 1 and is replaced by the
     * isMulti extra; updateSelectedImageCount treats 0 as single selection.
     */
    private int isMulti = 1;
    private RecyclerView listSelectedAudios;
    /**
     * One model per matching file found on storage; loadAudioGalleryList only appends entries the
     * list does not already contain.
     */
    private List<AudioModel> audioModelList = new ArrayList<>();
    private List<File> fileList = new ArrayList<>();
    private AudioGalleryThumbListAdapter audioGalleryThumbListAdapter;
    /**
     * Position in selAudioList of the entry being previewed. The caption watcher writes to this
     * entry, so it must be set before the caption text is replaced.
     */
    private int selectedAudioIndex = 0;
    private RelativeLayout panelAudioPreviewThumbnail, panelAudioCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_gallery);
        mContext = this;
        // Scanning starts at the external storage root, so every listable subfolder is searched.
        root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Allowed extensions, compared against the substring from the last dot onwards, which is
        // how getListFiles extracts them.
        audioTypes = getResources().getStringArray(R.array.audio_types);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("mFor")) {
                mFor = extras.getString("mFor");
            }
            if (extras.containsKey("isMulti")) {
                isMulti = extras.getInt("isMulti");
            }
            if (extras.containsKey("ratio")) {
                ratio = extras.getString("ratio");
            }
        }
        initUI();
    }

    private void initUI() {
        toolbarAudioGalleryThumbnails = findViewById(R.id.toolbarAudioGalleryThumbnails);

        btnAudioGalleryListGoBack = findViewById(R.id.btnAudioGalleryListGoBack);
        actionBarAudioGalleryListTitle = findViewById(R.id.actionBarAudioGalleryListTitle);
        labelSelectAudios = findViewById(R.id.labelSelectAudios);
        btnGoWithSelectedAudios = findViewById(R.id.btnGoWithSelectedAudios);

        panelAudioGallery = findViewById(R.id.panelAudioGallery);

        gridAudioGallery = findViewById(R.id.gridAudioGallery);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
        gridAudioGallery.setLayoutManager(gridLayoutManager);

        //Preview Audio
        panelAudioEditor = findViewById(R.id.panelAudioEditor);
        panelAudioPreview = findViewById(R.id.panelAudioPreview);
        imgCaptureAudio = findViewById(R.id.audioViewGallery);
        btnAudioEditorGoBack = findViewById(R.id.btnAudioEditorGoBack);
        txtSelectedAudioTitle = findViewById(R.id.txtSelectedAudioTitle);
        txtSelectedAudioDescription = findViewById(R.id.txtSelectedAudioDescription);

        panelAudioCaption = findViewById(R.id.panelAudioCaption);
        btnAddMoreAudios = findViewById(R.id.btnAddMoreAudios);
        sepAudioCaption = findViewById(R.id.sepAudioCaption);
        txtAudioCaption = findViewById(R.id.txtAudioCaption);

        listSelectedAudios = findViewById(R.id.listSelectedAudios);
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        listSelectedAudios.setLayoutManager(listLayoutManager);

        btnPostAudio = findViewById(R.id.btnPostAudio);

        panelAudioPreviewThumbnail  = findViewById(R.id.panelAudioPreviewThumbnail);
        imgAudioView = findViewById(R.id.imgAudioView);

        // In card mode the caption field and its separator are hidden but keep their space, since
        // INVISIBLE does not remove them from the layout.
        if (this.mFor != null) {
            if (this.mFor.equals("card")) {
                sepAudioCaption.setVisibility(View.INVISIBLE);
                txtAudioCaption.setVisibility(View.INVISIBLE);
            }
        }
        initListeners();
        // The whole scan finishes before loadAudioGalleryList builds the models, and only then
        // does the grid get an adapter.
        fileList = getListFiles(root);
        loadAudioGalleryList();
    }

    private void initListeners() {
        btnGoWithSelectedAudios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the current selection from the adapter, so nothing happens when it is
                // empty. The first entry is previewed with prevIdx -1, which matches no strip row
                // to un-highlight.
                selAudioList = audioGalleryThumbListAdapter.getSelectedAudios();
                if (selAudioList.size() > 0) {
                    Log.d("@AudioGallery","Selected :" + selAudioList.size());
                    selectedAudioListAdapter = new SelectedAudioListAdapter(mContext, selAudioList);
                    listSelectedAudios.setAdapter(selectedAudioListAdapter);
                    Log.d("@AudioGallery","#Adapter is set....");
                    loadAudioForPreview(new File(selAudioList.get(0).getAudioPath()), 0, -1);
                    Log.d("@AudioGallery","#Audio is loaded....");
                    // The horizontal strip of selected files only appears when there is more than
                    // one file to switch between.
                    if (selAudioList.size() > 1){
                        listSelectedAudios.setVisibility(View.VISIBLE);
                    } else  {
                        listSelectedAudios.setVisibility(View.GONE);
                    }
                    panelAudioGallery.setVisibility(View.GONE);
                    panelAudioEditor.setVisibility(View.VISIBLE);
                }
            }
        });

        btnAudioEditorGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnAudioGalleryListGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tapping the thumbnail overlay hides it and starts playback of the file that
        // loadAudioForPreview already set on the VideoView.
        panelAudioPreviewThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    panelAudioPreviewThumbnail.setVisibility(View.GONE);
                    imgCaptureAudio.start();
                    Toast.makeText(mContext, "It starts...", Toast.LENGTH_SHORT).show();
            }
        });

        // Returns to the grid without clearing the selection. Playback is stopped and the
        // VideoView is taken off the top surface layer so it does not draw over the gallery.
        btnAddMoreAudios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgCaptureAudio.isPlaying()){
                    imgCaptureAudio.stopPlayback();
                }
                imgCaptureAudio.setZOrderOnTop(false);
                imgCaptureAudio.setVisibility(View.GONE);
                panelAudioGallery.setVisibility(View.VISIBLE);
                panelAudioEditor.setVisibility(View.GONE);
            }
        });

        txtAudioCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires when loadAudioForPreview calls setText, which writes the loaded
                // caption back into the same entry.
                selAudioList.get(selectedAudioIndex).setCaption(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnPostAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Thumbnails go to a fixed Sent folder under external storage. The audio files
                    // themselves are not copied; only their paths are returned.
                    File mediaDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "RAPO" + File.separator + "Media" + File.separator + "Images" + File.separator + "Sent");
                    if (!mediaDirectory.exists()){
                        // mkdirs creates any missing parent folders as well.
                        mediaDirectory.mkdirs();
                    }
                    JSONArray jsonArray = new JSONArray();
                    for (AudioModel audio : selAudioList) {
                        File file = new File(audio.getAudioPath());
                        // Extension taken from the last dot, e.g. song.mp3 gives .mp3, which is
                        // reported as mime.
                        String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                        JSONObject audioObj = new JSONObject();
                        // The timestamp becomes part of the thumbnail file name.
                        String _now = new SimpleDateFormat("yyyymmddhhmmssSSS").format(new Date());
                        String thumbPath = "";
                        // A JPEG thumbnail at quality 70 is saved only when the model carries a
                        // bitmap; otherwise thumb_path stays an empty string.
                        if (audio.getBitmap() != null){
                            String thumbnail = "Picture_" + _now + ".jpg";
                            Log.d("@AudioGallery", "#Path :" + audio.getAudioPath() + "###" + _now);
                            String thumbDest = mediaDirectory.getPath() + File.separator + thumbnail;
                            File thumbFile = new File(thumbDest);
                            FileOutputStream fileOutputStream = new FileOutputStream(thumbFile);
                            audio.getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                            thumbPath = thumbFile.getAbsolutePath();
                            fileOutputStream.close();
                        }
                        audioObj.put("file_path", audio.getAudioPath());
                        audioObj.put("thumb_path", thumbPath);
                        audioObj.put("caption", audio.getCaption());
                        // Size in whole KB by integer division, e.g. 3,500,000 bytes gives "3417".
                        audioObj.put("size", "" + file.length() / 1024);
                        audioObj.put("mime", ext);
                        jsonArray.put(audioObj);
                    }
                    Log.d("@AudioGallery", String.valueOf(jsonArray));
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("status", "ok");
                    resultIntent.putExtra("data", String.valueOf(jsonArray));
                    // Card mode and every other caller get different result codes, so the caller
                    // can tell which flow produced the data.
                    if (mFor != null && mFor.equals("card")){
                        setResult(56465, resultIntent);
                    }  else {
                        setResult(56466, resultIntent);
                    }
                    finish();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one model per scanned file, with a readable size, and hands the list to a new grid
     * adapter. With no files the grid is given no adapter.
     */
    private void loadAudioGalleryList() {
        if (fileList.size() > 0) {
            for (File file : fileList) {
                String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                String unit = "KB";
                // Size is first truncated to whole KB, then divided by 1024 at most twice. For
                // example, 5,242,880 bytes gives 5120 KB, which then becomes 5.00 MB.
                double size = (file.length() / 1024);
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                if (size > 1024) {
                    size = size / 1024;
                    unit = "MB";
                }
                if (size > 1024) {
                    size = size / 1024;
                    unit = "GB";
                }
                AudioModel audioModel = new AudioModel();
                audioModel.setId(file.getAbsolutePath());
                audioModel.setAudioPath(file.getAbsolutePath());
                audioModel.setAudioName(file.getName());
                audioModel.setSize(decimalFormat.format(size) + " " + unit);
                audioModel.setExt(ext);
                // Duplicates are skipped according to AudioModel's equals, which matters if this
                // method runs again over the same list.
                if (!audioModelList.contains(audioModel))
                    audioModelList.add(audioModel);
            }
            audioGalleryThumbListAdapter = new AudioGalleryThumbListAdapter(mContext, isMulti);
            audioGalleryThumbListAdapter.setData(audioModelList);
            gridAudioGallery.setAdapter(audioGalleryThumbListAdapter);
        }
    }

    /**
     * Recursively collects files under parentDir whose extension is in audioTypes. A folder for
     * which listFiles returns null contributes nothing.
     */
    private List<File> getListFiles(File parentDir) {
        File[] files = parentDir.listFiles();
        List<File> inFiles = new ArrayList<File>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    // Files with no dot anywhere in their path are skipped. A dot that belongs to
                    // a folder name yields an extension that then fails the type check.
                    if (file.getAbsolutePath().lastIndexOf(".") != -1) {
                        Log.d("@DocDebug", "File :" + file.getAbsolutePath());
                        String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                        Log.d("@DocDebug", "Ext :" + ext);
                        // type is fixed to "audio" and never reassigned here, so this filter
                        // always applies.
                        if (type.equals("audio")) {
                            if (Arrays.asList(audioTypes).contains(ext)) {
                                inFiles.add(file);
                            }
                        }
                    }
                }
            }
        }
        // Each call sorts its own result, and subfolder results are merged before the root call
        // sorts. The final list is therefore ordered by file name alone, case-insensitively,
        // across all folders.
        if (inFiles.size() > 1) {
            Collections.sort(inFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }
        return inFiles;
    }

    /**
     * Reports how many items are selected in the grid; a total of 0 resets the label and hides the
     * go button. In single-select mode with mFor set, it hides the check mark on the previous grid
     * cell prevIdx and clicks the go button in code, so picking one file jumps straight to the
     * editor.
     */
    public void updateSelectedImageCount(int total, int prevIdx) {
        if (total == 0) {
            labelSelectAudios.setText("Tap audio to select");
            btnGoWithSelectedAudios.setVisibility(View.GONE);
        } else {
            labelSelectAudios.setText(total + " selected");
            btnGoWithSelectedAudios.setVisibility(View.VISIBLE);
            if (this.mFor != null && isMulti == 0) {
                if(prevIdx != -1) {
                    // findViewByPosition returns null for cells that are not laid out, so
                    // off-screen cells are left unchanged here.
                    View view = gridAudioGallery.getLayoutManager().findViewByPosition(prevIdx);
                    if (view != null) {
                        ImageView checkImg = view.findViewById(R.id.imgGalleryCheck);
                        if (checkImg != null) {
                            checkImg.setVisibility(View.GONE);
                        }
                    }
                }
                    btnGoWithSelectedAudios.performClick();
                }
        }
    }

    /**
     * Shows entry idx of selAudioList in the editor. Embedded cover art is decoded off the main
     * thread, and the file is loaded into the VideoView for playback. prevIdx is the strip row
     * whose highlight gets cleared. The text fields are filled even when the file is missing, so
     * idx must be valid for selAudioList.
     */
    public void loadAudioForPreview(final File audioFile, int idx, int prevIdx) {
        this.selectedAudioIndex = idx;
        if (audioFile != null && audioFile.exists()) {
            Log.d("@AudioGallery", "PATH :" + audioFile.getAbsolutePath());
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    try {
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(audioFile.getAbsolutePath());
                        InputStream inputStream = null;
                        // A file without embedded art leaves the bitmap null, which onPostExecute
                        // shows as the default audio image.
                        if (mediaMetadataRetriever.getEmbeddedPicture() != null) {
                            inputStream = new ByteArrayInputStream(mediaMetadataRetriever.getEmbeddedPicture());
                        }
                        Bitmap bitmap = null;
                        if (inputStream != null) {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                        }
                        return bitmap;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        imgAudioView.setBackgroundResource(android.R.color.transparent);
                        imgAudioView.setImageBitmap(bitmap);
                    } else {
                        imgAudioView.setImageBitmap(null);
                        imgAudioView.setBackgroundResource(R.drawable.default_audio);
                    }
                }
            }.execute();
            // The plain path is parsed as a URI; the VideoView plays the audio and the
            // MediaController supplies playback controls.
            imgCaptureAudio.setVideoURI(Uri.parse(audioFile.getAbsolutePath()));
            MediaController mc = new MediaController(this);
            imgCaptureAudio.setMediaController(mc);
            // Placed on the top surface layer so it draws above the editor. The back and add-more
            // handlers reset this before hiding it.
            imgCaptureAudio.setZOrderOnTop(true);
            imgCaptureAudio.setVisibility(View.VISIBLE);
        }
        txtSelectedAudioTitle.setText(selAudioList.get(selectedAudioIndex).getAudioName());
        txtSelectedAudioDescription.setText("Ext : " + selAudioList.get(selectedAudioIndex).getExt().replace(".", "") + " , " + "Size : " + selAudioList.get(selectedAudioIndex).getSize());
        txtAudioCaption.setText(selAudioList.get(selectedAudioIndex).getCaption() != null ? selAudioList.get(selectedAudioIndex).getCaption() : "");
        // Clears the highlight on the previous strip row. A prevIdx of -1, or a row that is off
        // screen, yields no view, so nothing changes.
        if (prevIdx != idx) {
            View items =  listSelectedAudios.getLayoutManager().findViewByPosition(prevIdx);
            if (items != null) {
                View selectBgView= items.findViewById(R.id.selectBGView);
                if (selectBgView != null) {
                    selectBgView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * From the editor, back stops playback and returns to the grid, as the add-more button does.
     * Only from the grid does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (panelAudioEditor.getVisibility() == View.VISIBLE) {
            if (imgCaptureAudio.isPlaying()){
                imgCaptureAudio.stopPlayback();
            }
            imgCaptureAudio.setZOrderOnTop(false);
            imgCaptureAudio.setVisibility(View.GONE);
            panelAudioGallery.setVisibility(View.VISIBLE);
            panelAudioEditor.setVisibility(View.GONE);
        } else  {
            super.onBackPressed();
        }
    }
}
