/*
 * Renders a channel's trackers (RapoChat objects) as detail cards. Each card shows the name, a
 * tinted initials background, the pages covered, invite-link status, visibility, who may join, how
 * joining works and a share URL built from the channel and tracker titles. Every button, and the
 * row itself, reports back through RapoTrackerEventHandler with the bound tracker; the adapter
 * does no navigation or editing of its own. channelRole, fixed at construction, decides whether
 * the edit button, step arrow and row click are offered. The public getTrackerPagesStr turns the
 * tracker's page list into the one-line summary shown on the card.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChat;

import java.util.ArrayList;
import java.util.List;

public class RapoTrackerListAdapter extends RecyclerView.Adapter<RapoTrackerListAdapter.RapoTrackerHolder> {

    private List<RapoChat> trackerList = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Role of the viewing user in the channel, compared against 0 and 2 in onBindViewHolder.
     */
    private int channelRole;
    private RapoTrackerEventHandler rapoTrackerEventHandler;

    public RapoTrackerListAdapter(Context context, int channelRole, List<RapoChat> trackerList, RapoTrackerEventHandler rapoTrackerEventHandler) {
        this.context = context;
        this.channelRole=channelRole;
        this.trackerList = trackerList;
        this.rapoTrackerEventHandler = rapoTrackerEventHandler;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RapoTrackerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = layoutInflater.inflate(R.layout.tracker_list_item, parent, false);
        return new RapoTrackerHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoTrackerHolder holder, int position) {
        final RapoChat tracker = trackerList.get(position);
        holder.labelCircleName.setText(tracker.getTitle());
        // Requiring a length of at least 7 leaves room for a #RRGGBB form before Color.parseColor
        // is tried; shorter or null codes skip the tint.
        if (tracker.getColorCode() != null && tracker.getColorCode().length() >= 7) {
            holder.txtCircleInitLetter.getBackground().setColorFilter(Color.parseColor(tracker.getColorCode()), PorterDuff.Mode.SRC);
        }
        holder.labelCirclePages.setText(getTrackerPagesStr(tracker));
        // Any non-empty invite key means join-by-link is on.
        holder.labelCircleInviteViaLinkStatus.setText((tracker.getInviteKey() != null && tracker.getInviteKey().length() > 0) ? "ON" : "OFF");
        // Each of these settings is a 0/non-0 flag: 0 maps to the first label, every other value
        // to the second.
        holder.labelCircleVisibility.setText((tracker.getCircleType() == 0) ? "Public" : "Private");
        holder.labelCircleJoinButtonStatus.setText((tracker.getWhoJoinCircle() == 0) ? "Selected User" : "Anyone");
        holder.labelCircleJoinRestrictions.setText((tracker.getHowJoinCircle() == 0) ? "Approval Needed" : "Automatic");
        // The share URL puts the channel title in the host name and the tracker title as the last
        // path segment, both inserted unescaped. The underline span covers the whole string so it
        // reads as a link.
        SpannableString circleURLString = new SpannableString("https://" + tracker.getChanneTitle() + ".sharehost.example/tracker/" + tracker.getTitle());
        circleURLString.setSpan(new UnderlineSpan(), 0, circleURLString.length(), 0);
        holder.labelCircleShareURL.setText(circleURLString);

        // Only roles 0 and 2 may edit the tracker
        if(channelRole==0 || channelRole==2) {
            holder.btnEditCircleJoinViaLink.setVisibility(View.VISIBLE);
            holder.imgCircleStepArrow.setVisibility(View.VISIBLE);
            holder.btnEditCircleJoinViaLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rapoTrackerEventHandler.onTrackerJoinViaLinkEdit(tracker);
                }
            });
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rapoTrackerEventHandler.onTrackerClickHandler(tracker);
                }
            });
        }else{
            holder.btnEditCircleJoinViaLink.setVisibility(View.GONE);
            holder.imgCircleStepArrow.setVisibility(View.GONE);
        }

        // Share and manage are wired for every role, unlike the edit button and the row click
        // above.
        holder.btnShareCircleURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rapoTrackerEventHandler.onTrackerShareCircleURL(tracker);
            }
        });

        holder.btnManageTracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rapoTrackerEventHandler.onTrackerManage(tracker);
            }
        });
    }

    /**
     * Builds the page summary. When the all-pages flag is 0, each page title is followed by a
     * comma and the trailing comma is then cut off, so pages Home and Blog give Home,Blog. When
     * the flag is non-zero, or the page list is empty, nothing is appended and ALL PAGES is
     * returned.
     */
    public String getTrackerPagesStr(RapoChat tracker) {
        StringBuilder pageStr = new StringBuilder();
        if (tracker.getIsTrackerAllPages() == 0) {
            for (RapoChannelPage page : tracker.getTrackerPageList()) {
                pageStr.append(page.getTitle() + ",");
            }
        }
        return pageStr.toString().length() > 0 ? pageStr.toString().substring(0, pageStr.toString().length() - 1) : "ALL PAGES";
    }

    @Override
    public int getItemCount() {
        return trackerList.size();
    }

    public class RapoTrackerHolder extends RecyclerView.ViewHolder {
        private View row;
        private ImageView imgIcon;
        private TextView labelCircleName;
        private TextView txtCircleInitLetter;
        private TextView labelCirclePages;
        private TextView labelCircleInviteViaLinkStatus;
        private TextView labelCircleVisibility;
        private TextView labelCircleJoinButtonStatus;
        private TextView labelCircleJoinRestrictions;
        private ImageView btnEditCircleJoinViaLink;
        private TextView labelCircleShareURL;
        private ImageView btnShareCircleURL;
        private Button btnManageTracker;
        private ImageView imgCircleStepArrow;

        public RapoTrackerHolder(@NonNull View row) {
            super(row);

            this.row = row;
            imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
            // The icon is the same for every tracker row, so it is set once when the holder is
            // created rather than on each bind.
            imgIcon.setImageResource(R.drawable.ic_tracking_white);
            imgCircleStepArrow = (ImageView) row.findViewById(R.id.imgCircleStepArrow);
            labelCircleName = (TextView) row.findViewById(R.id.labelCircleName);
            txtCircleInitLetter = (TextView) row.findViewById(R.id.txtCircleInitLetter);
            labelCirclePages = (TextView) row.findViewById(R.id.labelCirclePages);
            labelCircleInviteViaLinkStatus = (TextView) row.findViewById(R.id.labelCircleInviteViaLinkStatus);
            labelCircleVisibility = (TextView) row.findViewById(R.id.labelCircleVisibility);
            // This label is bound to the layout id labelCircleWhoJoin and shows the who-joins
            // setting.
            labelCircleJoinButtonStatus = (TextView) row.findViewById(R.id.labelCircleWhoJoin);
            labelCircleJoinRestrictions = (TextView) row.findViewById(R.id.labelCircleJoinRestrictions);
            btnEditCircleJoinViaLink = (ImageView) row.findViewById(R.id.btnEditCircleJoinViaLink);
            labelCircleShareURL = (TextView) row.findViewById(R.id.labelCircleShareURL);
            btnShareCircleURL = (ImageView) row.findViewById(R.id.btnShareCircleURL);
            btnManageTracker = (Button) row.findViewById(R.id.btnManageTracker);
        }
    }

    /**
     * Callbacks fired by the card; each one receives the tracker bound to the row that was tapped.
     */
    public interface RapoTrackerEventHandler{
        public void onTrackerClickHandler(RapoChat tracker);
        public void onTrackerJoinViaLinkEdit(RapoChat tracker);
        public void onTrackerShareCircleURL(RapoChat tracker);
        public void onTrackerManage(RapoChat tracker);
    }
}
