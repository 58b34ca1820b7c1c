/*
 * Lists a channel's service pages as rows, each showing a logo or coloured two-letter initials,
 * the page title, and a hidden-page marker. Tapping a row hands that page to the
 * RapoChannelServicePageSelectListener. The adapter keeps no selection state of its own and draws
 * each row only from its page model.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.custom.FoldedPageView;
import io.garronex.model.RapoChannelServicePage;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelServicePageListAdapter extends RecyclerView.Adapter<RapoChannelServicePageListAdapter.RapoChannelServicePageHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list, and positions index it
     * directly.
     */
    private List<RapoChannelServicePage> rapoChannelServicePageList = new ArrayList<>();
    private RapoChannelServicePageSelectListener listener;
    private int channelRole;

    public RapoChannelServicePageListAdapter(Context context, int channelRole, List<RapoChannelServicePage> rapoChannelServicePageList, RapoChannelServicePageSelectListener listener) {
        this.context = context;
        this.channelRole = channelRole;
        this.rapoChannelServicePageList = rapoChannelServicePageList;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;

    }

    @NonNull
    @Override
    public RapoChannelServicePageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every row uses the same layout, so viewType is not read.
        View servicePageListItemView = inflater.inflate(R.layout.service_page_list_item, parent, false);
        return new RapoChannelServicePageHolder(servicePageListItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoChannelServicePageHolder holder, int position) {

        RapoChannelServicePage rapoChannelServicePage = this.rapoChannelServicePageList.get(position);
        holder.setData(rapoChannelServicePage);
    }

    @Override
    public int getItemCount() {
        return this.rapoChannelServicePageList.size();
    }


    public interface RapoChannelServicePageSelectListener {
        public void onPageClickHandler(RapoChannelServicePage rapoChannelServicePage);
    }

    public class RapoChannelServicePageHolder extends RecyclerView.ViewHolder {

        private ImageView imgPageSelect;
        private RelativeLayout panelPageLogo;
        private FoldedPageView imgPageLogo;
        private TextView txtPageInit;
        private TextView labelPageTitle;
        private ImageView imgPageVisibility;

        public RapoChannelServicePageHolder(View view) {
            super(view);

            imgPageSelect = (ImageView) view.findViewById(R.id.imgPageSelect);
            panelPageLogo = (RelativeLayout) view.findViewById(R.id.panelPageLogo);
            imgPageLogo = (FoldedPageView) view.findViewById(R.id.imgPageLogo);
            txtPageInit = (TextView) view.findViewById(R.id.txtPageInit);
            labelPageTitle = (TextView) view.findViewById(R.id.labelPageTitle);
            imgPageVisibility = (ImageView) view.findViewById(R.id.imgPageVisibility);
        }

        /**
         * Rebuilds the whole row from the page each time, so a recycled view does not keep the
         * logo, initials, title or visibility marker of the page it showed before.
         */
        public void setData(final RapoChannelServicePage servicePage) {

            // The selection marker is hidden for every page.
            imgPageSelect.setVisibility(View.GONE);
            // A logo is used only when it exists and reports a positive width. In that case the
            // initials are hidden.
            if (servicePage.getPageLogo() != null && servicePage.getPageLogo().getWidth() > 0) {
                imgPageLogo.setPageIcon(servicePage.getPageLogo());
                txtPageInit.setVisibility(View.GONE);
            } else {
                // Without a usable logo, the row falls back to a colour fill with initials taken
                // from the page title through Helper.getFirstTwoChars.
                imgPageLogo.setPageIcon(null);
                // Only codes of seven or more characters, such as "#RRGGBB", are parsed. Shorter
                // or null codes give the view's default red.
                if (servicePage.getPageColorCode() != null && servicePage.getPageColorCode().length() >= 7)
                    imgPageLogo.setBackgroundColor(Color.parseColor(servicePage.getPageColorCode()));
                else
                    imgPageLogo.setBackgroundColor(Color.parseColor("#CC0000"));

                txtPageInit.setText(Helper.getFirstTwoChars(servicePage.getPageTitle()));
                txtPageInit.setVisibility(View.VISIBLE);
            }


            labelPageTitle.setText(servicePage.getPageTitle());

            // A fresh listener is set on each bind and captures this page, so a tap always reports
            // the page the row is currently showing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPageClickHandler(servicePage);
                }
            });

            // Status 2 marks an active page; any other status shows the hidden icon
            if (servicePage.getPageStatus() != 2) {
                // The image is set again on every bind and made visible, because the else branch
                // hides the view for active pages.
                imgPageVisibility.setImageResource(R.drawable.ic_visibility_hide);
                imgPageVisibility.setVisibility(View.VISIBLE);
            } else {
                imgPageVisibility.setVisibility(View.GONE);
            }
        }
    }
}
