/*
 * Signs the user in through FirebaseUI, then copies the signed-in user's profile into the session
 * preferences, saves it as a local UserAccount row and opens the next screen. onStart checks for a
 * current user. If there is one, it calls onLoginHandler; if not, it shows a dialog that leads to
 * the old login screen or to createSignInIntent. The mSignInPending flag, shared by
 * createSignInIntent, onActivityResult and onStart, makes sure the sign-in result alone triggers
 * the login. onLoginHandler stops to ask for runtime permissions and is entered again from
 * onRequestPermissionsResult once all of them are granted.
 */
package io.garronex;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.util.Arrays;
import java.util.List;

public class LoginFederatedFragment extends Fragment {

	/**
	 * Request code passed to startActivityForResult; onActivityResult handles only results
	 * carrying this value.
	 */
	private static final int RC_SIGN_IN = 4523;

	//Variables
	private SharedPreferences mSession;

	//Widgets
	private ProgressDialog mProgressDialog;
	/**
	 * onLoginHandler shows this loader and hides panelMainApi once a signed-in user is found, just
	 * before the session is written.
	 */
	private RelativeLayout panelLoader;
	private LinearLayout panelMainApi;

	private Button btnCallFunction;
	private EditText txtPageUniqueName;
	private Button btnSignOut;

	/**
	 * Obtained from the helper's shared instance; saveAndContinueToProfile uses it to insert the
	 * account row.
	 */
	private UserAccountDAO userAccountDAO;
	private RapoDBHelper dbHelper;

