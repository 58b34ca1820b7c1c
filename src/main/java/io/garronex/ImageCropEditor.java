/*
 * Loads an image file whose path arrives in the launching intent, lets the user pick a crop mode
 * (free, square, 4:3 or oval) and rotate, then crops asynchronously. The crop-complete listener
 * encodes the result as PNG, writes it to the external storage root under a name built from the
 * passed file name, and hands the absolute path back to the caller before finishing. All mode
 * buttons share one CropImageView and four indicator views, and each mode handler shows exactly
 * one indicator. onCreate reads the extras, then initUI wires the listeners, then initData starts
 * loading the image.
 */
package io.garronex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageCropEditor extends BaseAppCompatActivity {
    private ImageView imgBack;
    private ImageView btnCropFree;
    private ImageView btnCropSquare;
    private ImageView btnCropRectangle;
    private ImageView btnCropCircle;
    private ImageView btnCropRotate;
    private Button btnCropImage;
    private CropImageView cropImageView;
    private View indiFree;
    private View indiSquare;
    private View indiRectangle;
    private View indiCircle;
    /**
     * Both stay null when the intent has no extras. A null imgPath makes initData skip loading,
     * and a null fileName becomes the text "null" in the saved file name through string
     * concatenation.
     */
    private String imgPath = null;
    private String fileName = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_crop_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Despite the key name, the value is used as a local file path through Uri.fromFile.
            imgPath = extras.getString("image_url");
            fileName = extras.getString("file_name");
            Log.d("@ImageCrop","#"+imgPath+"###"+fileName);
        }

        // This must follow setContentView, because findViewById only finds views once the layout
        // is inflated.
        initUI();
    }

    private void initUI() {
        imgBack =  findViewById(R.id.imgBack);
        btnCropFree =  findViewById(R.id.btnCropFree);
        btnCropSquare =  findViewById(R.id.btnCropSquare);
        btnCropRectangle =  findViewById(R.id.btnCropRectangle);
        btnCropCircle =  findViewById(R.id.btnCropCircle);
        btnCropRotate =  findViewById(R.id.btnCropRotate);
        btnCropImage =  findViewById(R.id.btnCropImage);
        cropImageView =  findViewById(R.id.cropImageView);
        indiFree = findViewById(R.id.indiFree);
        indiSquare = findViewById(R.id.indiSquare);
        indiRectangle = findViewById(R.id.indiRectangle);
        indiCircle = findViewById(R.id.indiCircle);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnCropFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.resetCropRect();
                // Free mode clears the ratio so the window can take any proportion, and it reloads
                // the image from imgPath before forcing a rectangular shape.
                cropImageView.clearAspectRatio();
                cropImageView.setImageUriAsync(Uri.fromFile(new File(imgPath)));
                cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);

                indiFree.setVisibility(View.VISIBLE);
                indiSquare.setVisibility(View.GONE);
                indiRectangle.setVisibility(View.GONE);
                indiCircle.setVisibility(View.GONE);
            }
        });

        btnCropSquare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                // A 4:4 ratio reduces to 1:1, so the window is square.
                cropImageView.setAspectRatio(4, 4);

                indiFree.setVisibility(View.GONE);
                indiSquare.setVisibility(View.VISIBLE);
                indiRectangle.setVisibility(View.GONE);
                indiCircle.setVisibility(View.GONE);
            }
        });

        btnCropRectangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                // The window is 4 units wide for every 3 tall.
                cropImageView.setAspectRatio(4, 3);

                indiFree.setVisibility(View.GONE);
                indiSquare.setVisibility(View.GONE);
                indiRectangle.setVisibility(View.VISIBLE);
                indiCircle.setVisibility(View.GONE);
            }
        });

        btnCropCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixing a 1:1 ratio keeps the oval a circle.
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(1, 1);
                cropImageView.setCropShape(CropImageView.CropShape.OVAL);

                indiFree.setVisibility(View.GONE);
                indiSquare.setVisibility(View.GONE);
                indiRectangle.setVisibility(View.GONE);
                indiCircle.setVisibility(View.VISIBLE);
            }
        });

        btnCropRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds a quarter turn, so four taps bring the image back to its start.
                cropImageView.rotateImage(90);
            }
        });

        btnCropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap comes back through the listener registered below, not as a return
                // value.
                cropImageView.getCroppedImageAsync();
            }
        });


        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // With no bitmap, nothing is saved and the editor stays open without any message.
                if (result.getBitmap() == null) return;
                Log.d("@ImageCrop","#"+result.getBitmap().getWidth()+"#"+result.getBitmap().getHeight()+"###"+result.getUri());
                try {
                    Bitmap bitmap =  result.getBitmap();
                    // The shape is read when the crop completes, so the last chosen mode decides.
                    // Oval mode masks the rectangular crop, and PNG keeps whatever transparency
                    // that mask produces.
                    if (cropImageView.getCropShape() == CropImageView.CropShape.OVAL)
                        bitmap = CropImage.toOvalBitmap(result.getBitmap());

                    // The file goes in the external storage root. For example, fileName "42" gives
                    // "Rapo_42.png" there. Deleting any existing file first means a repeat crop
                    // under the same name replaces the old image.
                    File finalFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Rapo_" + fileName + ".png");
                    if (finalFile.exists()){
                        finalFile.delete();
                    }
                    finalFile.createNewFile();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so Bitmap.compress ignores the quality of 100. The whole
                    // image is encoded in memory before anything is written.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    byte[] byteArray = bytes.toByteArray();
                    FileOutputStream fos = new FileOutputStream(finalFile);
                    fos.write(byteArray);
                    fos.flush();
                    fos.close();

                    Intent intent = new Intent();
                    // The caller reads the saved path from the result under "img_path".
                    intent.putExtra("img_path", finalFile.getAbsolutePath());
                    Log.d("@ImageCrop", "Crop image path:" + finalFile.getAbsolutePath());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(ImageCropEditor.this, "Failed to save cropped image!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        initData();
    }

    private void initData() {
        // Loading starts only after every listener is registered, and only when a path arrived in
        // the extras.
        if (imgPath != null)
            cropImageView.setImageUriAsync(Uri.fromFile(new File(imgPath)));
    }

}
