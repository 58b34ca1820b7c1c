/*
 * Shows the signed-in user's channels as a vertical list, where tapping a title opens that
 * channel's pages and closes every other channel. The list lives in channelList: initData loads it
 * in full from the database, and after that it is changed in place. The host calls the public
 * update methods, which either change a channel or page object directly or reload one channel
 * through reloadChannel. Every one of these paths ends in refreshList, which recomputes the three
 * unread flags and rebinds the RecyclerView, so the host reads fresh flags after any update call.
 * onAttach must bind the host listener before onActivityCreated, because onActivityCreated asks it
 * whether to start a first download.
 */
package io.garronex;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.garronex.adapter.RapoPageListAdapter;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoCallQueue;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.receiver.RapoDownloadChannelsReceiver;
import io.garronex.service.RapoDownloadChannelsService;

/**
 * Business tab of RapoMain: the user's channels (type 0 own, 1 and 2 member, 3 subscribed) from
 * RapoChannelDAO, one expanded at a time to its pages in a RapoPageListAdapter. Every page and
 * channel action goes to the host through BusinessFragmentEventListener; the host's broadcast
 * receiver calls the update methods below.
 */
public class RapoMainBusinessFragment extends Fragment {

    /**
     * Recomputed by every refreshList. A flag is true when some page of a channel of that kind has
     * a nonzero sum of active, circle and clog thread unread counts. Type 0 sets the owner flag,
     * type 3 the user flag, and any other type the member flag.
     */
    public boolean hasOwnerUnreadCount;
    public boolean hasMemberUnreadCount;
    public boolean hasUserUnreadCount;
    /**
     * The host activity, set in onAttach and cleared to null in onDetach. All channel actions go
     * to it, and so do page actions, because each RapoPageListAdapter is given the same listener.
     */
    private BusinessFragmentEventListener listener;
    private String loggedInUserId;
    private String fbToken;
    /**
     * Key of the one channel whose page list is open, or null when all are closed. toggleChannel
     * keeps the host in step with it through setExpandChannelFBID.
     */
    private String expandChannelFBID;
    /**
     * Matters only while channelList is empty, where it picks the loading panel over the
     * no-channels label.
     */
    private boolean isDataLoading;
    private RapoChannelDAO channelDAO;
    /**
     * Read directly by the adapter in display order. initData replaces it whole and the update
     * methods change it in place; each change is followed by refreshList, so the adapter never
     * shows a stale list.
     */
    private List<RapoChannel> channelList = new ArrayList<>();
    private RapoChannelListAdapter channelListAdapter;
    private RecyclerView listRapoChannels;
    private TextView labelNoInternet;
    private TextView labelNoChannels;
    private RelativeLayout panelRapoBusinessLoading;
    private FloatingActionButton btnAddNewChannel;

    public interface BusinessFragmentEventListener {
        boolean isFBLogin();
        void downloadChannelPages(RapoChannel rapoChannel);
        void downloadUserChannelPages(RapoChannel channel);
        void editChannel(RapoChannel rapoChannel, int page);
        void addNewChannel(RapoChannelDAO channelDAO);
        void setExpandChannelFBID(String channelFBID);
        void editChannelPage(RapoChannelPage rapoChannelPage);
        void makeACall(String chTitle, RapoChannelPage channelPage, String delCall);
        void openRapoWebPage(RapoChannel rapoChannel, RapoChannelPage pageInfo);
        void openRapoWebCallPage(RapoChannelPage pageInfo);
        void openCLOGActivity(RapoChannel rapoChannel, RapoChannelPage rapoChannelPage);
        void openActiveChat(RapoChannelPage channelPage);
        void showUserChannelPageDetails(RapoChannelPage page);
        void addChannelPage(RapoChannel channel);
        void showPageChatConversations(String sel_tab_type, String service, RapoChannel channel, RapoChannelPage channelPage);
        void startNewPageChat(RapoChannel channel, RapoChannelPage channelPage);
        void downloadChannelDetails(RapoChannel channel);
        void showPageCircles(RapoChannel channel, RapoChannelPage channelPage);
        void showPageTournaments(RapoChannelPage channelPage);
        void showPageTracks(RapoChannelPage channelPage);
        void showPageCallHistory(String sel_tab_type, RapoChannel channel, RapoChannelPage channelPage);
        void acceptChannelPageRequest(RapoChannelPage channelPage);
        void rejectChannelPageRequest(RapoChannelPage channelPage);
        void openActiveCircle(RapoChannelPage channelPage);
        void downloadPendingChannelPages();
    }

