/*
 * Shows pending chat queue entries in a full-screen dialog, reading them from a JSON string kept
 * in the session preferences and rendering them through RapoChatQueueListAdapter. initData, the
 * broadcast receiver, the filter popup, the page spinner and the filter-close button each rebuild
 * chatQueueList, hand it to a new adapter and refresh the page list or summary label, while the
 * sort toggle reorders that same list in place. Accept and decline actions go to the updateQ
 * callable function; on success the entry is removed and action 1 opens RapoChatActivity. The
 * receiver is registered in onResume and unregistered in onPause.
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

import io.garronex.adapter.RapoChatQueueListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChatQueue;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the adapter's callback for row actions and clicks, and as the listener for the filter
 * popup menu built in initListeners.
 */
public class RapoChatQueueDialogFragment extends DialogFragment implements
        RapoChatQueueListAdapter.ChatQueueCallback,
        PopupMenu.OnMenuItemClickListener {

    private FirebaseFirestore firebaseFirestore;

    private final String LOG_TAG = "@ChatQueue";
    private RapoDBHelper rapoDBHelper;
    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;

    private ImageView btnSortChatQueue, btnCloseChatQueue, btnChatQueueFilter;
    private ProgressBar progressSomething;

    private RelativeLayout panelChatQueuesInfo;
    private TextView labelChatQueuesInfo, labelChatFilter;
    private LinearLayout btnSortOrder, panelChatQueueFilter, btnCloseChatFilter;
    private Context mContext;
    private RapoChatQueueListAdapter chatQueueListAdapter;
    private Spinner listChatQueuePages;

    private ArrayAdapter<ChannelPage> pageArrayAdapter;

    private RecyclerView listChatQueue;

    /**
     * Session preferences that hold the serialized queue list and the flags the receiver and
     * onResume check; set in onCreateView before anything reads it.
     */
    private SharedPreferences mSession;
    /**
     * Distinct pages derived from chatQueueList by loadQueuePages; the spinner indexes it by
     * position and the popup menu by item id minus one, so both depend on its order staying
     * unchanged between building and selection.
     */
    private List<ChannelPage> filterPageList;
    /**
     * The list the current adapter holds by reference, so in-place sorting or removal followed by
     * notifyDataSetChanged shows the change, while reassigning it requires a new adapter.
     */
    private List<RapoChatQueue> chatQueueList = new ArrayList<>();
    private FirebaseFunctions mFunctions;
    /**
     * Set while an updateQ request is pending so that a queue_updated broadcast reloads the list
     * rather than running initData, which may dismiss the dialog.
     */
    private boolean isAcceptInQueue = false;
    // Page key of the filter currently shown; "" means the unfiltered list.
    private String shownPageKey = "";
    /**
     * Supplied by the host through setChatQueueHandler; the close button calls closedChatDialog on
     * it, so it must be set before that button can be pressed.
     */
    private ChatQueueHandler chatQueueHandler;
    private String loggedInUserId;

    /**
     * Lets the host react to dialog events; only closedChatDialog is called from this class.
     */
    public interface ChatQueueHandler {
        void updateChatDialogStatus(boolean showProgress);

        void reloadChatQueueList();

        void closedChatDialog();
    }

    public void setChatQueueHandler(ChatQueueHandler chatQueueHandler) {
        this.chatQueueHandler = chatQueueHandler;
    }

    /**
     * 0 means oldest first (SortByCrDateAsc), 1 means newest first (SortByCrDateDesc); toggled by
     * btnSortOrder and reported to the adapter through getQueueOrder.
     */
    private int queueSortOrder = 0;

    /**
     * Becomes true on the first touch of the page spinner and is never set back to false;
     * onItemSelected filters only once it is true, so the selection callback a spinner fires when
     * its adapter is first set does not replace the list.
     */
    private boolean isFilterTouched;

    /**
     * Listens for the io.garronex.channel broadcast registered in onResume and acts only when the
     * extra named receiver equals queue_updated, compared without regard to case.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle receiverBundle = intent.getExtras();
                // Logs the receiver extra, or an empty string when the intent carries no extras.
                Log.d("@CallDebug", "GOT Service response." + (receiverBundle != null ? receiverBundle.getString("receiver") : ""));
                if (receiverBundle != null) {
                    if (receiverBundle.containsKey("receiver") && receiverBundle.getString("receiver").equalsIgnoreCase("queue_updated")) {
                        // A full initData, which can dismiss the dialog when the list is empty,
                        // runs only when the session reports no call queues and no accept is in
                        // flight. Otherwise the list reloads for the page filter currently shown.
                        if (!mSession.getBoolean("has_call_queues", false) && !isAcceptInQueue) {
                            initData();
                        } else {
                            // The reloaded list keeps the current page filter but is not
                            // re-sorted, and the adapter is replaced because the list reference
                            // changes.
                            chatQueueList = getChatQueueList(shownPageKey);
                            chatQueueListAdapter = new RapoChatQueueListAdapter(mContext, channelDAO, chatQueueList, RapoChatQueueDialogFragment.this);
                            listChatQueue.setAdapter(chatQueueListAdapter);
                            // Rebuilds the spinner pages from the reloaded list so the page
                            // choices match the queue entries now shown.
                            loadQueuePages();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Loads the queue's thumbnail URL as a bitmap of at most 200 by 200 pixels through Glide,
     * caching both source and result on disk, and stores it on the queue object once ready; the
     * call returns at once and the bitmap arrives later.
     */
    private void downloadBitmap(final RapoChatQueue chatQueue) {
        try {
            RequestOptions myOptions = new RequestOptions()
                    .fitCenter()
                    .override(200, 200)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            GlideApp.with(mContext)
                    .asBitmap()
                    .apply(myOptions)
                    .load(chatQueue.getUserThumbnailURL())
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
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            if (bitmap != null) {
                                // Writes the bitmap into the same RapoChatQueue instance that
                                // getChatQueueList put in its list, then notifies whichever
                                // adapter the field holds when the load finishes.
                                chatQueue.setUserThumbnail(bitmap);
                                chatQueueListAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {
                            // Reports the original size when Glide asks the target for dimensions;
                            // the request options already give an override of 200 by 200.
                            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts the dialog with an empty full-size RelativeLayout; DialogFragment later sets the
        // view from onCreateView as the dialog content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // A transparent window background and MATCH_PARENT layout let the inflated layout fill the
        // screen without the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Session, DAOs and views must all be set up before initData, since getChatQueueList reads
        // mSession and contactDAO, and initData assigns adapters to listChatQueue and the spinner.
        mContext = getActivity();
        mSession = new SessionManager(mContext).getSharedPreferences();
        // The logged-in account key, compared with a queue entry's user id in onChatItemClick to
        // leave the current user out of the chat title; defaults to an empty string.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        mFunctions = FirebaseFunctions.getInstance();
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);

        View view = inflater.inflate(R.layout.chat_queue_fragment, container, false);

        btnSortOrder = view.findViewById(R.id.btnSortOrder);
        btnSortChatQueue = view.findViewById(R.id.btnSortNotificationOrder);
        progressSomething = view.findViewById(R.id.progressSomething);
        btnCloseChatQueue = view.findViewById(R.id.btnCloseNotifications);
        panelChatQueuesInfo = view.findViewById(R.id.panelNotificationsInfo);
        labelChatQueuesInfo = view.findViewById(R.id.labelChatQueuesInfo);
        listChatQueue = view.findViewById(R.id.listNotifications);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        listChatQueue.setLayoutManager(linearLayoutManager);
        panelChatQueueFilter = view.findViewById(R.id.panelNotificationFilter);
        btnChatQueueFilter = view.findViewById(R.id.btnChatQueueFilter);
        listChatQueuePages = view.findViewById(R.id.listNotificationChannels);
        btnCloseChatFilter = view.findViewById(R.id.btnCloseNotificationFilter);
        labelChatFilter = view.findViewById(R.id.labelNotificationFilter);

        // initData runs before initListeners, so listeners are attached to views that already have
        // their first adapters.
        initData();
        initListeners();

        return view;
    }

    /**
     * Loads every queue entry regardless of page, clears the page filter, sorts oldest first and
     * refreshes the list, the spinner pages and the summary label.
     */
    public void initData() {
        shownPageKey = "";
        chatQueueList = getChatQueueList("");
        if (chatQueueList.size() == 0) {
            // Dismisses an empty dialog, yet the rest of the method still runs and sets adapters
            // on the now-empty list.
            getDialog().dismiss();
        }
        // Always sorts ascending here, whatever queueSortOrder currently holds.
        Collections.sort(chatQueueList, new RapoChatQueue.SortByCrDateAsc());
        // Caps the list height at 350 dp once it has more than five entries; with five or fewer
        // the existing layout params are left unchanged.
        if (chatQueueList.size() > 5) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    convertDpToPx(350));
            listChatQueue.setLayoutParams(params);
        }

        chatQueueListAdapter = new RapoChatQueueListAdapter(mContext, channelDAO, chatQueueList, this);
        listChatQueue.setAdapter(chatQueueListAdapter);
        loadQueuePages();

        String chatQueueInfo = getChatQueueInfo();
        if (chatQueueInfo != null && chatQueueInfo.length() > 0) {
            Spannable spannable = new SpannableString(chatQueueInfo);
            // Colors the first occurrence of each word; getChatQueueInfo puts each word in the
            // text at most once.
            if (chatQueueInfo.contains("Peak")) {
                int startIndex = chatQueueInfo.indexOf("Peak");
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_call_active)), startIndex, startIndex + "Peak".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (chatQueueInfo.contains("Normal")) {
                int startIndex = chatQueueInfo.indexOf("Normal");
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_dark_orange)), startIndex, startIndex + "Normal".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            labelChatQueuesInfo.setText(spannable);
            labelChatQueuesInfo.setVisibility(View.VISIBLE);
        } else {
            labelChatQueuesInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Counts entries whose action is exactly p as peak and every other entry, including a null
     * action, as normal, then builds a summary with a trailing comma per part and drops the final
     * character. For example, two peak and one normal gives "2 Peak chats,1 Normal chat in Queue,"
     * and then "2 Peak chats,1 Normal chat in Queue"; one peak alone gives "1 Peak chat"; an empty
     * list gives an empty string.
     */
    private String getChatQueueInfo() {
        String chatQueueInfo = "";
        int peakQueues = 0;
        int normalQueues = 0;
        for (RapoChatQueue queue : chatQueueList) {
            if (queue.getAction() != null && queue.getAction().equals("p")) {
                peakQueues++;
            } else {
                normalQueues++;
            }
        }
        if (peakQueues > 0) {
            chatQueueInfo += peakQueues + " Peak chat" + (peakQueues > 1 ? "s," : ",");
        }
        if (normalQueues > 0) {
            chatQueueInfo += normalQueues + " Normal chat" + (normalQueues > 1 ? "s" : "") + " in Queue,";
        }

        // The empty-string check keeps substring from being called with a negative end index when
        // both counts are zero.
        chatQueueInfo = chatQueueInfo.equals("") ? chatQueueInfo : chatQueueInfo.substring(0, chatQueueInfo.length() - 1);

        return chatQueueInfo;
    }

    // Converts dp to pixels using the display's horizontal dpi.
    private int convertDpToPx(int dp) {
        // With DENSITY_DEFAULT at 160 and an xdpi of 320, 350 dp becomes round(350 × 2.0) = 700
        // pixels.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

    }

    /**
     * Builds one ChannelPage per queue entry and keeps only those that ChannelPage's equals does
     * not find already in the list, then feeds them to the spinner through an ArrayAdapter, which
     * shows each item's toString.
     */
    private void loadQueuePages() {
        filterPageList = new ArrayList<>();
        RapoChannel rapoChannel;
        for (RapoChatQueue queue : chatQueueList) {
            Log.d("@QueueDebug", queue.getKey() + "#" + queue.getChanneTitle());
            // Prefers the locally stored channel's unique name for the title, falling back to the
            // channel title carried in the queue JSON when the channel is not found.
            rapoChannel = channelDAO.getRapoChannelByKey(queue.getChKey());
            ChannelPage page = new ChannelPage();
            page.setId(queue.getId());
            page.setFbID(queue.getPageKey());
            page.setQueueFBID(queue.getKey());
            // Titles read "channel | page", so a channel named A with page B shows as "A | B".
            page.setTitle((rapoChannel != null ? rapoChannel.getUniqueName() : queue.getChanneTitle()) + " | " + queue.getPageTitle());
            page.setChannelFBID(queue.getChKey());
            if (!filterPageList.contains(page)) {
                filterPageList.add(page);
            }
        }
        pageArrayAdapter = new ArrayAdapter<ChannelPage>(mContext, R.layout.spinner_filter, filterPageList);
        listChatQueuePages.setAdapter(pageArrayAdapter);
    }

    private void initListeners() {

        btnCloseChatQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before notifying the host; chatQueueHandler must be non-null at this
                // point.
                getDialog().dismiss();
                chatQueueHandler.closedChatDialog();
            }
        });

        btnCloseChatFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the page filter and reloads all entries, sorted by the current toggle,
                // unlike initData, which always sorts ascending.
                shownPageKey = "";
                chatQueueList = getChatQueueList("");
                if (queueSortOrder == 0) {
                    Collections.sort(chatQueueList, new RapoChatQueue.SortByCrDateAsc());
                } else {
                    Collections.sort(chatQueueList, new RapoChatQueue.SortByCrDateDesc());
                }
                // Unlike initData, this path also resets the height to WRAP_CONTENT when five or
                // fewer entries remain, undoing an earlier 350 dp cap.
                if (chatQueueList.size() > 5) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            convertDpToPx(350));
                    listChatQueue.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listChatQueue.setLayoutParams(params);
                }
                chatQueueListAdapter = new RapoChatQueueListAdapter(mContext, channelDAO, chatQueueList, RapoChatQueueDialogFragment.this);
                listChatQueue.setAdapter(chatQueueListAdapter);
                // Hides the reset button that onMenuItemClick shows when a filter is chosen.
                btnCloseChatFilter.setVisibility(View.GONE);
                String chatQueueInfo = getChatQueueInfo();
                if (chatQueueInfo != null && chatQueueInfo.length() > 0) {
                    Spannable spannable = new SpannableString(chatQueueInfo);
                    if (chatQueueInfo.contains("Peak")) {
                        int startIndex = chatQueueInfo.indexOf("Peak");
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_call_active)), startIndex, startIndex + "Peak".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (chatQueueInfo.contains("Normal")) {
                        int startIndex = chatQueueInfo.indexOf("Normal");
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_dark_orange)), startIndex, startIndex + "Normal".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    labelChatQueuesInfo.setText(spannable);
                    labelChatQueuesInfo.setVisibility(View.VISIBLE);
                } else {
                    labelChatQueuesInfo.setVisibility(View.GONE);
                }
            }
        });

        btnSortOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sorts the current list in place, so a page filter stays in effect, and the icon
                // is switched to match the new order.
                if (queueSortOrder == 0) {
                    queueSortOrder = 1;
                    btnSortChatQueue.setImageResource(R.drawable.ic_desc_sort);
                    Collections.sort(chatQueueList, new RapoChatQueue.SortByCrDateDesc());
                } else {
                    queueSortOrder = 0;
                    btnSortChatQueue.setImageResource(R.drawable.ic_asc_sort);
                    Collections.sort(chatQueueList, new RapoChatQueue.SortByCrDateAsc());
                }
                // The adapter shares chatQueueList by reference, so notifying is enough without a
                // new adapter.
                chatQueueListAdapter.notifyDataSetChanged();
            }
        });

        panelChatQueueFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the menu on every tap from the current filterPageList, giving item ids
                // and orders 1, 2, 3 and so on; onMenuItemClick maps id n back to index n - 1.
                PopupMenu popupMenu = new PopupMenu(mContext, view);
                int itemCounter = 1;
                for (ChannelPage page : filterPageList) {
                    popupMenu.getMenu().add(0, (itemCounter), itemCounter, page.getTitle());
                    itemCounter++;
                }
                popupMenu.setOnMenuItemClickListener(RapoChatQueueDialogFragment.this);
                popupMenu.show();
            }
        });

        listChatQueuePages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                isFilterTouched = true;
                // Returning false lets the spinner still handle the touch and open its dropdown.
                return false;
            }
        });
        listChatQueuePages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isFilterTouched) {
                    // Records the selected page as the current filter so later queue_updated
                    // reloads keep it.
                    shownPageKey = filterPageList.get(position).getFbID();
                    // The filtered list is neither sorted nor resized, unlike the popup and reset
                    // paths.
                    chatQueueList = getChatQueueList(filterPageList.get(position).getFbID());
                    chatQueueListAdapter = new RapoChatQueueListAdapter(mContext, channelDAO, chatQueueList, RapoChatQueueDialogFragment.this);
                    listChatQueue.setAdapter(chatQueueListAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Parses the chat_queue_list preference as a JSON object mapping queue keys to entry objects
     * and returns those whose pagekey equals the argument, or all of them when the argument is
     * empty. Ids are the 1-based position in names(), so the third key gets id 3. A missing
     * required field throws and ends the loop, leaving only the entries built so far; a missing or
     * unparsable preference yields an empty list.
     */
    private List<RapoChatQueue> getChatQueueList(String pageKey) {
        List<RapoChatQueue> chatQueueList = new ArrayList<>();
        try {
            String queueList = mSession.getString("chat_queue_list", null);
            if (queueList != null) {
                JSONObject queueObject = new JSONObject(queueList);

                // names() returns null for an empty object, which ends in the catch with an empty
                // list.
                for (int i = 0; i < queueObject.names().length(); i++) {
                    String queueKey = queueObject.names().getString(i);
                    JSONObject data = queueObject.getJSONObject(queueObject.names().getString(i));
                    Log.d("@ChatDebug", queueKey + "##" + data.toString());
                    // An empty pageKey matches every entry, which is how the unfiltered list is
                    // built.
                    if (data.getString("pagekey").equals(pageKey) || pageKey.equals("")) {
                        RapoChatQueue chatQueue = new RapoChatQueue();
                        chatQueue.setKey(queueKey);
                        chatQueue.setId((i + 1));
                        chatQueue.setChKey(data.getString("channel_id"));
                        chatQueue.setChanneTitle(data.getString("chname"));
                        chatQueue.setPageKey(data.getString("pagekey"));
                        chatQueue.setPageTitle(data.getString("pagetitle"));
                        chatQueue.setConKey(data.getString("conversation_id"));
                        chatQueue.setUserId(data.getString("user_id"));
                        chatQueue.setUserName(data.getString("cr_name"));
                        chatQueue.setUserThumbnailURL(data.getString("user_thumb"));
                        chatQueue.setUserColor(data.getString("user_color"));
                        // action and last_msg are optional; every other field read here must be
                        // present.
                        chatQueue.setAction(data.has("action") ? data.getString("action") : null);
                        chatQueue.setLastMsg(data.has("last_msg") ? data.getString("last_msg") : "");
                        chatQueue.setCrDate(data.getLong("cr_date"));
                        Contact contact = contactDAO.getContactByRuId(chatQueue.getUserId());
                        // A stored contact photo with a positive width is used directly;
                        // otherwise, if a thumbnail URL is present, the image is downloaded in the
                        // background and appears once Glide delivers it.
                        if (contact != null && contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 0) {
                            chatQueue.setUserThumbnail(contact.getPhotoThumbnail());
                        } else {
                            if (chatQueue.getUserThumbnailURL() != null && chatQueue.getUserThumbnailURL().length() > 0) {
                                Log.d("@DownloadImage", chatQueue.getUserThumbnailURL());
                                downloadBitmap(chatQueue);
                            }
                        }
                        chatQueueList.add(chatQueue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatQueueList;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // When the flag is set, reloads everything before the receiver is re-registered, so
            // changes made while paused are picked up.
            if (mSession.getBoolean("page_queues_updated", false)) {
                initData();
                mSession.edit().putBoolean("page_queues_updated", true).commit();
            }
            // Registered as not exported, so only broadcasts from this app reach the receiver;
            // onPause removes it, limiting updates to the resumed state.
            ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that was never registered throws, which the catch absorbs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void chatQueueActionClick(final RapoChatQueue chatQueue, final String action) {
        try {
            // Raised before the request so a queue_updated broadcast during the call reloads the
            // list instead of running initData, which could dismiss the dialog mid-request.
            isAcceptInQueue = true;
            progressSomething.setVisibility(View.VISIBLE);
            Map<String, Object> data = new HashMap<>();
            data.put("chkey", chatQueue.getChKey());
            data.put("pkey", chatQueue.getPageKey());
            data.put("ckey", chatQueue.getConKey());
            data.put("qkey", chatQueue.getKey());
            data.put("action", Integer.parseInt(action));
            Log.d("@ChatQueue", data.toString());
            mFunctions
                    .getHttpsCallable("updateQ")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (!task.isSuccessful()) {
                                    progressSomething.setVisibility(View.GONE);
                                    isAcceptInQueue = false;
                                    Toast.makeText(mContext, "Request failed!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                    progressSomething.setVisibility(View.GONE);
                                    Map<String, Object> resultMap = (HashMap) task.getResult().getData();
                                    // A status other than ok is reported as a failure and clears
                                    // the pending flag; the next branch handles ok.
                                    if (resultMap != null && !resultMap.get("status").toString().equals("ok")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                isAcceptInQueue = false;
                                                Toast.makeText(mContext, "Request failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else if (resultMap != null && resultMap.get("status").toString().equals("ok")) {
                                        Log.d("@ChatQueue", chatQueue.getChKey() + "##" + chatQueue.getPageKey() + "##" + chatQueue.getConKey());
                                        RapoChannel rapoChannel = channelDAO.getRapoChannelByKey(chatQueue.getChKey());
                                        // Channel and page are looked up locally only to pick
                                        // colors, with fixed fallbacks when either is not stored.
                                        RapoChannelPage rapoChannelPage = channelDAO.getRapoChannelPageByKey(chatQueue.getPageKey());

                                        final Intent intent = new Intent(mContext, RapoChatActivity.class);
                                        intent.putExtra("channel_key", chatQueue.getChKey());
                                        intent.putExtra("channel_title", chatQueue.getChanneTitle());
                                        intent.putExtra("channel_color", (rapoChannel != null ? rapoChannel.getColorCode() : "#efefef"));
                                        intent.putExtra("page_key", chatQueue.getPageKey());
                                        intent.putExtra("page_title", chatQueue.getPageTitle());
                                        intent.putExtra("page_color", (rapoChannelPage != null ? rapoChannelPage.getColorCode() : "#dfdfdf"));
                                        intent.putExtra("conv_key", chatQueue.getConKey());
                                        intent.putExtra("from", "business");

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Builds a probe carrying only the key, so contains
                                                // and remove rely on RapoChatQueue's equals matching
                                                // entries by key.
                                                RapoChatQueue queue = new RapoChatQueue();
                                                queue.setKey(chatQueue.getKey());
                                                if (chatQueueList.contains(queue)) {
                                                    chatQueueList.remove(queue);
                                                    chatQueueListAdapter.notifyDataSetChanged();
                                                }
                                                // Only action 1 opens the chat; the dialog closes
                                                // after that if nothing is left in the queue.
                                                if (action.equals("1")) {
                                                    startActivity(intent);
                                                    if (chatQueueList.size() == 0) {
                                                        getDialog().dismiss();
                                                    }
                                                }
                                                // Cleared last so broadcasts that arrive while the
                                                // entry is removed still take the reload path.
                                                isAcceptInQueue = false;
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressSomething.setVisibility(View.GONE);
                                Toast.makeText(mContext, "updateQ Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChatItemClick(RapoChatQueue chatQueue) {
        try {
            Intent chatIntent = new Intent(mContext, RapoChatActivity.class);
            chatIntent.putExtra("channel_key", chatQueue.getChKey());
            chatIntent.putExtra("channel_title", chatQueue.getChanneTitle());
            chatIntent.putExtra("page_key", chatQueue.getPageKey());
            chatIntent.putExtra("page_title", chatQueue.getPageTitle());
            chatIntent.putExtra("queue_key", chatQueue.getKey());
            chatIntent.putExtra("conv_key", chatQueue.getConKey());
            chatIntent.putExtra("from", "business");

            StringBuffer titles = new StringBuffer();
            JSONArray usersArray = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("color_code", chatQueue.getUserColor());
            data.put("isOpen", 1);
            // A null thumbnail URL is sent as an empty string so the JSON always has a thumb
            // field.
            data.put("thumb", chatQueue.getUserThumbnailURL() != null ? chatQueue.getUserThumbnailURL() : "");
            data.put("id", chatQueue.getUserId());
            data.put("name", chatQueue.getUserName());

            usersArray.put(data);
            // The entry's user name goes into the title only when it is not the logged-in user; a
            // name N becomes "N," and the final comma is dropped on the next lines, giving "N".
            if (!chatQueue.getUserId().equals(loggedInUserId)) {
                titles.append(chatQueue.getUserName() + ",");
            }
            chatIntent.putExtra("new_conv_users", usersArray.toString());
            chatIntent.putExtra("chat_user_names", titles.substring(0, titles.length() - 1));
            startActivity(chatIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getQueueOrder() {
        return queueSortOrder;
    }

    /**
     * Linear search of the current list by the 1-based id from getChatQueueList; returns null when
     * no entry has that id.
     */
    private RapoChatQueue getChatQueueByID(long id) {
        for (RapoChatQueue queue : chatQueueList) {
            if (queue.getId() == id) {
                return queue;
            }
        }
        return null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // Menu item ids start at 1, so subtracting one gives the filterPageList index; item 3
            // maps to index 2.
            String pageKey = filterPageList.get(item.getItemId() - 1).getFbID();
            if (pageKey != null) {
                labelChatFilter.setText(filterPageList.get(item.getItemId() - 1).getTitle());
                // Stores the chosen page so queue_updated reloads keep this filter.
                shownPageKey = pageKey;
                chatQueueList = getChatQueueList(pageKey);
                if (queueSortOrder == 0) {
                    Collections.sort(chatQueueList, new RapoChatQueue.SortByCrDateAsc());
                } else {
                    Collections.sort(chatQueueList, new RapoChatQueue.SortByCrDateDesc());
                }
                // Caps the height at 350 dp above five entries and restores WRAP_CONTENT
                // otherwise, as the reset path does.
                if (chatQueueList.size() > 5) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            convertDpToPx(350));
                    listChatQueue.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listChatQueue.setLayoutParams(params);
                }
                chatQueueListAdapter = new RapoChatQueueListAdapter(mContext, channelDAO, chatQueueList, RapoChatQueueDialogFragment.this);
                listChatQueue.setAdapter(chatQueueListAdapter);
                String chatQueueInfo = getChatQueueInfo();
                if (chatQueueInfo != null && chatQueueInfo.length() > 0) {
                    Spannable spannable = new SpannableString(chatQueueInfo);
                    if (chatQueueInfo.contains("Peak")) {
                        int startIndex = chatQueueInfo.indexOf("Peak");
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_call_active)), startIndex, startIndex + "Peak".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (chatQueueInfo.contains("Normal")) {
                        int startIndex = chatQueueInfo.indexOf("Normal");
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_dark_orange)), startIndex, startIndex + "Normal".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    labelChatQueuesInfo.setText(spannable);
                    labelChatQueuesInfo.setVisibility(View.VISIBLE);
                } else {
                    labelChatQueuesInfo.setVisibility(View.GONE);
                }
            }
            // Shows the filter reset button even when the chosen page key is null and the list was
            // not changed.
            btnCloseChatFilter.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false whether or not the filter was applied.
        return false;
    }
}
