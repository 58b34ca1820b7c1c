package io.garronex;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import io.garronex.model.UserAccount;
import io.garronex.service.TrackMeService;
import io.garronex.util.NetworkUtil;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Main screen with a two-page pager and the queue, invite and notification dialogs. It passes
 * itself to those dialogs as their handler through their setters.
 */
public class RapoMain extends BaseAppCompatActivity implements
        RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,
        RapoChatQueueDialogFragment.ChatQueueHandler,
        RapoCallQueueDialogFragment.CallQueueHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler,
        RapoNotificationsDialogFragment.NotificationHandler {
    private Menu optionsMenu;
    private Context mContext;
    private TabLayout mainTabLayout;
    private ViewPager viewPagerMain;
    private LinearLayout panelCloseLog, panelCopyLog;
    private RelativeLayout panelCallLog, panelUser, panelChannelPageChatCounts, panelChannelPageCallCounts, panelNotifications;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private String callLog = null;
    private RapoMainViewPagerAdapter rapoMainViewPagerAdapter;
    private boolean isCallQueueDialogOpen;
    private static FirebaseAuth mAuth;
    private static FirebaseAuth.AuthStateListener mAuthListener;
    private static GoogleApiClient googleApiClient;
    private UserAccount userAccount;
    private DatabaseReference rapoFBaseRoot;

    // Custom methods ........................................................................
    private void initListeners() {
        panelUser.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, SettingsActivity.class);
            startActivity(intent);
        });

        viewPagerMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    RapoMainBusinessFragment rapoMainBusinessFragment = (RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0);
                    // getRegisteredFragment returns null until the adapter has created that page,
                    // so the update is skipped in that case.
                    if (rapoMainBusinessFragment != null)
                        updateMainTabIndicators();
                }
                if (position == 1) {
                    RapoMainPersonalFragment rapoMainPersonalFragment = (RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1);
                    // The personal page reloads its data every time it is selected.
                    if (rapoMainPersonalFragment != null)
                        rapoMainPersonalFragment.loadData();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        panelChannelPageChatCounts.setOnClickListener(view -> {

            // The three count panels act as tabs. Exactly one is highlighted, matching the dialog
            // that is opened.
            panelNotifications.setBackgroundResource(0);
            panelChannelPageCallCounts.setBackgroundResource(0);
            panelChannelPageChatCounts.setBackgroundResource(R.drawable.bg_requests);
            FragmentManager fm = getSupportFragmentManager();
            RapoChatQueueDialogFragment rapoChatQueueDialogFragment = new RapoChatQueueDialogFragment();
            rapoChatQueueDialogFragment.setChatQueueHandler(this);
            rapoChatQueueDialogFragment.show(fm, "chat_queue");

        });

        panelChannelPageCallCounts.setOnClickListener(view -> {

            panelNotifications.setBackgroundResource(0);
            panelChannelPageCallCounts.setBackgroundResource(R.drawable.bg_requests);
            panelChannelPageChatCounts.setBackgroundResource(0);
            FragmentManager fm = getSupportFragmentManager();
            RapoCallQueueDialogFragment rapoCallQueueDialogFragment = new RapoCallQueueDialogFragment();
            rapoCallQueueDialogFragment.setCallQueueHandler(this);
            rapoCallQueueDialogFragment.show(fm, "call_queue");
            // The dialog reports later open and close changes through updateDialogStatus.
            isCallQueueDialogOpen = true;
        });

        panelNotifications.setOnClickListener(view -> {

            panelNotifications.setBackgroundResource(R.drawable.bg_requests);
            panelChannelPageCallCounts.setBackgroundResource(0);
            panelChannelPageChatCounts.setBackgroundResource(0);
            FragmentManager fm = getSupportFragmentManager();
            RapoNotificationsDialogFragment rapoNotificationsDialogFragment = new RapoNotificationsDialogFragment();
            rapoNotificationsDialogFragment.setNotificationHandler(this);
            rapoNotificationsDialogFragment.show(fm, "notifications");
        });

        panelCloseLog.setOnClickListener(view -> panelCallLog.setVisibility(View.GONE));
        panelCopyLog.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("call_log", callLog);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mContext, "Call Log Copied!!!", Toast.LENGTH_SHORT).show();
        });
    }

    private void checkAppVersion() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String version = "Ver Name:" + versionName + "@@" + versionCode;
            Log.d("@AppVersion", version);
            // A null versionName skips the remote version lookup entirely.
            if (versionName != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // This only registers a one-shot listener. The Firebase Realtime
                            // Database delivers the value later through its own callback, not on
                            // this background thread.
                            rapoFBaseRoot
                                    .child("android_version")
                                    .addListenerForSingleValueEvent(new VersionValueListener());


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startNewPersonalChat() {
        int conn_status = NetworkUtil.getConnectivityStatus(getApplicationContext());
        // A connectivity status of 0 is treated as offline, and no chat is started.
        if (conn_status == 0) {
            Toast.makeText(mContext, "Please check internet connection!", Toast.LENGTH_SHORT).show();
        } else {
            Intent contactSelectorIntent = new Intent(mContext, NewChatActivity.class);
            // NO_HISTORY keeps the picker out of the back stack once the user leaves it.
            contactSelectorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(contactSelectorIntent);
        }

    }

    @Override
    public void reloadCallQueueList() {
        RapoCallQueueDialogFragment rapoCallQueueDialogFragment = (RapoCallQueueDialogFragment) getSupportFragmentManager().findFragmentByTag("call_queue");
        if (rapoCallQueueDialogFragment != null) {
            // The fragment can still be found by tag while the flag says it is closed, so both
            // conditions are required before reloading.
            if (isCallQueueDialogOpen) {
                rapoCallQueueDialogFragment.initData();
            }
        }
    }

    @Override
    public void updateDialogStatus(boolean isOpen) {
        isCallQueueDialogOpen = isOpen;
    }

    @Override
    public void closedCallDialog() {
        // Clears only the call panel highlight. The other panels were already cleared when this
        // dialog was opened.
        panelChannelPageCallCounts.setBackgroundResource(0);
    }

    private void onVersionChangeHandler(String verName, int verCode, int update_flag, long next_check) {
        try {
            long nvc_timestamp = mSession.getLong("next_version_check", 0);
            String msg = verCode + "#" + update_flag + "#" + next_check + ">" + System.currentTimeMillis() + "##" + nvc_timestamp;
            Log.d("@AppVersion", msg);
            // The prompt can be skipped only while update_flag is positive and next_check is still
            // in the future. Once next_check has passed, or when the flag is 0, the forced dialog
            // below is used.
            if (update_flag > 0 && next_check > System.currentTimeMillis()) {
                // A Skip stores a time one day ahead. Until that time passes, the skippable prompt
                // is not shown again.
                if (nvc_timestamp < System.currentTimeMillis()) {
                    AlertDialog.Builder updateBuilder = new AlertDialog.Builder(mContext);
                    updateBuilder.setTitle("Rapo Update");
                    updateBuilder.setMessage("A new version of Rapo is available:" + verName + ". Would you like to update to it ?");
                    updateBuilder.setCancelable(true);
                    int finalVerCode = verCode;
                    updateBuilder.setPositiveButton("Update",
                            (dialog, which) -> {

                                // Code 1 only opens the store. Code 2 also sets the
                                // logout-on-update flag first. For any other code, the button just
                                // closes the dialog.
                                if (finalVerCode == 1) {
                                    forwardToAppUpdateIntent();
                                } else {
                                    if (finalVerCode == 2) {
                                        mSession.edit().putBoolean("is_version_update_logout", true).apply();
                                        forwardToAppUpdateIntent();
                                    }
                                }

                            });

                    updateBuilder.setNegativeButton("Skip",
                            (dialog, which) -> {
                                // Skipping at 10:00 pushes the next check to 10:00 the following
                                // day.
                                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                                calendar.setTime(new Date());
                                calendar.add(Calendar.DATE, 1);
                                mSession.edit().putLong("next_version_check", calendar.getTimeInMillis()).apply();
                            });

                    updateBuilder.show();
                }
            } else {
                // Update cannot be skipped
                if (verCode > 0) {
                    AlertDialog.Builder updateBuilder = new AlertDialog.Builder(mContext);
                    updateBuilder.setTitle("Rapo Update");
                    updateBuilder.setMessage("A new version of Rapo is available:" + verName + ". Please update and continue...");
                    // Not cancelable, so back or an outside tap cannot dismiss the forced update.
                    updateBuilder.setCancelable(false);
                    int finalVerCode = verCode;
                    updateBuilder.setPositiveButton("Update",
                            (dialog, which) -> {

                                if (finalVerCode == 1) {
                                    forwardToAppUpdateIntent();
                                } else {
                                    if (finalVerCode == 2) {
                                        mSession.edit().putBoolean("is_version_update_logout", true).apply();
                                        forwardToAppUpdateIntent();
                                    }
                                }

                            });

                    updateBuilder.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void forwardToAppUpdateIntent() {
        final String appPackageName = mContext.getPackageName();
        try {
            // The market scheme opens the store app. If no app handles it, the web store page is
            // opened instead.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            anfe.printStackTrace();
        }
    }

    //================ Lifecycle methods ===================
    @Override
    protected void onStop() {
        super.onStop();

        // commit() writes synchronously, so the flag is reset on storage before the stop
        // completes, on every stop.
        mSession.edit().putBoolean("no_thanks_clicked", false).commit();

        if (userAccount != null) {
            if (userAccount.getUserLoginProvider().equals("google")) {
                // Disconnects only the client that onStart connects, and only for Google sign-in
                // accounts.
                if (googleApiClient != null) {
                    if (googleApiClient.isConnected()) {
                        googleApiClient.disconnect();
                    }
                }
            }

        }


        if (mAuth != null) {
            // The listener is removed here and added back in onStart, so it is registered once
            // while the activity is visible. mAuth and the listener are static and therefore
            // shared by every instance.
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (userAccount != null) {
            if (userAccount.getUserLoginProvider().equals("google")) {
                if (googleApiClient != null) {
                    googleApiClient.connect();
                }
            }

        }


        // mAuth is created lazily on the first start and reused after that.
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }
        mAuth.addAuthStateListener(mAuthListener);

    }

    // ================ App Bar ==================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;

        MenuItem invite_menu_item_1 = menu.findItem(R.id.action_connect_me_via_link);

        // The icon shows whether the invite link is still valid
        if (invite_menu_item_1 != null) {
            // userAccount must already be set before the menu is created, because it is read here
            // without a null check.
            if (userAccount.getInviteKey() != null && userAccount.getInviteKey().length() > 0) {
                long curr_timestnamp = System.currentTimeMillis();
                // An expiry of 0 leaves this at 0, which the check below treats as never expiring,
                // so the icon stays on.
                long expires_in_millis = 0;
                if (userAccount.getInviteExpires() != 0) {
                    expires_in_millis = userAccount.getInviteExpires() - curr_timestnamp;
                }
                long days = TimeUnit.MILLISECONDS.toDays(expires_in_millis);
                long minutes = (expires_in_millis / (1000 * 60)) % 60;
                long hours = expires_in_millis / (1000 * 60 * 60);
                // The icon turns off only once less than one full minute is left or the time has
                // passed. With 45,000 ms left, days, hours and minutes are all 0, so it is off.
                // With 90,000 ms left, minutes is 1, so it is on. With 3,600,000 ms left, minutes
                // is 0 (the value is taken mod 60), but hours is 1, so it stays on.
                if (days <= 0 && hours <= 0 && minutes <= 0 && expires_in_millis != 0) {
                    invite_menu_item_1.setIcon(R.drawable.ic_link_qrcode_off);
                } else {
                    invite_menu_item_1.setIcon(R.drawable.ic_link_qrcode_on);
                }

            } else {
                invite_menu_item_1.setIcon(R.drawable.ic_link_qrcode_off);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search: {
                Log.d("@Search", "Search item selected!!!");
                // Search only hides the tab bar here. Nothing in this branch shows it again.
                mainTabLayout.setVisibility(View.GONE);
                return true;
            }
            case R.id.action_contacts: {
                Intent contactSelectorIntent = new Intent(mContext, ContactsActivity.class);
                contactSelectorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(contactSelectorIntent);
                return false;
            }
            case R.id.menuMain: {
                MenuItem invite_menu_item = optionsMenu.findItem(R.id.action_connect_me_via_link);
                if (userAccount.getInviteKey() != null && userAccount.getInviteKey().length() > 0) {
                    long curr_timestnamp = System.currentTimeMillis();
                    long expires_in_millis = 0;
                    if (userAccount.getInviteExpires() != 0) {
                        expires_in_millis = userAccount.getInviteExpires() - curr_timestnamp;
                    }
                    long days = TimeUnit.MILLISECONDS.toDays(expires_in_millis);
                    long minutes = (expires_in_millis / (1000 * 60)) % 60;
                    long hours = expires_in_millis / (1000 * 60 * 60);
                    // Same rule as in onCreateOptionsMenu, applied again each time the overflow
                    // menu is opened, so the icon tracks an expiry that passed after the menu was
                    // first built.
                    if (days <= 0 && hours <= 0 && minutes <= 0 && expires_in_millis != 0) {
                        invite_menu_item.setIcon(R.drawable.ic_link_qrcode_off);
                    } else {
                        invite_menu_item.setIcon(R.drawable.ic_link_qrcode_on);
                    }

                } else {
                    invite_menu_item.setIcon(R.drawable.ic_link_qrcode_off);
                }
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_connect_me_via_link: {
                showConnectMeViaLink();
                break;
            }
            case R.id.action_log: {
                showCallLog();
                break;
            }
            case R.id.action_scan_to_connect: {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(mContext, RapoScanToConnect.class);
                        intent.putExtra("loggedInUserId", loggedInUserId);
                        intent.putExtra("for", "scan");
                        // The same code, 5444, is used for this activity result and for the camera
                        // permission request below.
                        startActivityForResult(intent, 5444);
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 5444);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 5444);
                            }
                        }
                        // When permission is missing, this tap only asks for it and does not start
                        // the scanner.
                        return false;
                    }
                } else {
                    Intent intent = new Intent(mContext, RapoScanToConnect.class);
                    intent.putExtra("loggedInUserId", loggedInUserId);
                    intent.putExtra("for", "scan");
                    startActivityForResult(intent, 5444);
                }
                return true;
            }
            case R.id.action_rapo_web: {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(mContext, RapoQRCodeScanner.class);
                        intent.putExtra("loggedInUserId", loggedInUserId);
                        intent.putExtra("for", "web");
                        startActivity(intent);
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 8888);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 8888);
                            }
                        }
                        return false;
                    }
                } else {
                    Intent intent = new Intent(mContext, RapoQRCodeScanner.class);
                    intent.putExtra("loggedInUserId", loggedInUserId);
                    intent.putExtra("for", "web");
                    startActivity(intent);
                }
                return true;
            }
            case R.id.action_trackme: {
                if (checkPlayServices()) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Both coarse and fine location must be granted, and the GPS provider must
                        // be on. Other location providers are not considered.
                        if ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
                            boolean enabled = false;
                            if (service != null) {
                                enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            }
                            if (enabled) {
                                Intent intent = new Intent(this, TrackMeService.class);
                                intent.setAction("START_TRACK");
                                startService(intent);
                            } else {
                                Toast.makeText(mContext, "Turn on GPS", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 4325);
                        }
                    } else {
                        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
                        boolean enabled = false;
                        if (service != null) {
                            enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        }
                        if (enabled) {
                            Intent intent = new Intent(this, TrackMeService.class);
                            intent.setAction("START_TRACK");
                            startService(intent);
                        } else Toast.makeText(mContext, "Turn on GPS", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // checkPlayServices also returns false for user-resolvable errors, so in that
                    // case this toast appears alongside the Play services dialog.
                    Toast.makeText(mContext, "This device is not supported!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.action_logout: {
                logoutHandler();
                return true;
            }
            case R.id.action_settings: {
                Intent i = new Intent(mContext, SettingsActivity.class);
                startActivity(i);
                return true;
            }
            case R.id.action_manage_domains: {
                Intent manageDomain = new Intent(mContext, RapoManageDomains.class);
                startActivity(manageDomain);
                return true;
            }
        }

        // Items that break out of the switch, rather than return, fall through to the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // 9000 is the request code passed to the resolution dialog.
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("@RapoMainDebug", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
