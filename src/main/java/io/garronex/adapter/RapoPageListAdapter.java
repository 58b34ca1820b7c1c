/*
 * Binds each page of a single RapoChannel to a row of a RecyclerView and sends every tap on that
 * row to a BusinessFragmentEventListener. The channel passed to the constructor is the only data
 * source: getItemCount and onBindViewHolder both read its page list, so both must see the same
 * list. onCreateViewHolder inflates one channel_page_item row, and the holder looks up all its
 * child views once. onBindViewHolder then sets the URL, logo and service labels, shows or hides
 * each service panel from the page's role, status and unread values, and attaches fresh click
 * listeners for that page. Because rows are recycled, each bind sets most views' visibility again
 * rather than assuming a fresh layout.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.RapoMainBusinessFragment;
import io.garronex.custom.FoldedPageView;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.util.Helper;

public class RapoPageListAdapter extends RecyclerView.Adapter<RapoPageListAdapter.RapoPageListItemHolder> {

    /**
     * Kept from the constructor; the inflater below is built from this same context.
     */
    private Context mContext;
    /**
     * Created once in the constructor and reused for every row that onCreateViewHolder inflates.
     */
    private LayoutInflater inflater;
    /**
     * The only data source: its page list gives rows and item count, and its domain list, cType
     * and title change how each row is bound and what taps send.
     */
    private RapoChannel channel;
    /**
     * Receives every navigation action from a row; it is called from click listeners and never
     * null-checked, so it must be set for taps to work.
     */
    private RapoMainBusinessFragment.BusinessFragmentEventListener listener;



    /**
     * Takes the channel whose pages become rows and the listener that handles taps; no copy of the
     * page list is made, so changes to it must be followed by a RecyclerView notify call to keep
     * positions valid.
     */
    public RapoPageListAdapter(final Context context, RapoChannel channel, final RapoMainBusinessFragment.BusinessFragmentEventListener listener) {
        this.mContext = context;
        this.channel = channel;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Holds the views of one channel_page_item row so that binding does not search the view tree
     * again. An inner class, so each holder is tied to this adapter instance; its fields are read
     * and written directly by onBindViewHolder.
     */
    public class RapoPageListItemHolder extends RecyclerView.ViewHolder {
        private View row;
        private LinearLayout panelPageTitleAndLink;
        private TextView txtChannelPageURL;
        private RelativeLayout panelPageLog;
        private FoldedPageView channelPageLogo;
        private TextView txtChannelPageInit;
        private LinearLayout panelRequestActions;
        private TextView labelPageMemberRequest;
        private Button btnAcceptRequest, btnRejectRequest;
        private ImageView imgPageMemberRequest;
        private LinearLayout panelChannelPageCount;
        private CardView panelChannelPageChatCounts;
        private TextView labelChannelPageChatActiveCount;
        private CardView panelChannelPageCallCounts;
        private TextView labelChannelPageCallMissedCount;
        private CardView panelChannelPageCLOGCounts;
        private TextView labelChannelPageCLOGUnreadCount;
        private ImageView showChannelPageChatCounts, showChannelPageCallCounts, showChannelPagesCLOGCounts;
        private TextView labelPageChatService, labelPageCallService;
        private ImageView imgPageChatService, imgPageCallService;
        private TextView labelChannelPageChatThreadCount;
        private TextView labelChannelPageCallMissedThreadCount;
        private TextView labelChannelPageCLOGThreadCount;
        private TextView labelServiceBoard;
        private CardView panelChannelPageCircleCounts;
        private TextView labelServiceCircle;
        private TextView labelChannelPageCircleUnreadCount;
        private TextView labelChannelPageCircleThreadCount;
        private CardView panelChannelPageTrackCounts;
        private TextView labelServiceTrack;
        private TextView labelChannelPageTrackUnreadCount;
        private TextView labelChannelPageTrackThreadCount;
        private ImageView imgPageVisibility;
        private TextView labelServiceChat;
        private TextView labelServiceCall;
        private ImageView imgServiceChat;
        private ImageView imgServiceCall;
        private ImageView imgServiceBoard;
        private ImageView imgServiceRoom;
        private ImageView imgServiceTrack;
        private CardView panelChannelPageSportsCounts;
        private TextView labelServiceSports;
        private ImageView showChannelPagesSportsCounts;
        private TextView labelChannelPageSportsUnreadCount;
        private TextView labelChannelPageSportsThreadCount;
        private ImageView icSportsAdmin, icBoardAdmin, icChatAdmin, icCallAdmin, icRoomAdmin, icTrackAdmin;
        private ImageView imgSportsType;
        private TextView labelSportsType;

        /**
         * Finds every child view once by id and keeps it in a field. Each cast must match the view
         * type in channel_page_item, otherwise construction throws ClassCastException; an id
         * missing from the layout leaves that field null and the later bind call on it fails.
         */
        public RapoPageListItemHolder(View itemView) {
            super(itemView);
            this.row = itemView;
            panelPageTitleAndLink = (LinearLayout)itemView.findViewById(R.id.panelPageTitleAndLink);
            txtChannelPageURL = (TextView)itemView.findViewById(R.id.txtChannelPageURL);
            panelPageLog = (RelativeLayout)itemView.findViewById(R.id.panelPageLog);
            channelPageLogo = (FoldedPageView)itemView.findViewById(R.id.channelPageLogo);
            txtChannelPageInit = (TextView)itemView.findViewById(R.id.txtChannelPageInit);
            panelRequestActions = (LinearLayout)itemView.findViewById(R.id.panelRequestActions);
            labelPageMemberRequest = (TextView)itemView.findViewById(R.id.labelPageMemberRequest);
            btnAcceptRequest = (Button)itemView.findViewById(R.id.btnAcceptRequest);
            btnRejectRequest = (Button)itemView.findViewById(R.id.btnRejectRequest);
            imgPageMemberRequest = (ImageView)itemView.findViewById(R.id.imgPageMemberRequest);
            panelChannelPageCount = (LinearLayout)itemView.findViewById(R.id.panelChannelPageCount);
            panelChannelPageChatCounts = (CardView) itemView.findViewById(R.id.panelChannelPageChatCounts);
            labelChannelPageChatActiveCount = (TextView)itemView.findViewById(R.id.labelChannelPageChatActiveCount);
            panelChannelPageCallCounts = (CardView)itemView.findViewById(R.id.panelChannelPageCallCounts);
            labelChannelPageCallMissedCount = (TextView)itemView.findViewById(R.id.labelChannelPageCallMissedCount);
            panelChannelPageCLOGCounts = (CardView)itemView.findViewById(R.id.panelChannelPageCLOGCounts);
            labelChannelPageCLOGUnreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageCLOGUnreadCount);
            showChannelPageChatCounts = (ImageView)itemView.findViewById(R.id.showChannelPageChatCounts);
            showChannelPageCallCounts = (ImageView)itemView.findViewById(R.id.showChannelPageCallCounts);
            showChannelPagesCLOGCounts = (ImageView)itemView.findViewById(R.id.showChannelPagesCLOGCounts);
            labelPageChatService = (TextView)itemView.findViewById(R.id.labelPageChatService);
            labelPageCallService = (TextView)itemView.findViewById(R.id.labelPageCallService);
            imgPageChatService = (ImageView)itemView.findViewById(R.id.imgPageChatService);
            imgPageCallService = (ImageView)itemView.findViewById(R.id.imgPageCallService);
            labelChannelPageChatThreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageChatThreadCount);
            labelChannelPageCallMissedThreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageCallMissedThreadCount);
            labelChannelPageCLOGThreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageCLOGThreadCount);
            labelServiceBoard = (TextView)itemView.findViewById(R.id.labelServiceBoard);
            panelChannelPageCircleCounts = (CardView) itemView.findViewById(R.id.panelChannelPageCircleCounts);
            labelServiceCircle = (TextView)itemView.findViewById(R.id.labelServiceCircle);
            labelChannelPageCircleUnreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageCircleUnreadCount);
            labelChannelPageCircleThreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageCircleThreadCount);
            panelChannelPageTrackCounts = (CardView) itemView.findViewById(R.id.panelChannelPageTrackCounts);
            labelServiceTrack = (TextView)itemView.findViewById(R.id.labelServiceTrack);
            labelChannelPageTrackUnreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageTrackUnreadCount);
            labelChannelPageTrackThreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageTrackThreadCount);
            imgPageVisibility = (ImageView)itemView.findViewById(R.id.imgPageVisibility);
            labelServiceChat = (TextView)itemView.findViewById(R.id.labelServiceChat);
            labelServiceCall = (TextView)itemView.findViewById(R.id.labelServiceCall);
            imgServiceChat = (ImageView)itemView.findViewById(R.id.imgServiceChat);
            imgServiceCall = (ImageView)itemView.findViewById(R.id.imgServiceCall);
            imgServiceBoard = (ImageView)itemView.findViewById(R.id.imgServiceBoard);
            imgServiceRoom = (ImageView)itemView.findViewById(R.id.imgServiceRoom);
            imgServiceTrack = (ImageView)itemView.findViewById(R.id.imgServiceTrack);
            panelChannelPageSportsCounts = (CardView) itemView.findViewById(R.id.panelChannelPageSportsCounts);
            labelServiceSports = (TextView)itemView.findViewById(R.id.labelServiceSports);
            showChannelPagesSportsCounts = (ImageView)itemView.findViewById(R.id.showChannelPagesSportsCounts);
            labelChannelPageSportsUnreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageSportsUnreadCount);
            labelChannelPageSportsThreadCount = (TextView)itemView.findViewById(R.id.labelChannelPageSportsThreadCount);
            icSportsAdmin = (ImageView)itemView.findViewById(R.id.icSportsAdmin);
            icBoardAdmin = (ImageView)itemView.findViewById(R.id.icBoardAdmin);
            icChatAdmin = (ImageView)itemView.findViewById(R.id.icChatAdmin);
            icCallAdmin = (ImageView)itemView.findViewById(R.id.icCallAdmin);
            icRoomAdmin = (ImageView)itemView.findViewById(R.id.icRoomAdmin);
            icTrackAdmin = (ImageView)itemView.findViewById(R.id.icTrackAdmin);
            imgSportsType = (ImageView)itemView.findViewById(R.id.imgSportsType);
            labelSportsType = (TextView)itemView.findViewById(R.id.labelSportsType);
        }
    }

    /**
     * Inflates one row per call with attachToRoot false, because the RecyclerView adds the row to
     * its parent itself; the viewType is ignored, so every row uses the same layout.
     */
    @Override
    public RapoPageListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent lets the row's layout parameters resolve against the RecyclerView while
        // it is still detached.
        View view = inflater.inflate(R.layout.channel_page_item, parent, false);
        return new RapoPageListItemHolder(view);
    }

    /**
     * Fills the row at position from the channel's page list, going through a fixed order: call
     * panel background, URL and logo, per-service labels and admin badges, panel visibility,
     * unread counts, page visibility icon, then click listeners. Each listener captures this
     * bind's channelPage, so a recycled holder always acts on the page it was last bound to. Role,
     * status and type values are compared as raw integers; the rules below trace how each value
     * maps to what the row shows.
     */
    @Override
    public void onBindViewHolder(RapoPageListItemHolder holder, int position) {
        // position ranges from 0 to getItemCount minus 1, so the page list must not shrink between
        // a size read and this get; a null entry skips every step below, including the listeners.
        final RapoChannelPage channelPage = channel.getPageList().get(position);
        if (channelPage != null) {
            // A page with a call in progress gets the disabled look on the call panel; any other
            // value restores the normal background, which a recycled holder needs.
            if(channelPage.getPageCallInProgress() == 1){
                holder.panelChannelPageCallCounts.setBackgroundResource(R.drawable.bg_service_count_disabled);
            }else{
                holder.panelChannelPageCallCounts.setBackgroundResource(R.drawable.bg_service_count);
            }
            // Setting Info
            if(channel.getDomainList().size() > 0){
                // Only channels with at least one domain show a URL; a page with unique name
                // "shop" shows "/shop".
                holder.txtChannelPageURL.setText("/" + channelPage.getUniqueName());
                // The underline marks the URL as clickable, matching the status 1 or higher check
                // in the URL tap listener.
                if(channelPage.getPageStatus() >= 1){
                    holder.txtChannelPageURL.setPaintFlags(holder.txtChannelPageURL.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                // Fixed link blue, set only on this branch.
                holder.txtChannelPageURL.setTextColor(Color.parseColor("#0645AD"));
            }
            // The length check keeps short or missing codes away from Color.parseColor, which
            // throws IllegalArgumentException on text it cannot parse; "#1A2B3C" is seven
            // characters and passes, "#FFF" does not.
            if(channelPage.getColorCode() != null && channelPage.getColorCode().length() >= 7){
                holder.channelPageLogo.setBackgroundColor(Color.parseColor(channelPage.getColorCode()));
            }
            // A logo whose width is 1 or less counts as absent, so the initials label is shown
            // instead.
            if (channelPage.getLogo() != null && channelPage.getLogo().getWidth() > 1) {
                // The initials view is hidden so it does not sit over the logo.
                holder.channelPageLogo.setPageIcon(channelPage.getLogo());
                holder.txtChannelPageInit.setVisibility(View.GONE);
            }else{
                // Clears any icon left over from the page this holder showed before, so the
                // initials are not drawn over a stale logo.
                holder.channelPageLogo.setPageIcon(null);
                String initLabel = channelPage.getUniqueName();
                // The label text comes from Helper.getFirstTwoChars applied to the unique name.
                initLabel = Helper.getFirstTwoChars(initLabel);
                holder.txtChannelPageInit.setText(initLabel);
                holder.txtChannelPageInit.setVisibility(View.VISIBLE);
            }
            // Forces the custom logo view to redraw after its background and icon changed above.
            holder.channelPageLogo.invalidate();

            // CHAT
            holder.showChannelPageChatCounts.setVisibility(View.VISIBLE);
            // The chat, call and CLOG indicators are reset to visible on every bind before the
            // role checks, since a recycled row may have had them hidden.
            holder.showChannelPageCallCounts.setVisibility(View.VISIBLE);
            holder.showChannelPagesCLOGCounts.setVisibility(View.VISIBLE);
            // Chat roles 2 and 3 get the "CHAT NOW" label and icon with no count indicator and no
            // admin badge; any other role gets "CHATS", and roles 0 and 11 also show the admin
            // badge. For example, role 10 shows "CHATS" with the badge hidden.
            if(channelPage.getMemberChatRole() == 2 || channelPage.getMemberChatRole() == 3) {
                holder.showChannelPageChatCounts.setVisibility(View.GONE);
                holder.labelPageChatService.setText("CHAT NOW");
                holder.imgPageChatService.setImageResource(R.drawable.ic_chat_service);
                holder.icChatAdmin.setVisibility(View.GONE);
            }else{
                holder.labelPageChatService.setText("CHATS");
                holder.imgPageChatService.setImageResource(R.drawable.ic_chat_support);
                holder.showChannelPageChatCounts.setVisibility(View.VISIBLE);
                if(channelPage.getMemberChatRole() == 0 || channelPage.getMemberChatRole() == 11) {
                    holder.icChatAdmin.setVisibility(View.VISIBLE);
                }else{
                    holder.icChatAdmin.setVisibility(View.GONE);
                }
            }
            // CALL
            if(channelPage.getMemberCallRole() == 2 || channelPage.getMemberCallRole() == 3) {
                holder.showChannelPageCallCounts.setVisibility(View.GONE);
                holder.labelPageCallService.setText("CALL NOW");
                holder.imgPageCallService.setImageResource(R.drawable.ic_call_service);
                holder.icCallAdmin.setVisibility(View.GONE);
            }else{
                holder.labelPageCallService.setText("CALLS");
                holder.imgPageCallService.setImageResource(R.drawable.ic_call_support);
                holder.showChannelPageCallCounts.setVisibility(View.VISIBLE);
                if(channelPage.getMemberCallRole() == 0 || channelPage.getMemberCallRole() == 11) {
                    holder.icCallAdmin.setVisibility(View.VISIBLE);
                }else{
                    holder.icCallAdmin.setVisibility(View.GONE);
                }
            }
            // CLOG
            if(channelPage.getMemberBoardRole() == 0 || channelPage.getMemberBoardRole() == 11) {
                holder.icBoardAdmin.setVisibility(View.VISIBLE);
            }else{
                holder.icBoardAdmin.setVisibility(View.GONE);
            }
            // ROOM
            if(channelPage.getMemberCircleRole() == 0 || channelPage.getMemberCircleRole() == 11) {
                holder.icRoomAdmin.setVisibility(View.VISIBLE);
            }else{
                holder.icRoomAdmin.setVisibility(View.GONE);
            }
            // TRACKS
            if(channelPage.getMemberTrackRole() == 0 || channelPage.getMemberTrackRole() == 11) {
                holder.icTrackAdmin.setVisibility(View.VISIBLE);
            }else{
                holder.icTrackAdmin.setVisibility(View.GONE);
            }
            // SPORTS
            if(channelPage.getMemberSportsRole() == 0 || channelPage.getMemberSportsRole() == 11) {
                holder.icSportsAdmin.setVisibility(View.VISIBLE);
            }else{
                holder.icSportsAdmin.setVisibility(View.GONE);
            }


            // Setting Member Request Status
            holder.labelPageMemberRequest.setVisibility(View.GONE);
            // Member request views are always hidden here; no branch of this bind shows them
            // again.
            holder.panelRequestActions.setVisibility(View.GONE);
            holder.imgPageMemberRequest.setVisibility(View.GONE);

            // Setting Services Availability
            Log.d("@PagesDebug", "#" + channelPage.getMemberChatStatus());
            // The chat panel is visible only when status is exactly 1 and role is not 9; status 1
            // with role 9, or any status other than 1, hides it. Call, circle and track follow the
            // same rule.
            if((channelPage.getMemberChatStatus() == 1) && (channelPage.getMemberChatRole() != 9)) {
                holder.panelChannelPageChatCounts.setVisibility(View.VISIBLE);
            }else{
                holder.panelChannelPageChatCounts.setVisibility(View.GONE);
            }
            if((channelPage.getMemberCallStatus() == 1) && (channelPage.getMemberCallRole() != 9)) {
                holder.panelChannelPageCallCounts.setVisibility(View.VISIBLE);
            }else{
                holder.panelChannelPageCallCounts.setVisibility(View.GONE);
            }
            // The CLOG panel uses a narrower rule than the other services: status must be 1 and
            // the board role must be one of 0, 10 or 11, so board role 2 hides it even when status
            // is 1.
            if(channelPage.getMemberCLOGStatus() == 1
                    && (channelPage.getMemberBoardRole() == 0
                        || channelPage.getMemberBoardRole() == 10
                        || channelPage.getMemberBoardRole() == 11)) {
                holder.panelChannelPageCLOGCounts.setVisibility(View.VISIBLE);
            }else{
                holder.panelChannelPageCLOGCounts.setVisibility(View.GONE);
            }
            if((channelPage.getMemberCircleStatus() == 1) && (channelPage.getMemberCircleRole() != 9)) {
                holder.panelChannelPageCircleCounts.setVisibility(View.VISIBLE);
            }else{
                holder.panelChannelPageCircleCounts.setVisibility(View.GONE);
            }
            if((channelPage.getMemberTrackStatus() == 1) && (channelPage.getMemberTrackRole() != 9)) {
                holder.panelChannelPageTrackCounts.setVisibility(View.VISIBLE);
            }else{
                holder.panelChannelPageTrackCounts.setVisibility(View.GONE);
            }
            // A null or empty sports type hides the sports panel before its status and role are
            // checked; status 1 with role other than 9 is then still needed to show it.
            if(channelPage.getMemberSportsType() != null && channelPage.getMemberSportsType().length() > 0) {
                if ((channelPage.getMemberSportsStatus() == 1) && (channelPage.getMemberSportsRole() != 9)) {
                    holder.panelChannelPageSportsCounts.setVisibility(View.VISIBLE);

                    if(channelPage.getMemberSportsType() != null){
                        // The match is exact and case-sensitive, so "Cricket" picks the cricket
                        // icon while "cricket" or any unlisted sport falls to the generic
                        // ic_sports icon.
                        switch (channelPage.getMemberSportsType()){
                            case "Cricket": holder.imgSportsType.setImageResource(R.drawable.ic_sports_cricket); break;
                            case "Volleyball": holder.imgSportsType.setImageResource(R.drawable.ic_sports_volleyball); break;
                            case "Throwball": holder.imgSportsType.setImageResource(R.drawable.ic_sports_throwball); break;
                            case "Tennis": holder.imgSportsType.setImageResource(R.drawable.ic_sports_tennis); break;
                            case "Baseball": holder.imgSportsType.setImageResource(R.drawable.ic_sports_baseball); break;
                            case "Softball": holder.imgSportsType.setImageResource(R.drawable.ic_sports_softball); break;
                            case "Football": holder.imgSportsType.setImageResource(R.drawable.ic_sports_football); break;
                            case "Rugby": holder.imgSportsType.setImageResource(R.drawable.ic_sports_rugby); break;
                            case "Soccer": holder.imgSportsType.setImageResource(R.drawable.ic_sports_soccer); break;
                            case "Kabaddi": holder.imgSportsType.setImageResource(R.drawable.ic_sports_kabaddi); break;
                            case "Badminton": holder.imgSportsType.setImageResource(R.drawable.ic_sports_badminton); break;
                            case "Table Tennis": holder.imgSportsType.setImageResource(R.drawable.ic_sports_table_tennis); break;
                            case "Basketball": holder.imgSportsType.setImageResource(R.drawable.ic_sports_basketball); break;
                            case "Hockey": holder.imgSportsType.setImageResource(R.drawable.ic_sports_hockey); break;
                            case "Ice Hockey": holder.imgSportsType.setImageResource(R.drawable.ic_sports_ice_hockey); break;
                            case "Chess": holder.imgSportsType.setImageResource(R.drawable.ic_sports_chess); break;
                            default: holder.imgSportsType.setImageResource(R.drawable.ic_sports); break;
                        }
                    }
                    // The label shows the raw sports type text, so an unlisted sport still shows
                    // its name beside the generic icon.
                    holder.labelSportsType.setText(channelPage.getMemberSportsType());

                } else {
                    holder.panelChannelPageSportsCounts.setVisibility(View.GONE);
                }
            }else{
                holder.panelChannelPageSportsCounts.setVisibility(View.GONE);
            }

            // Setting Member Interaction Counts
            int activeCount = getChannelPageQueCount(channelPage);
            Log.d("@PageConvCount", "#" + activeCount);
            // The active chat label is only shown or hidden here; its text is not set in this
            // bind. INVISIBLE keeps the label's space so the layout does not shift.
            if(channelPage.getActiveUnreadCount() > 0) {
                holder.labelChannelPageChatActiveCount.setVisibility(View.VISIBLE);
            }else{
                holder.labelChannelPageChatActiveCount.setVisibility(View.INVISIBLE);
            }
            // Channels of type 3 never show thread counts; for other types a count of 4 shows "4",
            // and 0 hides the label.
            if(channel.getcType() != 3 && channelPage.getActiveThreadUnreadCount() > 0) {
                holder.labelChannelPageChatThreadCount.setText("" + channelPage.getActiveThreadUnreadCount());
                holder.labelChannelPageChatThreadCount.setVisibility(View.VISIBLE);
            }else{
                holder.labelChannelPageChatThreadCount.setVisibility(View.INVISIBLE);
            }
            if(channelPage.getCircleUnreadCount() > 0) {
                holder.labelChannelPageCircleUnreadCount.setVisibility(View.VISIBLE);
            }else{
                holder.labelChannelPageCircleUnreadCount.setVisibility(View.INVISIBLE);
            }
            if(channel.getcType() != 3 && channelPage.getCircleThreadUnreadCount() > 0) {
                holder.labelChannelPageCircleThreadCount.setText("" + channelPage.getCircleThreadUnreadCount());
                holder.labelChannelPageCircleThreadCount.setVisibility(View.VISIBLE);
            }else{
                holder.labelChannelPageCircleThreadCount.setVisibility(View.INVISIBLE);
            }

            if(activeCount > 0 || channelPage.getActiveThreadUnreadCount() > 0){
            }
            // The missed call count is shown as a number only when above zero, so 0 never appears
            // as text.
            if(channelPage.getUnreadCallMissedCount() > 0) {
                holder.labelChannelPageCallMissedCount.setText("" + channelPage.getUnreadCallMissedCount());
                holder.labelChannelPageCallMissedCount.setVisibility(View.VISIBLE);
            }else{
                holder.labelChannelPageCallMissedCount.setVisibility(View.INVISIBLE);
            }
            if(channelPage.getCallQueueCount() > 0 || channelPage.getUnreadCallMissedCount() > 0){
            }
            // The CLOG label shows the thread unread count, hidden when it is zero or less.
            if(channelPage.getClogThreadUnreadCount() > 0) {
                holder.labelChannelPageCLOGUnreadCount.setText("" + channelPage.getClogThreadUnreadCount());
                holder.labelChannelPageCLOGUnreadCount.setVisibility(View.VISIBLE);
            }else{
                holder.labelChannelPageCLOGUnreadCount.setVisibility(View.INVISIBLE);
            }
            // Circle and board labels depend only on channel type: type 3 reads "JOIN[ED]" and
            // "VIEW", any other type reads "DISCUSS" and "POST".
            if(channel.getcType() == 3){
                holder.labelServiceCircle.setText("JOIN[ED]");
                holder.labelServiceBoard.setText("VIEW");
            }else{
                holder.labelServiceCircle.setText("DISCUSS");
                holder.labelServiceBoard.setText("POST");
            }


            // Setting Page Visibility
            if(channelPage.getPageStatus() == 1){
                holder.imgPageVisibility.setImageResource(R.drawable.ic_visibility_hide);
            }else if(channelPage.getPageStatus() == 2){
                holder.imgPageVisibility.setImageResource(R.drawable.ic_visibility_show);
            }
            if(channelPage.getPageStatus() <= 1){
                holder.imgPageVisibility.setVisibility(View.VISIBLE);
            }else{
                holder.imgPageVisibility.setVisibility(View.GONE);
            }

            // Event Actions
            holder.panelChannelPageChatCounts.setOnClickListener(new View.OnClickListener() {
                // Chat roles 0, 10 and 11 open the page's conversation list with "New" and "chat";
                // any other role opens the active chat directly.
                @Override
                public void onClick(View v) {
                    if(channelPage.getMemberChatRole() == 0 || channelPage.getMemberChatRole() == 10
                            || channelPage.getMemberChatRole() == 11){
                        listener.showPageChatConversations("New", "chat", channel, channelPage);
                    }else{
                        listener.openActiveChat(channelPage);
                    }
                }
            });

            holder.panelChannelPageCallCounts.setOnClickListener(new View.OnClickListener() {
                // Call roles 0, 10 and 11 open the call history with "New"; any other role starts
                // a call using the channel title, the page and "n".
                @Override
                public void onClick(View v) {
                    if(channelPage.getMemberCallRole() == 0 || channelPage.getMemberCallRole() == 10
                            || channelPage.getMemberCallRole() == 11){
                        listener.showPageCallHistory("New", channel, channelPage);
                    }else{
                        listener.makeACall(channel.getTitle(), channelPage, "n");
                    }
                }
            });

            holder.panelChannelPageCLOGCounts.setOnClickListener(new View.OnClickListener() {
                // Board roles 0, 10 and 11 open the CLOG screen; any other role opens the page's
                // web page instead.
                @Override
                public void onClick(View v) {
                    if(channelPage != null) {
                        if (channelPage.getMemberBoardRole() == 0 || channelPage.getMemberBoardRole() == 10
                                || channelPage.getMemberBoardRole() == 11) {
                            listener.openCLOGActivity(channel, channelPage);
                        }else{
                            listener.openRapoWebPage(channel, channelPage);
                        }
                    }
                }
            });

            holder.panelChannelPageCircleCounts.setOnClickListener(new View.OnClickListener() {
                // Only circle roles 0, 2, 3 and 11 react; a tap with any other role, such as 10,
                // does nothing.
                @Override
                public void onClick(View v) {
                    if(channelPage.getMemberCircleRole() == 0 || channelPage.getMemberCircleRole() == 2
                            || channelPage.getMemberCircleRole() == 3 || channelPage.getMemberCircleRole() == 11) {
                        listener.showPageCircles(channel, channelPage);
                    }
                }
            });


            holder.panelChannelPageSportsCounts.setOnClickListener(new View.OnClickListener() {
                // Opens tournaments with no role check; the panel can only be tapped while
                // visible, which needs status 1 and a role other than 9.
                @Override
                public void onClick(View v) {
                    listener.showPageTournaments(channelPage);
                }
            });

            holder.panelChannelPageTrackCounts.setOnClickListener(new View.OnClickListener() {
                // Opens tracks with no role check, relying on the visibility rule above to limit
                // when the panel can be tapped.
                @Override
                public void onClick(View v) {
                    listener.showPageTracks(channelPage);
                }
            });

            holder.txtChannelPageURL.setOnClickListener(new View.OnClickListener() {
                // Pages with status 0 or below ignore the tap; status 1 or higher opens the web
                // page, the same rule that underlines the URL.
                @Override
                public void onClick(View v) {
                    if(channelPage.getPageStatus() >= 1) {
                        listener.openRapoWebPage(channel, channelPage);
                    }
                }
            });
            // A tap anywhere else on the row follows the same status rule as the URL and title
            // taps.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(channelPage.getPageStatus() >= 1) {
                        listener.openRapoWebPage(channel, channelPage);
                    }
                }
            });

            // On the logo area, channel type 3 opens the details of the page the user is on,
            // whatever the page status. Every other channel type opens the page editor.
            holder.panelPageLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(channel.getcType() != 3){
                        listener.editChannelPage(channelPage);
                    }else{
                        listener.showUserChannelPageDetails(channelPage);
                    }
                }
            });

            // The call panel's "Web call" word opens the page's web call page.
            holder.labelServiceCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openRapoWebCallPage(channelPage);
                }
            });

            // The title and link panel also opens the web page only for status 1 or higher, so all
            // three web page entry points act alike.
            holder.panelPageTitleAndLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(channelPage.getPageStatus() >= 1) {
                        listener.openRapoWebPage(channel, channelPage);
                    }
                }
            });

        }
    }

    /**
     * Returns the current size of the channel's page list, read fresh on each call, so it tracks
     * the list but only redraws after a notify call.
     */
    @Override
    public int getItemCount() {
        return channel.getPageList().size();
    }

    public int getChannelPageQueCount(RapoChannelPage channelPage){
        return 0;
    }

}
