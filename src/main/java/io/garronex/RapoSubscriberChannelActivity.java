/*
 * Shows the settings screen for one channel the user belongs to. It loads the channel from the
 * local database using the key passed in the launching intent, then fills the header, the two logo
 * views and the title and description fields. A popup menu offers delete or unsubscribe depending
 * on the channel type; a confirmed unsubscribe calls a Firebase callable function, and an "ok"
 * status finishes the screen with a result. A broadcast receiver, registered in onResume and
 * unregistered in onPause, toggles the offline banner and closes the screen when the shown channel
 * is deleted elsewhere.
 */
package io.garronex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.custom.ChannelIconView;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.RapoChannel;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class RapoSubscriberChannelActivity extends AppCompatActivity {
    private static final String TAG = "@ChannelSett";

    private ProgressBar channelProgressbar;
    private TextView labelNoInternet;
    private ImageView btnChannelGoBack,menuChannel,imgChannelPageInfoStepArrow;
    private ImageView imgChannelOwner;
    private TextView labelChannelOwner,labelChannelTitle;
    private TextView channelInitDefaultSM,labelChannelName;
    private ChannelIconView imgChannelPageLogo, imgChannelInfoSm;
    private TextView txtChannelInitDefault;
    private ImageView btnEditChannelPagePhoto;
    private EditText txtChannelTitle, txtChannelDesc;

    private RelativeLayout panelChannelInfoSM, panelChannelInfo;

    /**
     * loggedInUserId comes from the session key "rapoAccountKey" and is "" when absent; channelKey
     * comes from the "channelFBId" extra and is sent back in the result bundle.
     */
    private String loggedInUserId, channelKey;

    private SharedPreferences mSession;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private RapoChannelDAO channelDAO;

    private UserAccount myAccount;
    /**
     * Stays null when the intent has no extras or the key lookup finds nothing; the menu handler
     * checks for this and shows no menu.
     */
    private RapoChannel rapoChannel;

    private FirebaseFunctions mFunctions;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_subscriber_channel_settings);

        // All three DAOs are built over the helper returned here, so they work on the same
        // database instance.
        dbHelper = RapoDBHelper.getRapoDBInstance(this);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);

        mSession = new SessionManager(this).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        mFunctions = FirebaseFunctions.getInstance();

        // initUI must run before initData, because initData writes into the views that initUI
        // looks up; initUI also attaches the click listeners.
        initUI();
        initData();
    }

    private void initUI(){
        channelProgressbar = findViewById(R.id.channelProgressbar);
        labelNoInternet = findViewById(R.id.labelNoInternet);

        btnChannelGoBack = findViewById(R.id.btnChannelGoBack);
        imgChannelOwner = findViewById(R.id.imgChannelOwner);
        labelChannelOwner = findViewById(R.id.labelChannelOwner);
        labelChannelTitle = findViewById(R.id.labelChannelTitle);
        menuChannel = findViewById(R.id.menuChannel);

        imgChannelInfoSm = findViewById(R.id.imgChannelInfoSm);
        channelInitDefaultSM = findViewById(R.id.channelInitDefaultSM);
        labelChannelName = findViewById(R.id.labelChannelName);
        imgChannelPageInfoStepArrow = findViewById(R.id.imgChannelPageInfoStepArrow);

        panelChannelInfoSM = findViewById(R.id.panelChannelInfoSM);
        panelChannelInfo = findViewById(R.id.panelChannelInfo);
        imgChannelPageLogo = findViewById(R.id.imgChannelPageLogo);
        txtChannelInitDefault = findViewById(R.id.txtChannelInitDefault);
        btnEditChannelPagePhoto = findViewById(R.id.btnEditChannelPagePhoto);

        txtChannelTitle = findViewById(R.id.txtChannelTitle);
        txtChannelDesc = findViewById(R.id.txtChannelDesc);

        initListeners();
    }

    private void initData(){
        // Sets the banner from the connectivity at creation time; later changes arrive through
        // channelBroadcastReceiver.
        if(NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED){
            labelNoInternet.setVisibility(View.VISIBLE);
        }else{
            labelNoInternet.setVisibility(View.GONE);
        }
        Bundle bundle = getIntent().getExtras();
        Log.d(TAG, "#"+bundle);
        if (bundle != null) {
            channelKey = bundle.getString("channelFBId");
            rapoChannel = channelDAO.getRapoChannelByKey(channelKey);
            if(rapoChannel != null) {
                Log.d(TAG, "Channel :"+rapoChannel.getUniqueName());
                // Type 0 is the user's own channel and shows "ME : ". Types 1 and 2 use the member
                // icon with the owner's name, and type 3 uses the subscribed icon. Any other value
                // leaves the owner views as the layout defines them.
                if(rapoChannel.getcType() == 0){
                    imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
                    labelChannelOwner.setText("ME : ");
                }else if(rapoChannel.getcType() == 1 || rapoChannel.getcType() == 2){
                    imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
                    if(rapoChannel.getcType() == 1){
                        labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                    }else if(rapoChannel.getcType() == 2){
                        labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                    }
                }else if(rapoChannel.getcType() == 3){
                    imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
                    labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                }
                labelChannelTitle.setText(rapoChannel.getUniqueName());
                labelChannelName.setText(rapoChannel.getTitle());
                // The first two characters of the title act as a placeholder in both logo sizes
                // and stay visible only when there is no logo.
                txtChannelInitDefault.setText(Helper.getFirstTwoChars(rapoChannel.getTitle()));
                channelInitDefaultSM.setText(Helper.getFirstTwoChars(rapoChannel.getTitle()));
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // such as an empty one, so the stored colour code must be in a format it accepts,
                // for example "#RRGGBB".
                imgChannelPageLogo.setColorCode(Color.parseColor(rapoChannel.getColorCode()));
                imgChannelInfoSm.setColorCode(Color.parseColor(rapoChannel.getColorCode()));
                // With a logo, both initials overlays are hidden and the logo is drawn on the
                // coloured icon views. Without one, the initials show over the colour alone.
                if (rapoChannel.getChannelLogo() != null) {
                    txtChannelInitDefault.setVisibility(View.GONE);
                    imgChannelPageLogo.setChannelIcon(rapoChannel.getChannelLogo());

                    channelInitDefaultSM.setVisibility(View.GONE);
                    imgChannelInfoSm.setChannelIcon(rapoChannel.getChannelLogo());

                } else {
                    txtChannelInitDefault.setVisibility(View.VISIBLE);
                    channelInitDefaultSM.setVisibility(View.VISIBLE);
                }
                // Forces both custom icon views to redraw after their colour and icon were
                // changed.
                imgChannelPageLogo.invalidate();
                imgChannelInfoSm.invalidate();
                txtChannelTitle.setText(rapoChannel.getTitle());
                txtChannelDesc.setText(rapoChannel.getDesc());
            }
        }
    }

    private void initListeners(){
        btnChannelGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button sets no result, so the caller gets the Activity default result,
                // RESULT_CANCELED, and no action extra.
                RapoSubscriberChannelActivity.this.onBackPressed();
            }
        });

        menuChannel.setOnClickListener(new ChannelMenuClickHandler());
    }


    /**
     * Holds the most recently opened menu; each tap on the menu icon replaces it with a new one.
     */
    private PopupMenu popupMenu;
    public class ChannelMenuClickHandler implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            if (rapoChannel == null) {
                return;
            }
            popupMenu = new PopupMenu(RapoSubscriberChannelActivity.this, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_channel, popupMenu.getMenu());
            // Type 0 shows only delete. Types 1, 3 and any other value except 2 show only
            // unsubscribe. Type 2 matches neither branch, so it keeps the visibility defined in
            // the menu resource.
            if(rapoChannel.getcType() != 0 && rapoChannel.getcType() != 2){
                popupMenu.getMenu().findItem(R.id.action_channel_delete).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_channel_unsubscribe).setVisible(true);
            }else if(rapoChannel.getcType() == 0){
                popupMenu.getMenu().findItem(R.id.action_channel_delete).setVisible(true);
                popupMenu.getMenu().findItem(R.id.action_channel_unsubscribe).setVisible(false);
            }
            // The dismiss listener does nothing; item selection is handled by
            // ChannelMenuItemClickHandler.
            popupMenu.setOnMenuItemClickListener(new ChannelMenuItemClickHandler());
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {

                }
            });
            popupMenu.show();
        }
    }

    public class ChannelMenuItemClickHandler implements  PopupMenu.OnMenuItemClickListener{

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Only the unsubscribe item is acted on. Delete and any other item fall through to the
            // final return.
            final int menuId = menuItem.getItemId();
            if(menuId == R.id.action_channel_unsubscribe){
                // The dialog is built with create() rather than shown at once so that a show
                // listener can be attached first. Its buttons exist only after showing, which is
                // why tinting happens in onShow.
                final AlertDialog dialog = new AlertDialog.Builder(RapoSubscriberChannelActivity.this)
                        .setTitle("Unsubscripe Channel")
                        .setMessage("Are you sure, do you want to unsubscribe channel?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Passes the channel loaded in initData. AlertDialog closes itself
                                // after a button click, so no dismiss is needed here.
                                unSubscribeChannel(rapoChannel,dialogInterface);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        btnNegative.setTextColor(ContextCompat.getColor(RapoSubscriberChannelActivity.this, R.color.primaryColor));

                        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        btnPositive.setTextColor(ContextCompat.getColor(RapoSubscriberChannelActivity.this, R.color.primaryColor));
                    }
                });
                dialog.show();
            }
            // Returns false for every item, including the one just handled.
            return false;
        }
    }

    /**
     * Agents and admins (types 1 and 2) leave through agentUnsubscribe, subscribers (type 3)
     * through userChannelUnsubscribe; the owner (type 0) is not offered unsubscribe.
     */
    public void unSubscribeChannel(RapoChannel channel,DialogInterface dialogInterface){
        // Type 0 is the owner's channel, so nothing is sent for it.
        if(channel.getcType() != 0) {

            // ekey and userkey both carry the logged-in user id. For user "u1" and channel "c9"
            // the payload is {ekey: u1, chkey: c9, userkey: u1}.
            Map<String, String> channelData = new HashMap<>();
            channelData.put("ekey", loggedInUserId);
            channelData.put("chkey", channel.getKey());
            channelData.put("userkey", loggedInUserId);

            Log.d("@UserChannel", String.valueOf(channelData));

            // The progress bar stays visible until the callback hides it in the success, failure
            // or exception branch.
            channelProgressbar.setVisibility(View.VISIBLE);
            // Type 3 calls "userChannelUnsubscribe"; every other non-zero type, not only 1 and 2,
            // calls "agentUnsubscribe". The listener runs on the main thread, so it can update the
            // views directly.
            mFunctions.getHttpsCallable(channel.getcType() == 3 ? "userChannelUnsubscribe" : "agentUnsubscribe").call(channelData).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        // task.getResult() throws when the call failed, so network and function
                        // errors go to the catch block. So do a response that is not a map and one
                        // that has no "status" key, since toString is then called on null.
                        Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        if (result != null && result.get("status").toString().equals("ok")) {
                            // action must be set before closeActivity, because closeActivity
                            // copies it into the result bundle; the caller then sees "delete" for
                            // this channel.
                            action = "delete";
                            channelProgressbar.setVisibility(View.GONE);
                            Toast.makeText(RapoSubscriberChannelActivity.this, "Channel unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();
                            closeActivity();
                        } else {
                            channelProgressbar.setVisibility(View.GONE);
                            Toast.makeText(RapoSubscriberChannelActivity.this, "UnSubscribe to channel request failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        channelProgressbar.setVisibility(View.GONE);
                        Toast.makeText(RapoSubscriberChannelActivity.this, "UnSubscribe to channel request failed!!!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // Receives network status changes and channel deletions
    public BroadcastReceiver channelBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each broadcast names its event in the "receiver" string and carries its payload in a
            // nested "data" bundle; events with any other name are ignored.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    if (bundle.containsKey("receiver")) {
                        Log.d("@ChannelActivity", "Type:" + bundle.getString("receiver"));
                        if (bundle.getString("receiver").equalsIgnoreCase("network_status")) {

                            try {
                                Bundle networkData = bundle.getBundle("data");
                                if (networkData != null) {
                                    if (networkData.containsKey("status")) {
                                        // A status of 0 shows the offline banner. Any other
                                        // status, a missing status or a missing data bundle hides
                                        // it.
                                        int networkStatus = networkData.getInt("status");
                                        if (networkStatus == 0) {
                                            labelNoInternet.setVisibility(View.VISIBLE);
                                        } else {
                                            labelNoInternet.setVisibility(View.GONE);
                                        }
                                    } else {
                                        labelNoInternet.setVisibility(View.GONE);
                                    }
                                } else {
                                    labelNoInternet.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("ch_delete")) {
                                // The screen closes only when the deleted channel's "channelFBId"
                                // matches the channel on display. action stays "" here, so the
                                // caller receives an empty action. A null key or a channel that
                                // was never loaded throws, and the outer catch swallows the error.
                                Bundle channelData = bundle.getBundle("data");
                                if (channelData != null) {
                                    String chKey = channelData.getString("channelFBId");
                                    if(chKey.equalsIgnoreCase(rapoChannel.getKey())){
                                        closeActivity();
                                    }
                                }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    protected void onResume(){
        super.onResume();
        try{
            // The filter action "io.garronex.channel" must match the action used by whatever sends
            // these broadcasts. RECEIVER_NOT_EXPORTED stops other apps from delivering to this
            // receiver.
            ContextCompat.registerReceiver(this, channelBroadcastReceiver, new IntentFilter(
                    "io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        try{
            // After closeActivity the field is null and this branch is skipped. Unregistering a
            // receiver that is not registered throws IllegalArgumentException, which the catch
            // absorbs.
            if(channelBroadcastReceiver != null) {
                unregisterReceiver(channelBroadcastReceiver);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void closeActivity(){
        // Unregisters right away and nulls the field so that the onPause that follows finish()
        // does not unregister the same receiver a second time.
        if (channelBroadcastReceiver != null) {
            unregisterReceiver(channelBroadcastReceiver);
            channelBroadcastReceiver = null;
        }
        Log.d("@EditChannel", "Closing activity");
        // The result carries "action", which is "delete" after a successful unsubscribe and ""
        // otherwise, plus "channel_fbid" with the key this screen was opened with, so the caller
        // can update its list.
        Bundle resultBundle = new Bundle();
        Intent returnIntent = new Intent();
        resultBundle.putString("action", action);
        resultBundle.putString("channel_fbid", channelKey);
        returnIntent.putExtras(resultBundle);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Stays "" until a successful unsubscribe sets it; closeActivity reads it when building the
     * result.
     */
    private String action = "";
}