	// True while the sign-in activity is open, so onStart leaves the login to onActivityResult.
	private boolean mSignInPending = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// The session preferences and DAO are set here because onStart and the login path read
		// them, and onCreateView runs before onStart in the fragment lifecycle.
		View rootView = inflater.inflate(R.layout.login_activity, container, false);
		// onLoginHandler writes to these preferences and saveAndContinueToProfile reads them back.
		mSession = new SessionManager(getActivity().getApplicationContext()).getSharedPreferences();
		dbHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
		userAccountDAO = UserAccountDAO.getInstance(dbHelper);
		initUI(rootView);
		initListeners();
		return rootView;
	}

	private void initUI(View rootView) {
		Toast.makeText(getActivity(), "Loading....", Toast.LENGTH_SHORT).show();
		panelMainApi = (LinearLayout) rootView.findViewById(R.id.panelMainApi);
		panelLoader = (RelativeLayout) rootView.findViewById(R.id.panelLoader);
		btnCallFunction = (Button) rootView.findViewById(R.id.btnCallFunction);
		txtPageUniqueName = (EditText) rootView.findViewById(R.id.txtPageUniqueName);
		btnSignOut = (Button) rootView.findViewById(R.id.btnSignOut);
	}

	private void initListeners() {

	}

	public void createSignInIntent() {
		//Configure various login providers
		List<AuthUI.IdpConfig> providers = Arrays.asList(
				new AuthUI.IdpConfig.GoogleBuilder().build(),
				new AuthUI.IdpConfig.FacebookBuilder().build(),
				new AuthUI.IdpConfig.TwitterBuilder().build(),
				new AuthUI.IdpConfig.PhoneBuilder().build(),
				new AuthUI.IdpConfig.EmailBuilder().build()
		);

		// Set before launching, so the flag is already true when onStart runs on return from the
		// sign-in activity.
		mSignInPending = true;
		startActivityForResult(
				AuthUI.getInstance()
						.createSignInIntentBuilder()
						.setAvailableProviders(providers)
						.setTheme(R.style.FirebaseLoginTheme)
						.setTosAndPrivacyPolicyUrls(
								"https://app.example/terms",
								"https://app.example/privacy")
						.build(),
				RC_SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN) {
			// The flag is cleared before the result is handled, so later onStart calls log in on
			// their own again.
			mSignInPending = false;
			IdpResponse response = IdpResponse.fromResultIntent(data);

			// Successfully signed in
			if (resultCode == Activity.RESULT_OK) {
				FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				Toast.makeText(getActivity(), "Welcome to Rapo " + user.getDisplayName(), Toast.LENGTH_SHORT).show();
				onLoginHandler();
			} else {
				// A null response means the user cancelled the flow
				String errorCode = (response != null && response.getError() != null)
						? String.valueOf(response.getError().getErrorCode()) : "";
				// The error code is appended with no separator, so code 3 shows "Sign in
				// failed!!!3". A cancelled flow has a null response and adds nothing.
				Toast.makeText(getActivity(), "Sign in failed!!!" + errorCode, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

		if (user != null) {
			// already signed in
			Log.d("@LoginDebug", "User is signed in!!!" + user.getUid());
			// While the sign-in activity is pending, onActivityResult calls onLoginHandler
			// instead, so it does not run twice.
			if (!mSignInPending) {
				onLoginHandler();
			}
		} else {
			// not signed in
			Log.d("@LoginDebug", "User not signed in!!!");

			// "Yes" opens WelcomActivity; "No" starts the FirebaseUI flow.
			new AlertDialog.Builder(getActivity())
					.setTitle("Old Login")
					.setMessage("Do you want to Login with Old UI ?")

					// Specifying a listener allows you to take an action before dismissing the dialog.
					// The dialog is automatically dismissed when a dialog button is clicked.
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(), WelcomActivity.class);
							startActivity(intent);
						}
					})

					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							createSignInIntent();
							dialog.dismiss();
						}
					})
					.show();
		}
	}

	/**
	 * Below API 23, the app is initialised at once. From API 23 on, all four permissions must
	 * already be granted. Otherwise they are requested and the method returns, and the work
	 * resumes from onRequestPermissionsResult. Any exception, including one from the token fetch,
	 * is only printed, so the user stays on this screen.
	 */
	public void onLoginHandler() {

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
						|| getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
						|| getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						|| getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Whichever branch runs, the same four permissions are requested under code
					// 7575 and the method returns before Helper.initRapoApp is reached.
					if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
							&& shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
							&& shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							&& shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
						return;
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
						return;
					}
					return;
				}
				// Runs only once every permission checked above is granted.
				Helper.initRapoApp(mSession);
			} else {
				Helper.initRapoApp(mSession);
			}

			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

			if (user != null) {
				// already signed in
				panelLoader.setVisibility(View.VISIBLE);
				panelMainApi.setVisibility(View.GONE);
				// The user's uid becomes rapoAccountKey, which is the key saveAndContinueToProfile
				// tests before it builds the account. commit writes every key before that method
				// reads them back.
				mSession.edit()
						.putBoolean("is_federated_login", true)
						.putString("user_fb_token", user.getIdToken(false).getResult().getToken())
						.putString("rapoAccountKey", user.getUid())
						.putString("userName", user.getDisplayName())
						.putString("rapoMobileNo", user.getPhoneNumber())
						.putString("rapoEmailId", user.getEmail())
						.putString("loginProvider", user.getProviderId())
						.putString("recovery_email", user.getEmail())
						.putString("user_photo_url", String.valueOf(user.getPhotoUrl())).commit();

				saveAndContinueToProfile();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array is ignored. A single denied permission ends the flow silently.
		// Only when all are granted does onLoginHandler run again, and this time it passes its
		// permission check.
		if (requestCode == 7575 && grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			onLoginHandler();
		}
	}

	/**
	 * Once the FirebaseUI sign-out completes, onStart is called directly. With no current user it
	 * shows the login choice dialog again.
	 */
	public void signOut() {
		AuthUI.getInstance()
				.signOut(getActivity())
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					public void onComplete(@NonNull Task<Void> task) {
						Toast.makeText(getActivity(), "Sign out successfully!!!", Toast.LENGTH_SHORT).show();
						onStart();
					}
				});
	}

	/**
	 * Builds a UserAccount only from session keys. Keys this fragment never writes, such as
	 * isoCode, api_user_id or user_status, fall back to the defaults given here unless something
	 * else sets them.
	 */
	private void saveAndContinueToProfile() {

		// Without an account key, nothing is saved and only a log line is written.
		if (mSession.getString("rapoAccountKey", null) != null) {
			UserAccount u = new UserAccount();
			u.setRapoId(mSession.getString("rapoAccountKey", null));
			u.setMobileNo(mSession.getString("rapoMobileNo", null));
			u.setCountryCode(mSession.getInt("isoCode", 0));
			u.setUserName(mSession.getString("userName", null));
			u.setEmailId(mSession.getString("rapoEmailId", null));
			u.setUserLoginId(mSession.getString("userLoginId", null));
			u.setUserLoginProvider(mSession.getString("loginProvider", null));
			u.setUserApiId(mSession.getString("api_user_id", null));
			u.setProfileMsg(null);
			u.setColorCode(mSession.getString("user_color_code", null));

			// onLoginHandler stores String.valueOf of the photo URL, so after a federated login
			// this key is set even when the user has no photo.
			if (mSession.getString("user_photo_url", null) != null) {
				u.setPhoto_url(mSession.getString("user_photo_url", null));
			}

			u.setFbToken(mSession.getString("user_fb_token", null));

			u.setRecoveryEmail(mSession.getString("recovery_email", null));

			u.setRecoveryEmailVerified(mSession.getInt("recovery_email_verified", 0));


			try {
				// addUserAccount returns the new row id. Only a positive id leads on to
				// navigation; any other value leaves the user on this screen.
				long column_id = userAccountDAO.addUserAccount(u);

				if (column_id > 0) {
					// The long row id is narrowed to the int id the model holds.
					u.setId(((Long) column_id).intValue());
					Log.d("@Login", "User account saved in DB!!!");

					mSession.edit().putBoolean("isInstalled", true).commit();
					String userStatus = mSession.getString("user_status", null);
					mSession.edit().putBoolean("isProfileUpdated", true).commit();

					// A status of exactly "n" opens ChannelNewDefault. Any other value, or a
					// missing status, opens RapoMain.
					if (userStatus != null) {
						if (userStatus.equals("n")) {
							Intent profileIntent = new Intent(getActivity(), ChannelNewDefault.class);
							profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// setFlags replaces the earlier flags instead of adding to them, so
							// the intent ends with NEW_TASK and CLEAR_TASK. The target then starts
							// on a fresh task with the earlier activities removed.
							profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(profileIntent);
						} else {
							Intent profileIntent = new Intent(getActivity(), RapoMain.class);
							profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(profileIntent);
						}

					} else {
						Intent profileIntent = new Intent(getActivity(), RapoMain.class);
						profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(profileIntent);
					}

				}

			} catch (Exception e) {
				// Database errors are only logged, and the user stays on the login screen.
				Log.d("@Login", "Error:" + e.getMessage());
			}
		} else {
			Log.d("@Login", "Registration key error");
		}


	}


}
