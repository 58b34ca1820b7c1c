/*
 * Lets the user browse device images grouped into buckets, pick one or more, optionally crop,
 * rotate and caption each one, then writes JPEG copies into a folder on external storage and
 * returns their details as a JSON string in the result intent. A CursorLoader started in onCreate
 * delivers the bucket list to onLoadFinished, which fills the two-column bucket grid. Opening a
 * bucket runs a separate filtered query for the three-column thumbnail grid. selectedPhotoList and
 * selectedPhotoIndex are shared by the editor, crop, caption and post handlers. The visibility of
 * the gallery, editor and crop panels acts as a navigation stack that onBackPressed unwinds one
 * level at a time.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import io.garronex.adapter.PhotoGalleryBucketListAdapter;
import io.garronex.adapter.PhotoGalleryThumbListAdapter;
import io.garronex.adapter.SelectedPhotoListAdapter;
import io.garronex.model.PhotosData;
import io.garronex.model.PhotosModel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGalleryActivity extends AppCompatActivity implements  LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id passed to initLoader and matched in onCreateLoader; the two must agree or
     * onCreateLoader returns null.
     */
    private static final int URL_LOADER=1;
    private Context mContext;
    private TextView actionBarGalleryTitle, actionBarGalleryBucketListTitle;
    private LinearLayout panelGallery;
    private Toolbar toolbarMainGallery, toolbarGalleryBucketThumbnails;
    private ImageView btnGalleryGoBack, btnImageEditorGoBack, btnCropGoBack,btnGalleryBucketListGoBack;
    private Button btnSaveCropImage, btnGoWithSelectedGalleryImages;
    private RelativeLayout panelImageEditor, panelPhotoEditor, panelCropImage;

    private String title;
    private String mFor;

    private RelativeLayout panelImageCaption;
    private View sepImageCaption;
    private EditText txtPhotoCaption;
    private FloatingActionButton btnPostPhoto;
    private ImageView btnAddMorePhotos;
    private ImageView btnCropImage;
    private ImageView btnRotateImage;
    private ImageView btnLoadOriginal;
    private RecyclerView listSelectedImages;
    private ImageView imgCaptureImage;
    private CropImageView cropImageView;

    private TextView txtSelectedPhotoTitle;
    private TextView txtSelectedPhotoDescription;
    private TextView labelSelectImages;

    private File file;
    /**
     * Replaced wholesale by the adapter's selection each time the Go button is pressed; every
     * editor, crop, caption and post step indexes into it.
     */
    private List<PhotosModel> selectedPhotoList = new ArrayList<>();
    /**
     * Position in selectedPhotoList of the photo now shown in the editor. Only loadImageForEdit
     * sets it; crop, caption and save all read it.
     */
    private int selectedPhotoIndex=0;

    private RecyclerView gridGallery, gridGalleryBucketItems;
    private PhotoGalleryBucketListAdapter adapter;
    private PhotosData photosData;
    private GridLayoutManager gridLayoutManager,bucketItemsLayoutManager;
    private PhotoGalleryThumbListAdapter photoGalleryThumbListAdapter;

    /**
     * ratio comes from the extras; only the values "16:9" and "4:4" change the crop mode, and only
     * in card mode.
     */
    private String filePath, ratio;

    /**
     * Defaults to 1 when the extra is absent. A value of 0 means single-pick and is handed to the
     * thumbnail adapter.
     */
    private int isMulti=1;

    private SelectedPhotoListAdapter selectedPhotoListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        setContentView(R.layout.photo_gallery);

        // Every extra is optional; fields keep their defaults when the bundle or a key is missing.
        Bundle bundle_action = getIntent().getExtras();
        if (bundle_action != null) {
            title = bundle_action.getString("title");
            if(bundle_action.containsKey("mFor"))
                mFor=bundle_action.getString("mFor");
            if(bundle_action.containsKey("isMulti"))
                isMulti=bundle_action.getInt("isMulti");
            if(bundle_action.containsKey("ratio"))
                ratio=bundle_action.getString("ratio");
        }

        panelGallery=findViewById(R.id.panelGallery);
        toolbarMainGallery=findViewById(R.id.toolbarMainGallery);
        btnGalleryGoBack=findViewById(R.id.btnGalleryGoBack);
        actionBarGalleryTitle =findViewById(R.id.actionBarGalleryTitle);

        toolbarGalleryBucketThumbnails = findViewById(R.id.toolbarGalleryBucketThumbnails);
        btnGalleryBucketListGoBack=findViewById(R.id.btnGalleryBucketListGoBack);
        actionBarGalleryBucketListTitle = findViewById(R.id.actionBarGalleryBucketListTitle);
        btnGoWithSelectedGalleryImages = findViewById(R.id.btnGoWithSelectedGalleryImages);
        labelSelectImages = findViewById(R.id.labelSelectImages);


        // Without an mFor extra the title is shown quoted after "Send to"; with one it is shown as
        // given.
        if(mFor==null)
            actionBarGalleryTitle.setText("Send to \""+title+"\"");
        else
            actionBarGalleryTitle.setText(title);

        panelImageCaption =findViewById(R.id.panelImageCaption);
        panelImageEditor = findViewById(R.id.panelImageEditor);
        panelPhotoEditor = findViewById(R.id.panelPhotoEditor);
        panelCropImage = findViewById(R.id.panelCropImage);

        imgCaptureImage=findViewById(R.id.imgCaptureImage);
        btnAddMorePhotos =findViewById(R.id.btnAddMorePhotos);
        sepImageCaption=findViewById(R.id.sepImageCaption);
        txtPhotoCaption =findViewById(R.id.txtPhotoCaption);
        btnPostPhoto =findViewById(R.id.btnPostPhoto);

        cropImageView=findViewById(R.id.cropImageView);

        btnImageEditorGoBack = findViewById(R.id.btnImageEditorGoBack);
        txtSelectedPhotoTitle=findViewById(R.id.txtSelectedPhotoTitle);
        txtSelectedPhotoDescription=findViewById(R.id.txtSelectedPhotoDescription);

        btnCropImage = findViewById(R.id.btnCropImage);
        btnCropGoBack = findViewById(R.id.btnCropGoBack);
        btnSaveCropImage = findViewById(R.id.btnSaveCropImage);

        btnRotateImage=findViewById(R.id.btnRotateImage);

        btnLoadOriginal=findViewById(R.id.btnLoadOriginal);

        listSelectedImages = findViewById(R.id.listSelectedImages);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        listSelectedImages.setLayoutManager(horizontalLayoutManager);

        // In card mode, a single pick hides the whole caption panel, while a multi pick hides only
        // the separator and the caption field inside it.
        if(mFor!=null&&mFor.equals("card")) {
            if(isMulti==0) {
                panelImageCaption.setVisibility(View.INVISIBLE);
            }
            else{
                sepImageCaption.setVisibility(View.INVISIBLE);
                txtPhotoCaption.setVisibility(View.INVISIBLE);
            }
        }


        gridGallery = findViewById(R.id.gridGallery);
        adapter = new PhotoGalleryBucketListAdapter(this);
        // Buckets use a two-column grid; thumbnails inside a bucket use three columns.
        gridLayoutManager = new GridLayoutManager(this, 2);
        gridGallery.setLayoutManager(gridLayoutManager);
        gridGallery.setAdapter(adapter);
        photosData = new PhotosData();


        gridGalleryBucketItems = findViewById(R.id.gridGalleryBucketItems);
        // The thumbnail adapter receives isMulti, so single or multi selection is fixed once the
        // activity is created.
        photoGalleryThumbListAdapter = new PhotoGalleryThumbListAdapter(mContext, isMulti);
        bucketItemsLayoutManager = new GridLayoutManager(mContext, 3);
        gridGalleryBucketItems.setLayoutManager(bucketItemsLayoutManager);
        gridGalleryBucketItems.setAdapter(photoGalleryThumbListAdapter);

            // initLoader creates or reuses the loader with this id, with this activity as its
            // callbacks; the cursor then arrives in onLoadFinished.
            Log.d("@PhotoGallery", "Called!!!!");
            LoaderManager loaderManager=getSupportLoaderManager();
            loaderManager.initLoader(URL_LOADER, null, this);

        // Outside card mode, or with any other ratio value, the crop view keeps its default mode.
        if(mFor!=null&&mFor.equals("card")) {
            if(ratio!=null&&ratio.equals("16:9"))
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);

            else if(ratio!=null&&ratio.equals("4:4"))
                cropImageView.setCropMode(CropImageView.CropMode.SQUARE);

        }

        // Runs last, because the listeners dereference the view fields found above.
        initListeners();

    }

    private void initListeners()
    {
        btnGalleryGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnImageEditorGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelImageEditor.setVisibility(View.GONE);
                panelGallery.setVisibility(View.VISIBLE);
            }
        });

        btnCropGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelPhotoEditor.setVisibility(View.VISIBLE);
                panelCropImage.setVisibility(View.GONE);
            }
        });

        btnGalleryBucketListGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarGalleryBucketThumbnails.setVisibility(View.GONE);
                gridGalleryBucketItems.setVisibility(View.GONE);

                toolbarMainGallery.setVisibility(View.VISIBLE);
                gridGallery.setVisibility(View.VISIBLE);
            }
        });

        btnGoWithSelectedGalleryImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection does nothing. Otherwise the first photo opens in the editor
                // with prePos -1, which matches no row in the strip, so nothing is un-highlighted.
                // The horizontal strip appears only when more than one photo is chosen.
                selectedPhotoList=photoGalleryThumbListAdapter.getSelectedPhotos();
                if(selectedPhotoList.size()>0)
                {
                    Log.d("@PhotoGallery", "Selected :"+selectedPhotoList.size());
                    selectedPhotoListAdapter=new SelectedPhotoListAdapter(mContext,selectedPhotoList);
                    listSelectedImages.setAdapter(selectedPhotoListAdapter);
                    loadImageForEdit(new File(selectedPhotoList.get(0).getImagePath()),0, -1);
                    if(selectedPhotoList.size()>1)
                        listSelectedImages.setVisibility(View.VISIBLE);
                    else
                        listSelectedImages.setVisibility(View.GONE);

                    panelImageEditor.setVisibility(View.VISIBLE);
                }

            }
        });

        // A bitmap from an earlier crop is reused when present, so successive crops build on each
        // other; otherwise the crop view loads the file from disk.
        btnCropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                panelPhotoEditor.setVisibility(View.GONE);
                panelCropImage.setVisibility(View.VISIBLE);
                if(selectedPhotoList.get(selectedPhotoIndex).getBitmap() != null) {
                    cropImageView.setImageBitmap(selectedPhotoList.get(selectedPhotoIndex).getBitmap());
                }
                else
                {
                    loadCropImage(new File(selectedPhotoList.get(selectedPhotoIndex).getImagePath()));
                }
            }
        });

        // Reloads the untouched file into the crop view, discarding rotations and crop-frame
        // changes made there. The stored bitmap stays until the next save.
        btnLoadOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCropImage(new File(selectedPhotoList.get(selectedPhotoIndex).getImagePath()));
            }
        });

        btnRotateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap turns the crop view's image by 90 degrees. The turn affects the photo
                // only once the crop is saved.
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });

        btnSaveCropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save cropped image
                Uri saveUri = Uri.fromFile(new File(selectedPhotoList.get(selectedPhotoIndex).getImagePath()));
                // The crop runs asynchronously with the file's URI. The result reaches the photo
                // only through onSuccess.
                cropImageView.crop(saveUri)
                        .execute(new CropCallback() {
                            @Override
                            public void onSuccess(Bitmap cropped) {
                                // Storing the bitmap on the model makes the editor preview, later
                                // crops and posting use the cropped image instead of the file.
                                selectedPhotoList.get(selectedPhotoIndex).setBitmap(cropped);
                                // The preview is cleared before the new bitmap is set. After
                                // switching back to the editor, the crop view is emptied too.
                                imgCaptureImage.setImageURI(null);
                                imgCaptureImage.setImageBitmap(null);
                                imgCaptureImage.setImageBitmap(cropped);
                                panelPhotoEditor.setVisibility(View.VISIBLE);
                                panelCropImage.setVisibility(View.GONE);
                                cropImageView.setImageURI(null);
                                cropImageView.setImageBitmap(null);
                            }

                            // On failure nothing changes, so the crop panel stays open.
                            @Override
                            public void onError(Throwable e) {
                            }
                        });

            }
        });

        // Returns to the gallery without clearing the selection. The next press of Go re-reads the
        // selection from the thumbnail adapter.
        btnAddMorePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelImageEditor.setVisibility(View.GONE);
                panelGallery.setVisibility(View.VISIBLE);
            }
        });

        txtPhotoCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke writes the caption into the current model. loadImageForEdit
                // updates the index before it sets the field's text, so the text set there lands
                // on the newly shown photo.
                selectedPhotoList.get(selectedPhotoIndex).setCaption(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnPostPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //#File path
                try
                {
                    // mkdirs below creates every missing level of this folder path under the
                    // external storage root.
                    File dir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"RAPO"+File.separator+"Media"+File.separator+"Images"+File.separator+"Sent");

                    if(!dir.exists())
                    {
                        // mkdirs creates any missing parent folders as well.
                        dir.mkdirs();
                    }
                    // One JSON object is built per selected photo, in list order.
                    JSONArray mArray=new JSONArray();
                    for(PhotosModel mModel: selectedPhotoList)
                    {
                        JSONObject object=new JSONObject();
                        // Each file name is built from the current time, formatted with this
                        // pattern, between a fixed prefix and the .jpg suffix.
                        String timeStamp = new SimpleDateFormat("yyyymmddhhmmssSSS").format(new Date());

                        String imageName="Picture_"+timeStamp+".jpg";

                        Log.d("@PhotoGallery","#Path :"+mModel.getImagePath()+"###"+timeStamp);

                        String path=dir.getPath()+File.separator+imageName;
                        File file=new File(path);
                        FileOutputStream out = new FileOutputStream(file);
                        Bitmap bmp=null;
                        // A cropped bitmap takes priority. Otherwise the full original file is
                        // decoded at ARGB_8888.
                        if(mModel.getBitmap()!=null)
                            bmp=mModel.getBitmap();
                        else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            bmp = BitmapFactory.decodeFile(mModel.getImagePath(), options);
                        }

                        // Every photo is re-encoded as JPEG at quality 50, including photos that
                        // were never edited.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);

                        object.put("file_path",file.getAbsolutePath());
                        object.put("media_url",file.getAbsolutePath());
                        object.put("caption",mModel.getCaption());
                        // Size is read from the stream's channel after compress and before close,
                        // in whole KB by integer division. For example, 153,600 bytes written
                        // gives "150".
                        object.put("size",""+out.getChannel().size()/1024);
                        object.put("mime","jpg");

                        out.close();
                        mArray.put(object);
                    }

                    Log.d("@PhotoGallery",String.valueOf(mArray));

                    // The result carries status "ok" and the JSON array as a string under "data".
                    // The result code differs between card mode and all other modes.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status","ok");
                    returnIntent.putExtra("data",String.valueOf(mArray));
                    if(mFor!=null&&mFor.equals("card"))
                        setResult(56462,returnIntent);
                    else
                        setResult(56457,returnIntent);
                    finish();


                }
                catch (Exception ex)
                {
                    // Any failure in writing, decoding or JSON building is only printed. No result
                    // is set and the activity stays open, while files written earlier in the loop
                    // remain.
                    ex.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first: crop panel, then editor, then the bucket
        // thumbnails. Only when none of these is open does the default back behaviour run.
        if(panelCropImage.getVisibility()==View.VISIBLE)
        {
            panelPhotoEditor.setVisibility(View.VISIBLE);
            panelCropImage.setVisibility(View.GONE);
            return;
        }
        if(panelImageEditor.getVisibility()==View.VISIBLE)
        {
            panelImageEditor.setVisibility(View.GONE);
            panelGallery.setVisibility(View.VISIBLE);
            return;
        }

        if(gridGalleryBucketItems.getVisibility()==View.VISIBLE) {
            gridGalleryBucketItems.setVisibility(View.GONE);
            gridGallery.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.d("@PhotoGallery", "Photo gallery loader called!!!" + i);
        switch (i) {
            case URL_LOADER:
                return new CursorLoader(
                        getApplicationContext(),   // Application context
                        PhotoGalleryBucketListAdapter.uri,        // Table to query
                        PhotoGalleryBucketListAdapter.projections,     // Projection to return
                        null,            // No selection clause
                        null,            // No selection arguments
                        PhotoGalleryBucketListAdapter.sortOrder             // Default sort order
                );
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d("@PhotoGallery", "Photo gallery load finished!!!");

        // getData turns the cursor into the bucket list for the grid.
        adapter.setData(photosData.getData(mContext, true, cursor));

        // Each model with a bucket id then gets its photo count through one extra query per
        // bucket. notifyDataSetChanged afterwards redraws the grid with the counts.
        for(PhotosModel model: photosData.getPhotos())
        {
            if(model.getBucketId()!=null)
            {
                model.setBucketCount(photoCountByBucket(model.getBucketId()));
                Log.d("@PhotoGallery", "Bucket :"+model.getBucketId()+"@"+model.getImageBucket()+"#"+model.getBucketCount());
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * pos is an index into selectedPhotoList; prePos is the strip row highlighted before. The file
     * is displayed only when the photo has no cropped bitmap.
     */
    public void loadImageForEdit(File file,int pos, int prePos)
    {
        this.selectedPhotoIndex=pos;
        if(selectedPhotoList.get(selectedPhotoIndex).getBitmap()!=null)
        {
            imgCaptureImage.setImageBitmap(selectedPhotoList.get(selectedPhotoIndex).getBitmap());
        }
        else {
            imgCaptureImage.setImageURI(Uri.fromFile(file));
        }
        txtSelectedPhotoTitle.setText(selectedPhotoList.get(selectedPhotoIndex).getImageName());
        // Shows the extension and size strings that showBucketThumbnails stored on the model.
        txtSelectedPhotoDescription.setText("Ext : "+selectedPhotoList.get(selectedPhotoIndex).getExt()+" , Size : "+selectedPhotoList.get(selectedPhotoIndex).getSize());

        // A null caption shows as an empty field.
        txtPhotoCaption.setText(selectedPhotoList.get(selectedPhotoIndex).getCaption()!=null?selectedPhotoList.get(selectedPhotoIndex).getCaption():"");

        // Clears the selection background of the previous strip row. A row that is off-screen or
        // not yet laid out returns null and is skipped.
        if(prePos!= selectedPhotoIndex)
        {
            View v = listSelectedImages.getLayoutManager().findViewByPosition(prePos);
            if(v!=null)
            {
                View backgroundView=v.findViewById(R.id.selectBGView);
                if(backgroundView!=null)
                    backgroundView.setVisibility(View.GONE);
            }
        }


    }
    /**
     * Loads the file asynchronously into the crop view. Both callbacks are empty, so a load error
     * leaves the view as it was.
     */
    public void loadCropImage(File file)
    {
        cropImageView.load(Uri.fromFile(file))
                .execute(new LoadCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Counts the rows whose bucket column, projections[3], equals bucketId. A null cursor or any
     * exception gives 0.
     */
    private int photoCountByBucket(String bucketId) {
        int count = 0;
        try {
            Cursor cursor = getContentResolver().query(PhotoGalleryBucketListAdapter.uri, PhotoGalleryBucketListAdapter.projections, PhotoGalleryBucketListAdapter.projections[3] + " = ?", new String[]{String.valueOf(bucketId)}, PhotoGalleryBucketListAdapter.sortOrder);
            if (cursor != null && cursor.getCount() > 0)
                count = cursor.getCount();
            // The cursor is closed here after counting.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Queries every image in the chosen bucket, builds a model per row with name, bucket, path,
     * extension and a readable size, then swaps the main grid and toolbar for the thumbnail grid
     * and its toolbar.
     */
    public void showBucketThumbnails(PhotosModel bucketPhoto)
    {
        List<PhotosModel> list=new ArrayList<>();
        try {
            Cursor cursor = getContentResolver().query(PhotoGalleryBucketListAdapter.uri, PhotoGalleryBucketListAdapter.projections, PhotoGalleryBucketListAdapter.projections[3] + " = ?", new String[]{String.valueOf(bucketPhoto.getBucketId())}, PhotoGalleryBucketListAdapter.sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String imageName=cursor.getString(cursor.getColumnIndex  (PhotoGalleryBucketListAdapter.projections[4]));
                    String bucketName=cursor.getString(cursor.getColumnIndex(PhotoGalleryBucketListAdapter.projections[2]));
                    String bucketId=cursor.getString(cursor.getColumnIndex( PhotoGalleryBucketListAdapter.projections[3]));
                    String path=cursor.getString(cursor.getColumnIndex( PhotoGalleryBucketListAdapter.projections[1]));
                    PhotosModel model=new PhotosModel(bucketId,bucketName,path,null,0);
                    File f = new File(path);
                    // The extension runs from the last dot and includes it. A path with no dot
                    // makes substring(-1) throw, and the catch below then returns without changing
                    // the view.
                    String extension=f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("."));

                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    String unit="KB";
                    // f.length() / 1024 is integer division, so the remainder is dropped before
                    // scaling. For example, 2,621,440 bytes gives 2560, which is over 1024, so the
                    // size becomes 2.5 and shows as "2.50 MB"; 1,536 bytes shows as "1.00 KB".
                    double size =f.length() / 1024;
                    if(size>1024) {
                        size = size / 1024;
                        unit="MB";
                    }
                    if(size>1024) {
                        size = size / 1024;
                        unit="GB";
                    }

                    model.setImageName(imageName);
                    model.setSize(decimalFormat.format(size)+" "+unit);
                    model.setExt(extension);
                    list.add(model);
                }

            }
            // Closed only on the normal path; an exception thrown inside the loop skips this
            // close.
            if (cursor != null && !cursor.isClosed())
                cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns before the adapter, title or panels are touched, so the bucket
            // grid stays visible.
            return;
        }

        photoGalleryThumbListAdapter.setData(list);

        toolbarMainGallery.setVisibility(View.GONE);
        toolbarGalleryBucketThumbnails.setVisibility(View.VISIBLE);
        // Prefers the bucket model's image name and falls back to the bucket name when that is
        // null.
        String bucketTitle= bucketPhoto.getImageName()==null?bucketPhoto.getImageBucket():bucketPhoto.getImageName();
        actionBarGalleryBucketListTitle.setText(bucketTitle);
        // The label is reset, since no photo in the newly opened bucket has been counted yet.
        labelSelectImages.setText("Tap photo to select");

        gridGallery.setVisibility(View.GONE);
        gridGalleryBucketItems.setVisibility(View.VISIBLE);
    }

    public void updateSelectedImageCount(int selectedImageCount,int pos)
    {
        // A count of zero restores the prompt and hides Go; any other count shows "N selected" and
        // Go.
        if(selectedImageCount==0) {
            labelSelectImages.setText("Tap photo to select");
            btnGoWithSelectedGalleryImages.setVisibility(View.GONE);

        }
        else {

            labelSelectImages.setText(selectedImageCount + " selected");
            btnGoWithSelectedGalleryImages.setVisibility(View.VISIBLE);

            // In single-pick mode with an mFor extra, the tick on the tapped thumbnail is hidden
            // and Go is clicked automatically, so one tap opens the editor. pos -1 skips only the
            // tick step.
            if (mFor != null && isMulti == 0) {
                if (pos != -1) {

                    ImageView checkView = gridGalleryBucketItems.getLayoutManager().findViewByPosition(pos).findViewById(R.id.imgGalleryCheck);
                    if (checkView != null)
                        checkView.setVisibility(View.GONE);
                }
                btnGoWithSelectedGalleryImages.performClick();
            }
        }
    }
}
