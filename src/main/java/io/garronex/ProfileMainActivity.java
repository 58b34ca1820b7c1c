/*
 * Collects a display name and an optional profile photo, saves them to the signed-in Firebase user
 * and the local account store, then opens RapoMain. The local account is found through the
 * session's "rapoAccountKey" and prefills the name and photo. A new photo comes from
 * CaptureCameraActivity2 or PhotoGalleryActivity, launched with request codes 56456 and 56457
 * after runtime permission checks, and onActivityResult keeps its path in profileImagePath. The
 * next button either uploads that photo before updating the profile or updates the name alone.
 * Both routes set "isProfileUpdated" in the session and clear the task on success.
 */
package io.garronex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.garronex.api.FirebaseHelper;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileMainActivity extends AppCompatActivity {

	/**
	 * Request code handed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "ProfileMainActivity";

	private FirebaseAuth mAuth;
	private FirebaseAuth.AuthStateListener mAuthListener;
	private FirebaseStorage storage;
	private StorageReference storageReference;
	private FirebaseHelper firebaseHelper;
	private RapoDBHelper dbHelper;
	private UserAccountDAO userAccountDAO;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private SharedPreferences mSession;
	private FirebaseUser firebaseUser;

	private Button btnProfileNext;
	private EditText profileUName;
	private ImageView profilePhoto;
	private ImageView btnEditProfilePhoto;
	private boolean isProfilePhotoUpdated = false;
	private RelativeLayout panelProfile;
	private LinearLayout panelUpdateLoader, btnEditProfileFromGallery, btnEditProfileFromCamera, panelEditProfileOptions;

	private final CharSequence[] photoOptions = { "Take Photo", "Choose from Gallery", "Cancel" };
	private Uri fileUri;

	private UserAccount userAccount;

	/**
	 * Rapo id of the local account, or null when no account matched. It also names the uploaded
	 * photo file.
	 */
	private String loggedUserId;

	/**
	 * The auth listener below sets this to true when it sees a signed-in user.
	 */
	private boolean isLoggedIn = false;
	private String profileFilePath;
	private String profileUpdateUrl;
	private ActionBar actionBar;

	/**
	 * Local path of a newly chosen photo. Null means no new photo was picked, and the next button
	 * then updates the name only.
	 */
	private String profileImagePath = null;

	private DatabaseReference rapoFBaseRoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.profile_main_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.profileToolbar);
		setSupportActionBar(toolbar);
		setTitle("Profile info");
		toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

		// Captured once at creation. Both update routes call updateProfile and reload on this
		// instance.
		firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		mSession = new SessionManager(this).getSharedPreferences();

		dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
		userAccountDAO = UserAccountDAO.getInstance(dbHelper);

		// If the key is null or matches nothing, userAccount stays null. The name field then falls
		// back to the session email, no photo is shown, and both update callbacks take their
		// failure branch even when Firebase succeeded.
		userAccount = userAccountDAO.getUserAccount(mSession.getString("rapoAccountKey", null));

		if(userAccount != null){
			loggedUserId = userAccount.getRapoId();
		}

		storage = FirebaseStorage.getInstance();
		// Root of the storage bucket. Uploads go under its profile/ folder.
		storageReference = storage.getReferenceFromUrl("gs://app-bucket.example");
		mAuth = FirebaseAuth.getInstance();
		mAuthListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

				FirebaseUser user = firebaseAuth.getCurrentUser();
				if (user != null) {
					Log.d("@Auth", "onAuthStateChanged:signed_in:" + user.getUid());
					isLoggedIn = true;
				} else {
					Log.d("@Auth", "onAuthStateChanged:signed_out");
				}
			}
		};

		panelProfile = (RelativeLayout) findViewById(R.id.panel_profile);
		panelUpdateLoader = (LinearLayout) findViewById(R.id.panelUpdateLoader);
		btnEditProfilePhoto = (ImageView) findViewById(R.id.btnEditProfilePhoto);
		panelEditProfileOptions = (LinearLayout) findViewById(R.id.panelEditProfileOptions);
		btnEditProfileFromGallery = (LinearLayout) findViewById(R.id.btnEditProfileFromGallery);
		btnEditProfileFromCamera = (LinearLayout) findViewById(R.id.btnEditProfileFromCamera);


		profilePhoto = (ImageView) findViewById(R.id.img_profile);
		profileUName = (EditText) findViewById(R.id.txt_profile_name);
		btnProfileNext = (Button) findViewById(R.id.btn_profile_next);

		if(userAccount != null && userAccount.getUserName() != null){
			profileUName.setText(userAccount.getUserName());
		}else{
			profileUName.setText(mSession.getString("rapoEmailId", ""));
		}

		if(userAccount != null && userAccount.getPhoto() != null){
			profilePhoto.setImageBitmap(userAccount.getPhoto());
		}

		profilePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		btnEditProfilePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the picker options panel. Choosing either option hides it again.
				if(panelEditProfileOptions.getVisibility() == View.GONE){
					panelEditProfileOptions.setVisibility(View.VISIBLE);
				}else{
					panelEditProfileOptions.setVisibility(View.GONE);
				}
			}
		});

		btnEditProfileFromCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				panelEditProfileOptions.setVisibility(View.GONE);
				// From Android 6.0, camera and storage access are runtime permissions. Older
				// versions grant them at install, so the camera activity starts directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						//performing action is we have permission

						Intent intent = new Intent(mContext, CaptureCameraActivity2.class);
						startActivityForResult(intent, 56456);

					} else {
						//asking for permission
						if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
							shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						// Code 8888 is matched in onRequestPermissionsResult, which starts the
						// camera once both permissions are granted.
						requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8888);
					}

				} else {
					//below marshmallow will not ask for permission dynamically

					Intent intent = new Intent(mContext, CaptureCameraActivity2.class);
					startActivityForResult(intent, 56456);
				}
			}
		});

		btnEditProfileFromGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				panelEditProfileOptions.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						//performing action is we have permission

						Intent intent = new Intent(mContext, PhotoGalleryActivity.class);
						intent.putExtra("title", "Gallery");
						startActivityForResult(intent, 56457);

					} else {
						//asking for permission
						if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
						}
						// This permission request reuses 56457, the gallery activity code.
						// Permission results and activity results arrive through separate
						// callbacks, so the shared number does not collide.
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 56457);
					}

				} else {
					//below marshmallow will not ask for permission dynamically

					Intent intent = new Intent(mContext, PhotoGalleryActivity.class);
					intent.putExtra("title", "Gallery");
					startActivityForResult(intent, 56457);
				}
			}
		});

		btnProfileNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name blocks saving. With a new photo path, the upload route sets the
				// name as well.
				if (profileUName.getText().toString().length() == 0) {
					Toast.makeText(mContext, "User name is required!!!", Toast.LENGTH_SHORT).show();
					profileUName.requestFocus();
				} else if(profileImagePath != null){
					uploadProfilePhoto(profileImagePath, profileUName.getText().toString());
				}else{
					updateProfileName(profileUName.getText().toString());
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		try {
			if (grantResults.length > 0) {

				// Both permissions were requested together, so the result must have exactly two
				// entries and both must be granted. Any denial returns to the screen with nothing
				// started.
				if (requestCode == 8888 && grantResults.length == 2) {

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

						Intent intent = new Intent(mContext, CaptureCameraActivity2.class);
						// This relaunch adds a title extra that the direct launch omits. The
						// gallery relaunch below likewise adds isMulti 0.
						intent.putExtra("title", "Profile photo");

						startActivityForResult(intent, 56456);
					}

				} else if(requestCode == 56457 && grantResults.length == 2){
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

						Intent intent = new Intent(mContext, PhotoGalleryActivity.class);
						intent.putExtra("title", "Gallery");
						intent.putExtra("isMulti", 0);

						startActivityForResult(intent, 56457);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap;
		try {
			// A null data intent is ignored. A missing status extra makes equals throw, and the
			// outer catch swallows it, so the photo stays unchanged.
			if (requestCode == 56456 && data != null) {
				if (data.getStringExtra("status").equals("ok")) {
					String caption, size, mime;
					try {

						final String filePath = data.getStringExtra("filepath");
						caption = data.getStringExtra("caption");
						size = data.getStringExtra("size");
						mime = data.getStringExtra("mime");

						if (filePath != null) {
							Log.d("@ProfileUpdate", "#" + filePath);
							// Kept for the next button. The bitmap decoded here is only a preview.
							profileImagePath = filePath;

							bitmap = BitmapFactory.decodeFile(profileImagePath);
							profilePhoto.setImageBitmap(bitmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, "Image capture cancelled!!!", Toast.LENGTH_SHORT).show();
				}
			} else if(requestCode == 56457 && data != null){

				if (data.getStringExtra("status").equals("ok")) {
					// The gallery returns a JSON array in the data extra. Each entry must have
					// file_path, size and mime, and a missing key throws into the outer catch.
					JSONArray mediaArray = new JSONArray(data.getStringExtra("data"));

					for(int i=0; i<mediaArray.length(); i++){
						JSONObject mediaObject = mediaArray.getJSONObject(i);

						// This object is only logged and is not stored anywhere.
						JSONObject obj = new JSONObject();
						obj.put("img_url", mediaObject.getString("file_path"));
						obj.put("size", mediaObject.getString("size"));
						obj.put("mime", mediaObject.getString("mime"));
						obj.put("blurry_thumb_url","");
						Log.d("@ProfileUpdate","#"+obj.toString());

						// Each entry overwrites the path, so with several entries the last one is
						// uploaded. An empty array keeps any earlier path.
						profileImagePath = mediaObject.getString("file_path");

						bitmap = BitmapFactory.decodeFile(profileImagePath);
						profilePhoto.setImageBitmap(bitmap);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs as a chain of asynchronous steps: upload the JPEG bytes, fetch the download URL, set
	 * the name and photo URL on the Firebase user, then write both to the local store and
	 * navigate. Each step starts only inside the success callback of the one before.
	 */
	private void uploadProfilePhoto(String filePath, final String name) {
		try {
			panelUpdateLoader.setVisibility(View.VISIBLE);
			final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			// The object name is fixed per account, so each upload replaces that user's previous
			// photo in storage.
			final String imageName = loggedUserId+".jpg";
			StorageReference imgRef = storageReference.child("profile/"+imageName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Re-encodes the decoded bitmap at quality 100, so the uploaded bytes are a fresh JPEG
			// rather than the file itself. If the file cannot be decoded, the bitmap is null and
			// this call throws into the catch below.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			UploadTask uploadTask = imgRef.putBytes(baos.toByteArray());
			uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
					if(task.isSuccessful()){
						task.getResult().getMetadata().getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
							@Override
							public void onSuccess(final Uri uri) {
								if(uri != null){
									UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
											.setDisplayName(name)
											.setPhotoUri(uri)
											.build();

									firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
										@Override
										public void onComplete(@NonNull Task<Void> task) {

											// The name is stored locally by getId and the photo by
											// getRapoId. Only a true return from the photo write
											// updates the on-screen image.
											if(task.isSuccessful() && userAccount != null){
												userAccount.setUserName(name);
												userAccountDAO.updateUserName(userAccount.getId(), name);
												userAccount.setPhoto(bitmap);
												userAccount.setPhoto_url(uri.toString());

												if(userAccountDAO.updateProfilePhoto(userAccount.getRapoId(), bitmap, uri.toString())){
													profilePhoto.setImageBitmap(bitmap);
												}

												panelUpdateLoader.setVisibility(View.GONE);

												// Refreshes the cached Firebase user so later reads
												// see the new name and photo URL.
												firebaseUser.reload();
												Toast.makeText(ProfileMainActivity.this, "Profile updated!!!", Toast.LENGTH_SHORT).show();
												// commit writes synchronously, so the flag is on
												// disk before RapoMain starts.
												mSession.edit().putBoolean("isProfileUpdated", true).commit();
												Intent intent = new Intent(ProfileMainActivity.this, RapoMain.class);
												// setFlags replaces the flags rather than adding to
												// them, so only NEW_TASK and CLEAR_TASK take effect.
												// The current task is cleared and RapoMain becomes
												// its root, leaving no way back to this screen.
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);
											}else{
												panelUpdateLoader.setVisibility(View.GONE);
												Toast.makeText(mContext, "Profile update failed!!!", Toast.LENGTH_SHORT).show();
											}
										}
									});

								}
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								Toast.makeText(mContext, "Upload failed!!!", Toast.LENGTH_SHORT).show();
							}
						});
					}else{
						Toast.makeText(mContext, "Upload failed!!!", Toast.LENGTH_SHORT).show();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Name-only route: one Firebase call, then the local write, with the same navigation on
	 * success. A Firebase failure, a missing local account and a failed local write all show the
	 * same failure toast.
	 */
	private void updateProfileName(final String name){


		try{
			panelUpdateLoader.setVisibility(View.VISIBLE);

			UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
					.setDisplayName(name)
					.build();

			firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					if(task.isSuccessful() && userAccount != null){
						userAccount.setUserName(name);

						// This update is keyed by getId(), while the photo update uses
						// getRapoId(). Navigation happens only when this local write succeeds.
						if(userAccountDAO.updateUserName(userAccount.getId(), name)){
							panelUpdateLoader.setVisibility(View.GONE);

							firebaseUser.reload();
							Toast.makeText(ProfileMainActivity.this, "Profile updated!!!", Toast.LENGTH_SHORT).show();
							mSession.edit().putBoolean("isProfileUpdated", true).commit();
							Intent intent = new Intent(ProfileMainActivity.this, RapoMain.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}else{
							panelUpdateLoader.setVisibility(View.GONE);
							Toast.makeText(mContext, "Profile update failed!!!", Toast.LENGTH_SHORT).show();
						}
					}else{
						panelUpdateLoader.setVisibility(View.GONE);
						Toast.makeText(mContext, "Profile update failed!!!", Toast.LENGTH_SHORT).show();
					}
				}
			});

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when Play services report SUCCESS. A resolvable problem shows the system
	 * dialog, while an unresolvable one finishes this activity, and both cases return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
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
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
