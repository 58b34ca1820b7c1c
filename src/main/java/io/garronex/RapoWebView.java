/*
 * Displays one channel page's web address after getting a session token from a callable cloud
 * function and adding it to the URL, then shows the page in the embedded WebView or hands it to an
 * external app. onCreate reads the channel key, page key and URL from the intent extras and
 * resolves the channel and page through the local DAO. It then wires the close, share,
 * open-in-browser and overflow menu buttons. The menu offers delete or unsubscribe depending on
 * the channel type; each asks for confirmation, calls a cloud function, removes the local page row
 * on success and finishes. The fields set in onCreate are read later by every click handler and by
 * both action methods.
 */
package io.garronex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the views, the Firebase handles and the channel, page and URL resolved at creation;
 * handlers registered in onCreate read these fields when clicked, so they must be assigned before
 * any listener fires.
 */
public class RapoWebView extends BaseAppCompatActivity {
    private TextView txtWebPageTitle;
    private TextView txtWebPageURL;
    private AppBarLayout rapoWebViewAppBar;
    private ImageView btnPageShare;
    private ImageView btnOpenInBrowser;
    private ProgressBar panelPageLoading;
    private WebView rapoWebView;
    private ImageView btnCloseActivity;
    private TextView txtLoading;
    private ImageView btnBrowserMenu;

    private Context mContext;
    private SharedPreferences mSession;
    /**
     * The account key from the session preferences, or an empty string when none is stored; it
     * goes into every cloud function call as the user key.
     */
    private String loggedInUserId;
    /**
     * Comes from the ch_fbid extra and stays null when that extra is absent; unsubscribe sends it
     * as chkey as-is.
     */
    private String channelKey;
    /**
     * Local channel record; it stays null when no key was passed or the DAO finds none, and the
     * menu then treats the page like an own channel.
     */
    private RapoChannel rapoChannel;
    /**
     * Local page record found by page_fbid; it supplies the title and the page key used by delete
     * and unsubscribe.
     */
    private RapoChannelPage channelPage;
    private DatabaseReference rapoFirebaseRef;
    private RapoDBHelper dbHelper;
    private RapoChannelDAO channelDAO;
    private FirebaseFunctions mFunctions;

