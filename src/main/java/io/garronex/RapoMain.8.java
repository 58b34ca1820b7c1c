package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.model.RapoChannel;
import io.garronex.receiver.RapoDownloadChannelPagesReceiver;
import io.garronex.service.RapoDownloadChannelPagesService;
import io.garronex.util.Helper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen; it receives events from the business and personal fragments and from the call
 * queue, chat queue, notification and invite dialogs.
 */
public class RapoMain extends BaseAppCompatActivity implements
        RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,
        RapoCallQueueDialogFragment.CallQueueHandler,
        RapoChatQueueDialogFragment.ChatQueueHandler,
        RapoNotificationsDialogFragment.NotificationHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler {

    private FirebaseFunctions mFunctions;
    private ProgressBar progressBarMain;

    private Context mContext;
    /**
     * Static, so every instance of this activity shares the flag; while it is false, page
     * downloads are skipped.
     */
    private static boolean isFBLogin = false;
    private String loggedInUserId;

    @Override
    public void downloadUserChannelPages(RapoChannel channel) {
        if (isFBLogin){
            Log.d("@PageDebug", "Downloading user channel pages....!!!" + "downloadUserChannelPages");
            Bundle bundle = new Bundle();
            bundle.putString("loggedInUserId", loggedInUserId);
            bundle.putLong("channelId", channel.getId());
            bundle.putString("channelKey", channel.getKey());
            bundle.putInt("channelType", channel.getcType());
            bundle.putString("pageKey", null);
            bundle.putString("action", "all_pages_only");
            // new Handler() binds to the calling thread's looper, so the receiver's callbacks run
            // on that thread.
            RapoDownloadChannelPagesService.enqueue(getApplicationContext(), bundle, new RapoDownloadChannelPagesReceiver(new Handler()));
        } else {
            Log.d("@RapoMainDebug", "Firebase login not done!!!");
        }
    }

    @Override
    public void editChannel(RapoChannel rapoChannel, int page) {
        // Page 1 opens the web editor after fetching a token. Other pages open a settings screen
        // only when the page list is expanded, picked by whether cType is 3; otherwise nothing
        // happens.
        if (page == 1) {
            // Every outcome of the callback hides this again: success, a status other than "ok",
            // task failure or an exception.
            progressBarMain.setVisibility(View.VISIBLE);
            Map<String, Object> data = new HashMap<>();
            data.put("ukey", loggedInUserId);
            mFunctions
                    .getHttpsCallable("getToken")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    // A failed cast or a missing "status" key throws here and is
                                    // caught below, so the spinner still goes away.
                                    Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@RapoMainDebug", "#"+ (result != null ? result.get("status") : null));
                                    if (result != null && result.get("status").toString().equals("ok")){
                                        String rapoToken = String.valueOf(result.get("token"));
                                        // The ukey parameter carries the server token, not
                                        // loggedInUserId.
                                        String channelUpdateUrl = "https://console.channels.example/channel/update?ckey=" + rapoChannel.getKey() + "&ukey=" + rapoToken + "&popup=channel&skey=" + Helper.getRandNum(99, 999999);
                                        progressBarMain.setVisibility(View.GONE);
                                        Intent intent = new Intent(mContext, RapoWebURLWebView.class);
                                        intent.putExtra("channel_key", rapoChannel.getKey());
                                        intent.putExtra("page_key", "");
                                        intent.putExtra("board_key", "");
                                        intent.putExtra("user_id", loggedInUserId);
                                        intent.putExtra("req_for", "channel");
                                        intent.putExtra("url", channelUpdateUrl);
                                        mContext.startActivity(intent);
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
        } else if (rapoChannel.getIsPageListExpanded() == 1 && rapoChannel.getcType()!= 3) {
            Intent intent = new Intent(mContext, RapoChannelSettingsActivityView.class);
            intent.putExtra("channelFBId", rapoChannel.getKey());
            // Both settings screens use request code 2122, so the result code alone cannot tell
            // them apart.
            startActivityForResult(intent, 2122);
        } else if (rapoChannel.getIsPageListExpanded() == 1 && rapoChannel.getcType()== 3) {
            Intent intent = new Intent(mContext, RapoSubscriberChannelActivity.class);
            intent.putExtra("channelFBId", rapoChannel.getKey());
            startActivityForResult(intent, 2122);
        }
    }

    /**
     * "New Channel" is at index 0, so title i+1 belongs to rapoChannels.get(i). An empty list
     * gives only "New Channel"; a null list throws.
     */
    public List<String> getExistingChannelList(List<RapoChannel> rapoChannels) {
        List<String> channelTitles = new ArrayList<>();
        channelTitles.add(0, "New Channel");
        for (RapoChannel channel : rapoChannels) {
            channelTitles.add(channel.getTitle());
        }
        return channelTitles;
    }

}
