/*
 * Shows an audio call screen for one caller and binds to RapoCallService with the call identifiers
 * taken from the launch extras. Extras read in onCreate feed initData (name, initials avatar,
 * channel and page titles) and doCallBindService (the bind intent). When the service connects, a
 * repeating status poll starts; on the first status 2 it starts a second repeating timer that
 * shows elapsed call time, and on status 3 it stops and closes the screen. The button handlers act
 * on the service only while it is bound and, for the call controls, in status 2. onDestroy unbinds
 * and invalidates both timers, and a log panel can display the text of call_log.txt from external
 * storage.
 */
package io.garronex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.garronex.service.RapoCallService;
import io.garronex.util.BasicTimers;
import io.garronex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class RapoAudioCallActivity extends AppCompatActivity {

    private Context mContext;
    private final String TAG = "@RapoCallDebug";

    private ImageView btnOpenLog;
    private RelativeLayout panelCallLog;
    private TextView txtCallLog;
    private ImageView btnCloseLog;

    private ImageView btnBack;
    private TextView txtCallerChannel;
    private TextView txtCallerPage;
    private ImageView imgCaller;
    private TextView txtCallerInit;
    private TextView txtCallerName;
    private TextView txtCallStatus;
    private LinearLayout btnCallSpeaker;
    private ImageView imgCallSpeaker;
    private LinearLayout btnCallAction;
    private ImageView imgCallAction;
    private LinearLayout btnCallMic;
    private ImageView imgCallMic;
    private ImageView btnCallEnd;

    private String loggedInUserId;
    private String callerId;
    private String callerName;
    private String callerColor;
    /**
     * This and the following keys are passed through unchanged to the service in
     * doCallBindService.
     */
    private String callerQueueKey;
    private String chKey;
    private String chTitle;
    private String pageKey;
    private String pageTitle;
    private String convKey;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the button handlers and
     * the status poll check it before use.
     */
    private RapoCallService rapoCallService;
    private BasicTimers.TaskHandle callStatusHandler;
    /**
     * Besides stopping the timer in onDestroy, a null value tells the status poll that the
     * elapsed-time timer has not been started yet.
     */
    private BasicTimers.TaskHandle callTimerHandler;
    /**
     * Set only when bindService returned true, so unbindService is never called for a failed bind.
     */
    private boolean mCallShouldBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_aduio_call_activity);
        mContext = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loggedInUserId = extras.getString("loggedInUserId");
            callerId = extras.getString("callerId");
            callerName = extras.getString("callerName");
            callerColor = extras.getString("callerColor");
            callerQueueKey = extras.getString("callerQueueKey");
            chKey = extras.getString("chKey");
            chTitle = extras.getString("chTitle");
            pageKey = extras.getString("pageKey");
            pageTitle = extras.getString("pageTitle");
            convKey = extras.getString("convKey");
            Log.d(TAG, loggedInUserId + "##" + callerId + "##" + callerName + "##" + callerColor + "##" + chTitle + "##" + pageTitle);
        }
        else
            Log.d(TAG, "No data!!!");

        // initUI finds the views, then runs initData, which fills them and binds the service, so
        // views exist before any data or callback touches them.
        initUI();
    }

    private void initUI() {
        btnBack = (ImageView) findViewById(R.id.btnBack);

        txtCallerChannel = (TextView) findViewById(R.id.txtCallerChannel);
        txtCallerPage = (TextView) findViewById(R.id.txtCallerPage);
        imgCaller = (ImageView) findViewById(R.id.imgCallWith);
        txtCallerInit = (TextView) findViewById(R.id.txtCallerInit);
        txtCallerName = (TextView) findViewById(R.id.txtCallerName);
        txtCallStatus = (TextView) findViewById(R.id.txtCallStatus);
        btnCallSpeaker = (LinearLayout) findViewById(R.id.btnCallSpeaker);
        imgCallSpeaker = (ImageView) findViewById(R.id.imgCallSpeaker);
        btnCallAction = (LinearLayout) findViewById(R.id.btnCallAction);
        imgCallAction = (ImageView) findViewById(R.id.imgCallAction);
        btnCallMic = (LinearLayout) findViewById(R.id.btnCallMic);
        imgCallMic = (ImageView) findViewById(R.id.imgCallMic);
        btnCallEnd = (ImageView) findViewById(R.id.btnCallEnd);

        btnOpenLog = (ImageView) findViewById(R.id.btnOpenLog);
        panelCallLog = (RelativeLayout) findViewById(R.id.panelCallLog);
        txtCallLog = (TextView) findViewById(R.id.txtCallLog);
        btnCloseLog = (ImageView) findViewById(R.id.btnCloseLog);

        initData();
    }

    private void initData() {
        txtCallerName.setText(callerName);
        txtCallerInit.setText(Helper.getFirstTwoChars(callerName));
        // Requires at least seven characters, enough for the "#RRGGBB" form Color.parseColor
        // accepts; a null or shorter value keeps the image avatar instead of the initials.
        if(callerColor != null && callerColor.length() >= 7) {
            // SRC mode replaces the background drawable's own colour with the caller's colour.
            txtCallerInit.getBackground().setColorFilter(Color.parseColor(callerColor), PorterDuff.Mode.SRC);
            txtCallerInit.setVisibility(View.VISIBLE);
            imgCaller.setVisibility(View.GONE);
        }

        txtCallerChannel.setText(chTitle);
        txtCallerPage.setText(pageTitle);

        doCallBindService();

        initListeners();
    }

    private void initListeners() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnOpenLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null if the file is missing or reading throws, so the panel opens only
                // after a successful read; an empty file gives "" and opens an empty panel.
                String fileContent = null;
                try{
                    File sdcard = Environment.getExternalStorageDirectory();
                    File file = new File(sdcard,"call_log.txt");
                    if(file.exists()) {
                        Log.d("@RapoCallService", "#" + file.length());
                        //read file
                        FileInputStream fiStream    = new FileInputStream(file);
                        InputStreamReader inStreamReader  = new InputStreamReader(fiStream);
                        BufferedReader bufferedReader = new BufferedReader(inStreamReader);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine strips line endings, so the platform separator is added
                            // back to keep the original line breaks.
                            stringBuilder.append(line + System.getProperty("line.separator"));
                        }
                        fiStream.close();
                        fileContent = stringBuilder.toString();
                        bufferedReader.close();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                if(fileContent != null) {
                    panelCallLog.setVisibility(View.VISIBLE);
                    try{
                        txtCallLog.setText(fileContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnCloseLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelCallLog.setVisibility(View.GONE);
            }
        });

        btnCallSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rapoCallService != null) {
                    int cStatus = rapoCallService.getCallStatus();
                }
            }
        });

        btnCallAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only acts while the service reports status 2, the status the poll shows as
                // connected.
                if(rapoCallService != null && rapoCallService.getCallStatus() == 2) {
                    rapoCallService.toggleCallAction();
                }
            }
        });

        btnCallMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rapoCallService != null && rapoCallService.getCallStatus() == 2) {
                    rapoCallService.toggleCallMic();
                    // The icon is chosen from the state read after the toggle; isMicEnabled true
                    // selects ic_mike_off.
                    boolean isEnabled = rapoCallService.isMicEnabled();
                    if(isEnabled) {
                        imgCallMic.setImageResource(R.drawable.ic_mike_off);
                    }
                    else {
                        imgCallMic.setImageResource(R.drawable.ic_mike_on);
                    }
                }
            }
        });

        btnCallEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A connected call is ended with argument 0 before closing; in any other state the
                // screen just closes, and onDestroy then unbinds.
                if(rapoCallService != null && rapoCallService.getCallStatus() == 2) {
                    rapoCallService.endActiveCall(0);
                    finish();
                }
                else {
                    finish();
                }
            }
        });
    }

    private void startCallStatusTimer() {
        // Repeats with an interval argument of 1000; the handle is kept so status 3 and onDestroy
        // can stop it.
        callStatusHandler = BasicTimers.setInterval(new Runnable() {
            @Override
            public void run() {
                // View updates are posted through runOnUiThread so the timer callback never
                // touches views directly from its own thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(rapoCallService != null) {
                            int cStatus = rapoCallService.getCallStatus();
                            Log.d(TAG, "Call Status:" + cStatus);
                            if (cStatus == 0) {
                                txtCallStatus.setText("Checking...");
                            }
                            else if (cStatus == 1) {
                                txtCallStatus.setText("Connecting...");
                            }
                            else if (cStatus == 2) {
                                // Status 2 is seen on every tick; the null check starts the
                                // elapsed-time timer once and shows "Connected" only until that
                                // timer first writes the time.
                                if(callTimerHandler == null) {
                                    txtCallStatus.setText("Connected");
                                    startCallTimer();
                                }
                            }
                            else if (cStatus == 3) {
                                txtCallStatus.setText("Disconnected");
                                // Stops polling before finishing so later ticks don't keep
                                // updating a closing screen.
                                callStatusHandler.invalidate();
                                finish();
                            }
                        }
                    }
                });
            }
        }, 1000);
    }

    private void startCallTimer() {
        callTimerHandler = BasicTimers.setInterval(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Updates only in status 2; in other states the label keeps whatever the
                        // poll last wrote.
                        if(rapoCallService.getCallStatus() == 2) {
                            long startTime = rapoCallService.getCallTime();
                            long currentTime = System.currentTimeMillis();
                            // The call time is compared with System.currentTimeMillis as a start
                            // timestamp in milliseconds; a zero or negative difference skips the
                            // update.
                            long diffInMillis = currentTime - startTime;
                            if(diffInMillis > 0) {
                                // Example: 125000 ms gives min 2 and sec 125 - 120 = 5, shown as
                                // "02:05"; minutes do not wrap, so 3725000 ms shows "62:05".
                                long min = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);
                                long sec = TimeUnit.MILLISECONDS.toSeconds(diffInMillis) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMillis));
                                txtCallStatus.setText((min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec));
                            }
                        }
                    }
                });
            }
        }, 1000);
    }

    private ServiceConnection mCallConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to RapoCallService.LocalBinder to get the service object itself.
            rapoCallService = ((RapoCallService.LocalBinder) binder).getService();
            // Polling starts only after binding, so the status label stays unchanged until then.
            startCallStatusTimer();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the button handlers and the status poll skip their
            // service calls; the timers themselves keep running.
            rapoCallService = null;
            Toast.makeText(mContext, "Call service is disconnected!!!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Forwards the caller and routing extras; callerColor, chTitle and pageTitle stay in this
     * activity for display only.
     */
    private void doCallBindService() {
        Intent intent = new Intent(RapoAudioCallActivity.this, RapoCallService.class);
        intent.putExtra("loggedInUserId", loggedInUserId);
        intent.putExtra("callerId", callerId);
        intent.putExtra("callerName", callerName);
        intent.putExtra("callerQueueKey", callerQueueKey);
        intent.putExtra("chKey", chKey);
        intent.putExtra("pageKey", pageKey);
        intent.putExtra("convKey", convKey);

        // BIND_AUTO_CREATE creates the service if it is not running; a false result leaves the
        // activity unbound, with the service reference still null.
        if (bindService(intent, mCallConnection, Context.BIND_AUTO_CREATE)) {
            mCallShouldBound = true;
            Log.d("@RapoCallService", "Call Service started");
        }
        else {
            Log.e(TAG, "Error: The requested service doesn't " + "exist, or this client isn't allowed access to it.");
        }
    }

    private void doCallUnbindService() {
        // Clearing the flag after unbinding keeps a second call from unbinding again.
        if(mCallShouldBound) {
            unbindService(mCallConnection);
            mCallShouldBound = false;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Exceptions during cleanup are printed rather than thrown out of onDestroy.
        try {
            if(mCallShouldBound)
                doCallUnbindService();

            // A timer handle is null when that timer never started, e.g. the call never reached
            // status 2.
            if(callStatusHandler != null)
                callStatusHandler.invalidate();

            if(callTimerHandler != null)
                callTimerHandler.invalidate();

            Log.d(TAG, "Data cleared!!!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