    /**
     * The url extra; the share button and every token load read it, including loads started long
     * after onCreate.
     */
    private String url;
    /**
     * Rebuilt on every menu tap rather than reused.
     */
    private PopupMenu popupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_webview);
        mContext = this;
        mSession = new SessionManager(mContext).getSharedPreferences();
        // The default of an empty string instead of null lets the value go straight into the
        // function parameter maps.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        // The DAO is obtained through the shared helper instance, so page lookups and deletions
        // here use the same local store as the rest of the app.
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        mFunctions = FirebaseFunctions.getInstance();

        rapoWebViewAppBar = findViewById(R.id.rapoWebViewAppBar);
        txtWebPageTitle = findViewById(R.id.txtWebPageTitle);
        txtWebPageURL = findViewById(R.id.txtWebPageURL);
        btnPageShare = findViewById(R.id.btnPageShare);
        btnOpenInBrowser = findViewById(R.id.btnOpenInBrowser);
        panelPageLoading = findViewById(R.id.panelPageLoading);

        rapoWebView = (WebView) findViewById(R.id.webviewRapo);
        btnCloseActivity = findViewById(R.id.btnCloseActivity);
        txtLoading = findViewById(R.id.txtLoading);
        btnBrowserMenu = findViewById(R.id.btnBrowserMenu);
        // Remote WebView debugging needs API 19, and it is switched on only when the app runs as a
        // debuggable build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
                Log.d("@RapoWebview", "Webview debug is enabled!!!");
            }
        }
        // All setup below depends on the extras; with no extras the layout stays empty and none of
        // the buttons gets a listener.
        Bundle webLinkDetails = getIntent().getExtras();
        if (webLinkDetails != null) {
            channelKey = webLinkDetails.getString("ch_fbid");
            // The lookup is skipped without a key, which leaves rapoChannel null.
            if (channelKey != null) {
                rapoChannel = channelDAO.getRapoChannelByKey(channelKey);
            }

            String pageKey = webLinkDetails.getString("page_fbid");
            Log.d("@RapoWebview", "Page fbid:" + pageKey);
            // The title is shown only when the page key resolves locally; otherwise the title view
            // keeps its layout text.
            if (pageKey != null) {
                channelPage = channelDAO.getRapoChannelPageByKey(pageKey);
                if (channelPage != null) {
                    txtWebPageTitle.setText(channelPage.getTitle());
                } else {
                    Log.d("@RapoWebview", "Page not found!!!");
                }
            }

            url = webLinkDetails.getString("url");
            Log.d("@RapoWebview", "URL:" + url);
            // The first load starts only when a URL was passed, and the close button is wired only
            // in that case too.
            if (url != null) {
                txtWebPageURL.setText(url);
                // The false flag makes the task load the tokenized URL inside the embedded WebView
                // once the token arrives.
                new LoadURLWithSession(RapoWebView.this, mFunctions, loggedInUserId, rapoWebView, panelPageLoading, txtLoading, url, false).execute();
                btnCloseActivity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RapoWebView.this.finish();
                    }
                });
            }
            // Shares the plain URL, without any session token, as text through an ACTION_SEND
            // intent.
            btnPageShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });
            btnOpenInBrowser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The true flag sends the tokenized URL to an external app; each tap requests
                    // a new token before opening.
                    new LoadURLWithSession(RapoWebView.this, mFunctions, loggedInUserId, rapoWebView, panelPageLoading, txtLoading, url, true).execute();
                }
            });
            btnBrowserMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Building the menu on every tap makes item visibility follow the current
                        // value of rapoChannel.
                        popupMenu = new PopupMenu(mContext, view);
                        MenuInflater menuInflater = popupMenu.getMenuInflater();
                        menuInflater.inflate(R.menu.menu_page, popupMenu.getMenu());
                        // Subscribed channels can only be unsubscribed; own channels can delete pages
                        if(rapoChannel != null && rapoChannel.getcType() != 0){
                            popupMenu.getMenu().findItem(R.id.action_page_delete).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_page_unsubscribe).setVisible(true);
                        } else {
                            popupMenu.getMenu().findItem(R.id.action_page_delete).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_page_unsubscribe).setVisible(false);
                        }
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_page_delete:
                                        String deleteMessage = null;
                                        // The confirmation dialog appears only for a known channel
                                        // of type 0; in any other case choosing delete does
                                        // nothing.
                                        if(rapoChannel != null && rapoChannel.getcType() == 0) {
                                            // When the page is the channel's only page, the
                                            // message warns that the channel goes too; both
                                            // answers lead to the same deleteChannelPage call.
                                            if (rapoChannel.getPageList().size() == 1) {
                                                deleteMessage = "Channel should have at least one page. Are you sure, do you want to delete this page and channel?";
                                            } else {
                                                deleteMessage = "Are you sure, do you want to delete this page?";
                                            }
                                            new AlertDialog.Builder(mContext)
                                                    .setTitle("Delete page")
                                                    .setMessage(deleteMessage)
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            deleteChannelPage();
                                                        }
                                                    })
                                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                        }
                                        break;
                                    case R.id.action_page_unsubscribe:
                                        new AlertDialog.Builder(mContext)
                                                .setTitle("UnSubscribe page")
                                                .setMessage("Are you sure, do you want to UnSubscribe this page?")
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        unsubscribeChannelPage();
                                                    }
                                                })
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                        break;

                                }
                                // Returning false reports the menu click as not consumed.
                                return false;
                            }
                        });
                        popupMenu.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }



    /**
     * Asks the deletePage function to remove the page from its channel. Only after the response
     * status is ok does it delete the local row, return the channel and page keys with action
     * delete and finish. An unsuccessful task or any other status hides the spinner and shows an
     * error toast.
     */
    private void deleteChannelPage() {
        try {
            // The spinner stays visible until one of the response branches below hides it.
            panelPageLoading.setVisibility(View.VISIBLE);
            Map<String, Object> params = new HashMap<>();
            // Both keys come from the local records, so this path relies on the channel and page
            // having been resolved in onCreate.
            params.put("chkey", rapoChannel.getKey());
            params.put("pagekey", channelPage.getKey());
            mFunctions.getHttpsCallable("deletePage").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if (task.isSuccessful()) {
                        // The response data is cast to a map, and its status must equal ok
                        // exactly, case included; any other value takes the error branch.
                        Map result = (HashMap) task.getResult().getData();
                        if (result.get("status").toString().equals("ok")) {
                            RapoWebView.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The local row is removed only after the server confirms, so
                                    // a failed call leaves the page in the local store.
                                    if (channelDAO.deleteRapoChannelPageByKey(channelPage.getKey())) {
                                        panelPageLoading.setVisibility(View.GONE);
                                        Toast.makeText(mContext, "Page deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                        // The caller gets RESULT_OK with channel_fbid, page_fbid
                                        // and action delete, which tells it which page to drop
                                        // from its own list.
                                        Bundle dataBundle = new Bundle();
                                        Intent intent = new Intent();
                                        dataBundle.putString("channel_fbid", channelPage.getChKey());
                                        dataBundle.putString("page_fbid", channelPage.getKey());
                                        dataBundle.putString("action", "delete");
                                        intent.putExtras(dataBundle);
                                        RapoWebView.this.setResult(Activity.RESULT_OK, intent);
                                        RapoWebView.this.finish();

                                    }
                                }
                            });
                        } else {
                            RapoWebView.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    panelPageLoading.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        // A failed task, such as a network or function error, gets the same toast
                        // as a non-ok status.
                        RapoWebView.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                panelPageLoading.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks connectivity and the resolved page before calling userPageUnsubscribe. On an ok
     * status it removes the local page row and finishes without setting a result, so the caller
     * gets no page keys back as it does after a delete.
     */
    private void unsubscribeChannelPage() {
        // Returning early here means no request is sent and the spinner is never shown.
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
            Toast.makeText(mContext, "Please check your network!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The page key is needed for both the request and the local deletion, so a missing page
        // stops here.
        if (channelPage == null) {
            Toast.makeText(mContext, "Page not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The account key goes in twice, as ekey and as userkey; chkey is the raw extra rather
        // than the key of the local channel record.
        Map<String, String> params = new HashMap<>();
        params.put("ekey", loggedInUserId);
        params.put("chkey", channelKey);
        params.put("pagekey", channelPage.getKey());
        params.put("userkey", loggedInUserId);
        Log.d("@UserDebug", String.valueOf(params));
        // The spinner is shown only after both checks pass, so every path that starts the call
        // ends in a branch that handles it.
        panelPageLoading.setVisibility(View.VISIBLE);
        mFunctions.getHttpsCallable("userPageUnsubscribe").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                try {
                    // getResult throws when the task failed, which sends that case to the catch
                    // block; the same failure toast is shown there.
                    Map httpsRes = (HashMap) task.getResult().getData();
                    Log.d("@PageDelete", String.valueOf(httpsRes));
                    // Unlike the delete path, the status is compared without regard to case, so
                    // both OK and ok count as success.
                    if (httpsRes != null && httpsRes.get("status").toString().equalsIgnoreCase("ok")) {
                        if (channelDAO.deleteRapoChannelPageByKey(channelPage.getKey())) {
                            panelPageLoading.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Page unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        panelPageLoading.setVisibility(View.GONE);
                        // Any task exception message is appended to the toast; with none, only the
                        // fixed text shows.
                        Toast.makeText(mContext, "Page unsubscribe failed!!!" + (task.getException() != null ? task.getException().getMessage() : ""), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    panelPageLoading.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Page unsubscribe failed!!!" + (task.getException() != null ? task.getException().getMessage() : ""), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    // Requests a session token, then opens the page with it in the WebView or an external browser
    private static class LoadURLWithSession extends AsyncTask<Void, Void, Void> {
        /**
         * Every input is held through a weak reference, so a pending task does not keep the
         * activity or its views from being collected.
         */
        private WeakReference<RapoWebView> activityRef;
        private WeakReference<FirebaseFunctions> mFunction;
        private WeakReference<String> loggedInUserId;
        private WeakReference<ProgressBar> panelPageLoading;
        private WeakReference<WebView> rapoWebView;
        private WeakReference<TextView> txtLoading;
        private WeakReference<String> url;
        private WeakReference<Boolean> isPopOut;

        LoadURLWithSession(RapoWebView activity, FirebaseFunctions mFunctions, String loggedInUserId, WebView rapoWebView, ProgressBar panelPageLoading, TextView txtLoading, String url, Boolean isPopOut) {
            this.activityRef = new WeakReference<>(activity);
            this.mFunction = new WeakReference<>(mFunctions);
            this.loggedInUserId = new WeakReference<>(loggedInUserId);
            this.rapoWebView = new WeakReference<>(rapoWebView);
            this.panelPageLoading = new WeakReference<>(panelPageLoading);
            this.txtLoading = new WeakReference<>(txtLoading);
            this.url = new WeakReference<>(url);
            this.isPopOut = new WeakReference<>(isPopOut);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Map params = new HashMap<>();
                // The function receives the account key as ukey and returns a map with status,
                // token and key entries.
                params.put("ukey", loggedInUserId.get());
                Log.d("@RapoWebview", "@"+params);
                mFunction.get().getHttpsCallable("getToken").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            try {
                                Map resMap = (HashMap) task.getResult().getData();
                                Log.d("@RapoWebview", "#" + (resMap != null ? resMap.get("status") : null));
                                // The status must equal ok exactly; a null map or any other status
                                // shows a Response Error toast.
                                if (resMap != null && resMap.get("status").toString().equals("ok")) {
                                    // String.valueOf turns a missing token into the text null
                                    // instead of throwing.
                                    String sToken = String.valueOf(resMap.get("token"));
                                    String sTokenKey = String.valueOf(resMap.get("key"));
                                    // The token is added as a ukey query parameter: a url of p/a
                                    // with a token of t1 becomes p/a?ukey=t1.
                                    String urlWithToken = url.get() + "?ukey="+sToken;
                                    Log.d("@RapoWebview", "URL:"+url.get());
                                    // View changes are posted to the UI thread so that both
                                    // branches below touch views only there.
                                    activityRef.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // With the flag false, the page loads in the embedded
                                            // view; with it true, the URL goes to whichever app
                                            // handles ACTION_VIEW.
                                            if(!isPopOut.get()) {
                                                txtLoading.get().setVisibility(View.GONE);
                                                // JavaScript is enabled before loading, and the
                                                // client hides the spinner once the page finishes;
                                                // that callback is the only place the spinner is
                                                // hidden after a successful in-app load.
                                                rapoWebView.get().getSettings().setJavaScriptEnabled(true);
                                                rapoWebView.get().setWebViewClient(new WebViewClient() {
                                                    @Override
                                                    public void onPageFinished(WebView view, String url) {
                                                        panelPageLoading.get().setVisibility(View.GONE);
                                                        super.onPageFinished(view, url);
                                                    }
                                                });
                                                rapoWebView.get().loadUrl(urlWithToken);
                                            } else {
                                                Log.d("@RapoWebview", "PopOut URL:" + url.get());
                                                // This path leaves the spinner and loading text as
                                                // they are and only starts the external activity.
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(urlWithToken));
                                                activityRef.get().startActivity(intent);
                                            }
                                        }
                                    });
                                } else {
                                    // For a non-ok status, the toast is shown on the UI thread
                                    // through the activity reference.
                                    if (activityRef != null) {
                                        activityRef.get().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activityRef.get(), "Response Error", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // A parsing failure, such as a response that is not a map or has
                                // no status entry, is printed and shown as a toast with the
                                // exception message.
                                e.printStackTrace();
                                if (activityRef != null) {
                                    activityRef.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activityRef.get(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // For a task that did not succeed, the toast carries the exception
                            // message from the failed task.
                            if (activityRef != null) {
                                activityRef.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activityRef.get(), "Token request error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }
    }

    /**
     * A database write listener that opens the stored URL through an ACTION_VIEW intent once the
     * write succeeds; on error it does nothing.
     */
    private static class OnCompleteSessionUpdateForPopOut implements DatabaseReference.CompletionListener {
            WeakReference<String> url;
            WeakReference<Context> mContext;
            private OnCompleteSessionUpdateForPopOut(WeakReference<Context> context,  WeakReference<String> url) {
                this.mContext = context;
                this.url = url;
            }
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                    // The external app is started only after a successful write, so the intent is
                    // never sent before the write completes.
                    if (error == null) {
                        Log.d("@WebView", "PopOut URL:"+url.get());
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url.get()));
                                mContext.get().startActivity(intent);
                    }
            }
        }

    /**
     * A database write listener that, after a successful write, shows the stored URL in the
     * WebView the same way the token path does: it hides the loading text, enables JavaScript and
     * hides the spinner when the page finishes.
     */
    private static class OnCompleteSessionUpdate implements DatabaseReference.CompletionListener {
        WeakReference<WebView> rapoWebView;
        WeakReference<ProgressBar> panelPageLoading;
        WeakReference<TextView> txtLoading;
        WeakReference<String> url;
        private OnCompleteSessionUpdate(WeakReference<WebView> rapoWebView, WeakReference<ProgressBar> panelPageLoading, WeakReference<TextView> txtLoading, WeakReference<String> url) {
            this.rapoWebView = rapoWebView;
            this.panelPageLoading = panelPageLoading;
            this.txtLoading = txtLoading;
            this.url = url;
        }
        @Override
        public void onComplete(DatabaseError error, DatabaseReference ref) {
            if (error == null) {
                try {
                    Log.d("@WebView", "It is done!!!"+url.get());
                    txtLoading.get().setVisibility(View.GONE);
                    rapoWebView.get().getSettings().setJavaScriptEnabled(true);
                    rapoWebView.get().setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            panelPageLoading.get().setVisibility(View.GONE);
                            super.onPageFinished(view, url);
                        }
                    });
                    rapoWebView.get().loadUrl(url.get());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the account key under temp_session followed by the session key, and picks which
     * listener reacts once the write completes: in-app loading for type 0, an external app for
     * type 1.
     */
    private static class UpdatePageSession extends AsyncTask<Void, Void, Void> {
        WeakReference<DatabaseReference> rapoFirebaseRef;
        WeakReference<String> sessionKey;
        WeakReference<String> loggedInUserId;
        WeakReference<ProgressBar> panelPageLoading;
        WeakReference<WebView> rapoWebView;
        WeakReference<TextView> txtLoading;
        WeakReference<String> url;
        WeakReference<Integer> type;
        WeakReference<Context> mContext;

        public UpdatePageSession(Context context, DatabaseReference rapoFirebaseRef, String sessionKey, String loggedInUserId, WebView rapoWebView, ProgressBar panelPageLoading, TextView txtLoading, String url, Integer type) {
            this.mContext = new WeakReference<>(context);
            this.rapoFirebaseRef = new WeakReference<>(rapoFirebaseRef);
            this.sessionKey = new WeakReference<>(sessionKey);
            this.loggedInUserId = new WeakReference<>(loggedInUserId);
            this.rapoWebView = new WeakReference<>(rapoWebView);
            this.panelPageLoading = new WeakReference<>(panelPageLoading);
            this.txtLoading = new WeakReference<>(txtLoading);
            // The session key is added as a k query parameter: a url of p/a with a key of s1
            // becomes p/a?k=s1, and both listeners receive that combined URL.
            this.url = new WeakReference<>(url+"?k="+sessionKey);
            this.type = new WeakReference<>(type);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("@WebView", "Before:"+url.get());
           // type 0 loads in the WebView, type 1 opens an external browser
           if(type.get() == 0) {
               rapoFirebaseRef.get().child("temp_session/" + sessionKey.get()).setValue(loggedInUserId.get(),
                       new OnCompleteSessionUpdate(rapoWebView, panelPageLoading, txtLoading, url));
           } else if(type.get() == 1){
               rapoFirebaseRef.get().child("temp_session/" + sessionKey.get()).setValue(loggedInUserId.get(),
                       new OnCompleteSessionUpdateForPopOut(mContext, url));
           }
           return null;
        }
    }
}
