package io.garronex;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;

import org.json.JSONArray;

/**
 * Main screen hosting two tabs through rapoMainViewPagerAdapter. Index 0 must be a
 * RapoMainBusinessFragment and index 1 a RapoMainPersonalFragment, because the broadcast handler
 * casts getRegisteredFragment(0) and getRegisteredFragment(1) to those types.
 */
public class RapoMain extends BaseAppCompatActivity implements RapoMainBusinessFragment.BusinessFragmentEventListener, RapoMainPersonalFragment.PersonalFragmentEventListener,
                                                               RapoChatQueueDialogFragment.ChatQueueHandler, RapoCallQueueDialogFragment.CallQueueHandler,
                                                               RapoPersonalInviteDialogFragment.PersonalInviteHandler, RapoNotificationsDialogFragment.NotificationHandler {

    /**
     * Shared preferences the handler reads for panel visibility (has_chat_queues, has_call_queues,
     * has_notifications) and writes is_count_updated to. A missing flag reads as false.
     */
    private SharedPreferences mSession;
    private RapoMainViewPagerAdapter rapoMainViewPagerAdapter;
    /**
     * Passed to the business fragment's initData on both data_init_done and channels_downloaded.
     */
    private String expandChannelFBID;
    private RelativeLayout panelChannelPageChatCounts;
    private RelativeLayout panelChannelPageCallCounts;
    /**
     * Dismissed when a channel_downloaded broadcast arrives.
     */
    private Dialog newChannelDialog;
    /**
     * Dismissed only when a channel_pages_downloaded broadcast carries a channel_fbid and the
     * dialog is showing.
     */
    private Dialog newPageDialog;
    private UserAccountDAO userAccountDAO;
    /**
     * Reloaded on profile_update, and changed in memory on user_invite_updated.
     */
    private UserAccount userAccount;
    private String loggedInUserId;
    private RelativeLayout panelNotifications;
    private RelativeLayout panelRapoUserDefault;
    private ImageView imgRapoUser;

    // Receives service broadcasts and passes the updates on to the business and personal tab fragments
    BroadcastReceiver rapoBroadcastReceiver  = new BroadcastReceiver() {

        // Dispatches on the "receiver" extra. Some values are compared ignoring case and others
        // exactly: init_start, data_init_done, channel_page_deleted, page_thread_count_updated,
        // the circle, contacts, status and profile values must match case exactly.
        @Override

        public void onReceive(Context context, Intent intent) {

            // Catches anything thrown by a branch, such as a bad pdata string or a cast, so that
            // one broadcast cannot end the receiver. That broadcast's remaining steps are skipped.
            try {

                Bundle bundle = intent.getExtras();

                // Logs an empty suffix when the intent has no extras.
                Log.d("@MainBRDebug", "GOT Service response." + (bundle != null ? bundle.getString("receiver") : ""));

                // Broadcasts without extras or without a "receiver" key are ignored.
                if (bundle != null && bundle.containsKey("receiver")) {

                    if (bundle.getString("receiver").equalsIgnoreCase("network_status")) {

                        try {

                            // A missing data bundle or status key leaves status at its default.
                            Bundle msgBundle = bundle.getBundle("data");

                            // Anything other than an explicit status 0 counts as status 1
                            int status = 1;

                            if (msgBundle != null && msgBundle.containsKey("status")) {

                                status = msgBundle.getInt("status");

                            }

                            // Only an exact 0 is forwarded as 0. Any other value, such as 2 or -1,
                            // is forwarded to both fragments as 1.
                            if(status == 0) {

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0))
                                        .networkUpdate(0);

                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1))
                                        .networkUpdate(0);

                            }  else {

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0))
                                        .networkUpdate(1);

                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1))
                                        .networkUpdate(1);

                            }

                        } catch (Exception e) {

                            // Swallowed here, so a failure in this branch never reaches the outer
                            // catch.
                            e.printStackTrace();

                        }

                    } else if (bundle.getString("receiver").equals("init_start")) {

                        // Nothing to do when data initialization starts

                    } else if (bundle.getString("receiver").equals("data_init_done")) {

                        ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0))
                                .initData(expandChannelFBID, false);

                        ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).hideLoadContacts();

                        ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1))
                                .initData();


                        // The Handler is bound to the thread running onReceive. The runnable fires
                        // 1500 ms after the fragments' initData calls above have been made.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                updateMainTabIndicators();

                                // The same visibility rule as the queue_updated branch below. Keep
                                // the two in step.
                                if (mSession.getBoolean("has_chat_queues", false)) {

                                    panelChannelPageChatCounts.setVisibility(View.VISIBLE);

                                } else {

                                    panelChannelPageChatCounts.setVisibility(View.GONE);

                                }

                                if (mSession.getBoolean("has_call_queues", false)) {

                                    panelChannelPageCallCounts.setVisibility(View.VISIBLE);

                                } else {

                                    panelChannelPageCallCounts.setVisibility(View.GONE);

                                }

                                // Runs after both panels have their visibility set, on every
                                // data_init_done.
                                updateCallQueueData();
                                updateNotificationData();

                            }
                        }, 1500);

                    } else if (bundle.getString("receiver").equalsIgnoreCase("queue_updated")) {

                        Log.d("@QueuesDebug", mSession.getBoolean("has_chat_queues", false) + "##" + mSession.getBoolean("has_call_queues", false));

                        // Unlike data_init_done, this applies immediately, with no delay.
                        if (mSession.getBoolean("has_chat_queues", false)) {

                            panelChannelPageChatCounts.setVisibility(View.VISIBLE);

                        } else {

                            panelChannelPageChatCounts.setVisibility(View.GONE);

                        }

                        if (mSession.getBoolean("has_call_queues", false)) {

                            panelChannelPageCallCounts.setVisibility(View.VISIBLE);

                        } else {

                            panelChannelPageCallCounts.setVisibility(View.GONE);

                        }

                        // Only call queue data is refreshed here. Notification data is left to the
                        // notifications_updated branch.
                        updateCallQueueData();

                    } else if (bundle.getString("receiver").equalsIgnoreCase("notifications_updated")) {

                        Log.d("@QueuesDebug", "#" + mSession.getBoolean("has_notifications", false));

                        // A missing flag hides the notification panel.
                        if (mSession.getBoolean("has_notifications", false)) {

                            panelNotifications.setVisibility(View.VISIBLE);

                        } else {

                            panelNotifications.setVisibility(View.GONE);

                        }

                        updateNotificationData();

                    } else if (bundle.getString("receiver").equalsIgnoreCase("channels_downloaded")) {

                        ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).viewDataLoader(false);

                        // The loader is hidden at once, while the personal tab is marked as
                        // loading and the business tab re-initialised 1500 ms later.
                        // personal_chats_downloaded later sets the personal tab's loading state
                        // back to false.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).setDataLoading(true);

                                Log.d("@NoChannelDebug","#3102");
                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).initData(expandChannelFBID, false);

                                updateMainTabIndicators();

                            }
                        }, 1500);

                    } else if (bundle.getString("receiver").equalsIgnoreCase("channel_downloaded")) {

                        // New Channel added

                        final String chanelFBID = bundle.getString("channel_fbid");

                        Log.d("@RapoMainDebug", "Downloaded channel :" + chanelFBID);

                        // With no channel_fbid nothing is added, but the new-channel dialog below
                        // is still dismissed.
                        if (chanelFBID != null) {

                            // Runs 1000 ms later and uses the final copy of the id captured above.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).viewDataLoader(false);

                                    ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).addNewChannel(chanelFBID);

                                    updateMainTabIndicators();

                                }
                            }, 1000);
                        }

                        // Dismissed whether or not a channel id was present, and without an
                        // isShowing check.
                        if(newChannelDialog != null) {

                           newChannelDialog.dismiss();

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("ch_sort_order_updated")) {

                        Bundle orderBundle = bundle.getBundle("data");

                        if (orderBundle != null) {

                            String channelFBId = orderBundle.getString("channelFBId");
                            // getLong yields 0 when the key is absent, so the channel is updated
                            // with a 0 timestamp.
                            long orderTimestamp = orderBundle.getLong("orderTimestamp");

                            // Casting a null fragment gives null, so this is a plain null check.
                            // When the business tab is not registered, the update and the
                            // indicator refresh are both skipped.
                            if( ((RapoMainBusinessFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(0)) != null) {

                                Log.d("@MainBRDebug", channelFBId + "#" +orderTimestamp);

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0))
                                        .updateChannelSortOrder(channelFBId, orderTimestamp);

                                updateMainTabIndicators();

                            }

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("channel_type_updated")) {

                        Bundle msgBundle = bundle.getBundle("data");

                        if (msgBundle != null) {

                            String channel_key = msgBundle.getString("channel_key");
                            // Defaults to 0 when upd_type is absent.
                            int updType = msgBundle.getInt("upd_type");

                            if( ((RapoMainBusinessFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(0)) != null) {

                                Log.d("@MainBRDebug", channel_key + "#" +updType);

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0))
                                        .updateChannelType(channel_key, updType);

                                updateMainTabIndicators();

                            }

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("page_sort_order_updated")) {

                        Bundle orderBundle = bundle.getBundle("data");

                        if (orderBundle != null) {

                            String channelFBId = orderBundle.getString("channelFBId");
                            String pageFBID = orderBundle.getString("pageFBID");
                            long orderTimestamp = orderBundle.getLong("orderTimestamp");
                            // Every int read below defaults to 0 when its key is absent.
                            int status = orderBundle.getInt("status");
                            int chat_status = orderBundle.getInt("chat_status");
                            int call_status = orderBundle.getInt("call_status");
                            int clog_status = orderBundle.getInt("clog_status");
                            int circle_status = orderBundle.getInt("circle_status");
                            int track_status = orderBundle.getInt("track_status");
                            int sports_status = orderBundle.getInt("sports_status");

                            int chat_role = orderBundle.getInt("chat_role");
                            int call_role = orderBundle.getInt("call_role");
                            int board_role = orderBundle.getInt("board_role");
                            int room_role = orderBundle.getInt("room_role");
                            int track_role = orderBundle.getInt("track_role");
                            int sports_role = orderBundle.getInt("sports_role");

                            // The arguments below are positional. Their order must match
                            // updatePageDetails: statuses first, then roles, each in chat, call,
                            // clog/board, circle/room, track, sports order.
                            if( ((RapoMainBusinessFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(0)) != null) {

                                Log.d("@MainBRDebug", channelFBId + "#" +orderTimestamp);

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0))
                                        .updatePageDetails(channelFBId, pageFBID, orderTimestamp, status, chat_status,
                                                call_status, clog_status, circle_status, track_status, sports_status,
                                                chat_role, call_role, board_role, room_role, track_role, sports_role);

                                updateMainTabIndicators();

                            }

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("channel_pages_downloaded")) {

                        // New Channel page added

                        final String channelFBID = bundle.getString("channel_fbid");

                        if (channelFBID != null) {

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).updateChannelPages(channelFBID);

                                    updateMainTabIndicators();

                                }
                            }, 1000);

                            // Nothing is dismissed when channel_fbid is missing.
                            if (newPageDialog != null && newPageDialog.isShowing()) {

                                newPageDialog.dismiss();

                            }

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("pending_channel_pages_downloaded")) {

                        // Pending Channel pages displayed

                        JSONArray pageArr = new JSONArray(bundle.getString("pdata"));

                        // A missing or malformed pdata string throws above and ends in the outer
                        // catch. An empty array leaves the pending list untouched.
                        if (pageArr.length() > 0) {

                            ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).updatePendingChannels(pageArr);

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("personal_chats_downloaded")) {

                        // Inflate Chat user data

                        ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).setDataLoading(false);
                        ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).initChats();

                        // The personal tab is cast without a null check. If it is absent, this
                        // throws and the outer catch ends the branch before the indicators are
                        // refreshed.
                        updateMainTabIndicators();

                    } else if (bundle.getString("receiver").equalsIgnoreCase("personal_chat_updated")) {

                        Bundle chatBundle = bundle.getBundle("data");

                        if (chatBundle != null) {

                            // chatKey may be null and is passed on as is.
                            String chatKey = chatBundle.getString("chatKey");

                            if( ((RapoMainPersonalFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(1)) != null) {

                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).updateChat(chatKey);

                                updateMainTabIndicators();

                            }

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("personal_chat_deleted")) {

                        Bundle chatBundle = bundle.getBundle("data");

                        if (chatBundle != null) {

                            // chatKey may be null and is passed on as is.
                            String chatKey = chatBundle.getString("chatKey");

                            if( ((RapoMainPersonalFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(1)) != null) {

                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).deleteChat(chatKey);

                                updateMainTabIndicators();

                            }

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("ch_delete")) {

                        // Deleted channel removed

                        Bundle chBundle = bundle.getBundle("data");

                        if (chBundle != null) {

                            final String channelFBId = chBundle.getString("channelFBId");

                            // Only deletes the channel. Tab indicators are not refreshed in this
                            // branch.
                            if (channelFBId != null) {

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).deleteChannel(channelFBId);

                            }

                        }

                    } else if (bundle.getString("receiver").equals("channel_page_deleted")) {

                        // Deleted channel page removed

                        Bundle pgBundle = bundle.getBundle("data");

                        if (pgBundle != null) {

                            String channelFbid = pgBundle.getString("channel_fbid");
                            String pageFbid = pgBundle.getString("page_fbid");

                            // Both ids are required. With either one missing, the broadcast has no
                            // effect.
                            if (channelFbid != null && pageFbid != null) {

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).deleteChannelPage(channelFbid, pageFbid);

                                updateMainTabIndicators();

                            }

                        }

                    } else if (bundle.getString("receiver").equals("page_thread_count_updated")) {

                        // Channel page thread count updated

                        Bundle pgBundle = bundle.getBundle("data");

                        if (pgBundle != null) {

                            String channel_key = pgBundle.getString("channel_key");
                            String page_key = pgBundle.getString("page_key");
                            // Defaults to 0 when tcount is absent.
                            int tcount = pgBundle.getInt("tcount");


                            Log.d("@RapoMainDebug", channel_key + "##" + page_key + "##" + tcount);

                            if (channel_key != null && page_key != null) {

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).updatePageThreadCount(channel_key, page_key, tcount);

                                updateMainTabIndicators();

                                // apply writes to disk in the background, but later reads of
                                // mSession in this process see false at once. This happens only
                                // after the fragment has taken the new count.
                                mSession.edit()
                                        .putBoolean("is_count_updated", false)
                                        .apply();

                            }

                        }

                    } else if ((bundle.getString("receiver").equals("circle_unread_count")) ||
                            (bundle.getString("receiver").equals("circle_chat_deleted"))) {

                        // Circle unread count changed or circle chat deleted

                        Bundle pgBundle = bundle.getBundle("data");

                        // Handles both circle_unread_count and circle_chat_deleted. Only
                        // channel_key is needed.
                        if (pgBundle != null) {

                            String channel_key = pgBundle.getString("channel_key");

                            Log.d("@RapoMainDebug", channel_key + "##");

                            if (channel_key != null) {

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).updatePageCircleUnreadCountStatus(channel_key);

                                updateMainTabIndicators();

                                // Cleared only when channel_key is present. A broadcast without it
                                // leaves the flag as it was.
                                mSession.edit()
                                        .putBoolean("is_count_updated", false)
                                        .apply();

                            }

                        }

                    } else if (bundle.getString("receiver").equals("page_count_status_updated")) {

                        // Channel page unread count status updated

                        Bundle pgBundle = bundle.getBundle("data");

                        if (pgBundle != null) {

                            String channel_key = pgBundle.getString("channel_key");
                            String page_key = pgBundle.getString("page_key");
                            int status = pgBundle.getInt("status");
                            // Both status and ch_thread_count default to 0 when absent.
                            int ch_thread_count = pgBundle.getInt("ch_thread_count");

                            Log.d("@RapoMainDebug", channel_key + "##" + page_key + "##" + status);

                            if (channel_key != null && page_key != null) {

                                ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).updatePageUnreadCountStatus(channel_key, page_key, status, ch_thread_count);

                                updateMainTabIndicators();

                                    // Reset in the same way as the thread-count and circle
                                    // branches.
                                    mSession.edit()
                                            .putBoolean("is_count_updated", false)
                                            .apply();

                            }

                        }

                    } else if (bundle.getString("receiver").equals("personal_chat_count_updated")) {

                        // Personal chat count updated

                        Bundle pgBundle = bundle.getBundle("data");

                        if (pgBundle != null) {

                            String chatKey = pgBundle.getString("chatKey");
                            // Defaults to 0 when count is absent, so a missing value shows as
                            // zero.
                            int count = pgBundle.getInt("count");

                            if (chatKey != null) {

                                // A missing personal tab skips both the count and the indicator
                                // refresh.
                                if(((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)) != null) {

                                    ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).updateChatCount(chatKey, count);

                                    updateMainTabIndicators();

                                }

                            }

                        }

                    } else if (bundle.getString("receiver").equals("non_rapo_contacts_updated")
                            || bundle.getString("receiver").equals("my_rapo_contacts_updated")) {

                        // Contacts updated

                        try {

                            ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).hideLoadContacts();
                            ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).initData();

                        } catch(Exception e) {

                            // Swallowed within this branch. Both contacts_updated broadcasts share
                            // it.
                            e.printStackTrace();

                        }

                    } else if (bundle.getString("receiver").equals("contacts_loaded")) {

                        // Contacts loaded

                        if( ((RapoMainPersonalFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(1)) != null) {

                            ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).hideLoadContacts();

                        }

                    } else if (bundle.getString("receiver").equalsIgnoreCase("chat_user_thumb_updated")) {

                        // Personal Chat User Thumb Updated

                        Bundle chBundle = bundle.getBundle("data");

                        if (chBundle != null) {

                            String userKey = chBundle.getString("user_key");

                            if (userKey != null) {

                                // Only the thumbnail is refreshed. Tab indicators are left
                                // unchanged.
                                if( ((RapoMainPersonalFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(1)) != null) {

                                    ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).updateUserThumbnail(userKey);

                                }

                            }

                        }

                    } else if (bundle.getString("receiver").equals("user_status_updated")) {

                        // User status updated

                        try {

                            Bundle statusBundle = bundle.getBundle("data");

                            if (statusBundle != null) {

                                String userId = statusBundle.getString("user_id");
                                // userId may be null and status defaults to 0. Both are passed
                                // through as read.
                                int status = statusBundle.getInt("status");

                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1)).updateUserStatus(userId, status);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (bundle.getString("receiver").equals("page_service_status_updated")) {

                        // Page Service status updated

                        Bundle serviceBundle = bundle.getBundle("data");

                        if (serviceBundle != null) {

                            String channel_fbid = serviceBundle.getString("channel_fbid");
                            String page_fbid = serviceBundle.getString("page_fbid");
                            String type = serviceBundle.getString("type");
                            int status = serviceBundle.getInt("status");

                            Log.d("@RapoMainDebug", channel_fbid + "##" + page_fbid + "##" + type + "#" + status);

                            // type is not checked and may be null. status defaults to 0.
                            if (channel_fbid != null && page_fbid != null) {

                                if( ((RapoMainBusinessFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(0)) != null) {

                                    ((RapoMainBusinessFragment) rapoMainViewPagerAdapter.getRegisteredFragment(0)).updatePageServiceStatus(channel_fbid, page_fbid, type, status);

                                }
                            }

                        }

                    } else if (bundle.getString("receiver").equals("profile_update")) {

                        // Personal Profile Updated

                        // Get User account data

                        userAccount = userAccountDAO.getUserAccount(loggedInUserId);

                        // The avatar view is switched in only when a photo exists. An account
                        // without a photo leaves the current view as it is.
                        if (userAccount != null && userAccount.getPhoto() != null) {

                            imgRapoUser.setImageBitmap(userAccount.getPhoto());

                            imgRapoUser.setVisibility(View.VISIBLE);
                            panelRapoUserDefault.setVisibility(View.GONE);

                        }

                    } else if (bundle.getString("receiver").equals("user_invite_updated")) {

                        // Personal invite updated

                        Log.d("@UserDetDebug", "Got broadcast!!!");

                        Bundle msgBundle = bundle.getBundle("data");

                        if (msgBundle != null) {

                            String inviteKey = msgBundle.getString("invite_key");
                            String duration = msgBundle.getString("duration");
                            int service = msgBundle.getInt("service");
                            String msg = msgBundle.getString("msg");
                            long expires = msgBundle.getLong("expires");

                            // The invite values are written only to the in-memory userAccount
                            // loaded earlier. duration is kept as a string, and expires defaults
                            // to 0.
                            userAccount.setInviteKey(inviteKey);
                            userAccount.setInviteDuration(duration);
                            userAccount.setInviteService(service);
                            userAccount.setInviteMessage(msg);
                            userAccount.setInviteExpires(expires);

                            // The invite dialog is looked up by its tag, so it must be shown under
                            // "personal_invite" for this update to reach it.
                            final RapoPersonalInviteDialogFragment dialog = (RapoPersonalInviteDialogFragment) getSupportFragmentManager().findFragmentByTag("personal_invite");

                            // A dialog that exists but is not visible is left with its old data.
                            if (dialog != null && dialog.isVisible()) {

                                dialog.updateData(inviteKey, duration, service, msg, expires);

                            }

                            // Refresh the options menu

                            invalidateOptionsMenu();

                            // Hands the personal tab the same account object the invite fields
                            // were just set on.
                            if( ((RapoMainPersonalFragment)  rapoMainViewPagerAdapter.getRegisteredFragment(1)) != null) {

                                ((RapoMainPersonalFragment) rapoMainViewPagerAdapter.getRegisteredFragment(1))
                                    .updateConnectMeData(userAccount);

                            }

                        }

                    }

                }

            } catch (Exception e) {

                // Failures are only printed. No later branch runs for this broadcast.
                e.printStackTrace();

            }

        }
    };

}
