/*
 * Collects a channel title, a page title and a unique page name, confirms with the server that the
 * name is free, and then posts the new channel. Text watchers drive the flow: a page title longer
 * than two characters, typed while the unique-name field is empty, fills that field after a
 * two-second pause with a lowercase, dot-joined form of the title. Edits to the unique name, once
 * the field is marked touched, start a second two-second timer that calls
 * checkChannelPageUniqueName. That call's reply sets isPageUniqueTestDone and re-enables the save
 * button, and the save handler refuses to post until the flag is true. Skipping and a successful
 * creation both restart RapoMain in a fresh task.
 */
package io.garronex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChannelNewDefault extends AppCompatActivity {

    private Context mContext;
    private SharedPreferences mSession;

    /**
     * Account key read from the session preferences in onCreate; it is sent as the ekey field when
     * the channel is created.
     */
    private String loggedUserId;

    private ImageView imgGoBack;
    private Button btnSkipDefaultChannel;
    private Button btnSaveChannel;
    private EditText txtChannelTitle;
    private EditText txtChannelPageTitle;
    private EditText txtChannelPageUniqueName;
    private ImageView imgPageUniqueNameComplete;
    private ProgressBar progressChannelPageUnique;

    /**
     * One-element flag set by either the touch listener or the page-title watcher; until it is
     * true, edits to the unique name start no availability check and only hide the progress and
     * result icons.
     */
    private boolean[] isChannelPageUniqueTouched = {false,};

    /**
     * One-element holders for the pending debounce timer of each field; each qualifying edit
     * cancels the previous timer before scheduling a new one, so only the last edit inside a
     * two-second window fires.
     */
    private Timer[] channelPageTitleTimer = new Timer[1];
    private Timer[] channelPageUniqueTimer = new Timer[1];

    private ProgressDialog mProgressDialog;
    /**
     * True only after the server has reported the current unique name as available; it is cleared
     * on any edit and at the start of each check, and the save handler will not post while it is
     * false.
     */
    private boolean isPageUniqueTestDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
        setContentView(R.layout.channel_new_default);
        mContext = this;

        // Falls back to an empty string when no key is stored, so loggedUserId is never null when
        // it is added to the form body.
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedUserId = mSession.getString("rapoAccountKey", "");

        // Created once here and reused by showProgressDialog and hideProgressDialog for the create
        // request.
        mProgressDialog = new ProgressDialog(this);

        initUI();
    }

    /**
     * Binds every view field before initListeners runs, because the listeners dereference these
     * fields without null checks.
     */
    private void initUI(){
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        btnSkipDefaultChannel = (Button) findViewById(R.id.btnSkipDefaultChannel);
        txtChannelTitle = (EditText) findViewById(R.id.txtChannelTitle);
        txtChannelPageTitle = (EditText) findViewById(R.id.txtChannelPageTitle);
        progressChannelPageUnique = (ProgressBar) findViewById(R.id.progressChannelPageUnique);
        txtChannelPageUniqueName = (EditText) findViewById(R.id.txtChannelPageUniqueName);
        imgPageUniqueNameComplete = (ImageView) findViewById(R.id.imgPageUniqueNameComplete);
        btnSaveChannel = (Button) findViewById(R.id.btnSaveChannel);

        initListeners();
    }

    private void initListeners(){
        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnSkipDefaultChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(mContext, RapoMain.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK together with CLEAR_TASK makes RapoMain the root of a fresh task, so
                // pressing back there does not return to this screen.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mIntent);
            }
        });

        txtChannelTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s!=null) {
                    if ((s.toString().length() > 0)) {
                        btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                        btnSaveChannel.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                        btnSaveChannel.setEnabled(true);
                    }
                }
            }
        });

        txtChannelPageTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                    // The auto-fill only runs while the unique-name field is empty, so once it
                    // holds text, later page-title edits no longer change it.
                    if(txtChannelPageUniqueName.getText().toString().length() == 0) {
                        // Example: typing "My Shop" (7 characters) schedules a fill that, two
                        // seconds after the last keystroke, writes "my.shop"; each space becomes
                        // one dot after trimming, so "My  Shop" gives "my..shop".
                        if (s.toString().length() > 2) {
                            btnSaveChannel.setBackgroundResource(R.drawable.bg_btn7);
                            btnSaveChannel.setTextColor(ContextCompat.getColor(mContext, R.color.clr_light_gray));
                            btnSaveChannel.setEnabled(false);

                            // Marking the field touched here means the setText below passes the
                            // unique-name watcher's check and schedules an availability lookup for
                            // the generated name.
                            isChannelPageUniqueTouched[0] = true;
                            if (channelPageTitleTimer != null && channelPageTitleTimer[0] != null) {
                                channelPageTitleTimer[0].cancel();
                            }
                            channelPageTitleTimer[0] = new Timer();
                            // The timer fires on its own background thread, so the text change is
                            // posted to the UI thread.
                            channelPageTitleTimer[0].schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtChannelPageUniqueName.setText(txtChannelPageTitle.getText().toString().trim().replace(" ", ".").toLowerCase());
                                            // Posted after setText so the cursor is moved to the
                                            // end once the new text is in place.
                                            txtChannelPageUniqueName.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txtChannelPageUniqueName.setSelection(txtChannelPageUniqueName.length());
                                                }
                                            });
                                        }
                                    });
                                }
                            }, 2000);
                        }
                    }

            }
        });

        txtChannelPageUniqueName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isChannelPageUniqueTouched[0] = true;
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        txtChannelPageUniqueName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Any edit drops an earlier availability result until the new name is checked.
                isPageUniqueTestDone = false;
                // Names of three or more characters disable saving and schedule a check; for
                // example "ab" only hides the progress and icon, while "abc" starts the two-second
                // timer.
                if(isChannelPageUniqueTouched[0] && s.toString().length()>2) {
                    btnSaveChannel.setBackgroundResource(R.drawable.bg_btn7);
                    btnSaveChannel.setTextColor(ContextCompat.getColor(mContext, R.color.clr_light_gray));
                    btnSaveChannel.setEnabled(false);

                    if(channelPageUniqueTimer[0]!=null){
                        channelPageUniqueTimer[0].cancel();
                    }
                    channelPageUniqueTimer[0] = new Timer();
                    channelPageUniqueTimer[0].schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // An edit down to two characters takes the else branch, which does not
                            // cancel this timer; the task reads the live Editable when it fires,
                            // so the length is tested again on the current text.
                            if(s.toString().length()>2) {
                                // Runs on the timer thread; checkChannelPageUniqueName posts its
                                // own view changes to the UI thread.
                                checkChannelPageUniqueName(s.toString());
                            }
                        }
                    },2000);
                }else{
                    progressChannelPageUnique.setVisibility(View.GONE);
                    imgPageUniqueNameComplete.setVisibility(View.GONE);
                }
            }
        });

        btnSaveChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, and the first failing one shows a toast and focuses its
                // field; only a passed availability check lets the request go out.
                if(txtChannelTitle.getText().toString().trim().length() == 0){
                    Toast.makeText(mContext,"Please enter channel title!!!", Toast.LENGTH_SHORT).show();
                    txtChannelTitle.requestFocus();
                }else if(txtChannelPageTitle.getText().toString().trim().length() == 0){
                    Toast.makeText(mContext,"Please enter channel page title!!!", Toast.LENGTH_SHORT).show();
                    txtChannelPageTitle.requestFocus();
                }else if(txtChannelPageUniqueName.getText().toString().length() == 0){
                    Toast.makeText(mContext,"Please enter channel page title!!!", Toast.LENGTH_SHORT).show();
                    txtChannelPageUniqueName.requestFocus();
                }else if(!isPageUniqueTestDone){
                    Toast.makeText(mContext,"Page name availability not verified!!!", Toast.LENGTH_SHORT).show();
                    txtChannelPageUniqueName.requestFocus();
                }else{

                    showProgressDialog("Creating channel...");

                    // Posts the three names as entered (not trimmed), an empty description, and
                    // the account key read in onCreate.
                    RequestBody newChannelBody = new FormBody.Builder()
                            .add("ctitle",txtChannelTitle.getText().toString())
                            .add("ptitle",txtChannelPageTitle.getText().toString())
                            .add("cdesc","")
                            .add("puname",txtChannelPageUniqueName.getText().toString())
                            .add("ekey",loggedUserId)
                            .build();
                    Request newChannelRequest = new Request.Builder().url("https://www.api.example/channel/create")
                            .post(newChannelBody)
                            .build();

                    // OkHttp runs these callbacks on a background thread, so every dialog and view
                    // change is wrapped in runOnUiThread.
                    OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(newChannelRequest).enqueue(new Callback() {
                        // A refused or unreadable answer hides the dialog and says so.
                        private final Runnable createFailed = new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext,"Creating channel got failed!!!",Toast.LENGTH_SHORT).show();
                            }
                        };

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d("@ChannelNew","Error:"+e.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext,"Creating channel got failed!!!",Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // For a non-2xx reply the dialog reset is queued on the UI thread
                            // before the method throws.
                            if(response!=null && !response.isSuccessful()){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        Toast.makeText(mContext,"Creating channel got failed!!!",Toast.LENGTH_SHORT).show();
                                    }
                                });
                                throw new IOException("Unexpced code:"+response);
                            }else {
                                try {
                                    // The body is read once into a string; a missing status key or
                                    // invalid JSON throws inside the try and ends in createFailed.
                                    String responseStr = response.body().string();
                                    JSONObject mJsonObject = new JSONObject(responseStr);
                                    Log.d("@ChannelNew",mJsonObject.toString());

                                    // Any status other than "ok" (compared ignoring case) counts
                                    // as a failed creation.
                                    if(mJsonObject.getString("status").equalsIgnoreCase("ok")){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext,"Channel created successfully!!!",Toast.LENGTH_SHORT).show();
                                                Intent mIntent = new Intent(mContext, RapoMain.class);
                                                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(mIntent);
                                            }
                                        });
                                    }else{
                                        runOnUiThread(createFailed);
                                    }



                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(createFailed);
                                }
                            }
                        }
                    });

                }
            }
        });

    }

    /**
     * Called from the unique-name timer thread with the text at firing time; every outcome,
     * whether network failure, non-2xx, available, taken or unreadable, hides the spinner and
     * re-enables the field, but only an "ok" status sets isPageUniqueTestDone and enables saving.
     */
    public void checkChannelPageUniqueName(final String mPageName){
        isPageUniqueTestDone = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressChannelPageUnique.setVisibility(View.VISIBLE);
                // Disabling the field stops further edits, and so further checks, while this
                // request is outstanding.
                txtChannelPageUniqueName.setEnabled(false);
                imgPageUniqueNameComplete.setVisibility(View.GONE);
            }
        });

        Log.d("@NewPage","Page:"+mPageName);
        RequestBody checkPageUniqueBody = new FormBody.Builder()
                .add("alias",mPageName)
                .build();
        // Sends the candidate name as the single alias form field.
        Request checkPageUniqueRequest = new Request.Builder().url("https://www.api.example/channel/checkAliasUnique")
                .post(checkPageUniqueBody)
                .build();

        OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(checkPageUniqueRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,"Page name check failed!!!",Toast.LENGTH_SHORT).show();
                        progressChannelPageUnique.setVisibility(View.GONE);
                        txtChannelPageUniqueName.setEnabled(true);
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply restores the field and spinner without showing a result icon,
                // then throws after queuing that reset.
                if(!response.isSuccessful()){
                    Log.d("@ChannelPage","Check channel page unique name failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,"Page unique check failed!!!",Toast.LENGTH_SHORT).show();
                            progressChannelPageUnique.setVisibility(View.GONE);
                            txtChannelPageUniqueName.setEnabled(true);
                        }
                    });
                    throw new IOException("Unexpected code "+response);
                }else{
                    Log.d("@ChannelPage","Got Server response!!!");
                    try {
                        String pageUniqueResponse = response.body().string();
                        JSONObject mJsonObject = new JSONObject(pageUniqueResponse);
                        Log.d("@ChannelPage",mJsonObject.toString());

                        // A status of "ok" (ignoring case) means the name is free.
                        if(mJsonObject.getString("status").equalsIgnoreCase("ok")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext,"Channel page name is available!",Toast.LENGTH_SHORT).show();
                                    imgPageUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                                    imgPageUniqueNameComplete.setVisibility(View.VISIBLE);

                                    // Set on the UI thread, the same thread the save click handler
                                    // reads it on.
                                    isPageUniqueTestDone = true;

                                    progressChannelPageUnique.setVisibility(View.GONE);
                                    txtChannelPageUniqueName.setEnabled(true);

                                    // Restores the enabled style that the unique-name watcher
                                    // removed when this check was scheduled.
                                    btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                    btnSaveChannel.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                                    btnSaveChannel.setEnabled(true);
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Any status other than "ok" is treated as the name being
                                    // taken; the save button stays disabled from when the check
                                    // was scheduled.
                                    isPageUniqueTestDone = false;

                                    Toast.makeText(mContext,"Channel page has been taken. Please try with another name!",Toast.LENGTH_SHORT).show();
                                    progressChannelPageUnique.setVisibility(View.GONE);
                                    txtChannelPageUniqueName.setEnabled(true);
                                    // Shows the invalid icon in the same slot that an available
                                    // name fills with the green tick.
                                    imgPageUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                    imgPageUniqueNameComplete.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext,"Page unique check failed!!!",Toast.LENGTH_SHORT).show();
                                progressChannelPageUnique.setVisibility(View.GONE);
                                txtChannelPageUniqueName.setEnabled(true);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sets the message and an indeterminate spinner on the dialog created in onCreate, then shows
     * it.
     */
    private void showProgressDialog(String mMessage) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(mMessage);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    /**
     * Hides only a visible dialog; hide keeps the dialog instance so a later showProgressDialog
     * can reuse it.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }


}
