/*
 * Shows the image at the path from the launching intent's "filePath" extra and lets the user crop
 * and rotate it in place. One screen holds two panels: the editor panel with the preview, and the
 * crop panel with a CropImageView. Buttons and the back key switch between them. A saved crop is
 * written as JPEG over the same file, and the preview is then reloaded from it.
 */
package io.garronex;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.File;

public class PhotoEditor extends BaseAppCompatActivity {

	private RelativeLayout panelPhotoEditor, panelCropImage;
	private ImageView imgCaptureImage, btnImageEditorGoBack, btnAddMorePhotos, btnCropImage, btnCropGoBack, btnSaveCropImage, btnRotateImage, btnLoadOriginal;
	private EditText txtPhotoCaption;
	private FloatingActionButton btnPostPhoto;
	/**
	 * Path of the image being edited. It is null when the intent had no extras or no "filePath"
	 * key. Saved crops overwrite this file.
	 */
	private String filePath;
	private Context mContext;
	private CropImageView cropImageView;
	private Bitmap cropImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_editor);

		mContext = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			filePath = extras.getString("filePath");
		}

		initUI();
	}

	private void initUI() {
		panelPhotoEditor = (RelativeLayout) findViewById(R.id.panelPhotoEditor);
		panelCropImage = (RelativeLayout) findViewById(R.id.panelCropImage);
		imgCaptureImage = (ImageView) findViewById(R.id.imgCaptureImage);
		btnAddMorePhotos = (ImageView) findViewById(R.id.btnAddMorePhotos);
		txtPhotoCaption = (EditText) findViewById(R.id.txtPhotoCaption);
		btnPostPhoto = (FloatingActionButton) findViewById(R.id.btnPostPhoto);
		cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		btnImageEditorGoBack = (ImageView) findViewById(R.id.btnImageEditorGoBack);
		btnCropImage = (ImageView) findViewById(R.id.btnCropImage);
		btnCropGoBack = (ImageView) findViewById(R.id.btnCropGoBack);
		btnSaveCropImage = (ImageView) findViewById(R.id.btnSaveCropImage);
		btnRotateImage = (ImageView) findViewById(R.id.btnRotateImage);
		btnLoadOriginal = (ImageView) findViewById(R.id.btnLoadOriginal);

		// With no path the File points at the empty path, so the existence check below fails and
		// the preview stays blank. The crop listeners still capture this same File.
		final File file = new File(filePath != null ? filePath : "");

		if (filePath != null && file.exists()) {
			imgCaptureImage.setImageURI(Uri.fromFile(file));
		}

		//Go back button
		btnImageEditorGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//Crop button
		btnCropImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panels are swapped before loading, so the crop view is already on screen
				// while the asynchronous load runs.
				panelPhotoEditor.setVisibility(View.GONE);
				panelCropImage.setVisibility(View.VISIBLE);

				loadCropImage(file);
			}
		});

		//Cancel cropping
		btnCropGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				panelPhotoEditor.setVisibility(View.VISIBLE);
				panelCropImage.setVisibility(View.GONE);
			}
		});

		btnSaveCropImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The crop is taken from the source file. The cropped bitmap is then saved as JPEG
				// at quality 100 to that same URI, replacing the original on disk.
				cropImageView.crop(Uri.fromFile(file)).execute(new CropCallback() {
					@Override
					public void onSuccess(Bitmap cropped) {
						//Save the cropped image to file
						cropImageView.save(cropped)
								.compressFormat(Bitmap.CompressFormat.JPEG)
								.compressQuality(100)
								.execute(Uri.fromFile(file),new SaveCallback() {
									@Override
									public void onSuccess(Uri outputUri) {

										// ImageView skips reloading when given the URI it already
										// shows, and the path is unchanged. Clearing it first
										// forces the preview to read the cropped file.
										imgCaptureImage.setImageURI(null);
										imgCaptureImage.setImageURI(outputUri);

										Toast.makeText(mContext, "Crop saved and loaded!!!", Toast.LENGTH_SHORT).show();
										panelPhotoEditor.setVisibility(View.VISIBLE);
										panelCropImage.setVisibility(View.GONE);

										//Cleanup
										cropImageView.setImageURI(null);
									}

									@Override
									public void onError(Throwable e) {
									}
								});
					}

					@Override
					public void onError(Throwable e) {

					}
				});
			}
		});

		btnRotateImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Rotate 90d
				cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
			}
		});

		// Reloads from the file path. After a saved crop that path holds the cropped image, so
		// this drops only unsaved rotations and crop-frame edits.
		btnLoadOriginal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Load original
				loadCropImage(file);
			}
		});
	}

	/**
	 * Loads the file into the crop view asynchronously. The view does the decoding, and the load
	 * result is not acted on here.
	 */
	private void loadCropImage(File file) {
		//Load image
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// While cropping, back returns to the editor panel without saving. Only from the editor
		// panel does it leave the screen.
		if(panelCropImage.getVisibility() == View.VISIBLE){
			panelPhotoEditor.setVisibility(View.VISIBLE);
			panelCropImage.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
}
