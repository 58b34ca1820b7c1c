package io.garronex;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.receiver.RapoDownloadChannelsReceiver;
import io.garronex.service.RapoDownloadChannelsService;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen that takes callbacks from the business and personal fragments and the chat, call,
 * invite and notification dialogs. It turns them into screen launches or Firebase callable
 * functions. Results from callables come back in Task listeners, so UI work there is wrapped in
 * runOnUiThread or runs directly in the listener.
 */
public class RapoMain extends BaseAppCompatActivity implements RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,
        RapoChatQueueDialogFragment.ChatQueueHandler,
        RapoCallQueueDialogFragment.CallQueueHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler,
        RapoNotificationsDialogFragment.NotificationHandler {

    private String loggedInUserId;
    private Context mContext;
    private FirebaseFunctions mFunctions;
    private ProgressBar progressBarMain;
    private UserAccount userAccount;
    /**
     * isChannelUniqueTestDone becomes true only after a successful checkChannelUniqueName.
     * isRecommandedWord is true when the server returned a name other than the one typed.
     * amICalled is reset here only when a page conversation request succeeds.
     */
    private boolean isChannelUniqueTestDone = false, amICalled = false, isRecommandedWord = false;


    @Override
    public void showPageChatConversations(String sel_tab_type, String service, RapoChannel channel, RapoChannelPage channelPage) {

        // The role is read before the intent is built and passed as channel_role.
        int user_role = getChannelRole(channel);

        Intent intChat = new Intent(mContext, RapoChatList.class);
        intChat.putExtra("sel_tab_type", sel_tab_type);
        intChat.putExtra("service", service);
        // page_fbid comes from the page key. channel_fbid comes from the page's ChKey, not from
        // channel.getKey().
        intChat.putExtra("page_fbid", channelPage.getKey());
        intChat.putExtra("channel_fbid", channelPage.getChKey());
        intChat.putExtra("channel_title", channel.getTitle());
        intChat.putExtra("channel_color", channel.getColorCode());
        intChat.putExtra("page_title", channelPage.getTitle());
        intChat.putExtra("page_color", channelPage.getColorCode());
        // The role comes from getChannelRole for the channel that owns the page.
        intChat.putExtra("channel_role", user_role);
        startActivity(intChat);
    }

    @Override
    public void startNewPageChat(final RapoChannel channel, final RapoChannelPage channelPage) {
        try {
            TimeZone timeZone = new TimeZone();
            // The display name has its spaces replaced by underscores. For example, "Central
            // European Standard Time" becomes "Central_European_Standard_Time".
            timeZone.setTimeZone(java.util.TimeZone.getDefault().getDisplayName().replace(" ", "_"));
            Locale userLocale = Locale.getDefault();
            Log.d("@StartNewPageChat", userLocale.getCountry() + "#" + userLocale.getDisplayCountry() + "#" + userLocale.getISO3Country()); //log country
            Log.d("@StartNewPageChat", userLocale.getLanguage() + "#" + userLocale.getDisplayLanguage() + "#" + userLocale.getISO3Language()); //log language
            Log.d("@StartNewPageChat", timeZone.getTimeZone());
            Map<String, Object> params = new HashMap<>();
            params.put("pagekey", channelPage.getKey());
            // The page URL uses the channel's unique name as the subdomain and the page's unique
            // name as the path, the same form the channel dialog shows.
            params.put("pageurl", "https://" + channel.getUniqueName() + ".portal.example" + "/" + channelPage.getUniqueName());
            // The conversation is requested with an empty opening message.
            params.put("msg", "");
            params.put("con", userLocale.getCountry());
            params.put("tz", timeZone.getTimeZone());
            params.put("lan", userLocale.getLanguage());
            Log.d("@StartNewPageChat", "#" + params);
            //Calling function
            mFunctions.getHttpsCallable("getPageConversation")
                    .call(params)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                try {
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    Log.w("@StartNewPageChat", "#Resp:" + result);
                                    amICalled = false;
                                    // A result without a "status" field throws here. The catch
                                    // below turns that into an error toast. Any status other than
                                    // "ok" or "fail" does nothing.
                                    if (result != null && result.get("status").toString().equals("ok")) { //Success
                                        // toString() never yields null, so the empty-key branch is
                                        // the only one that skips the user list.
                                        final String conv_key = result.get("conkey").toString();
                                        if (conv_key != null && conv_key.length() > 0) {
                                            final HashMap<String, Object> condata = (HashMap<String, Object>) result.get("condata");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Intent intChat = new Intent(mContext, RapoChatActivity.class);
                                                        intChat.putExtra("channel_key", channel.getKey());
                                                        intChat.putExtra("page_key", channelPage.getKey());
                                                        intChat.putExtra("conv_key", conv_key);
                                                        intChat.putExtra("from", "business");
                                                        // "users" maps each user id to that user's details
                                                        HashMap<String, Object> conusr = (HashMap<String, Object>) condata.get("users");
                                                        JSONArray usersArray = new JSONArray();
                                                        StringBuilder sbUsers = new StringBuilder();
                                                        Iterator iterator = conusr.entrySet().iterator();
                                                        while (iterator.hasNext()) {
                                                            Map.Entry mapElement = (Map.Entry) iterator.next();
                                                            String user_uid = (String) mapElement.getKey();
                                                            Log.d("@StartNewPageChat", "User key:" + user_uid);
                                                            HashMap<String, Object> cuObj = (HashMap<String, Object>) mapElement.getValue();
                                                            JSONObject cuJob = new JSONObject();
                                                            cuJob.put("id", user_uid);
                                                            cuJob.put("color_code", cuObj.get("color_code").toString());
                                                            // isOpen defaults to 0 when absent. It is parsed
                                                            // from its string form, so a non-numeric value
                                                            // throws, and the catch below then opens no chat.
                                                            cuJob.put("isOpen", cuObj.containsKey("isOpen") ? Integer.parseInt(cuObj.get("isOpen").toString()) : 0);
                                                            cuJob.put("logo", cuObj.get("logo").toString());
                                                            // The server's user_cat fills both "type" and
                                                            // "category".
                                                            cuJob.put("type", cuObj.get("user_cat").toString());
                                                            cuJob.put("category", cuObj.get("user_cat").toString());
                                                            cuJob.put("name", cuObj.get("user_name").toString());
                                                            cuJob.put("role", cuObj.get("user_type").toString());
                                                            usersArray.put(cuJob);

                                                            // The logged-in user is left out of the display
                                                            // names but is still included in new_conv_users.
                                                            if (!user_uid.equals(loggedInUserId)) {
                                                                sbUsers.append(cuObj.get("user_name").toString() + ",");
                                                            }
                                                        }
                                                        Log.d("@StartNewPageChat", usersArray.toString());
                                                        intChat.putExtra("new_conv_users", usersArray.toString());
                                                        // drop the trailing comma
                                                        intChat.putExtra("chat_user_names", sbUsers.toString().length() > 0 ? sbUsers.substring(0, sbUsers.length() - 1) : "");
                                                        startActivity(intChat);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // With an empty conversation key the chat opens with
                                            // an empty user array and only the current user's
                                            // name.
                                            Intent intChat = new Intent(mContext, RapoChatActivity.class);
                                            intChat.putExtra("channel_key", channel.getKey());
                                            intChat.putExtra("page_key", channelPage.getKey());
                                            intChat.putExtra("conv_key", conv_key);
                                            intChat.putExtra("from", "business");
                                            JSONArray usersArray = new JSONArray();
                                            StringBuilder sbChatUserNames = new StringBuilder();
                                            sbChatUserNames.append(userAccount.getUserName());
                                            Log.d("@StartNewPageChat", usersArray.toString());
                                            intChat.putExtra("new_conv_users", usersArray.toString());
                                            intChat.putExtra("chat_user_names", sbChatUserNames.toString());
                                            startActivity(intChat);
                                        }
                                    } else if (result != null && result.get("status").toString().equals("fail")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, "New chat request failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // The Toast runs directly in the completion listener, not
                                    // through runOnUiThread.
                                    Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            } else {
                                // Failed calls show the exception message. Parse errors inside the
                                // success branch are caught above.
                                Toast.makeText(mContext, "Error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void downloadChannelDetails(final RapoChannel channel) {
        try {
            // Details are fetched only when at least one of the member, chat team, call team or
            // board team lists is empty. When all four are filled, nothing is done.
            if (channel.getMemberList().size() == 0 || channel.getChatTeamList().size() == 0 || channel.getCallTeamList().size() == 0 || channel.getBoardTeamList().size() == 0) {
                if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
                    // Channels of cType 3 are never downloaded. When offline, only the toast below
                    // is shown.
                    if (channel.getcType() != 3) {
                        Log.d("@RapoMainDebug", "Downloading channel details......");
                        Bundle bundle = new Bundle();
                        bundle.putString("loggedInUserId", loggedInUserId);
                        bundle.putString("channelKey", channel.getKey());
                        bundle.putString("action", "channel_details");
                        bundle.putInt("type", channel.getcType());
                        // The list, details and order timestamps are handed to the background job
                        // together with the channel key. The Handler-backed receiver takes the
                        // job's results.
                        bundle.putLong("lts", channel.getListChangeTimestamp());
                        bundle.putLong("dts", channel.getDetailsChangeTimestamp());
                        bundle.putLong("orderTimestamp", channel.getOrderTimestamp());
                        RapoDownloadChannelsService.enqueueWork(getApplicationContext(), bundle, new RapoDownloadChannelsReceiver(new Handler()));
                    }
                } else {
                    Toast.makeText(this, "Please Check your Network !!!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showPageCircles(RapoChannel channel, RapoChannelPage channelPage) {
        try {
            int user_role = getChannelRole(channel);
            // The circle list always opens on the "all" tab.
            Intent intCircle = new Intent(mContext, RapoCircleList.class);
            intCircle.putExtra("sel_tab_type", "all");
            intCircle.putExtra("page_fbid", channelPage.getKey());
            intCircle.putExtra("channel_fbid", channelPage.getChKey());
            intCircle.putExtra("channel_title", channel.getTitle());
            intCircle.putExtra("channel_color", channel.getColorCode());
            intCircle.putExtra("page_title", channelPage.getTitle());
            intCircle.putExtra("page_color", channelPage.getColorCode());
            intCircle.putExtra("channel_role", user_role);
            startActivity(intCircle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showPageTournaments(RapoChannelPage channelPage) {
        try {
            progressBarMain.setVisibility(View.VISIBLE);
            Map<String, Object> params = new HashMap<>();
            params.put("ukey", loggedInUserId);
            Log.d("@RapoMainDebug", "@" + params);
            //Calling function
            mFunctions.getHttpsCallable("getToken")
                    .call(params)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@RapoMainDebug", "#"+result);
                                    if (result != null && result.get("status").toString().equals("ok")) { //Success
                                        // The URL carries the token returned by getToken as ukey,
                                        // not the user id, which is sent separately as an extra.
                                        String ukey = String.valueOf(result.get("token"));
                                        String sportsURL = "https://console.portal.example/tour/update?ckey=" + channelPage.getChKey()
                                                + "&tkey=" + channelPage.getSportsTournamentKey() + "&ukey=" + ukey + "&popup=tournament" + "&skey=" + Helper.getRandNum(99, 999999);
                                        // The progress bar is hidden on every path: ok, other
                                        // status, failed task and exception. Any new branch has to
                                        // hide it too.
                                        progressBarMain.setVisibility(View.GONE);
                                        Intent intent = new Intent(RapoMain.this, RapoWebURLWebView.class);
                                        intent.putExtra("channel_key", channelPage.getChKey());
                                        intent.putExtra("page_key", channelPage.getKey());
                                        intent.putExtra("board_key", "");
                                        intent.putExtra("user_id", loggedInUserId);
                                        intent.putExtra("req_for", "tournaments");
                                        intent.putExtra("url", sportsURL);
                                        startActivity(intent);
                                    } else {
                                        progressBarMain.setVisibility(View.GONE);
                                    }
                                } else {
                                    progressBarMain.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                progressBarMain.setVisibility(View.GONE);
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showPageTracks(RapoChannelPage channelPage) {
        try {
            progressBarMain.setVisibility(View.VISIBLE);
            Map<String, Object> params = new HashMap<>();
            params.put("ukey", loggedInUserId);
            Log.d("@RapoMainDebug", "@" + params);
            //Calling function
            mFunctions.getHttpsCallable("getToken")
                    .call(params)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@RapoMainDebug", "#"+result);
                                    if (result != null && result.get("status").toString().equals("ok")) { //Success
                                        String ukey = String.valueOf(result.get("token"));
                                        // This is built the same way as the tournaments URL but
                                        // without a tournament key, and it opens in the tracker
                                        // view.
                                        String trackingURL = "https://console.portal.example/tracker-routemap?ckey=" + channelPage.getChKey()
                                                + "&ukey=" + ukey + "&popup=tracker" + "&skey=" + Helper.getRandNum(99, 999999);
                                        progressBarMain.setVisibility(View.GONE);
                                        Intent intent = new Intent(RapoMain.this, RapoTrackerWebView.class);
                                        intent.putExtra("channel_key", channelPage.getChKey());
                                        intent.putExtra("page_key", channelPage.getKey());
                                        intent.putExtra("board_key", "");
                                        intent.putExtra("user_id", loggedInUserId);
                                        intent.putExtra("req_for", "tracking");
                                        intent.putExtra("url", trackingURL);
                                        startActivity(intent);
                                    } else {
                                        // Like the tournaments callback, every outcome hides the
                                        // progress bar.
                                        progressBarMain.setVisibility(View.GONE);
                                    }
                                } else {
                                    progressBarMain.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                progressBarMain.setVisibility(View.GONE);
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showPageCallHistory(String sel_tab_type, RapoChannel channel, RapoChannelPage channelPage) {
        // Call history gets only the tab and keys. It receives no titles, colours or role, unlike
        // the chat and circle lists.
        Intent intCallHistory = new Intent(mContext, RapoPageCallHistory.class);
        intCallHistory.putExtra("sel_tab_type", sel_tab_type);
        intCallHistory.putExtra("page_fbid", channelPage.getKey());
        intCallHistory.putExtra("channel_fbid", channelPage.getChKey());
        startActivity(intCallHistory);
    }


    /**
     * Asks the "checkChannelUnique" function whether the channel's unique name is free and updates
     * the channel dialog in dView to match. It can run again for each edit, and each run starts
     * from the disabled state.
     */
    public void checkChannelUniqueName(final String channelUniqueName, View dView) {
        // The flag is cleared before every check, so a name that passed earlier cannot count while
        // a new check is running.
        isChannelUniqueTestDone = false;
        final ProgressBar progressChannelUnique = dView.findViewById(R.id.progressChannelUnique);
        final TextView txtChannelTitle = dView.findViewById(R.id.txtChannelTitle);
        final ImageView imgChannelUniqueNameComplete = dView.findViewById(R.id.imgChannelUniqueNameComplete);
        final Button btnSaveChannel = dView.findViewById(R.id.btnSaveChannel);
        final EditText txtChannelUniqueName = dView.findViewById(R.id.txtChannelUniqueName);
        final TextView labelChannelDomain = dView.findViewById(R.id.labelChannelDomain);
        final TextView labelPageDomain = dView.findViewById(R.id.labelPageDomain);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The save button is greyed and disabled, and the title locked, until a check
                // succeeds. Only the "ok" branch turns the button back on.
                btnSaveChannel.setBackgroundResource(R.drawable.bg_btn6);
                btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.clr_dark_gray));
                btnSaveChannel.setEnabled(false);
                progressChannelUnique.setVisibility(View.VISIBLE);
                txtChannelTitle.setEnabled(false);
                imgChannelUniqueNameComplete.setVisibility(View.GONE);
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Create the arguments to the callable function.
                Map<String, Object> params = new HashMap<>();
                params.put("chname", channelUniqueName);

                mFunctions
                        .getHttpsCallable("checkChannelUnique")
                        .call(params)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                Log.d("@FuncDebug", "Task executed!!!" + task.isSuccessful());
                                // Only a FirebaseFunctionsException resets the progress and marks
                                // the name invalid. Any other failed task leaves the controls in
                                // their "checking" state.
                                if (!task.isSuccessful()) {
                                    Exception e = task.getException();
                                    if (e instanceof FirebaseFunctionsException) {
                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                        FirebaseFunctionsException.Code code = ffe.getCode();
                                        Object details = ffe.getDetails();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                isChannelUniqueTestDone = false;
                                                progressChannelUnique.setVisibility(View.GONE);
                                                txtChannelTitle.setEnabled(true);
                                                imgChannelUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                                imgChannelUniqueNameComplete.setVisibility(View.VISIBLE);
                                                Toast.makeText(RapoMain.this, "Calling error ", Toast.LENGTH_SHORT).show();
                                                isRecommandedWord = false;
                                            }
                                        });
                                    }
                                }
                                if (task.isSuccessful()) {
                                    final HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@FuncDebug", String.valueOf(result));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The status is compared case-insensitively here. A
                                                // null result or any status other than "ok" is
                                                // reported as a taken name. The save button then
                                                // stays disabled from the reset at the start.
                                                if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.d("@FunDebug", channelUniqueName + "#" + result.get("chname").toString());
                                                            // The server can answer with a different, available
                                                            // name. In that case the field is overwritten and
                                                            // the name is flagged as recommended. The labels
                                                            // below always show the server's name, not the typed
                                                            // one.
                                                            if (!channelUniqueName.equals(result.get("chname").toString())) {
                                                                isRecommandedWord = true;
                                                                txtChannelUniqueName.setText(result.get("chname").toString());
                                                            } else {
                                                                isRecommandedWord = false;
                                                            }
                                                            String chName = result.get("chname").toString();
                                                            // highlight the name after "https://"
                                                            String chtxt = "https://" + chName + ".portal.example";
                                                            SpannableString ss = new SpannableString(chtxt);
                                                            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(RapoMain.this, R.color.clr_domain)), 8, chName.length() + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                            labelChannelDomain.setText(ss);

                                                            chtxt = "https://" + chName + ".portal.example" + "/";
                                                            SpannableString pgtxt = new SpannableString(chtxt);
                                                            // This uses the same 8 to length+8 range as the
                                                            // domain label. The trailing "/" lies outside the
                                                            // span, so only the name is coloured.
                                                            pgtxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(RapoMain.this, R.color.clr_domain)), 8, chName.length() + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                            labelPageDomain.setText(pgtxt);

                                                            imgChannelUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                                                            imgChannelUniqueNameComplete.setVisibility(View.VISIBLE);
                                                            isChannelUniqueTestDone = true;
                                                            progressChannelUnique.setVisibility(View.GONE);
                                                            txtChannelTitle.setEnabled(true);
                                                            btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                                            btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                                                            btnSaveChannel.setEnabled(true);
                                                        }
                                                    });
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            isChannelUniqueTestDone = false;
                                                            Toast.makeText(RapoMain.this, "Channel page " + channelUniqueName + " has been taken. Please try with another name!", Toast.LENGTH_SHORT).show();
                                                            progressChannelUnique.setVisibility(View.GONE);
                                                            txtChannelTitle.setEnabled(true);
                                                            imgChannelUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                                            imgChannelUniqueNameComplete.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        });
            }
        });


    }




}
