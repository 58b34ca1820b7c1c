/*
 * Shows a full-screen dialog of pending requests that are parsed from a JSON string kept in shared
 * preferences, and lets the user accept, decline, withdraw or clear each one through Firebase
 * callable functions. getNotificationList turns the stored JSON into Notification objects, can
 * keep only one channel, and starts a thumbnail download for each item it keeps. initData and the
 * filter and sort handlers then sort that list, size the RecyclerView and refresh the
 * pending-count label. notificationList, notificationSortOrder and filterChannelList are shared by
 * every handler, and each server reply with status "ok" removes the acted-on item and rebuilds the
 * channel list and label. A broadcast receiver, registered in onResume and unregistered in
 * onPause, reloads everything when a "notifications_updated" message arrives.
 */
package io.garronex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoNotificationListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Notification;
import io.garronex.model.RapoChannel;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the list adapter's callback for request actions and the current sort order, and as the
 * popup menu listener that applies a channel filter chosen from filterChannelList.
 */
public class RapoNotificationsDialogFragment extends DialogFragment implements
        RapoNotificationListAdapter.NotificationCallBack, PopupMenu.OnMenuItemClickListener {
    /**
     * Tag for the request and response logs written around each callable function call.
     */
    private final String LOG_TAG = "@Notification";
    private LinearLayout btnSortOrder;
    private LinearLayout btnClearNotification;
    private LinearLayout btnNotificationStatus;
    private ImageView btnCloseNotifications;
    private ImageView btnSortNotificationOrder;
    private LinearLayout btnCloseNotificationFilter;
    private ProgressBar progressSomething;
    /**
     * Its height is switched between a fixed 350 dp when more than three items are shown and
     * wrap-content otherwise, so a long list scrolls inside the dialog.
     */
    private RecyclerView listNotifications;
    private Context mContext;
    private SharedPreferences mSession;
    /**
     * Read from the "rapoAccountKey" session value; it is an empty string when no key is stored.
     */
    private String loggedInUserId;
    private RapoDBHelper rapoDBHelper;
    private ContactDAO contactDAO;
    private RapoChannelDAO channelDAO;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseFunctions mFunctions;
    private RelativeLayout panelNotificationsInfo;
    private TextView labelChatQueuesInfo;
    private LinearLayout panelNotificationFilter;
    private TextView labelNotificationFilter;
    private Spinner listNotificationChannels;
    /**
     * Rebuilt whenever notificationList is replaced by a filter or reload; sort and removal paths
     * only call notifyDataSetChanged on the current instance.
     */
    private RapoNotificationListAdapter rapoNotificationListAdapter;
    /**
     * The close button calls this without a null check, so setNotificationHandler must run before
     * the user can tap close.
     */
    private NotificationHandler notificationHandler;
    /**
     * One entry per channel found in the current notifications, in first-seen order; popup menu
     * item ids are the entry's index plus one.
     */
    private List<RapoChannel> filterChannelList;
    private ArrayAdapter<RapoChannel> channelArrayAdapter;
    /**
     * The list on screen: replaced when a filter is applied or cleared, sorted in place by the
     * sort button, and shrunk by one item after each successful server action.
     */
    private List<Notification> notificationList = new ArrayList<>();
    private boolean isAcceptInProgress = false;
    /**
     * Becomes true on the first touch of the channel spinner and is never reset, so selection
     * events before any touch are ignored.
     */
    private boolean isFilterTouched;
    /**
     * 0 selects Notification.SortByCrDateDesc and 1 selects SortByCrDateAsc; the adapter reads it
     * through getNotificationOrder.
     */
    private int notificationSortOrder = 0;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the handler
     * is supplied afterwards through the setter.
     */
    public RapoNotificationsDialogFragment() {

    }

    public void setNotificationHandler(NotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    /**
     * Loads the image at path as a bitmap through Glide and stores it on the given notification,
     * then redraws the whole list so the thumbnail shows. Work is asynchronous: the method returns
     * at once and the bitmap arrives later in onResourceReady.
     */
    private void downloadBitmapTask(final String path, final Notification notification) {
        try {
            Log.d("@DownloadImage", "URL :" + path);
            // fitCenter with override(200, 200) scales the image to fit inside a 200 by 200 box,
            // and DiskCacheStrategy.ALL keeps both the source and the resized result on disk so
            // later loads of the same URL can skip the network.
            RequestOptions requestOptions = new RequestOptions()
                    .fitCenter()
                    .override(200, 200)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // A hand-written Target rather than an ImageView, because the bitmap is attached to a
            // model object and not to a view; every callback except onResourceReady is left empty.
            GlideApp.with(mContext)
                    .asBitmap()
                    .apply(requestOptions)
                    .load(path)
                    .into(new Target<Bitmap>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                Log.d("@DownloadImage", "Got response...");
                                // The bitmap is kept on the Notification itself, so it survives
                                // adapter rebuilds for as long as that object stays in
                                // notificationList.
                                notification.setUserThumbnail(resource);
                                // The adapter can still be null if a download finishes before
                                // initData has created it, since getNotificationList starts
                                // downloads before the adapter exists.
                                if (rapoNotificationListAdapter != null) {
                                    rapoNotificationListAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }
                    });
        } catch (Exception e) {
            // A failure to start the load is only printed; the notification simply keeps no
            // thumbnail.
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty full-size RelativeLayout is set as placeholder content; the real layout comes
        // from onCreateView.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        // The title bar is removed and the window background made transparent so only the inflated
        // layout's own background shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Forces the window to fill the screen; a plain Dialog would otherwise wrap its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Session, Firebase and database handles are created here, before any view logic, because
        // initData and the listeners read mSession, loggedInUserId and channelDAO.
        mContext = getActivity();
        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        mFunctions = FirebaseFunctions.getInstance();
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        // attachToRoot is false because the DialogFragment attaches the returned view to the
        // dialog itself.
        View view = inflater.inflate(R.layout.notifications_fragment, container, false);
        listNotifications = view.findViewById(R.id.listNotifications);
        listNotifications.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        panelNotificationsInfo = view.findViewById(R.id.panelNotificationsInfo);
        labelChatQueuesInfo = view.findViewById(R.id.labelChatQueuesInfo);
        panelNotificationFilter = view.findViewById(R.id.panelNotificationFilter);
        btnCloseNotificationFilter = view.findViewById(R.id.btnCloseNotificationFilter);
        labelNotificationFilter = view.findViewById(R.id.labelNotificationFilter);
        listNotificationChannels = view.findViewById(R.id.listNotificationChannels);
        btnSortOrder = view.findViewById(R.id.btnSortOrder);
        btnSortNotificationOrder = view.findViewById(R.id.btnSortNotificationOrder);
        btnClearNotification = view.findViewById(R.id.btnClearNotification);
        btnNotificationStatus = view.findViewById(R.id.btnNotificationStatus);
        btnCloseNotifications = view.findViewById(R.id.btnCloseNotifications);
        progressSomething = view.findViewById(R.id.progressSomething);
        // initData needs every view found above, and initListeners comes after it so the handlers
        // see a populated filterChannelList and adapter.
        initData();
        initListeners();
        return view;
    }

    /**
     * Implemented by the host to react to the dialog: closeNotificationsDialog is called when the
     * close button is tapped; the other two methods are not called from this class.
     */
    public interface NotificationHandler {
        void reloadNotificationList();

        void updateChatDialogStatus(boolean status);

        void closeNotificationsDialog();
    }

    /**
     * Rebuilds the screen from stored data: parses the full unfiltered list, sorts it, sets the
     * list height, installs a new adapter, rebuilds the channel filter and refreshes the pending
     * label. Called on creation, from onResume when the queues flag is set, and by the broadcast
     * receiver.
     */
    public void initData() {
        notificationList = getNotificationList("");
        // An empty list closes the dialog, since there is nothing to act on.
        if (notificationList.size() == 0) {
            getDialog().dismiss();
        }
        // Sorts with SortByCrDateDesc here regardless of notificationSortOrder.
        Collections.sort(notificationList, new Notification.SortByCrDateDesc());
        // Only the more-than-three case sets params in this method; for three or fewer items the
        // list keeps whatever height it already had.
        if (notificationList.size() > 3) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPx(350));
            listNotifications.setLayoutParams(layoutParams);
        }
        rapoNotificationListAdapter = new RapoNotificationListAdapter(mContext, loggedInUserId, channelDAO, notificationList, this);
        listNotifications.setAdapter(rapoNotificationListAdapter);
        // Channel choices are derived from the freshly loaded notificationList, so this must
        // follow the list assignment above.
        loadNotificationChannels();
        String notificationInfo = getNotificationInfo();
        if (notificationInfo != null && notificationInfo.length() > 0) {
            Spannable wordToSpan = new SpannableString(notificationInfo);
            // Colours only the word "pending" with clr_pink; for "3 pending requests" indexOf
            // gives 2, so the span covers characters 2 to 9.
            if (notificationInfo.contains("pending")) {
                int pos = notificationInfo.indexOf("pending");
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_pink)), pos, (pos + "pending".length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            labelChatQueuesInfo.setText(wordToSpan);
            labelChatQueuesInfo.setVisibility(View.VISIBLE);
        } else {
            labelChatQueuesInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the count text for the label from notificationList's size: 1 item gives "1 pending
     * request", 4 give "4 pending requests", and an empty list gives an empty string, which
     * callers treat as a signal to hide the label.
     */
    private String getNotificationInfo() {
        String str = "";
        if (notificationList.size() > 0) {
            str = str + notificationList.size() + " pending request" + (notificationList.size() > 1 ? "s" : "") + ",";
        }
        // Drop the trailing separator
        if (!str.equals("") && str.contains(",")) {
            // Removes exactly one last character; e.g. "2 pending requests," becomes "2 pending
            // requests".
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Scales dp by the screen's horizontal dots per inch over the 160 dpi baseline and rounds;
     * with xdpi 320, 350 dp becomes Math.round(350 * 2.0) = 700 px.
     */
    private int convertDpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Rebuilds filterChannelList from the channel fields inside each notification's JSON payload
     * and installs it in the spinner. Called after the list changes so channels with no remaining
     * requests drop out.
     */
    private void loadNotificationChannels() {
        filterChannelList = new ArrayList<>();
        try {
            RapoChannel channel = null;
            for (Notification notification : notificationList) {
                // "chkey" and "chname" are required; if any payload lacks one, getString throws,
                // the loop stops, and the spinner adapter is not replaced during this call.
                JSONObject dataObj = new JSONObject(notification.getData());
                channel = new RapoChannel();
                channel.setKey(dataObj.getString("chkey"));
                channel.setTitle(dataObj.getString("chname"));
                // Owner and colour code are optional and fall back to empty strings.
                channel.setCrBy(dataObj.has("chowner") ? dataObj.getString("chowner") : "");
                channel.setColorCode(dataObj.has("color_code") ? dataObj.getString("color_code") : "");
                // Duplicates are dropped only as far as RapoChannel's equals treats two channels
                // as equal; otherwise the same channel can appear once per notification.
                if (!filterChannelList.contains(channel)) {
                    filterChannelList.add(channel);
                }
            }
            channelArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_filter, filterChannelList);
            listNotificationChannels.setAdapter(channelArrayAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the close, clear-filter, sort, filter-panel and spinner controls; each handler works
     * on the shared notificationList and notificationSortOrder fields.
     */
    private void initListeners() {
        btnCloseNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog and then tells the host; notificationHandler must already
                // be set.
                getDialog().dismiss();
                notificationHandler.closeNotificationsDialog();
            }
        });

        btnCloseNotificationFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the filter reloads the unfiltered list from storage and re-applies the
                // current sort order, unlike initData, which always sorts descending.
                notificationList = getNotificationList("");
                if (notificationSortOrder == 0) {
                    Collections.sort(notificationList, new Notification.SortByCrDateDesc());
                } else {
                    Collections.sort(notificationList, new Notification.SortByCrDateAsc());
                }
                // Both branches set params here so the height shrinks back to wrap-content when
                // three or fewer items remain.
                if (notificationList.size() > 3) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPx(350));
                    listNotifications.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    listNotifications.setLayoutParams(layoutParams);
                }
                // A new adapter is needed because notificationList now refers to a new list
                // object.
                rapoNotificationListAdapter = new RapoNotificationListAdapter(mContext, loggedInUserId, channelDAO, notificationList, RapoNotificationsDialogFragment.this);
                listNotifications.setAdapter(rapoNotificationListAdapter);
                // The clear button is shown only while a popup-menu filter is active;
                // onMenuItemClick makes it visible again.
                btnCloseNotificationFilter.setVisibility(View.GONE);
                String notificationInfo = getNotificationInfo();
                if (notificationInfo != null && notificationInfo.length() > 0) {
                    Spannable wordToSpan = new SpannableString(notificationInfo);
                    if (notificationInfo.contains("pending")) {
                        int pos = notificationInfo.indexOf("pending");
                        wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_pink)), pos, (pos + "pending".length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    labelChatQueuesInfo.setText(wordToSpan);
                    labelChatQueuesInfo.setVisibility(View.VISIBLE);
                } else {
                    labelChatQueuesInfo.setVisibility(View.GONE);
                }
            }
        });

        // Toggles between the two orders, swaps the icon to match, and re-sorts the current list
        // in place without reloading from storage or dropping the active filter.
        btnSortOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (notificationSortOrder == 0) {
                    notificationSortOrder = 1;
                    btnSortNotificationOrder.setImageResource(R.drawable.ic_asc_sort);
                    Collections.sort(notificationList, new Notification.SortByCrDateAsc());
                } else {
                    notificationSortOrder = 0;
                    btnSortNotificationOrder.setImageResource(R.drawable.ic_desc_sort);
                    Collections.sort(notificationList, new Notification.SortByCrDateDesc());
                }
                rapoNotificationListAdapter.notifyDataSetChanged();
            }
        });

        panelNotificationFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the menu fresh on every tap so it matches the current filterChannelList;
                // item ids and order start at 1, and onMenuItemClick maps id n back to index n -
                // 1.
                PopupMenu popupMenu = new PopupMenu(mContext, view);
                int cnt = 1;
                for (RapoChannel channel : filterChannelList) {
                    popupMenu.getMenu().add(Menu.NONE, cnt, cnt, channel.getTitle());
                    cnt++;
                }
                popupMenu.setOnMenuItemClickListener(RapoNotificationsDialogFragment.this::onMenuItemClick);
                popupMenu.show();
            }
        });
        // Returning false lets the spinner still handle the touch normally; the touch only records
        // that the user has interacted.
        listNotificationChannels.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isFilterTouched = true;
                return false;
            }
        });
        listNotificationChannels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports a selection as soon as its adapter is set, without user input,
                // so filtering waits until the user has touched it.
                if (isFilterTouched) {
                    // This path filters and installs a new adapter but does not sort, resize the
                    // list or update the label.
                    notificationList = getNotificationList(filterChannelList.get(position).getKey());
                    rapoNotificationListAdapter = new RapoNotificationListAdapter(mContext, loggedInUserId, channelDAO, notificationList, RapoNotificationsDialogFragment.this);
                    listNotifications.setAdapter(rapoNotificationListAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Parses the "latest_notification_list" session string, a JSON object whose keys are
     * notification keys, into Notification objects. An empty chkey keeps all entries; any other
     * value keeps only entries whose payload chkey matches. Each kept entry with a non-empty
     * "thumb" also starts a thumbnail download.
     */
    private List<Notification> getNotificationList(String chkey) {
        List<Notification> list = new ArrayList<>();
        try {
            String jsonStr = mSession.getString("latest_notification_list", null);
            // No stored value yields an empty list, which makes initData dismiss the dialog.
            if (jsonStr != null) {
                JSONObject jObj = new JSONObject(jsonStr);
                if (jObj.length() > 0) {
                    int cnt = 0;
                    while (cnt < jObj.names().length()) {
                        String key = jObj.names().getString(cnt);
                        JSONObject dataObj = jObj.getJSONObject(key);
                        // The type is read from "type" if present, else "notification_type"; with
                        // neither it stays null.
                        String type = null;
                        String typeKey = null;
                        if (dataObj.has("type")) {
                            typeKey = "type";
                        } else if (dataObj.has("notification_type")) {
                            typeKey = "notification_type";
                        }
                        if (typeKey != null) {
                            type = dataObj.getString(typeKey);
                        }
                        Log.d("@Notification", key + "#" + type);
                        JSONObject payloadObj = null;
                        // Payload fields sit under "notification_data" when that key exists;
                        // otherwise the entry object itself is the payload and is what getData
                        // later returns.
                        if (dataObj.has("notification_data")) {
                            payloadObj = dataObj.getJSONObject("notification_data");
                        } else {
                            payloadObj = dataObj;
                        }
                        Notification notification = new Notification();
                        // The pre-increment both numbers the notifications 1, 2, 3 and so on in
                        // key order and advances the loop, so there is no separate increment at
                        // the bottom of the loop.
                        notification.setId(++cnt);
                        notification.setKey(key);
                        notification.setType(type);
                        // "cr_date" must be a number on every entry; the sort comparators in the
                        // callers order by this value.
                        notification.setCrDate(dataObj.getLong("cr_date"));
                        notification.setData(payloadObj.toString());
                        // An empty chkey means no channel filter
                        if (chkey.equals("") || payloadObj.getString("chkey").equals(chkey)) {
                            list.add(notification);
                            // Downloads start only for entries that pass the filter, so
                            // filtered-out thumbnails are not fetched.
                            if (payloadObj.has("thumb") && payloadObj.getString("thumb") != null && payloadObj.getString("thumb").length() > 0) {
                                downloadBitmapTask(payloadObj.getString("thumb"), notification);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse error stops the loop, and the method returns the entries collected before
            // the bad one rather than failing.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Registers the update receiver each time the dialog becomes visible, first rebuilding the
     * list when the "page_queues_updated" session flag is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mSession.getBoolean("page_queues_updated", false)) {
                initData();
                mSession.edit().putBoolean("page_queues_updated", true).commit();
            }
            // RECEIVER_NOT_EXPORTED limits delivery of the "io.garronex.channel" action to
            // broadcasts sent from inside this app.
            ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter(
                    "io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume so the receiver never calls initData while
            // the fragment is paused; unregistering a receiver that is not registered throws,
            // which the catch absorbs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the channel chosen in the popup: the item id minus one indexes filterChannelList,
     * for example id 2 selects the second channel. The list is then reloaded for that channel,
     * sorted by the current order, resized, given a new adapter and the label refreshed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            String chkey = filterChannelList.get(item.getItemId() - 1).getKey();
            if (chkey != null) {
                // The filter label shows the chosen channel's title so the user can see which
                // filter is active.
                labelNotificationFilter.setText(filterChannelList.get(item.getItemId() - 1).getTitle());
                notificationList = getNotificationList(chkey);
                if (notificationSortOrder == 0) {
                    Collections.sort(notificationList, new Notification.SortByCrDateDesc());
                } else {
                    Collections.sort(notificationList, new Notification.SortByCrDateAsc());
                }
                if (notificationList.size() > 3) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPx(350));
                    listNotifications.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    listNotifications.setLayoutParams(layoutParams);
                }
                rapoNotificationListAdapter = new RapoNotificationListAdapter(mContext, loggedInUserId, channelDAO, notificationList, RapoNotificationsDialogFragment.this);
                listNotifications.setAdapter(rapoNotificationListAdapter);
                String notificationInfo = getNotificationInfo();
                if (notificationInfo != null && notificationInfo.length() > 0) {
                    Spannable wordToSpan = new SpannableString(notificationInfo);
                    if (notificationInfo.contains("pending")) {
                        int pos = notificationInfo.indexOf("pending");
                        wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_pink)), pos, (pos + "pending".length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    labelChatQueuesInfo.setText(wordToSpan);
                    labelChatQueuesInfo.setVisibility(View.VISIBLE);
                } else {
                    labelChatQueuesInfo.setVisibility(View.GONE);
                }
            }
            // Shown after any menu choice that did not throw, so the user can return to the full
            // list.
            btnCloseNotificationFilter.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false reports the click as not consumed.
        return false;
    }

    /**
     * Sends the user's decision on one request to a callable function chosen by its type; action 1
     * means accept, any other value decline. Only "agentrequest", "circlerequest" and
     * "ChannelTeamInvitation" types send a request. On a reply with status "ok" the item is
     * removed locally and the list, channels and label are refreshed.
     */
    @Override
    public void notificationActionClick(final Notification notification, final int action) {
        try {
            isAcceptInProgress = true;
            // The progress bar stays visible until the call's completion handler hides it.
            progressSomething.setVisibility(View.VISIBLE);
            JSONObject dataObj = new JSONObject(notification.getData());
            Map<String, Object> requestBody = new HashMap<>();
            // Agent and circle requests share one request body and one reply handler and differ
            // only in the function name.
            if (notification.getType().equals("agentrequest") || notification.getType().equals("circlerequest")) {
                requestBody.put("nkey", notification.getKey());
                requestBody.put("action", new Integer(action));
                // A join role of 0 is sent as role 1; any other stored role is sent as is.
                requestBody.put("role", new Integer(notification.getJoinRole() != 0 ? notification.getJoinRole() : 1));
                String api = "acceptAgentRequest";
                if(notification.getType().equals("circlerequest")) {
                    api = "acceptCircleRequest";
                }
                Log.d(LOG_TAG, api+" :" + requestBody.toString());
                mFunctions.getHttpsCallable(api).call(requestBody).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                progressSomething.setVisibility(View.GONE);
                                // The callable result is expected as a map holding "status" and,
                                // on failure, "msg".
                                Map<String, Object> resultMap = (HashMap) task.getResult().getData();
                                Log.d(LOG_TAG, "Resp :" + resultMap);
                                // Only "ok" removes the item; a "fail" reply shows the server's
                                // message and leaves the item in the list, and any other status
                                // shows nothing.
                                if (resultMap != null && resultMap.get("status").toString().equals("ok")) {
                                    if (action == 1) {
                                        Toast.makeText(mContext, "Request accepted successfully!!!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mContext, "Request declined successfully!!!", Toast.LENGTH_SHORT).show();
                                    }
                                    // Removal relies on the same Notification object still being
                                    // in notificationList, which holds while no filter or reload
                                    // replaced the list during the call.
                                    notificationList.remove(notification);
                                    // The height is recomputed so a list that drops to three or
                                    // fewer items shrinks back to wrap-content.
                                    if (notificationList.size() > 3) {
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPx(350));
                                        listNotifications.setLayoutParams(layoutParams);
                                    } else {
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        listNotifications.setLayoutParams(layoutParams);
                                    }
                                    rapoNotificationListAdapter.notifyDataSetChanged();
                                    // Channels are rebuilt so a channel whose last request was
                                    // just handled leaves the spinner.
                                    loadNotificationChannels();
                                    String notificationInfo = getNotificationInfo();
                                    if (notificationInfo != null && notificationInfo.length() > 0) {
                                        Spannable wordToSpan = new SpannableString(notificationInfo);
                                        if (notificationInfo.contains("pending")) {
                                            int pos = notificationInfo.indexOf("pending");
                                            wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_pink)), pos, (pos + "pending".length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        labelChatQueuesInfo.setText(wordToSpan);
                                        labelChatQueuesInfo.setVisibility(View.VISIBLE);
                                    } else {
                                        labelChatQueuesInfo.setVisibility(View.GONE);
                                        // Once the last request is handled the dialog closes
                                        // itself.
                                        getDialog().dismiss();
                                    }
                                } else {
                                    if (resultMap != null && resultMap.get("status").toString().equals("fail")) {
                                        Toast.makeText(mContext, "Failed :" + resultMap.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // A failed call (network or function error) keeps the item and
                                // redraws the list, so the row can reset its own state, then shows
                                // the exception message.
                                progressSomething.setVisibility(View.GONE);
                                rapoNotificationListAdapter.notifyDataSetChanged();
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (notification.getType().equals("ChannelTeamInvitation")) {
                requestBody.put("chkey", dataObj.getString("chkey"));
                requestBody.put("nkey", notification.getKey());
                requestBody.put("teamkey", dataObj.getString("teamkey"));
                requestBody.put("action", new Integer(action));
                Log.d(LOG_TAG, requestBody.toString());
                mFunctions.getHttpsCallable("acceptChannelTeam").call(requestBody).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                progressSomething.setVisibility(View.GONE);
                                Map<String, Object> resultMap = (HashMap) task.getResult().getData();
                                Log.d(LOG_TAG, "Resp :" + resultMap);
                                if (resultMap != null && resultMap.get("status").toString().equals("ok")) {
                                    if (action == 1) {
                                        Toast.makeText(mContext, "Request accepted successfully!!!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mContext, "Request declined successfully!!!", Toast.LENGTH_SHORT).show();
                                    }
                                    notificationList.remove(notification);
                                    if (notificationList.size() > 3) {
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPx(350));
                                        listNotifications.setLayoutParams(layoutParams);
                                    } else {
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        listNotifications.setLayoutParams(layoutParams);
                                    }
                                    rapoNotificationListAdapter.notifyDataSetChanged();
                                    loadNotificationChannels();
                                    String notificationInfo = getNotificationInfo();
                                    if (notificationInfo != null && notificationInfo.length() > 0) {
                                        Spannable wordToSpan = new SpannableString(notificationInfo);
                                        if (notificationInfo.contains("pending")) {
                                            int pos = notificationInfo.indexOf("pending");
                                            wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_pink)), pos, (pos + "pending".length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        labelChatQueuesInfo.setText(wordToSpan);
                                        labelChatQueuesInfo.setVisibility(View.VISIBLE);
                                    } else {
                                        labelChatQueuesInfo.setVisibility(View.GONE);
                                        getDialog().dismiss();
                                    }
                                } else {
                                    if (resultMap != null && resultMap.get("status").toString().equals("fail")) {
                                        Toast.makeText(mContext, "Failed :" + resultMap.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                        // On a "fail" reply this branch also redraws the list,
                                        // unlike the agent and circle branch.
                                        rapoNotificationListAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                progressSomething.setVisibility(View.GONE);
                                rapoNotificationListAdapter.notifyDataSetChanged();
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any error while reading the reply hides the progress bar and shows
                            // the exception message.
                            progressSomething.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks "deleteAgentRequest" to act on one request; action 1 is reported as a withdrawal and
     * any other value as clearing it from the list. On an "ok" reply the item is removed and the
     * channels and label are refreshed.
     */
    @Override
    public void joinRequestActionHandler(final Notification notification, final int action) {
        try {
            progressSomething.setVisibility(View.VISIBLE);
            JSONObject dataObj = new JSONObject(notification.getData());
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("nkey", notification.getKey());
            requestBody.put("action", new Integer(action));
            Log.d(LOG_TAG, requestBody.toString());
            mFunctions.getHttpsCallable("deleteAgentRequest").call(requestBody).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            progressSomething.setVisibility(View.GONE);
                            Map<String, Object> resultMap = (HashMap) task.getResult().getData();
                            Log.d(LOG_TAG, "Resp :" + resultMap);
                            if (resultMap != null && resultMap.get("status").toString().equals("ok")) {
                                if (action == 1) {
                                    Toast.makeText(mContext, "Request withdraw successfully!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, "Request cleared from list successfully!!!", Toast.LENGTH_SHORT).show();
                                }
                                // Unlike notificationActionClick, this path neither recomputes the
                                // list height nor closes the dialog when the list becomes empty;
                                // it only hides the label.
                                notificationList.remove(notification);
                                rapoNotificationListAdapter.notifyDataSetChanged();
                                loadNotificationChannels();
                                String notificationInfo = getNotificationInfo();
                                if (notificationInfo != null && notificationInfo.length() > 0) {
                                    Spannable wordToSpan = new SpannableString(notificationInfo);
                                    if (notificationInfo.contains("pending")) {
                                        int pos = notificationInfo.indexOf("pending");
                                        wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_pink)), pos, (pos + "pending".length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    labelChatQueuesInfo.setText(wordToSpan);
                                    labelChatQueuesInfo.setVisibility(View.VISIBLE);
                                } else {
                                    labelChatQueuesInfo.setVisibility(View.GONE);
                                }
                            } else {
                                if (resultMap != null && resultMap.get("status").toString().equals("fail")) {
                                    Toast.makeText(mContext, "Failed :" + resultMap.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // A failed call keeps the item, redraws the list and shows the
                            // exception message.
                            progressSomething.setVisibility(View.GONE);
                            rapoNotificationListAdapter.notifyDataSetChanged();
                            Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        progressSomething.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for the "io.garronex.channel" action registered in onResume and rebuilds the whole
     * screen from storage when the "receiver" extra equals "notifications_updated", ignoring case.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                Log.d(LOG_TAG, "GOT Service response." + (extras != null ? extras.getString("receiver") : ""));
                // The containsKey check comes before getString so a broadcast without the extra is
                // ignored instead of throwing on a null string.
                if (extras != null && extras.containsKey("receiver") && extras.getString("receiver").equalsIgnoreCase("notifications_updated")) {
                    // A reload always shows the full, unfiltered list sorted descending, whatever
                    // filter or order was active before.
                    initData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Lets the adapter read the current order: 0 when SortByCrDateDesc is in use, 1 for
     * SortByCrDateAsc.
     */
    @Override
    public int getNotificationOrder() {
        return notificationSortOrder;
    }
}