    /**
     * These argument keys must match the ones read back in onActivityCreated, or the user id and
     * token stay null.
     */
    public static RapoMainBusinessFragment newInstance(String loggedInUserId, String fbToken) {
        RapoMainBusinessFragment fragment = new RapoMainBusinessFragment();
        Bundle args = new Bundle();
        args.putString("logged_in_user", loggedInUserId);
        args.putString("fb_token", fbToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rapo_main_business_activity, container, false);
        labelNoInternet = (TextView) view.findViewById(R.id.labelNoInternet);
        labelNoChannels = (TextView) view.findViewById(R.id.labelNoChannels);
        panelRapoBusinessLoading = (RelativeLayout) view.findViewById(R.id.panelRapoBusinessLoading);
        btnAddNewChannel = (FloatingActionButton) view.findViewById(R.id.btnAddNewChannel);
        listRapoChannels = (RecyclerView) view.findViewById(R.id.listRapoChannels);
        listRapoChannels.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter reads the channelList field itself, so initData can swap in a new list
        // object without telling the adapter.
        channelListAdapter = new RapoChannelListAdapter();
        listRapoChannels.setAdapter(channelListAdapter);
        btnAddNewChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.addNewChannel(channelDAO);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            loggedInUserId = args.getString("logged_in_user", null);
            fbToken = args.getString("fb_token", null);
        }
        // The DAO must exist before initData, which reads every channel through it.
        channelDAO = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext()));
        // On a fresh instance expandChannelFBID is still null, so every channel starts closed. If
        // the view of the same instance is created again, the channel opened earlier stays open.
        initData(expandChannelFBID, false);
        // The host's auth listener may have fired before this tab existed.
        if (channelList.size() == 0 && listener.isFBLogin()) {
            // Because the list is empty here, downloadChannelData also turns on the loading panel.
            downloadChannelData(fbToken);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other host fails at attach time
        // instead of at the first click.
        if (context instanceof BusinessFragmentEventListener) {
            listener = (BusinessFragmentEventListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet RapoMainBusinessFragment.BusinessFragmentEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Status 0 means no connection, as NetworkUtil.getConnectivityStatus reports it.
     */
    public void networkUpdate(int status) {
        // Any nonzero status hides the label.
        labelNoInternet.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * While loading, an empty list shows the loading panel instead of the no-channels label.
     */
    public void viewDataLoader(boolean isLoading) {
        this.isDataLoading = isLoading;
        refreshList();
    }

    /**
     * Reloads every channel with its pages from the database. Only expandChannelFBID stays open.
     */
    public void initData(String expandChannelFBID, boolean isDataLoading) {
        this.expandChannelFBID = expandChannelFBID;
        this.isDataLoading = isDataLoading;
        channelList = channelDAO.getChannelListByTypes(new String[]{"0", "1", "2", "3"}, true);
        for (RapoChannel channel : channelList) {
            // Exactly one channel can match. When expandChannelFBID is null, equals is false for
            // every key and all channels come up closed.
            channel.setIsPageListExpanded(channel.getKey().equals(expandChannelFBID) ? 1 : 0);
        }
        refreshList();
    }

    /**
     * Syncs the whole channel list; the job answers with a channels_downloaded broadcast.
     */
    public void downloadChannelData(String fbToken) {
        this.fbToken = fbToken;
        // The loader is shown only for an empty list. A sync started while channels are already
        // shown leaves them visible.
        if (channelList.size() == 0) {
            viewDataLoader(true);
        }
        Bundle bundle = new Bundle();
        bundle.putString("loggedInUserId", loggedInUserId);
        // The job is asked for every channel, not just one, through the all action.
        bundle.putString("action", "all");
        RapoDownloadChannelsService.enqueueWork(getActivity().getApplicationContext(), bundle, new RapoDownloadChannelsReceiver(new Handler()));
    }

    public void reloadChannelListUI() {
        refreshList();
    }

    public void addNewChannel(String channelFBID) {
        // reloadChannel puts a new channel at the top of the list. It is then opened unless it is
        // already open, and toggleChannel closes the others.
        RapoChannel channel = reloadChannel(channelFBID);
        if (channel != null && channel.getIsPageListExpanded() != 1) {
            toggleChannel(channel);
        }
    }

    public void deleteChannel(String channelFBID) {
        // For an unknown key findChannel returns null, and remove(null) leaves the list as it is.
        // The list is still rebound.
        channelList.remove(findChannel(channelFBID));
        refreshList();
    }

    public void deleteChannelPage(String channelFBID, String pageFBID) {
        RapoChannelPage page = findPage(channelFBID, pageFBID);
        if (page != null) {
            // findChannel cannot return null here, because findPage only returns a page it found
            // inside that channel.
            findChannel(channelFBID).getPageList().remove(page);
        }
        refreshList();
    }

    public void updateChannelPages(String channelFBID) {
        // A page change is shown by loading the whole channel again from the database, which keeps
        // its open or closed state.
        reloadChannel(channelFBID);
    }

    public void updateChannelType(String channelFBID, int updType) {
        reloadChannel(channelFBID);
    }

    public void updatePageCircleUnreadCountStatus(String channelFBID) {
        reloadChannel(channelFBID);
    }

    /**
     * pageArr holds the keys of channels whose pending pages were just stored.
     */
    public void updatePendingChannels(JSONArray pageArr) {
        for (int i = 0; i < pageArr.length(); i++) {
            // Each key reloads its own channel. A key with no stored channel removes it from the
            // list if it is shown.
            reloadChannel(pageArr.optString(i));
        }
    }

    public void updateChannelSortOrder(String channelFBID, long orderTimestamp) {
        RapoChannel channel = findChannel(channelFBID);
        if (channel != null) {
            channel.setOrderTimestamp(orderTimestamp);
            // Newest first: timestamps 100, 300, 200 sort to 300, 200, 100. Long.compare avoids
            // the overflow that subtracting two longs could cause.
            Collections.sort(channelList, new Comparator<RapoChannel>() {
                @Override
                public int compare(RapoChannel a, RapoChannel b) {
                    return Long.compare(b.getOrderTimestamp(), a.getOrderTimestamp());
                }
            });
        }
        refreshList();
    }

    /**
     * Statuses, then roles, each in chat, call, board, circle (room), track, sports order.
     */
    public void updatePageDetails(String channelFBID, String pageFBID, long orderTimestamp, int status, int chatStatus,
                                  int callStatus, int clogStatus, int circleStatus, int trackStatus, int sportsStatus,
                                  int chatRole, int callRole, int boardRole, int roomRole, int trackRole, int sportsRole) {
        RapoChannelPage page = findPage(channelFBID, pageFBID);
        if (page != null) {
            page.setOrderTimeStamp(orderTimestamp);
            page.setPageStatus(status);
            page.setMemberChatStatus(chatStatus);
            page.setMemberCallStatus(callStatus);
            page.setMemberCLOGStatus(clogStatus);
            page.setMemberCircleStatus(circleStatus);
            page.setMemberTrackStatus(trackStatus);
            page.setMemberSportsStatus(sportsStatus);
            page.setMemberChatRole(chatRole);
            page.setMemberCallRole(callRole);
            page.setMemberBoardRole(boardRole);
            page.setMemberCircleRole(roomRole);
            page.setMemberTrackRole(trackRole);
            page.setMemberSportsRole(sportsRole);
            // Pages within the channel are re-sorted newest first by the new order timestamp, just
            // as channels are in updateChannelSortOrder.
            Collections.sort(findChannel(channelFBID).getPageList(), new Comparator<RapoChannelPage>() {
                @Override
                public int compare(RapoChannelPage a, RapoChannelPage b) {
                    return Long.compare(b.getOrderTimeStamp(), a.getOrderTimeStamp());
                }
            });
        }
        refreshList();
    }

    public void updatePageThreadCount(String channelFBID, String pageFBID, int threadCount) {
        RapoChannelPage page = findPage(channelFBID, pageFBID);
        if (page != null) {
            page.setActiveThreadUnreadCount(threadCount);
        }
        refreshList();
    }

    public void updatePageUnreadCountStatus(String channelFBID, String pageFBID, int status, int channelThreadCount) {
        RapoChannelPage page = findPage(channelFBID, pageFBID);
        if (page != null) {
            page.setActiveUnreadCount(status);
            // The channel-level thread count is set only when the page is found. An unknown page
            // leaves both counts unchanged.
            findChannel(channelFBID).setUnreadActiveConvMsgThreadCount(channelThreadCount);
        }
        refreshList();
    }

    /**
     * type is the service name: chat, call, board, circle, track or sports.
     */
    public void updatePageServiceStatus(String channelFBID, String pageFBID, String type, int status) {
        RapoChannelPage page = findPage(channelFBID, pageFBID);
        if (page != null && type != null) {
            // An unknown or misspelled service name changes nothing, but the list is still
            // rebound.
            if (type.equals("chat")) page.setMemberChatStatus(status);
            else if (type.equals("call")) page.setMemberCallStatus(status);
            else if (type.equals("board")) page.setMemberCLOGStatus(status);
            else if (type.equals("circle")) page.setMemberCircleStatus(status);
            else if (type.equals("track")) page.setMemberTrackStatus(status);
            else if (type.equals("sports")) page.setMemberSportsStatus(status);
        }
        refreshList();
    }

    /**
     * A page is marked as calling while the call queue holds a call to it.
     */
    public void updatePageCallStatus(List<RapoCallQueue> callList) {
        for (RapoChannel channel : channelList) {
            for (RapoChannelPage page : channel.getPageList()) {
                // Every page is reset on each call. A page whose call has left the queue therefore
                // goes back to 0. Example: with queue page keys [p2], page p1 gets 0 and p2 gets
                // 1. An empty list clears the flag on all pages.
                int inProgress = 0;
                for (RapoCallQueue call : callList) {
                    if (page.getKey() != null && page.getKey().equals(call.getPageKey())) {
                        inProgress = 1;
                    }
                }
                page.setPageCallInProgress(inProgress);
            }
        }
        refreshList();
    }

    /**
     * Linear scan that returns the first channel whose key equals the argument, or null. Because
     * equals is called on the channel key, a null argument matches nothing.
     */
    private RapoChannel findChannel(String channelFBID) {
        for (RapoChannel channel : channelList) {
            if (channel.getKey().equals(channelFBID)) {
                return channel;
            }
        }
        return null;
    }

    private RapoChannelPage findPage(String channelFBID, String pageFBID) {
        RapoChannel channel = findChannel(channelFBID);
        if (channel != null) {
            for (RapoChannelPage page : channel.getPageList()) {
                // Page keys may be null, so they are checked before equals. A page with no key can
                // never be found or deleted by key.
                if (page.getKey() != null && page.getKey().equals(pageFBID)) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the shown channel by its stored copy (added on top when new, removed when gone),
     * keeping its expanded state.
     */
    private RapoChannel reloadChannel(String channelFBID) {
        RapoChannel channel = channelDAO.getRapoChannelByKey(channelFBID);
        RapoChannel shown = findChannel(channelFBID);
        // The channel is gone from the database. If it is not shown either, remove(null) changes
        // nothing.
        if (channel == null) {
            channelList.remove(shown);
        } else if (shown == null) {
            // A channel new to this list goes to the top, not into its timestamp position.
            channelList.add(0, channel);
        } else {
            // The stored copy has no idea which channel is open, so the flag is carried over from
            // the shown object before that object is replaced at the same index.
            channel.setIsPageListExpanded(shown.getIsPageListExpanded());
            channelList.set(channelList.indexOf(shown), channel);
        }
        refreshList();
        // Returns null when the channel no longer exists, which addNewChannel checks before
        // opening it.
        return channel;
    }

    /**
     * Opens one channel at a time. Opening asks the host for the channel details and, when none
     * are stored yet, its pages.
     */
    private void toggleChannel(RapoChannel channel) {
        // The new state is worked out before all flags are cleared; reading it after the clearing
        // loop would always give expand. Tapping an open channel closes it, and tapping a closed
        // one opens it and closes the rest.
        boolean expand = channel.getIsPageListExpanded() != 1;
        for (RapoChannel ch : channelList) {
            ch.setIsPageListExpanded(0);
        }
        channel.setIsPageListExpanded(expand ? 1 : 0);
        // Null when closing, so that initData reopens nothing after a full reload.
        expandChannelFBID = expand ? channel.getKey() : null;
        listener.setExpandChannelFBID(expandChannelFBID);
        if (expand) {
            listener.downloadChannelDetails(channel);
            // Pages are fetched only when none are loaded yet. Channel details are asked for on
            // every opening.
            if (channel.getPageList().size() == 0) {
                // Subscribed channels (type 3) fetch their pages through the user-pages call; all
                // other types use downloadChannelPages.
                if (channel.getcType() == 3) {
                    listener.downloadUserChannelPages(channel);
                } else {
                    listener.downloadChannelPages(channel);
                }
            }
        }
        refreshList();
    }

    /**
     * Rebinds the list, the empty and loading states and the unread flags the host's tab
     * indicator reads.
     */
    private void refreshList() {
        // All three flags are cleared first, so a flag stays true only while some page still has
        // unread threads.
        hasOwnerUnreadCount = false;
        hasMemberUnreadCount = false;
        hasUserUnreadCount = false;
        for (RapoChannel channel : channelList) {
            for (RapoChannelPage page : channel.getPageList()) {
                if (page.getActiveThreadUnreadCount() + page.getCircleThreadUnreadCount() + page.getClogThreadUnreadCount() > 0) {
                    if (channel.getcType() == 0) {
                        hasOwnerUnreadCount = true;
                    } else if (channel.getcType() == 3) {
                        hasUserUnreadCount = true;
                    } else {
                        hasMemberUnreadCount = true;
                    }
                }
            }
        }
        // The host may call update methods before onCreateView has run. The flags are still kept
        // current, but there are no views to touch yet.
        if (channelListAdapter == null) {
            return;
        }
        channelListAdapter.notifyDataSetChanged();
        // With channels shown, both the label and the panel are hidden. With none, isDataLoading
        // picks which of the two appears.
        labelNoChannels.setVisibility(channelList.size() == 0 && !isDataLoading ? View.VISIBLE : View.GONE);
        panelRapoBusinessLoading.setVisibility(channelList.size() == 0 && isDataLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * One row per entry of channelList. Each row holds a title bar and a nested page list.
     */
    private class RapoChannelListAdapter extends RecyclerView.Adapter<RapoChannelListAdapter.RapoChannelHolder> {

        class RapoChannelHolder extends RecyclerView.ViewHolder {
            private RelativeLayout panelChannelTitle;
            private ImageView imgChannelLogo;
            private TextView labelChannelLogoText;
            private TextView labelChannelTitle;
            private ImageView btnEditChannel;
            private TextView btnWebEditChannel;
            private TextView labelAddChannelPage;
            private ImageView btnAddChannelPage;
            private RecyclerView listChannelPages;

            RapoChannelHolder(View itemView) {
                super(itemView);
                panelChannelTitle = (RelativeLayout) itemView.findViewById(R.id.panelChannelTitle);
                imgChannelLogo = (ImageView) itemView.findViewById(R.id.imgChannelLogo);
                labelChannelLogoText = (TextView) itemView.findViewById(R.id.labelChannelLogoText);
                labelChannelTitle = (TextView) itemView.findViewById(R.id.labelChannelTitle);
                btnEditChannel = (ImageView) itemView.findViewById(R.id.btnEditChannel);
                btnWebEditChannel = (TextView) itemView.findViewById(R.id.btnWebEditChannel);
                labelAddChannelPage = (TextView) itemView.findViewById(R.id.labelAddChannelPage);
                btnAddChannelPage = (ImageView) itemView.findViewById(R.id.btnAddChannelPage);
                listChannelPages = (RecyclerView) itemView.findViewById(R.id.listChannelPages);
                // Each row's nested RecyclerView needs its own layout manager to lay out the
                // pages.
                listChannelPages.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            }
        }

        @NonNull
        @Override
        public RapoChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RapoChannelHolder(LayoutInflater.from(getContext()).inflate(R.layout.rapo_channel_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RapoChannelHolder holder, int position) {
            // Final so the click handlers below act on the channel bound to this row.
            final RapoChannel channel = channelList.get(position);
            holder.labelChannelTitle.setText(channel.getTitle());
            // A logo 1 pixel wide or less counts as none, as in RapoPageListAdapter.
            if (channel.getChannelLogo() != null && channel.getChannelLogo().getWidth() > 1) {
                holder.imgChannelLogo.setImageBitmap(channel.getChannelLogo());
                holder.imgChannelLogo.setVisibility(View.VISIBLE);
                holder.labelChannelLogoText.setVisibility(View.GONE);
            } else {
                // The letter tile shows the title's first character, so "Sales" gives "S". A null
                // or empty title gives a blank tile.
                holder.labelChannelLogoText.setText(channel.getTitle() != null && channel.getTitle().length() > 0 ? channel.getTitle().substring(0, 1) : "");
                // A colour code that is null or shorter than 7 characters, such as the 7-character
                // "#1A2B3C" form needs, is not parsed.
                if (channel.getColorCode() != null && channel.getColorCode().length() >= 7) {
                    holder.labelChannelLogoText.setBackgroundColor(Color.parseColor(channel.getColorCode()));
                }
                holder.labelChannelLogoText.setVisibility(View.VISIBLE);
                holder.imgChannelLogo.setVisibility(View.GONE);
            }
            // Only an own channel (type 0) takes new pages and opens the web channel editor.
            holder.btnAddChannelPage.setVisibility(channel.getcType() == 0 ? View.VISIBLE : View.GONE);
            holder.labelAddChannelPage.setVisibility(channel.getcType() == 0 ? View.VISIBLE : View.GONE);
            holder.btnWebEditChannel.setVisibility(channel.getcType() == 0 ? View.VISIBLE : View.GONE);
            // Only the open channel shows its pages. The others keep a page adapter but hidden.
            holder.listChannelPages.setVisibility(channel.getIsPageListExpanded() == 1 ? View.VISIBLE : View.GONE);
            // Handing the page adapter the host listener sends page actions straight to the host,
            // not back through this fragment.
            holder.listChannelPages.setAdapter(new RapoPageListAdapter(getContext(), channel, listener));
            holder.panelChannelTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggleChannel rebinds the whole list, since closing this row can change
                    // every other row.
                    toggleChannel(channel);
                }
            });
            holder.btnEditChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second argument tells the host which editor to open: 0 from the edit
                    // icon, 1 from the web editor button below.
                    listener.editChannel(channel, 0);
                }
            });
            holder.btnWebEditChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.editChannel(channel, 1);
                }
            });
            holder.btnAddChannelPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.addChannelPage(channel);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the live field, so the count follows whatever list initData last set.
            return channelList.size();
        }
    }
}
